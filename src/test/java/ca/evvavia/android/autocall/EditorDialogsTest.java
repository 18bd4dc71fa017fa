/*
 * Opens an empty editor from the calls list's add action, then works its time, label, type and
 * repeat dialogs and checks the text each one leaves in the editor. Time and label are also
 * checked after a rotation, where activity, editor and dialog are rebuilt. Contacts are inserted
 * into a provider under the contacts authority, to check the name and number dropdowns and the
 * contact picker result.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.contacts.PhoneContactsProvider;

/** The editor's dialogs, and the caller taken from the contacts. */
@RunWith(RobolectricTestRunner.class)
public class EditorDialogsTest {

	private ActivityController<CallsActivity> controller;
	private CallsActivity activity;
	private ScheduleCallFragment editor;

	@Before
	public void openEditor() throws Exception {
		Host.install();
		// Contact queries go to PhoneContactsProvider under the contacts authority, so tests can
		// insert their own contacts.
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
		controller = Robolectric.buildActivity(CallsActivity.class).setup();
		activity = controller.get();
		Host.settle();
		// The add action puts an empty editor in the root layout.
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Host.settle();
		editor = Host.editor(activity);
	}

	/** Rotates the screen: the activity, the editor and the open dialog are built anew. */
	private AlertDialog rotate() {
		activity = controller.recreate().get();
		Host.settle();
		editor = Host.editor(activity);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private AlertDialog open(int areaId) {
		editor.getView().findViewById(areaId).performClick();
		Host.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/**
	 * Clicks the given rows of the repeat dialog and confirms. Each call starts from the days the
	 * last one left checked, so a row clicked again is unchecked.
	 */
	private String repeat(int... rows) {
		AlertDialog dialog = open(R.id.areaRepeat);
		for (int row : rows)
			dialog.getListView().performItemClick(null, row, row);
		ok(dialog);
		return editor.repeatTv.getText().toString();
	}

	@Test
	public void dialogsSetWhatTheEditorShows() {
		AlertDialog time = open(R.id.areaTime);
		TimePicker picker = (TimePicker) time.findViewById(R.id.timePicker);
		// The picker is set directly; the editor shows the time only after OK.
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		ok(time);
		assertEquals("7:30 AM", editor.timeTv.getText().toString());

		AlertDialog label = open(R.id.areaLabel);
		((EditText) ((ViewGroup) label.findViewById(android.R.id.custom)).getChildAt(0)).setText("Gym");
		ok(label);
		assertEquals("Gym", editor.labelTv.getText().toString());

		AlertDialog type = open(R.id.areaType);
		// Type row 1 is the real phone call.
		type.getListView().performItemClick(null, 1, 1);
		ok(type);
		assertEquals("Real phone call", editor.callTypeTv.getText().toString());

		// Row 1 alone gives Mondays and adding row 3 gives Mon, Wed. The remaining five rows make
		// all seven, Everyday, and clicking all seven again clears them, Never.
		assertEquals("Mondays", repeat(1));
		assertEquals("Mon, Wed", repeat(3));
		assertEquals("Everyday", repeat(0, 2, 4, 5, 6));
		assertEquals("Never", repeat(0, 1, 2, 3, 4, 5, 6));
	}

	@Test
	public void timeAndLabelDialogsSetTheEditorAfterRotation() {
		open(R.id.areaTime);
		// Each dialog is rotated while open, then answered, so the rebuilt dialog must reach the
		// rebuilt editor.
		AlertDialog time = rotate();
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(7);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentMinute(30);
		ok(time);
		assertEquals("7:30 AM", editor.timeTv.getText().toString());

		open(R.id.areaLabel);
		AlertDialog label = rotate();
		((EditText) ((ViewGroup) label.findViewById(android.R.id.custom)).getChildAt(0)).setText("Gym");
		ok(label);
		assertEquals("Gym", editor.labelTv.getText().toString());
	}

	private long contact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		// The new contact's id is the last path segment of the URI the insert returns.
		return Long.parseLong(activity.getContentResolver().insert(Phone.CONTENT_URI, values).getLastPathSegment());
	}

	/** The dropdown rows the adapter offers for what was typed, as a person sees them. */
	private String offered(CursorAdapter adapter, String typed) {
		// Runs the filter query on the calling thread and binds each row as the dropdown would,
		// ending each row's text with a semicolon.
		Cursor cursor = adapter.runQueryOnBackgroundThread(typed);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			TextView row = (TextView) adapter.newView(activity, cursor, null);
			adapter.bindView(row, activity, cursor);
			rows.append(row.getText()).append(';');
		}
		return rows.toString();
	}

	@Test
	public void callerComesFromTheContacts() {
		contact("Bob", "555-2222");
		contact("alice", "555-1111");
		long alan = contact("Alan", "555-3333");

		// Name matching on al finds Alan and alice, whatever their case, in that order. Number
		// matching on 555-2 finds only Bob.
		assertEquals("Alan <555-3333>;alice <555-1111>;", offered((CursorAdapter) editor.nameTv.getAdapter(), "al"));
		assertEquals("Bob <555-2222>;", offered((CursorAdapter) editor.numberTv.getAdapter(), "555-2"));

		TextView picked = new TextView(activity);
		picked.setText("alice <555-1111>");
		// Picking a suggestion splits its name <number> text into the two fields.
		editor.nameTv.getOnItemClickListener().onItemClick(null, picked, 1, 2);
		assertEquals("alice", editor.nameTv.getText().toString());
		assertEquals("555-1111", editor.numberTv.getText().toString());

		editor.getView().findViewById(R.id.button_select_contact).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact comes back as the Phone URI of Alan's row, and the editor fills name
		// and number from it once settled.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(alan))));
		Host.settle();
		assertEquals("Alan", editor.nameTv.getText().toString());
		assertEquals("555-3333", editor.numberTv.getText().toString());
	}
}
