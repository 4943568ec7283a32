/*
 * Shows a still picture, from a bitmap or from a URI loaded with Glide, and can send it through
 * the data-channel sink. Picture state lives in static fields, so all instances share the current
 * bitmap and whether a picture session is running, sending or receiving. restore reloads that
 * bitmap, or the use case's image URI, into a new view. loadBitmap and loadUri mark the session,
 * apply a capability preset and attach the annotation overlay. stop reverses this, asks the JNI
 * layer to stop sharing when sending, and announces STOPPED_PICTURE. Touches and size changes go
 * straight to the injected annotation controller.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.lanmezo.universal.internal.model.DataChannelAction;

import app.annotation.AnnotationView;
import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.capability.CapabilityManager;
import app.call.usb.CallUtils;
import app.session.state.UsecaseBuilder;
import app.support.AnnotationController;

import java.lang.ref.WeakReference;

import app.call2.Sink;

import net.midanex.sdk.Jni;

@SuppressLint("AppCompatCustomView")
@Keep
public class ProgressivexImageView extends ImageView {

  /**
   * Static, so the picture outlives this view; restore reads it before falling back to a URI, and
   * stop clears it.
   */
  private static Bitmap pictureBitmap;

  /**
   * Passed to AppContext.addView on each load and drawn over the image by snapshot, so it must be
   * assigned before either.
   */
  public ViewGroup advancedAnnotationsContainer;
  private int source;

  /**
   * Shared session flags, read through the static getters; stop and LoadListener.onLoadFailed
   * reset them.
   */
  private static boolean isRunning;
  private static boolean isSending;
  private static boolean isReceiving;
  public AnnotationController advancedAnnotationsWrapper;
  /**
   * Receives the scaled bitmap when a picture is sent; configure sets it before any sending load.
   */
  public Sink.DataChannelSink sink;

  public ProgressivexImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ProgressivexImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public ProgressivexImageView(Context context) {
    super(context);
    init();

  }

  /**
   * Runs from every constructor, so the annotation controller is set before any size or touch
   * callback reaches it.
   */
  private void init() {
    SpokenLanguagesProvider spokenLanguagesProvider = (SpokenLanguagesProvider) AppContext.getCurrent();
    spokenLanguagesProvider.component.injectImageView(this);
  }

  public void configure(Sink.DataChannelSink sink) {
    this.sink = sink;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable drawable = this.getDrawable();
    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      int intrinsicWidth = drawable.getIntrinsicWidth();
      int intrinsicHeight = drawable.getIntrinsicHeight();
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      float scaleX = width / (float) intrinsicWidth;
      float scaleY = height / (float) intrinsicHeight;
      float fitScale = Math.min(scaleX, scaleY);
      int scaledWidth = Math.round(intrinsicWidth * fitScale);
      int scaledHeight = Math.round(intrinsicHeight * fitScale);

      this.setMeasuredDimension(scaledWidth, scaledHeight);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Notifies the annotation controller on every resize, including the first layout after a load.
    this.advancedAnnotationsWrapper.onShow(this, this);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to the annotation controller, and its return value decides whether the
    // event is consumed.
    return this.advancedAnnotationsWrapper.onTouch(new AnnotationView.TouchEvent(event), this);
  }

  /**
   * Runs synchronously at the end of each load, before the posted image update, so the overlay is
   * in place when the picture appears.
   */
  private void addAdvancedAnnotationView() {
    this.advancedAnnotationsWrapper.setAnchor(this);
    AppContext.addView(this.advancedAnnotationsContainer, this);
    this.advancedAnnotationsWrapper.onModeChange(this, AnnotationView.DrawingMode.DrawDrop);
    this.advancedAnnotationsWrapper.onDismiss(this);
  }

  /**
   * With send true, STARTED_PICTURE is announced at once. The image is set later on the UI thread,
   * and a scaled copy is pushed to the sink on a background AsyncTask thread.
   */
  public void loadBitmap(final Bitmap bitmap, final boolean send) {
    isRunning = true;
    CapabilityManager.getInstance().applyPresetA();
    if (send) {
      DataChannelAction.STARTED_PICTURE.send();
    }
    // The posted runnable reads this static field, not the parameter, so if another load replaces
    // it first, the newer bitmap is shown.
    pictureBitmap = bitmap;
    post(new Runnable() {
      @Override
      public void run() {
        setImageBitmap(pictureBitmap);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (send) {
          isSending = true;
          // Scaling and sending run off the UI thread so that a large bitmap does not stall
          // drawing.
          AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
              Bitmap scaled = CallUtils.scaleBitmap(bitmap, 1920);
              sink.sendBitmap(scaled);
            }
          });
        } else {
          isReceiving = true;
        }
      }
    });
    addAdvancedAnnotationView();
  }

  /**
   * Unlike loadBitmap, this sets the flags before posting. On success, LoadListener re-enters
   * loadBitmap with send true when this load is a send.
   */
  public void loadUri(final Uri uri, final boolean send) {
    isRunning = true;
    CapabilityManager.getInstance().applyPresetA();
    if (send) {
      isSending = true;
    } else {
      isReceiving = true;
    }
    post(new Runnable() {
      @Override
      public void run() {
        loadInitialData(getContext().getApplicationContext(), uri, send);
      }
    });
    addAdvancedAnnotationView();
  }

  /**
   * Caches both source and decoded data on disk, fits the bitmap into the view and hands the
   * success or failure to LoadListener.
   */
  private void loadInitialData(Context context, Uri uri, boolean send) {
    Glide.with(getContext().getApplicationContext())
        .asBitmap()
        .load(uri)
        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
        .listener(new ProgressivexImageView.LoadListener(this, send))
        .into(this);
  }

  public static boolean isRunning() {
    return isRunning;
  }

  public static boolean isSending() {
    return isSending;
  }

  public static boolean isReceiving() {
    return isReceiving;
  }

  /**
   * Does nothing unless a session is running; otherwise it clears the bitmap, the image, the
   * annotations and the flags, then announces the stop.
   */
  public void stop() {
    if (isRunning) {
      pictureBitmap = null;
      setImageDrawable(null);
      this.advancedAnnotationsWrapper.onStart();
      if (isSending()) {
        // isSending is read before the flags are cleared below; swapping that order would skip the
        // native stop.
        Jni.nDCShareSendStop(-1);
      }
      isRunning = false;
      CapabilityManager.getInstance().applyPresetG();
      isReceiving = false;
      isSending = false;
      DataChannelAction.STOPPED_PICTURE.send();
      postInvalidate();
    }
  }

  public void setSource(int source) {
    this.source = source;
  }

  public int getSource() {
    return source;
  }

  /**
   * Holds the view weakly so that a pending Glide request does not keep a discarded view alive.
   */
  public static class LoadListener implements RequestListener<Bitmap> {

    public final WeakReference<ProgressivexImageView> viewRef;

    public final boolean autoStart;

    public LoadListener(ProgressivexImageView view, boolean autoStart) {
      this.viewRef = new WeakReference<>(view);
      this.autoStart = autoStart;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
      final Bitmap image = resource;
      final ProgressivexImageView view = this.viewRef.get();
      // Only a sending load re-enters loadBitmap to send the bitmap. Returning false lets Glide
      // deliver the bitmap to the view target as usual.
      if (this.autoStart) {
        AsyncTask.execute(() -> {
          view.loadBitmap(image, true);
        });
      }
      return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
      // A failed load clears all three shared flags, but it leaves the annotation overlay attached
      // and announces nothing.
      isSending = false;
      isReceiving = false;
      isRunning = false;
      return false;
    }
  }

  /**
   * Prefers the in-memory bitmap over the URI and reloads as a receiver, so nothing is sent again.
   */
  public void restore(UsecaseBuilder build) {
    if (pictureBitmap != null) {
      this.loadBitmap(pictureBitmap, false);
    } else {
      Uri uri = build.options.imageUri;
      if (uri != null) {
        this.loadUri(uri, false);
      }
    }

  }

  /**
   * Composites the image and then the annotation container onto one ARGB_8888 bitmap the size of
   * this view; it returns null before layout, when either side is 0.
   */
  public Bitmap snapshot() {
    int w = this.getWidth();
    int h = this.getHeight();
    if (w > 0 && h > 0) {
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      this.draw(canvas);
      this.advancedAnnotationsContainer.draw(canvas);
      return bitmap;
    } else {
      return null;
    }
  }
}
