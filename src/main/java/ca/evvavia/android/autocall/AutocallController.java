/*
 * Keeps the scheduled-calls table and the matching alarms in step. Most changes look up the row's
 * type, days, name and number through the content provider, then pass the stored or given time
 * through AutocallUtils.getNextCallTime. They write to the database through AutocallDBAccess, then
 * cancel and re-register the alarm through AlarmBridge. Alarms are addressed by id together with
 * type, so a type change must cancel under the old type before registering under the new one.
 * updateCall and updateEnabled do their work later through AsyncQueryHandler and return 1 at once;
 * the other methods run on the calling thread and return counts.
 */
package ca.evvavia.android.autocall;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallDBAccess;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.autocall.content.AutocallUtils;
import ca.evvavia.android.autocall.service.AlarmBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance makes its own AlarmBridge and AutocallDBAccess from the context it is given.
 */
public class AutocallController {
	
	/** Constants **/
	public static final String LOG_TAG = "AutocallController";
	
	/** Components **/
	private Context mContext;
	private AlarmBridge alarmBridge;
	private AutocallDBAccess dbAccess;
	
	public AutocallController(Context context) {
		mContext = context;
		alarmBridge = new AlarmBridge(context);
		dbAccess = new AutocallDBAccess(context);
	}
	
	/**
	 * Returns the new row id. The row stores the adjusted time, not call_time, so the database and
	 * the alarm agree.
	 */
	public long addCall(String contact_id, String name, String number, long creation_time, long call_time, 
			int type, String label, boolean repeat, int days, boolean enabled) {
		
		// call_time is moved to the next time allowed by days before anything is stored.
		long actualTime = AutocallUtils.getNextCallTime(call_time, days);
		
		long _id = dbAccess.addCall(contact_id, name, number, creation_time, actualTime, type, label, repeat, days, enabled);

        if(enabled) {
        	// The alarm uses the id returned by the insert, so the insert has to come first.
        	// Disabled calls get a row but no alarm and no toast.
        	alarmBridge.registerCall(_id, type, actualTime, name, number, days);
		    
        	String str = AutocallUtils.getNextTimeString(actualTime);
    		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
        }    
        
        return _id;
	}
	
	/** Removes the call with the given id, looking up its type first. */
	public int removeCall(long _id) {
		
		// Stays 0 when no row has this id.
		int rows = 0;
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
	    
		//query table
		String projection[] = {AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME}; 
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    ContentResolver resolver = mContext.getContentResolver();
		// The type is read first because cancelCall needs it to find the alarm.
		Cursor cursor = resolver.query(uri, projection, where, new String[] {String.valueOf(_id)}, null);
		
		//extract values
		if(cursor.getCount() <= 0) {
			cursor.close();
		}
		else {
			cursor.moveToFirst();
			
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			// The cursor is closed before the delete, and the alarm is cancelled before the row is
			// removed.
			cursor.close();
			
			//remove from Alarm Manager
			alarmBridge.cancelCall(_id, type);
			
			//remove from database
			rows = dbAccess.removeCall(_id);
		}
		return rows;
	}

	
	/** Remove the call with the given id  */
	public int removeCall(long _id, int type, long callTime) {
		
		//remove from Alarm Manager
		alarmBridge.cancelCall(_id, type);
		
		//remove from database
		return dbAccess.removeCall(_id);
	}
	
