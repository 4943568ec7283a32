/*
 * RecyclerView that drops all touches, so neither it nor its children receive them.
 */
package com.lanmezo.libraries.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * 터치 이벤트를 전달하지 않는 RecyclerView
 */
class NotDispatchingEventRecyclerView(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {

    /**
     * Skipping super stops scrolling and child clicks; false marks the event unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
