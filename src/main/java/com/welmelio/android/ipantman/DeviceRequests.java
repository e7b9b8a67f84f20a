package com.welmelio.android.ipantman;

import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DeviceRequests. Stores the list of devices to request to open.
 */
public class DeviceRequests {

    /** The log. */
    private final static Logger log = LoggerFactory.getLogger(DeviceRequests.class);

    /** The list of requests. */
    final ArrayList<DeviceRequestType> requests = new ArrayList<DeviceRequestType>(20);

    /** The list of active antplus devices between activity and service at the moment this list is in the service. */
    final ArrayList<SensorBaseChannel> activeChannels = new ArrayList<SensorBaseChannel>(10);

    /** The list of active plugin devices. */
    final ArrayList<PluginActiveDevice> pluginDevices = new ArrayList<PluginActiveDevice>(10);

    /**
     * Active to new req. Convert our active list into new wanted list. Called when new devices are wanted we
     * want to keep what we already have.
     *
     * @return the number of devices moved from active to wanted.
     */
    public int ActiveToNewReq(){
        // convert the active list into the request list then the service will load those again.

        int ret = 0;
        // Holds one request per active channel whose id is known; built outside the later add loop
        // so that addRequest is called without holding the activeChannels lock.
        DeviceRequestType new_req = null;
        ArrayList<DeviceRequestType> temp_list = new ArrayList<DeviceRequestType>(10); // copy of active list so we can transform and put into requests.

        // Iterate over a clone because matching entries are removed from activeChannels inside the
        // loop, which would otherwise throw ConcurrentModificationException.
        synchronized (activeChannels) {
            @SuppressWarnings("unchecked")
            ArrayList<SensorBaseChannel> active_copy = (ArrayList<SensorBaseChannel>) activeChannels.clone();
            for (SensorBaseChannel sbc:active_copy) {
                if (sbc != null) {
                    short deviceType = sbc.getmType();
                    int devid = sbc.getmDevId();
                    // An id of 0 gives no specific device to ask for again, so such channels are
                    // dropped from the active list without becoming a request.
                    if (devid != 0) {
                      new_req = new DeviceRequestType(devid,deviceType,null);
                      temp_list.add(new_req);
                      log.info("ActiveToNewReq adding dev :{} req :{}",sbc.toString(),new_req.toString());
                      ret++;
                    } else {
                        log.info("ActiveToNewReq ignoring dev :{}",sbc.toString());
                    }
                    // Every non-null channel leaves the active list, whether or not it produced a
                    // request; null entries are the only ones left behind.
                    activeChannels.remove(sbc);
                }
            }
        }

        // Requests go through addRequest so that an object already in the list by identity is not
        // added twice. Each one here is new, so in practice all are appended.
        for (DeviceRequestType req:temp_list) {
            addRequest(req);
        }
        temp_list.clear();
        return ret;
    }

    /**
     * Removes the plugin.
     *
     * @param sb the sb
     */
    public void RemovePlugins(SensorBase sb) {
        // Locks pluginDevices while it edits it, as getPluginAlready does while it reads it.
        synchronized (pluginDevices) {
            @SuppressWarnings("unchecked")
            ArrayList<PluginActiveDevice> temp_active_list = (ArrayList<PluginActiveDevice>) pluginDevices.clone();
            for (PluginActiveDevice plugin_device:temp_active_list) {
                if (plugin_device.isMatch(sb)) {
                    log.debug("RemovePlugin sb :{} removing :{}",sb,plugin_device);
                    pluginDevices.remove(plugin_device);
                }
            }
        }
    }

