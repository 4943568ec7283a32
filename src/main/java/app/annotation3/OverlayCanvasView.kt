package app.annotation3

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * 위치에 따른 주석을 표시하는 커스텀 뷰
 *
 * 클릭할 수 없도록 설정된 View로, Canvas를 직접 조작하여 주석을 표시
 *
 * @property onDraw Canvas에 그려질 때 호출되는 콜백
 */
class OverlayCanvasView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Invoked on every draw pass; while null the view draws nothing.
     */
    var onDraw: ((Canvas) -> Unit)? = null

    init {
        // 클릭을 받지 않도록 비활성화
        isClickable = false
    }

    /**
     * super.onDraw is not called, so the callback alone decides what appears.
     */
    override fun onDraw(canvas: Canvas) {
        onDraw?.invoke(canvas)
    }
}
