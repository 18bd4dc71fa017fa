package ca.evvavia.android.autocall.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import ca.evvavia.android.autocall.AutocallConstants;
import ca.evvavia.android.autocall.R;
import ca.evvavia.android.cilibs.MathUtils;
import ca.evvavia.android.cilibs.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class AutocallUtils {
	private static final String LOG_TAG = "AutocallUtils";
	
	
	/**
	 * Returns a string to describe what days are currently set for repeat
	 *
	 * @param context 
	 * @param bitshiftedDaysInt
	 * @return string
	 */
	public static String getRepeatDaysString(Context context, int bitshiftedDaysInt) {
		// Bit n of the mask is Calendar.DAY_OF_WEEK n (Sunday = 1 to Saturday = 7), matching the
		// 2^DAY_OF_WEEK test in getNextCallTime. Bit 0 is unused, so all seven days give
		// 2+4+...+128 = 254.
		String daysString = null;
		Resources r = context.getResources();
		
		//Everyday: 254
		if(bitshiftedDaysInt == AutocallConstants.DAYS_ALL) {
			daysString = r.getString(R.string.everyday);
		}
		//Never: 0
		else if(bitshiftedDaysInt == AutocallConstants.DAYS_NONE) {
			daysString = r.getString(R.string.never);
		}
		//Only one day a week is set. No concatenation necessary
		else if(MathUtils.isPowerOfTwo(bitshiftedDaysInt)) {
			//Circling through every day, checking which one is set 	
			int x = AutocallConstants.DAY_SUN; for(x = AutocallConstants.DAY_SUN; x <= AutocallConstants.DAY_SAT; x++) {
				// Stops at the single set bit; DAYS_OF_WEEK_LONG is indexed by the same day
				// number.
				boolean b = MathUtils.isBitSet(x, bitshiftedDaysInt);
				if(b)
					break;
			}
			daysString = AutocallConstants.DAYS_OF_WEEK_LONG[x];
		}
		else {
			//Putting all strings in one list, Sunday last
			List<String> daysList = new ArrayList<String>();			
			boolean b; 
			// Monday (2) to Saturday (7) go first and Sunday is appended last, e.g. mask 6 (Sunday
			// and Monday) lists Monday, then Sunday.
			int x; for(x=AutocallConstants.DAY_MON; x<=AutocallConstants.DAY_SAT; x++) {
				b = MathUtils.isBitSet(x, bitshiftedDaysInt);
				if(b)
					daysList.add(AutocallConstants.DAYS_OF_WEEK[x]);
			}
			b = MathUtils.isBitSet(AutocallConstants.DAY_SUN, bitshiftedDaysInt);
			if(b)
				daysList.add(AutocallConstants.DAYS_OF_WEEK[AutocallConstants.DAY_SUN]);
				
			daysString = StringUtils.join(daysList.toArray(new String[0]), ", ");
		}
		return daysString;
	}
	
	/**
	 * Calculates the length of time until a given call and returns it.
	 *
	 * @param callTime in millisecs from epoch
	 * @return string
	 */
	public static String getNextTimeString(long callTime) {
		StringBuilder builder = new StringBuilder();
		builder.append("Call scheduled for ");
		
		DateTime nowDate = new DateTime(System.currentTimeMillis());
		DateTime callDate = new DateTime(callTime);		
		// Days are whole days and hours and minutes are remainders, e.g. 26 h 5 min ahead gives 1
		// day, 2 hours and 5 minutes. Under a minute ahead, or in the past, no part is appended.
		int days = Days.daysBetween(nowDate, callDate).getDays();
		int hours = Hours.hoursBetween(nowDate, callDate).getHours() % 24;
		int minutes = Minutes.minutesBetween(nowDate, callDate).getMinutes() % 60;
		
		if(days > 1) {
			builder.append(days + " days");
		} else if(days == 1) {
			builder.append(days + " day");
		}
		// The separator goes in only when a day part and a later part are both printed.
		if(days >= 1 && (hours >= 1 || minutes >= 1)) {
			builder.append(", ");
		}
		if(hours == 1) {
			builder.append(hours + " hour");
		} else if(hours > 1) {
			builder.append(hours + " hours");
		}
		if(hours >= 1 && minutes >= 1) {
			builder.append(" and ");
		}
		if(minutes > 1) {
			builder.append(minutes + " minutes");
		} else if(minutes == 1) {
			builder.append(minutes + " minute");
		}
		
		builder.append(" from now.");
		
		return builder.toString();
	}
	
	/**
	 * Returns time of next call for given inputs, in millisecs from epoch
	 * @param time
	 * @param bShiftedDaysInt
	 * @return time, -1 if none of the set days matches within a week
	 */
	public static long getNextCallTime(long time, int bShiftedDaysInt) {
		Date myTime = new Date(time);
		Calendar calTime = Calendar.getInstance();
		calTime.setTime(myTime);
		
		calTime.set(Calendar.SECOND, 0);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MMM d, yyyy K:mm:ss a", Locale.getDefault());
		Log.i(LOG_TAG, "Original call time = " + dateFormat.format(myTime));
		Calendar now = Calendar.getInstance();
		
		// Only the time of day of the given time is kept; it is moved onto today's date.
		calTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
		calTime.set(Calendar.MONTH, now.get(Calendar.MONTH));
		calTime.set(Calendar.DATE, now.get(Calendar.DATE));
		
		// If that time has already passed today, the search starts tomorrow.
		if (now.after(calTime)) {
			calTime.add(Calendar.DATE, 1);
		}
		
		boolean valid = false;
		
		// Mask 0 means no repeat, so the first candidate is taken as is.
		if(bShiftedDaysInt == 0)
			valid = true;
		else {
			// Each miss moves the candidate forward one day at the same time of day, e.g. mask 2
			// (Sunday only) from a Wednesday start lands on the next Sunday.
			for(int k = 0; k <= 7; k++) {
				int pow = (int)Math.pow(2, calTime.get(Calendar.DAY_OF_WEEK));
				if((pow & bShiftedDaysInt) == pow) {
					valid = true; 
					break;
				}
				calTime.add(Calendar.DATE, 1);
			}
		}
		
		Log.i(LOG_TAG, "Scheduled call time = " + dateFormat.format(calTime.getTime()));
		// -1 comes back only when no bit from 1 to 7 is set in a non-zero mask.
		return valid ? calTime.getTimeInMillis() : -1; 
	}
	
	/**
	 * Builds the values of a scheduled call row.
	 * @param contact_id
	 * @param name
	 * @param number
	 * @param creationTime
	 * @param callTime
	 * @param type
	 * @param label
	 * @param repeat
	 * @param days
	 * @param enabled
	 * @return values
	 */
	public static ContentValues getContentValues(String contact_id, String name, String number, long creationTime, 
			long callTime, int type, String label, boolean repeat, int days, boolean enabled) {
		// _ID is left out so the row key is assigned on insert; repeat and enabled go in as
		// booleans.
		ContentValues values = new ContentValues();
		
		values.put(AutocallSQLiteHelper.CONTACT_ID, contact_id);
		values.put(AutocallSQLiteHelper.NAME, name);
		values.put(AutocallSQLiteHelper.NUMBER, number);
		values.put(AutocallSQLiteHelper.CREATION_TIME, creationTime);
		values.put(AutocallSQLiteHelper.CALL_TIME, callTime);
		values.put(AutocallSQLiteHelper.LABEL, label);
		values.put(AutocallSQLiteHelper.TYPE, type);
		values.put(AutocallSQLiteHelper.REPEAT, repeat);
		values.put(AutocallSQLiteHelper.DAYS, days);
		
		values.put(AutocallSQLiteHelper.ENABLED, enabled);
		
		return values;
	}
}