	/** Removes all of the scheduled calls. 
	 * -you may want to make this run asynchronously*/
	public int removeAllCalls() {
	
		//query table
		String projection[] = {AutocallConstants.ARG_ID, AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME}; 
    	// There is no selection, so every scheduled row is read.
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		
		int numberDeleted = 0;
		
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop never
		// runs and 0 is returned.
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			
			//extract values
			long _id = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_ID));
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			long callTime = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_TIME));
			
			// Each row costs its own alarm cancel and database delete.
			removeCall(_id, type, callTime);
			
			// Counts rows visited, not the rows the delete reported.
			numberDeleted++;
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return numberDeleted;
	}
	
	/** Removes the calls in the cursor with one database delete. Restores the cursor position*/
	public int bulkRemoveCallsFromCursor(Cursor cursor) {
	
		// The caller's position is saved so it can be put back after the full scan.
		int oPos = cursor.getPosition();
		
		int numberDeleted = 0;
		
		List<String> listOfIds = new ArrayList<String>();
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			
			//extract values
			long _id = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_ID));
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
	
			// Ids are gathered as strings for the single removeCalls delete, while alarms are
			// cancelled one row at a time.
			listOfIds.add(""+_id);
			
			alarmBridge.cancelCall(_id, type);
			
			numberDeleted++;
			
			cursor.moveToNext();
		}
		
		// The returned count is the one the database reports for the combined delete, not the loop
		// tally. For example, 3 rows with 1 already gone would return 2.
		numberDeleted = dbAccess.removeCalls(listOfIds);

		// The cursor stays open and belongs to the caller; only its position is restored.
		cursor.moveToPosition(oPos);
		
		return numberDeleted;
	}
	
	/** Removes the calls in the cursor one by one. Restores the cursor position*/
	public int removeAllCallsFromCursor(Cursor cursor) {
	
		// Same scan as bulkRemoveCallsFromCursor, but each row is deleted separately through
		// removeCall.
		int oPos = cursor.getPosition();
		
		int numberDeleted = 0;
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			
			//extract values
			long _id = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_ID));
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			long callTime = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_TIME));
			
			removeCall(_id, type, callTime);
			
			numberDeleted++;
			
			cursor.moveToNext();
		}
		
		// Returns rows visited and leaves the cursor open at its original position.
		cursor.moveToPosition(oPos);
		
		return numberDeleted;
	}

	/** Bulk delete call. make a call to the dbaccess to remove all of the calls with the given ids. 
	 * Returns the number of rows affected */
	public int removeCallsInList(List<String> ids) {
		
		// Removes database rows only; no alarm is cancelled for these ids.
		return dbAccess.removeCalls(ids);
	}
	
	public int updateCall(final long _id, String contact_id, final String name, final String number, long creation_time, 
			long call_time, final int type, String label, boolean repeat, final int days, final boolean enabled, final int originalType) {
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    ContentResolver resolver = mContext.getContentResolver();
	    // The stored values use call_time as given. The adjusted time is only worked out in the
	    // callback.
	    ContentValues values = AutocallUtils.getContentValues( contact_id,  name,  number,  creation_time, 
				 call_time, type, label, repeat, days, enabled);
	    // A final copy is needed so the anonymous handler can read the time.
	    final long time = call_time;
	    // onUpdateComplete runs after the update finishes, whatever the row count.
	    AsyncQueryHandler handle = new AsyncQueryHandler(resolver){
			protected void onUpdateComplete(int token, Object cookie, int result) {
				
				//update alarm manager
				long actualTime = AutocallUtils.getNextCallTime(time, days);
				
	    		// Both types are cancelled. If the type changed from 1 to 2, this removes the type
	    		// 1 alarm, and the next line removes any stale type 2 alarm, before a fresh one is
	    		// registered.
	    		alarmBridge.cancelCall(_id, originalType); //the alarm set for the type before the edit
	    		alarmBridge.cancelCall(_id, type); //regardless if enabled or not
	    		
	    		// Only an enabled call gets an alarm back, so disabling through this method leaves
	    		// none.
	    		if(enabled) {
	    			alarmBridge.registerCall(_id, type, actualTime, name, number, days);
	    		
	    			String str = AutocallUtils.getNextTimeString(actualTime);
		    		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
		    		
	    		}
			}
		};
		// The method returns 1 before the update or the alarm changes have run.
		handle.startUpdate(0, null, uri, values, where, new String[] {String.valueOf(_id)});
		
		//return # of rows updated
		return 1;
	}
	
	/**
	 * Queries the row asynchronously. The callback then updates the database on whatever thread
	 * delivers it and adjusts the alarm. Returns 1 before any of this happens.
	 */
	public int updateEnabled(final long _id, final boolean enabled) {
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
		
		//query table - get the other fields
		String projection[] = {AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME, AutocallConstants.ARG_NAME, 
				AutocallConstants.ARG_NUMBER, AutocallConstants.ARG_DAYS}; 
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    ContentResolver resolver = mContext.getContentResolver();
	    AsyncQueryHandler handle = new AsyncQueryHandler(resolver) {
			
	    	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    		
	    		//extract values
				if(cursor.getCount() <= 0) {
					// A missing row is silently ignored.
					cursor.close();
				}
				else {
					cursor.moveToFirst();
					
					int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
					long callTime = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_TIME));
					int days = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_DAYS));
					String name = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NAME));
					String number = cursor.getString(cursor .getColumnIndex(AutocallConstants.ARG_NUMBER));
					cursor.close();
					
					// The stored time is moved by days and written back along with the flag.
					long actualTime = AutocallUtils.getNextCallTime(callTime, days);
					
					
					//modify the db
					int rv = dbAccess.updateEnabled(_id, enabled, actualTime);
					
					//update the alarm manager
					if(rv == 0 || (enabled == false)) {
						// The alarm is cancelled when the call is disabled or when no row was
						// updated.
						alarmBridge.cancelCall(_id, type);
						
					}
					else { //register the call since it is valid
						alarmBridge.registerCall(_id, type, actualTime, name, number, days);
					
						String str = AutocallUtils.getNextTimeString(actualTime);
			    		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
					}
	    		
				}
	    	}
	    };
	    
		// Token 0 and a null cookie; the callback does not look at either.
		handle.startQuery(0, null, uri, projection, where, new String[] {String.valueOf(_id)}, null);
	    
		//return # of rows updated
		return 1;
	}
	
	/**
	 * Same steps as updateEnabled but on the caller's thread. Returns the row count from
	 * dbAccess.updateEnabled, or 0 when no row matches.
	 */
	public int updateEnabledSynchronuous(final long _id, final boolean enabled) {
	
		int rows = 0;
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
		
		//query table - get the other fields
		String projection[] = {AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME, AutocallConstants.ARG_NAME,
				AutocallConstants.ARG_NUMBER, AutocallConstants.ARG_DAYS}; 
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    Cursor cursor = mContext.getContentResolver().query(uri, projection, where, new String[] {String.valueOf(_id)}, null);
	    
	    //extract values
		if(cursor.getCount() <= 0) {
			cursor.close();
		}
		else {
			cursor.moveToFirst();
			
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			long callTime = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_TIME));
			int days = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_DAYS));
			String name = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NAME));
			String number = cursor.getString(cursor .getColumnIndex(AutocallConstants.ARG_NUMBER));
			cursor.close();
			
			long actualTime = AutocallUtils.getNextCallTime(callTime, days);
			
			//modify the db
			rows = dbAccess.updateEnabled(_id, enabled, actualTime);
			
			//update the alarm manager
			if(rows == 0 || (enabled == false)) {
				alarmBridge.cancelCall(_id, type);
				
			}
			else { //register the call since it is valid
				alarmBridge.registerCall(_id, type, actualTime, name, number, days);
			
				String str = AutocallUtils.getNextTimeString(actualTime);
	    		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
			}
		}
	   
		return rows;
	}
	
	/** update the type of the call with the given _id */
	public int updateType(long _id, int type) {
		
		// Stays 0 when no row matches.
		int rows = 0;
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
		
		//query table - get the other fields
		String projection[] = {AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME, AutocallConstants.ARG_NAME, 
				AutocallConstants.ARG_NUMBER, AutocallConstants.ARG_DAYS}; 
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    
    	ContentResolver resolver = mContext.getContentResolver();
	    
    	Cursor cursor = resolver.query(uri, projection, where, new String[] {String.valueOf(_id)}, null);
    	
    	//extract values
		if(cursor.getCount() <= 0) {
			cursor.close();
		}
		else {
			cursor.moveToFirst();
			
			// The old type has to be read before the update, because the cancel below needs it.
			int originalType = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			long callTime = cursor.getLong(cursor.getColumnIndex(AutocallConstants.ARG_TIME));
			int days = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_DAYS));
			String name = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NAME));
			String number = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NUMBER));
			cursor.close();
			
			long actualTime = AutocallUtils.getNextCallTime(callTime, days);
			
			
			//modify the db
			rows = dbAccess.updateType(_id, type, actualTime);
			
			//update the alarm manager
			alarmBridge.cancelCall(_id, originalType);
            // Registers under the new type with the recomputed time.
            alarmBridge.registerCall(_id, type, actualTime, name, number, days);
		}
	    
		
		return rows;
	}
	
	/** Update time in DB and alarm manager DOES NOT update type*/
	public int updateTime(long _id, long time) {
		
		// Stays 0 when no row matches.
		int rows = 0;
		
		//selection string
		String where = AutocallSQLiteHelper._ID + " = ?";
		
		//query table - get the other fields
		String projection[] = {AutocallConstants.ARG_TYPE, AutocallConstants.ARG_TIME, AutocallConstants.ARG_NAME, 
				AutocallConstants.ARG_NUMBER, AutocallConstants.ARG_DAYS, AutocallConstants.ARG_ENABLED}; 
    	Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
	    ContentResolver resolver = mContext.getContentResolver();
	    Cursor cursor = resolver.query(uri, projection, where, new String[] {String.valueOf(_id)}, null);
	    
	    //extract values
		if(cursor.getCount() <= 0) {
			cursor.close();
		}
		else {
			cursor.moveToFirst();
			int type = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_TYPE));
			int days = cursor.getInt(cursor.getColumnIndex(AutocallConstants.ARG_DAYS));
			String name = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NAME));
			// The enabled column is an integer; any nonzero value counts as enabled.
			boolean enabled = cursor.getInt(cursor .getColumnIndex(AutocallConstants.ARG_ENABLED)) != 0;
			String number = cursor.getString(cursor.getColumnIndex(AutocallConstants.ARG_NUMBER));
			cursor.close();
			
			// The passed time, not the stored one, is moved by days and becomes the new stored
			// time.
			long actualTime = AutocallUtils.getNextCallTime(time, days);
			
			//modify the db
			rows = dbAccess.updateTime(_id, actualTime);
			
			//update the alarm manager
			
			//reset in the alarm manager
			alarmBridge.cancelCall(_id, type);
			
			// The cancel above always runs, so a disabled call is left with no alarm and an
			// enabled one is registered again at the new time.
			if(enabled) {
				alarmBridge.registerCall(_id, type, actualTime, name, number, days);
			}
		}
	    
		return rows;
	}

}
