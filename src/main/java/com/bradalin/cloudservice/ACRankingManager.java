package com.bradalin.cloudservice;

import com.bradalin.service.ACRankingMgr;

/**
 * Nothing in the SDK defines a ranking call yet; AC.rankingMgr() hands out this manager.
 */
public class ACRankingManager implements ACRankingMgr {
}
