/*
 * Holds shared string keys and integer codes: column names read from scheduled-call cursors,
 * intent extras, activity request codes, preference keys, the unlock product SKU, day indexes with
 * their labels, and dialog ids. All of these are static final and do not change at run time.
 */
package ca.evvavia.android.autocall;

public class AutocallConstants {
	
	/** Keys **/
	public final static String ARG_ID = "_id";
	/**
	 * The controller reads cursor fields by these ARG_ names, so each one must match a column of
	 * the scheduled calls table.
	 */
	public final static String ARG_NUMBER = "number";
	public final static String ARG_NAME = "name";
	public final static String ARG_TIME = "call_time";
	public final static String ARG_TYPE = "dialog_id";
	public final static String ARG_DAYS = "days";
	public final static String ARG_LABEL = "label";
	public final static String ARG_REPEAT = "repeat";
	public final static String ARG_ENABLED = "enabled";
	
	public final static String EXTRA_NUMBER = "extra_number";
	public final static String EXTRA_NAME = "extra_name";
	public final static String EXTRA_REAL_CALL_BOOL = "extra_real_call";
	public final static String EXTRA_CLOSE_TASK = "extra_close_task";
	
	public final static String WAKE_LOCK_NAME = "ca.evvavia.android.autocall.wakelock";
	
	/** Request codes **/
	public final static int REQUEST_CODE_PICK_CONTACT = 1111;
	/**
	 * The billing manager passes this code to launchPurchaseFlow. The three request codes all
	 * differ, so an activity result can be matched to the request that caused it.
	 */
	public final static int REQUEST_CODE_PURCHASE = 1101;
	public final static int PURCHASE_REQUEST_SCHEDULE  = 1110;
	
	/** Shared preference keys **/
	public final static String KEY_BEEP_BOOL = "show_simulation";
	public final static String KEY_RINGTONE = "ringtone";
	public final static String KEY_SHOULD_RING_BOOL = "should_ring";
	public final static String KEY_SHOULD_VIBRATE_BOOL = "should_vibrate";
	public final static String KEY_SHOW_SIMULATION_BOOL = "show_simulation";
	public final static String KEY_TIMEOUT = "timeout";
	public final static String KEY_FIRST_RUN = "first_run";
	public final static String KEY_DEFAULT_NUMBER = "default_number";
	public final static String KEY_DEFAULT_NAME = "default_name";
	/**
	 * The billing manager writes the unlock state under this key after a verified purchase and
	 * after each successful inventory query.
	 */
	public final static String KEY_UNLOCK_PURCHASED = "DwbwMXnKzqywAzq9cWbX";
	public final static String KEY_INCOMING_SCREEN = "incoming_screen";
	
	/** Constants **/
	public static final String SKU_UNLOCK = "unlock.pro";

	//days
	public final static int DAYS_NONE = 0;
	/**
	 * 254 has bits 1 through 7 set and bit 0 clear, the same range as DAY_SUN to DAY_SAT.
	 */
	public final static int DAYS_ALL = 254;
	
	/* Labels */
	public final static String[] DAYS_OF_WEEK = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	
	/**
	 * Both label arrays keep an empty entry at index 0, so a DAY_ value can index them directly:
	 * DAYS_OF_WEEK_LONG[DAY_MON] is "Mondays".
	 */
	public final static String[] DAYS_OF_WEEK_LONG = {"", "Sundays", "Mondays", "Tuesdays", 
			"Wednesdays", "Thursdays", "Fridays", "Saturdays"};
	public final static int DAY_SUN = 1;
	public final static int DAY_MON = 2;
	public final static int DAY_TUES = 3;
	public final static int DAY_WED = 4;
	public final static int DAY_THUR = 5;
	public final static int DAY_FRI = 6;
	public final static int DAY_SAT = 7;

	
	/* Dialog constants*/
	public final static int DIALOG_DATE = 1;
	public final static int DIALOG_TIME = 2;
	public final static int DIALOG_RESCHEDULE = 3;
	public final static int DIALOG_DELETE = 4;
	
	/**
	 * Dialog ids run from 1 to 15 with no repeats. 5 belongs to this deprecated entry, which is
	 * separate from DIALOG_CALLTYPE at 12.
	 */
	@Deprecated
	public final static int DIALOG_CALL_TYPE = 5;
	
	public final static int DIALOG_DELETE_ALL = 6;
	public final static int DIALOG_FILTER = 7;
	public final static int DIALOG_SORT_ORDER = 8;
	public final static int DIALOG_DATE_TIME = 9;
	public final static int DIALOG_PROGRESS = 10;
	public final static int DIALOG_GO_PRO = 11;
	public final static int DIALOG_CALLTYPE = 12;
	public final static int DIALOG_REPEAT = 13;
	public final static int DIALOG_LABEL = 14;
	public final static int DIALOG_TIME_CUSTOM = 15;
}
