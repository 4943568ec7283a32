/*
 * Displays a UVC camera's frames through a TextureView. When the texture becomes available,
 * trigger hands the SurfaceTexture to the attached UvcVideoProducer, wrapping it in a new Surface
 * only when it changed. It sends message 1 to the producer's handler if the producer is started
 * but not capturing, and sets a transform that fits the preview into the view. Measuring uses the
 * same preview size, which falls back to 640x480 until the producer reports one. While attached,
 * the view is registered as a DeviceManager listener.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import uvc.producer.UvcVideoProducer;

import app.util.BitmapUtils;

import java.lang.ref.WeakReference;

import app.util.Logger2;
import app.util.MeasuredSize;
import app.util.ScaleType;

public class UvcPreview extends TextureView
    implements TextureView.SurfaceTextureListener, DeviceListener {

  public static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.VIDEO_PRODUCER);
  public final ScaleType scaleType = ScaleType.FIT;
  /**
   * transform, viewRect and previewRect are reused on each trigger; viewRect keeps its 0,0 origin
   * and only its right and bottom are updated.
   */
  public final Matrix transform = new Matrix();
  public final RectF viewRect = new RectF();
  public final RectF previewRect = new RectF();
  /**
   * Must be set before the texture becomes available, or trigger logs and returns; calling trigger
   * again later can retry.
   */
  public UvcVideoProducer producer;
  public final MeasuredSize measuredSize = new MeasuredSize();

  public UvcPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (isInEditMode()) {
      return;
    }
    this.setSurfaceTextureListener(this);
  }

    public void trigger() {

    Log.d("UvcPreview", "trigger() called");
    if (this.producer == null) {
        Log.w("UvcPreview", "onSurfaceTextureAvailable: producer == null");
        return;
    }
    if (this.isAvailable()) {
        UvcVideoProducer producer = this.producer;
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        Log.d("UvcProducer", "onSurfaceTextureAvailable() called with: textureView = [" + this + "], surface = [" + surfaceTexture + "]");
        // The producer keeps only a weak reference back to this view.
        producer.textureViewRef = new WeakReference<>(this);
        // Compared by reference, so repeated triggers with the same texture reuse the existing
        // Surface instead of creating another.
        if (producer.surfaceTexture != surfaceTexture) {
            producer.surfaceTexture = surfaceTexture;
            producer.surface = new Surface(producer.surfaceTexture);
        }
        // The message is sent only for a started producer that is not yet capturing, so repeated
        // triggers do not queue duplicates.
        if (producer.started && !producer.capturing) {
            producer.handler.sendEmptyMessage(1);
        }
      this.requestLayout();
      Point previewSize = this.getPreviewSize();
      this.viewRect.right = this.getWidth();
      this.viewRect.bottom = this.getHeight();
      // previewRect becomes the FIT placement of the preview inside the view, and mapping the full
      // view rect onto it shows the stretched texture at the preview's aspect ratio.
      BitmapUtils.applyScaleType(this.scaleType,
          this.previewRect, previewSize.x, previewSize.y, this.viewRect.right,
          this.viewRect.bottom);
      this.transform.setRectToRect(this.viewRect, this.previewRect, Matrix.ScaleToFit.FILL);
      setTransform(this.transform);
    }

  }
  public Point getPreviewSize() {
    Point previewSize = new Point(640, 480);
    if (producer != null && producer.previewSize != null) {
      previewSize = producer.previewSize;
    }
    return previewSize;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    Log.d("UvcPreview", "onAttachedToWindow() called");
    if (isInEditMode()) {
      return;
    }
    // Paired with the removal in onDetachedFromWindow, so the manager stops calling this view once
    // it is detached.
    DeviceManager.instance(getContext().getApplicationContext()).addDeviceListener(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Log.d("UvcPreview", "onDetachedFromWindow() called");

    if (isInEditMode()) {
      return;
    }
    DeviceManager manager = DeviceManager.instance(getContext().getApplicationContext());
    manager.removeDeviceListener(this);
  }


  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Replaces the superclass measurement, so the view's shape follows the preview size.
    BitmapUtils.measureWithPreview(this.measuredSize, this.getPreviewSize(), widthMeasureSpec,
        heightMeasureSpec);
    setMeasuredDimension(this.measuredSize.width, this.measuredSize.height);
  }


  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Log.d("UvcPreview", "onSurfaceTextureAvailable() called with: surface = [" + surface
    + "], width = [" + width + "], height = [" + height + "]");

    this.trigger();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    Log.d("UvcPreview", "onSurfaceTextureDestroyed() called with: surface = [" + surface + "]");

    // Returning true lets TextureView release the texture; while the producer is started it
    // returns false, so the producer's Surface stays valid.
    boolean release = this.producer == null || !this.producer.started;
    Log.d("UvcPreview", "onSurfaceTextureDestroyed: release surface = " + release);
    return release;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  @Override
  public void onDevicePermissionGranted(Device device) {

  }

  @Override
  public void onDevicePermissionDenied(Device device) {

  }

  @Override
  public void onDeviceAttached(Device device) {

  }

  @Override
  public void onDeviceDetached(Device device) {

  }
}
