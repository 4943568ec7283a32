/*
 * Popup that shows a shared location during a call: the coordinates in degrees, minutes and
 * seconds as a map link, the accuracy, the age of the fix, a progress indicator while a request
 * runs, and a button to ask for the location. It reads its state from a GpsRequest, registers on
 * the SDK bus when constructed, and redraws on each GpsRequest event until dismissal unregisters
 * it. show must run before refresh, because show inflates and binds every view that refresh writes
 * to.
 */
package app.call.sharing;

import android.content.Context;
import android.location.Location;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.eventbus.Subscribe;

import app.support.SpannableBuilder;

import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.ui.TimeAgoTextView;
import com.lanmezo.universal.ui.IndeterminateImageView;

import io.xoi.visionlive.R;

import java.util.Locale;

import net.midanex.sdk.Rtcc;

public class LocationPopup extends BasePopupWindow implements PopupWindow.OnDismissListener {

  public static final int NO_FLAGS = 0;

  public final GpsRequest request;

  /**
   * The texts are loaded from resources in show; placeName is read by the link span when the
   * coordinates are tapped.
   */
  public String noCoordinatesText, noAccuracyText, emptyText, accuracyFormat, placeName;
  public Button requestButton;
  public TextView coordinatesView, accuracyView;
  public IndeterminateImageView aLocationIndicator;
  public TimeAgoTextView timeView;

  public LocationPopup(GpsRequest request) {
    super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    this.request = request;
    setOnDismissListener(this);
    // Registered until dismissed, so GPS state events refresh the popup meanwhile.
    Rtcc.instance().bus().register(this);
  }

  /**
   * Binds the views of the popup's layout and shows it below the anchor; its button asks the
   * other side for the location.
   */
  public void show(View anchor) {
    Context context = anchor.getContext();
    View content = LayoutInflater.from(context).inflate(R.layout.universal_popup_location, null);
    requestButton = content.findViewById(R.id.universal_location_popup_request);
    coordinatesView = content.findViewById(R.id.universal_location_popup_coordinates);
    accuracyView = content.findViewById(R.id.universal_location_popup_accuracy);
    aLocationIndicator = content.findViewById(R.id.universal_location_popup_progress);
    timeView = content.findViewById(R.id.universal_location_popup_time);
    // The coordinates are a link to the map.
    coordinatesView.setMovementMethod(LinkMovementMethod.getInstance());
    noCoordinatesText = context.getString(R.string.universal_location_popup_no_coordinates);
    noAccuracyText = context.getString(R.string.universal_location_popup_no_accuracy);
    emptyText = context.getString(R.string.universal_location_popup_empty);
    accuracyFormat = context.getString(R.string.universal_location_popup_accuracy);
    timeView.defaultText = emptyText;
    requestButton.setOnClickListener(new LocationShareClickListener(this));
    setContentView(content);
    // Together with focusable, this lets a touch outside close the popup, which runs onDismiss and
    // unregisters it from the bus.
    setOutsideTouchable(true);
    setFocusable(true);
    refresh();
    showAsDropDown(anchor);
  }

  public final void refresh() {
    boolean requesting = request.requested;
    Location location = request.location;
    requestButton.setEnabled(true);
    // The pending flag picks between the initial and the follow-up request label.
    requestButton.setText(request.locationPending
                                  ? R.string.universal_location_popup_request_initial
                                  : R.string.universal_location_popup_request_following);

    if (requesting) {
      aLocationIndicator.showWithAnimation();
    } else {
      aLocationIndicator.hideWithAnimation(false);
    }

    coordinatesView.setText(location == null ? noCoordinatesText : buildCoordinates(location));

    accuracyView
            .setText(location == null ? noAccuracyText : buildAccuracyOrEmpty(location.getAccuracy()));

    timeView.setTimestamp(location != null ? location.getTime() : 0L);

    // A fix with no accuracy or no time replaces the texts set above with the empty placeholder;
    // with no location at all, the no-coordinates and no-accuracy texts stay.
    if (location != null) {
      if (location.getAccuracy() <= 0f) {
        accuracyView.setText(emptyText);
      }
      if (location.getTime() <= 0L) {
        timeView.setText(emptyText);
      }
    }
  }

  /**
   * Wraps the formatted text in a LocationLinkSpan, so a tap on the coordinates opens the map.
   */
  private CharSequence buildCoordinates(Location location) {
    SpannableBuilder s = new SpannableBuilder();
    ClickableSpan l = new LocationLinkSpan(this, location);
    s.openSpan(l);

    String formatted;
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    try {

      // Works in whole seconds of arc: 48.8584 becomes 175890 seconds, which gives 48 degrees with
      // 3090 left over, that is 51 minutes and 30 seconds.
      int latitudeSecond = (int) Math.round(latitude * 3600);
      // Integer division truncates toward zero and the remainder keeps the sign, so abs is taken:
      // -33.8688 rounds to -121928, which gives -33 degrees and 3128 seconds, that is 52 minutes
      // and 8 seconds.
      int latitudeDegree = latitudeSecond / 3600;
      latitudeSecond = Math.abs(latitudeSecond % 3600);
      int latitudeMinute = latitudeSecond / 60;
      latitudeSecond %= 60;

      int longitudeSecond = (int) Math.round(longitude * 3600);
      int longitudeDegree = longitudeSecond / 3600;
      longitudeSecond = Math.abs(longitudeSecond % 3600);
      int longitudeMinute = longitudeSecond / 60;
      longitudeSecond %= 60;

      // The hemisphere comes from the raw value, so a latitude of -0.5 still shows S even though
      // its degree part is zero.
      String latitudeCD = latitude >= 0 ? "N" : "S";
      String longitudeCD = longitude >= 0 ? "E" : "W";

      // Degrees are printed without a sign because the hemisphere letter carries it.
      formatted = String.format(Locale.US, "%d°%d'%d\"%s  %d°%d'%d\"%s",
                                Math.abs(latitudeDegree), latitudeMinute, latitudeSecond, latitudeCD,
                                Math.abs(longitudeDegree), longitudeMinute, longitudeSecond,
                                longitudeCD);
    } catch (Exception e) {
      // The fallback prints plain decimal degrees with five decimals.
      formatted = String.format(Locale.US, "%8.5f %8.5f", latitude, longitude);
    }
    s.append(formatted);

    s.closeSpan();
    return s.build();
  }

  private String buildAccuracyOrEmpty(float accuracy) {
    // Rounded before the check, so 4.6 shows as 5, while 0.4 rounds to 0 and gives the empty text.
    int acc = Math.round(accuracy);
    return acc > 0 ? String.format(Locale.getDefault(), accuracyFormat, acc) : emptyText;
  }

  @Subscribe
  public void onRemoteStateGpsEvent(GpsRequest.Event e) {

    refresh();

    update();
  }

  @Override
  public void onDismiss() {
    // Pairs with the registration in the constructor, so a dismissed popup receives no more
    // events.
    Rtcc.instance().bus().unregister(this);
  }
}