    /**
     * Removes the requests by same type and id of the specified device. We keep other types as they may would want the same id,type pair.
     *
     * @param sbc the sbc
     */
    public void RemoveRequests(SensorBaseChannel sbc) {
        // Set only by a specific match; the count-based pass below runs only when no request
        // matched the channel specifically.
        boolean found = false;
        synchronized (requests) {
            @SuppressWarnings("unchecked")
            ArrayList<DeviceRequestType> temp_list = (ArrayList<DeviceRequestType>) requests.clone();
            for (DeviceRequestType current:temp_list) {
                // This branch has no effect; the value returned is discarded.
                if (sbc.getmType() == 30) {
                    // result not used
                    current.getType();
                }
                // Every specific match is removed, not just the first one. For example, two
                // identical specific requests for the same channel both go.
                if (current.isSpecificMatch(sbc)) {
                    log.info("RemoveRequests specific sb :{}\n removing :{}",sbc,current);
                    requests.remove(current);
                    found = true;
                }
            }
            if (!found) {
                // if no other found look with knowenCount > 1
                @SuppressWarnings("unchecked")
                ArrayList<DeviceRequestType> remaining_list = (ArrayList<DeviceRequestType>) requests.clone();
                for (DeviceRequestType current:remaining_list) {
                    // A non-specific request covers knowenCount devices. With a count of 3 it is
                    // re-added with 2; with a count of 1 it is dropped. The re-added entry goes to
                    // the end of the list, so the order changes.
                    if (current.isMatch(sbc)) {
                        requests.remove(current);
                        if (current.knowenCount > 1) {
                            current.knowenCount--;
                            log.info("RemoveRequests not specific sb :{}\n reducing count for :{}",sbc,current);
                            // add back with reduced count
                            requests.add(current);
                        } else {
                            // remove completely as 0 left
                            log.info("RemoveRequests not specific sb :{}\n removing :{}",sbc,current);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the device to the active device list as its running this will have all connected devices so a device no longer on this list can be resent.
     *
     * @param channel the channel
     */
    public void addDevice(SensorBaseChannel channel) {
        // Duplicates are decided by getmDbId alone, so a second channel object with the same
        // database id is never stored.
        synchronized (activeChannels) {
            boolean add_it = true;
            // check for duplicates
            for ( SensorBase active_sensor:activeChannels) {
                if (channel.getmDbId() == active_sensor.getmDbId()) {
                    add_it = false;
                    log.warn("DeviceRequests::addDevice() already got :{} adding :{}",active_sensor.getmDbId(),channel.getmDbId());
                }
            }
            if (add_it) {
                activeChannels.add(channel);
                log.info("DeviceRequests::addDevice() '{}' DbId :{}",channel.getmName(),channel.getmDbId());
            }
        }
    }

    /**
     * Adds the request.
     *
     * @param req the req
     */
    public void addRequest(DeviceRequestType req) {
        // Defaults to appending, so a new request ranks after the ones already in the list.
        addRequest(req,false);
    }

    /**
     * Convert to specific. replace the "wildcard" entries after we find a serial number now we know the numbers.
     *
     * @param sbc the sbc
     */
    public void convertToSpecific(SensorBaseChannel sbc) {
        // Only the last multi-count wildcard that matches is remembered. Any earlier one that
        // matches stays unchanged in the list.
        boolean found_it = false;
        DeviceRequestType found_one = null;
        synchronized (requests) {
            for (DeviceRequestType req_cur:requests) {
                if (req_cur.isMatch(sbc)) {
                    // Only allow "All bike device types to convert if count is 1
                    if (( req_cur.allBikeTypes || ((req_cur.deviceType & 0x00ff) == 0x0023 ))  && (req_cur.knowenCount > 1 )) {
                        found_it = true;
                        found_one = req_cur;
                    } else {
                        // convert the old request to the correct single entry
                        req_cur.deviceId = sbc.getmDevId();
                        req_cur.deviceType = sbc.getmType();
                        req_cur.setFlags();
                        log.info("single request converted to :{}",req_cur);
                    }
                }
            }
            if (found_it) {
                // The copy is taken before the original is narrowed, so it keeps the wildcard id
                // and type. For example, with a count of 3 the original becomes a specific request
                // with count 1, and the copy stays a wildcard with count 2.
                DeviceRequestType need_copy = new DeviceRequestType(found_one);
                // convert the old request to the correct single entry
                found_one.deviceId = sbc.getmDevId();
                found_one.deviceType = sbc.getmType();
                found_one.setFlags();
                found_one.knowenCount = 1;
                // reduce the knowen count in the copy
                need_copy.knowenCount--;
                log.info("in need_copy new_dev   :{}",need_copy);
                log.info("in need_copy found_dev :{}",found_one);

                // add back in the missing one.
                requests.add(need_copy);
            }
        }
    }

    /**
     * Gets the plugin already.
     *
     * @param dr the device request
     * @return the plugin already
     */
    public PluginActiveDevice getPluginAlready(DeviceRequestType dr){
        PluginActiveDevice found_one = null;
        synchronized (pluginDevices) {
            // The last matching plugin wins, not the first. Null means none matched.
            for (PluginActiveDevice current:pluginDevices) {
                if (dr.isMatch(current)) {
                    found_one = current;
                }
            }
        }
        return found_one;
    }

    /**
     * Gets the request for a specific device.
     *
     * @param deviceId the device id
     * @param deviceType the device type
     * @param rfChannel the rf channel
     * @return the req for device
     */
    public DeviceRequestType getReqForDevice(short deviceId,int deviceType,int rfChannel) {
        // First check for a device specific request.
        DeviceRequestType found_one = null;
        synchronized (requests) {
                // The last matching request is returned, not the first. Null means none matched.
                for (DeviceRequestType current:requests) {
                    if (current.isMatch(deviceId,deviceType,rfChannel)) {
                        found_one = current;
                    }
                }
        }
        return found_one;
    }

    /**
     * Checks if this a single wildcard device scan request.
     *
     * @return true, if is single wildcard scan
     */
    public boolean isSingleWildcardScan(){
        synchronized (requests) {
            boolean found_one = false;
            // True when at least one request asks for a wildcard type and also has a wildcard id.
            // An empty list gives false.
            for (DeviceRequestType current:requests) {
                if (current.wantWildcardType()) {
                    if (current.isWildcardId()) {
                        found_one = true;
                    }
                }
            }
            return found_one;
        }
    }

    /**
     * Removes the device from the active list. once the channel goes into not started state.
     *
     * @param channel the channel
     */
    public void removeDevice(SensorBaseChannel channel) {
        synchronized (activeChannels) {
            @SuppressWarnings("unchecked")
            ArrayList<SensorBaseChannel> copy = (ArrayList<SensorBaseChannel>) activeChannels.clone();

            // Clone so that removing from activeChannels inside the loop is allowed. Every entry
            // with the same getmDbId is removed.
            for ( SensorBase active_sensor:copy) {
                if (channel.getmDbId() == active_sensor.getmDbId()) {
                    activeChannels.remove(active_sensor);
                    log.trace("DeviceRequests::removeRequest() '{}'({})",active_sensor.getmName(),active_sensor.getmDbId());
                }
            }
        }
    }

    /**
     * Removes the request from the request list.
     *
     * @param req the req
     */
    public void removeRequest(DeviceRequestType req) {
        synchronized (requests) {
            @SuppressWarnings("unchecked")
            ArrayList<DeviceRequestType> copy = (ArrayList<DeviceRequestType>) requests.clone();

            // Matches by reference identity, not equals, so an equal but separate request object
            // is left in the list.
            for ( DeviceRequestType current:copy) {
                if (current == req) {
                    requests.remove(current);
                    log.trace("DeviceRequests::removeRequest() {}",req);
                }
            }
        }
    }

    /**
     * Send active already.
     *
     * @param dr the device request
     * @return true, if successful
     */
    public boolean sendActiveAlready(DeviceRequestType dr) {
        boolean found_one = false;
        synchronized (activeChannels) {
                for (SensorBaseChannel current:activeChannels) {
                    if (dr.isMatch(current)) {
                        // make sure its open
                        if (current.isChannelActive()) {
                            // For an unknown request, found_one stays false and no event is sent
                            // even when an open channel matches. Every matching open channel gets
                            // an event, not only the first.
                            if (!dr.unknown ) { // stop continuos loop on unknown requests found send the match found so it does not just go round the loop !
                                found_one = true;
                                log.info("DeviceRequests::sendActiveAlready() '{}'({})",current.getmName(),current.getmDbId());
                                current.sendSensorEvent();
                            }
                        } else {
                            log.trace("DeviceRequests::sendActiveAlready() found but not open '{}'({})",current.getmName(),current.getmDbId());
                        }
                    }
                }
        } // end synchronized
        return found_one;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder temp = new StringBuilder(100);
        boolean first = true;

        temp.append("DeviceRequests m_request_list[");
        temp.append(requests.size());
        temp.append("]= ");
        // No newline before the first item when a list has 0 or 1 entries. With 2 or more, first
        // starts as false, so every item, including the first, begins on its own line below the
        // header.
        if (requests.size()<=1) {
            first = true;
        } else {
            first = false;
        }
        synchronized (requests) {
            for (DeviceRequestType current:requests) {
                if (!first) {temp.append("\n");}
                first = false;
                temp.append(current);
            }
        }
        // Each list is walked under its own lock; a count can still differ from the items listed
        // after it if the list changes in between.
        temp.append("\n m_active_list[");
        temp.append(activeChannels.size());
        temp.append("]= ");
        if (activeChannels.size()<=1) {
            first = true;
        } else {
            first = false;
        }
        synchronized (activeChannels) {
            for (SensorBaseChannel current:activeChannels) {
                if (!first) {temp.append("\n");}
                first = false;
                temp.append(current);
            }
        }
        temp.append("\n m_plugin_list[");
        temp.append(pluginDevices.size());
        temp.append("]= ");
        if (pluginDevices.size()<=1) {
            first = true;
        } else {
            first = false;
        }
        synchronized (pluginDevices) {
            for (PluginActiveDevice current:pluginDevices) {
                if (!first) {temp.append("\n");}
                first = false;
                temp.append(current);
            }
        }

        return temp.toString();
    }

    /**
     * Want device. if we want this device.
     *
     * @param sbc the sbc
     * @return true, if is matching
     */
    public boolean wantDevice(SensorBaseChannel sbc) {
        log.trace("Checking want for {}",sbc);
        boolean found_match = false;
        synchronized (requests) {
            // Scans the whole list even after a match; the result only tells whether any request
            // matched.
            for (DeviceRequestType req:requests) {
                if (req.isMatch(sbc)) {
                    log.trace("wantDevice sbc :{} matches :{}",sbc,req);
                    found_match = true;
                }
            }
        }
        return found_match;
    }

    /**
     * Want device.
     *
     * @param sb the sb
     * @return true, if matches;
     */
    public boolean wantDeviceNoRf(SensorBase sb){
        log.trace("Checking want for {}",sb);
        boolean found_match = false;
        synchronized (requests) {
                for (DeviceRequestType req:requests) {
                    // Same as wantDevice but uses isMatchNoRf, so it takes a plain SensorBase
                    // rather than a channel.
                    if (req.isMatchNoRf(sb)) {
                        log.trace("wantDevice sb :{} matches :{}",sb,req);
                        found_match = true;
                    }
                }
        }
        return found_match;
    }

    /**
     * Adds the request.
     *
     * @param req the req
     * @param to_start if true adds the entry at the start of the list
     */
    public void addRequest(DeviceRequestType req,boolean to_start) {
        boolean add_it = true;

        synchronized (requests) {
            // check for duplicates
            for ( DeviceRequestType current:requests) {
                // Duplicates are checked by identity only, so an equal but distinct request is
                // still added.
                if (current == req) {
                    add_it = false;
                    log.warn("DeviceRequests::addRequest() already got :{} adding :{}",current,req);
                }
            }
            if (add_it) {
                if (to_start) {
                    // Index 0 puts this request ahead of all others. getReqForDevice and similar
                    // lookups return the last match, so list order affects which request they
                    // pick.
                    requests.add(0,req);
                } else {
                    requests.add(req);
                }
                log.trace("DeviceRequests::addRequest() {}",req);
            }
        }
    }

    /**
     * Want device take raw values from pipe sent from the device to avoid lots of garbage.
     *
     * @param deviceId the device id
     * @param deviceType the device type
     * @param rfChannel the rf channel
     * @return true, if successful
     */
    public boolean wantDevice(short deviceId,int deviceType,int rfChannel) {
        boolean found_match = false;
        synchronized (requests) {
            // Works on raw fields, so no SensorBase object has to be built just to ask the
            // question.
            for (DeviceRequestType req:requests) {
                if (req.isMatch(deviceId,deviceType,rfChannel)) {
                    found_match = true;
                }
            }
        }
        return found_match;
    }
}
