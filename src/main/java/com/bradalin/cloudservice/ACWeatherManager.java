/*
 * Fetches current and historical PM2.5, AQI and weather readings for an area from a remote service
 * and hands each result to a caller-supplied PayloadCallback. Every public method follows the same
 * path: it checks isLogin(), builds a named request with ACMsg.getACMsg(null) holding the area
 * and, for history calls, a "days" or "hours" count, then sends it through an ACServiceClient
 * started on AsyncTask's thread pool. An anonymous ACMsgListener turns the reply into an
 * ACException when it is flagged as an error. Otherwise the listener builds result objects, from
 * top-level keys for the latest reading or from each element of a "history" list. The class has no
 * fields, so calls share no state and need no particular order.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAQI;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPM25;
import com.bradalin.service.ACWeather;
import com.bradalin.service.ACWeatherMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Every outcome, including the not-logged-in case, reaches the caller only through the callback
 * argument, because all methods return void.
 */
public class ACWeatherManager implements ACWeatherMgr {
    /**
     * Requests the newest PM2.5 reading for area and builds one ACPM25 from the reply's top-level
     * fields.
     */
    @Override
    public void getLatestPM25(String area, final PayloadCallback<ACPM25> callback) {
        // Login is checked before a request is built; on failure callback.error runs synchronously
        // on the caller's thread with NO_LOGIN and nothing is sent.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            // The request name selects the remote operation, so it must match the service exactly;
            // area is passed through without any check.
            req.setName("getLatestPM25Data");
            req.put("area", area);
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets several of these requests run in
            // parallel instead of queuing on AsyncTask's default serial executor.
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    // isErr is tested first so fields are read only from a successful reply; the
                    // boxed error code is unboxed with intValue and paired with the reply's
                    // "error" text.
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        String timestamp = resp.getString("timestamp");
                        // The service's "value" key holds the average reading and fills ACPM25's
                        // second constructor argument; the timestamp is kept as the string
                        // received.
                        int avg = resp.getInt("value");
                        int min = resp.getInt("min");
                        int max = resp.getInt("max");
                        callback.success(new ACPM25(timestamp, avg, min, max));
                    }
                }

                // Client-side failures are forwarded unchanged, so the caller sees one error
                // channel for both service errors and transport errors.
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same flow as getLatestPM25 plus a "days" count; for example, day = 7 sends days=7, and the
     * service decides how many entries come back in "history".
     */
    @Override
    public void getLastDaysPM25(String area, int day, final PayloadCallback<List<ACPM25>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastDaysPM25Data");
            req.put("area", area);
            req.put("days", day);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // Each "history" element becomes one ACPM25 in list order; an empty
                        // history produces an empty list passed to success, not an error.
                        List<ACObject> objectList = resp.getList("history");
                        List<ACPM25> pm25s = new ArrayList<>();
                        for (ACObject object : objectList) {
                            String timestamp = object.getString("timestamp");
                            int avg = object.getInt("value");
                            int min = object.getInt("min");
                            int max = object.getInt("max");
                            pm25s.add(new ACPM25(timestamp, avg, min, max));
                        }
                        // success runs once, after the whole list is built, so the caller never
                        // receives a partial list.
                        callback.success(pm25s);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Mirrors getLastDaysPM25 except that the count goes under "hours" and the operation name
     * differs; the history parsing is identical, so a change to one should be copied to the other.
     */
    @Override
    public void getLastHoursPM25(String area, int hour, final PayloadCallback<List<ACPM25>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastHoursPM25Data");
            req.put("area", area);
            // hour is sent as given; no range check happens here, so zero or negative values reach
            // the service unchanged.
            req.put("hours", hour);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("history");
                        List<ACPM25> pm25s = new ArrayList<>();
                        for (ACObject object : objectList) {
                            String timestamp = object.getString("timestamp");
                            int avg = object.getInt("value");
                            int min = object.getInt("min");
                            int max = object.getInt("max");
                            pm25s.add(new ACPM25(timestamp, avg, min, max));
                        }
                        callback.success(pm25s);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Newest AQI reading; ACAQI takes the timestamp last, unlike ACPM25 and ACWeather, which take
     * it first.
     */
    @Override
    public void getLatestAqi(String area, final PayloadCallback<ACAQI> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLatestAqi");
            req.put("area", area);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The index itself is read from key "aqi", while the bounds use the same
                        // "min" and "max" keys as the PM2.5 replies.
                        int AQI = resp.getInt("aqi");
                        int minAQI = resp.getInt("min");
                        int maxAQI = resp.getInt("max");
                        String timestamp = resp.getString("timestamp");
                        callback.success(new ACAQI(AQI, minAQI, maxAQI, timestamp));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Daily AQI history; for example, getLastDaysAqi(area, 3, cb) sends operation getLastDaysAqi
     * with days=3 and parses each "history" element like the latest-AQI reply.
     */
    @Override
    public void getLastDaysAqi(String area, int day, final PayloadCallback<List<ACAQI>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastDaysAqi");
            req.put("area", area);
            req.put("days", day);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("history");
                        List<ACAQI> aqiList = new ArrayList<>();
                        for (ACObject object : objectList) {
                            int AQI = object.getInt("aqi");
                            int minAQI = object.getInt("min");
                            int maxAQI = object.getInt("max");
                            String timestamp = object.getString("timestamp");
                            // Argument order must match ACAQI's constructor (aqi, min, max,
                            // timestamp); swapping min and max would still compile because both
                            // are int.
                            aqiList.add(new ACAQI(AQI, minAQI, maxAQI, timestamp));
                        }
                        callback.success(aqiList);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hourly AQI history, sent with "hours" to the same "zc-pm25" service and router address that
     * all nine methods use.
     */
    @Override
    public void getLastHoursAqi(String area, int hour, final PayloadCallback<List<ACAQI>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastHoursAqi");
            req.put("area", area);
            req.put("hours", hour);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("history");
                        List<ACAQI> aqiList = new ArrayList<>();
                        for (ACObject object : objectList) {
                            int AQI = object.getInt("aqi");
                            int minAQI = object.getInt("min");
                            int maxAQI = object.getInt("max");
                            String timestamp = object.getString("timestamp");
                            aqiList.add(new ACAQI(AQI, minAQI, maxAQI, timestamp));
                        }
                        callback.success(aqiList);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Newest weather reading; temperatures are read as doubles and humidity values as ints,
     * matching ACWeather's constructor parameter types.
     */
    @Override
    public void getLatestWeather(String area, final PayloadCallback<ACWeather> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLatestWeatherData");
            req.put("area", area);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        String timestamp = resp.getString("timestamp");
                        // Temperature bounds use the keys "minTemperature" and "maxTemperature"
                        // rather than the bare "min" and "max" of the PM2.5 and AQI replies.
                        double temperature = resp.getDouble("temperature");
                        double minTemperature = resp.getDouble("minTemperature");
                        double maxTemperature = resp.getDouble("maxTemperature");
                        int humidity = resp.getInt("humidity");
                        int minHumidity = resp.getInt("minHumidity");
                        int maxHumidity = resp.getInt("maxHumidity");
                        // Constructor order is timestamp, the three temperatures, then the three
                        // humidities; swapping a double with an int fails to compile, but values
                        // within one group can be swapped silently.
                        callback.success(new ACWeather(timestamp, temperature, minTemperature, maxTemperature,
                                humidity, minHumidity, maxHumidity));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Daily weather history, reading the same seven keys from every "history" element as
     * getLatestWeather reads from the top level.
     */
    @Override
    public void getLastDaysWeather(String area, int day, final PayloadCallback<List<ACWeather>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastDaysWeatherData");
            req.put("area", area);
            req.put("days", day);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("history");
                        List<ACWeather> weatherList = new ArrayList<>();
                        for (ACObject object : objectList) {
                            String timestamp = object.getString("timestamp");
                            double temperature = object.getDouble("temperature");
                            double minTemperature = object.getDouble("minTemperature");
                            double maxTemperature = object.getDouble("maxTemperature");
                            int humidity = object.getInt("humidity");
                            int minHumidity = object.getInt("minHumidity");
                            int maxHumidity = object.getInt("maxHumidity");
                            // Parsing here duplicates getLastHoursWeather exactly, so key or order
                            // changes must be made in both places.
                            weatherList.add(new ACWeather(timestamp, temperature, minTemperature, maxTemperature,
                                    humidity, minHumidity, maxHumidity));
                        }
                        callback.success(weatherList);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hourly weather history; it differs from getLastDaysWeather only in the "hours" key and the
     * operation name.
     */
    @Override
    public void getLastHoursWeather(String area, int hour, final PayloadCallback<List<ACWeather>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(null);
            req.setName("getLastHoursWeatherData");
            req.put("area", area);
            req.put("hours", hour);
            new ACServiceClient("zc-pm25", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("history");
                        List<ACWeather> weatherList = new ArrayList<>();
                        for (ACObject object : objectList) {
                            String timestamp = object.getString("timestamp");
                            double temperature = object.getDouble("temperature");
                            double minTemperature = object.getDouble("minTemperature");
                            double maxTemperature = object.getDouble("maxTemperature");
                            int humidity = object.getInt("humidity");
                            int minHumidity = object.getInt("minHumidity");
                            int maxHumidity = object.getInt("maxHumidity");
                            weatherList.add(new ACWeather(timestamp, temperature, minTemperature, maxTemperature,
                                    humidity, minHumidity, maxHumidity));
                        }
                        // The list is delivered once after every history element is converted, in
                        // the order the service sent them.
                        callback.success(weatherList);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


}
