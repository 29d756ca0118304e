/*
 * Checks that the weather manager turns raw readings from WeatherService into summaries for PM2.5,
 * AQI and weather: a latest bucket, per-hour lists and per-day lists. Each test seeds four
 * Shanghai readings through readings() and signs up so that requests are allowed. It then waits on
 * one Result per call. Lists come back oldest first, so index 0 is the older bucket.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACAQI;
import com.bradalin.service.ACException;
import com.bradalin.service.ACPM25;
import com.bradalin.service.ACWeather;
import com.bradalin.service.ACWeatherMgr;

import java.util.List;

import org.junit.Test;

import standin.cloud.WeatherService;

public class ACWeatherManagerTest extends CloudTest {
    private static final long MINUTE = 60 * 1000;

    private final ACWeatherMgr weather = AC.weatherMgr();

    /** Readings: two in the last hour, one an hour before, one the day before. */
    private void readings() {
        WeatherService service = server.service("zc-pm25");
        long now = System.currentTimeMillis();
        // The asserts read the four numbers of addReading as PM2.5, AQI, temperature and humidity.
        service.addReading("shanghai", now - 10 * MINUTE, 30, 50, 20.5, 60);
        service.addReading("shanghai", now - 20 * MINUTE, 50, 70, 22.5, 40);
        service.addReading("shanghai", now - 90 * MINUTE, 100, 150, 10, 80);
        // 30 * 60 minutes is 30 hours back, so this is the only reading that lands in the older of
        // two day buckets.
        service.addReading("shanghai", now - 30 * 60 * MINUTE, 200, 250, 5, 90);
    }

    @Test
    public void summarisesPm25() throws Exception {
        readings();
        signUp("ann@example.com", "pw");
        Result<ACPM25> latest = new Result<>();
        // Only the readings 10 and 20 minutes old count as latest: PM2.5 values 30 and 50 give avg
        // 40, min 30 and max 50.
        weather.getLatestPM25("shanghai", latest);
        assertEquals(40, latest.get().getAvg());
        assertEquals(30, latest.get().getMin());
        assertEquals(50, latest.get().getMax());
        Result<List<ACPM25>> hours = new Result<>();
        // In two hour buckets, the 90-minute reading alone gives 100 in the older one, and the two
        // recent readings give 40 in the newer one.
        weather.getLastHoursPM25("shanghai", 2, hours);
        assertEquals(100, hours.get().get(0).getAvg());
        assertEquals(40, hours.get().get(1).getAvg());
        Result<List<ACPM25>> days = new Result<>();
        weather.getLastDaysPM25("shanghai", 2, days);
        assertEquals(200, days.get().get(0).getMax());
        // The newer day holds the three recent readings, so its avg is (30 + 50 + 100) / 3 = 60.
        // The 30-hour reading alone sets the older day's max of 200.
        assertEquals(60, days.get().get(1).getAvg());
    }

    @Test
    public void summarisesAqiAndWeather() throws Exception {
        readings();
        signUp("ann@example.com", "pw");
        Result<ACAQI> aqi = new Result<>();
        weather.getLatestAqi("shanghai", aqi);
        // AQI values 50 and 70 average to 60.
        assertEquals(60, aqi.get().getAqi());
        Result<List<ACAQI>> aqiHours = new Result<>();
        weather.getLastHoursAqi("shanghai", 2, aqiHours);
        assertEquals(150, aqiHours.get().get(0).getMin());
        Result<List<ACAQI>> aqiDays = new Result<>();
        weather.getLastDaysAqi("shanghai", 1, aqiDays);
        assertEquals(150, aqiDays.get().get(0).getMax());

        Result<ACWeather> latest = new Result<>();
        weather.getLatestWeather("shanghai", latest);
        // Temperatures 20.5 and 22.5 average to 21.5; doubles are compared within 0.001.
        assertEquals(21.5, latest.get().getTemperature(), 0.001);
        assertEquals(22.5, latest.get().getMaxTemperature(), 0.001);
        assertEquals(40, latest.get().getMinHumidity());
        Result<List<ACWeather>> hours = new Result<>();
        weather.getLastHoursWeather("shanghai", 2, hours);
        assertEquals(80, hours.get().get(0).getHumidity());
        Result<List<ACWeather>> days = new Result<>();
        weather.getLastDaysWeather("shanghai", 2, days);
        assertEquals(5, days.get().get(0).getMinTemperature(), 0.001);
        // Humidity in the newer day is (60 + 40 + 80) / 3 = 60.
        assertEquals(60, days.get().get(1).getHumidity());
    }

    @Test
    public void refusesWithoutLoginAndReportsTheCloudsError() throws Exception {
        Result<ACPM25> latest = new Result<>();
        weather.getLatestPM25("shanghai", latest);
        // Before any sign-up the call fails with ACException.NO_LOGIN.
        assertEquals(ACException.NO_LOGIN, latest.errorCode());
        signUp("ann@example.com", "pw");
        latest = new Result<>();
        weather.getLatestPM25("mars", latest);
        // A city with no readings passes the service's own error code and message through to the
        // callback unchanged.
        assertEquals(WeatherService.NO_READINGS, latest.errorCode());
        assertEquals("no readings for mars", latest.error.getMessage());
    }
}
