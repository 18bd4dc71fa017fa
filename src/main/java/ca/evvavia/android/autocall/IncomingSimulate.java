/*
 * Shows a simulated incoming-call screen that rings, vibrates and wakes the device over the lock
 * screen until the call is answered, declined or the timeout fires. onCreate picks a layout from
 * preferences, takes the caller name and number from intent extras or saved defaults, and wires
 * touch gestures on the answer and decline buttons to answerCall and declineCall. onStart starts
 * the alerts and schedules the auto-answer. onStop undoes them and releases the wake lock, window
 * flags and keyguard that onCreate, onAttachedToWindow and onRestart acquire. Answering either
 * dials the number for real or opens InCallScreen, depending on an intent extra.
 */
package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.evvavia.android.cilibs.WakeLockManager;

import java.io.IOException;
import java.util.Locale;

public class IncomingSimulate extends ActionBarActivity {
	public static final String LOG_TAG = "IncomingSimulate";
	
	/**
	 * Both defaults are overwritten from preferences on every onStart.
	 */
	private boolean shouldVibrate = true;
	private boolean shouldPlayRingtone = true;

	private SharedPreferences prefs = null;
	/**
	 * Taken from the real-call extra; when true, answerCall dials the number with ACTION_CALL
	 * instead of showing InCallScreen.
	 */
	private boolean makeCall = false;
	/**
	 * Passed to moveTaskToBack on decline and forwarded to InCallScreen on answer.
	 */
	private boolean closeTask = false;
	
	/**
	 * Created in onStart to post the auto-answer; it stays null until then, which cancelCallback
	 * checks for.
	 */
	Handler handler = null;
	/**
	 * True while this activity has not disabled the keyguard; disableKeyGuard and reenableKeyguard
	 * flip it so each disable is matched by at most one reenable, and keyguardLock is set whenever
	 * it is false.
	 */
	private boolean isLocked = true;
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private Vibrator vibrator = null;
	private MediaPlayer ringtonePlayer = null;
	
	
	/**
	 * Set by the first answerCall so later move events or the timeout cannot start a second
	 * screen; reset on restart.
	 */
	private boolean callMade = false;
	
