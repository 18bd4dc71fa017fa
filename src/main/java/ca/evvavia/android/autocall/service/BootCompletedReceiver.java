/*
 * After boot, arms an alarm again for each enabled scheduled call whose time is still in the
 * future. onReceive queries those rows through the content provider and passes the cursor to
 * reregisterCalls. reregisterCalls cancels any alarm for each row and registers it at the time
 * given by AutocallUtils.getNextCallTime. mContext and alarmBridge are set on each broadcast
 * before reregisterCalls uses them.
 */
package ca.evvavia.android.autocall.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.autocall.content.AutocallUtils;

public class BootCompletedReceiver extends BroadcastReceiver {

	public static final String LOG_TAG = "BootCompletedReceiver";

	Context mContext = null;
	AlarmBridge alarmBridge = null;

	@Override
	public void onReceive(Context context, Intent pIntent) {
		
		Log.d(LOG_TAG, "Boot notification received");
		mContext = context;
		alarmBridge = new AlarmBridge(mContext);
		// Any other action only creates the bridge and does nothing more.
		if(pIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
			// With the time at 1000 ms this reads "call_time > 1000 AND enabled = '1'", so past
			// calls and rows stored with time -1 never match.
			String where = AutocallSQLiteHelper.CALL_TIME + " > "
					+ String.valueOf(System.currentTimeMillis()) + " AND "
					+ AutocallSQLiteHelper.ENABLED + " = '1'";
			// reregisterCalls looks up _id, call_time, dialog_id, days, enabled, number and name
			// by name, so the provider must return those columns for this empty projection.
			String[] projection = {};
			ContentResolver contentResolver = context.getContentResolver();
			Cursor pendingCalls = contentResolver.query(uri, projection, where,
					null, null);
			Log.d(LOG_TAG, "Got " + pendingCalls.getCount() + " calls to register");
			reregisterCalls(pendingCalls);
			pendingCalls.close();
		}
	}

	/**
	 * AlarmManager alarms are cleared on reboot, so each pending call is set again. One-shot calls
	 * (days 0) keep their time, and repeating ones move to their next matching day through
	 * getNextCallTime.
	 */
	private void reregisterCalls(Cursor cursor) {

		// On an empty cursor isAfterLast is true, so the loop body never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long _id = cursor.getLong(cursor
					.getColumnIndex(AutocallSQLiteHelper._ID));
			long callTime = cursor.getLong(cursor
					.getColumnIndex(AutocallSQLiteHelper.CALL_TIME));
			int type = cursor.getInt(cursor
					.getColumnIndex(AutocallSQLiteHelper.TYPE));
			int days = cursor.getInt(cursor
					.getColumnIndex(AutocallSQLiteHelper.DAYS));
			boolean enabled = cursor.getInt(cursor
					.getColumnIndex(AutocallSQLiteHelper.ENABLED)) != 0;
			String number = cursor.getString(cursor
					.getColumnIndex(AutocallSQLiteHelper.NUMBER));
			String name = cursor.getString(cursor
					.getColumnIndex(AutocallSQLiteHelper.NAME));
			
			long currentTime = System.currentTimeMillis();			
			// Time can pass between the query and this row, so the check is repeated here.
			if(currentTime >= callTime) { // Only future calls are re-registered
				cursor.moveToNext();
				continue;
			}
			// Cancelling alarm
			alarmBridge.cancelCall(_id, type);
			
			// Enabled calls, one-shot or repeating, are registered again
			if(callTime != -1 && enabled) {
				// Get next call time.
				long newCallTime = AutocallUtils.getNextCallTime(callTime, days);

				// Register call.
				alarmBridge.registerCall(_id, type,
						newCallTime, name, number, days);
			}
			
			// Both paths must advance the cursor: the skip branch moves it itself before continue,
			// and this line covers every other row.
			cursor.moveToNext();
		}
	}
}
