/*
 * Parser that accepts no input: it finds no alignment, validates no frame, decodes nothing and
 * sends no events. It still declares a 32-byte frame size and picks up the shared log writer when
 * HR logging is on.
 */
package com.welmelio.android.ipantman.bt;

import android.content.Context;
import android.net.Uri;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;

import java.io.PrintWriter;

public class UnknownMessageParser extends BtSensorBase {

    protected long lastTime;
    protected int lastSequence;
    protected boolean started;

    public PrintWriter logWriter;

    public UnknownMessageParser(Context context, Uri uri) {
        super(context, uri);
        init();
    }

    public void init() {
        lastSequence = 0;
        lastTime = 0;
        started = false;
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtHr)) {
            logWriter = AntPlusMan.logWriter;
        } else {
            logWriter = null;
        }
    }

    @Override
    public void parseBuffer(byte[] buffer) {
    }

    @Override
    public int findNextAlignment(byte[] buffer) {
        return -1;
    }

    private boolean packetValid(byte[] msg, int i) {
        return false;
    }

    @Override
    public int getFrameSize() {
        return (32);
    }

    @Override
    public int getMinFrameSize() {
        return 32;
    }

    @Override
    public boolean isValid(byte[] buffer) {
        // packetValid always returns false, so no buffer is ever reported as valid.
        return packetValid(buffer, 0);
    }
}
