/*
 * Shows a dialog that asks the user to allow location use and reports the answer through
 * LocationPermissionListener. The listener is the host context when that context implements the
 * interface. It is set in onAttachToContext and cleared in onDetach, so a button pressed after
 * detaching reports nothing. show adds the fragment only when the manager holds no fragment under
 * the same tag, which keeps repeated calls from stacking dialogs.
 */
package app.call.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.call.sharing.BaseDialogFragment;

import io.xoi.visionlive.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class LocationPermissionDialog extends BaseDialogFragment {

	public static final String TAG = LocationPermissionDialog.class.getSimpleName();

    public LocationPermissionListener listener;

    public static void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) == null) {
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(new LocationPermissionDialog(), TAG);
            ft.commit();
        }
    }

    @Override
    public void onAttachToContext(Context context) {
        if (context instanceof LocationPermissionListener) {
            listener = (LocationPermissionListener) context;
        }
    }

    /**
     * Receives the user's answer to the location request.
     */
    public interface LocationPermissionListener {
        /**
         * allow is true for the positive button and false for the negative one.
         */
        void onConfirm(boolean allow);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.universal_location_request);
        builder.setPositiveButton(R.string.universal_location_request_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onConfirm(true);
				}
			}
		});
        builder.setNegativeButton(R.string.universal_location_request_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onConfirm(false);
				}
			}
		});
        // Cancel is turned off on the builder, the dialog and the fragment, because DialogFragment
        // applies its own cancelable flag to its dialog. With all three off, neither back nor a
        // touch outside closes the dialog without an answer.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
