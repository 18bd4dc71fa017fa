package ca.evvavia.android.autocall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.RuntimeEnvironment;

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/** What the tests need of the host: install-time permissions, and time for background work. */
public class Host {

	/** Grants the manifest's permissions, as an install does. */
	public static void grantPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Lets loaders and query handlers finish on their threads, then runs what they posted back. */
	public static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
