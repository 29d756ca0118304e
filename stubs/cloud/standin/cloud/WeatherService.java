/*
 * Cloud stand-in's zc-pm25 service: the readings a test gives per area (time, PM2.5, AQI,
 * temperature, humidity), summed up per hour or day counted back from now: average (PM2.5
 * "value", "aqi", "temperature", "humidity"), minimum and maximum. "Latest" is the hour before
 * now; the last n days or hours list each period that has readings, oldest first, stamped with
 * the period's start ("yyyy-MM-dd HH:mm:ss", UTC).
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherService implements Service {
    public static final int NO_READINGS = 3701;

    private static final long HOUR = 3600 * 1000;

    /** area -> readings: time, pm25, aqi, temperature, humidity */
    private final Map<String, List<ACObject>> readings = new HashMap<>();

    public synchronized void addReading(String area, long time, int pm25, int aqi, double temperature, int humidity) {
        if (!readings.containsKey(area)) {
            readings.put(area, new ArrayList<ACObject>());
        }
        readings.get(area).add(new ACObject().put("time", time).put("pm25", pm25).put("aqi", aqi)
                .put("temperature", temperature).put("humidity", humidity));
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        call.userId();
        String name = call.getName();
        String kind = name.contains("PM25") ? "pm25" : name.contains("Aqi") ? "aqi" : "weather";
        long now = System.currentTimeMillis();
        if (name.startsWith("getLatest")) {
            ACObject latest = summary(call.getString("area"), kind, now - HOUR, now);
            if (latest == null) {
                throw new CloudException(NO_READINGS, "no readings for " + call.getString("area"));
            }
            for (String key : latest.getKeys()) {
                resp.put(key, latest.get(key));
            }
        } else if (name.startsWith("getLast")) {
            long period = name.startsWith("getLastDays") ? 24 * HOUR : HOUR;
            int count = call.getInt(period == HOUR ? "hours" : "days");
            for (int i = count; i > 0; i--) {
                ACObject summary = summary(call.getString("area"), kind, now - i * period, now - (i - 1) * period);
                if (summary != null) {
                    resp.add("history", summary);
                }
            }
        } else {
            throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + name);
        }
    }

    /** The readings of the area in [from, to) summed up as the replies carry them; null if none. */
    private ACObject summary(String area, String kind, long from, long to) {
        List<Double> values = new ArrayList<>();
        List<Double> humidities = new ArrayList<>();
        List<ACObject> list = readings.get(area);
        for (ACObject reading : list == null ? new ArrayList<ACObject>() : list) {
            if (reading.getLong("time") >= from && reading.getLong("time") < to) {
                values.add(reading.getDouble(kind.equals("weather") ? "temperature" : kind));
                humidities.add(reading.getDouble("humidity"));
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        ACObject summary = new ACObject().put("timestamp", AccountService.format(from));
        if (kind.equals("weather")) {
            summary.put("temperature", average(values)).put("minTemperature", Collections.min(values))
                    .put("maxTemperature", Collections.max(values));
            summary.put("humidity", Math.round(average(humidities)))
                    .put("minHumidity", Math.round(Collections.min(humidities)))
                    .put("maxHumidity", Math.round(Collections.max(humidities)));
        } else {
            summary.put(kind.equals("pm25") ? "value" : "aqi", Math.round(average(values)))
                    .put("min", Math.round(Collections.min(values))).put("max", Math.round(Collections.max(values)));
        }
        return summary;
    }

    private static double average(List<Double> values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.size();
    }
}
