/*
 * Stand-in for the device's contacts, which Robolectric doesn't have: the contacts provider behind ContactsContract
 * (authority "com.android.contacts") and the Contacts app that answers ACTION_PICK for a phone number or an e-mail
 * address. It holds the contacts a test adds, serves a row through the ContentResolver, and plays the user choosing a
 * row in the picker (the result the app gets in onActivityResult).
 */
package host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Contacts {
	private static final ComponentName PICKER = new ComponentName("com.android.contacts", "com.android.contacts.ContactPicker");
	/** row URI -> {display_name, data1} */
	private static final Map<String, String[]> rows = new LinkedHashMap<>();
	private static int nextId;

	private Contacts() {
	}

	/** Puts the contacts provider and the picker on the device, with no contact yet. */
	public static void install() throws Exception {
		rows.clear();
		Context context = RuntimeEnvironment.getApplication();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(Provider.class).create(info);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(PICKER);
		for (String type : new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE}) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType(type);
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(PICKER, filter);
		}
	}

	/** Adds a contact's phone number; answers its row URI. */
	public static Uri addPhone(String name, String number) {
		return add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, name, number);
	}

	/** Adds a contact's e-mail address; answers its row URI. */
	public static Uri addEmail(String name, String address) {
		return add(ContactsContract.CommonDataKinds.Email.CONTENT_URI, name, address);
	}

	/**
	 * The user chooses the row in the picker the activity opened: the picker's result goes back to the activity.
	 * Answers the pick request it took, or null when the activity opened no picker for that kind of row.
	 */
	public static ShadowActivity.IntentForResult choose(Activity activity, Uri row) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		if (request == null || !Intent.ACTION_PICK.equals(request.intent.getAction()) || request.intent.getData() == null
				|| !row.toString().startsWith(request.intent.getData().toString() + "/")) {
			return null;
		}
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(row));
		Screens.idle();
		return request;
	}

	private static synchronized Uri add(Uri kind, String name, String value) {
		Uri row = Uri.withAppendedPath(kind, String.valueOf(++nextId));
		rows.put(row.toString(), new String[] {name, value});
		return row;
	}

	/** The contacts provider: one data row (display_name, data1) for each row URI. */
	public static final class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Selection, its arguments and the sort order are ignored here, unlike the real
			// contacts provider, which filters and orders rows by them; a URI that was never added
			// gives an empty cursor.
			String[] columns = projection != null ? projection : new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1};
			MatrixCursor cursor = new MatrixCursor(columns);
			String[] row;
			synchronized (Contacts.class) {
				row = rows.get(uri.toString());
			}
			if (row != null) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = ContactsContract.Data.DISPLAY_NAME.equals(columns[i]) ? row[0]
							: ContactsContract.Data.DATA1.equals(columns[i]) ? row[1] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// This stub answers null for every URI, while the real contacts provider gives each
			// phone or e-mail row's MIME type.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The real contacts provider accepts writes; this stub throws on every insert, delete
			// and update.
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException("read-only");
		}
	}
}
