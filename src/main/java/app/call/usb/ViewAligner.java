/*
 * Moves and resizes a container view so it covers a placeholder view on screen. The container is
 * shifted by the on-screen distance between the two, so differing parents do not matter. The
 * placeholder's size is then copied and a new layout is requested.
 */
package app.call.usb;

import android.view.View;

public final class ViewAligner implements Runnable {
	public final View container;
	public final View placeholder;

	public ViewAligner(final View container, final View placeholder) {
		this.container = container;
		this.placeholder = placeholder;
	}

	@Override
	public void run() {
		final int[] placeholderPosition = new int[2];
		placeholder.getLocationOnScreen(placeholderPosition);

		final int[] containerPosition = new int[2];
		container.getLocationOnScreen(containerPosition);

		// Example: placeholder at screen x 300 and container at 100 moves the container 200 to the
		// right of its current x.
		container.setX(container.getX() + (placeholderPosition[0] - containerPosition[0]));
		container.setY(container.getY() + (placeholderPosition[1] - containerPosition[1]));

		container.getLayoutParams().width = placeholder.getWidth();
		container.getLayoutParams().height = placeholder.getHeight();

		container.requestLayout();
	}
}
