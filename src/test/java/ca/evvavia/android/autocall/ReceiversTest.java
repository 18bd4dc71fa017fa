/*
 * Drives the alarm path from start to end. Calls are added through Host, their scheduled alarms
 * are fired through the shadow of AlarmManager, and each test reads back the started activity, the
 * stored row of each call and the receivers its alarms now target. The cases are a one-shot fake
 * call, a repeating call moved on by a day, a real call with and without the incoming screen, and
 * a boot broadcast that sets alarms again. setUp calls Host.install before it fetches the
 * application and its alarm shadow.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import ca.evvavia.android.autocall.service.AlarmBridge;

/** Alarms firing fake and real calls, and alarms set again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private Application app;
	/**
	 * Shadow of the application's AlarmManager, used to fire the alarms of one call.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm of the given call, as AlarmManager does at its time. */
	private Intent fire(long id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : Host.scheduledAlarms(id))
			alarms.fireAlarm(alarm);
		// The started activity is read only after Host.settle. When the id has no alarms, nothing
		// is fired.
		Host.settle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void fakeCallDisablesAOneShotCallAndOpensTheIncomingScreen() {
		long alice = Host.addCall("Alice", 0, 0, true);
		long zed = Host.addCall("Zed", 0, 0, true);
		Intent incoming = fire(alice);
		// Masking with 0xffff keeps only the wake-lock level bits and drops flags such as
		// ACQUIRE_CAUSES_WAKEUP that are OR-ed into mFlags, so only the level is compared with
		// FULL_WAKE_LOCK.
		assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags") & 0xffff);
		assertEquals(IncomingSimulate.class.getName(), incoming.getComponent().getClassName());
		assertEquals("Alice", incoming.getStringExtra("extra_name"));
		assertEquals("555-015", incoming.getStringExtra("extra_number"));
		assertEquals(false, incoming.getBooleanExtra("extra_real_call", true));
		// Only the fired one-shot call is disabled; Zed stays enabled and its alarm still targets
		// AutocallSimulateReceiver.
		assertEquals(0, (int) Host.row(alice).getAsInteger("enabled"));
		assertEquals(1, (int) Host.row(zed).getAsInteger("enabled"));
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(zed));
	}

	@Test
	public void repeatingCallMovesToItsNextDay() {
		long zed = Host.addCall("Zed", 0, AutocallConstants.DAYS_ALL, true);
		long alice = Host.addCall("Alice", 0, 0, true);
		// due is now rounded down to the whole minute, less one minute: at 10:30:45 it is
		// 10:29:00, so the registered alarm is already past due.
		long due = System.currentTimeMillis() / 60000 * 60000 - 60000;
		new AlarmBridge(app).registerCall(zed, 0, due, "Zed", "555-013", AutocallConstants.DAYS_ALL);
		assertEquals("Zed", fire(zed).getStringExtra("extra_name"));
		// The next call_time must fall within 3,600,000 ms (one hour) either way of due plus
		// 86,400,000 ms (one day).
		assertEquals(due + 24 * 3600000L, (long) Host.row(zed).getAsLong("call_time"), 3600000L);
		assertEquals(1, (int) Host.row(zed).getAsInteger("enabled"));
		// A repeating call stays enabled and gets a fresh fake-call alarm, and the other call is
		// left alone.
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(zed));
		assertEquals(1, (int) Host.row(alice).getAsInteger("enabled"));
	}

	@Test
	public void realCallShowsTheIncomingScreenOrDialsAtOnce() {
		long alice = Host.addCall("Alice", 1, 0, true);
		long bob = Host.addCall("Bob", 1, 0, true);
		Intent incoming = fire(alice);
		assertEquals(IncomingSimulate.class.getName(), incoming.getComponent().getClassName());
		assertTrue(incoming.getBooleanExtra("extra_real_call", false));
		assertEquals(0, (int) Host.row(alice).getAsInteger("enabled"));

		// commit writes synchronously, so the next alarm already sees show_simulation turned off
		// and dials straight away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_simulation", false).commit();
		Intent dial = fire(bob);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:555-013", dial.getDataString());
		assertEquals(0, (int) Host.row(bob).getAsInteger("enabled"));
	}

	@Test
	public void bootSetsEveryEnabledCallAgain() {
		long alice = Host.addCall("Alice", 0, 0, true);
		long zed = Host.addCall("Zed", 1, AutocallConstants.DAYS_ALL, true);
		long bob = Host.addCall("Bob", 0, 0, false);
		// Every alarm set so far is cancelled through the real AlarmManager, so any alarm found
		// afterwards was set by the boot broadcast.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		// Only enabled calls get alarms again: Zed, added with 1 as its second argument, targets
		// PhoneCallReceiver, Alice with 0 targets AutocallSimulateReceiver, and disabled Bob gets
		// none.
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(alice));
		assertEquals(Arrays.asList("PhoneCallReceiver"), Host.alarms(zed));
		assertEquals(Collections.emptyList(), Host.alarms(bob));
	}
}
