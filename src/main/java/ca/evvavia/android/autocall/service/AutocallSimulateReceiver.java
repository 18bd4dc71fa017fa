/*
 * Handles the alarm for a fake call: it wakes the screen, updates the call's database row, then
 * opens IncomingSimulate with the caller's name and number. The row id, call time and repeat days
 * arrive as extras that AlarmBridge.registerCall put on the intent.
 */
package ca.evvavia.android.autocall.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import ca.evvavia.android.autocall.AutocallConstants;
import ca.evvavia.android.autocall.AutocallController;
import ca.evvavia.android.autocall.IncomingSimulate;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.cilibs.WakeLockManager;

public class AutocallSimulateReceiver extends WakefulBroadcastReceiver {
	public static final String LOG_TAG = "AutocallSimulateReceiver";

	@Override
	public void onReceive(Context context, Intent pIntent) {
		Log.d(LOG_TAG, "Simulate call received");

		// ACQUIRE_CAUSES_WAKEUP turns the screen on so the simulated call screen can be seen.
		// ON_AFTER_RELEASE keeps the screen lit briefly once the lock is released.
		WakeLockManager.acquireLock(context, PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE,
				AutocallConstants.WAKE_LOCK_NAME);

		AutocallController controller = new AutocallController(context);

		long initialTime = pIntent.getLongExtra(
				AutocallSQLiteHelper.CALL_TIME, -1);
		int repeatDays = pIntent.getIntExtra(AutocallSQLiteHelper.DAYS, 0);
		long _id = pIntent.getLongExtra(AutocallSQLiteHelper._ID, -1);

		// A repeating call that has a time gets its time updated. A one-shot call (days 0) is
		// disabled, so the boot receiver's enabled = '1' query will not arm it again. A repeating
		// call with no time (-1) is left unchanged.
		if (initialTime != -1 && repeatDays != 0) {
			controller.updateTime(_id, initialTime);
		} else if(repeatDays == 0){
			controller.updateEnabledSynchronuous(_id, false);
		}

		Intent dialogActivity = new Intent(context, IncomingSimulate.class);
		dialogActivity.putExtra(AutocallConstants.EXTRA_NAME,
				pIntent.getStringExtra(AutocallConstants.EXTRA_NAME));
		dialogActivity.putExtra(AutocallConstants.EXTRA_NUMBER,
				pIntent.getStringExtra(AutocallConstants.EXTRA_NUMBER));
		// Marks the screen as a simulation only, unlike PhoneCallReceiver, which passes true.
		dialogActivity.putExtra(AutocallConstants.EXTRA_REAL_CALL_BOOL, false);
		dialogActivity.putExtra(AutocallConstants.EXTRA_CLOSE_TASK, true);

		// A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is required.
		// NO_HISTORY keeps the call screen off the back stack once it is left.
		dialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		dialogActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
		dialogActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(dialogActivity);
	}
}
