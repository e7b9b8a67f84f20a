/*
 * Connects the service to sensors over three routes: ANT channels from the ANT radio service,
 * classic Bluetooth sensors run by BluetoothSensorManager objects, and the phone's own heart rate
 * sensor through Android's SensorManager. Callers add a request with startSensorType. The request
 * is checked against the sensors content provider and stored in deviceRequests. scanAntDevice then
 * walks the stored requests and calls startOneSensor, which opens a searching SensorBaseChannel in
 * a free slot of the channels vector unless a suitable channel or Bluetooth sensor is already
 * running. Found and finished searches come back through DoNewFoundAntDevice and
 * DoNewSearchFinished. These keep the device, reopen the search as a specific one, or free the
 * slot and schedule another scan. Losing the radio service leads to handleFatalAntError, which
 * turns active devices back into requests, releases every channel and rebinds after a delay while
 * retries remain.
 */
package com.welmelio.android.ipantman;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelId;
import com.welmelio.android.ipantman.bt.BluetoothSensorManager;
import com.welmelio.android.ipantman.bt.BtSensorBase;
import com.welmelio.android.ipantman.bt.PolarMessageParser;
import com.welmelio.android.ipantman.bt.StHrm1MessageParser;
import com.welmelio.android.ipantman.bt.UnknownMessageParser;
import com.welmelio.android.ipantman.bt.ZephyrMessageParser;
import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantman.sensors.SensorBikeCadence;
import com.welmelio.android.ipantman.sensors.SensorBikeLight;
import com.welmelio.android.ipantman.sensors.SensorBikePower;
import com.welmelio.android.ipantman.sensors.SensorBikeSpeed;
import com.welmelio.android.ipantman.sensors.SensorCoreTemperature;
import com.welmelio.android.ipantman.sensors.SensorDropper;
import com.welmelio.android.ipantman.sensors.SensorEnvironment;
import com.welmelio.android.ipantman.sensors.SensorFec;
import com.welmelio.android.ipantman.sensors.SensorFootPod;
import com.welmelio.android.ipantman.sensors.SensorGenericControl;
import com.welmelio.android.ipantman.sensors.SensorHrm;
import com.welmelio.android.ipantman.sensors.SensorMuscleOxygen;
import com.welmelio.android.ipantman.sensors.SensorRadar;
import com.welmelio.android.ipantman.sensors.SensorRunningDynamics;
import com.welmelio.android.ipantman.sensors.SensorShifting;
import com.welmelio.android.ipantman.sensors.SensorSpeedCadence;
import com.welmelio.android.ipantman.sensors.SensorSuspension;
import com.welmelio.android.ipantman.sensors.SensorTyrePressure;
import com.welmelio.android.ipantman.sensors.SensorVideoControl;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several entry points are synchronized on this instance, and mConectedCheck locks the same
 * monitor, so these do not interleave with each other; the other public methods take no lock.
 */
public class AntPlusMan {
    private static final Logger logger = LoggerFactory.getLogger(AntPlusMan.class);

     /**
      * ANT entities we need (just one per service)
      */
    protected AntService antService = null;
    /**
     * Set in onServiceConnected and cleared on disconnect and in shutDown; acquireChannel returns
     * null while it is null.
     */
    protected AntChannelProvider channelProvider = null;
    /**
     * Channel Listener: sends an event with the current state of the channel
     */
    protected ChannelChangedListener channelListener;
    /**
     * True while the provider reports at least one free ANT channel; acquireChannel needs it,
     * ismAntReady returns it, and the provider receiver uses its old value to detect gained or
     * lost channels.
     */
    protected boolean channelAvailable = false;
    /**
     * How many channels we are allocated by the ant radio.
     */
    protected int channelCount = 0;
    /**
     * How many init like task we have handed off to other parts and what we
     * have to wait for before doing the ANT ready broadcast.
     */
    protected int needInitCount = 0;
    /**
     * Guards doneAnInit so ANT_READY is broadcast once; it goes back to false whenever
     * ANT_NOT_READY is sent, so a later doneAnInit call can announce readiness again.
     */
    protected boolean antReadySent = false;
    /**
     * Have we seen any data since last setup of ANT radio.
     */
    protected boolean dataSeen = false;
    /**
     * How many times will we try to recover the ANT radio when the fail .
     */
    protected int retries = 2;
    /**
     * Set when we are will stop clear and restart the ANT radio.
     */
    protected boolean doRestart = false;
    /**
     * Set when we are starting the fatal ANT error handler.
     */
    protected boolean fatalErrorPending = false;

    /**
     * Highest channel count the ant radio has reported.
     */
    protected int maxChannels = 0;
    /**
     * How many channels are searching.
     */
    protected int searchingCount = 0;
    /**
     * How many channels are BTLE searching.
     */
    protected int btleSearchingCount = 0;

    /**
     * Holds the result of AntService.bindService; binding is skipped while it is true, and
     * handleFatalAntErrorReal only acts while it is true.
     */
    protected boolean radioServiceBound;

    public class ChannelServiceComm extends Binder{

    }

    /**
     * The CSV file opened when file logging is on; here only its path is used, for the log
     * messages.
     */
    protected File logFile = null;

    /**
     * Static, so it is shared by every instance; the constructor resets it to null before possibly
     * opening a new one, and shutDown closes it.
     */
    public static PrintWriter logWriter = null;
    /**
     * Either the same PrintWriter as logWriter, when debug logging is also on, or null; every
     * write to it in this class checks for null first.
     */
    public PrintWriter debugWriter = null;

    /**
     * Holds both the outstanding search requests and the devices that have been kept, and is
     * consulted before any channel is opened or kept.
     */
    protected DeviceRequests deviceRequests = null;

    /**
     * Set while the first of the two scans in mAntScanRunnable runs.
     */
    protected boolean wildcardScan = false;
    /**
     * Set only by shutDown and read by mAntScanRunnable; the other shutdown checks in this class
     * read AntPlusManApplication.sShuttingDown instead.
     */
    protected boolean shuttingDown = false;

    /**
     * A positive value makes initalAntConection post the fatal error handler after that many
     * milliseconds; at -1 nothing is posted.
     */
    private long fakeErrorDelay = -1;

    /**
     * Owning service: it supplies the Context for binding, broadcasts, content queries and string
     * resources, and the mIncomingHandler that runs every delayed runnable here.
     */
    public MainService service;

    /**
     * Told false when ANT channels are lost or the service disconnects, and true after the first
     * successful ANT init.
     */
    public interface ChannelChangedListener {
        public void onChannelAvailable(boolean channelAvailable);
    }

    /**
     * Index is the ANT channel slot number and a null entry is a free slot. The vector's size is
     * raised to maxChannels by setSize, so every loop bounded by maxChannels stays inside it.
     */
    protected Vector<SensorBaseChannel> channels;
    /**
     * Bluetooth sensors started by startBtSensor; closeAll and closeSensor stop entries and remove
     * them.
     */
    protected Vector<BluetoothSensorManager> btSensorManagers;
    /**
     * Returns false in this class; the BTLE hooks below likewise do nothing here.
     */
    public boolean isBtleReady()
    {
        return false;
    }


    /**
     * Only resets state and opens the optional log file; binding to the ANT radio happens later,
     * in startupMachine.
     */
    public AntPlusMan(MainService serv,Bundle state) {
        logger.debug("AntChannelManager: enter Constructor");
        service = serv;

        doRestart = false;
        dataSeen = false;
        retries = 2; // how many times to retry

        wildcardScan = false;
        shuttingDown = false;

        // Clears static state shared by all SensorBikeLight instances, so light pairing from an
        // earlier manager does not carry over.
        SensorBikeLight.resetStatic();

        antReadySent = false;
        // Each pending init is counted here and doneAnInit counts down; with ANT present and
        // enabled two doneAnInit calls are needed before ANT_READY (one comes from
        // initalAntConection), otherwise one.
        needInitCount = 1; // wait for ANT

        if (AntPlusManApplication.sHasAnt && AntPlusManApplication.sAntEnabled) {
            needInitCount += 1;
            logger.info("incrementing mNeedInitCount for ANT now :{}", needInitCount);
        }
        logWriter = null;
        if (AntPlusManApplication.sLogToFile) {
            FileOutputStream logFileStream = null;
            BufferedOutputStream logbufferedOutput = null;
            // GetNewTempFile can return null; then no stream is opened and both writers stay null.
            logFile = AntPlusManApplication.GetNewTempFile(".csv", "log");
            if (logFile != null) {
                try {
                    logFileStream = new FileOutputStream(logFile, false);
                    // An 8192-byte buffer, so log lines reach the file only when it fills, on
                    // flush, or on close.
                    logbufferedOutput = new BufferedOutputStream(logFileStream, 8192);
                    logger.debug("OpenLoggingFile :{}", logFile.getPath());
                } catch (IOException e) {
                    logger.error("File error :{}", logFile.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "AntPlusMan", "logfile error open",
                            new String[] { "mLogFile.getPath :" + logFile.getPath() });
                }
            }

            if (logbufferedOutput != null) {
                logWriter = new PrintWriter(logbufferedOutput);
            }

            // Debug lines share the CSV writer only when both file logging and debug logging are
            // on.
            if ((logWriter != null) && AntPlusManApplication.sDebugLogging) {
                debugWriter = logWriter;
            } else {
                debugWriter = null;
            }
        }

        deviceRequests = new DeviceRequests();

        radioServiceBound = false;
        channelAvailable = false;
        this.searchingCount = 0;
        this.btleSearchingCount = 0;

        // Capacity 8, growing by one, but size starts at 0; get() on any slot would throw until
        // initalAntConection or the provider receiver calls setSize.
        channels = new Vector<SensorBaseChannel>(8, 1);
        btSensorManagers = new Vector<BluetoothSensorManager>(0, 1);
    }

