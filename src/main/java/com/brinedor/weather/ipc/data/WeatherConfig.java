/*
 * Carries the main app's temperature unit as a Serializable value, so it can travel inside the
 * Bundle that WeatherDataManager reads.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main app's display settings.
 */
public class WeatherConfig implements Serializable {
    /**
     * 0 is Celsius, any other value Fahrenheit.
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
