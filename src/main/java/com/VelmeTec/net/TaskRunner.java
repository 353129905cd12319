package com.VelmeTec.net;

import android.content.Context;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.dlc.lifecycle.ModuleLifecycle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Runs tasks on background threads. An atomic busy flag is used instead of
 * synchronized() blocks to guard the task counter.
 */
public abstract class TaskRunner {
    private static Context androidContext;
    protected static TaskRunner taskObject;
    private static boolean enabled;
    static final AtomicBoolean busy = new AtomicBoolean();
    static int activeCount;
    /**
     * There is one byte per task slot, and a slot holds 1 while its task is running. A task index
     * must be a valid slot number.
     */
    static byte[] flags;

    protected TaskRunner() {
    }

    /*
     * Initializes the module state.
     */
    public static void initialize() {
        androidContext = GameSurfaceView.getAppContext();
        // There are 12 slots. The valid runAsync indices and the shutdown wait loop both follow
        // this size.
        flags = new byte[12];
        activeCount = 0;
        ModuleLifecycle.start();
        taskObject = null;

        enabled = true;
    }

    /*
     * Submits an async task: marks the task's slot as in use and, if enabled,
     * calls process() of the task object on a new thread.
     */
    public static boolean runAsync(final int index,
        final String value, final ArrayList<String> pValues,
        final byte[] fileData, final int fileLength,
        final String fileType) {

        boolean started = false;

        // While busy is set, the submission is refused and false is returned rather than waiting.
        if (busy.compareAndSet(false, true)) {
            // Disable access to the public member functions and increase task
            // counter.
            activeCount++;
            busy.set(false);

            // Set this task's flag to true.
            flags[index] = 1;

            if (enabled) {
                Thread oThread = new Thread(new Runnable() {
                    public final void run() {
                        try {
                            taskObject.process(value, pValues, fileData,
                                fileLength, fileType);
                        } catch (Throwable e) {
                            if (taskObject != null) {
                                taskObject.onFailure(value);
                            }
                        }

                        // Wait for exclusive access to the object and finalize
                        // the task.
                        while (!busy.compareAndSet(false, true)) {
                            Thread.yield();
                        }

                        // Decrease the task counter.
                        if (activeCount > 0) {
                            activeCount--;
                        }

                        busy.set(false);

                        // Setting this task's flag to false. shutdown() may null flags at any
                        // moment, so it is read once.
                        byte[] slots = flags;
                        if (slots != null) {
                            slots[index] = 0;
                        }
                    }
                });

                oThread.start();
            }

            // true means the slot was marked. No thread runs when the runner is disabled.
            started = true;
        }

        return started;
    }

    /*
     * Disables the object, waits up to 250 ms per slot for the remaining
     * active tasks to complete and then stops the module.
     */
    public static void shutdown() {
        byte shutdownTime = 0;
        int i;
        long totalWaitTime = 0;

        // Disable the object. This keeps new asynchronous tasks from being
        // started.
        enabled = false;

        for (i = 0; i < TaskRunner.flags.length; i++) {
            // The wait is reset for each slot, so each slot gets its own 250 ms budget. With 12
            // slots that comes to up to 3000 ms in all.
            totalWaitTime = shutdownTime;

            long now, time = DeviceUtils.uptimeMillis();

            // Wait for all the remaining active tasks to complete
            while (TaskRunner.flags[i] == 1 && totalWaitTime < 250) {
                Thread.yield();
                now = DeviceUtils.uptimeMillis();
                // Elapsed uptime is accumulated across yields rather than measured from a fixed
                // start.
                totalWaitTime += now - time;
                time = now;
            }
        }

        ModuleLifecycle.stop();
        // After this, initialize() must run again before runAsync or isSlotBusy are used.
        flags = null;
    }

    public static boolean isSlotBusy() {
        // This reports slot 10 only.
        return flags[10] == 1;
    }

    public static boolean hasActiveTasks() {
        return activeCount > 0;
    }

    // Performs the task. Runs on the task's own thread.
    public abstract void process(String value, ArrayList<String> pValues,
        byte[] fileData, int fileLength, String fileType);

    // Called when process() throws.
    public abstract void onFailure(String value);
}
