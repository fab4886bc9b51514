package com.landicorp.emv.comm.api;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Records a link's callbacks as text; await takes one out, whatever the order they came in. */
class Recorder implements CommunicationCallBack {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void onReceive(byte[] data) { events.add("receive " + Arrays.toString(data)); }
    public void onSendOK() { events.add("sendOK"); }
    public void onProgress(byte[] data) { events.add("progress " + Arrays.toString(data)); }
    public void onError(int code, String message) { events.add("error " + code + " " + message); }
    public void onTimeout() { events.add("timeout"); }

    /** Waits up to 5 s for an event that starts with the text given, and takes it out. */
    boolean await(String event) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (String seen : events) {
                    if (seen.startsWith(event)) {
                        return events.remove(seen);
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
