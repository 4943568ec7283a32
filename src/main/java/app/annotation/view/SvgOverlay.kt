package app.annotation.view

import android.graphics.drawable.PictureDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.common.util.convert.AnnotationConverter
import app.annotation3.AnnotationPosition
import app.annotation3.AnnotationRotation
import app.annotation3.AnnotationScale
import app.annotation3.Color2
import app.settings.Setting
import com.caverock.androidsvg.SVG
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/**
 * 스티커나 애니메이션의 렌더링을 담당하는 오버레이
 *
 * period 값이 있고 프레임이 여러 개일 때 period 간격으로 프레임을 갱신함.
 */
class SvgOverlay(
    view: ViewGroup,
    position: AnnotationPosition,
    color: Color2,
    scale: AnnotationScale?,
    rotation: AnnotationRotation?,
    setting: Setting,
    private val mainScheduler: Scheduler
) : AnnotationOverlay(view), PositionChangeListener, ScaleListener,
    CommandListener, RotationListener, ItemListener {

    private var scale = scale
        set(value) {
            // Equal values are ignored so repeated events cause no extra layout.
            if (field != value) {
                field = value
                enabled = true
            }
        }

    private var position = position
        set(value) {
            if (field != value) {
                field = value
                enabled = true
            }
        }

    private var color = color
        set(value) {
            if (field != value) {
                field = value
                // This passes the property getter, which already holds the new value, so the
                // frames use the new color.
                renderPictures(setting, color)
            }
        }

    /** 현재 설정 */
    private var setting = setting
        /** 아이템이 변경되었다면 값 설정 후 및 렌더링 후, 다음에 다시 그릴 수 있도록 업데이트 필요 */
        set(value) {
            if (field != value) {
                field = value
                // Re-rendering restarts the animation from the first frame.
                renderPictures(value, color)
                enabled = true
            }
        }

    private val imageView = ImageView(view.context).apply {
        // Software layer is used here for drawing the Picture-based drawables.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }


    /** 다음 프레임 표시 예약 작업 */
    private var disposable: Disposable? = null

    init {
        // 값을 뷰에 반영하고, 그림을 그리기 위한 기본 값 작성
        refresh()

        // 스티커의 그림을 뷰에 작성하고, 프레임 업데이트 시작
        renderPictures(setting, color)

        if (rotation != null) {
            imageView.rotation = rotation.value.toFloat()
        }
    }

    override fun onRotation(rotation: AnnotationRotation) {
        // Apply rotation directly to the image view
        imageView.rotation = rotation.value.toFloat()
    }

    override fun onScale(scale: AnnotationScale) {
        this.scale = scale
    }

    override fun onPositionChanged(position: AnnotationPosition) {
        this.position = position
    }

    override fun onCommand(color: Color2) {
        this.color = color
    }


    override fun onItem(setting: Setting) {
        this.setting = setting
    }

    override fun remove() {
        // Disposing the timer stops frame updates for a view that is no longer attached.
        disposable?.dispose()
        (imageView.parent as ViewGroup).removeView(imageView)
    }

    override fun bringToFront() {
        imageView.bringToFront()
    }

    override fun update() {
        refresh()
    }

    override fun refresh() {
        // 최종 크기 계산
        val scale = scale?.let {
            // A percentage of 150 gives a factor of 1.5 of the base size.
            val scale = it.percentage / 100f // 백분율을 배율로
            val baseSize = AnnotationConverter.getBaseSize(view)
            scale * baseSize
        } ?: AnnotationConverter.getBaseSize(view)

        val s = setting
        val width = s.width * scale
        val height = s.height * scale

        // pivot을 스티커의 "손잡이" 위치로 설정
        imageView.pivotX = s.hotPointX * width
        imageView.pivotY = s.hotPointY * height
        
        // 보정 계산하지 않고 정밀 좌표 그대로 적용
        imageView.x = AnnotationConverter.toViewX(position, view) - imageView.pivotX
        // Subtracting the pivot puts the hot point, not the top left corner, on the annotation
        // position; rotation and scaling also turn around it.
        imageView.y = AnnotationConverter.toViewY(position, view) - imageView.pivotY

        // 이미지 크기를 최종 계산된 크기로 설정
        if (imageView.parent == null) {
            // The first call adds the view with its size; later calls only change layout params so
            // it is not added twice.
            view.addView(imageView, width.toInt(), height.toInt())
        } else {
            // 이미 부모가 있다면 크기만 업데이트
            val layoutParams = imageView.layoutParams
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
            imageView.layoutParams = layoutParams
            imageView.requestLayout()
        }
    }

    /**
     * 주어진 시간 후에 다음으로 변경될 이미지를 반영하도록 작업을 예약합니다.
     *
     * @param delay 다음 프레임을 반영할 때 까지 걸릴 시간
     * @param frames 프레임들
     * @param index 다음 프레임의 순서.
     */
    private fun scheduleFrame(
        delay: Long,
        frames: List<PictureDrawable>,
        index: Int
    ) {
        // Only one pending frame task exists at a time; each tick schedules the next, forming a
        // loop.
        disposable?.dispose()
        // 일정 시간 후에 다음 프레임을 설정하고 다른 프레임 설정도 예약
        disposable = Observable
            .timer(delay, TimeUnit.MILLISECONDS)
            .observeOn(mainScheduler)
            .subscribe {
                // 다음 프레임을 설정
                imageView.setImageDrawable(frames[index])
                // 다음 프레임에 사용될 설정들을 할당
                val next = if (frames.size > index + 1) index + 1 else 0

                // 다른 프레임도 설정하도록 처리
                scheduleFrame(delay, frames, next)
            }
    }

    /**
     * 첫 화면에 표시될 이미지를 설정 후 프레임을 렌더링 합니다.
     *
     * @param setting 스티커 설정
     * @param color 적용할 색상
     */
    private fun renderPictures(setting: Setting, color: Color2) {
        val pictures = setting.svgs
            /** svg 데이터만으로는 width, height 속성이 없으므로 값을 추가해 줌 */
            .map {
                """<svg xmlns="http://www.w3.org/2000/svg" width="${setting.width}" height="${setting.height}" version="1.1">${"\n"}${it.content}</svg>"""
            }
            /** SVG 데이터에 있는 컬러 ID를 변경 (#COLOR, #STROKE를 실제 컬러로 변경) */
            .map {
                // Draw 컬러
                val drawColor = "#" + color.value
                // #COLOR is replaced first and then #STROKE, each with a hex string prefixed by #.
                it.replace("#COLOR", drawColor)
            }
            .map {
                // Stroke 컬러
                val strokeColor = "#" + AnnotationConverter.toStrokeColor(color).value
                it.replace("#STROKE", strokeColor)
            }
            .map {
                // PictureDrawable을 생성
                createSvgPicture(it.toByteArray())
            }

        // With no frames the previous image and any running animation are left unchanged.
        if (pictures.isNotEmpty()) {
            // 첫 프레임 표시 후 다음 프레임 표시 예약작업
            disposable?.dispose()
            val firstFrame = pictures[0]
            imageView.setImageDrawable(firstFrame)

            val delay = setting.period?.toLong()

            // Animation starts at index 1 because frame 0 is already shown; a single frame or no
            // period leaves a static image.
            if (delay != null && pictures.size > 1) {
                // period에 할당된 값을 읽어 그 시간 만큼 대기하고, 다음 프레임을 갱신
                scheduleFrame(delay, pictures, 1)
            }
        }
    }

    /**
     * SVG 데이터를 파싱해 PictureDrawable로 렌더링합니다.
     */
    private fun createSvgPicture(byteArray: ByteArray): PictureDrawable {
        // Parsing is synchronous on the calling thread, and a parse failure throws out of
        // renderPictures.
        val svg = SVG.getFromInputStream(ByteArrayInputStream(byteArray))
        return PictureDrawable(svg.renderToPicture())
    }
}
