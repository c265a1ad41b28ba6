/*
 * Holds the daily forecast as a serializable list of day entries, each keeping Celsius highs and
 * lows and offering Fahrenheit copies.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The daily forecast, today first. Temperatures are in °C.
 */
public class WeatherDailyModel implements Serializable {
    /**
     * The list is serialized along with the model, so it must be a Serializable implementation
     * such as ArrayList.
     */
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * Static, so serializing a day entry does not pull in an enclosing WeatherDailyModel.
     */
    public static class WeatherDailyInfo implements Serializable {
        private final long dt;
        private final int weatherIconID;
        private final float tempMax;
        private final float tempMin;

        /**
         * @param dt the day, in Unix seconds
         */
        public WeatherDailyInfo(long dt, int weatherIconID, float tempMax, float tempMin) {
            this.dt = dt;
            this.weatherIconID = weatherIconID;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public float getTempMax() {
            return tempMax;
        }

        public float getTempMin() {
            return tempMin;
        }

        /**
         * Float Celsius to Fahrenheit: 25.6 gives 46.08 + 32 = 78.08, and -20.5 gives -36.9 + 32 =
         * -4.9.
         */
        public float getTempMaxFah() {
            return tempMax * 9 / 5 + 32;
        }

        public float getTempMinFah() {
            return tempMin * 9 / 5 + 32;
        }
    }
}
