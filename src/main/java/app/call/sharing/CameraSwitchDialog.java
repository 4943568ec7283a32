/*
 * Asks the user to accept a switch to the front or rear camera source passed in the arguments, and
 * reports the answer together with that source to a listener taken from the attached context.
 */
package app.call.sharing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.call2.VideoModule.CameraSource;

import io.xoi.visionlive.R;

public class CameraSwitchDialog extends BaseDialogFragment {

  public static final String TAG = CameraSwitchDialog.class.getSimpleName();
  public static final String SOURCE_KEY = TAG + ".source";

  /**
   * Set only when the attached context implements the interface, and cleared on detach, so clicks
   * after detaching report nothing.
   */
  public CameraSwitchListener listener;

  @Override
  public void onAttachToContext(Context context) {
    if (context instanceof CameraSwitchListener) {
      listener = (CameraSwitchListener) context;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final CameraSource source = getArguments().getParcelable(SOURCE_KEY);
    // With no source in the arguments, no dialog is built.
    if (source == null) return null;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(source.isFront() ? R.string.universal_dialog_camera_front : R.string.universal_dialog_camera_rear);
    builder.setPositiveButton(R.string.universal_dialog_accept, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onResult(source, true);
        }
      }
    });
    builder.setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onResult(source, false);
        }
      }
    });

    return builder.create();
  }
  
  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  public interface CameraSwitchListener {
    /**
     * Receives the source that was shown, with true for accept and false for deny.
     */
    void onResult(CameraSource source, boolean result);
  }
}
