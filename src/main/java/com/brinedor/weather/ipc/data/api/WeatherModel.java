/*
 * Keeps the current conditions for one city as an immutable Serializable value that travels inside
 * WeatherSetModel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather of one city, as the main app hands it over. Temperatures are in °C.
 */
public class WeatherModel implements Serializable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final float currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, float currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public float getCurrentTemp() {
        return currentTemp;
    }

    /**
     * The int literals promote to float, so 21.9 * 9 / 5 = 39.42, plus 32 gives 71.42.
     */
    public float getCurrentTempFah() {
        return currentTemp * 9 / 5 + 32;
    }
}
