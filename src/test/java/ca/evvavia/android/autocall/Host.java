package ca.evvavia.android.autocall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** What the tests need of the host: install-time permissions, and time for background work. */
public class Host {

	/**
	 * Grants the manifest's permissions, as an install does, and creates the manifest's providers,
	 * as the start of the app's process does.
	 */
	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		for (ProviderInfo provider : info.providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		}
	}

	/** Lets loaders and query handlers finish on their threads, then runs what they posted back. */
	public static void settle() {
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
				"THREAD_POOL_EXECUTOR");
		for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
			boolean idle = loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()
					&& (queries == null || shadowOf(queries).isIdle()) && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Adds a call an hour ahead, as the editor does. */
	public static long addCall(String name, int type, int days, boolean enabled) {
		long now = System.currentTimeMillis();
		return new AutocallController(RuntimeEnvironment.getApplication()).addCall(null, name, "555-01" + name.length(), now,
				now + 3600000, type, name + " label", false, days, enabled);
	}

	/** The editor that the calls screen shows in its root layout. */
	public static ScheduleCallFragment editor(FragmentActivity activity) {
		return (ScheduleCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
	}

	/** The stored row of the given call. */
	public static ContentValues row(long id) {
		Cursor cursor = calls();
		ContentValues values = null;
		while (cursor.moveToNext()) {
			if (cursor.getLong(0) == id) {
				values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
			}
		}
		cursor.close();
		return values;
	}

	/** The alarms set for the given call. */
	public static List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms(long id) {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == id)
				scheduled.add(alarm);
		}
		return scheduled;
	}

	/** The receivers that alarms of the given call are set for. */
	public static List<String> alarms(long id) {
		List<String> receivers = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduledAlarms(id))
			receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", ""));
		return receivers;
	}

	/** The stored calls, in insertion order. */
	public static Cursor calls() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getContentResolver().query(AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS),
				null, null, null, "_id");
	}

	/** The text of the given view in each row of the list. */
	public static List<String> column(ListView list, int viewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
		}
		return texts;
	}
}
