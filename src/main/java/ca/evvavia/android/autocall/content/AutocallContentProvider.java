/*
 * Exposes the scheduled_calls table through one content path under either of two authorities, both
 * registered in the matcher. onCreate opens one writable database used by every operation and
 * picks the authority from the package name suffix. That authority feeds getType and the static
 * UriForTable, which callers use to build URIs. Delete, insert and update notify observers on the
 * URI they were given, and query registers that URI on its cursor so observers see later changes.
 */
package ca.evvavia.android.autocall.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ca.evvavia.android.cilibs.content.Table;

public class AutocallContentProvider extends ContentProvider {

    private static final String LOG_TAG = "CvrContentProvider";
    static final String AUTHORITY = "ca.evvavia.android.autocall.data.contentprovider";
    static final String AUTHORITY_FREE = "ca.evvavia.android.autocall.data.contentprovider.free";
    static final String SCHEDULE = "scheduled_calls";
    static final int SCHEDULE_CODE = 11;
    /**
     * Holds AUTHORITY until onCreate runs, then the authority matching the package; UriForTable
     * reads it.
     */
    private static String authority = AUTHORITY;
    private static final UriMatcher uriMatcher;
    private AutocallSQLiteHelper dbHelper = null;
    private SQLiteDatabase db = null;

    public AutocallContentProvider() {
        Log.d(LOG_TAG, "AutocallContentProvider Constructor");
    }

    static {
        // Only the bare "scheduled_calls" path matches under either authority; any other path,
        // including one with an id appended such as scheduled_calls/5, gives NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY,SCHEDULE,SCHEDULE_CODE);
        uriMatcher.addURI(AUTHORITY_FREE,SCHEDULE,SCHEDULE_CODE);
    }

    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, "AutocallContentProvider created");
        dbHelper = new AutocallSQLiteHelper(getContext());
        // Opened once and kept for the provider's lifetime; every operation below uses this same
        // handle.
        db = dbHelper.getWritableDatabase();
        Context context = getContext();
        String packageName = context.getPackageName();
        // E.g. a package name ending in ".free" selects AUTHORITY_FREE; any other suffix selects
        // AUTHORITY.
        boolean free = packageName.endsWith("free");
        if (free) {
            authority = AUTHORITY_FREE;
        } else {
            authority = AUTHORITY;
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numRowsDeleted = 0;

        switch (uriMatcher.match(uri)) {

            case SCHEDULE_CODE:
                // The selection is passed through unchanged, so a null selection deletes every
                // row; observers are notified even when no row was removed.
                numRowsDeleted = db.delete(AutocallSQLiteHelper.SCHEDULED_CALLS.NAME,selection,selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Update failed for invalid URI:" + uri);
        }
        return numRowsDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        Uri uriResult = null;
        switch (uriMatcher.match(uri)) {
            case SCHEDULE_CODE:
                id = db.insert(AutocallSQLiteHelper.SCHEDULED_CALLS.NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure and row ids start at 1, so any id
                // above 0 is a success, e.g. id 7 gives the given URI with "/7" appended.
                if (id > 0) {
                    uriResult = ContentUris.withAppendedId(uri, id);
                    getContext().getContentResolver().notifyChange(uri, null);
                } else {
                    throw new SQLException("Insert failed for " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        return uriResult;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(AutocallSQLiteHelper.SCHEDULED_CALLS.NAME);
        Cursor cursor = null;
        // An unmatched URI leaves cursor null and returns it without an exception, unlike the
        // other operations.
        switch (uriMatcher.match(uri)) {
            case SCHEDULE_CODE:
                cursor = qBuilder.query(db,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                // make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case SCHEDULE_CODE:
                count = db.update(AutocallSQLiteHelper.SCHEDULED_CALLS.NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Update failed for invalid URI:" + uri);
        }
        // Reached only for a matched URI; observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String result = "";
        int match = uriMatcher.match(uri);
        switch (match) {
            case SCHEDULE_CODE:
                // E.g. under AUTHORITY this gives "vnd.android.cursor.dir/vnd." followed by that
                // authority and ".scheduled_calls".
                result = "vnd.android.cursor.dir/vnd." + authority + "." + SCHEDULE;
                break;
            default:
                throw new IllegalArgumentException("Invalid or unkonwn dialog_id for Uri: " + uri);
        }
        return result;
    }

    /**
     * Returns a URI only for the scheduled calls table, and null for any other table.
     */
    public static Uri UriForTable(Table table) {
        Uri uri = null;
        if (table.NAME.equals(AutocallSQLiteHelper.SCHEDULED_CALLS.NAME)) {
            uri = Uri.parse("content://" + AutocallContentProvider.authority
                    + "/" + AutocallContentProvider.SCHEDULE);
        }
        return uri;
    }

}
