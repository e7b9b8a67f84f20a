/*
 * Runs a started service that brokers sensor access for client apps through intents:
 * onStartCommand counts client registrations, builds one manager object on the first registration
 * and forwards sensor start, close, calibration, resistance and configuration commands to it. When
 * the count reaches zero it stages a teardown on mIncomingHandler: pre-shutdown at once, sensors
 * stopped after 1700 ms, a stop check at 2000 ms and stopSelf 10 ms after that, with each stage
 * re-checking the count so a client that registers in between keeps the service going. A
 * self-reposting 30-second keep-alive broadcasts STILL_ALIVE while sensors are active.
 * showNotification ties the foreground notification and a partial wake lock to the mThreadAlive
 * flag, and shared state is guarded by locking the service instance.
 */
package com.welmelio.android.ipantman;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(MainService.class);

    /**
     * Only logs the message code. It is constructed during field initialization, so it takes the
     * looper of the thread that creates the service, and this class uses it mostly as the timer
     * queue for its posted runnables.
     */
    public static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            logger.debug("Service_IncomingHandler " + msg.what);
        }
    }

    /**
     * Carries every delayed runnable in this class: keep-alive, sensor stop and the two stop-self
     * stages. removeCallbacks on this handler cancels whichever of them are still pending.
     */
    final public IncomingHandler mIncomingHandler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(mIncomingHandler);
    /**
     * onBind returns null, so in this class mBinder serves only as the monitor the main thread
     * waits on.
     */
    final IBinder mBinder = mMessenger.getBinder();
    public Handler mHandler = null;
    /**
     * Set to the service itself in onCreate. It is passed to the manager constructors and supplies
     * the content resolver in setAirplaneMode.
     */
    MainService mContext;
    NotificationManager mNM;
    Notification mNotification = null;
    /**
     * Drives showNotification: true shows the foreground notification and takes the wake lock,
     * false removes both. It is set true in onCreate and doStartAnt, and false in doStopAnt and
     * when the main thread ends.
     */
    boolean mThreadAlive = false;
    /**
     * Null until the first registration. doStartAnt creates it and doStopAnt sets it back to null.
     * Each command checks for null and reports failure (res false) when no manager exists.
     */
    AntPlusMan mAntPlusMan;
    /**
     * Acquired at most once by showNotification and reset to null on release, so repeated
     * showNotification calls do not stack wake locks.
     */
    PowerManager.WakeLock mWl;
    /**
     * Volatile because the main thread polls it in its loop while onDestroy clears it from another
     * thread.
     */
    private volatile boolean mRun = false;
    /**
     * Counts nameless registrations and null-intent restarts as well as named ones, while
     * mNameRegistered holds only names, so the two can disagree. The unregister branch logs when
     * they do.
     */
    private int mRegisteredCount = 0;
    private Set<String> mNameRegistered = new HashSet<>();
    /**
     * Built in onCreate but started only by the null-intent path of onStartCommand.
     */
    Thread mThread;

    /**
     * Resets all per-instance state and publishes through the application's static flags that the
     * service runs and is not shutting down. The worker thread is only constructed here, not
     * started.
     */
    @Override
    public void onCreate() {
        AnaliticsWrapper.onStartSession(this);

        logger.info("Service_onCreate Pid: {} Tid: {}", Process.myPid(), Process.myTid());
        mHandler = new Handler(getMainLooper());
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mContext = this;
        mWl = null;
        mThreadAlive = true;
        mRegisteredCount = 0;
        mNameRegistered = new HashSet<>();
        mRun = false;
        // Static flags on the application object, read elsewhere and by the REGISTER branch that
        // decides whether to announce readiness.
        AntPlusManApplication.sServiceRunning = true;
        AntPlusManApplication.sShuttingDown = false;
        mThread = new Thread(null, mMainThreadTask, " MainService");
        ((AntPlusManApplication) getApplication()).initSensorTypes();
    }

    /**
     * Teardown runs in this order: stop the manager if work is still flagged, cancel the
     * keep-alive, let the main thread leave its loop, restore the radios, then clear the static
     * flags.
     */
    @Override
    public void onDestroy() {
        logger.info("Service_onDestroy mThreadAlive :{} mRegisteredCount :{}", mThreadAlive, mRegisteredCount);
        // this will only come up if we failed to stop
        if (mRegisteredCount > 0) {
            logger.warn("We were shutting down but we look to have a new client.  There may be a crash...");
        }
        // doStopAnt also clears mThreadAlive, so showNotification then leaves the foreground and
        // releases the wake lock.
        if (mThreadAlive) {
            doStopAnt();
        }
        // The keep-alive stops re-posting itself and the main thread leaves its loop.
        mIncomingHandler.removeCallbacks(mStillAlive);
        // With mRun false, the main loop exits after at most one 50 ms wait.
        mRun = false;
        // Restore the airplane mode radios
        setAirplaneMode(false);
        AntPlusManApplication.sServiceRunning = false;
        AntPlusManApplication.sShuttingDown = false;

        AnaliticsWrapper.onEndSession(this);
    }

    /**
     * The whole body locks this instance, so commands are serialized with the posted runnables,
     * which lock the same object. START_NOT_STICKY is returned for every command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Treats a null intent as one more registration and starts the worker thread and
            // keep-alive if the thread is not alive. This path does not call doStartAnt, so it
            // does not create a manager.
            if (intent == null) {
                // likely just killed
                logger.warn("Service onStartCommand null intent");
                // Records which radios are present and enabled with the analytics event.
                HashMap<String, String> logMap = new HashMap<>();
                logMap.clear();
                logMap.put("sHasAnt", "" + AntPlusManApplication.sHasAnt);
                logMap.put("sHasBtle", "" + AntPlusManApplication.sHaveBtle);
                logMap.put("sAntEnabled", "" + AntPlusManApplication.sAntEnabled);
                logMap.put("sBleEnabled", "" + AntPlusManApplication.sBtleEnabled);
                AnaliticsWrapper.logEvent("onStartCommand_NULL", logMap);

                mRegisteredCount++;

                // The isAlive guard stops the path from starting the same thread a second time
                // while it runs.
                if (!mThread.isAlive()) {
                    mRun = true;
                    mThread.start();
                    // First keep-alive fires 30 s later; afterwards mStillAlive reposts itself.
                    mIncomingHandler.postDelayed(mStillAlive, 30000);
                    // Setup to poll the receive times to dim sensor.
                    SensorBaseChannel.initSeen();
                }
            } else {
                String action = intent.getAction();
                // SET_RD_SPEED is not logged at info level here; its own case logs it at debug
                // instead.
                if (!action.equals("com.welmelio.android.IpAntMan.action.SET_RD_SPEED")) {
                    logger.info("Service onStartCommand intent :{} Thread :{}", action, Process.myTid());
                }
                // This is where we process the intents we get
                switch (action) {
                    // Register a client: count it, possibly announce readiness at once, then let
                    // doStartAnt create the manager if this is the first client.
                    case "com.welmelio.android.IpAntMan.action.REGISTER_ANT": {
                        // Extra posts are harmless, because mStillAlive removes all its pending
                        // copies before reposting, which collapses them into one.
                        mIncomingHandler.postDelayed(mStillAlive, 30000);
                        // Setup to poll the receive times to dim sensor.
                        SensorBaseChannel.initSeen();
                        String name = intent.getStringExtra("name");
                        int flag = intent.getIntExtra("flags", 0);
                        int version = intent.getIntExtra("api_version", 0);
                        // Only bit 0 matters; flags 3 sets it and flags 2 does not.
                        if ((flag & 1) != 0) {
                            // flag bit 0 asks for the airplane mode radios to be adjusted
                            setAirplaneMode(true);
                        }
                        // A repeated name is not counted a second time, but a nameless
                        // registration always adds one.
                        if (name != null) {
                            if (mNameRegistered.contains(name)) {
                                logger.warn("Ant Service Registering: {} already registered: {}", name);
                            } else {
                                mRegisteredCount++;
                                mNameRegistered.add(name);
                            }
                            logger.info("Ant Service Registering: {} Count: {}", name, mRegisteredCount);
                        } else {
                            mRegisteredCount++;
                            logger.warn("Ant Service Registering: no name...  Count: {}", mRegisteredCount);
                            // The empty name is used only for the analytics map below.
                            name = "";
                        }
                        HashMap<String, String> logMap = new HashMap<>();
                        logMap.clear();
                        logMap.put("Count", "" + mRegisteredCount);
                        logMap.put("Name", "" + name);
                        logMap.put("eflags", "" + flag);
                        logMap.put("version", "" + version);
                        AnaliticsWrapper.logEvent("onStartCommand_REGISTER_ANT_ACTION", logMap);
                        // check for ant ready and broadcast if so
                        if (mAntPlusMan != null) {
                            // An immediate ANT_READY goes only to clients that register after a
                            // manager already exists, and never while a staged shutdown is under
                            // way.
                            if (!AntPlusManApplication.sShuttingDown) {
                                if (mAntPlusMan.ismAntReady() || mAntPlusMan.isAntSearching()) {
                                    logger.info("Rigister ismAntReady doing ANT_READY");
                                    // sending ant ready
                                    Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                                    sendBroadcast(callbackIntent);
                                } else if (mAntPlusMan.isBtleReady()) {
                                    logger.info("Rigister isBtleReady doing ANT_READY");
                                    // sending ant(+) ready
                                    Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                                    sendBroadcast(callbackIntent);
                                } else if ((!AntPlusManApplication.sHasAnt || !AntPlusManApplication.sAntEnabled) && (!AntPlusManApplication.sHaveBtle || !AntPlusManApplication.sBtleEnabled)) {
                                    if (mAntPlusMan.isBtReady()) {
                                        logger.info("Rigister isBtReady doing ANT_READY");

                                        // sending ant(+) ready
                                        Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                                        sendBroadcast(callbackIntent);
                                    }
                                }
                            }
                        }
                        // prime it.
                        doStartAnt();
                        break;
                    }
                    // The count is decremented whether or not the name was registered.
                    case "com.welmelio.android.IpAntMan.action.UNREGISTER_ANT":
                        mRegisteredCount--;
                        String name = intent.getStringExtra("name");
                        if (name != null) {
                            if (mNameRegistered.contains(name)) {
                                mNameRegistered.remove(name);
                            } else {
                                logger.warn("unregister {} but not in registered set", name);
                            }
                            logger.info("Ant Service UnRegistering:{} Count: {}", name, mRegisteredCount);

                        } else {
                            logger.warn("Ant Service UnRegistering: no name...  Count: {}", mRegisteredCount);
                        }
                        HashMap<String, String> logMap = new HashMap<>();
                        logMap.clear();
                        logMap.put("Count", "" + mRegisteredCount);
                        AnaliticsWrapper.logEvent("onStartCommand_UNREGISTER_ANT_ACTION", logMap);
                        // Zero clients starts the staged shutdown: preShutDown now, mStopSensors
                        // at 1700 ms, mStopSelfCheck at 2000 ms and mStopSelfReal 10 ms later.
                        // Each stage re-checks the count, so a REGISTER in between stops the
                        // sequence from finishing.
                        if (mRegisteredCount <= 0) {
                            if (mNameRegistered.size() != 0) {
                                logger.warn("mNameRegistered not empty when mRegisteredCount 0.  got : {} items : {}", mNameRegistered.size(),
                                        mNameRegistered);
                                mNameRegistered.clear();
                            }
                            // mThreadAlive is still true here, so this only refreshes the
                            // notification text to "Active :0".
                            showNotification();
                            // shutting down so set this now so we don't send ANT_READY to new clients as they connect
                            AntPlusManApplication.sShuttingDown = true;

                            doPreStopAnt();
                            mIncomingHandler.postDelayed(mStopSensors, 1700);
                            mIncomingHandler.postDelayed(mStopSelfCheck, 2000);
                        } else {
                            if (mNameRegistered.size() == 0) {
                                logger.warn("mRegisteredCount {} but mNameRegistered is empty", mRegisteredCount);
                            } else {
                                logger.warn("mRegisteredCount {} but mNameRegistered {}}", mRegisteredCount, mNameRegistered);
                            }
                        }
                        break;
                    // Forces the count to zero and stops the manager at once, skipping preShutDown
                    // and the 1700 ms sensor stage. The stop check still follows after 2000 ms.
                    case "com.welmelio.android.IpAntMan.action.KILL_SERVICE": {
                        logger.info("Service KILL_SERVICE_ACTION: mRegisteredCount {} mNameRegistered : {}", mRegisteredCount,
                                mNameRegistered);
                        HashMap<String, String> logMap2 = new HashMap<>();
                        logMap2.clear();
                        logMap2.put("Count", "" + mRegisteredCount);
                        AnaliticsWrapper.logEvent("onStartCommand_KILL_SERVICE_ACTION", logMap2);

                        mRegisteredCount = 0;
                        mNameRegistered.clear();

                        doStopAnt();

                        mIncomingHandler.postDelayed(mStopSelfCheck, 2000);
                        break;
                    }
                    // The log masks the type with 0x0100007F, keeping bit 24 and the low seven
                    // bits; for example 0x000000F8 is logged as 0x78.
                    case "com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE": {
                        int deviceType = intent.getIntExtra("device_type", 0);
                        int deviceId = intent.getIntExtra("device_id", 0);
                        logger.info("Start Sensor Type :{} Id :{} :'{}'", String.format("0x%08x", deviceType),
                                String.format("0x%08x", deviceId), AntPlusMan.getLogString(deviceType & 0x0100007F));
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            // Bit 28 of the id selects starting all known sensors of the type; for
                            // example 0x10000005 has it set. The id is passed on with the flag bit
                            // still in it.
                            if ((deviceId & 0x10000000) == 0x10000000) {
                                // id flagged to start every known sensor of this type
                                res = mAntPlusMan.startAllKnowenSensorType(deviceType, deviceId);
                            } else if (0x01000000 == deviceType) {
                                // When the type is exactly 0x01000000, these five types are
                                // started with the same id. res becomes true if any one of them
                                // starts.
                                int types[] = new int[] { 122, 121, 123, 11, 249 };
                                for (int type : types) {
                                    res |= mAntPlusMan.startSensorType(type, deviceId);
                                }
                            } else {
                                res = mAntPlusMan.startSensorType(deviceType, deviceId);
                            }
                        }
                        HashMap<String, String> logMap2 = new HashMap<>();
                        logMap2.clear();
                        logMap2.put("Type", "" + deviceType);
                        logMap2.put("id", "" + deviceId);
                        logMap2.put("ok", "" + res);
                        AnaliticsWrapper.logEvent("onStartCommand_START_SENSOR_TYPE_ACTION", logMap2);

                        if (!res) {
                            logger.info("Failed Start Sensor Type :{} Id :{} :'{}'", deviceType, deviceId, AntPlusMan.getLogString(deviceType & 0x0100007F));
                        }
                        break;
                    }
                    case "com.welmelio.android.IpAntMan.action.CLOSE_SENSOR": {
                        // The extra key is "bd_id", and it defaults to 0 when missing.
                        int dbId = intent.getIntExtra("bd_id", 0);
                        logger.info("Close Sensor DB_ID :" + dbId);
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            res = mAntPlusMan.closeSensor(dbId);
                        }
                        HashMap<String, String> logMap2 = new HashMap<>();
                        logMap2.clear();
                        logMap2.put("dbid", "" + dbId);
                        logMap2.put("ok", "" + res);
                        AnaliticsWrapper.logEvent("onStartCommand_CLOSE_SENSOR_ACTION", logMap2);

                        if (!res) {
                            logger.warn("Failed Close Sensor :{}", dbId);
                        }
                        break;
                    }
                    // If the request cannot be started and report_error is true (its default), a
                    // failed CALIBRATION_EVENT is broadcast, so the client gets a reply even when
                    // no manager exists.
                    case "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR": {
                        int dbId = intent.getIntExtra("bd_id", 0);
                        int calType = intent.getIntExtra("cal_type", 0);
                        int value = intent.getIntExtra("value", 0);
                        boolean reportError = intent.getBooleanExtra("report_error", true);
                        logger.info("Calibrate Sensor DB_ID :{} type :{} value :{} report_error :{}", dbId, calType, value, reportError);
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            res = mAntPlusMan.calibrateSensor(dbId, calType, value, reportError);
                        }
                        HashMap<String, String> logMap2 = new HashMap<>();
                        logMap2.clear();
                        logMap2.put("dbid", "" + dbId);
                        logMap2.put("ok", "" + res);
                        logMap2.put("cal_type", "" + calType);
                        logMap2.put("value", "" + value);
                        logMap2.put("report_error", "" + reportError);
                        AnaliticsWrapper.logEvent("onStartCommand_CALIBRATE_SENSOR_ACTION", logMap2);
                        if (!res) {
                            logger.warn("Failed to initiate Calibrate Sensor :{}", dbId);
                            if (reportError) {
                                Intent echoIntent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                                echoIntent.putExtra("result", false);
                                // result_code is put as a short, so receivers must read it as a
                                // short extra.
                                echoIntent.putExtra("result_code", (short)0);
                                echoIntent.putExtra("bd_id", dbId);
                                sendBroadcast(echoIntent);
                            }
                        }
                        break;
                    }
                    // Missing extras fall back to these defaults and are passed to the manager
                    // unchanged. Unlike the earlier cases, no analytics event is logged.
                    case "com.welmelio.android.IpAntMan.action.SET_RESISTANCE": {
                        int dbId = intent.getIntExtra("bd_id", 0);
                        int style = intent.getIntExtra("style", 0);
                        float value = intent.getFloatExtra("value", 0.0f);
                        float rolling = intent.getFloatExtra("rolling", 0.004f);
                        float drag = intent.getFloatExtra("drag", 0.51f);
                        float drafting = intent.getFloatExtra("drafting", 1.0f);
                        float wind = intent.getFloatExtra("wind", 0.0f);
                        logger.info("Set resistance Sensor DB_ID :{} style :{} value/grade :{} rolling :{} drag :{} drafting :{} wind :{}", dbId,
                                style, value, rolling, drag, drafting, wind);
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            res = mAntPlusMan.setResistance(dbId, style, value, rolling, drag, drafting, wind);
                        }
                        if (!res) {
                            logger.warn("Failed to initiate Set Resistance Sensor :{}", dbId);
                        }
                        break;
                    }
                    case "com.welmelio.android.IpAntMan.action.SET_BIKE_CONFIG": {
                        int dbId = intent.getIntExtra("bd_id", 0);
                        // Missing weights default to 75.0 and 10.0.
                        float userWeight = intent.getFloatExtra("user_weight", 75.0f);
                        float bikeWeight = intent.getFloatExtra("bike_weight", 10.0f);
                        // turn it to diameter
                        float recieved_wheel = intent.getFloatExtra("wheel_circumferance", 2.2f);
                        // Divides the circumference by pi to get a diameter. With the default of
                        // 2.2 the diameter comes out at about 0.700.
                        float wheelDiameter = recieved_wheel / 3.14159f;
                        // Missing gear ratio defaults to -1.0 and is passed through as is.
                        float gearRatio = intent.getFloatExtra("gear_ratio", -1.0f);
                        logger.info("Set bike config Sensor DB_ID :{} user_weight :{} bike_weight :{} wheel_diameter :{} gear_ratio :{}", dbId,
                                userWeight, bikeWeight, wheelDiameter, gearRatio);
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            res = mAntPlusMan.setBikeConfig(dbId, userWeight, bikeWeight, wheelDiameter, gearRatio);
                        }
                        if (!res) {
                            logger.warn("Failed to initiate Set Bike Configuration Sensor :{}", dbId);
                        }
                        break;
                    }
                    case "com.welmelio.android.IpAntMan.action.SET_RD_SPEED": {
                        int dbId = intent.getIntExtra("bd_id", 0);
                        float speed = intent.getFloatExtra("value", 0.0f);
                        logger.debug("Set RD Speed Sensor DB_ID :{} speed :{}", dbId, speed);
                        boolean res = false;
                        if (mAntPlusMan != null) {
                            res = mAntPlusMan.setRdSpeed(dbId, speed);
                        }
                        if (!res) {
                            logger.warn("Failed to Set RD Speed :{}", dbId);
                        }
                        break;
                    }
                    // Unknown actions are logged only, and the registration count is left alone.
                    default:
                        logger.error("Service unrecognised action :" + action);
                        break;
                } // switch
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Needed from API 26 on, where a notification must name a channel. It is called on each
     * showNotification; re-creating a channel with the same id and values does nothing, and the
     * fixed id is returned either way.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.notification);
        String id = "IpSensorManMainService";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.enableLights(false);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
        return id;
    }

    /**
     * execute pre shutdown on the antPlusMan
     */
    private void doPreStopAnt() {
        // Only the manager's pre-shutdown runs here; the manager stays in place until mStopSensors
        // calls doStopAnt 1700 ms later.
        if (mAntPlusMan != null) {
            mAntPlusMan.preShutDown();
        }

        logger.info("doPreStopAnt");
    }

    /**
     * Start the ant connection
     */
    private void doStartAnt() {
        // first in
        if ((mRegisteredCount == 1) && (mAntPlusMan == null)) {
            // Flags work before showNotification, so the foreground notification and wake lock are
            // taken.
            mThreadAlive = true;
            showNotification();

            // The BLE manager is chosen when BLE is both present and enabled; otherwise the base
            // manager is used.
            if (AntPlusManApplication.sHaveBtle && AntPlusManApplication.sBtleEnabled) {
                logger.info("Creating AntPlusManBtle");
                mAntPlusMan = new AntPlusManBtle(mContext, null);
            } else {
                logger.info("Creating AntPlusMan");
                mAntPlusMan = new AntPlusMan(mContext, null);
            }
            // doneAnInit runs on every new manager, before any startupMachine call.
            mAntPlusMan.doneAnInit();

            // startupMachine runs only when ANT is present and enabled, whichever manager class
            // was built.
            if (AntPlusManApplication.sHasAnt && AntPlusManApplication.sAntEnabled) {
                mAntPlusMan.startupMachine();
            }
        }
    }

    /**
     * execute shutdown on the antPlusMan
     */
    private void doStopAnt() {
        if (mAntPlusMan != null) {
            mAntPlusMan.shutDown();
            // A shut-down manager stays unbound; doStartAnt builds a new one for the next client.
            mAntPlusMan = null;
        }
        logger.info("doStopAnt");
        // Clearing the flag makes the following showNotification cancel the notification, leave
        // the foreground and release the wake lock.
        mThreadAlive = false;
        showNotification();
    }

    /**
     * Adjust the radios list used by airplane mode: remove ant or bluetooth when on, add them back when off.
     */
    private void setAirplaneMode(boolean on) {

        // Reads the comma-separated radio list; a null value means nothing is changed or written.
        String radios = Settings.System.getString(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
        if (radios != null) {

            logger.debug("doPlainMode radios " + radios);

            // Turning on removes at most one entry, the first match in this order. For example,
            // "ant,bluetooth,cell" has no ",ant" but does contain "ant,", so it becomes
            // "bluetooth,cell" and bluetooth stays.
            if (on) {
                // looking for ant or bluetooth to remove
                if (radios.contains(",ant")) {
                    radios = radios.replace(",ant", "");
                } else if (radios.contains("ant,")) {
                    radios = radios.replace("ant,", "");
                } else if (radios.contains("ant")) {
                    radios = radios.replace("ant", "");
                } else if (radios.contains(",bluetooth")) {
                    radios = radios.replace(",bluetooth", "");
                } else if (radios.contains("bluetooth,")) {
                    radios = radios.replace("bluetooth,", "");
                } else if (radios.contains("bluetooth")) {
                    radios = radios.replace("bluetooth", "");
                }
            } else {
                // looking for ant or bluetooth to add
                if (!radios.contains("ant")) {
                    if (radios.length() == 0) {
                        radios = radios + "ant";
                    } else {
                        radios = radios + ",ant";
                    }
                }
                if (!radios.contains("bluetooth")) {
                    if (radios.length() == 0) {
                        radios = radios + "bluetooth";
                    } else {
                        radios = radios + ",bluetooth";
                    }
                }
            }
            logger.debug("doPlainMode new radios " + radios);
            // Only SecurityException is caught and logged; any other exception from the write
            // propagates.
            try {
                Settings.System.putString(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, radios);
            } catch (SecurityException e) {
                // Airplane mode settings are now complicated to alter.
                logger.warn("Airplane mode setting failed, expected on later Android versions.", e);
            }
        }
    }

    /**
     * Show a notification, start the wake lock if need be
     */
    private void showNotification() {
        // With work flagged this posts or refreshes the notification, whose text carries the count
        // (two clients give "Active :2"), and takes the wake lock. Otherwise it undoes both.
        if (mThreadAlive) {
            String text = "Active :" + mRegisteredCount;
            Intent intent = new Intent(this, IpAntManActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its
            // extras on each call.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = createChannel();
                mNotification = new Notification.Builder(this, channelId).setContentTitle(getString(R.string.notification))
                        .setSmallIcon(R.drawable.ic_stat_notify).setContentText(text).setContentIntent(contentIntent).build();
            } else {
                // noinspection deprecation
                mNotification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.notification)).setSmallIcon(R.drawable.ic_stat_notify).setContentText(text)
                        .setContentIntent(contentIntent).build();
            }
            // Ongoing event
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Not deletable from the UI
            mNotification.flags |= Notification.FLAG_NO_CLEAR;

            // The same id is passed to notify and startForeground, so both calls refer to one
            // notification.
            mNM.notify(R.string.notification, mNotification);

            // Turn wake lock on
            logger.info("Service_ShowNotification about to call startForeground");
            startForeground(R.string.notification, mNotification);
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // PowerManager wake locks are reference counted by default, so acquiring only when mWl
            // is null keeps one acquire for the one release below.
            if (mWl == null) {

                // Set up the WakeLock
                logger.debug("pm.newWakeLock");
                mWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IpSensorMan:MainService");
                mWl.acquire();
            }
        } else {
            // Turn wake lock off
            logger.info("Service_CancelNotification");

            // stopForeground(true) also removes the foreground notification; cancel then clears
            // the id posted through notify.
            stopForeground(true);
            mNM.cancel(R.string.notification);

            if (mWl != null) {
                logger.debug("mWl check for releace");
                // Releasing a reference-counted wake lock that is not held throws, hence the
                // isHeld check.
                if (mWl.isHeld()) {
                    logger.debug("mWl about to releace");
                    mWl.release();
                }
                mWl = null;
            }

        }
    }

    /**
     * Binding is refused, so clients interact only through startService intents handled in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs 2000 ms after the count reached zero or a KILL_SERVICE. It either hands off to
     * mStopSelfReal or, when a client has re-registered, resumes normal service.
     */
    Runnable mStopSelfCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (MainService.this) {
                if (mRegisteredCount <= 0) {
                    logger.info("Service_Main_StopSelf");
                    // nothing re-registered so clean up
                    mIncomingHandler.postDelayed(mStopSelfReal, 10);
                } else {
                    // something has re-registered so lets go again...
                    logger.warn("Service_Main_StopSelf but count not <=0 :{}", mRegisteredCount);
                    // force resend of ANT_READY
                    logger.info("Service_Main_StopSelf doing ANT_READY for the new connection");
                    // Clearing the flag lets later REGISTER calls announce readiness again. The
                    // broadcast covers clients that registered while that announcement was
                    // suppressed.
                    AntPlusManApplication.sShuttingDown = false;
                    Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                    sendBroadcast(callbackIntent);
                }
            }
        }
    };

    /**
     * Final stage of shutdown: if still no clients, it cancels the remaining timers and stops the
     * service, and onDestroy does the rest.
     */
    Runnable mStopSelfReal = new Runnable() {
        @Override
        public void run() {
            synchronized (MainService.this) {
                if (mRegisteredCount <= 0) {
                    logger.info("Service_Main_StopSelfReal");
                    // nothing re-registered so clean up
                    mIncomingHandler.removeCallbacks(mStillAlive);
                    mIncomingHandler.removeCallbacks(mStopSensors);
                    stopSelf();
                } else {
                    logger.warn("Service_Main_StopSelfReal but count not <=0 :{}", mRegisteredCount);
                    // something has re-registered so lets go again...
                    // force resend of ANT_READY
                    logger.info("Service_Main_StopSelfReal doing ANT_READY for the new connection");
                    AntPlusManApplication.sShuttingDown = false;
                    Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                    sendBroadcast(callbackIntent);
                }
            }
        }
    };

    /**
     * Runs 1700 ms after the count reached zero. It stops the manager only if no client
     * re-registered in the meantime.
     */
    Runnable mStopSensors = new Runnable() {
        @Override
        public void run() {
            synchronized (MainService.this) {
                if (mRegisteredCount <= 0) {
                    logger.info("Service_Main_Stoping sensors");
                    doStopAnt();
                } else {
                    logger.warn("Service_Main_StopSensors but count not <=0 :{}", mRegisteredCount);
                }
            }
        }
    };

    /**
     * Every 30 s, while a manager exists, this logs channel states and broadcasts STILL_ALIVE if
     * any sensor is active. It reposts itself even when no manager exists.
     */
    Runnable mStillAlive = new Runnable() {
        @Override
        public void run() {
            synchronized (MainService.this) {
                if (mAntPlusMan != null) {
                    mAntPlusMan.ChannelLogStateAll(mRegisteredCount);
                    if (SensorBaseChannel.isActive()) {
                        // Tell the apps that sensors are still running
                        Intent callbackIntent = new Intent("com.welmelio.android.IpAntMan.note.STILL_ALIVE");
                        sendBroadcast(callbackIntent);
                    } else {
                        logger.warn("No sensors active not sending STILL_ALIVE");
                    }
                }

                // Removing before reposting leaves exactly one pending copy, however many times
                // other paths have posted it.
                mIncomingHandler.removeCallbacks(mStillAlive);
                mIncomingHandler.postDelayed(mStillAlive, 30000);
            }
        }
    };

    /**
     * Body of the worker thread: it shows the notification, idles until mRun is cleared, then
     * stops the service and drops the notification and wake lock.
     */
    Runnable mMainThreadTask = new Runnable() {
        @Override
        public void run() {

            logger.info("Service_MainThreadStart Tid :{}", Process.myTid());

            // Called from this worker thread, not the main thread, so notification and wake-lock
            // setup also run here.
            showNotification();

            // mRun is set in the null-intent restart path and cleared in onDestroy. The wait
            // merely wakes the thread every 50 ms, and the thread reaches stopSelf only once mRun
            // is false.
            while (mRun) {
                synchronized (mBinder) {
                    try {
                        // wake regularly
                        mBinder.wait(50);

                    } catch (Exception e) {
                        logger.error("Error: Service_MainThread synchronized", e);
                    }
                }
            }

            // Reached only after onDestroy has cleared mRun.
            stopSelf();

            logger.info("Service_MainThreadStop");
            // Clearing the flag before showNotification makes that call take the removal branch.
            mThreadAlive = false;
            showNotification();
        }
    };
}
