package ca.evvavia.android.cilibs;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one wake lock per flags and tag, so that a release with the same flags and tag finds the
 * lock its acquire took.
 */
public class WakeLockManager 
{
	private static final Map<String, PowerManager.WakeLock> locks = new HashMap<String, PowerManager.WakeLock>();

	public static synchronized void acquireLock(Context context, int flags, String tag)
	{
		String key = flags + tag;
		PowerManager.WakeLock lock = locks.get(key);
		if (lock == null)
		{
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = powerManager.newWakeLock(flags, tag);
			locks.put(key, lock);
		}
		if (!lock.isHeld())
			lock.acquire();
	}

	public static synchronized void releaseLock(Context context, int flags, String tag)
	{
		PowerManager.WakeLock lock = locks.remove(flags + tag);
		if (lock != null && lock.isHeld())
			lock.release();
	}
}
