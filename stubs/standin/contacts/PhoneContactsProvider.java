/*
 * Stand-in for Android's contacts provider, which the host (Robolectric) lacks. It serves phone
 * numbers under ContactsContract.CommonDataKinds.Phone.CONTENT_URI from its own table, with the
 * columns _id, display_name and number: a query answers the given selection, arguments and sort,
 * and the URI of one row (as a contact picker returns it) answers that row. Register it under
 * ContactsContract.AUTHORITY, as the host would.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneContactsProvider extends ContentProvider {

	private static final String TABLE = "phones";
	private static final int PHONES = 1;
	private static final int PHONE_ID = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		switch (uriMatcher.match(uri)) {
			case PHONE_ID:
				selection = Phone._ID + " = ?";
				selectionArgs = new String[] {uri.getLastPathSegment()};
				break;
			case PHONES:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null && selection.isEmpty())
			selection = null;
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != PHONES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert(TABLE, null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
