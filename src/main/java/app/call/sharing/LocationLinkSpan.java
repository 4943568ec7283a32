/*
 * Makes a location clickable in text, so a tap opens it in the Maps app or a browser map page, or
 * else copies the coordinates to the clipboard.
 */
package app.call.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import app.call.AppContext;

import io.xoi.visionlive.R;

public class LocationLinkSpan extends ClickableSpan {

  public final LocationPopup owner;
  public final Location location;

  public LocationLinkSpan(LocationPopup owner, Location location) {
    this.owner = owner;
    this.location = location;
  }

  @Override
  public void onClick(View widget) {
    Context context = widget.getContext();
    PackageManager packageManager = context.getPackageManager();
    // Read from the popup at click time, so the span uses the current place name.
    String placeName = owner.placeName;
    // The name is URL-encoded inside parentheses after the coordinates: a place named Home gives
    // "(Home)", and an empty or null name adds nothing.
    String label = TextUtils.isEmpty(placeName) ? "" : "(" + Uri.encode(placeName) + ")";

    // Prefer the Google Maps app, then any browser, else copy the coordinates.
    Uri uri = Uri.parse("geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude() + label);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setPackage("com.google.android.apps.maps");
    // resolveActivity returns null when no installed Maps app can handle the geo URI.
    if (intent.resolveActivity(packageManager) != null) {
      context.startActivity(intent);
    } else {
      Uri webUri = Uri.parse("https://maps.google.com/?q=" + location.getLatitude() + ","
              + location.getLongitude() + label);
      Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
      if (webIntent.resolveActivity(packageManager) != null) {
        context.startActivity(webIntent);
      } else {
        // Only the bare coordinates are copied, without the place label.
        AppContext.copyToClipboard(context.getApplicationContext(),
                location.getLatitude() + "," + location.getLongitude());
        Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
