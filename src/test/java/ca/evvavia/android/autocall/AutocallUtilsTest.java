/*
 * Checks AutocallUtils from the outside: how a day mask reads as text, when the next call falls
 * for a past time and a mask, and how the scheduling toast words the wait.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ca.evvavia.android.autocall.content.AutocallUtils;

/** The rules the list, the editor and the alarms rest on: repeat days, next call time, the toast. */
@RunWith(RobolectricTestRunner.class)
public class AutocallUtilsTest {

	@Test
	public void repeatDaysReadAsPeopleSayThem() {
		Context context = RuntimeEnvironment.getApplication();
		// Bit n stands for Calendar day n, from SUNDAY 1 to SATURDAY 7, so 254 sets bits 1 through
		// 7 (every day) and 0 sets none.
		assertEquals("Never", AutocallUtils.getRepeatDaysString(context, 0));
		assertEquals("Everyday", AutocallUtils.getRepeatDaysString(context, 254));
		assertEquals("Saturdays", AutocallUtils.getRepeatDaysString(context, 1 << Calendar.SATURDAY));
		// Sunday, Monday and Friday are set, and the expected text puts Monday first and Sunday
		// last.
		assertEquals("Mon, Fri, Sun", AutocallUtils.getRepeatDaysString(context,
				(1 << Calendar.SUNDAY) | (1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY)));
	}

	@Test
	public void nextCallTimeIsTheNextSetDayAtThatTime() {
		Calendar earlier = Calendar.getInstance();
		// Five minutes in the past, so with no repeat days the next call is the same clock time
		// tomorrow, with its seconds cleared.
		earlier.add(Calendar.MINUTE, -5);
		Calendar expected = (Calendar) earlier.clone();
		expected.set(Calendar.SECOND, 0);
		expected.add(Calendar.DATE, 1);
		assertEquals(expected.getTimeInMillis(), AutocallUtils.getNextCallTime(earlier.getTimeInMillis(), 0));

		// The day after the expected one, wrapping Saturday round to Sunday (7 % 7 + 1 = 1). A
		// mask holding only that day skips tomorrow.
		int dayAfterTomorrow = (expected.get(Calendar.DAY_OF_WEEK) % 7) + 1;
		expected.add(Calendar.DATE, 1);
		assertEquals(expected.getTimeInMillis(), AutocallUtils.getNextCallTime(earlier.getTimeInMillis(), 1 << dayAfterTomorrow));

		// Mask 1 sets only bit 0, which no Calendar day uses, so no day matches and -1 comes back.
		assertEquals(-1, AutocallUtils.getNextCallTime(earlier.getTimeInMillis(), 1));
	}

	@Test
	public void toastTellsHowLongUntilTheCall() {
		long now = System.currentTimeMillis();
		// 26 hours, 5 minutes and 30 seconds read as 1 day, 2 hours and 5 minutes; the seconds are
		// dropped.
		assertEquals("Call scheduled for 1 day, 2 hours and 5 minutes from now.",
				AutocallUtils.getNextTimeString(now + ((26 * 60 + 5) * 60 + 30) * 1000L));
		assertEquals("Call scheduled for 1 minute from now.", AutocallUtils.getNextTimeString(now + 90 * 1000L));
	}
}
