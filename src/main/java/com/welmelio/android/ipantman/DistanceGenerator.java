/*
 * Turns a speed into the distance covered since the previous update, timed by the elapsed-realtime
 * clock; the first call only starts timing and returns zero.
 */
package com.welmelio.android.ipantman;

import android.os.SystemClock;

public class DistanceGenerator
{
    private long lastUpdateTime = -1;

    public float update(float speed)
    {
        long nowTime = SystemClock.elapsedRealtime();
        float distanceIncrement = 0;
        if (lastUpdateTime != -1)
        {
            long interval = nowTime - lastUpdateTime;
            // The interval is in milliseconds, so dividing by 1000 gives seconds times speed; for
            // example, 2000 ms at speed 5 gives 10.
            distanceIncrement = interval * speed / 1000;
        }
        lastUpdateTime = nowTime;
        return distanceIncrement;
    }
}
