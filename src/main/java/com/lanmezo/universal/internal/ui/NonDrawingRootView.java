/*
 * Blank view that tells the framework it draws nothing; only its size matters.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.view.View;

public class NonDrawingRootView extends View {

    public NonDrawingRootView(Context context) {
        super(context);
        setWillNotDraw(true);
    }
}
