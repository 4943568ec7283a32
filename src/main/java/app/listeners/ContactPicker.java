/*
 * Opens the system contact picker for a phone number or an email address and reads back the chosen
 * row. pickContact either asks for the read-contacts permission or launches the picker, with
 * separate request codes for each case, so the activity's result callbacks can tell the phone and
 * email paths apart. parseContactResult is then given the picker's result and a column array to
 * pull a display name and value from.
 */
package app.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import app.call.Universal;

public final class ContactPicker {

    /**
     * Passed to requestPermissions, which takes an array of permission names.
     */
    public static final String[] READ_CONTACTS_PERMISSION = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    /**
     * In the contacts data table, data1 holds the phone number for phone rows and the address for
     * email rows. This lets one projection serve both pickers.
     */
    public static final String[] NAME_AND_DATA_COLUMNS = new String[]{
            "display_name",
            "data1"
    };

    public static final String[] NAME_AND_DATA_COLUMNS_ALT = new String[]{
            "display_name",
            "data1"
    };

    // reads the first two of the given columns from the picked contact row
    public static Pair<String, String> parseContactResult(Context context, Intent intent, int resultCode, String[] columns) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        final Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        final Cursor cursor;
        try {
            // A failing query, for example when read access is refused, is logged and treated the
            // same as no result.
            cursor = context.getContentResolver().query(data, columns, null, null, null);
        } catch (Exception e) {
            Universal.LOG.error(e);
            return null;
        }
        if (cursor == null) {
            return null;
        }

        final String label;
        final String value;
        // Only the first row is read; the picker URI points at a single data row.
        if (cursor.moveToFirst()) {
            label = cursor.getString(cursor.getColumnIndex(columns[0]));
            value = cursor.getString(cursor.getColumnIndex(columns[1]));
        } else {
            label = null;
            value = null;
        }
        // Closed before returning; the strings were already copied out of the cursor.
        cursor.close();

        return new Pair<>(label, value);
    }

    /**
     * requestCode 1 means phone and 2 means email. Without permission only the request is made and
     * no picker opens in this call. Any other code does nothing in either branch.
     */
    public static void pickContact(final Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // we'll request read contacts permission based on requested operation:
            switch (requestCode) {
                case 1:
                    // 2001 and 2002 keep the phone and email cases apart in the permission result.
                    ActivityCompat.requestPermissions(activity, READ_CONTACTS_PERMISSION, 2001);
                    break;
                case 2:
                    ActivityCompat.requestPermissions(activity, READ_CONTACTS_PERMISSION, 2002);
                    break;
            }
        } else {
            final int pickRequestCode;
            final Uri uri;
            final String type;
            switch (requestCode) {
                case 1:
                    // Picker result codes: 1001 is for phone and 1002 is for email.
                    pickRequestCode = 1001;
                    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
                    break;
                case 2:
                    pickRequestCode = 1002;
                    uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                    type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE;
                    break;
                default:
                    return;
            }

            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(uri, type);

            // ensure that an activity can handle the intent
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // When no app can handle the pick action, the click does nothing instead of
                // throwing.
                activity.startActivityForResult(intent, pickRequestCode);
            }
        }
    }
}
