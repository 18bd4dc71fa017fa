/*
 * Launches the incoming-call screen with a caller in its intent extras and a saved ringtone the
 * shadow player can play. It checks the default layout and its ringing and vibration, and the
 * settings that change them. It also checks answering and declining by moving a button, and that a
 * timeout with a real call dials the number.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The incoming call screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSimulateTest {

	/**
	 * Its length is given to the MediaPlayer shadow below so that it can play.
	 */
	private static final String RINGTONE = "file:///ringtones/ring.ogg";

	@Before
	public void setUp() throws Exception {
		Host.install();
		// The device's default ringtone is silent, as Robolectric has none: the saved one plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RINGTONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Saved under the ringtone key, which is where the screen reads it.
		settings().putString("ringtone", RINGTONE).commit();
	}

	private android.content.SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * extra_real_call chooses whether answering dials a real call instead of showing the in-call
	 * screen.
	 */
	private IncomingSimulate ring(boolean realCall) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingSimulate.class)
				.putExtra("extra_name", "Alice").putExtra("extra_number", "555-0111").putExtra("extra_real_call", realCall);
		return Robolectric.buildActivity(IncomingSimulate.class, intent).setup().get();
	}

	/**
	 * One move event at the given x, then the main looper runs whatever the move posted.
	 */
	private void drag(IncomingSimulate screen, int buttonId, float x) {
		View button = screen.findViewById(buttonId);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void ringsAndAnswersByDragging() {
		IncomingSimulate screen = ring(false);
		assertEquals("Alice", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
		assertEquals("555-0111", ((TextView) screen.findViewById(R.id.caller_number)).getText().toString());
		// The default layout has no answer image; the ics setting below adds one.
		assertNull(screen.findViewById(R.id.answer_image));
		assertTrue(vibrating());
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "ringtonePlayer")).isPlaying());

		// Moving the answer button to x 10000 answers: the in-call screen starts with the caller's
		// extras and this screen closes.
		drag(screen, R.id.answer_button, 10000);
		Intent inCall = shadowOf(screen).getNextStartedActivity();
		assertEquals(InCallScreen.class.getName(), inCall.getComponent().getClassName());
		assertEquals("Alice", inCall.getStringExtra("extra_name"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void settingsChooseTheLayoutAndSilenceIt() {
		// The ics layout, with vibration and ring both turned off.
		settings().putString("incoming_screen", "ics").putBoolean("should_vibrate", false).putBoolean("should_ring", false).commit();
		IncomingSimulate screen = ring(false);
		assertNotNull(screen.findViewById(R.id.answer_image));
		assertFalse(vibrating());
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(screen, "ringtonePlayer")).isPlaying());
	}

	@Test
	public void declineByDraggingClosesWithoutAnswer() {
		IncomingSimulate screen = ring(false);
		// Moving the decline button to x 0 closes the screen and starts nothing.
		drag(screen, R.id.decline_button, 0);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void realCallIsDialledWhenTheTimeoutAnswers() {
		// With a timeout of 5 seconds, nothing has started after 4 seconds. At 5 seconds the real
		// call is dialled to tel: plus the number.
		settings().putString("timeout", "5").commit();
		IncomingSimulate screen = ring(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(screen).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:555-0111", dial.getDataString());
		assertTrue(screen.isFinishing());
	}
}
