/*
 * Read-only weather reading for one timestamp: temperature as doubles and humidity as ints, each
 * with a minimum and maximum, all set once in the constructor.
 */
package com.bradalin.service;

/**
 * A weather reading.
 */
public class ACWeather {
    private String timestamp;
    /**
     * Doubles, so fractional degrees are kept; nothing enforces min <= value <= max.
     */
    private double temperature;
    private double minTemperature;
    private double maxTemperature;
    /**
     * Humidity and its bounds are whole numbers.
     */
    private int humidity;
    private int minHumidity;
    private int maxHumidity;

    public ACWeather(String timestamp, double temperature, double minTemperature, double maxTemperature, int humidity, int minHumidity, int maxHumidity) {
        this.timestamp = timestamp;
        this.temperature = temperature;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.humidity = humidity;
        this.minHumidity = minHumidity;
        this.maxHumidity = maxHumidity;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getMinHumidity() {
        return minHumidity;
    }

    public int getMaxHumidity() {
        return maxHumidity;
    }
}
