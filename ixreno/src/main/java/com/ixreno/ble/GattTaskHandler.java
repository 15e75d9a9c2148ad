/*
 * Runs a dedicated looper thread that executes queued GATT tasks one at a time, holding each until
 * the BleService's shared waitingForResponse flag clears or 3 seconds pass since the last task
 * started. The thread must be started, and its looper running, before postTask can succeed.
 * quitLooper ends the loop, and a cancel broadcast is then sent.
 */
package com.ixreno.ble;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class GattTaskHandler extends Thread {

    private final static String TAG = "GattTaskHandler";

    private Handler handler;
    private List<GattTask> pendingTasks = new ArrayList<>();
    private BleService bleService;
    /**
     * Time the last task was executed or the last wait timed out; the 3-second timeout is measured
     * from it.
     */
    private long lastTaskTime;
    private long retryCount;

    GattTaskHandler(BleService bleService) {
        this.bleService = bleService;
    }

    @Override
    public void run() {
        Log.d(TAG, "Task handler thread run!");
        try {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message waits on this thread until the previous response arrives, so
                    // later messages queue in the looper and tasks run in posting order.
                    pendingTasks.add((GattTask) msg.obj);
                    // Wait for the previous task's response, giving up after 3 seconds
                    while (bleService.waitingForResponse) {
                        try {
                            Thread.sleep(100);
                            long now = System.currentTimeMillis();
                            if (now - lastTaskTime > 3000) {
                                Log.w(TAG, "Task rsp timeout!");
                                bleService.waitingForResponse = false;
                                lastTaskTime = System.currentTimeMillis();
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (pendingTasks.size() > 0) {
                        lastTaskTime = System.currentTimeMillis();
                        retryCount = 0;
                        // Only a task whose execute returns true sets the flag, making the next
                        // task wait for a reply; a false result lets the next task run at once.
                        if (pendingTasks.get(0).execute()) {
                            bleService.waitingForResponse = true;
                        }
                        pendingTasks.remove(0);
                    }
                }
            };
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached once the loop exits, whether through quitLooper or an exception.
        LocalBroadcastManager.getInstance(bleService).sendBroadcast(new Intent("com.ixreno.ble.GattTaskHandler.ACTION_CANCELED"));
        Log.w(TAG, "Task handler thread canceled!");
    }

    boolean postTask(GattTask task) {
        boolean rs = false;
        // handler stays null until run() creates it, so a task posted before then is dropped and
        // false is returned.
        if (handler != null) {
            Message m = new Message();
            m.obj = task;
            handler.sendMessage(m);
            rs = true;
        }
        return rs;
    }

    void quitLooper() {
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

}
