package com.bradalin.service;

/**
 * Ranking manager, as AC.rankingMgr() returns it; it declares no call yet.
 */
public interface ACRankingMgr {
}
