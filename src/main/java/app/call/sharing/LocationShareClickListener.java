/*
 * Button handler that restarts the location request over the data channel and marks the shared
 * request as started.
 */
package app.call.sharing;

import android.view.View;

import com.lanmezo.universal.internal.model.DataChannelAction;

public class LocationShareClickListener implements View.OnClickListener {

  public final LocationPopup owner;

  public LocationShareClickListener(LocationPopup owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    if (owner.request.requested) {
      // Stop the pending request before starting a new one.
      DataChannelAction.STOP_LOCATION.send();
    }
    // Sent on every click, so each click begins a fresh request.
    DataChannelAction.START_LOCATION.send();

    owner.request.startRequest();
  }
}
