/*
 * Handles the alarm for a real call. It updates the row the same way the simulate receiver does
 * and may play the notification sound. It then either shows IncomingSimulate or dials at once
 * through ACTION_CALL. Two preferences steer it: the simulation screen (default on) and the beep
 * (default off). A missing caller name or number falls back to a saved preference, then to a
 * string resource.
 */
package ca.evvavia.android.autocall.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import ca.evvavia.android.autocall.AutocallConstants;
import ca.evvavia.android.autocall.AutocallController;
import ca.evvavia.android.autocall.IncomingSimulate;
import ca.evvavia.android.autocall.R;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;

import java.io.IOException;

public class PhoneCallReceiver extends WakefulBroadcastReceiver {
	public static final String LOG_TAG = "PhoneCallReceiver";

	@Override
	public void onReceive(Context context, Intent pIntent) {
		Log.d(LOG_TAG, "Phone call to be simulated");

		AutocallController controller = new AutocallController(context);
		
		long initialTime = pIntent.getLongExtra(
				AutocallSQLiteHelper.CALL_TIME, -1);
		int repeatDays = pIntent.getIntExtra(AutocallSQLiteHelper.DAYS, 0);
		long _id = pIntent.getLongExtra(AutocallSQLiteHelper._ID, -1);

		// Repeating calls with a time get their time updated, and one-shot calls (days 0) are
		// disabled.
		if (initialTime != -1 && repeatDays != 0) {
			controller.updateTime(_id, initialTime);
		} else if(repeatDays == 0){
			controller.updateEnabledSynchronuous(_id, false);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean simulate = prefs.getBoolean(
				AutocallConstants.KEY_SHOW_SIMULATION_BOOL, true);
		boolean beep = prefs.getBoolean(AutocallConstants.KEY_BEEP_BOOL,
				false);

		// An IOException from beep is logged and the call still goes ahead; the other exceptions
		// beep declares are not caught here.
		if (beep) {
			try {
				beep(context);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		String callerName = pIntent
				.getStringExtra(AutocallConstants.EXTRA_NAME);
		String callerNumber = pIntent
				.getStringExtra(AutocallConstants.EXTRA_NUMBER);

		// For example, an empty name extra takes the KEY_DEFAULT_NAME preference, or
		// R.string.default_caller if no preference is saved.
		if (callerName == null || callerName.equals("")) {
			callerName = prefs.getString(
					AutocallConstants.KEY_DEFAULT_NAME, context
							.getResources()
							.getString(R.string.default_caller));
		}

		if (callerNumber == null || callerNumber.equals("")) {
			callerNumber = prefs
					.getString(AutocallConstants.KEY_DEFAULT_NUMBER,
							context.getResources()
									.getString(R.string.default_number));
		}

		// The tel: URI is used only by the direct-dial branch.
		Uri callUri = Uri.parse("tel:" + callerNumber);
		
		Intent dialogActivity;//Dialer or simulation
		if (simulate) {
			dialogActivity = new Intent(context, IncomingSimulate.class);
			dialogActivity.putExtra(AutocallConstants.EXTRA_NAME, callerName);
			dialogActivity.putExtra(AutocallConstants.EXTRA_NUMBER, callerNumber);
			dialogActivity.putExtra(AutocallConstants.EXTRA_REAL_CALL_BOOL, true);	
		} else {
			// ACTION_CALL places the call at once with no confirmation from the user, and it needs
			// the CALL_PHONE permission.
			dialogActivity = new Intent(Intent.ACTION_CALL, callUri);
		}
		// Needed for both branches because the activity is started from a receiver context.
		dialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogActivity);
	}

	/**
	 * Plays the default notification sound once through the notification stream, unless that
	 * stream's volume is zero.
	 */
	public void beep(Context context) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(context, notification);
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// At zero notification volume nothing is played, and the player is released at once.
		if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.setLooping(false);
			// The player frees itself once the beep has played.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			// prepare is synchronous, so the receiver waits until the sound source is ready before
			// playback starts.
			mp.prepare();
			mp.start();
		} else {
			mp.release();
		}
	}
}
