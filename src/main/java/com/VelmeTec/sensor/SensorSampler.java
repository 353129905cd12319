/*
 * Converts one sensor event into fixed-point integers scaled by 256, negating the first axis, and
 * keeps the largest absolute value seen on the other two axes.
 */
package com.VelmeTec.sensor;

import android.hardware.SensorEvent;

import com.VelmeTec.math.fast.FastMath;

public final class SensorSampler {

    private static int state;
    private static int[] sensorValues = new int[3];
    private static int maxValue;

    public static boolean processSensorEvent(SensorEvent sensorEvent) {
        boolean finished = false;

        // Bit 2 is set while a conversion runs and cleared at the end; bit 1 records that a sample
        // was taken.
        if ((state & 2) == 0) {
            state |= 2;
            // For example, 1.5 becomes -384.
            sensorValues[0] = -(int)(sensorEvent.values[0] * 256f);

            int index = 1;
            while (index < 3) {
                sensorValues[index] = (int)(sensorEvent.values[index] * 256f);

                int m = FastMath.absValue(sensorValues[index]);

                if (m > maxValue) {
                    maxValue = m;
                }

                index++;
            }

            state = ((state | 1) & (~2));

            finished = true;
        }

        return finished;
    }
}
