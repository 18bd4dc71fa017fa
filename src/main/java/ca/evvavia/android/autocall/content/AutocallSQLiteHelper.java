/*
 * Defines the scheduled-call database schema as Table descriptors built once in the static block,
 * each with a name, column names in PROJ, SQL types in TYPE and a content URI. The helper
 * registers only SCHEDULED_CALLS in tables. onUpgrade drops every registered table and rebuilds
 * through onCreate, so raising DATABASE_VERSION erases every stored call rather than migrating it.
 * TEMP_CALLS is described with the first eight scheduled-call columns but is not listed in tables.
 */
package ca.evvavia.android.autocall.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ca.evvavia.android.cilibs.content.CISQLiteOpenHelper;
import ca.evvavia.android.cilibs.content.Table;

/**
 * Sub class for SQLite DB, used for db creation.
 */
public class AutocallSQLiteHelper extends CISQLiteOpenHelper{

	final protected static String LOG_TAG = "AutocallSQLiteHelper";
	final protected static String DATABASE_NAME = "autocall.db";
	
	/**
	 * Changing this number makes existing installs run onUpgrade, which deletes all scheduled
	 * rows.
	 */
	final protected static int DATABASE_VERSION = 5;
	
	public static final String _ID = "_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String NAME = "name";		
	public static final String NUMBER = "number";
	public static final String CREATION_TIME = "creation_time";
	public static final String CALL_TIME = "call_time";
	/**
	 * The stored value is compared with TYPE_FAKE_CALL and TYPE_REAL_CALL when AlarmBridge picks a
	 * receiver.
	 */
	public static final String TYPE = "dialog_id";
	public static final String LABEL = "label";
	public static final String ENABLED = "enabled";
	public static final String REPEAT = "repeat";
	/**
	 * Bit set of weekdays for repeating calls; the receivers treat 0 as a one-shot call and
	 * disable it after it fires.
	 */
	public static final String DAYS = "days";
	
	public static final String DAY_SUNDAY = "sunday";
	public static final String DAY_MONDAY = "monday";
	public static final String DAY_TUESDAY = "tuesday";
	public static final String DAY_WEDNESDAY = "wednesday";
	public static final String DAY_THURSDAY = "thursday";
	public static final String DAY_FRIDAY = "friday";
	public static final String DAY_SATURDAY = "saturday";
	
	/**
	 * AlarmBridge schedules nothing for any type value other than these two.
	 */
	public static final int TYPE_FAKE_CALL = 0;
	public static final int TYPE_REAL_CALL = 1;
	
	/**
	 * Table containing all scheduled calls.
	 */
	public static final Table SCHEDULED_CALLS = new Table();
	
	public static final Table TEMP;
	
	static {
	
		SCHEDULED_CALLS.NAME = "SCHEDULED_CALLS";
		
		// PROJ and TYPE are paired by index, so both arrays must keep the same length and order.
		SCHEDULED_CALLS.PROJ = new String[]{
			_ID,
			CONTACT_ID,
			NAME,			
			NUMBER,
			CREATION_TIME,
			CALL_TIME,
			TYPE,
			LABEL,
			ENABLED,
			REPEAT,
			DAYS
		};
	
		// Enabled defaults to 1, so a row inserted without it is active; repeat and days default
		// to 0, which makes a row one-shot.
		SCHEDULED_CALLS.TYPE = new String[]{ 
			"INTEGER  primary key autoincrement",
			"TEXT",
			"TEXT",
			"TEXT",
			"INTEGER",
			"INTEGER",
			"INTEGER",
			"TEXT",
			"INTEGER DEFAULT 1", //enabled
			"INTEGER DEFAULT 0", //repeat
			"INTEGER DEFAULT 0"//days
		};
	
		SCHEDULED_CALLS.URI = AutocallContentProvider.UriForTable(SCHEDULED_CALLS);
	
		//Table schema for temporary table
		TEMP = new Table();
		TEMP.NAME = "TEMP_CALLS";
		
		TEMP.PROJ = new String[]{
			_ID,
			CONTACT_ID,
			NAME,			
			NUMBER,
			CREATION_TIME,
			CALL_TIME,
			TYPE,
			LABEL
		};

		TEMP.TYPE = new String[]{ 
			"INTEGER  primary key autoincrement",
			"TEXT",
			"TEXT",
			"TEXT",
			"INTEGER",
			"INTEGER",
			"INTEGER",
			"TEXT"
		};

		TEMP.URI = AutocallContentProvider.UriForTable(TEMP);
	}
	
	public AutocallSQLiteHelper(Context pContext) {
		this(pContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public AutocallSQLiteHelper(Context pContext, String pName, SQLiteDatabase.CursorFactory pFactory, int pVersion) {
		super(pContext, pName, pFactory, pVersion);
		
		// Only this table is registered, and onUpgrade drops exactly the tables in this array.
		this.tables = new Table[] {SCHEDULED_CALLS};
	}
	
	@Override
	public void onCreate(SQLiteDatabase pDb) {
		super.onCreate(pDb);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
		
		// Rows are dropped, not migrated, whatever the old and new versions are.
		for(Table table : tables) {
			pDb.execSQL("DROP TABLE IF EXISTS " + table.NAME);
		}
	
		onCreate(pDb);
		
	}
}
