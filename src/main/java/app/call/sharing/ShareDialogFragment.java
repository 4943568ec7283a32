package app.call.sharing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import io.xoi.visionlive.R;

import app.session.state.UsecaseBuilder;

/**
 * Dialog for picking which kind of media to share.
 */
public class ShareDialogFragment extends BaseDialogFragment {
    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    public Listener listener;

    @Override
    public void onAttachToContext(Context context) {
        // The host is used as the listener only when it implements Listener; otherwise every
        // choice is ignored.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item order must match the indices handled in the click switch below.
        final CharSequence[] items = new CharSequence[]{
                getText(R.string.universal_call_share_picture_camera),
                getText(R.string.universal_call_share_picture_gallery),
                getText(R.string.universal_call_share_video_gallery),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.universal_call_share_content_title);
        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Indices 0 to 2 follow the items array; any other index is ignored.
                    switch (which) {
                        case 0:
                            listener.onCameraPictureSelected();
                            break;
                        case 1:
                            listener.onGalleryPictureSelected();
                            break;
                        case 2:
                            listener.onVideoGallerySelected();
                            break;
                    }
                }
            }
        };
        builder.setItems(items, itemListener);
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks arriving after detach do not reach the old host.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        final UsecaseBuilder builder = UsecaseBuilder.current();
        if (builder != null) {
            // Records that the dialog is visible, and onStop clears it, while a builder is
            // current.
            builder.state.dialogVisible = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final UsecaseBuilder builder = UsecaseBuilder.current();
        if (builder != null) {
            builder.state.dialogVisible = false;
        }
    }

    public interface Listener {
        void onCameraPictureSelected();

        void onGalleryPictureSelected();

        void onVideoGallerySelected();

        void onCancelled();
    }
}
