package com.welmelio.android.ipantman;

import android.os.SystemClock;

/**
 * Turns elapsed real time into a count of whole periods, so a caller can repeat an action to catch
 * up after a delay.
 */
public class AmountGenerator {

    private long lastUpdateTime = -1;

    /**
     * @param rate how many times an update() call happens per minute.
     * @return number of whole periods elapsed since the last counted one.
     */
    public int update(int rate) {
        int repCount = 0;
        long curTime = SystemClock.elapsedRealtime();

        if (rate > 0) {
            // Integer division, for example rate 7 gives 8571 ms, and a rate above 60000 gives 0,
            // which the check below treats as no update.
            int per_m_in_ms = 60*1000 / rate;

            // The first call always counts as one period and only starts the clock.
            if (lastUpdateTime == -1) {
                lastUpdateTime = curTime;
                repCount = 1;
            } else if (per_m_in_ms > 0) {
                // 60*1000 ms per minute / rate => ms per update
                long el = curTime-lastUpdateTime;
                repCount = (int) (el / per_m_in_ms);
                // Advances by whole periods only, so the leftover time is carried into the next
                // call instead of being lost. For example 2500 ms at 1000 ms per period returns 2
                // and keeps 500 ms.
                lastUpdateTime += (repCount * per_m_in_ms);
            }
        }

        return repCount;
    }

    /**
     * @param per_m_in_ms number of milliseconds per update().
     * @return number of whole periods elapsed since the last counted one.
     */
    public int update_ms(int per_m_in_ms) {
        int repCount = 0;
        long curTime = SystemClock.elapsedRealtime();

            // Same scheme as update, but the period is given directly in milliseconds.
            if (lastUpdateTime == -1) {
                lastUpdateTime = curTime;
                repCount = 1;
            } else if (per_m_in_ms > 0) {
                repCount = (int) ((curTime - lastUpdateTime) / per_m_in_ms);
                lastUpdateTime += (repCount * per_m_in_ms);
            }

        return repCount;
    }

}
