/*
 * Draws a freehand stroke as a white-outlined colored line over a host view, starting at an anchor
 * position. Incoming positions are kept as annotation coordinates and appended to a Path in view
 * pixels; update rebuilds that Path from the anchor and the stored points for the current view
 * size. A separate offset, measured from the anchor, shifts the whole drawing at draw time, and
 * color commands swap the line paint.
 */
package app.annotation.view

import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.util.convert.AnnotationConverter
import app.annotation3.AnnotationPosition
import app.annotation3.Color2
import app.annotation3.OverlayCanvasView
import app.main.ui.constraint.applyConstraints
import app.main.ui.constraint.layoutOver
import io.xoi.visionlive.R

class PathOverlay(
    view: ViewGroup,
    position: AnnotationPosition,
    color: Color2,
) : AnnotationOverlay(view), PositionListener,
    CommandListener, PositionChangeListener {

    /**
     * Offset from the anchor in annotation units; the draw callback multiplies it by the view
     * size, so 0.1 on a 1000 px wide view shifts the path 100 px.
     */
    private var offsetX = 0.0
    private var offsetY = 0.0

    private val anchor = position

    /** 선의 기본 굵기 */
    private val strokeWidth = getDimension(
        R.dimen.path_stroke_width
    )

    /** 선의 외곽선 굵기 */
    private val outlineWidth = getDimension(
        R.dimen.path_outline_width
    )

    /** 선의 둥근 정도 */
    private val cornerRadius = getDimension(
        R.dimen.path_radius_effect
    )

    /** 그려질 경로의 위치들 */
    private val points = ArrayList<AnnotationPosition>()

    /** 외곽선을 그릴 페인트 */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        style = Paint.Style.STROKE
        // Wider than the line by outlineWidth, so with a 4 px line and a 2 px outline this white
        // stroke is 6 px and shows 1 px on each side of the colored line drawn over it.
        strokeWidth = this@PathOverlay.strokeWidth + this@PathOverlay.outlineWidth
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        pathEffect = CornerPathEffect(this@PathOverlay.cornerRadius)
    }

    /** 기본 경로를 그릴 페인트 */
    private var linePaint = createPaint(color)

    /** 기본 경로 */
    private val path = Path()

    /** 경로가 그려질 뷰 */
    private val overlayView = OverlayCanvasView(view.context).apply {
        // Coordinates are converted when the Path is built, not here, so a view size change needs
        // update rather than only a redraw.
        onDraw = { canvas ->
            // 앵커 기준 offset 비율을 뷰 크기로 환산해 Canvas 이동
            val offset = view.width * offsetX
            val offsetY = view.height * offsetY
            canvas.translate(offset.toFloat(), offsetY.toFloat())

            // 외곽선을 먼저 그리고
            canvas.drawPath(path, strokePaint)

            // 기본 선을 위에 그리기
            canvas.drawPath(path, linePaint)
        }
    }

    init {
        view.addView(overlayView)
        (view as? ConstraintLayout)?.applyConstraints {
            layoutOver(overlayView)
        }

        // 기존 경로모양을 새롭게 표시
        points.clear()
        // The anchor is only a moveTo and is never added to points, which is why update re-adds it
        // separately before the stored points.
        path.apply {
            moveTo(
                AnnotationConverter.toViewX(position, view),
                AnnotationConverter.toViewY(position, view)
            )
        }
    }

    override fun onPosition(position: AnnotationPosition) {
        // Kept as annotation coordinates so update can convert them again after the view size
        // changes.
        points += position
        path.apply {
            lineTo(
                AnnotationConverter.toViewX(position, view),
                AnnotationConverter.toViewY(position, view)
            )
        }

        enabled = true
    }

    override fun onPositionChanged(position: AnnotationPosition) {
        // offset = position - anchor
        offsetX = position.x - anchor.x
        // Replaces the offset rather than adding to it, so it is always measured from the original
        // anchor.
        offsetY = position.y - anchor.y

        enabled = true
    }

    /**
     * Only the colored line changes; the white outline paint stays the same for every color.
     */
    override fun onCommand(color: Color2) {
        linePaint = createPaint(color)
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

    override fun update() {
        // 현재 뷰 크기에 맞춰 경로를 다시 계산
        path.reset()
        // Without the reset above, these calls would append a second copy of the stroke to the
        // existing Path.
        path.moveTo(
            AnnotationConverter.toViewX(anchor, view),
            AnnotationConverter.toViewY(anchor, view)
        )
        for (point in points) {
            path.lineTo(
                AnnotationConverter.toViewX(point, view),
                AnnotationConverter.toViewY(point, view)
            )
        }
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
        return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.color = AnnotationConverter.toArgb(color)
            style = Paint.Style.STROKE
            strokeWidth = this@PathOverlay.strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(cornerRadius)
        }
    }

}
