/*
 * Supervises a sensor connection. Subclasses open and close the channel and report progress
 * through setSensorState, while a timer checks that state every 20 seconds. An idle or dropped
 * connection, or a connect attempt stuck for over 20 seconds, triggers a restart. Once the restart
 * budget runs out, the sensor is stopped.
 */
package com.welmelio.android.ipantman.bt;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class SensorManager {

    private static final Logger LOG = LoggerFactory.getLogger(SensorManager.class);

    public enum SensorState {
        NONE(0,1),
        CONNECTING(1,2),
        CONNECTED(2,3),
        DISCONNECTED(3,4),
        SENDING(4,5);

        private final int code;

        private final int stage;

        SensorState(int code, int stage) {
            this.code = code;
            this.stage = stage;
        }
    }

    private SensorState sensorState = SensorState.NONE;
    private long connectingSince = System.currentTimeMillis();

    protected boolean beenConnected = false;
    /**
     * This is the restart budget. Starting from 3, checkRestart calls setUpChannel at remaining
     * counts 2, 1 and 0 and stops the sensor on the fourth failed check. Any check that finds the
     * sensor connected resets the budget to 20.
     */
    protected int restartCount = 3;
    protected boolean stopped = false;

    public SensorState getSensorState() {
        return sensorState;
    }

    protected void setSensorState(SensorState state) {
        // Each new connect attempt restarts the CONNECTING timeout.
        if (state == SensorState.CONNECTING) {
            connectingSince = System.currentTimeMillis();
        }
        sensorState = state;
    }

    abstract protected void setUpChannel();
    abstract protected void tearDownChannel();


    private void checkRestart() {
        restartCount--;
        if (( restartCount >= 0 ) && ( !stopped )) {
            LOG.info("checkRestart count : {}", restartCount);
            setUpChannel();
        } else {
            LOG.warn("checkRestart timeout mBeenConnected :{}", beenConnected);
            stopSensor();
        }
    }

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so each instance can be started
     * only once. The first check runs 20 seconds after start.
     */
    public void startSensor() {
        setUpChannel();
        timer.schedule(watchdogTask, 20000, 20000);
    }

    public void stopSensor() {
        stopped = true;
        restartCount = 0;
        timer.cancel();
        tearDownChannel();
    }

    private TimerTask watchdogTask = new TimerTask() {

        @Override
        public void run() {
            // This runs on the timer thread, so setUpChannel and stopSensor can be called from
            // that thread.
            switch( getSensorState()) {
                case NONE:
                case DISCONNECTED:
                {
                    checkRestart();
                }
                break;
                case CONNECTING:
                {
                    long elapsed = System.currentTimeMillis() - connectingSince;
                    if( elapsed > 20000 ) {
                        checkRestart();
                    }
                }
                break;
                case CONNECTED:
                case SENDING:
                {
                    beenConnected = true;
                    restartCount = 20;
                }
                break;
            }
        }
    };

    private final Timer timer = new Timer();

}
