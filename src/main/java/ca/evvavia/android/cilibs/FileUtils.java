/*
 * Static storage helpers. The one with real logic turns the external storage state reported by
 * Environment into a yes-or-no answer on whether writing is possible.
 */
package ca.evvavia.android.cilibs;

import android.content.Context;
import android.os.Environment;

public class FileUtils 
{
	
	public static String getBaseSDCardDirectory()
	{
		return "";
	}

	public static String getSDCardDirectoryNamed(String directoryName)
	{
		return "";
	}
	
	/**
	 * Decides only from the external storage state string; context is never read.
	 */
	public static Boolean canWriteSDCard(Context context)
	{
		String auxSDCardStatus = Environment.getExternalStorageState();
		if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)) 
		{
			return true;
		} else 
		{
			// Each named non-writable state (read-only, no filesystem, removed, shared,
			// unmountable, unmounted) yields false, and the checks don't depend on each other, so
			// their order doesn't matter.
			if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
			{
				return false;
			} else 
			{
				if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)) 
				{
					return false;
				} else 
				{
					if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)) 
					{
						return false;
					} else 
					{
						if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) 
						{
							return false;
						} else 
						{
							if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) 
							{
								return false;
							} else 
							{
								if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) 
								{
									return false;
								} else 
								{
									// Any state not matched above falls through to true, so an
									// unlisted state counts as writable.
									return true;
								}
							}
						}
					}
				}
			}
		}
	}	
}
