package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.model.DataChannelAction;

import app.annotation.AnnotationView;
import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.capability.CapabilityManager;
import app.session.state.UsecaseBuilder;
import app.support.AnnotationController;

import java.util.Arrays;

import app.call2.ScreenshareModule;
import app.call2.ScreenshareProducer;
import app.call2.Sink;
import app.util.Logger2;

import screenshare.ScreenshareSender;

import net.midanex.sdk.Call;

/**
 * {@link WebView WebView} whose content is shared as a screenshare.
 * <p>Implements a number of callbacks provided by a {@link WebViewClient WebViewClient} and provides additional features:
 * <ul>
 * <li>Updates the session active URL.</li>
 * <li>Erases drawings when navigating from one page to another.</li>
 * </ul>
 */
@Keep
public class MyScreenshareProducerWebView extends WebView implements ScreenshareProducer {
    public static final String BLANK = "about:blank";
    private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.SCREENSHARE_PRODUCER);
    public AnnotationController advancedAnnotationsWrapper;
    private boolean isStarted;
    private UsecaseBuilder session;
    private ScreenshareModule screenshare;
    private String who;
    private Sink.ScreenshareSink sink;
    private ScreenshareSender handler;
    private View progressBar;

    public MyScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        who = AppContext.describe(this);
        SpokenLanguagesProvider appContext = (SpokenLanguagesProvider) AppContext.getCurrent();
        // Fills the fields the injector provides, such as advancedAnnotationsWrapper, which erase
        // and the size and start callbacks use without a null check.
        appContext.component.injectScreenshareView(this);
    }

    /**
     * Updates web view active URL.
     *
     * @param activeUrl the new active URL.
     */
    private void updateUrl(String activeUrl) {
        UsecaseBuilder session = this.session;
        if (session != null) {
            // An empty string is stored as null, so the session only ever holds a real URL or
            // null.
            if (TextUtils.isEmpty(activeUrl)) {
                session.state.url = null;
            } else {
                session.state.url = activeUrl;
            }
        }
    }

    /**
     * Configure web view with {@link UsecaseBuilder session} instance.
     *
     * @param session web session instance
     */
    public void configure(UsecaseBuilder session) {
        this.session = session;
    }

    /**
     * Erases present drawings.
     */
    public void erase() {
        this.advancedAnnotationsWrapper.onStart();
    }

    /**
     * Whether this view is started.
     *
     * @return true when it's started, false otherwise.
     */
    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void loadUrl(String url) {
        // Erase and URL update come before super.loadUrl, so the session and the drawings are
        // already in step with the new page while it loads.
        erase();
        updateUrl(url);
        super.loadUrl(url);
    }

    /**
     * Processes web view back navigation operations managing its internal history.
     */
    public void onBackPressed() {
        if (canGoBack()) {
            try {
                WebBackForwardList history = copyBackForwardList();
                // The URL of the entry before the current one is read before goBack, so the
                // session URL is updated ahead of the navigation.
                int newIndex = history.getCurrentIndex() - 1;
                if (newIndex < history.getSize()) {
                    WebHistoryItem nextNonEmptyItem = history.getItemAtIndex(newIndex);
                    updateUrl(nextNonEmptyItem.getUrl());
                    erase();
                }
            } catch (Exception e) {
            }

            goBack();
        }
    }

    /**
     * Bind to the {@link Call} associated with the mediaTrack.
     *
     * @param call the call.
     * @param sink the sink.
     */
    @Override
    public void onBind(Call call, Sink.ScreenshareSink sink) {
        if (log.enabled) log.debug("onBind() %s", who);
        screenshare = call.screenshareModule;
        this.sink = sink;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The annotation layer is kept in step with the page size on every resize.
        this.advancedAnnotationsWrapper.onShow(this, this);
    }

    /**
     * Triggers when the screenshare is started.
     */
    @Override
    public void onStart() {
        if (log.enabled) log.debug("onStart() %s", who);
        this.isStarted = true;

        // The annotation layer is attached, given its tool and laid out before it starts, so it
        // starts with the current size.
        this.advancedAnnotationsWrapper.setAnchor(this);

        //hardcoded to drawing drop.
        this.advancedAnnotationsWrapper.onModeChange(this, AnnotationView.DrawingMode.DrawDrop);
        this.advancedAnnotationsWrapper.onShow(this, this);
        this.advancedAnnotationsWrapper.onDismiss(this);
        CapabilityManager appMediaButtons = CapabilityManager.getInstance();
        // The camera's capabilities are removed while the page is shared and given back on stop;
        // the flush sends and applies the change.
        appMediaButtons.pendingRemove.addAll(Arrays.asList(
                "sn",
                "zo",
                "fl",
                "ga",
                "oc",
                "cc",
                "uh",
                "cp"
        ));
        appMediaButtons.flushCapabilities();
        // Capture into the sink begins here, so onBind must have supplied the sink before onStart.
        handler = new ScreenshareSender(this, sink);
        DataChannelAction.STARTED_SHARE.send();
    }

    /**
     * Triggers when the screenshare is stopped.
     */
    @Override
    public void onStop() {
        if (log.enabled) log.debug("onStop() %s", who);
        this.isStarted = false;
        CapabilityManager appMediaButtons = CapabilityManager.getInstance();
        appMediaButtons.pendingAdd.addAll(Arrays.asList(
                "sn",
                "zo",
                "fl",
                "ga",
                "oc",
                "cc",
                "uh",
                "cp"
        ));
        appMediaButtons.flushCapabilities();

        // Assumes onStart came first; the handler is null otherwise.
        // Stops only once: pending messages on both handlers are dropped, then an empty message 0
        // is sent to the worker.
        this.handler.stop();
        // The handler is not reused; the next onStart makes a new one.
        handler = null;
        DataChannelAction.STOPPED_SHARE.send();
        postInvalidate();
}

    /**
     * Un-binds from the {@link Call}.
     */
    @Override
    public void onUnbind() {
        if (log.enabled) log.debug("onUnbind() %s", who);
        this.sink = null;
        this.screenshare = null;
        postInvalidate();
    }

    /**
     * Restores the saved state, configures the web settings and clients,
     * and loads the session active URL if there is one.
     *
     * @param savedInstanceState the saved state, may be null
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // History is restored before settings and clients are set, and the session URL below
            // is loaded after them.
            this.restoreState(savedInstanceState);
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pop-ups and multiple windows are off, so all content stays in this view, which is the
        // shared one.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden so they do not appear in
        // the shared image.
        webSettings.setDisplayZoomControls(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                if (progressBar != null) {
                    if (MyScreenshareProducerWebView.this.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                    } else {
                        // No progress bar when the view is not visible.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                erase();
                // Navigating to about:blank clears the session URL and the history, so back cannot
                // return to the page that was unloaded.
                if (BLANK.equalsIgnoreCase(url)) {
                    updateUrl(null);
                    clearHistory();
                } else {
                    updateUrl(url);
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }
        });

        //
        UsecaseBuilder sessionInfo = session;
        // After restore, the page opens again from the session URL; with no session or an empty
        // URL nothing loads.
        String url = sessionInfo != null ? sessionInfo.state.url : null;
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    /**
     * Optionally configure a progress bar to be displayed while the webview is loading an URL.
     *
     * @param progressBar the progress bar
     */
    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE && progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Copy this view content in a bitmap.
     * <p>Note that this bitmap is the result of redrawing the view. This call is potentially quite costly.</p>
     *
     * @return the most accurate web view snapshot.
     */
    public Bitmap snapshot() {
        int width = getWidth();
        int height = getHeight();
        // Nothing to draw when the view has no size
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Create a bitmap in ARGB format capable of holding the visible area of the WebView
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Create a Canvas to render the view onto the bitmap
        final Canvas canvas = new Canvas(bitmap);
		/*
		 getScrollX()
		 The left edge of the displayed part of your view, in pixels.
		 getScrollY()
		 The top edge of the displayed part of your view, in pixels.
	*/
        canvas.save();
        // The content is shifted by the scroll position, so the bitmap shows the part currently on
        // screen, not the top of the page.
        canvas.translate(-getScrollX(), -getScrollY());
	/*
	Render our current view (showing the visible part)
	to the canvas
	*/
        draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Unload web view resource.
     */
    public void unloadUrl() {
        erase();
        // loadUrl already erases and sets the session URL to about:blank; the calls after it clear
        // the history and reset the URL to null.
        loadUrl(BLANK);
        clearHistory();
        updateUrl(null);
    }
}
