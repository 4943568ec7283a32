/*
 * Paint preset with a translucent black color (alpha 0x44), used as the backdrop fill when no
 * video is shown.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Paint;

@SuppressWarnings("deprecation")
public class EmptyPaint extends Paint {

	public EmptyPaint(int flags) {
		super(flags);
		setColor(0x44000000);
	}

}
