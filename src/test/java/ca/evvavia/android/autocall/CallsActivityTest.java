/*
 * Opens the calls list against freshly installed providers and reads each row's views back through
 * Host.column. It checks the first-run sample call, and how added calls are sorted and shown.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** The calls list. */
@RunWith(RobolectricTestRunner.class)
public class CallsActivityTest {

	@Before
	public void install() throws Exception {
		Host.install();
	}

	/**
	 * Builds a new activity on each call, so calling it twice shows what a second launch finds in
	 * the same stored data.
	 */
	private ListView open() {
		CallsActivity activity = Robolectric.buildActivity(CallsActivity.class).setup().get();
		Host.settle();
		return (ListView) activity.findViewById(android.R.id.list);
	}

	@Test
	public void firstRunShowsTheDisabledSampleCallOnce() {
		ListView list = open();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(Arrays.asList("Sample Contact"), Host.column(list, R.id.tv_name));
		assertEquals(Arrays.asList("1-555-555-0100"), Host.column(list, R.id.tv_number));
		assertEquals(Arrays.asList("Wake Up Call:"), Host.column(list, R.id.tvLabel));
		// The sample call repeats on no day, and its days view stays empty instead of reading
		// Never.
		assertEquals(Arrays.asList(""), Host.column(list, R.id.tvDays));
		// The sample call is stored disabled, so its switch is off.
		assertFalse(((CompoundButton) row.findViewById(R.id.toggleSwitch)).isChecked());
		assertEquals(R.drawable.ic_call_incoming_holo_dark,
				shadowOf(((ImageView) row.findViewById(R.id.call_type_image)).getDrawable()).getCreatedFromResId());

		// A second launch still finds one row, so the sample is not added again.
		assertEquals(1, open().getAdapter().getCount());
	}

	@Test
	public void rowsAreSortedByNameAndShowTheirOwnValues() {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 19);
		time.set(Calendar.MINUTE, 5);
		AutocallController controller = new AutocallController(RuntimeEnvironment.getApplication());
		// Arguments follow Host.addCall: name, number, two times, type, label, a flag, day mask
		// and enabled. Zed has type 1, no label and no days. Alice has type 0, label Work and mask
		// 4, which is 1 << MONDAY.
		controller.addCall(null, "Zed", "222", 0, time.getTimeInMillis(), 1, "", false, 0, false);
		controller.addCall(null, "Alice", "111", 0, time.getTimeInMillis(), 0, "Work", false, 4, false);

		ListView list = open();
		// Rows sort by name, so the sample call lands between the two added ones.
		assertEquals(Arrays.asList("Alice", "Sample Contact", "Zed"), Host.column(list, R.id.tv_name));
		assertEquals("111", Host.column(list, R.id.tv_number).get(0));
		assertEquals("Work:", Host.column(list, R.id.tvLabel).get(0));
		// Zed's empty label leaves the label view empty, with no colon.
		assertEquals("", Host.column(list, R.id.tvLabel).get(2));
		assertEquals("Mondays", Host.column(list, R.id.tvDays).get(0));
		// The time shows in the h:mm a pattern of the default locale.
		assertEquals(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(time.getTime()),
				Host.column(list, R.id.tv_time).get(2));
		// Zed's type 1 shows the outgoing icon, where the sample showed the incoming one.
		View zed = list.getAdapter().getView(2, null, list);
		assertEquals(R.drawable.ic_call_outgoing_holo_dark,
				shadowOf(((ImageView) zed.findViewById(R.id.call_type_image)).getDrawable()).getCreatedFromResId());
	}
}
