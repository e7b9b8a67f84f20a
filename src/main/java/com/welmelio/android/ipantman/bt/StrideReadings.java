package com.welmelio.android.ipantman.bt;

import java.util.LinkedList;
import java.util.List;

/**
 * Stores the most recent stride times (up to 10) received from a Zephyr stride sensor, and calculates the cadence from them
 */
public class StrideReadings {
    /**
     * The newest time is at index 0 and the oldest at the end, with at most 10 entries.
     */
    final private List<Integer> strideTimes;

    public StrideReadings() {
        strideTimes = new LinkedList<Integer>();
    }

    /**
     * Get the cadence value calculated from the stored stride times
     *
     * @return cadence value in strides per minute, or -1 if fewer than 5 stride times are stored.
     */
    public int getCadence() {
        if( strideTimes.size() < 5) {
            return -1;
        }
        // This is the number of intervals spanned by the stored times, so 5 entries give 4.
        int strideDifference = strideTimes.size() - 1;
        Integer firstTime = strideTimes.get(strideTimes.size() - 1);
        Integer secondTime = strideTimes.get(0);
        // Stride times wrap at 128. Newest 10 and oldest 120 give mod(-110,128) = 18, and over 4
        // intervals 18/4*60 = 270.
        int difference = mod(secondTime - firstTime, 128);
        float cadence = (float) difference / strideDifference * 60;
        return Math.round(cadence);
    }

    /**
     * Updates the stride readings with the new time sent from the Zephyr stride sensor
     *
     * @param strideTime The stride time to be added to the strideTimes list
     */
    public void updateStrideReading(int strideTime) {
        strideTimes.add(0, strideTime);

        // Drops the oldest entry once an 11th is added.
        if (strideTimes.size() > 10) {
            strideTimes.remove(strideTimes.size() - 1);
        }
    }

    /**
     * Java % keeps the numerator's sign, so -110 % 128 = -110. Adding the denominator maps the
     * result into 0..denominator-1 when the denominator is positive.
     */
    private static int mod(int numerator, int denominator) {
        int modulus = numerator % denominator;
        if (modulus < 0) {
            modulus += denominator;
        }
        return modulus;
    }
}
