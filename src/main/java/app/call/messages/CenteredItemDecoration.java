/*
 * Gives each RecyclerView item equal left and right offsets so it sits horizontally centered in
 * the parent's padded width. The item's width is needed before layout, so the item is measured
 * here with specs built from the parent's size and padding and the child's layout params.
 */
package app.call.messages;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CenteredItemDecoration extends RecyclerView.ItemDecoration {
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
		outRect.set(0, 0, 0, 0);

		// AT_MOST lets a wrap_content child report its natural width, capped at the parent's
		// width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
				View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
				View.MeasureSpec.UNSPECIFIED);

		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
				parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
		int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
				parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

		view.measure(childWidthSpec, childHeightSpec);

		// Example: a parent 1080 wide with 40 padding on each side gives a span of 1000, so an
		// item measured at 600 gets 200 on each side.
		int totalSpan = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();

		// horizontal inset that centers the item inside the padded width
		final int left = (totalSpan - view.getMeasuredWidth()) / 2;
		outRect.set(left, 0, left, 0);
	}
}