	private String callerName = null;
	private String callerNumber = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "Simulate activity created");
		super.onCreate(savedInstanceState);

		// The wake lock is held from here until onStop releases it.
		this.wakeLockAcquire();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		// Any unrecognised layout value falls through to the default layout below.
		String layout = prefs.getString(AutocallConstants.KEY_INCOMING_SCREEN, "default");
		if (layout.equals("default")) {
			setContentView(R.layout.incoming_default);
		} else if (layout.equals("samsung")) {
			setContentView(R.layout.incoming_samsung);
		} else if (layout.equals("sony")) {
			setContentView(R.layout.incoming_sony);
		} else if (layout.equals("ics")) {
			setContentView(R.layout.incoming_ics);
		} else if (layout.equals("htc")) {
			setContentView(R.layout.incoming_htc);
		} else {
			setContentView(R.layout.incoming_default);
		}
		
		// Volume keys now adjust the alarm stream, the same stream the ringtone plays on.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		// Captured once; every drag threshold below is a fraction of this width.
		final int windowWidth = getWindowManager().getDefaultDisplay().getWidth();	
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		ringtonePlayer = new MediaPlayer();
		ringtonePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String msg = String.format(Locale.getDefault(), "Player received error. [what=%d] [extra=%d]", what, extra);
				Log.e(LOG_TAG, msg);
				return false;
			}
			
		});
		
		Intent intent = getIntent();
		// Missing extras default to false, so a plain launch simulates the call without dialing.
		makeCall = intent.getBooleanExtra(AutocallConstants.EXTRA_REAL_CALL_BOOL, false);
		closeTask = intent.getBooleanExtra(AutocallConstants.EXTRA_CLOSE_TASK, false);
		
		callMade = false;
		
		// Set the user name
		TextView callingNameTv = ((TextView) findViewById(R.id.caller_name));
		// A missing name extra falls back to the saved default name, and that in turn to the
		// string resource.
		callerName = getIntent().getStringExtra(AutocallConstants.EXTRA_NAME);
		if (callerName == null) {
			String defaultName = getResources().getString(R.string.default_caller);
			callerName = prefs.getString(AutocallConstants.KEY_DEFAULT_NAME, defaultName);
		}
		callingNameTv.setText(callerName);
		
		// Set the phone number
		TextView callingNumberTv = ((TextView) findViewById(R.id.caller_number));
		callerNumber = getIntent().getStringExtra(AutocallConstants.EXTRA_NUMBER);
		if (callerNumber == null) {
			String defaultNumber = getResources().getString(R.string.default_number);
			callerNumber = prefs.getString(AutocallConstants.KEY_DEFAULT_NUMBER, defaultNumber);
		}
		callingNumberTv.setText(callerNumber);
		
		// The answer button needs to be dragged, not just touched
		final ImageButton answerButton = (ImageButton) findViewById(R.id.answer_button);
		// Original left margin, restored when the finger lifts so an unfinished drag snaps back.
		final int answerX = ((RelativeLayout.LayoutParams)answerButton.getLayoutParams()).leftMargin;
		answerButton.setOnTouchListener(new View.OnTouchListener() {
			// For a 1080-pixel wide window this is 1080 - 360 = 720.
			final int maxX = windowWidth - windowWidth/3; 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();  
				boolean answer = false;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					    layoutParams.leftMargin = answerX;
		                v.setLayoutParams(layoutParams);
		                break;
					case MotionEvent.ACTION_MOVE:
						// Raw screen X, so the threshold is measured against the whole display
						// rather than the button.
						int x_cord = (int)event.getRawX(); 
						// Past the threshold the button is pinned there and the call is answered;
						// each further move event calls answerCall again, which callMade turns
						// into a no-op.
						if (x_cord > maxX)
						{
							x_cord = maxX;
							answer = true;
						}
						// Places the button's left edge 25 pixels left of the finger so it follows
						// the drag.
						layoutParams.leftMargin = x_cord - 25;
			            v.setLayoutParams(layoutParams);
			            break;
				}
				if (answer)
					answerCall();
				return true;
			}
		});
		
		// The decline button needs to be dragged, not just touched
		final ImageButton declineButton = (ImageButton) findViewById(R.id.decline_button);
		final int declineX = ((RelativeLayout.LayoutParams)declineButton.getLayoutParams()).rightMargin;
		declineButton.setOnTouchListener(new View.OnTouchListener() {
			// For 1080 pixels this is 360; a finger at X 300 clamps to 360, declines, and sets
			// rightMargin to 1080 - (360 + 25) = 695.
			final int minX = windowWidth/3; 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();  
				boolean decline = false;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					    layoutParams.rightMargin = declineX;
		                v.setLayoutParams(layoutParams);
		                break;
					case MotionEvent.ACTION_MOVE:
						int x_cord = (int)event.getRawX(); 
						if (x_cord <= minX)
						{
							x_cord = minX;
							decline = true;
						}
						// The right margin is measured from the window's right edge, so the
						// button's right side tracks the finger.
						layoutParams.rightMargin = windowWidth - (x_cord + 25);
			            v.setLayoutParams(layoutParams);
			            break;
			      }
				if (decline)
					declineCall();
				return true;
			}
		});
		
		// A view keeps only its last touch listener, so for "ics" this replaces the answer drag
		// above while the decline drag stays.
		if (layout.equals("ics")) {
			answerButton.setOnTouchListener(new View.OnTouchListener() {
				 // A single slider: drag right to answer, left to decline
					ImageView answerImage = ((ImageView) findViewById(R.id.answer_image));
					ImageView declineImage = ((ImageView) findViewById(R.id.decline_image));
					
					// Re-centres the slider with zero margin after release.
					private void resetLayout(View v)
					{
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
						layoutParams.leftMargin = 0;
						v.setLayoutParams(layoutParams);
					}
					// Drops horizontal centring so leftMargin positions the slider; it only edits
					// the params, and the caller's setLayoutParams applies them.
					private void setFloatable(View v)
					{
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams(); 
					    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
					    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
					}
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						ImageView iv = (ImageView)v;
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();  
						
						// For 1080 pixels: minX 154, maxX 926, xOffset 180, so reaching the right
						// edge answers and the left edge declines.
						int minX = windowWidth/7; // Should be dependend on the width of the green button
						int maxX = windowWidth - minX;
						int xOffset = windowWidth/6;
						
						boolean answer = false;
						boolean decline = false;
						
						int x_cord = (int)event.getRawX();
						
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								// Pressing shows the pressed icon and both target images, and
								// moves the slider under the finger.
								iv.setImageResource(R.drawable.ic_lockscreen_lock_pressed);
								setFloatable(v);
								answerImage.setVisibility(View.VISIBLE);
								declineImage.setVisibility(View.VISIBLE);
								
								layoutParams.leftMargin = x_cord - xOffset;
					            v.setLayoutParams(layoutParams);
						        break;
							case MotionEvent.ACTION_UP:
								iv.setImageResource(R.drawable.answer_button_ics);
								answerImage.setVisibility(View.INVISIBLE);
								declineImage.setVisibility(View.INVISIBLE);
								
								resetLayout(v);
			                
				                break;
							case MotionEvent.ACTION_MOVE:
								
								// The slider is clamped between minX and maxX, and touching either
								// bound sets the matching action flag.
								if (x_cord > maxX)
								{
									x_cord = maxX;
									answer = true;
								}
								if (x_cord < minX)
								{
									x_cord = minX;
									decline = true;
								}
								layoutParams.leftMargin = x_cord - xOffset;
					            v.setLayoutParams(layoutParams);
					            break;

					    }
						if (answer)
							answerCall();
						else if (decline)
							declineCall();
						return true;
					}
			 });
		} else if (layout.equals("htc")) {
			// Here both buttons act on any touch event, including the initial press, with no drag
			// needed.
			answerButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					answerCall();
					return true;
				}
			});
			declineButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					declineCall();
					return true;
				}
			});
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		callMade = false;
		// onStop released these, and onCreate and onAttachedToWindow do not run again.
		wakeLockAcquire();
		setWindowFlags();
		disableKeyGuard();
		Log.d(LOG_TAG, "Activity restarting");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "Incoming Simulate resuming");
	}
	
	@Override
	public void onStart()
	{	
		super.onStart();
		
		// Re-read on each start, so preference changes apply when the screen is shown again.
		shouldVibrate = prefs.getBoolean(AutocallConstants.KEY_SHOULD_VIBRATE_BOOL, true);
		// Pattern {2000, 1000, 1000} with repeat index 0: wait 2 s, vibrate 1 s, pause 1 s, then
		// loop from the start until cancelVibrate.
		if (shouldVibrate)
			vibrate(2000, 1000, 1000, 0);

		shouldPlayRingtone = prefs.getBoolean(AutocallConstants.KEY_SHOULD_RING_BOOL, true);
		if (shouldPlayRingtone) {
			// A failure to prepare or play the ringtone is logged and the screen carries on
			// without sound.
			try {
				playRingtone();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, e.getMessage());
			}
		} else {
			Log.i(LOG_TAG, "Not playing ringtone");
		}
		

		// The timeout is stored as a string of seconds, "60" by default, giving 60000 ms; a
		// non-numeric value makes parseInt throw.
		int seconds = Integer.parseInt(prefs.getString(AutocallConstants.KEY_TIMEOUT, "60"));
		long timeout = seconds * 1000;

		// A new handler on each start; onStop removes the pending autoAnswer so a stopped screen
		// does not answer later.
		handler = new Handler();
		handler.postDelayed(autoAnswer, timeout);
	}

	/** 
	 * Sets the window flags and disables the keyguard once attached to the window
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setWindowFlags();
		disableKeyGuard();
	}	
	
	/**
	 * Posted by onStart; answers exactly as a completed drag on the answer button would.
	 */
	Runnable autoAnswer = new Runnable() {
		public void run()
		{
			answerCall();
		}
	};

	@Override
	public void onPause()
	{
	
		super.onPause();
		Log.i(LOG_TAG, "Activity Pausing");
	}
	
	@Override
	public void onStop()
	{
		// Undoes what onStart and onRestart set up, so a screen sent to the background stops
		// ringing and lets the device lock again.
		cancelVibrate();
		stopRingtone();
		cancelCallback();
		
		clearWindowFlags();
		reenableKeyguard();
		wakeLockRelease();
		super.onStop();
		Log.i(LOG_TAG, "Activity Stopping");
	}
	
	@Override
	public void onDestroy()
	{
		// The player is built once in onCreate and reused across restarts, so it is released only
		// here.
		ringtonePlayer.release();
		super.onDestroy();
	}
	
	private void wakeLockAcquire()
	{
		// wakeLockRelease passes the same flags and name, and the two calls must stay in step.
		WakeLockManager.acquireLock(this
					, PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
			  		  PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
			  		  , AutocallConstants.WAKE_LOCK_NAME );
	}
	
	private void wakeLockRelease()
	{
		WakeLockManager.releaseLock(this
				, PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
		  		  PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
		  		  , AutocallConstants.WAKE_LOCK_NAME );
	}
	
    private void vibrate(long delay, long vibrate, long pause, int repeat)
    {
    	// The vibrator reads the pattern as an initial delay, then alternating on and off
    	// durations; repeat is the index to loop back to, or -1 to play once.
    	long pattern[] = {delay, vibrate, pause};
    	vibrator.vibrate(pattern, repeat);
    }
    
    private void cancelVibrate() {
    	vibrator.cancel();
    }
    
	private void stopRingtone() {
		// An idle player is left alone; playRingtone resets it before each new start.
		if ((ringtonePlayer != null) && (ringtonePlayer.isPlaying())) {
			ringtonePlayer.stop();
		}
	}

	private void playRingtone()
	throws IllegalArgumentException,
	SecurityException,
	IllegalStateException,
	IOException
	{
		// reset returns the player to idle so setDataSource can be called again after an earlier
		// stop.
		ringtonePlayer.reset();
		// Uses the saved ringtone URI, falling back to the system default ringtone URI as a
		// string.
		ringtonePlayer.setDataSource(prefs.getString(AutocallConstants.KEY_RINGTONE, String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE))));
		ringtonePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		ringtonePlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		// Looping playback continues until stopRingtone runs in onStop.
		ringtonePlayer.setLooping(true);
		ringtonePlayer.prepare();
		ringtonePlayer.start();
		Log.i(LOG_TAG, "Ringtone started");
	}
	
	/**
	 * Both the drag listeners and the timeout call this; synchronized together with callMade let
	 * only the first caller launch anything.
	 */
	private synchronized void answerCall() {
		if (!callMade) {
			Intent intent = null;
			
			if (makeCall)
			{
				Uri number = Uri.parse("tel:" + callerNumber);
				intent = new Intent(Intent.ACTION_CALL, number);
			}
			else
			{
				intent = new Intent(this, InCallScreen.class);
				intent.putExtra(AutocallConstants.EXTRA_NAME, callerName);
				intent.putExtra(AutocallConstants.EXTRA_NUMBER, callerNumber);
				intent.putExtra(AutocallConstants.EXTRA_CLOSE_TASK, closeTask);
			}
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (!callMade) {
				callMade = true;
				// finish after starting the target, so onStop then silences the alerts and
				// releases the wake lock.
				startActivity(intent);
				finish();
			}
		}
	}
	
	private synchronized void cancelCallback() {
		if (handler != null) {
			handler.removeCallbacks(autoAnswer);
		}
	}

	private synchronized void declineCall()
	{
		// With closeTask false, moveTaskToBack only acts when this activity is the task root;
		// finish runs regardless, and onStop then silences the alerts.
		moveTaskToBack(closeTask);
		finish();
	}
	
	// Disable the keyguard
	@SuppressWarnings("deprecation")
	private void disableKeyGuard()
	{
		Log.d(LOG_TAG, "Disabling keyGuard");
		// The guard means repeated calls from onAttachedToWindow and onRestart create only one
		// keyguard lock at a time.
		if (isLocked) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("Autocall");
			keyguardLock.disableKeyguard();
			isLocked = false;
		}
	}
	
	// Re-enable keyguard. Make sure synchronized
	@SuppressWarnings("deprecation")
	private synchronized void reenableKeyguard()
	{
		Log.d(LOG_TAG, "Enabling keyGuard");
		// Only reenables a lock this activity disabled, so keyguardLock is always set when it is
		// used here.
		if (!isLocked) {
			keyguardLock.reenableKeyguard();
			isLocked = true;
		}
	}
	
	private void setWindowFlags()
	{
		Log.d(LOG_TAG, "Setting Window flags");
		Window win = getWindow();
		// Wakes the screen and keeps it on while the window is showing.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Shows the activity above the lock screen and dismisses a keyguard that is not secure.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	private void clearWindowFlags()
	{
		Log.d(LOG_TAG, "Clearing window flags");
		Window win = getWindow();
		// Cleared in onStop so a hidden window no longer keeps the screen on or shows over the
		// lock.
		win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
}
