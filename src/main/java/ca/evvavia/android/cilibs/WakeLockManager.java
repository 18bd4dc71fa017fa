package ca.evvavia.android.cilibs;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one wake lock per tag: a lock taken under a tag that already holds one takes its place,
 * so that the release under that tag frees whichever was taken last.
 */
public class WakeLockManager 
{
	private static final Map<String, PowerManager.WakeLock> locks = new HashMap<String, PowerManager.WakeLock>();

	public static synchronized void acquireLock(Context context, int flags, String tag)
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = powerManager.newWakeLock(flags, tag);
		lock.acquire();
		releaseHeld(locks.put(tag, lock));
	}

	public static synchronized void releaseLock(Context context, int flags, String tag)
	{
		releaseHeld(locks.remove(tag));
	}

	private static void releaseHeld(PowerManager.WakeLock lock)
	{
		if (lock != null && lock.isHeld())
			lock.release();
	}
}
