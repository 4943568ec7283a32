/*
 * TextPaint preset for white, horizontally centered, linear text. Centered alignment means the x
 * passed to drawText is the text's midpoint, and the thumbnail view relies on that when it places
 * its label.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Paint;
import android.text.TextPaint;

@SuppressWarnings("deprecation")
public class LabelTextPaint extends TextPaint {

	public LabelTextPaint(int flags) {
		super(flags);
		setColor(0xFFFFFFFF);
		setTextAlign(Paint.Align.CENTER);
		setLinearText(true);
	}

}
