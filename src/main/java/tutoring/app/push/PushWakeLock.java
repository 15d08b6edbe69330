/*
 * Holds at most one partial wake lock: acquireCpuWakeLock does nothing while one is kept, and the
 * 10_000 ms timeout lets the system release the lock even if releaseCpuLock is never called.
 * releaseCpuLock checks isHeld because the timeout may already have released it.
 */
package tutoring.app.push;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a push is handed on.
 */
public class PushWakeLock {
    private static PowerManager.WakeLock cpuWakeLock;

    public static synchronized void acquireCpuWakeLock(Context context) {
        if (cpuWakeLock != null) return;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tutoring:push");
        cpuWakeLock.acquire(10_000);
    }

    public static synchronized void releaseCpuLock() {
        if (cpuWakeLock == null) return;
        if (cpuWakeLock.isHeld()) cpuWakeLock.release();
        cpuWakeLock = null;
    }
}
