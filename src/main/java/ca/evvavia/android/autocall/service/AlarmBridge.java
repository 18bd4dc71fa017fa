/*
 * Maps each scheduled-call row to one wake-up alarm, keyed by the row id used as the PendingIntent
 * request code. registerCall and cancelCall both choose the broadcast target from the call type:
 * PhoneCallReceiver for real calls and AutocallSimulateReceiver for fake ones. The extras set in
 * registerCall (id, days, call time, name, number) are what those receivers read back to
 * reschedule or disable the row and to show the caller.
 */
package ca.evvavia.android.autocall.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ca.evvavia.android.autocall.AutocallConstants;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;

//The purpose of this class is to manage all AlarmManager transactions so registering calls will be transparent to the application
public class AlarmBridge {
	public final static String LOG_TAG = "AlarmBridge";
	
	AlarmManager alarmManager = null;
	Context mContext = null;
	
	public AlarmBridge(Context context) {
		mContext = context;
		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Returns false without scheduling when type is neither known value; otherwise it always
	 * returns true.
	 */
	public boolean registerCall(long _id, int type, long callTime, String name, String number, int days) {
		
		boolean isRegistered = false;
		
		Intent intent;
		
		if(type == AutocallSQLiteHelper.TYPE_REAL_CALL) {
			intent = new Intent(mContext, PhoneCallReceiver.class);
		} else if (type == AutocallSQLiteHelper.TYPE_FAKE_CALL) {
			intent = new Intent(mContext, AutocallSimulateReceiver.class);
		} else {
			return isRegistered;
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
		intent.putExtra(AutocallConstants.EXTRA_NAME, name);
		intent.putExtra(AutocallConstants.EXTRA_NUMBER, number);
		intent.putExtra(AutocallSQLiteHelper._ID, _id);
		intent.putExtra(AutocallSQLiteHelper.DAYS, days);
		intent.putExtra(AutocallSQLiteHelper.CALL_TIME, callTime);
		
		// The request code is _id cast to int. FLAG_CANCEL_CURRENT replaces an earlier pending
		// intent for the same id and receiver, so registering a row again carries the new extras.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, (int) _id, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		// RTC_WAKEUP reads callTime as wall-clock milliseconds since the epoch and wakes the
		// device when it comes.
		alarmManager.set(AlarmManager.RTC_WAKEUP, callTime, pending);
		isRegistered = true;
		
		return isRegistered;
	}
	/**
	 * Cancels alarm. Theoretically should not fail.
	 * @param _id
	 * @param type
	 * @return cancelled
	 */
	public boolean cancelCall(long _id, int type) {
		
		boolean isCancelled = false;
		Intent intent;
		
		// The receiver is chosen exactly as in registerCall, and an unknown type returns false.
		if(type == AutocallSQLiteHelper.TYPE_REAL_CALL) {
			intent = new Intent(mContext, PhoneCallReceiver.class);
		} else if (type == AutocallSQLiteHelper.TYPE_FAKE_CALL) {
			intent = new Intent(mContext, AutocallSimulateReceiver.class);
		} else {
			return isCancelled;
		}
		
		// Extras are left off here because they play no part in PendingIntent matching; only the
		// receiver and the request code identify the alarm.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, (int) _id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(pending);
		
		isCancelled = true;
		return isCancelled;
	}
}
