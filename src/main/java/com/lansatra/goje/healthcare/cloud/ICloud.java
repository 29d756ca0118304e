package com.lansatra.goje.healthcare.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.List;

/**
 * A history query sent to the app's cloud service by HistoricalDataActivity.execute. Each
 * request ends in either respondData (reply "respond" 0, its "result" list) or stopOperation
 * (nothing newer, or an error).
 */
public interface ICloud {

    ACMsg requestionAC();

    int getFlag();

    /**
     * flag tells apart the reasons a request ends without data. The interface defines no values
     * for it.
     */
    void stopOperation(int flag);

    void respondData(List<ACObject> objects);
}
