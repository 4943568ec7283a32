/*
 * Hosts the active video producer view in a frame layout and draws a framing overlay (the
 * collimator) on top of its children. It sizes itself from the producer's preview size, from the
 * call's video profile, or from a default. After the children are drawn, it dims everything around
 * the collimator frame. Touches go to annotations and to the producer's pinch-zoom detector. The
 * constructor styles the collimator paints from resources and then has the app component inject
 * collaborators. setActiveProducer only swaps the producer field, which onMeasure, onTouchEvent
 * and dispatchDraw read fresh on each call.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.call.Universal;
import uvc.producer.Collimator;
import uvc.producer.FloatingWindowListener;
import uvc.producer.SystemBarConfig;
import uvc.producer.Producer;
import uvc.producer.UvcVideoProducer;
import app.session.state.UsecaseBuilder;
import app.support.AnnotationController;
import app.support.SystemUiHelper;

import app.util.BitmapUtils;

import io.xoi.visionlive.R;

import app.util.MeasuredSize;

import net.midanex.sdk.Call;

public class MyVideoProducerWrapper extends FrameLayout {

  /**
   * Read in onMeasure for its video profile, and only while the producer is the camera view and
   * has no preview size yet.
   */
  public Call call;
  /**
   * Overlay geometry and paints: styled in the constructor, resized in onSizeChanged and painted
   * in dispatchDraw.
   */
  public final Collimator collimator = new Collimator();
  /**
   * Scratch output reused by every onMeasure pass and then applied with setMeasuredDimension.
   */
  public final MeasuredSize measuredSize = new MeasuredSize();
  public final Rect bounds = new Rect();

  public MyVideoProducerCameraView cameraView;

  /**
   * The current video source, which may be cameraView itself or a UvcVideoProducer; onTouchEvent
   * tells them apart by identity and by type.
   */
  public Producer producer;

  public UsecaseBuilder display;
  public FloatingWindowListener surfaceController;
  public AnnotationController advancedAnnotationsWrapper;
  public SystemUiHelper overlayHelper;
  public SystemBarConfig producerInput;
  public VideoPlayerBar playerBar;

  public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Layout previews skip resource styling and the injection call, so the collaborator fields
    // stay null there.
    if (isInEditMode()) {
      return;
    }
    // Clears the ViewGroup default of skipping its own drawing, so the view is drawn as well as
    // its children.
    setWillNotDraw(false);
    Context viewContext = getContext();
    Resources resources = viewContext.getResources();
    collimator.edgePaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_edge_stroke_width));
    collimator.edgePaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
    collimator.edgePaint.setColor(ContextCompat.getColor(viewContext, R.color.universal_collimator_edge));
    collimator.cornerPaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width));
    collimator.cornerPaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
    collimator.cornerPaint.setColor(ContextCompat.getColor(viewContext, R.color.universal_collimator_corner));
    collimator.cornerLength = resources.getDimension(R.dimen.universal_collimator_corner_length);
    collimator.backgroundPaint.setColor(ContextCompat.getColor(viewContext, R.color.universal_collimator_background));
    // Width and height are still 0 at construction, so this first sizing is replaced when
    // onSizeChanged reports the laid-out size.
    collimator.updateSize(getWidth(), getHeight());
    ((SpokenLanguagesProvider) AppContext.getCurrent()).component.injectProducerWrapper(this);
  }


  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // The child camera view from the layout; onTouchEvent compares the active producer with it by
    // reference.
    cameraView = findViewById(R.id.universal_video_producer_camera);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // A failure while drawing the children is logged and swallowed, so the overlay is still
    // painted over whatever did draw.
    try {
      super.dispatchDraw(canvas);
    } catch (Exception e) {
      Universal.LOG.error(e);
    }
    if (collimator.enabled) {
      // The overlay is drawn only for a positive ratio, a margin in [0, 1) and a non-empty frame;
      // otherwise the children show unmasked.
      boolean visible = collimator.ratio > 0.0F && collimator.margin >= 0.0F && collimator.margin < 1.0F
          && collimator.frame.width() > 0 && collimator.frame.height() > 0;
      if (visible) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Rect frame = collimator.frame;
        // dim everything around the frame, then outline it
        canvas.drawRect(0.0F, 0.0F, width, frame.top, collimator.backgroundPaint);
        canvas.drawRect(0.0F, frame.top, frame.left, frame.bottom + 1, collimator.backgroundPaint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, collimator.backgroundPaint);
        canvas.drawRect(0.0F, frame.bottom + 1, width, height, collimator.backgroundPaint);
        // The edge and then the corner path are drawn last, so they sit above the dimmed bands.
        canvas.drawRect(frame, collimator.edgePaint);
        canvas.drawPath(collimator.cornerPath, collimator.cornerPaint);
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While a surface controller is attached, touches bypass annotations and zoom and get the
    // default FrameLayout handling.
    if (surfaceController != null) {
      return super.onTouchEvent(event);
    }
    Producer producer = this.producer;
    // A started producer consumes every touch, paused or not, and annotations see each event
    // first; advancedAnnotationsWrapper must be injected by then.
    if (producer != null && producer.isStarted()) {
        advancedAnnotationsWrapper.onTouch(new app.annotation.AnnotationView.TouchEvent(event), this);
        if (!producer.isPaused()) {
            // Zoom gestures are fed only while the producer is not paused.
            if (producer == cameraView) {
                cameraView.scaleDetector.detector.onTouchEvent(event);
                if (cameraView.scaleDetector.isInProgress()) {
                    return true;
                }
            } else if (producer instanceof UvcVideoProducer) {
                UvcVideoProducer uvcVideoProducer = (UvcVideoProducer) producer;
                uvcVideoProducer.helper.detector.onTouchEvent(event);
                if (uvcVideoProducer.helper.isInProgress()) {
                }
            }
        }
      return true;
    }
    return super.onTouchEvent(event);
  }
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Producer producer = this.producer;
    Call call = this.call;
    // The size source is chosen in order: the producer's known preview size, then the call's
    // profile for the camera view (oriented by the portrait resource flag), then the default.
    if (producer == null) {
      BitmapUtils.measureDefault(measuredSize, widthMeasureSpec, heightMeasureSpec);
    } else {
      Point previewSize = producer.getPreviewSize();
      if (previewSize == null) {
        if (producer instanceof MyVideoProducerCameraView) {
          if (call != null) {
            boolean portrait = getResources().getBoolean(R.bool.universal_isPortrait);
            BitmapUtils.measureWithProfile(measuredSize, call.options.getVideoProfile(), portrait, widthMeasureSpec, heightMeasureSpec);
          } else {
            BitmapUtils.measureDefault(measuredSize, widthMeasureSpec, heightMeasureSpec);
          }
        } else {
          BitmapUtils.measureDefault(measuredSize, widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        BitmapUtils.measureWithPreview(measuredSize, previewSize, widthMeasureSpec, heightMeasureSpec);
      }
    }
    setMeasuredDimension(measuredSize.width, measuredSize.height);

  }
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (this.surfaceController != null) {
      // Lets the surface controller recompute for the new size before the collimator is resized
      // and the view redrawn.
      this.surfaceController.refresh(true);
    }
    this.collimator.updateSize(w, h);
    this.invalidate();
  }
    /**
     * Only stores the reference; it does not request layout or invalidate, so the change shows at
     * the next measure, touch or draw.
     */
    public void setActiveProducer(Producer videoProducer) {
        producer = videoProducer;
    }



}
