/*
 * Part of the host stand-in (see Start): the layout part of the WebView's engine (Chromium), which can't be had here.
 * WebView hands its measuring and its frame to the engine; Robolectric's stands in with one that does nothing, so a
 * WebView never gets a size. Here the engine measures the view as the container asks and sets its frame, as Chromium
 * does through WebView.PrivateAccess; the rest is Robolectric's WebView (pages are recorded, not rendered).
 */
package host;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
	@RealObject
	private WebView realView;

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED spec gives 0 and AT_MOST the full limit here; Chromium sizes a
		// wrap_content WebView to its page.
		realView.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return realView.new PrivateAccess().super_setFrame(left, top, right, bottom);
	}
}
