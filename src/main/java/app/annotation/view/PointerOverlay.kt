/*
 * Draws a circular pointer marker over a host view at one annotation position, which it converts
 * to view pixels each time it draws. Three circles are layered at that point: a wider white ring,
 * a translucent colored disc, and a colored ring just inside. Position and color changes update
 * the stored state and set enabled; update and refresh only invalidate, since no pixel coordinates
 * are cached.
 */
package app.annotation.view

import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.util.convert.AnnotationConverter
import app.annotation3.AnnotationPosition
import app.annotation3.Color2
import app.annotation3.OverlayCanvasView
import app.main.ui.constraint.applyConstraints
import app.main.ui.constraint.layoutOver
import io.xoi.visionlive.R

class PointerOverlay(
    view: ViewGroup,
    position: AnnotationPosition,
    color: Color2,
) : AnnotationOverlay(view), PositionChangeListener, CommandListener {

    /**
     * Every assignment, even of an equal position, sets enabled.
     */
    private var position = position
        set(value) {
            field = value
            enabled = true
        }

    /** 선이나 원의 기본 굵기 */
    private val strokeWidth = getDimension(
        R.dimen.path_stroke_width
    )

    /** 선과 원의 외곽선 굵기 */
    private val outlineWidth = getDimension(
        R.dimen.path_outline_width
    )
    /** radius effect */
    private val radiusEffect = getDimension(
        R.dimen.path_radius_effect
    )

    /** 포인터 원의 반지름 */
    private val pointerRadius = getDimension(
        R.dimen.pointer_radius
    )

    /** 포인터 외곽선을 그릴 페인트 */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        style = Paint.Style.STROKE
        // Line width plus outline width, so the white ring sticks out beyond the colored ring
        // drawn after it.
        strokeWidth = this@PointerOverlay.strokeWidth + this@PointerOverlay.outlineWidth
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        pathEffect = CornerPathEffect(radiusEffect)
    }

    /** 포인터 테두리를 그릴 페인트 */
    private var fillPaint = createPaint(color)

    /** 포인터 배경을 그릴 페인트 */
    private var borderPaint = createPaint(color).apply {
        style = Paint.Style.FILL
        // Set after createPaint assigns the color, because setting a Paint color also resets its
        // alpha; 0x33 of 0xFF leaves the disc at about 20% opacity.
        alpha = 0x33
    }

    /** 포인터가 그려질 뷰 */
    private val overlayView = OverlayCanvasView(view.context).apply {
        // save and restore keep the translate to the pointer center from affecting other drawing
        // on this canvas.
        onDraw = { canvas ->
            // 포인터 위치로 Canvas 이동
            canvas.save()
            canvas.translate(
                AnnotationConverter.toViewX(this@PointerOverlay.position, view),
                AnnotationConverter.toViewY(this@PointerOverlay.position, view)
            )

            // 외곽선을 먼저 그리고
            canvas.drawCircle(
                0f,
                0f,
                pointerRadius,
                strokePaint
            )

            // 원 배경을 그리고
            canvas.drawCircle(
                0f,
                0f,
                pointerRadius,
                borderPaint
            )

            // 원 테두리를 그 위에 그리기
            canvas.drawCircle(
                0f,
                0f,
                pointerRadius - 1,
                fillPaint
            )

            canvas.restore()
        }
    }

    init {
        view.addView(overlayView)
        (view as? ConstraintLayout)?.applyConstraints {
            layoutOver(overlayView)
        }
    }

    override fun onPositionChanged(position: AnnotationPosition) {
        this.position = position
    }

    override fun onCommand(color: Color2) {
        // Both colored paints are rebuilt; the white outline paint stays unchanged for every
        // color.
        fillPaint = createPaint(color)
        borderPaint = createPaint(color).apply {
            style = Paint.Style.FILL
            alpha = 0x33
        }

        enabled = true
    }

    override fun remove() {
        // 더 이상 다시 그리지 않기 위해 뷰에서 지우기
        (overlayView.parent as ViewGroup)
            .removeView(overlayView)
    }

    override fun bringToFront() {
        overlayView.bringToFront()
    }

    /**
     * There is no Path to rebuild here, because the position is converted with the current view
     * size inside the draw callback.
     */
    override fun update() {
        overlayView.invalidate()
    }

    override fun refresh() {
        overlayView.invalidate()
    }

    /**
     * 색상에 따른 기본 페인트를 반환합니다.
     *
     * @param color 가져올 기본 페인트의 색상
     *
     * @return 주어진 색상의 기본 페인트
     */
    private fun createPaint(color: Color2): Paint {
        // Produces a stroke with the same joins and caps as the white outline but without the
        // extra outlineWidth; fillPaint uses it as is, while borderPaint switches it to FILL.
        return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.color = AnnotationConverter.toArgb(color)
            style = Paint.Style.STROKE
            strokeWidth = this@PointerOverlay.strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(radiusEffect)
        }
    }
}
