/*
 * Paint preset with a mostly opaque black color (alpha 0xCC), used to fill the rounded box behind
 * a participant's name label.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Paint;

@SuppressWarnings("deprecation")
public class LabelBackgroundPaint extends Paint {

	public LabelBackgroundPaint(int flags) {
		super(flags);
		setColor(0xCC000000);
	}

}
