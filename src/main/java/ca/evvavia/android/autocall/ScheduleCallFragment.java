package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.autocall.content.AutocallUtils;
import ca.evvavia.android.cilibs.MathUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScheduleCallFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, DialogCallbacksListener {

	public static final String LOG_TAG = "ScheduleCallFragment";

	public static final String[] PEOPLE_PROJECTION = { "_id", "display_name",
			"has_phone_number" };

	private Activity mActivity;
	private AutocallController controller;

	// prevents the same call from being scheduled twice by repeated "done"
	// presses; reset whenever the call data changes
	private boolean alreadyScheduled = false;

	protected long callTime;

	protected String callerName = null;
	protected String callerNumber = null;
	protected String callLabel = "";
	protected int callType = AutocallSQLiteHelper.TYPE_FAKE_CALL;
	protected int originalType = callType;

	// it's a bitmap, 0 means no repeat
	protected int callRepeatDays = 0;

	protected boolean callShouldRepeat = false;

	/*
	 * the last call enabled/disabled state
	 */
	protected boolean isEnabled = false;

	/*
	 * the call _ID in the database
	 */
	protected long _id = -1;

	private static final int LOADER_ID_CONTACTS = 1111;
	private static final int LOADER_ID_CALLS = 2222;

	private CompoundButton toggleButton = null;

	/**
	 * Handles the cancel and done buttons, either in the action bar or in the
	 * layout.
	 */
	private View.OnClickListener mActionBarListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.button_cancel) {
				// Cancel redraws the views from the current fields before leaving.
				initializeViews(getArguments());
				getFragmentManager().popBackStack();
			} else if (view.getId() == R.id.button_done) {
				// Done saves at most once until a text watcher, dialog callback or contact pick
				// clears the flag. The screen is popped either way.
				if (!alreadyScheduled) {
					alreadyScheduled = true;
					isEnabled = true;
					scheduleEvents();
				}
				getFragmentManager().popBackStack();
			}
		}
	};

	/**
	 * use this not the constructor to create an instance of the fragment with
	 * arguments
	 */
	public static ScheduleCallFragment newInstance(long id, String name,
			String number, long time, int type, String label, boolean repeat,
			int repeatDays, boolean enabled) {

		// These keys must match the ones read in onCreate. ARG_TYPE carries the call type.
		Bundle args = new Bundle();
		args.putLong(AutocallConstants.ARG_ID, id);
		args.putString(AutocallConstants.ARG_NAME, name);
		args.putString(AutocallConstants.ARG_NUMBER, number);
		args.putLong(AutocallConstants.ARG_TIME, time);
		args.putInt(AutocallConstants.ARG_TYPE, type);
		args.putBoolean(AutocallConstants.ARG_REPEAT, repeat);
		args.putInt(AutocallConstants.ARG_DAYS, repeatDays);
		args.putString(AutocallConstants.ARG_LABEL, label);
		args.putBoolean(AutocallConstants.ARG_ENABLED, enabled);

		ScheduleCallFragment frag = new ScheduleCallFragment();
		// onCreate sets isEnabled again from the "enabled" argument.
		frag.isEnabled = enabled;
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Reads the call data from the arguments, or sets up defaults for a new
	 * call when there are none.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = getArguments();

		Log.i(LOG_TAG, "onCreate() args = " + args);

		// With arguments, the fields come from newInstance. Without them, a blank, enabled new
		// call is set up.
		if (args != null) {

			_id = args.getLong(AutocallConstants.ARG_ID);
			callerName = args.getString(AutocallConstants.ARG_NAME);
			callerNumber = args.getString(AutocallConstants.ARG_NUMBER);
			callTime = args.getLong(AutocallConstants.ARG_TIME);

			callType = args.getInt(AutocallConstants.ARG_TYPE);
			callShouldRepeat = args.getBoolean(AutocallConstants.ARG_REPEAT,
					callShouldRepeat);
			callRepeatDays = args.getInt(AutocallConstants.ARG_DAYS,
					callRepeatDays);
			callLabel = args.getString(AutocallConstants.ARG_LABEL);

			isEnabled = args.getBoolean(AutocallConstants.ARG_ENABLED);

		} else {
			// no arguments: start with a blank call

			String blank = getResources().getString(R.string.emptyString);

			_id = -1;
			callerName = blank;
			callerNumber = blank;
			// A new call starts at the current time with the seconds dropped.
			callTime = normalizeTime(System.currentTimeMillis());
			callType = AutocallSQLiteHelper.TYPE_FAKE_CALL;
			callShouldRepeat = false;
			callRepeatDays = 0;
			callLabel = blank;
			isEnabled = true;

		}

		// Snapshot of the type before any edits. scheduleEventForTime passes it to updateCall next
		// to the possibly changed callType.
		originalType = callType;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// From Ice Cream Sandwich on, cancel and done live in a custom action bar view. Below
		// that, the layout's own buttons are wired in onActivityCreated. The host must be an
		// ActionBarActivity for the cast below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// The throwaway LinearLayout only supplies layout params. With attachToRoot false,
			// nothing is added to it.
			View actionBarButtons = inflater.inflate(R.layout.schedule_call_menu,
					new LinearLayout(getActivity()), false);

			View cancelActionView = actionBarButtons
					.findViewById(R.id.button_cancel);
			cancelActionView.setOnClickListener(mActionBarListener);

			View doneActionView = actionBarButtons.findViewById(R.id.button_done);
			doneActionView.setOnClickListener(mActionBarListener);
			ActionBar actionBar = ((ActionBarActivity) getActivity())
					.getSupportActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(actionBarButtons);
		}

		return inflater.inflate(R.layout.schedule_call, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Initializes the views of schedule_call.xml within the containing
	 * {@link Activity}.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		// Created here rather than in onCreate because it needs the attached activity.
		controller = new AutocallController(mActivity);

		View rootView = getView();

		// The view fields are looked up before initializeViews, which writes to them, is called at
		// the end of this method.
		nameTv = (AutoCompleteTextView) rootView.findViewById(R.id.caller_name);
		numberTv = (AutoCompleteTextView) rootView
				.findViewById(R.id.caller_number);

		timeTv = (TextView) rootView.findViewById(R.id.textViewTime);
		labelTv = (TextView) rootView.findViewById(R.id.textViewLabel);

		callTypeTv = (TextView) rootView.findViewById(R.id.textViewType);

		repeatTv = (TextView) rootView.findViewById(R.id.textViewRepeat);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Button doneButton = (Button) rootView.findViewById(R.id.button_done);
			Button cancelButton = (Button) rootView.findViewById(R.id.button_cancel);

			doneButton.setOnClickListener(mActionBarListener);
			cancelButton.setOnClickListener(mActionBarListener);
		}

		//
		// Set up the two AutoCompleteTextViews.
		//

		AdapterView.OnItemClickListener callerClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Get the name and number of the item the user clicked on,
				// and fill in the autocomplete fields with that.
				String nameAndNumber = ((TextView) view).getText().toString();
				// The clicked row's text comes from bindView as "name <number>", which is the form
				// getNameAndNumber splits.
				if (getNameAndNumber(nameAndNumber)) {
					nameTv.setText(callerName);
					numberTv.setText(callerNumber);
				} else {
					nameTv.setText(nameAndNumber);
				}

				// Set the threshhold such that the editfields won't try to
				// show the dropdowns.
				nameTv.setThreshold(1000);
				numberTv.setThreshold(1000);
			}
		};

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			// Focusing a field turns the dropdowns back on after two typed characters, undoing the
			// 1000 threshold set when an entry is picked.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				((AutoCompleteTextView) v).setThreshold(2);
			}
		};

		nameTv.setOnItemClickListener(callerClickListener);
		nameTv.setOnFocusChangeListener(focusListener);

		numberTv.setOnItemClickListener(callerClickListener);
		numberTv.setOnFocusChangeListener(focusListener);

		// Show the default caller name and number as hints.
		String hint = PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getString(AutocallConstants.KEY_DEFAULT_NAME,
						getResources().getString(R.string.default_caller));
		nameTv.setHint(hint);
		hint = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(
				AutocallConstants.KEY_DEFAULT_NUMBER,
				getResources().getString(R.string.default_number));
		numberTv.setHint(hint);

		// Add listeners to the EditTexts so that we can reset the alreadySet
		// state if the text changes.
		nameTv.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				callerName = s.toString();
				alreadyScheduled = false;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		numberTv.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				callerNumber = s.toString();
				alreadyScheduled = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		ContentResolver resolver = mActivity.getContentResolver();

		Cursor cursor = resolver.query(contactsUri, contactsProjection, null,
				null, null);

		ContactNameAdapter nameAdapter = new ContactNameAdapter(mActivity, cursor);
		nameTv.setThreshold(2);
		nameTv.setAdapter(nameAdapter);

		ContactNumberAdapter numberAdapter = new ContactNumberAdapter(mActivity,
				cursor);
		numberTv.setThreshold(2);
		numberTv.setAdapter(numberAdapter);
		numberTv.setOnItemClickListener(callerClickListener);

		if (cursor != null)
			cursor.close();

		//
		// Add the click listener for the contact select button.
		//

		ImageButton button = (ImageButton) rootView
				.findViewById(R.id.button_select_contact);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectContact();
			}
		});

		//
		// Add listeners for the dialogs.
		//

		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.areaTime);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to the time dialog.
				showDialog(AutocallConstants.DIALOG_TIME_CUSTOM);
			}
		});

		layout = (LinearLayout) rootView.findViewById(R.id.areaLabel);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to the label dialog.
				showDialog(AutocallConstants.DIALOG_LABEL);
			}
		});

		layout = (LinearLayout) rootView.findViewById(R.id.areaType);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to the type dialog.
				showDialog(AutocallConstants.DIALOG_CALLTYPE);
			}
		});

		layout = (LinearLayout) rootView.findViewById(R.id.areaRepeat);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to the repeat dialog.
				showDialog(AutocallConstants.DIALOG_REPEAT);
			}
		});

		/**
		 * initialize the views
		 */
		initializeViews(getArguments());

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.schedule_call_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false; // assume we don't handle the item for now

		int item_id = item.getItemId();

		if (item_id == R.id.menu_settings) {

			Intent preferencesIntent = new Intent(getActivity(), Preferences.class);
			startActivity(preferencesIntent);
			ret = true;

		} else if (item_id == R.id.menu_delete) {

			// The dialog gets this fragment as its listener. A confirmed delete comes back through
			// onDeleteConfirmed.
			AutocallDialogFragment df = AutocallDialogFragment.newInstance(
					AutocallConstants.DIALOG_DELETE, _id, 0, this);
			df.show(getFragmentManager(), "delete");

		} else if (item_id == R.id.menu_enabled) {

			// nothing to do

		} else if (item_id == R.id.menu_go_pro) {

			AutocallBillingManager billingManager = AutocallBillingManager
					.getBillingManager(getActivity());
			billingManager.launchPurchaseFlow("unlock.pro");

		}

		return (ret);
	}

	/**
	 * Receives the result of the contact picker started in selectContact().
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		Log.i(LOG_TAG, "onActivityResult: Request Code=" + requestCode
				+ " data = " + intent);

		// requestCode tells us which Intent was returning;

		switch (requestCode) {

		case AutocallConstants.REQUEST_CODE_PICK_CONTACT: {
			if (resultCode == Activity.RESULT_OK) {
				// This must be stored before restartLoader runs, because onCreateLoader reads the
				// picked contact's URI from it.
				intentPickContact = intent;

				// Reset the "dirty" flag whenever the call data is modified.
				alreadyScheduled = false;

				getLoaderManager()
						.restartLoader(LOADER_ID_CONTACTS, null, this);

			}

			break;
		}

		default: {
		}

		}
		// end switch
	}

	//
	// //////// HELPER FUNCTIONS /////////
	//

	/**
	 * Populates the views from the current call data.
	 */
	private void initializeViews(Bundle args) {

		nameTv.setText(callerName);
		numberTv.setText(callerNumber);

		// The calendar is rebuilt from callTime, so the time shown matches the stored value.
		callDateTime = Calendar.getInstance();
		callDateTime.setTimeInMillis(callTime);
		updateTime();
		updateLabel();
		updateCallType();
		updateRepeat(callRepeatDays);

		hideKeyboard();
	}

	private void scheduleEvents() {

		long currentTime = System.currentTimeMillis();

		// An empty name or number falls back to the same preference defaults shown as hints. The
		// fallback is written back into the fields, so it is also what gets stored.
		if (callerName == null || callerName.equals(""))
			callerName = PreferenceManager.getDefaultSharedPreferences(mActivity)
					.getString(AutocallConstants.KEY_DEFAULT_NAME,
							getResources().getString(R.string.default_caller));

		if (callerNumber == null || callerNumber.equals(""))
			callerNumber = PreferenceManager.getDefaultSharedPreferences(
					mActivity).getString(
					AutocallConstants.KEY_DEFAULT_NUMBER,
					getResources().getString(R.string.default_number));

		scheduleEventForTime(callType, callDateTime, callerName, callerNumber,
				currentTime);
	}

	private void scheduleEventForTime(int type, Calendar cal, String name,
			String number, long currentTime) {

		// The local callTime shadows the field. It is the next firing time worked out from the
		// picked date and time and the repeat bitmap, so for a repeating call it can fall on a
		// later day than callDateTime.
		long callTime = AutocallUtils.getNextCallTime(cal.getTimeInMillis(),
				callRepeatDays);

		// An _id of -1 means the call has no row yet. addCall's result is stored back into _id, so
		// a second save from this fragment updates that row instead of inserting another.
		if (_id == -1) {
			// we need to add a new entry

			_id = controller.addCall(null, callerName, callerNumber,
					currentTime, callTime, type, callLabel, callShouldRepeat,
					callRepeatDays, isEnabled);

		} else {
			// we are updating an entry with known _id

			controller.updateCall(_id, null, callerName, callerNumber,
					currentTime, callTime, type, callLabel, callShouldRepeat,
					callRepeatDays, isEnabled, originalType);
		}

	}

	/**
	 * Show the dialog for the given dialog id.
	 */

	protected void showDialog(int id) {
		switch (id) {
		case AutocallConstants.DIALOG_TIME_CUSTOM:
			// a new call has no time to preset the picker with
			AutocallDialogFragment df = AutocallDialogFragment.newInstance(
					AutocallConstants.DIALOG_TIME_CUSTOM,
					_id == -1 ? -1 : callTime, callType, this);
			df.show(getFragmentManager(), "time");
			break;
		case AutocallConstants.DIALOG_LABEL:
			df = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_LABEL, -1,
					callRepeatDays, this);
			// The current label goes to the label dialog through its arguments and is also used as
			// the fragment tag.
			df.getArguments().putString(AutocallConstants.ARG_LABEL, callLabel);
			df.fragment = this;
			df.show(getFragmentManager(), callLabel);
			break;
		case AutocallConstants.DIALOG_CALLTYPE:
			df = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_CALLTYPE, -1,
					callType, this);
			df.show(getFragmentManager(), null);
			break;
		case AutocallConstants.DIALOG_REPEAT:
			df = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_REPEAT,
					-1, callRepeatDays, this);
			df.fragment = this;
			df.show(getFragmentManager(), "date_time");

			break;
		default: {
			df = AutocallDialogFragment.newInstance(id, -1, callType,
					this);
			df.show(getFragmentManager(), null);
		}

		}
	}

	/**
	 * Hides the soft keyboard if it's open.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the name field's window token. Any view in this window would do.
		imm.hideSoftInputFromWindow(nameTv.getWindowToken(), 0);
	}

	Intent intentPickContact = null;

	// References to different views.
	AutoCompleteTextView nameTv = null;
	AutoCompleteTextView numberTv = null;
	TextView timeTv = null;
	TextView labelTv = null;
	TextView callTypeTv = null;
	TextView repeatTv = null;

	boolean scheduleMultiple = false;

	private Calendar callDateTime = Calendar.getInstance();

	ProgressDialog progressDialog = null;

	Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	String[] contactsProjection = { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER, };

	/**
	 * Sets the caller name and number and shows them without the dropdowns.
	 */
	private void setNameAndNumber(String name, String number) {
		callerName = name;
		callerNumber = number;
		nameTv.setText(callerName);
		numberTv.setText(callerNumber);
		nameTv.setThreshold(1000);
		numberTv.setThreshold(1000);
	}

	/**
	 * Starts the contacts API to select a contact.
	 */
	private void selectContact() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, AutocallConstants.REQUEST_CODE_PICK_CONTACT);
	}

	/**
	 * Logs every name and number in the cursor, keeping its position.
	 */
	void logAll(Cursor cursor) {
		// The cursor's position is saved and restored, so logging doesn't move a cursor an adapter
		// is using.
		int saved = cursor.getPosition();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String combined = String.format("%s <%s>", name, number);
			Log.d(LOG_TAG, combined);
			cursor.moveToNext();
		}
		cursor.moveToPosition(saved);
	}

	/**
	 * Splits a "name <number>" string into callerName and callerNumber.
	 * 
	 * @return true if the string had that form; otherwise callerName is set
	 *         to the whole string
	 */
	private boolean getNameAndNumber(String nameAndNumber) {
		// callerName is set before matching, so a string without the "name <number>" form ends up
		// as the name and callerNumber keeps its old value.
		callerName = nameAndNumber;
		Pattern namePattern = Pattern.compile("(.+) <(.+)>");
		Matcher matcher = namePattern.matcher(nameAndNumber);
		// The whole string must match, and the first group is greedy. For example, "Home <555
		// 1234>" gives "Home" and "555 1234", while "a <b> <c>" gives "a <b>" and "c".
		boolean matches = matcher.matches();
		if (matches) {
			callerName = matcher.group(1);
			callerNumber = matcher.group(2);
		}
		return matches;
	}

	/**
	 * @return the date and time of the call
	 */
	public Calendar getCallDateTime() {
		return callDateTime;
	}

	/**
	 * Setter for callDateTime.
	 * 
	 * @param newCallTime
	 *            the date and time of the call
	 */
	public void setCallDateTime(Calendar newCallTime) {
		callDateTime = newCallTime;
	}

	@Override
	public void timeSet(long time) {
		// callTime gets the normalized value, while callDateTime below is built from the time as
		// passed in.
		callTime = normalizeTime(time);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		callDateTime = (Calendar) cal.clone();
		// Picking a time also sets the toggle, if there is one, to enabled.
		isEnabled = true; // setting a time enables the call

		updateTime();

		if (toggleButton != null)
			toggleButton.setChecked(isEnabled);
	}

	/**
	 * Drops the seconds from the given time.
	 */
	private long normalizeTime(long time) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy K:mm:ss a",
				Locale.getDefault());
		Log.i(LOG_TAG, "Original time = " + sdf.format(cal.getTime()));

		// Only the seconds field is cleared. For example, 9:30:45 PM becomes 9:30:00 PM.
		cal.set(Calendar.SECOND, 0);
		long normalized = cal.getTimeInMillis();
		Log.i(LOG_TAG, "Normalized time = " + sdf.format(cal.getTime()));

		return normalized;

	}

	@Override
	public void labelSet(String text) {
		callLabel = text;

		// Reset the flag so that it will call scheduleEvents.
		alreadyScheduled = false;

		updateLabel();
	}

	@Override
	public void callTypeSet(List<Integer> values) {
		if (values != null) {
			// Reset the flag so that it will call scheduleEvents.
			alreadyScheduled = false;

			// only the first value is used
			callType = values.get(0);

			updateCallType();
		}
	}

	@Override
	public void repeatSet(List<Integer> values) {

		// Reset the flag so that it will call scheduleEvents.
		alreadyScheduled = false;

		callRepeatDays = 0;

		// Starts from 0 so days from an earlier choice don't carry over. An empty list leaves 0,
		// meaning no repeat. The list must not be null.
		for (Integer i : values) {
			callRepeatDays = MathUtils.setBit(i, callRepeatDays);
		}

		Log.i(LOG_TAG, "Repeat = " + callRepeatDays + " Values = "
				+ values);

		updateRepeat(callRepeatDays);
	}

	/**
	 * Updates the time in the UI.
	 */
	private void updateTime() {
		timeTv.setText(CallTimeFormatter.sharedInstance().format(
				callDateTime.getTime(), new SimpleDateFormat("h:mm a",
						Locale.getDefault())));
	}

	/**
	 * Updates the label in the UI.
	 */
	private void updateLabel() {
		labelTv.setText(callLabel);
	}

	/**
	 * Updates the call type in the UI.
	 */
	private void updateCallType() {

		if (callType == AutocallSQLiteHelper.TYPE_FAKE_CALL) {
			callTypeTv.setText("Fake call");
		} else {
			callTypeTv.setText("Real phone call");
		}
	}

	/**
	 * Updates the repeat text in the UI.
	 * 
	 * @param days
	 *            the days to repeat, as a bitmap
	 */
	private void updateRepeat(int days) {

		repeatTv.setText(AutocallUtils.getRepeatDaysString(getActivity(), days));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderid, Bundle args) {
		CursorLoader loader = null;

		switch (loaderid) {

		case LOADER_ID_CONTACTS: {
			// Relies on onActivityResult having stored the picker result first. Any other loader
			// id gets a null loader.
			Uri contactData = intentPickContact.getData();

			loader = new CursorLoader(mActivity, contactData, null, // projection
					null, // where clause
					null, // argument for where clause
					null); // sort order

			break;
		}

		default: { // do nothing
		}
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_ID_CALLS: {
			break;
		}

		case LOADER_ID_CONTACTS: {

			// An empty or missing result leaves the current name and number as they are. Only the
			// first row is read.
			if (cursor == null || cursor.getCount() < 1 || !cursor.moveToFirst()) {
				// do nothing
			} else {

				// Get the name and number of the picked contact,
				// and fill in the autocomplete fields with that.

				String contactName;
				int nameColumn;
				String contactNumber;
				int numberColumn;

				nameColumn = cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				numberColumn = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

				contactName = cursor.getString(nameColumn);
				contactNumber = cursor.getString(numberColumn);

				setNameAndNumber(contactName, contactNumber);
			}
			break;
		}

		default: { // do nothing
		}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		switch (loader.getId()) {

		case LOADER_ID_CALLS: {
			break;
		}
		case LOADER_ID_CONTACTS: {
			break;
		}

		default: { // do nothing
		}
		}
	}

	class ContactNameAdapter extends CursorAdapter implements Filterable {

		private ContentResolver resolver;

		public ContactNameAdapter(Context context, Cursor c) {
			super(context, c, true);

			// Get the content resolver to run queries in.
			resolver = context.getContentResolver();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			String combined = String.format("%s <%s>", name, number);

			((TextView) view).setText(combined);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater.inflate(
					android.R.layout.simple_list_item_1, parent, false);

			return view;
		}

		@Override
		public String convertToString(Cursor cursor) {

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			// The picked name is put in the field with a trailing space. onItemClick then replaces
			// the text with the parsed name.
			String combined = String.format("%s ", name);

			return combined;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			String field = ContactsContract.Contacts.DISPLAY_NAME;
			String selection = "";
			String[] selectionArgs = null;
			Cursor cursor;

			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			}

			else {

				StringBuilder buffer = null;
				String[] args = null;
				if (constraint != null) {
					buffer = new StringBuilder();
					// Case-insensitive prefix match: both sides are upper-cased and a trailing *
					// is added. For example, "jo" becomes UPPER(display_name) GLOB 'JO*'. A null
					// constraint gives an empty selection and the unfiltered list, sorted by name.
					buffer.append("UPPER(");
					buffer.append(field);
					buffer.append(") GLOB ?");
					args = new String[] { constraint.toString().toUpperCase(
							Locale.getDefault()) + "*" };
				}

				selection = buffer == null ? "" : buffer.toString();
				selectionArgs = args;
				// selectionArgs is an array of String replacements for any
				// question marks in the selection string!

				cursor = resolver.query(contactsUri, contactsProjection,
						selection, selectionArgs,
						ContactsContract.Contacts.DISPLAY_NAME);

			}

			return cursor;
		}

	}

	class ContactNumberAdapter extends CursorAdapter implements Filterable {

		private ContentResolver resolver;

		public ContactNumberAdapter(Context context, Cursor c) {
			super(context, c, true);

			// Get the content resolver to run queries in.
			resolver = context.getContentResolver();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			String combined = String.format("%s <%s>", name, number);

			((TextView) view).setText(combined);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater.inflate(
					android.R.layout.simple_list_item_1, parent, false);

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			String combined = String.format("%s <%s>", name, number);

			if (view != null)
				view.setText(combined);
			return view;
		}

		@Override
		public String convertToString(Cursor cursor) {

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			String combined = String.format("%s <%s>", name, number);

			return combined;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			String field = ContactsContract.CommonDataKinds.Phone.NUMBER;

			String selection = "";
			String[] selectionArgs = null;
			Cursor cursor;

			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {

				StringBuilder buffer = null;
				String[] args = null;
				if (constraint != null) {
					buffer = new StringBuilder();
					// Same prefix match as the name adapter, but on the phone number column.
					// Results are still sorted by display name.
					buffer.append("UPPER(");
					buffer.append(field);
					buffer.append(") GLOB ?");
					args = new String[] { constraint.toString().toUpperCase(
							Locale.getDefault()) + "*" };
				}

				selection = buffer == null ? "" : buffer.toString();
				selectionArgs = args;
				// selectionArgs is an array of String replacements for any
				// question marks in the selection string!

				cursor = resolver.query(contactsUri, contactsProjection,
						selection, selectionArgs,
						ContactsContract.Contacts.DISPLAY_NAME);

			}

			return cursor;
		}

	}

	@Override
	public void onDeleteConfirmed() {
		// After a confirmed delete there is nothing left to edit, so the screen is closed.
		getFragmentManager().popBackStack();
	}
}
