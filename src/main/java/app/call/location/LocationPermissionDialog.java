package app.call.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.call.sharing.BaseDialogFragment;

import io.xoi.visionlive.R;

import j.b.c.i_2;
import j.m.b.a;
import j.m.b.b0;

public class LocationPermissionDialog extends BaseDialogFragment {

	public static final String TAG = LocationPermissionDialog.class.getSimpleName();

    public LocationPermissionListener listener;

    public static void show(b0 manager) {
        // Skips showing when a dialog with this tag is already attached, which avoids stacking
        // duplicates.
        if (manager.I(TAG) == null) {
            final a ft = new a(manager);
            ft.f(0, new LocationPermissionDialog(), TAG, 1);
            ft.i();
        }
    }

    @Override
    public void onAttachToContext(Context context) {
        // The host context must implement LocationPermissionListener, or the answer is silently
        // dropped.
        if (context instanceof LocationPermissionListener) {
            listener = (LocationPermissionListener) context;
        }
    }

    /**
     * Receives the user's answer to the location request.
     */
    public interface LocationPermissionListener {
        void onConfirm(boolean allow);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        i_2.a builder = new i_2.a(getActivity());
        builder.b(R.string.universal_location_request);
        builder.e(R.string.universal_location_request_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onConfirm(true);
				}
			}
		});
        builder.c(R.string.universal_location_request_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onConfirm(false);
				}
			}
		});
        // Cancelation is blocked on the builder, the dialog and the fragment, so only Yes or No
        // can close it and back or outside taps do nothing.
        builder.a.n = false;
        Dialog dialog = builder.a();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the clicks never call into a detached activity.
        listener = null;
    }
}
