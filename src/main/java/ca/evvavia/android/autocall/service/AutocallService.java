/*
 * IntentService whose onHandleIntent does nothing and whose onBind returns null, so starting it
 * runs no work.
 */
package ca.evvavia.android.autocall.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for autocall. Currently handles no work.
 */
public class AutocallService extends IntentService {

	public AutocallService() {
		super("AutocallService");
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {

	}
	
	@Override
	public IBinder onBind(Intent pIntent) {
		return null;
	}
}
