/*
 * Shows a text annotation over a parent view: a TextView label, plus a canvas view that draws a
 * connector line from an anchor point to the label, a dot at the anchor and a rounded background
 * behind the label. Both points are kept in annotation coordinates and converted to view pixels by
 * AnnotationConverter each time they are drawn or the label is placed. The listener callbacks
 * replace the paint, text size, text or positions and then set enabled to true. The label is
 * centered on its point by updatePosition, which reads the TextView's measured size, so it runs
 * only after a layout pass.
 */
package app.annotation.view

import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import app.annotation3.AnnotationPosition
import app.annotation3.AnnotationScale
import app.annotation3.Color2
import app.annotation3.OverlayCanvasView
import app.annotation3.TextParameters
import app.call.AppContext
import app.common.util.convert.AnnotationConverter
import app.layout.GlobalLayoutOnce
import io.xoi.visionlive.R

class TextOverlay(
    view: ViewGroup,
    private val origin: AnnotationPosition,
    color: Color2,
    scale: AnnotationScale?,
    private val parameters: TextParameters
) : AnnotationOverlay(view), CommandListener, ScaleListener, PositionChangeListener, TextListener {
    private val textRadius = getDimension(R.dimen.text_radius)
    private val textRadiusEffect = getDimension(R.dimen.text_radius_effect)
    private val textView = TextView(view.context)
    /**
     * A var because onCommand replaces it; the same paint draws the line, the anchor dot and the
     * label background.
     */
    private var paint = createPaint(color)
    /**
     * Center of the label in annotation coordinates; onPositionChanged and onText both replace it.
     */
    private var labelPosition: AnnotationPosition = parameters.position
    private var anchorPosition = origin

    // Draws the connector from the anchor to the label, the anchor dot and the label background
    private val drawView = OverlayCanvasView(view.context).apply {
        // Reads the current fields and the label's bounds on every draw, so invalidating the view
        // is enough to show new positions or a new paint.
        onDraw = {
            it.drawLine(
                AnnotationConverter.toViewX(anchorPosition, view), AnnotationConverter.toViewY(anchorPosition, view),
                AnnotationConverter.toViewX(labelPosition, view), AnnotationConverter.toViewY(labelPosition, view), paint
            )
            it.drawCircle(AnnotationConverter.toViewX(anchorPosition, view), AnnotationConverter.toViewY(anchorPosition, view), textRadius, paint)
            it.drawRoundRect(
                RectF(textView.x, textView.y, textView.x + textView.width, textView.y + textView.height),
                textRadiusEffect, textRadiusEffect, paint
            )
        }
    }

    init {
        // Added before the label, so the label comes later in child order and its text sits on top
        // of the background drawn here.
        view.addView(drawView, view.width, view.height)

        // Width comes from a dimension resource passed through AppContext.convertDimension and
        // then toViewSize; the height wraps the text.
        val w = AnnotationConverter.toViewSize(AppContext.convertDimension(getDimension(R.dimen.text_width)), view)
        view.addView(textView, ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT))
        val textHorizontalPadding = getDimension(R.dimen.text_horizontal_padding).toInt()
        val textVerticalPadding = getDimension(R.dimen.text_vertical_padding).toInt()
        textView.setPadding(textHorizontalPadding, textVerticalPadding, textHorizontalPadding, textVerticalPadding)
        // Positions the label once its size is known
        textView.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutOnce(textView) {
            updatePosition()
        })
        textView.text = parameters.message

        // Initial color and scale go through the listener methods; a null scale becomes 2, giving
        // a size of 2 * 4 + 7 = 15 before toViewSize.
        onCommand(color)
        onScale(scale ?: AnnotationScale(2))
    }

    override fun onScale(scale: AnnotationScale) {
        // Text size grows linearly with the scale percentage, e.g. 10 gives 4 * 10 + 7 = 47 before
        // conversion by toViewSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnnotationConverter.toViewSize(scale.percentage * 4 + 7, view).toFloat())
        enabled = true
    }

    override fun onPositionChanged(position: AnnotationPosition) {
        // An unchanged anchor returns early, leaving positions and enabled untouched.
        if (anchorPosition == position) {
            return
        }
        anchorPosition = position
        // Keeps the label at its original offset from the origin: with parameters.position (5, 5),
        // origin (1, 1) and a new anchor (3, 2), the label moves to (7, 6). Any position set
        // earlier by onText is replaced.
        labelPosition = AnnotationPosition(
            parameters.position.x - origin.x + position.x,
            parameters.position.y - origin.y + position.y
        )
        updatePosition()
        enabled = true
    }

    override fun onCommand(color: Color2) {
        paint = createPaint(color)
        textView.setTextColor(AnnotationConverter.toArgb(AnnotationConverter.toStrokeColor(color)))
        enabled = true
    }

    override fun onText(text: TextParameters) {
        textView.text = text.message
        // Sets the label's position directly; the anchor stays where it is.
        labelPosition = text.position
        updatePosition()
        enabled = true
    }

    /**
     * Detaches both views from whatever parent each has at the time of the call.
     */
    override fun remove() {
        (drawView.parent as ViewGroup).removeView(drawView)
        (textView.parent as ViewGroup).removeView(textView)
    }

    override fun bringToFront() {
        // Canvas first, then label, so the label stays above its own background.
        drawView.bringToFront()
        textView.bringToFront()
    }

    override fun update() {
        val params = textView.layoutParams
        // Recomputes the width from the parent's current size, as in init.
        params.width = AnnotationConverter.toViewSize(AppContext.convertDimension(getDimension(R.dimen.text_width)), view)
        textView.layoutParams = params
        textView.requestLayout()
        // Deferred to a later main-thread message so that centering and the redraw happen after
        // the current call returns and the requested layout can run.
        Handler(Looper.getMainLooper()).post {
            updatePosition()
            drawView.invalidate()
        }
    }

    /**
     * Only redraws the canvas; the label is not re-centered.
     */
    override fun refresh() {
        drawView.invalidate()
    }

    private fun createPaint(color: Color2) = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        this.color = AnnotationConverter.toArgb(color)
        style = Paint.Style.FILL
        strokeWidth = getDimension(R.dimen.text_stroke_width)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private fun updatePosition() {
        // Subtracting half the measured size centers the label on its point, e.g. a view x of 200
        // and a width of 120 give 140.
        textView.x = AnnotationConverter.toViewX(labelPosition, view) - textView.width / 2f
        textView.y = AnnotationConverter.toViewY(labelPosition, view) - textView.height / 2f
    }
}
