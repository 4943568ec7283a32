/*
 * Tells the user that screen sharing needs the overlay permission, and reports the answer to a
 * listener taken from the attached context.
 */
package app.call.sharing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import io.xoi.visionlive.R;

public class OverlayPermissionDialog extends BaseDialogFragment {

  public static final String TAG = OverlayPermissionDialog.class.getSimpleName();

  /**
   * Set only if the attached context implements the listener, and cleared on detach.
   */
  public OverlayPermissionListener listener;

  @Override
  public void onAttachToContext(Context context) {
    if (context instanceof OverlayPermissionListener) {
      listener = (OverlayPermissionListener) context;
    }
  }

  /**
   * Cancelling, for example with the back button, reports false just like deny.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    if (listener != null) {
      listener.onOverlayResult(false);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.universal_dialog_screen_sharing);
    builder.setMessage(R.string.universal_dialog_overlay_permission);
    builder.setPositiveButton(R.string.universal_dialog_grant, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onOverlayResult(true);
        }
      }
    });
    builder.setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onOverlayResult(false);
        }
      }
    });

    Dialog d = builder.create();
    // A touch outside does not cancel the dialog, so the user must press a button or go back.
    d.setCanceledOnTouchOutside(false);
    return d;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  public interface OverlayPermissionListener {
    /**
     * True only for grant; deny and cancel both give false.
     */
    void onOverlayResult(boolean accept);
  }
}
