// Device stand-in for the phone's contacts (authority com.android.contacts): one SQLite table of
// data rows that answers queries on the e-mail and data URIs and takes rows by insert.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT,"
				+ " display_name TEXT, photo_id TEXT, mimetype TEXT, data1 TEXT, data15 BLOB)");
		return true;
	}

	private static boolean isEmail(Uri uri) {
		return uri.getPath().startsWith(Email.CONTENT_URI.getPath());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isEmail(uri)) {
			selection = Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = Email.CONTENT_ITEM_TYPE;
			for (int i = 1; i < args.length; i++) {
				args[i] = selectionArgs[i - 1];
			}
			selectionArgs = args;
		}
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isEmail(uri)) {
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		}
		return ContentUris.withAppendedId(uri, db.insert("data", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Delete and update change nothing and report 0 rows here, unlike the device contacts
	 * provider, which removes or changes the matching rows and returns their count.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
