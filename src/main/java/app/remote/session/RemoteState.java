/*
 * Mirrors the remote peer's media state from data-channel actions received as a CallStepListener.
 * Each action sets flags for mute, torch, camera, player, camera source, zoom or the last share
 * action. Location actions go to a lazily created GpsRequest. onStateChanged does nothing, and
 * callers read the public fields directly.
 */
package app.remote.session;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.view.ViewUtils;

import app.call.step.CallStep.CallStepListener;

import app.call2.VideoModule.CameraSource;

public class RemoteState implements CallStepListener {
  public boolean muted;
  public boolean flashAvailable;
  public boolean flashEnabled;
  public boolean cameraEnabled;
  public boolean cameraPaused;
  public boolean playerEnabled;
  public boolean playerPaused;
  public float zoomPercent;
  public String lastShareAction;
  public CameraSource cameraSource;
  /**
   * Not touched by any code in this class.
   */
  public boolean gpsPending = false;
  public GpsRequest gpsRequest;

  @Override
  public void onActionReceived(DataChannelAction action, String data) {

    switch (action) {
      case STARTED_MUTE:
        muted = true;
        break;
      case STOPPED_MUTE:
        muted = false;
        break;
      case STARTED_LIGHT:
        // Turning the torch on also marks it as available.
        flashEnabled = flashAvailable = true;
        break;
      case STOPPED_LIGHT:
        flashEnabled = false;
        break;
      case TORCH_AVAILABLE:
        flashAvailable = true;
        break;
      case TORCH_UNAVAILABLE:
        // When the torch becomes unavailable, it is also marked off.
        flashEnabled = flashAvailable = false;
        break;
      case STARTED_CAMERA:
        // Camera and player exclude each other, so starting the camera clears both player flags.
        cameraEnabled = true;
        cameraPaused = false;
        playerEnabled = false;
        playerPaused = false;
        break;
      case STOPPED_CAMERA:
        cameraEnabled = false;
        cameraPaused = false;
        // Stopping the camera resets the torch flags and sets zoom back to zero.
        flashEnabled = flashAvailable = false;
        zoomPercent = 0;
        break;
      case STARTED_HOLD:
        cameraPaused = true;
        break;
      case STOPPED_HOLD:
        cameraPaused = false;
        break;
      case STARTED_PLAYER:
        // Starting the player clears both camera flags, the mirror of STARTED_CAMERA.
        playerEnabled = true;
        playerPaused = false;
        cameraEnabled = false;
        cameraPaused = false;
        break;
      case STOPPED_PLAYER:
        playerEnabled = false;
        playerPaused = false;
        break;
      case PAUSED_PLAYER:
        playerPaused = true;
        break;
      case RESUMED_PLAYER:
        playerPaused = false;
        break;
      case SETTED_CAMERA_FRONT:
        cameraSource = CameraSource.FRONT;
        break;
      case SETTED_CAMERA_REAR:
        cameraSource = CameraSource.BACK;
        break;
      case ZOOMED_CAMERA:
        // Zoom data must be exactly four hex digits. For example, "0032" parses to 50, which is
        // then converted to a float percent. Any other length leaves zoomPercent unchanged.
        if (data != null && data.length() == 4) {
          final int level = Integer.valueOf(data, 16);
          zoomPercent = ViewUtils.intPercentToFloatPercent(level);
        }
        break;
      case STARTED_SHARE:
      case SELECTED_PICTURE:
      case SELECTED_PHOTO:
      case STARTED_SCREENCAST:
        // Stores the constant's name, for example "STARTED_SHARE", not the data argument.
        lastShareAction = action.name();
        break;
      default:
        // location actions are handled by the GPS request
        if (GpsRequest.LOCATION_ACTIONS.contains(action)) {
          if (gpsRequest == null) gpsRequest = new GpsRequest();
          gpsRequest.onActionReceived(action, data);
        }
        break;
    }
  }

  public GpsRequest getGpsRequest() {
    // Uses the same lazy creation as the default branch, so callers never get null.
    if (gpsRequest == null) gpsRequest = new GpsRequest();
    return gpsRequest;
  }

  @Override
  public void onStateChanged() {
  }

  @Override
  public String toString() {
    return "RemoteState{" +
        "isMuted=" + muted +
        ", isFlashAvailable=" + flashAvailable +
        ", isFlashEnabled=" + flashEnabled +
        ", isCameraEnabled=" + cameraEnabled +
        ", isCameraPaused=" + cameraPaused +
        ", isPlayerEnabled=" + playerEnabled +
        ", isPlayerPaused=" + playerPaused +
        ", cameraSource=" + cameraSource +
        ", lastShareAction=" + lastShareAction +
        '}';
  }
}
