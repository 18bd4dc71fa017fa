/*
 * Full-screen simulated call screen. Window flags wake the display, keep it on, show it over the
 * lock screen and dismiss the keyguard. The layout is picked from the incoming-screen preference,
 * and any unknown value falls back to the default. The caller name and number come from intent
 * extras, or else from preferences, or else from string resources. A chronometer counts the call
 * time from creation, and the end button sends the task to the back and finishes.
 */
package ca.evvavia.android.autocall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

public class InCallScreen extends ActionBarActivity {
  
  ImageButton endCallButton;
  Chronometer callTimer;
  /**
   * From the close-task extra, false by default, and passed as nonRoot to moveTaskToBack; when
   * false the task only moves back if this activity is its root.
   */
  private boolean closeTask;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    // These four flags are added before setContentView, so the screen turns on and shows over the
    // keyguard.
    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    
    SharedPreferences prefs 
      = PreferenceManager.getDefaultSharedPreferences(this);
    
    String layout = prefs.getString(AutocallConstants.KEY_INCOMING_SCREEN, "default");
    
    closeTask = getIntent().getBooleanExtra(AutocallConstants.EXTRA_CLOSE_TASK, false);
    
    if (layout.equals("default")) {
      setContentView(R.layout.incall_default);
    } else if (layout.equals("sony")) {
      setContentView(R.layout.incall_sony);
    } else if (layout.equals("samsung")) {
        setContentView(R.layout.incall_samsung);
    } else if (layout.equals("ics")) {
        setContentView(R.layout.incall_ics);
    } else if (layout.equals("htc")) {
      setContentView(R.layout.incall_htc);
    } else {
      setContentView(R.layout.incall_default);
    }

    endCallButton = (ImageButton) findViewById(R.id.end_call_button);
    endCallButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        endCall();        
      }
    });
    
    TextView callingNameTv = (TextView) findViewById(R.id.caller_name);
    String callerName = getIntent().getStringExtra(AutocallConstants.EXTRA_NAME);
    // Fallback order: intent extra, then the stored default name, then the default_caller string.
    if (callerName == null) {
        String defaultName = getResources().getString(R.string.default_caller);
        callerName = prefs.getString(AutocallConstants.KEY_DEFAULT_NAME, defaultName);
    }
    callingNameTv.setText(callerName);
    
    TextView callingNumberTv = (TextView) findViewById(R.id.caller_number);
    String callerNumber = getIntent().getStringExtra(AutocallConstants.EXTRA_NUMBER);
    if (callerNumber == null) {
        String defaultNumber = getResources().getString(R.string.default_number);
        callerNumber = prefs.getString(AutocallConstants.KEY_DEFAULT_NUMBER, defaultNumber);
    }
    callingNumberTv.setText(callerNumber);
    
    callTimer = (Chronometer) findViewById(R.id.call_duration);
    
    // The base is set to now, so the timer starts at 00:00.
    callTimer.setBase(SystemClock.elapsedRealtime());
    callTimer.start();
  }
  
  @Override
  public void onStop() {
      // Stopping only halts the display updates; the base is kept.
      callTimer.stop();
      super.onStop();
  }
  
  @Override
  public void onRestart() {
      super.onRestart();
      // Counts on from the same base, so the shown duration covers the time away too.
      callTimer.start();
  }
  
  private void endCall() {
    // The task is sent back first and the activity is then finished.
    moveTaskToBack(closeTask);
    finish();
  }
}
