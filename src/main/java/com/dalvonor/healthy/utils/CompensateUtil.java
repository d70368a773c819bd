/*
 * Adds a correction to temperature readings that shrinks over time. The first reading from 32 to
 * 33.4 starts a timer and takes a starting row from timeMap. Each later call counts whole minutes
 * since then, moves down one row per minute and adds that row's offset from temperatureMap.
 * firstTime holds the state: -1 means not started, -2 means finished, and any other value is the
 * start time in milliseconds. setFirstTime(-1) therefore rearms the correction and
 * setFirstTime(-2) ends it.
 */
package com.dalvonor.healthy.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CompensateUtil {

    /**
     * Starts at -1, so correction begins only with the first in-range reading.
     */
    private long firstTime = -1;

    /**
     * Both tables are static, so all instances share them; each construction writes the same
     * entries again.
     */
    private static Map<Double,Integer> timeMap = new HashMap<>();
    private static Map<Integer,Double> temperatureMap = new HashMap<>();

    private int t;

    public CompensateUtil(){
        timeMap.put(32d,25);
        timeMap.put(32.1d,24);
        timeMap.put(32.2d,21);
        timeMap.put(32.3d,20);
        timeMap.put(32.4d,19);
        timeMap.put(32.5d,16);
        timeMap.put(32.6d,14);
        timeMap.put(32.7d,12);
        timeMap.put(32.8d,11);
        timeMap.put(32.9d,9);
        timeMap.put(33d,7);
        timeMap.put(33.1d,6);
        timeMap.put(33.2d,4);
        timeMap.put(33.3d,2);
        timeMap.put(33.4d,1);

        temperatureMap.put(25,1.4d);
        temperatureMap.put(24,1.4d);
        temperatureMap.put(23,1.3d);
        temperatureMap.put(22,1.2d);
        temperatureMap.put(21,1.2d);
        temperatureMap.put(20,1.1d);
        temperatureMap.put(19,1d);
        temperatureMap.put(18,1d);
        temperatureMap.put(17,0.9d);
        temperatureMap.put(16,0.9d);
        temperatureMap.put(15,0.8d);
        temperatureMap.put(14,0.8d);
        temperatureMap.put(13,0.7d);
        temperatureMap.put(12,0.7d);
        temperatureMap.put(11,0.6d);
        temperatureMap.put(10,0.5d);
        temperatureMap.put(9,0.5d);
        temperatureMap.put(8,0.4d);
        temperatureMap.put(7,0.4d);
        temperatureMap.put(6,0.3d);
        temperatureMap.put(5,0.2d);
        temperatureMap.put(4,0.2d);
        temperatureMap.put(3,0.1d);
        temperatureMap.put(2,0.1d);
        temperatureMap.put(1,0d);


    }

    /**
     * 得到补偿温度
     * @param temperature
     * @return
     */
    public double getTemperature(double temperature){
        // Outside the band a running timer still corrects the value; only the idle and finished
        // states pass the raw reading through.
        if(temperature<32||temperature>33.4){
            if(firstTime == -1||firstTime == -2){
                return temperature;
            }
        }else {
            if(firstTime == -1){
                firstTime = System.currentTimeMillis();
                // The lookup matches double keys exactly, so the reading must be one of the tenths
                // listed. The +1 cancels the one-minute minimum below, so the first call uses row
                // timeMap[temperature]: 32.5 gives t=17, row 16, offset 0.9, result 33.4.
                t = timeMap.get(temperature)+1;
            }else if(firstTime == -2){
                return temperature;
            }
        }
        // Rounds elapsed seconds up to whole minutes: 90 s gives (90+59)/60 = 2, so 32.5 then uses
        // row 15 and offset 0.8.
        int d = (int)(((System.currentTimeMillis()-firstTime)/1000+59)/60);
        if(d==0){
            d+=1;
        }

        d = -d;

        // Once t+d reaches 0 the correction ends until firstTime is reset. With t=17 this happens
        // at 17 minutes; row 1 has offset 0.
        if(t+d<=0){
            firstTime = -2;
            return temperature;
        }
        // Converting through String lets BigDecimal add the decimal forms as written, so 32.5 and
        // 0.9 sum as decimals before the final conversion to double.
        return new BigDecimal(String.valueOf(temperature))
                .add(new BigDecimal(String.valueOf(temperatureMap.get(t+d)))).doubleValue();
    }

    public void setFirstTime(long firstTime){
        this.firstTime = firstTime;
    }
}
