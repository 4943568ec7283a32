/*
 * Asks the user to accept or deny a camera activation, a microphone activation or a role switch,
 * chosen by a numeric code in the arguments, and calls the listener handed to show.
 */
package app.call.sharing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.xoi.visionlive.R;

public class PermissionRequestDialog extends BaseDialogFragment {

  public static final String TAG = PermissionRequestDialog.class.getSimpleName();
  public static final String MESSAGE_KEY = TAG + ".message";

  /**
   * Set by show rather than taken from the attached context, and not stored in the arguments.
   */
  public PermissionRequestListener listener;

  public static void show(FragmentManager fm, int messageId, PermissionRequestListener listener) {
    // If a dialog is already added under TAG, no second one is added, so repeated calls do not
    // stack dialogs.
    if (fm.findFragmentByTag(TAG) == null) {
      FragmentTransaction transaction = fm.beginTransaction();
      PermissionRequestDialog dialog = new PermissionRequestDialog();
      dialog.listener = listener;

      Bundle args = new Bundle();
      args.putInt(MESSAGE_KEY, messageId);
      dialog.setArguments(args);

      transaction.add(dialog, TAG);
      transaction.commit();
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int id = getArguments().getInt(MESSAGE_KEY);
    int messageId = R.string.universal_dialog_activate_camera;
    // Code 1 is the camera, 2 the microphone and 3 a role switch; any other code keeps the camera
    // title set above.
    switch (id) {
      case 1:
        messageId = R.string.universal_dialog_activate_camera;
        break;
      case 2:
        messageId = R.string.universal_dialog_activate_microphone;
        break;
      case 3:
        messageId = R.string.universal_dialog_switch_role;
        break;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(messageId);
    builder.setPositiveButton(R.string.universal_dialog_accept, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onAccept();
        }
      }
    });
    builder.setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onDeny();
        }
      }
    });

    AlertDialog d = builder.create();

    // The buttons are only created when the dialog is first shown, so they can still be null here
    // and each one is checked.
    Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
    Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);

    if (positive != null) {
      // Sets the given description strings as the buttons' content descriptions for accessibility
      // services.
      positive.setContentDescription("hf_use_description|Accept");
    }
    if (negative != null) {
      negative.setContentDescription("hf_use_description|Deny");
    }
    return d;
  }

  public interface PermissionRequestListener {
    void onDeny();
    /**
     * onAccept is called for the positive button, onDeny for the negative one.
     */
    void onAccept();
  }
}