    /**
     * The state receiver is registered before binding, so channel count broadcasts that arrive
     * during binding are seen. The radioServiceBound check stops a second bind while one is
     * already held.
     */
    private void doBindAntRadioService() {
        if (!radioServiceBound) {
            logger.info("doBindAntRadioService");
            service.registerReceiver(channelProviderReceiver, new IntentFilter(
                    "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));
            radioServiceBound = AntService.bindService(service, antServiceConnection);
        }
    }

     /**
      * Safe to call more than once: an unregistered receiver throws IllegalArgumentException,
      * which is caught and logged, and unbinding happens only while bound.
      */
     private void doUnbindAntRadioService()
     {
         logger.info("doUnbindAntRadioService");
         try {
             service.unregisterReceiver(channelProviderReceiver);
         }
         catch (java.lang.IllegalArgumentException wException) {
             logger.debug("Attempting to unregister a never registered Channel Provider State Changed receiver.");
         }
         if (radioServiceBound)
         {
             try {
                 service.unbindService(antServiceConnection);
             }
             catch (java.lang.IllegalArgumentException e) {}
             radioServiceBound = false;
         }

    }

     /**
      * Returns the first null slot, or the first slot whose channel is no longer open after
      * closing it and clearing the slot. With no free slot it returns maxChannels; for example,
      * with 8 slots all open it returns 8, which startOneSensor treats as out of channels.
      */
     private byte findFreeChannel() {
        byte i = 0;

        for (; i < maxChannels; i++) {
            SensorBaseChannel sbc = channels.get(i);
            if (sbc == null) {
                return i;
            }

            if (!sbc.isChannelOpen()) {
                sbc.close();
                channels.set(i, null);
                return i;
            }
        }

        return i;
    }

    /**
     * Verbose is switched on only around the log call, so each channel's toString prints full
     * detail for this one dump.
     */
    public void ChannelLogStateAll(int registeredCount)
    {
        SensorBaseChannel.verbose = true;
        logger.info("ChannelLogStateAll mRegisteredCount: {} mMaxChannels:{} mChannelCount:{} mChannels:\n{}",registeredCount,maxChannels,channelCount,channels);
        SensorBaseChannel.verbose = false;
        SensorBikeLight.logStatic();
    }

    /**
     * For every occupied slot: release the ANT channel, close, reset the base state, drop the
     * device from deviceRequests and null the slot. After this every slot is free.
     */
    public void ChannelReleaseAll()
    {
        byte i=0;
        for (; i<maxChannels; i++) {
            SensorBaseChannel sbc = channels.get(i);
            if (sbc != null) {
                sbc.ChannelRelease();
                sbc.close();
                sbc.InitBase();
                deviceRequests.removeDevice(sbc);
                channels.set(i, null); // enable gc
            }
        }
    }

    /**********************************************
     * Broadcast receive helpers.
     *********************************************/

    /**
     * This is called when a SensorBaseChannel has validated the device that it opened and should be kept.
     * @param wasWildcard
     * @param wasWildcardId
     * @param sbc
     * @return  true if the passed channel was kept, false if it was not kept and has been turned off.
     */
    synchronized public boolean DoNewFoundAntDevice(boolean wasWildcard, boolean wasWildcardId, SensorBaseChannel sbc) {
        // Three outcomes. A wanted device from a specific search is kept. A wanted device from a
        // wildcard search is closed and searched again as a specific device. An unwanted device is
        // closed. Only the first returns true.
        logger.trace("DoNewFoundAntDevice wasWildcard:{} wasWildcardId:{} sbc:{}",wasWildcard,wasWildcardId,sbc);
        boolean wasWildcardRequest;
        if (deviceRequests.wantDeviceNoRf(sbc)) {
            // A search counts as wildcard if the channel searched by wildcard, or searched by
            // wildcard id while wanting a plugin; such channels are not kept as they are.
            wasWildcardRequest = wasWildcard || (wasWildcardId && sbc.ismWantPlugin());
            if (!wasWildcardRequest) {
                logger.info("DoNewFoundAntDevice wanted device keeping this channel :{}",sbc.getmChannel());
                sbc.sendSensorEvent();
                // Records the device as active, then removes the requests and plugin entries it
                // satisfies, so later scans do not search for it again.
                deviceRequests.addDevice(sbc);
                deviceRequests.RemoveRequests(sbc);
                deviceRequests.RemovePlugins(sbc);
                logger.info("DoNewFoundAntDevice mDevReq state :{}",deviceRequests);
                // The channel's search is over whichever way it ends, so each branch decrements
                // the search count, which may broadcast SEARCH_ENDED.
                searchingFinished(sbc.getmChannel());
                // getLogString labels type 120 heart_rate; once an ANT one is kept, the phone's
                // own heart rate sensor, opened by startSensorType for that type, is shut down.
                if ((sbc.getmType() & 0x7f) == 120) {
                    if (localHrOpen) {
                        logger.info("Have real HR so shutting local down");
                        closeLocalHr();
                    }
                }
                return true;
            } else {
                logger.info("DoNewFoundAntDevice wanted device was wildcard will open specific channel :{}",sbc.getmChannel());
                // Rewrites the matching request to name this device, so the scan that follows
                // opens a channel for that id only.
                deviceRequests.convertToSpecific(sbc);
                // close the wildcard channel and reopen as specific.
                sbc.releaseOnClose = true;
                // Clearing the closed-event runnable means the close just ends the channel, rather
                // than running a reopen such as the one checkNewRfChannel installs.
                sbc.setmRunOnClosedEvent(null); // want it closed if we do not want it.
                searchingFinished(sbc.getmChannel());
                // The scan is scheduled 500 ms out through schedualAntScan, so the close has time
                // to complete before startOneSensor looks for a free slot.
                sbc.closeChannel(true);
                // after the sensor closed event this scan should now find the sensor an open a specific only channel.
                schedualAntScan();
            }
        } else {
            // Sensor is not wanted.
            logger.info("DoNewFoundAntDevice did not want device closing channel :{}",sbc.getmChannel());
            // Same as above: no reopen after close, so the unwanted device's channel simply ends.
            sbc.setmRunOnClosedEvent(null); // want it closed if we do not want it.
            searchingFinished(sbc.getmChannel());
            sbc.closeChannel(false);
        }


        // Both non-keeping branches land here; the channel is already closing, so the caller must
        // not use it as an active sensor.
        return false;
    }

     /**
      * Called when a channel's search ends without a kept device. A request that matches the
      * channel is removed, so it is not retried forever, then every slot holding this channel is
      * freed and a new scan is scheduled. During application shutdown nothing is done.
      */
     public void DoNewSearchFinished(SensorBaseChannel sbc) {
        if (!AntPlusManApplication.sShuttingDown ) {
            if (deviceRequests.wantDevice(sbc)) {
                logger.trace("DoNewSearchFinished got match for :{} removing",sbc);

                deviceRequests.RemoveRequests(sbc);
                logger.info("DoNewSearchFinished mDevReq state :{}",deviceRequests);

            } else {
                logger.info("DoNewSearchFinished no match for :{}",sbc);
            }

            // Checks every slot and does not stop at the first, so the channel is cleared from
            // every slot that holds it; when maxChannels is 0 the start value is -1 and the loop
            // does not run.
            for (byte ic = (byte)(maxChannels - 1); ic >= 0; ic--) {
                if (channels.elementAt(ic) == sbc) {
                    sbc.close();
                    logger.info("DoNewSearchFinished removing channel index {}",ic);
                    channels.set(ic,null);
                }
            }

            // Rescans for the remaining requests; schedualAntScan merges repeated calls within 500
            // ms into one run.
            schedualAntScan();
        } else           {
            logger.info("DoNewSearchFinished not trying more we are closing down.");

        }

    }

     /**
      * Service connection to the AntService. onServiceConnected gets the
      * channel provider and starts the ANT init.
      */
    private ServiceConnection antServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            logger.trace("onServiceConnected name {}",name.flattenToString());

            // Wraps the raw binder in the ANT library's client; every later provider call goes
            // through it.
            antService = new AntService(service);

            try {
                channelProvider = antService.getChannelProvider();
                boolean legacyInterfaceInUse = channelProvider.isLegacyInterfaceInUse();

                // Availability and count come from two separate provider calls; only the count is
                // kept as channelCount for sizing the channel vector.
                channelAvailable = (channelProvider.getNumChannelsAvailable()>0)?true:false;
                channelCount = channelProvider.getNumChannelsAvailable();
                logger.info("onServiceConnected name {} mChannelCount :{} legacy_in_use :{}",name.flattenToString(),channelCount,legacyInterfaceInUse);
                if (channelAvailable) {
                    initalAntConection();
                } else {
                    // With no channels, init still goes ahead when the ANT USB host package is
                    // installed and BTLE is enabled, so readiness counting and scanning are not
                    // blocked; otherwise nothing more happens until the provider receiver reports
                    // channels.
                    if (AntPlusManApplication.sHasAntUsbHostPackage && AntPlusManApplication.sBtleEnabled) {
                        logger.warn("onServiceConnected no channels but sHasAntUsbHostPackage so doing ant init.");
                        initalAntConection();
                    } else {
                        logger.error("onServiceConnected no channels!");
                    }
                }

            } catch (RemoteException e) {
                logger.error("onServiceConnected",e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"AntPlusMan","onServiceConnected",null);
                if (debugWriter != null) {
                    debugWriter.println("onServiceConnected RemoteException");

                }
                // The same fallback applies when the provider call fails, so a failed query does
                // not stop init on USB host setups.
                if (AntPlusManApplication.sHasAntUsbHostPackage && AntPlusManApplication.sBtleEnabled) {
                    logger.warn("onServiceConnected exception but sHasAntUsbHostPackage so doing ant init.");
                    initalAntConection();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The provider and service are dropped first so acquireChannel returns null at once,
            // then the fatal error path is scheduled to rebind.
            logger.warn("onServiceDisconnected name {}",name.flattenToString());

            if (debugWriter != null) {
                debugWriter.println("onServiceDisconnected name "+name.flattenToString());
            }
            channelProvider = null;
            antService = null;

            // Let the activity know what the new device statuses are
            if (channelAvailable) {
                // The listener is told only if channels had been available, so it never gets a
                // second false in a row from here.
                if (channelListener != null) {
                    channelListener.onChannelAvailable(false);
                }
            }
            channelAvailable = false;
            handleFatalAntError();
        }

    };

    protected void initalAntConection() {
            // maxChannels only grows, and setSize pads new slots with null. For example, a first
            // report of 4 then one of 8 gives slots 4 to 7 empty; a later report of 2 keeps all 8
            // slots.
            if (maxChannels < channelCount) {
                maxChannels = channelCount;
                channels.setSize(maxChannels);
            }
            logger.debug("initalAntConection channels availible :{}",channelCount);
            // doRestart is set by handleFatalAntErrorReal. On a first init it counts down the init
            // and tells the listener; on a restart it instead schedules a scan, which reopens the
            // requests rebuilt from active devices.
            if (!doRestart) {
                logger.info("initalAntConection mChannelCount: {}", channelCount);
                doneAnInit();

                // Let the activity know what the channel availability is
                if (channelListener != null) {
                    channelListener.onChannelAvailable(true);
                }

            } else {
                logger.info("initalAntConection mDoRestart will start searching again. mChannelCount :{}",channelCount);
                doRestart = false;
                schedualAntScan();
            }

            // fatalErrorPending is set before posting, so handleFatalAntError does not post a
            // second copy while this one waits.
            if (fakeErrorDelay > 0) {
                fatalErrorPending = true;
                logger.warn("schedualing fake ANT error in :{}",fakeErrorDelay);
                service.mIncomingHandler.postDelayed(mHandleAntErrorRunnable, fakeErrorDelay);
            }
    }

    /**
     * Tracks channel provider state changes; starts the ANT init when channels appear.
     */
    private final BroadcastReceiver channelProviderReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Other actions are ignored, although only this one is registered for.
            if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction()))
            {
                boolean lostChannels = false;
                // The extra defaults to 0 when absent, which counts as losing all channels.
                channelCount = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                if (maxChannels < channelCount) {
                    maxChannels = channelCount;
                    channels.setSize(maxChannels);
                }

                logger.info("mChannelProviderStateChangedReceiver mChannelCount :{} mMaxChannels :{} mChannelAvailable :()",channelCount,maxChannels,channelAvailable);

                // Only transitions matter. Available going to 0 marks channels lost. Unavailable
                // going above 0 runs initalAntConection, which on a first init notifies the
                // listener itself. A change between two non-zero counts only updates channelCount
                // and maxChannels.
                if (channelAvailable) {
                    if (channelCount == 0) {
                        channelAvailable = false;
                        lostChannels = true;
                    }
                }
                else {
                    if (channelCount>0) {
                        channelAvailable = true;
                        initalAntConection();
                    }
                }
                // Only losses are reported from here; gains are reported from initalAntConection.
                if (lostChannels) {
                    if (channelListener != null) {
                        channelListener.onChannelAvailable(channelAvailable);
                    }
                }
           }
        }
    };

    /**
     * Posted 5 seconds after a fatal error while retries remain; it rebinds, and the reconnect
     * then runs initalAntConection with doRestart set.
     */
    Runnable mDelayedStart = new Runnable() {
        public void run() {
            logger.info("mDelayedStart");
            doBindAntRadioService();
        }
    };

    /**
     * The pending flag is cleared before handling, so an error raised during the restart can
     * schedule a new run.
     */
    Runnable mHandleAntErrorRunnable = new Runnable() {
        public void run() {
            logger.info("mHandleAntErrorRunnable");
            fatalErrorPending = false;
            handleFatalAntErrorReal();
        }
    };

    /**
     * A timeout check: if no ANT channels have appeared by the time it runs, it unbinds and
     * broadcasts ANT_NOT_READY with the failure text. It holds this instance's lock while doing
     * so.
     */
    Runnable mConectedCheck = new Runnable() {
        public void run() {
            logger.info("mConectedCheck timeout check");
            synchronized (AntPlusMan.this) {
                if (!channelAvailable) {
                    logger.warn("mConectedCheck timeout FAILING");
                    if (debugWriter != null) {
                        debugWriter.format("mConectedCheck timeout");
                        debugWriter.println();
                        debugWriter.flush();
                    }
                    doUnbindAntRadioService();
                    logger.info("Sending ANT_NOT_READY");
                    Intent readyIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
                    readyIntent.putExtra("error", service.getString(R.string.ant_fail_failed));
                    service.sendBroadcast(readyIntent);
                    antReadySent = false;
                }
            }
        }
    };

    /**
     * Called to stop all comms for shutdown.
     */
     public void shutDown() {
        // Order matters: scans stop first so no new channels are opened, then the local heart
        // rate, ANT channels and Bluetooth managers are closed. Channels are released before
        // unbinding, because release goes through the still-bound service.
        logger.debug("starting shutDown()");
        shuttingDown = true;

        scanLeDevice(false, 0);
        scanAntDevice(false, 0);

        closeLocalHr();
        closeAll();
        ChannelReleaseAll();

        doUnbindAntRadioService();

        channelProvider = null;

        if (debugWriter != null) {
            debugWriter.println("shutDown");
            debugWriter.flush();
        }
        // The shared log writer is closed only when file logging was on, which is the only case in
        // which it was opened.
        if (AntPlusManApplication.sLogToFile) {
            if (logWriter != null) {
                logWriter.close();
                logWriter = null;
            }
        }

    }

    /**
     * Lets each channel prepare for close while leaving every slot in place; shutDown does the
     * actual closing and freeing.
     */
    public void preShutDown() {
        logger.info("starting preShutDown()");
        for (byte ic = 0; ic < maxChannels; ic++) {
            SensorBaseChannel sbc = channels.get(ic);
            if (sbc != null) {
                  sbc.preCloseChannel();
            }
        }
    }

    /**
     * Does nothing in this class; the timeout is not used.
     */
    protected void scanLeDevice(boolean enable,int timeOut) {
    }

    @SuppressWarnings("unchecked")
    protected synchronized void scanAntDevice(boolean enable,final int timeOut) {
        logger.trace("scanAntDevice En:{} to:{}",enable,timeOut);

        if (enable) {
            logger.trace("scanAntDevice Request list size :{}",deviceRequests.requests.size());
            for (DeviceRequestType request : (ArrayList<DeviceRequestType>) deviceRequests.requests.clone()) {
                logger.trace("Checking request :{}",request.toString());
                if (!request.waitingSearch) {
                    int chan;
                    boolean already_seaching;
                    // An all-bike-types request searches five types separately. getLogString
                    // labels 122, 121, 123 and 11 as cadence, speed cadence, speed and power; 249
                    // becomes a SensorSpeedCadence in startOneSensor. A slot with that type and
                    // device id 0 is treated as a wildcard search already running.
                    if (request.wantAllBikeTypes()) {
                        // do each bike type
                        int[] types = {122,121,123,11,249};
                        for (int abtype:types) {
                            already_seaching = false;
                            for (chan = (byte)(maxChannels - 1); chan >= 0; chan--) {
                                SensorBaseChannel sbc = channels.get(chan);
                                if (sbc != null) {
                                    if ((sbc.getIntDevId() == 0) && (sbc.getmType() == abtype)) {
                                        logger.debug("Channel already searching {}, {}",sbc,request);
                                        already_seaching = true;
                                    }
                                }
                            }
                            if (!already_seaching) {
                                startOneSensor(abtype,request.deviceId, 0, false);
                            }
                        }
                    } else {
                        already_seaching = false;
                        for (chan = (byte)(maxChannels - 1); chan >= 0; chan--) {
                            SensorBaseChannel sbc = channels.get(chan);
                            if (sbc != null) {
                                // A request's deviceType packs the ANT type in the low byte, the
                                // rf channel in bits 8 to 14 and the leader flag in bit 15. For
                                // example, 0x8A1E gives type 30, rf channel 10 and leader true.
                                if ((sbc.getIntDevId() == request.getDevId()) && (sbc.getmType() == (request.deviceType & 0xff))) {
                                    if (sbc.isRrfMatch(request.getRfChannel())) {
                                        // A matching slot that is closed or offline does not
                                        // count, so a fresh search is started for the request.
                                        if ((sbc.getmChannelState() == SensorBase.ChannelStates.CLOSED) || (sbc.getmChannelState() == SensorBase.ChannelStates.OFFLINE)) {
                                            logger.info("Channel {} looks good for request but not active :{} {}",chan,sbc,request);
                                        } else {
                                            logger.trace("Channel already searching {}, {}",sbc,request);
                                            already_seaching = true;
                                        }
                                    }
                                }
                            }                        }
                        if (!already_seaching) {
                            startOneSensor(request.deviceType & 0xff,
                                        request.deviceId,
                                        (request.deviceType >> 8) & 0x7f,
                                        (request.deviceType & 0x8000) != 0);
                        }
                    }

                }
            }
        } else {
            logger.trace("scanAntDevice Stop but nothing here yet.");
        }
    }

    /**
     * True while mAntScanRunnable is posted and has not yet run.
     */
    public boolean scanScheduled = false;
    /**
     * Posts the scan 500 ms ahead; later calls before it runs are absorbed, so bursts of found or
     * finished events give one scan.
     */
    public void schedualAntScan() {
        if (!scanScheduled) {
            scanScheduled = true;
            service.mIncomingHandler.postDelayed(mAntScanRunnable, 500);
        }
     }

     public Runnable mAntScanRunnable = new Runnable() {
         public void run() {
             // Cleared before scanning, so a scan requested during this run gets posted again
             // rather than lost.
             scanScheduled = false;
             // The scan is skipped once the manager is shut down.
             if (!shuttingDown) {
                 logger.info("mAntScanRunnable restarting first scan");
                 // Two passes over the same requests, the first with wildcardScan set and the
                 // second without; only the flag differs between them.
                 wildcardScan = true;

                 scanAntDevice(true,30000);
                 logger.info("mAntScanRunnable restarting second scan");
                 wildcardScan = false;
                 scanAntDevice(true,30000);
             }
         }
     };

    /**
     * Called when a channel search finishes. Broadcasts SEARCH_ENDED when no
     * ANT or BTLE searches remain.
     * @param chan channel number, used for logging
     */
     public void searchingFinished(byte chan) {
            // Decremented before the clamp, so extra calls cannot push the count below zero. For
            // example, count 1 with no BTLE searches drops to 0 and SEARCH_ENDED goes to this
            // app's package; it is sent again on every call while both counts stay at zero.
            searchingCount--;
            logger.debug("searchingFinished mChannel :{} Count :{} mBtleSearching :{}",chan,searchingCount,btleSearchingCount);
            if (searchingCount < 0) {
                searchingCount = 0;
            }
            if ((searchingCount <= 0) && (btleSearchingCount <= 0)){

                // tell ui that searches are over
                Intent endedIntent = new Intent("com.welmelio.android.IpAntMan.note.SEARCH_ENDED");
                endedIntent.setPackage("com.welmelio.android.ipantman");
                service.sendBroadcast(endedIntent);
            }
        }

    /**
     * Mirror of searchingFinished for BTLE searches, with the same clamp and the same joint
     * condition for SEARCH_ENDED.
     */
    public void searchingFinishedBtle() {
         btleSearchingCount--;
         logger.info("searchingFinishedBtle Count :{} mSearchingChannels : {}",btleSearchingCount,searchingCount);
         if (btleSearchingCount < 0) {
             btleSearchingCount = 0;
         }
         if ((searchingCount <= 0) && (btleSearchingCount <= 0)) {
             // tell ui that searches are over
             Intent endedIntent = new Intent("com.welmelio.android.IpAntMan.note.SEARCH_ENDED");
             endedIntent.setPackage("com.welmelio.android.ipantman");
             service.sendBroadcast(endedIntent);
         }

     }


    public boolean isAntSearching() {
        // Counts only ANT searches opened by startOneSensor; BTLE searches are tracked separately.
        return searchingCount > 0;
    }

    protected boolean startAntSensor(SensorBase sensorBase) {
        // Starts the stored type and device id with no rf filter and no leader role.
        return startOneSensor(sensorBase.getmType(), sensorBase.getIntDevId(), 0, false);

    }

    /**
     * A row id of 0 means no database row, so nothing starts.
     */
    private boolean startBtSensor(long rowId) {
        if (rowId != 0) {
            Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, rowId);
            // A Polar parser is built first just to read the row's decode type. It is then swapped
            // for the matching parser, closing the first one; any other or missing type gets
            // UnknownMessageParser.
            BtSensorBase base = new PolarMessageParser(service,uri);

            if (base.getBtDecodeType() != null) {
                if (base.getBtDecodeType().equals("Polar")) {
                    // stay with Polar parser
                } else if (base.getBtDecodeType().equals("Zephyr")) {
                    base.close();
                    base = new ZephyrMessageParser(service,uri);
                } else if (base.getBtDecodeType().equals("SportsTracker HRM1")) {
                    base.close();
                    base = new StHrm1MessageParser(service,uri);
                } else {
                    base.close();
                    base = new UnknownMessageParser(service,uri);
                }
            } else {
                base.close();
                base = new UnknownMessageParser(service,uri);
            }

            // Only rows that are Bluetooth get a manager; the device is registered in
            // deviceRequests before the manager is started.
            if (base.isBt()) {
                logger.info("startBtSensor bt_mac :'{}' ({})", base.getmName(), base.getBtMacAddress());
                deviceRequests.addDevice(base);

                BluetoothSensorManager man = new BluetoothSensorManager(service, base, base.getBtMacAddress());
                btSensorManagers.add(man);
                man.startSensor();
                return true;
            } else {
                logger.warn("startBtSensor dbid :{} not BT", rowId);
            }
        }
        return false;
    }

    /**
     * Finds the slot by database id, searching from the highest slot, and the first match decides
     * the result. The class test is exact, so only a SensorFec, not a subclass, accepts the
     * setting; any other class returns false without trying further slots.
     */
    protected boolean setResistance(int dbId,int mode,float value,float rolling,float drag,float drafting,float wind)
    {
        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if (sbc.getmDbId() == dbId) {
                    if (sbc.getClass() == SensorFec.class) {
                        return ((SensorFec) sbc).setResistance(mode,value,rolling,drag,drafting,wind);
                    } else {
                        logger.warn("setResistance sensor not right type Fec :{}",sbc.getmTypeString());
                        return false;
                    }
                }
            }
        }
        logger.warn("Failed to find sensor for set resistance request");
        return false;
    }

    /**
     * Same lookup and exact SensorFec test as setResistance; the result is whatever
     * SensorFec.setBikeConfig returns.
     */
    protected boolean setBikeConfig(int dbId,float userWeight,float bikeWeight,float wheelDiameter,float gearRatio)
    {
        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if (sbc.getmDbId() == dbId) {
                    if (sbc.getClass() == SensorFec.class) {
                        return ((SensorFec) sbc).setBikeConfig(userWeight,bikeWeight,wheelDiameter,gearRatio);
                    } else {
                        logger.warn("setBikeConfig sensor not right type Fec :{}",sbc.getmTypeString());
                        return false;
                    }
                }
            }
        }
        logger.warn("Failed to find sensor for set resistance request");
        return false;
    }

    /**
     * Same lookup as setResistance, but the channel must be exactly SensorRunningDynamics.
     */
    protected boolean setRdSpeed(int dbId,float speed)
    {
        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if (sbc.getmDbId() == dbId) {
                    if (sbc.getClass() == SensorRunningDynamics.class) {
                        return ((SensorRunningDynamics) sbc).setRdSpeed(speed);
                    } else {
                        logger.warn("setRdSpeed sensor not right type Running Dynamics :{}",sbc.getmTypeString());
                        return false;
                    }
                }
            }
        }
        logger.warn("Failed to find sensor for setRdSpeed request");
        return false;
    }

    public boolean calibrateSensor(int dbId,int type,int value,boolean reportError)
    {
        // Light style calibration types are sent to the master light's channel.
        int wantDbId = dbId;
        // Types 20 to 23 are sent to the master light's database id from SensorBikeLight, so the
        // loop below matches the master channel and not the one passed in.
        if ((type >= 20) && (type <= 23)) {
            wantDbId = SensorBikeLight.getMasterDbidForDbid(dbId);
            logger.info("Light style calibration using dbid {} rather than passed in {}",wantDbId,dbId);
        }

        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                logger.trace("Checking index ;{} Dbid :{} want :{}",cNum,sbc.getmDbId(),wantDbId);
                if (sbc.getmDbId() == wantDbId) {
                    // Dispatch is by exact class. Power and FEC treat type 0 as standard
                    // calibration and any other type as alternative; the other listed classes
                    // always get the alternative form with type and value unchanged.
                    if (sbc.getClass() == SensorBikePower.class) {
                        if (type != 0) {
                            ((SensorBikePower) sbc).startAlternativeCalibration(type,value,reportError);
                        } else {
                            ((SensorBikePower) sbc).startCalibration(reportError);
                        }
                    } else if (sbc.getClass() == SensorFec.class) {
                        if (type != 0) {
                            ((SensorFec) sbc).startAlternativeCalibration(type,value,reportError);
                        } else {
                            ((SensorFec) sbc).startCalibration(reportError);
                        }
                    } else if (sbc.getClass() == SensorSuspension.class) {
                            ((SensorSuspension) sbc).startAlternativeCalibration(type,value,reportError);
                    } else if (sbc.getClass() == SensorBikeLight.class) {
                        // Type 24 is passed through as is; any other light type may get the
                        // secondary light's index filled in.
                        if (type != 24) {
                            // The secondary index is looked up from the dbId passed in, not from
                            // the master id used to pick the channel.
                            int secondary = SensorBikeLight.getSecondaryIndexForDbid(dbId);

                            logger.info("Calibrate sensor Bike Light array index {} type {} sec{} light index {}",cNum,type,secondary,value & 0xff);
                            if (((value & 0xff) == 0) && (secondary >= 0)) {
                                // When no light index is given in the low byte, the secondary
                                // light's 1-based index is filled in and the upper 24 bits are
                                // kept; for example secondary 2 with value 0x100 gives 0x103.
                                value = (value & 0xffffff00) | ((secondary + 1) & 0xff);
                            }
                            ((SensorBikeLight) sbc).startAlternativeCalibration(type,value,reportError);
                        } else {
                            ((SensorBikeLight) sbc).startAlternativeCalibration(type,value,reportError);
                        }
                        } else if (sbc.getClass() == SensorRadar.class) {
                            ((SensorRadar) sbc).startAlternativeCalibration(type,value,reportError);
                    } else if (sbc.getClass() == SensorHrm.class) {
                            ((SensorHrm) sbc).startAlternativeCalibration(type,value,reportError);
                    } else if (sbc.getClass() == SensorRunningDynamics.class) {
                            ((SensorRunningDynamics) sbc).startAlternativeCalibration(type,value,reportError);
                    } else if (type == 3) {
                        // Classes without their own branch accept only type 3, through the base
                        // class method; anything else returns false.
                        sbc.startAlternativeCalibration(type,value,reportError);
                    } else {
                        logger.warn("calibrateSensor sensor not right type :{}",sbc.getmTypeString());
                        return false;
                    }
                    // Returns true once a matching channel took the request, which does not mean
                    // the calibration itself succeeded.
                    return true;
                }
            }
        }
        logger.warn("Failed to find ANT sensor for calibration request");
        return false;
    }

    /**
     * Every slot matching device id and type is cast to SensorRunningDynamics, so type must be one
     * whose channels are that class; startOneSensor makes them for type 30. Matching slots are all
     * updated, not just the first.
     */
    public void setSessionLeader(int devId,int type,boolean state) {
        boolean foundAny = false;
        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if ((sbc.getmDevId() == devId) && (sbc.getmType() == type)) {
                    ((SensorRunningDynamics) sbc).setAmSessionLeader(state);
                    foundAny = true;
                    logger.info("Rd Session leader set chanel {}",sbc.getmChannel());
                }
            }
        }
        if (!foundAny) {
            logger.error("Rd Failed to set session leader.");
        }
    }

    public void closeAll() {
        // ANT channels are closed but keep their slots; Bluetooth managers are stopped and
        // removed, walking from the end so each removal leaves the entries still to be visited in
        // place.
        closeAllAnt();
        if (btSensorManagers != null) {
            for (byte cNum = (byte) (btSensorManagers.size() - 1); cNum >= 0; cNum--) {
                BluetoothSensorManager btsm = btSensorManagers.get(cNum);
                if (btsm != null) {
                    btsm.stopSensor();
                    btSensorManagers.remove(btsm);
                }
            }
        }
    }

    /**
     * Asks each occupied channel to close and leaves the slot filled; ChannelReleaseAll frees the
     * slots.
     */
    public void closeAllAnt() {
        for (byte cNum = 0; cNum < maxChannels; cNum++) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                sbc.closeChannel(true);
            }
        }
    }

    /**
     * Closes the ANT channel or BT sensor with the given database id.
     * @param dbId database id of the sensor
     * @return true if removed
     */
    public boolean closeSensor(int dbId) {
        // ANT slots are searched first, from the highest slot, and the first match stops the
        // search; Bluetooth managers are checked only when no ANT channel matched.
        boolean result = false;
        for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if (sbc.getmDbId() == dbId) {
                    sbc.closeChannel(true);
                    // The device leaves the active list, so later requests for it start a new
                    // search instead of finding it already running.
                    deviceRequests.removeDevice(sbc);
                    result = true;
                    break;
                }
            }
        }
        if (!result && (btSensorManagers != null)) {
            for (byte cNum = (byte) (btSensorManagers.size() - 1); cNum >= 0; cNum--) {
                BluetoothSensorManager btsm = btSensorManagers.get(cNum);
                if (btsm != null) {
                    if (btsm.getmDbId() == dbId) {
                        btsm.stopSensor();
                        btSensorManagers.remove(btsm);
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    AntChannel acquireChannel() {
        AntChannel newChannel = null;
        // Returns null without a provider or without free channels, and also when acquiring
        // throws; callers must handle null.
        if ((channelProvider != null) && channelAvailable) {
            try {
                newChannel = channelProvider.acquireChannel(service, PredefinedNetwork.ANT_PLUS);
                try {
                    if (newChannel != null) {
                        // The event buffer is turned off only when the channel reports buffer
                        // settings; if either call fails the channel is still returned, with its
                        // buffer on.
                        if (newChannel.getEventBufferSettings() != null) {
                            try {
                                newChannel.disableEventBuffer();
                            } catch (AntCommandFailedException e) {
                                // keep the channel with its event buffer
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // keep the channel with its event buffer
                }
            } catch (ChannelNotAvailableException e) {
                logger.error("acquireChannel ChannelNotAvailableException");
                AnaliticsWrapper.caughtExceptionHandeler(e,"AntPlusMan","acquireChannel()",null);
            } catch (RemoteException e) {
                logger.error("acquireChannel RemoteException",e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"AntPlusMan","acquireChannel()",null);
            } catch (NullPointerException e) {
                logger.error("acquireChannel NullPointerException",e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"AntPlusMan","acquireChannel()",null);
            }
        }
        return newChannel;
    }

    /**
     * Schedules handleFatalAntErrorReal unless it is already pending or we are closing down.
     */
    public void handleFatalAntError() {
        // Debounces errors: only one run is scheduled at a time, 500 ms ahead, and none during
        // application shutdown.
        if (!fatalErrorPending && !AntPlusManApplication.sShuttingDown) {
            fatalErrorPending = true;
            service.mIncomingHandler.postDelayed(mHandleAntErrorRunnable, 500);
        }
    }

    public void handleFatalAntErrorReal() {
        logger.info("handleFatalAntErrorReal mAntRadioServiceBound :{} mRetries :{}",radioServiceBound,retries);
        // Acts only while bound, so a second error that arrives after unbinding, before the rebind
        // completes, does nothing.
        if (radioServiceBound) {
            doUnbindAntRadioService();
            // Retries start at 2 and seenData restores them, so two restarts with no data between
            // them are allowed. For example, retries 2 goes to 1, then 0, and the third fatal
            // error sends ANT_NOT_READY instead.
            if ((retries > 0) && !AntPlusManApplication.sShuttingDown) {
                retries--;
                doRestart = true;
                dataSeen = false;

                // Active devices become new requests before the channels are freed, so after
                // rebinding the restart scan looks for the same sensors again.
                int count = deviceRequests.ActiveToNewReq();

                logger.info("handleFatalAntErrorReal converted {} active devices to requests", count);

                closeAllAnt();
                ChannelReleaseAll();

                SensorBikeLight.resetStatic();
                // The 5 second delay gives the radio service time before rebinding through
                // mDelayedStart.
                service.mIncomingHandler.postDelayed(mDelayedStart, 5000);
            } else {
                logger.info("Sending ANT_NOT_READY");
                Intent readyIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
                readyIntent.putExtra("error", service.getString(R.string.ant_fail_failed));
                service.sendBroadcast(readyIntent);
                antReadySent = false;
            }
        }
    }

    public void seenData() {
        // Any received data resets the retry budget back to 2.
        dataSeen = true;
        retries = 2;
    }

    public boolean ismAntReady() {
        return channelAvailable;
    }

    public boolean isBtReady() {
        // Always true in this class.
        return true;
    }

    protected void checkNewBtle(boolean srchAll)
    {
    }

    /**
     * Starts a request for every known sensor of the type.
     * @param type
     * @param deviceId not used
     * @return true if any request is in use.
     */
    public boolean startAllKnowenSensorType(int type,int deviceId)
    {

        // Only known devices (pair_flags 0) of the type masked to 7 bits are queried, newest row
        // first. For each row, columns 2 and 4 of SENSOR_PROJECTION are passed to startSensorType
        // as type and id, with the id widened unsigned from a short.
        ContentResolver resolver = service.getContentResolver();
        String where;
        where = "((type=" + (type&0x7f) + ") AND (pair_flags=0))";
        logger.info("startAllKnowenSensorType where {}",where);
        Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where, null, "_id DESC");
        boolean check_antsearch_finish = false;
        if (null != cursor) {
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    // Results are OR-ed, so one request in use makes the whole call return true;
                    // an empty or null cursor gives false.
                    check_antsearch_finish |= startSensorType(cursor.getShort(2), cursor.getShort(4) & 0xffff);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            logger.trace("startAllKnowenSensorType no change cursor was null");
            check_antsearch_finish = false;
        }

        return check_antsearch_finish;
    }

    public long findIdForBtMacAddress(String btMac) {
        ContentResolver resolver = service.getContentResolver();
        // The MAC is passed as a bound argument wrapped in wildcards, so it is matched anywhere
        // inside extra_string.
        String where = "(extra_string LIKE ?)";
        Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where,
                new String[] { "%" + btMac + "%" }, "_id DESC");
        long rowId = 0;
        if (null != cursor) {
            int count = cursor.getCount();
            // A row id is returned only when exactly one row matches; no match or several matches
            // both return 0, which startBtSensor treats as no row.
            if (count == 1) {
                cursor.moveToFirst();
                rowId = cursor.getLong(0);
                logger.info("findIdForBtMacAddress found bt_mac :{}", btMac);
            } else {
                logger.trace("findIdForBtMacAddress found count {} looking for bt_mac :{}", count, btMac);
            }
            cursor.close();
        } else {
            logger.warn("findIdForBtMacAddress null cursor looking for bt_mac :{}", btMac);
        }
        return rowId;
    }

    protected boolean checkActiveBtle(int type,int id) {
        return false;
    }

    /**
     * Builds a SensorBase from the row and starts it only if a request wants it, ignoring the rf
     * channel; the SensorBase is always closed afterwards.
     */
    protected void checkIdAgainstRequests(long rowId) {
        Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, rowId);
        SensorBase sensorBase = new SensorBase(service,uri);
        if (deviceRequests.wantDeviceNoRf(sensorBase)) {
            doStartDevice(sensorBase);
        } else {
            logger.info("checkIdAgainstRequests don't want device :{} devId :{}",sensorBase.getmName(),sensorBase.getmDevId());
        }
        sensorBase.close();
    }

    /**
     * Performs the actual starting of a device for a request whether found via scanning or the preferences list.
     * @param sensorBase
     * @return
     */
    protected boolean doStartDevice(SensorBase sensorBase) {
        boolean result = false;
        int rowId = sensorBase.getmDbId();
        // Routes by transport: BTLE, classic Bluetooth or ANT. When the needed transport is
        // disabled or missing it returns true, so the request is treated as handled rather than
        // failed.
        if (sensorBase.isBt()) {
            if (sensorBase.isBtle()) {
                if (AntPlusManApplication.sBtleEnabled) {
                    logger.info("doStartDevice BTLE trying :{}",sensorBase.getmName());
                    result = startBtleSensor(rowId);
                } else {
                    logger.info("doStartDevice BTLE disabled for :{}",sensorBase.getmName());
                    result = true;
                }
            } else {
                logger.trace("doStartDevice BT trying :{}",sensorBase.getmName());
                result = startBtSensor(rowId);
            }
        } else {
            if (AntPlusManApplication.sHasAnt && AntPlusManApplication.sAntEnabled) {
                result = startAntSensor(sensorBase);
            } else {
                logger.warn("doStartDevice ANT Device but no ANT Support (ANT USB not pluged in?");
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts an LE scan if the request needs it.
     * Starts the ANT search.
     *
     * @param deviceRequest
     */
    protected void doStartScanning(DeviceRequestType deviceRequest) {
        // An LE scan of 10 seconds runs only when on-request BTLE scanning is enabled and the
        // request would search by wildcard; the ANT scan always runs.
        if ((AntPlusManApplication.sBtleScanOnRequest) && (AntPlusManApplication.sBtleEnabled)) {
            if ((deviceRequest.wildcardIfNone && (deviceRequest.getKnowenCount() == 0)) || (deviceRequest.wantWildcardType() && deviceRequest.isWildcardId())) {
                scanLeDevice(true, 10 * 1000);
            }
        }
        scanAntDevice(true, 30000);
    }

    /**
     * Starts a search for a sensor unless a suitable one is already going.
     * @param type
     * @param id
     * @param chan if !=0 filter by rf channel
     * @param leader
     * @return true if a suitable sensor is already going or a search was started
     */
    protected boolean startOneSensor(int type, int id, int chan, boolean leader) {
        // Three checks come before any new search: open ANT channels, then running Bluetooth
        // managers, then BTLE. When any of them finds a suitable sensor the method returns true
        // without opening anything.
        boolean check_antsearch_finish = false;
        logger.info("startOneSensor({},{}) :{}",String.format("0x%08x", type),String.format("0x%08x", id),getLogString(type));
        if (chan != 0) {
            logger.info("startOneSensor freq: {} leader: {}",chan,leader);
        }

        logger.trace("startOneSensor checking currently active");
        // Only open channels of the same type with a non-zero device id that match the rf channel
        // are checked; wildcard channels with device id 0 are never counted as suitable here.
        for (byte cNum = 0; cNum < maxChannels; cNum++) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                if (sbc.isChannelOpen()) {
                    if (sbc.getmType() == (type & 0xff)) {
                        if (sbc.getmDevId() != 0) {
                            if (sbc.isRrfMatch(chan)) {
                                // With no flags in the upper 16 bits, the id is a plain device id
                                // and must equal the channel's; an active or searching channel
                                // counts as suitable, any other state does not.
                                if ((id & 0xffff0000) == 0) {
                                    if ((id & 0xffff) == sbc.getIntDevId()) {
                                        if (sbc.isChannelActive()) {
                                            logger.trace("startOneSensor ANT no masks found currently active ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                            check_antsearch_finish = true;
                                        } else {
                                            if (sbc.isSearching()) {
                                                logger.trace("startOneSensor ANT no masks already searching ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                                check_antsearch_finish = true;
                                            } else {
                                                logger.trace("startOneSensor ANT no masks bad ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                            }
                                        }
                                    }
                                } else {
                                    // With flags set, only the two bits 0x03000000 are tested. The
                                    // unknown-sensors case only logs and never marks a match, so
                                    // it always goes on to open a new search.
                                    switch (id & 0x03000000) {
                                    case 0x03000000: // unknown sensors
                                        if (sbc.getmPairFlags() != 0) {
                                            if (sbc.isChannelActive()) {
                                                logger.trace("startOneSensor ANT UNKNOWN_SENSORS found curently active ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                            } else {
                                                logger.trace("startOneSensor ANT UNKNOWN_SENSORS already searching ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                            }
                                        }
                                        break;
                                    case 0x01000000: // known sensors
                                        if (sbc.getmPairFlags() == 0) {
                                            // Bit 0x10000000 stops a known channel from counting
                                            // as a match here, even though the database lookup
                                            // below still treats it like the known flag.
                                            if ((id & 0x10000000) == 0) {
                                                if (sbc.isChannelActive()) {
                                                    logger.trace("startOneSensor ANT KNOWN_SENSORS found curently active ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                                    check_antsearch_finish = true;
                                                } else {
                                                    if (sbc.isSearching()) {
                                                        logger.trace("startOneSensor ANT KNOWN_SENSORS already searching ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                                        check_antsearch_finish = true;
                                                    } else {
                                                        logger.trace("startOneSensor ANT KNOWN_SENSORS bad ch({}) :{}",sbc.getmChannel(), sbc.getmName());
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (check_antsearch_finish) {
            logger.trace("startOneSensor already got suitable ANT sensor going");
        }

        // Bluetooth managers compare type masked to 7 bits rather than 8. A found active sensor
        // also re-sends its sensor event, so the requester hears about it right away.
        if (!check_antsearch_finish) {
            for (int bti = 0; bti < btSensorManagers.size(); bti++) {

                BluetoothSensorManager sbc = btSensorManagers.get(bti);
                if (sbc != null) {
                    if (sbc.isChannelOpen()) {
                        if (sbc.getmType() == (type & 0x7f)) {
                            if (sbc.getmDevId() != 0) {
                                if ((id & 0xffff0000) == 0) {
                                    if ((id & 0xffff) == (sbc.getmDevId() & 0xffff)) {
                                        if (sbc.isChannelActive()) {
                                            logger.trace("startOneSensor BT no masks found curently active :{}", sbc.getmName());
                                            check_antsearch_finish = true;
                                            sbc.sendSensorEvent();
                                        } else {
                                            logger.trace("startOneSensor BT no masks already searching :{}",sbc.getmName());
                                        }
                                    }
                                } else {
                                    switch (id & 0x03000000) {
                                    case 0x03000000: // unknown sensors
                                        if (sbc.getmPairFlags() != 0) {
                                            if (sbc.isChannelActive()) {
                                                logger.trace("startOneSensor BT UNKNOWN_SENSORS found curently active :{}", sbc.getmName());
                                                sbc.sendSensorEvent();
                                            } else {
                                                logger.trace("startOneSensor BT KNOWN_SENSORS already searching :{}", sbc.getmName());
                                            }
                                        }
                                        break;
                                    case 0x01000000: // known sensors
                                        if (sbc.getmPairFlags() == 0) {
                                            if (sbc.isChannelActive()) {
                                                logger.trace("startOneSensor BT KNOWN_SENSORS found curently active :{}", sbc.getmName());
                                                check_antsearch_finish = true;
                                                sbc.sendSensorEvent();
                                            } else {
                                                logger.trace("startOneSensor BT KNOWN_SENSORS already searching :{}",sbc.getmName());
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!check_antsearch_finish) {
            // In this class checkActiveBtle returns false, so this step never finds a match here.
            check_antsearch_finish = checkActiveBtle(type, id);
        }

        if (check_antsearch_finish) {
            logger.trace("startOneSensor already got suitable sensor going");
        }

        if (!check_antsearch_finish) {
            // The slot is picked before any database work; if it equals maxChannels, no channel
            // will be opened below.
            byte chan_no = findFreeChannel();

            boolean unknownType = false;

            // Both unknown-sensors bits must be set; the result becomes pair flag 1 on the new
            // channel.
            boolean unknownSensors = ((id & 0x03000000) == 0x03000000);
            int realId = id;

            AntChannel newChannel = null;
            int numberPlug = 0;
            // Ids of 0x10000 or more carry flags. For example, 0x05001234 sets the known bit
            // 0x01000000 and the bit 0x04000000 logged as WILDCARD_IF_NONE, and leaves 0x1234 as
            // realId.
            if (id >= 0x10000) {
                logger.trace("startOneSensor checking with masks");

                // Every known row of the type is visited. Bluetooth rows are started directly
                // unless type bit 0x80 is set. ANT rows are added to one channel's inclusion or
                // exclusion list, so a single search can cover several known devices.
                if (((id & 0x01000000) == 0x01000000) || ((id & 0x10000000) == 0x10000000)) {
                    ContentResolver resolver = service.getContentResolver();
                    String where;
                    where = "((type=" + (type & 0xff) + ") AND (pair_flags=0))";
                    Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where, null, "_id DESC");

                    if (null != cursor) {
                        int count = cursor.getCount();
                        if (count != 0) {
                            cursor.moveToFirst();
                            try {
                                for (int a = 0; a < count; a++) {
                                    long rowId = cursor.getLong(0);

                                    Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, rowId);
                                    SensorBase sensor = new SensorBase(service, uri);
                                    if (sensor.isBt()) {
                                        if ((type & 0x80) == 0) {
                                            if (sensor.isBtle()) {
                                                logger.trace("startOneSensor BTLE trying :{}",sensor.getmName());
                                                startBtleSensor(rowId);
                                            } else {
                                                logger.trace("startOneSensor BT trying :{}",sensor.getmName());
                                                startBtSensor(rowId);

                                            }
                                        }
                                    } else {
                                        // add each known ANT device to the channel's inclusion list
                                        ChannelId wanted_id = new ChannelId(sensor.getmDevId() & 0xffff, type & 0x7f, sensor.getmTransType() & 0xff, (type & 0x80) == 0x80);
                                        // The channel is acquired only when the first ANT row is
                                        // found, and reused for the rest of the rows.
                                        if (newChannel == null) {
                                            newChannel = acquireChannel();
                                        }
                                        if (newChannel != null) {
                                            newChannel.addIdToInclusionExclusionList(wanted_id, numberPlug);
                                            logger.info("adding to ANT channelList :{} index :{} adding :{}",wanted_id,numberPlug,sensor.getmName());
                                            numberPlug++;
                                        } else {
                                            // ANT rows are still counted with no channel, so
                                            // numberPlug reflects the known ANT devices either
                                            // way; it is later used to adjust the requested id for
                                            // plugin searches.
                                            numberPlug++;
                                            logger.debug("startOneSensor ANT want to try :{} but no ANT channels yet.",sensor.getmName());
                                        }
                                    }
                                    sensor.close();
                                    cursor.moveToNext();
                                }
                                if (numberPlug > 0) {
                                    if (newChannel == null) {
                                        newChannel = acquireChannel();
                                    }
                                    if (newChannel != null) {
                                        // With the unknown-sensors bits the list blocks the known
                                        // devices, otherwise it admits only them.
                                        boolean blockMode = (id & 0x03000000) == 0x03000000;
                                        newChannel.configureInclusionExclusionList(numberPlug, blockMode);
                                        logger.info("Configuring ChannelList size :{}",numberPlug);
                                    }
                                }
                            } catch (AntCommandFailedException ex) {
                                logger.error("startOneSensor KNOWN_SENSORS :{} Ant error",type,ex);
                                AnaliticsWrapper.caughtExceptionHandeler(ex, "AntPlusMan", "startOneSensor()",
                                        new String[] { "type :" + type, "id :" + id, "chan :" + chan_no });

                                // On an ANT command or remote failure no search is opened; the
                                // finally block still closes the cursor. A channel acquired before
                                // the failure is not released on this path.
                                return false;
                            } catch (RemoteException ex) {
                                logger.error("startOneSensor KNOWN_SENSORS :{} Ant error",type,ex);
                                AnaliticsWrapper.caughtExceptionHandeler(ex, "AntPlusMan", "startOneSensor()",
                                        new String[] { "type :" + type, "id :" + id, "chan :" + chan_no });

                                return false;
                            } finally {
                                cursor.close();
                            }
                        } else {
                            // no known with this type
                            logger.trace("startOneSensor KNOWN_SENSORS :{} none found",type);
                            cursor.close();
                            // With no known rows, a search goes on by wildcard only when bit
                            // 0x04000000 is set; otherwise the request fails here.
                            if ((id & 0x04000000) == 0x04000000) {
                                logger.trace("startOneSensor got flag WILDCARD_IF_NONE");
                            } else {
                                return false;
                            }
                        }
                    }
                }
                realId = id & 0xffff;
            }

            String where;
            // For a specific id, and only when type bit 0x80 is clear, rows with that dev_id are
            // checked. If any is Bluetooth it is started and the method returns true without
            // opening an ANT channel. The id is compared as a signed short, so 0xABCD is queried
            // as -21555.
            if ((realId != 0) && ((type & 0x80) == 0)) {
                logger.trace("startOneSensor checking simple device id");

                ContentResolver resolver = service.getContentResolver();
                where = "(dev_id=" + (short) (realId & 0xffff) + ")";


                Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where, null, "_id DESC");

                if (null != cursor) {
                    int count = cursor.getCount();
                    if (count != 0) {
                        if (cursor.moveToFirst()) {
                            for (int a = 0; a < count; a++) {
                                long rowId = cursor.getLong(0);
                                Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, rowId);
                                SensorBase sensor = new SensorBase(service, uri);
                                if (sensor.isBt()) {
                                    if (sensor.isBtle()) {
                                        logger.trace("startOneSensor 1 BTLE trying :{}",sensor.getmName());
                                        startBtleSensor(rowId);
                                    } else {
                                        logger.trace("startOneSensor 1 BT trying :{}",sensor.getmName());
                                        startBtSensor(rowId);
                                    }
                                    check_antsearch_finish = true;
                                }
                                sensor.close();
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                }
                if (check_antsearch_finish) {
                    return true;
                }
            }

            // A request with id 0 and type 0 also starts every stored Bluetooth sensor whose
            // extra_string mentions bt_mac_address, then still goes on to open an ANT wildcard
            // channel.
            if ((id == 0) && (type == 0)) {
                logger.trace("startOneSensor Total wildcard doing all BT");

                ContentResolver resolver = service.getContentResolver();
                where = "(extra_string LIKE '%bt_mac_address%')";
                Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where, null, "_id DESC");

                if (null != cursor) {
                    int count = cursor.getCount();
                    if (count != 0) {
                        if (cursor.moveToFirst()) {
                            for (int a = 0; a < count; a++) {
                                long rowId = cursor.getLong(0);
                                Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, rowId);
                                SensorBase sensor = new SensorBase(service, uri);
                                        if (sensor.isBtle()) {
                                            logger.trace("startOneSensor 2 BTLE trying :{}",sensor.getmName());
                                            startBtleSensor(rowId);
                                        } else {
                                            logger.trace("startOneSensor 2 BT trying :{}",sensor.getmName());
                                            startBtSensor(rowId);
                                        }
                                sensor.close();
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                }
            }

            // BTLE checks run only for wildcard ids with type below 128; the all-devices form is
            // asked for only when type is 0 and bit 0x04000000 is set.
            if ((realId == 0) && (type < 128)) {
                checkNewBtle(((type == 0) && ((id & 0x04000000) == 0x04000000)));
            }

            logger.trace("startOneSensor trying specific ANT type :{} id :{}",type,(realId & 0xffff));
            SensorBaseChannel newSbc = null;

            // The ANT type picks the channel subclass. Types 0, 128 and any unlisted type get a
            // plain SensorBaseChannel with period 8192, and an unlisted type is stored as a signed
            // byte, so 200 becomes -56. Type 127 gets no channel, so the method falls through to
            // release and return false.
            switch (type) {
            case 0:
                newSbc = new SensorBaseChannel(service);
                newSbc.setmPeriod((short) 8192);
                newSbc.setmType((short) 0);
                break;
            case 1:
                newSbc = new SensorCoreTemperature(service);
                break;
            case 11:
                newSbc = new SensorBikePower(service);
                break;
            case 16:
                // The application setting decides which of the two control classes handles type
                // 16.
                if (AntPlusManApplication.sUseVideoControl)
                    newSbc = new SensorVideoControl(service);
                else
                    newSbc = new SensorGenericControl(service);
                break;
            case 17:
                newSbc = new SensorFec(service);
                break;
            case 25:
                newSbc = new SensorEnvironment(service);
                break;
            case 30:
                newSbc = new SensorRunningDynamics(service);
                // An rf channel is set only for a non-zero chan, and the leader role only with it.
                if (chan > 0) {
                    ((SensorRunningDynamics) newSbc).setHrSetRf(chan);
                    if (leader) {
                        ((SensorRunningDynamics) newSbc).setAmSessionLeader(true);
                    }
                }
                break;
            case 31:
                newSbc = new SensorMuscleOxygen(service);
                break;
            case 34:
                newSbc = new SensorShifting(service);
                break;
            case 35:
                newSbc = new SensorBikeLight(service);
                break;
            case 40:
                newSbc = new SensorRadar(service);
                break;
            case 48:
                newSbc = new SensorTyrePressure(service);
                break;
            case 115:
                newSbc = new SensorDropper(service);
                break;
            case 116:
                newSbc = new SensorSuspension(service);
                break;
            case 120:
                newSbc = new SensorHrm(service);
                break;
            case 121:
                newSbc = new SensorSpeedCadence(service);
                break;
            case 122:
                newSbc = new SensorBikeCadence(service);
                break;
            case 123:
                newSbc = new SensorBikeSpeed(service);
                break;
            case 124:
                newSbc = new SensorFootPod(service);
                break;
            case 127:
                newSbc = null;
                break;
            case 128:
                newSbc = new SensorBaseChannel(service);
                newSbc.setmPeriod((short) 8192);
                newSbc.setmType((short) -128);
                break;
            case 249:
                newSbc = new SensorSpeedCadence(service);
                newSbc.setmType((short) 249);
                break;
            default:
                newSbc = new SensorBaseChannel(service);
                newSbc.setmPeriod((short) 8192);
                newSbc.setmType((short) (byte) type);
                unknownType = true;
            }
            if (unknownType) {
                AnaliticsWrapper.genericError("AntPlusMan", "startOneSensor() Unknowen type", new String[] { "type :" + type, "id :" + realId, "chan :" + chan_no });
                logger.warn("startOneSensor() Unknowen type :{} using period :{}",type,newSbc.getmPeriod());
            }

            if (newSbc != null) {
                // The full id, flags included, is stored, so the channel can later be matched back
                // to the request that made it.
                newSbc.setmRequestedId(id);
                // A device id of 0 in the low 16 bits turns the plugin off; type 16 always turns
                // it on, and that check runs after this one.
                if ((id & 0xffff) == 0)
                {
                    newSbc.setmUseingPlugin(false);
                }
                if (newSbc.getmType() == 16) {
                    newSbc.setmUseingPlugin(true);
                }
                // A plugin channel does not use the ANT channel acquired for the inclusion list,
                // so it is released. When known devices were listed, bit 0x04000000 is cleared
                // from the requested id; for example, 0x05000000 becomes 0x01000000.
                if (newSbc.ismUseingPlugin()) {
                    if (newChannel != null) {
                        logger.trace("startOneSensor using plugins so releasing chennel we are not using\n");
                        newChannel.release();
                        newChannel = null;
                    }
                    if (numberPlug > 0) {
                        // mask out new search
                        newSbc.setmRequestedId((newSbc.getmRequestedId() & 0xfbffffff));
                    }

                } else {
                    // A non-plugin channel needs an ANT channel; it may still be null here if
                    // acquiring fails, and it is handed to the sensor either way.
                    if (newChannel == null) {
                        newChannel = acquireChannel();
                    }
                 }
                newSbc.setAntChannel(newChannel, null);
                newSbc.setmAntPlusManager(this);
                // Marks channels made by unknown-sensors searches, which the active channel checks
                // above read back through getmPairFlags.
                newSbc.setmPairFlags((unknownSensors ? 1 : 0));
                newSbc.setmDevId((short) (realId & 0xffff));

                // When a specific id maps to a database row, the stored settings for that sensor
                // are loaded before the channel opens.
                if ((realId != 0) && newSbc.setUriFromIds()) {
                    newSbc.LoadFromUri();
                }

                // The slot is filled and the channel opened only when a free slot exists.
                // searchingCount rises here and is lowered by searchingFinished when the search
                // ends.
                if (chan_no < maxChannels) {
                    newSbc.setmChannel(chan_no);
                    channels.set(chan_no, newSbc);
                    newSbc.openChannel();
                    searchingCount++;
                    logger.debug("Opening searching count :{}",searchingCount);
                    return true;
                }

                // With no free slot the new sensor object is dropped; this is reported as an error
                // only when ANT is present and enabled.
                if (AntPlusManApplication.sHasAnt && AntPlusManApplication.sAntEnabled) {
                    logger.error("OUT OF CHANNELS mMaxChannels_0 :{} chan_no:{}", maxChannels, chan_no);
                    AnaliticsWrapper.genericError("AntPlusMan", "startOneSensor() OUT OF CHANNELS", new String[] { "type :" + type, "id :" + realId, "chan :" + chan_no });
                } else {
                    logger.trace("No ANT so not channels");
                }
            }
            // Any ANT channel still held on a failure path is released, so acquired channels are
            // not leaked.
            if (newChannel != null) {
                logger.trace("startOneSensor releasing chennel we are not using");
                newChannel.release();
            }
            return false;
        }
        // Reached when a suitable ANT, Bluetooth or BTLE sensor is already running.
        return true;
    }

    /**
     * Called from outside service to create and start up a sensor of type
     * described by the arguments.
     * @param type
     * @param id
     * @return true if the request is in use.
     */
    public synchronized boolean startSensorType(int type, int id) {
        // Builds a request from the raw type and id. The request is then checked against active
        // devices, existing plugins and the database, and stored only if a search could find
        // something.
        logger.trace("startSensorType (new_search) type:{} id:{} '{}'", String.format("0x%08x",type),String.format("0x%08x",id),getLogString(type & 0x7f));
        DeviceRequestType newreq = new DeviceRequestType(id,type,null);
        logger.trace("startSensorType new req: {}",newreq);

        // For a specific, known-type request whose device is already active, sendActiveAlready
        // decides the outcome and no new request is stored.
        if (!newreq.wildcardType && !newreq.allBikeTypes && deviceRequests.sendActiveAlready(newreq) && !newreq.unknown) {
            return true;
        }
        // A heart rate request also opens the phone's own sensor; DoNewFoundAntDevice closes it
        // again when an ANT heart rate device is kept.
        if (type == 120) {
            openLocalHr();
        }

        // A matching plugin device replaces the request's id and type, and the flags are
        // recomputed from the new values.
        PluginActiveDevice pluginAlready = deviceRequests.getPluginAlready(newreq);
        if (pluginAlready != null) {
            newreq.deviceId = pluginAlready.getmId();
            newreq.deviceType = pluginAlready.getmType().getIntValue();
            newreq.setFlags();
            logger.info("Got Plugin :{} matching req :{}",pluginAlready,newreq);
        }
        filterReqestThroughDb(newreq);
        // The request is kept if it can search by wildcard, has at least one known device, or
        // allows a wildcard when none are known; otherwise false is returned and nothing is
        // stored.
        if ((newreq.wildcardType) // Will do wild card!
                || (newreq.getKnowenCount() >= 1) // Will find one and upward
                || (newreq.wildcardIfNone && newreq.getKnowenCount() == 0) // Will do wildcard!
                || (newreq.deviceId == 0) // will do wild card
                || newreq.unknown
                ) {
            // Checked before adding, because checkNewRfChannel removes an older request for the
            // same device, which would otherwise be found alongside the new one. When it restarts
            // a channel on the new rf channel, no extra scan is started.
            boolean checkNewRf = checkNewRfChannel(newreq);
            deviceRequests.addRequest(newreq,(newreq.getRfChannel()!=0));
            logger.info("Add request :{}",newreq.toString());
            if (!checkNewRf) {
                doStartScanning(newreq);
            }
            return true;
        }
        return false;
    }

    protected boolean startBtleSensor(long rowId) {
        return false;
    }

    /**
     * @param id
     * @param type
     * @param chan
     * @return true if an ANT channel matches the device id, type and radio frequency
     */
    public boolean isDeviceActive(short id,int type,int chan) {
        // Every slot is checked with no early exit, and the channel's open state is not looked at;
        // device id, type and radio frequency must all match.
        boolean gotActive = false;
        for (byte cNum =0; cNum < maxChannels; cNum++) {
            SensorBaseChannel sbc = channels.get(cNum);
            if (sbc != null) {
                gotActive |= (sbc.getmDevId() == id) && (sbc.getmType() == type) && (sbc.getRadioFreq() == chan);
            }
        }

        return gotActive;
    }

    /**
     * @param id
     * @param type
     * @param chan
     * @return true if a request wants the device
     */
    public boolean isDeviceRequested(short id,int type,int chan) {
        return deviceRequests.wantDevice(id, type, chan);
    }

    /**
     * Starts a new search with the type and device id of the channel and
     * ends the channel's current search.
     */
    public void reAsignCorrectType(byte chan_no) {
        // The slot must hold a channel. A new search is started with that channel's type and
        // device id, then the old channel's search is counted as finished.
        logger.debug("reAsignCorrectType channel :{}",chan_no);
        SensorBaseChannel antChecker = channels.elementAt(chan_no);
        startOneSensor(antChecker.getmType(),antChecker.getIntDevId(),0,false);
        searchingFinished(chan_no);
    }

    protected void filterReqestThroughDb(DeviceRequestType request) {
        // knowenCount is reset first, so a skipped request always reads 0 known devices.
        request.knowenCount = 0;
        // Skipped when the request neither wants known devices nor has an id, or when it has type
        // 0 and is not an all-bike-types request.
        if ((!request.wantKnowen() && (request.getDevId() == 0)) || ((request.getType() == 0) && !request.wantAllBikeTypes())) {
            logger.trace("filterReqestThroughDb was not suitable : {}",request);
            return;
        }
        String where;
        ContentResolver resolver = service.getContentResolver();
        if (request.allBikeTypes) {
            where = "(((type=122) OR (type=121) OR (type=249) OR (type=123) OR (type=11)) AND (pair_flags=0))";
        } else {
            if ((request.getType() & 0x7f) == 120) {
            // heart rate also matches multi type devices
            where = "(((type=120) OR (type=127)) AND (pair_flags=0))";
            } else {
                where = "((type=" + (request.deviceType&0xff) + ") AND (pair_flags=0))";
            }
        }
        Cursor cursor = resolver.query(IpAntManApi.SENSORS_URI, SensorBase.SENSOR_PROJECTION, where, null, "_id DESC");

        if (null != cursor) {
            int count = cursor.getCount();
            // The count drives startSensorType's test. Exactly one row pins the request to that
            // device: the upper byte of deviceType (rf channel and leader) is kept and the low
            // byte is replaced by the stored type, so 0x0A00 with a stored 120 gives 0x0A78.
            request.knowenCount = count;
            if (count == 1) {
                cursor.moveToFirst();
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(IpAntManApi.SENSORS_URI, id);
                SensorBase sensorBase = new SensorBase(service, uri);

                request.deviceType = (request.deviceType & 0xff00) | sensorBase.getmType();
                request.deviceId =   sensorBase.getIntDevId();
                request.wildcardId = false;
                logger.debug("filterReqestThroughDb adjusting request for a single found device now: {}",request);
                // Once pinned to one device, an all-bike-types request becomes a plain request for
                // that device's type.
                request.allBikeTypes = false;
                sensorBase.close();

            } else {
                logger.trace("filterReqestThroughDb no change count was :{}",count);
            }
            cursor.close();
        } else {
            logger.trace("filterReqestThroughDb no change cursor was null");
        }
    }

    protected boolean checkNewRfChannel(DeviceRequestType oldreq) {
        int chan = oldreq.getRfChannel();
        // Returns false when the request carries no rf channel; only rf requests can replace an
        // older one.
        if (chan == 0)
            return false;

        boolean rc = false;

        // An existing request for the same device and type, matched with rf ignored, is looked up.
        // Every searching channel on that request's rf channel gets the new frequency and is
        // closed with its reopen runnable set, so it comes back on the new frequency.
        if (deviceRequests.wantDevice((short)oldreq.getDevId(),oldreq.getType(),0)) {
            DeviceRequestType active = deviceRequests.getReqForDevice((short)oldreq.getDevId(),oldreq.getType(),0);
            if (active != null) {
                for (byte cNum = (byte) (maxChannels - 1); cNum >= 0; cNum--) {
                    SensorBaseChannel oldchan = channels.get(cNum);
                    if (oldchan != null) {
                        if ((oldchan.getIntDevId() == active.getDevId()) && (oldchan.getmType() == (active.deviceType & 0xff))) {
                            if (oldchan.isRrfMatch(active.getRfChannel()) && oldchan.isSearching()) {
                                logger.info("checkNewRfChannel Restarting old channel for new radio channel old_sbc{}",oldchan);
                                // Type 30 channels also get period 8070 before reopening on the
                                // new frequency.
                                if (oldchan.getmType() == 30) {
                                    oldchan.setmPeriod((short)8070);
                                }
                                oldchan.setRadioFreq((short)oldreq.getRfChannel());
                                oldchan.setmRunOnClosedEvent(oldchan.reopenNewFreqRunnable);
                                oldchan.releaseOnClose = false;
                                oldchan.closeChannel(true); // close and reopen with the new frequency.
                                rc = true;
                            }
                        }
                    }
                }
                logger.info("checkNewRfChannel Removing req from list as matches new one apart from rf channel {}",active);
                // The old request is removed whether or not any channel was restarted; the return
                // value says whether one was.
                deviceRequests.removeRequest(active);
            }
        }

        return rc;
    }

    /**
     * @return Vector<SensorBaseChannel> channels the running sbcs so these are accessible.
     */
    public Vector<SensorBaseChannel> getmChannels() {
        // Returns the live vector, not a copy, so callers see slot changes and must treat null
        // entries as free slots.
        return channels;
    }

    public void startupMachine() {
        // Entry point for the ANT side; everything that follows is driven by the service
        // connection and the provider receiver.
        doBindAntRadioService();
    }

    /**********************************************
     * local hr from sensor interactions
     *********************************************/

    protected SensorManager sensorManager = null;
    /**
     * Phone heart rate state: open, listener, whether the first reading has been announced, the
     * generator that turns readings into beat counts, and when the last HR event was sent.
     */
    protected Sensor localHrSensor = null;
    protected mySensorEventListener localHrListener = null;
    public boolean localHrOpen = false;
    protected boolean localHrEventSent = false;
    protected AmountGenerator hrAmountGenerator = null;
    protected long lastLocalHrTime = 0;

    

    /**
     * Only TYPE_HEART_RATE events are handled; other sensor types are ignored.
     */
    class mySensorEventListener implements SensorEventListener {


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_HEART_RATE) {
                logger.info("LocalHr accuracy: {}",accuracy);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                int hr = (int)(event.values[0]);
                // A zero reading is dropped entirely. The first non-zero reading seeds the
                // generator and announces a new type 120 sensor with no uri or database id; later
                // readings send HR events.
                if (hr != 0) {
                    if (!localHrEventSent) {
                        localHrEventSent = true;
                        hrAmountGenerator.update(hr);

                        logger.info("Got a LocalHr sending NEW_SENSOR_EVENT");

                        Intent newIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                        newIntent.putExtra("uri", "null");
                        newIntent.putExtra("channel", 0);
                        newIntent.putExtra("bd_id", 0);
                        newIntent.putExtra("type", 120);
                        service.sendBroadcast(newIntent);
                        lastLocalHrTime = SystemClock.elapsedRealtime();
                    } else {
                        long now = SystemClock.elapsedRealtime();
                        // Readings are handled at most once per second. The time field is 61440
                        // times the count over the rate: for example, 60 with count 1 gives 1024,
                        // and 120 with count 2 gives 1024.
                        if (now - lastLocalHrTime > 1000) {
                            lastLocalHrTime = now;
                            int countDiff = hrAmountGenerator.update(hr);
                            logger.info("LocalHr {} : {}",lastLocalHrTime,hr);
                            if (countDiff > 0) {
                                int timeDiff = (61440 * countDiff) / hr;
                                logger.trace("LocalHr mHrAmountGen mCountDiff :{} mComputedHr :{} timeDiff :{}",countDiff,hr,timeDiff);
                                boolean sendok = (countDiff > 0) && (timeDiff > 0);
                                if (sendok) {
                                    logger.trace("HR_EVENT c :{} td {} HR :{}",countDiff,timeDiff,hr);

                                    Intent hrIntent = new Intent("com.welmelio.android.IpAntMan.event.HR");
                                    hrIntent.putExtra("count",countDiff);
                                    hrIntent.putExtra("time",timeDiff);
                                    hrIntent.putExtra("amount",hr);
                                    hrIntent.putExtra("bd_id",0);

                                    service.sendBroadcast(hrIntent);
                                }

                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns false when there is no SensorManager, no heart rate sensor, or registration fails.
     * The generator is created only after registration succeeds, and a second call while open does
     * nothing.
     */
    public boolean openLocalHr() {
        logger.info("openLocalHr entry");
        if (!localHrOpen) {
            localHrEventSent = false;
            sensorManager  = (SensorManager)service.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                localHrSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                if (localHrSensor != null) {
                    localHrListener = new mySensorEventListener();

                    localHrOpen = sensorManager.registerListener(localHrListener, localHrSensor,SensorManager.SENSOR_DELAY_NORMAL);
                    logger.info("openLocalHr result {}",localHrOpen);
                    if (localHrOpen) {
                        hrAmountGenerator = new AmountGenerator();
                    }
                }
            }
        } else {
            logger.info("openLocalHr already active");
        }
        return localHrOpen;
    }

    /**
     * Unregisters and clears every reference, and resets the first-reading flag, so a later
     * openLocalHr announces the sensor again.
     */
    public void closeLocalHr() {
        if (localHrOpen) {
            logger.info("Closing LocalHr");
            sensorManager.unregisterListener(localHrListener, localHrSensor);
            localHrOpen = false;
            localHrEventSent = false;
            localHrListener = null;
            localHrSensor = null;
            sensorManager = null;
        }
    }

    /**
     * Each completed init counts down. When the count reaches zero or below, ANT_READY is
     * broadcast unless it has already been sent since the last ANT_NOT_READY.
     */
    public void doneAnInit()
    {
        logger.info("doneAnInit mNeedInitCount before decrement :{}",needInitCount);
        needInitCount--;
        if (needInitCount <= 0) {
            if (!antReadySent) {
                logger.info("doing ANT_READY");
                Intent readyIntent = new Intent("com.welmelio.android.IpAntMan.note.ANT_READY");
                service.sendBroadcast(readyIntent);
                antReadySent = true;
            } else {
                logger.info("done ANT_READY already.");
            }
        }
    }

    /**
     * Maps a type code to a log label; 0x1000000 means all bike types and any unlisted value gives
     * unknown. startSensorType masks the type to 7 bits first, while startOneSensor passes it
     * unmasked.
     */
    public static String getLogString(int type) {
        switch (type) {
        case 11:
            return "power";
        case 15:
            return "ms_speed_distance";
        case 16:
            return "generic_control";
        case 17:
            return "fittness_equipment";
        case 18:
            return "blood_pressure";
        case 19:
            return "geo_cache";
        case 20:
            return "lev";
        case 25:
            return "environment";
        case 30:
            return "running_dynamics";
        case 31:
            return "muscle_oxygen";
        case 34:
            return "shifting";
        case 35:
            return "bike_light";
        case 36:
            return "bike_light_sc";
        case 40:
            return "bike_radar";
        case 115:
            return "dropper";
        case 116:
            return "suspension";
        case 119:
            return "weight_scales";
        case 120:
            return "heart_rate";
        case 121:
            return "bike_speed_cadence";
        case 122:
            return "bike_cadence";
        case 123:
            return "bike_speed";
        case 124:
            return "stride_speed_distance";
        case 126:
            return "Anemometer";
        case 127:
            return "multi_type_device";
        case 0x1000000:
            return "All bike types";

        default:
             return "unknown";
        }
    }
}
