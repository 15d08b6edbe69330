package com.draroria.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks one at a time, in order, on one background thread.
 */
public class TaskSynchronizer {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void post(Runnable task) {
        executor.execute(task);
    }
}
