// Stand-in for the Android support library's WakefulBroadcastReceiver (not served by the
// registries here): holds a partial wake lock from the start of a service until the service
// says that it has handled the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String LOCK_EXTRA = "wakeful.lock";
    private static final Map<Integer, PowerManager.WakeLock> locks = new HashMap<>();
    private static int lastLock = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:service");
        lock.acquire(60 * 1000);
        synchronized (locks) {
            intent.putExtra(LOCK_EXTRA, ++lastLock);
            locks.put(lastLock, lock);
        }
        ComponentName service = context.startService(intent);
        if (service == null) completeWakefulIntent(intent);
        return service;
    }

    public static boolean completeWakefulIntent(Intent intent) {
        PowerManager.WakeLock lock;
        synchronized (locks) {
            lock = locks.remove(intent.getIntExtra(LOCK_EXTRA, 0));
        }
        // An unknown id gives false here; the support library returns true for any nonzero id.
        if (lock == null) return false;
        lock.release();
        return true;
    }
}
