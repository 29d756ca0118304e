/*
 * Contract for the air and weather data of an area: for PM2.5, for AQI and for weather it offers
 * the latest reading and lists over the last given number of days or hours, each answered through
 * a payload callback instead of being returned.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;

import java.util.List;

/**
 * PM2.5, AQI and weather of an area.
 */
public interface ACWeatherMgr {
    void getLatestPM25(String area, PayloadCallback<ACPM25> callback);

    void getLastDaysPM25(String area, int day, PayloadCallback<List<ACPM25>> callback);

    void getLastHoursPM25(String area, int hour, PayloadCallback<List<ACPM25>> callback);

    void getLatestAqi(String area, PayloadCallback<ACAQI> callback);

    void getLastDaysAqi(String area, int day, PayloadCallback<List<ACAQI>> callback);

    void getLastHoursAqi(String area, int hour, PayloadCallback<List<ACAQI>> callback);

    void getLatestWeather(String area, PayloadCallback<ACWeather> callback);

    void getLastDaysWeather(String area, int day, PayloadCallback<List<ACWeather>> callback);

    void getLastHoursWeather(String area, int hour, PayloadCallback<List<ACWeather>> callback);
}
