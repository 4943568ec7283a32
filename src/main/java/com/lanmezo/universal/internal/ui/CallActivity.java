/*
 * Runs the call screen for the call the engine holds. onCreate builds a per-call injection graph,
 * inflates the views and wires the bars, message overlay and translation hooks. onStart registers
 * on the engine's bus and binds the producer, the remote videos and the screen share consumer.
 * onStop and onDestroy undo this, releasing only what still points at this screen's views. Local
 * bar clicks act on this device, and remote bar clicks become data channel actions. Actions
 * arriving from the other side go through onActionReceived, which acts at once or asks the user
 * first. Each of these paths ends by refreshing the bars from the call state.
 */
package com.lanmezo.universal.internal.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.ar.ArIgnored;
import com.lanmezo.universal.ar.ArPopup;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.report.CaseReport;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailView;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.ProgressivexImageView;
import com.lanmezo.universal.internal.view.UvcPreview;
import com.lanmezo.universal.internal.view.VideoPlayerBar;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import app.annotation.AnnotationView;
import app.call.AppContext;
import app.call.CallComponent;
import app.call.CallPresenter;
import app.call.DaggerCallComponent;
import app.call.SpokenLanguagesProvider;
import app.call.Universal;
import app.call.messages.CallMessenger;
import app.call.location.LocationPermissionDialog;
import app.call.messages.MessageOverlayAdapter;
import app.call.messages.CenteredItemDecoration;
import app.call.messages.MessageSwipeCallback;
import app.call.sharing.CameraSwitchDialog;
import app.call.sharing.LocationPopup;
import app.call.sharing.SharingCallbackStub;
import app.call.sharing.UhdShareCallback;
import app.call.sharing.OpenSettingsClickListener;
import app.call.sharing.TranslationToggleListener;
import app.call.sharing.OverlayPermissionDialog;
import app.call.sharing.ParticipantUnmuteHandler;
import app.call.sharing.PermissionRequestDialog;
import app.call.sharing.SwitchRequestHandler;
import app.call.sharing.ScreencastManager;
import app.call.sharing.ShareDialogFragment;
import app.call.sharing.ThumbnailLayout;
import app.call.step.CallStep;
import app.call.usb.CallUtils;
import app.call.usb.DeviceInfo;
import app.call.usb.ScreenshareRestartHandler;
import app.call2.AudioModule;
import app.call2.DataChannel;
import app.call2.RecordingModule;
import app.call2.VideoModule;
import app.call2.VideoProducer;
import app.coordinator.Coordinator;
import app.eventbus.Subscribe;
import app.media.export.DeleteFilesTask;
import app.media.export.ExportPendingRunnable;
import app.media.export.MediaExporter;
import app.media.export.SaveMediaTask;
import app.remote.session.RemoteState;
import app.remote.session.SessionSnapshot;
import app.room.RoomView;
import app.session.state.JsonMapper;
import app.session.state.UsecaseBuilder;
import app.support.AnnotationController;
import app.support.SystemUiHelper;
import app.util.AppInfo;
import app.util.Logger2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.xoi.visionlive.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.ProgressivexEvent;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uvc.producer.Collimator;
import uvc.producer.Producer;
import uvc.producer.SystemBarConfig;
import uvc.producer.UvcVideoProducer;

/**
 * The call screen: the remote video, the local producer (camera or video file), the shared
 * picture, the call button bars and the message overlay of the current call. It closes itself
 * when there is no call or the call ends.
 */
public class CallActivity extends AppCompatActivity implements
        CallButtonBar.Listener,
        MyVideoProducerCameraView.CameraCallback,
        MyVideoProducerPlayerView.PlayerCallback,
        VideoPlayerBar.Callback,
        SystemUiHelper.VisibilityCallback,
        PropositionDialogFragment.Listener,
        ShareDialogFragment.Listener,
        CameraSwitchDialog.CameraSwitchListener,
        OverlayPermissionDialog.OverlayPermissionListener,
        LocationPermissionDialog.LocationPermissionListener,
        MessageOverlayAdapter.QuickActionListener,
        MessageOverlayAdapter.ClickListener,
        MessageOverlayAdapter.ActionListener {

    public static final Logger2 LOG = Logger2.create("CallActivity", "CallActivity");
    /**
     * Bars and system UI hide after this long without interaction.
     */
    public static final long INACTIVITY_TIMEOUT_MS = 5000;
    /**
     * Immersive level and sticky flag of SystemUiHelper.
     */
    private static final int SYSTEM_UI_LEVEL = 3;
    private static final int SYSTEM_UI_FLAGS = 1 << 1;
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult tell the answers apart by them, so they must stay distinct.
     */
    private static final int REQUEST_GALLERY_PICTURE = 1;
    private static final int REQUEST_GALLERY_VIDEO = 2;
    private static final int REQUEST_LOCATION_PERMISSION = 3;
    private static final int REQUEST_SCREENCAST = 4;
    private static final int REQUEST_OVERLAY_PERMISSION = 5;

    /**
     * Local group of the pictures taken during the current call, so they are uploaded together;
     * renewed for each call.
     */
    public static String group;
    /**
     * The call the current group belongs to. Static like group, so it outlives any single screen;
     * both are cleared when the call ends.
     */
    private static Call groupCall;

    // Injected by CallComponent.injectCallActivity.
    public ViewGroup root;
    public AnnotationController advancedAnnotationsWrapper;
    public CallPresenter presenter;

    /**
     * Read once in onCreate. When it or usecaseBuilder is null the screen finishes before anything
     * else is set up, and localCallBar stays null, which onStart, onStop and onDestroy test.
     */
    public Call call;
    public UsecaseBuilder usecaseBuilder;
    /**
     * The same session as usecaseBuilder.
     */
    public UsecaseBuilder builder;
    public DataChannel dataChannel;
    public CallMessenger messenger;
    public MessageOverlayAdapter messageOverlay;

    public RoomView roomView;
    public Coordinator<?> coordinatorOwner;
    public Coordinator<?> settingsCoordinator;
    public Coordinator<?> historyCoordinator;
    public Coordinator<?> translationCoordinator;
    public final LiveState liveState = new LiveState();
    /**
     * Subscription to the room's hand-raised flag, made only for a live room and disposed in
     * onDestroy.
     */
    public Disposable translationToggle;

    public SystemUiHelper systemUiHelper;
    public final SystemBarConfig systemBarConfig = new SystemBarConfig();
    public final InactivityTimer inactivityTimer = new InactivityTimer();
    /**
     * True between onResume and onPause; the inactivity timer and the AR request check it, so bars
     * are not hidden and AR is not started while the screen is not in front.
     */
    public boolean resumed;
    /**
     * Set when the user chose to share a new camera picture; the next saved snapshot is shared.
     */
    public boolean shareNextSnapshot;

    public FrameLayout callContainer;
    public CallButtonBar localCallBar;
    public CallButtonBar remoteCallBar;
    public MyVideoConsumerView consumerView;
    public MyVideoConsumerThumbnailContainer consumerThumbnails;
    public MyVideoProducerWrapper producerWrapper;
    public ViewGroup producerThumbnails;
    public MyVideoProducerCameraView cameraView;
    public MyVideoProducerPlayerView playerView;
    public UvcPreview uvcPreview;
    public VideoPlayerBar videoPlayerBar;
    public ProgressivexImageView imageView;
    public RecyclerView messageOverlayView;
    public MyScreenshareConsumerView screenshareView;
    public MyScreenshareProducerWebView webView;

    /**
     * NEW_TASK allows the start from a context that is not an activity; SINGLE_TOP and
     * REORDER_TO_FRONT bring an existing call screen forward instead of stacking a second one.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Rtcc rtcc = Rtcc.instance();
        call = rtcc.call().call;
        usecaseBuilder = builder = UsecaseBuilder.current();
        // Without a call there is nothing to show.
        if (call == null || usecaseBuilder == null) {
            finish();
            return;
        }
        // Recreating the screen during the same call, for example on rotation, finds groupCall
        // equal and keeps the group; the first screen of a new call gets a fresh random UUID.
        if (groupCall != call) {
            groupCall = call;
            group = UUID.randomUUID().toString();
        }
        dataChannel = rtcc.dataChannel();
        messenger = CallMessenger.forCall(rtcc, call);

        // The call views inject themselves while they are inflated, so the injector comes first.
        final SpokenLanguagesProvider provider = (SpokenLanguagesProvider) AppContext.getCurrent();
        // The new component replaces any earlier one on the provider, so the views inflated below
        // get a graph built for this call and its data channel; it must be set before
        // setContentView.
        provider.component = createInjector(provider);
        provider.component.injectCallActivity(this);
        // The screen's own tool draws until the other side picks one (CallStep turns it to driven).
        provider.component.getAdvancedAnnotationsApi().setCapability(AnnotationView.Capability.Standalone);
        // The engine's call mode (driven or standalone) sets it too.
        call.modeListener = provider.component.getAdvancedAnnotationsApi()::setCapability;
        // When the scenario is at a call step, that step also receives the annotation objects of
        // this graph.
        final Step step = Universal.instance.scenarioManager.getCurrentStep();
        if (step instanceof CallStep) {
            provider.component.injectAnnotationsTarget((CallStep) step);
        }
        coordinatorOwner = presenter;
        // Without spoken languages roomView stays null, and the live translation setup at the end
        // of onCreate is skipped.
        roomView = provider.spokenLanguages != null ? provider.spokenLanguages.getComponent() : null;

        setContentView(R.layout.universal_activity_call);
        callContainer = findViewById(R.id.universal_call_container);
        consumerView = findViewById(R.id.universal_video_consumer);
        consumerThumbnails = findViewById(R.id.universal_video_consumer_thumbnails);
        producerWrapper = findViewById(R.id.universal_video_producer_wrapper);
        producerThumbnails = findViewById(R.id.universal_video_producer_thumbnails);
        cameraView = findViewById(R.id.universal_video_producer_camera);
        playerView = findViewById(R.id.universal_video_producer_player);
        uvcPreview = findViewById(R.id.universal_video_producer_uvc);
        videoPlayerBar = findViewById(R.id.universal_video_player_bar);
        imageView = findViewById(R.id.universal_call_picture);
        localCallBar = findViewById(R.id.universal_call_local_bar);
        remoteCallBar = findViewById(R.id.universal_call_remote_bar);
        messageOverlayView = findViewById(R.id.universal_message_overlay);
        screenshareView = findViewById(R.id.universal_screenshare_consumer);
        webView = findViewById(R.id.universal_screenshare_web);

        // The annotation surface lies over the videos.
        AppContext.addView(root, callContainer);

        // This screen is the helper's VisibilityCallback, so onShown and onHidden are called from
        // it.
        systemUiHelper = new SystemUiHelper(this, SYSTEM_UI_LEVEL, SYSTEM_UI_FLAGS, this);
        // Every insets change updates systemBarConfig, which the consumer view is configured with
        // below, before the default inset handling runs.
        findViewById(R.id.universal_call_root).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                systemBarConfig.update(insets);
                return v.onApplyWindowInsets(insets);
            }
        });
        // A tap anywhere on the videos brings the bars back and restarts the countdown.
        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallButtons();
            }
        });

        localCallBar.build(usecaseBuilder, false);
        remoteCallBar.build(usecaseBuilder, true);
        // Both bars report to onCallButtonClick, which tells them apart by its isRemote argument.
        localCallBar.setOnCallButtonClickListener(this);
        remoteCallBar.setOnCallButtonClickListener(this);
        // Only an agent drives the other side's devices.
        remoteCallBar.setVisibility(usecaseBuilder.state.role == UsecaseBuilder.Role.HOST ? View.VISIBLE : View.GONE);

        producerWrapper.call = call;
        cameraView.setOnCameraCallback(this);
        playerView.setVideoPlayerBar(videoPlayerBar);
        playerView.setOnPlayerCallback(this);
        videoPlayerBar.setCallback(this);
        consumerView.configure(dataChannel, systemUiHelper, systemBarConfig, usecaseBuilder, videoPlayerBar, usecaseBuilder.captureSettings);
        imageView.configure(call.dataChannelSink);
        imageView.restore(usecaseBuilder);

        // This screen takes the overlay's clicks, actions and quick actions; a swipe on an item
        // goes through MessageSwipeCallback to the same adapter.
        messageOverlay = new MessageOverlayAdapter(usecaseBuilder);
        messageOverlay.clickListener = this;
        messageOverlay.actionListener = this;
        messageOverlay.quickActionListener = this;
        messageOverlayView.setLayoutManager(new LinearLayoutManager(this));
        messageOverlayView.setAdapter(messageOverlay);
        new ItemTouchHelper(new MessageSwipeCallback(messageOverlay)).attachToRecyclerView(messageOverlayView);
        messageOverlayView.addItemDecoration(new CenteredItemDecoration());

        // Only a live room gets the settings button and the translation hooks; otherwise the
        // settings view stays as the layout inflates it.
        if (roomView != null && roomView.isLive()) {
            View settings = findViewById(R.id.universal_call_settings);
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(new OpenSettingsClickListener(this));
            // The engine's translated sentences come as data events of the call; the captions
            // follow the room's show flag.
            call.dataListener = (text, speaker) -> roomView.bindProcess(new RoomView.Message(text), new RoomView.Pid(speaker));
            // distinctUntilChanged passes a flag only when it differs from the last one, so true,
            // true, false reaches the listener as true, false, on the main thread.
            translationToggle = roomView.observeHandRaised().distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new TranslationToggleListener(this));
        }
    }

    /**
     * The per-call graph of the call views: annotations are sent in-band on the data channel,
     * signed with the local participant id.
     */
    private CallComponent createInjector(SpokenLanguagesProvider provider) {
        // Copied into locals so the anonymous objects below keep this call and channel, whatever
        // the fields hold later.
        final Call call = this.call;
        final DataChannel dataChannel = this.dataChannel;
        // A guest's reference gives the provider's annotations URL; an agent's provider gives it.
        final com.lanmezo.universal.agent.Agent agent = usecaseBuilder.state.getAgent();
        // A call id wins when present, for example "c1" gives "c1". With no call id an agent's
        // annotationsUrl is used, and with neither the result is null.
        final String annotationsUrl = usecaseBuilder.state.callId != null || agent == null ? usecaseBuilder.state.callId : agent.annotationsUrl;
        // The sender color keeps only the low 24 bits of the color as six hex digits, so
        // 0xFF1E88E5 becomes "1E88E5"; a null annotations URL is passed as an empty string.
        return new DaggerCallComponent.CallViewInjector(
                (DaggerCallComponent) provider.sdkComponent,
                new CallComponent.Builder(),
                new AnnotationView.SenderIdGetter() {
                    @Override
                    public int get() {
                        // Evaluated on each call of get, so the id follows the stats once the
                        // local participant appears in them.
                        return call.isConference() && call.statsCollector.self != null ? call.statsCollector.self.id : 0;
                    }
                },
                new AnnotationView.SenderColor(String.format("%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.universal_annotation_sender))),
                new AnnotationView.MessageSender() {
                    @Override
                    public void send(AnnotationView.InbandMessage message) {
                        // The message already starts with the annotation prefix.
                        dataChannel.sendInBand(message.message);
                    }
                },
                new AnnotationView.StateHandler() {
                    @Override
                    public void onError(Throwable throwable) {
                        LOG.error(throwable);
                    }

                    // Completion of the annotation stream needs no action; only errors are logged.
                    @Override
                    public void onComplete() {
                    }
                },
                new AnnotationView.SettingsUrl(annotationsUrl != null ? annotationsUrl : ""),
                usecaseBuilder.state,
                null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing was set up when onCreate found no call.
        if (localCallBar == null) {
            return;
        }
        // Registered here and unregistered in onStop, so the @Subscribe methods receive events
        // only while the screen is started.
        Rtcc.instance().bus().register(this);
        final VideoModule video = call.videoModule;
        // The camera view becomes the producer only when none is set, so a player or USB producer
        // chosen earlier in the call survives a restart of the screen.
        if (video.getProducer() == null) {
            video.setProducer(cameraView);
        }
        final VideoProducer producer = video.getProducer();
        // Only a Producer is handed to the wrapper; any other producer type leaves it with none.
        producerWrapper.setActiveProducer(producer instanceof Producer ? (Producer) producer : null);
        bindConsumer();
        // A remote screen share is shown over the videos while it is received.
        call.screenshareModule.setConsumer(screenshareView);
        // Events that came while the screen was stopped were not received, so the views are
        // brought in line with the call's current state here.
        refreshScreenshare();
        refreshConsumers();
        refreshPlayerState();
        showCallButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Unregisters only when onStart registered, which it does only after a complete onCreate.
        if (localCallBar != null) {
            Rtcc.instance().bus().unregister(this);
        }
        // No hide runs after the screen stops; showCallButtons in onStart starts a new countdown.
        inactivityTimer.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        inactivityTimer.cancel();
        // Created only for a live room, so it may be null here.
        if (translationToggle != null) {
            translationToggle.dispose();
        }
        if (call != null && localCallBar != null) {
            final VideoModule video = call.videoModule;
            // Released only while one of this screen's own views is still the producer; a USB
            // producer, or one set by another screen, keeps running.
            if (video.getProducer() == cameraView || video.getProducer() == playerView) {
                video.releaseProducer();
            }
            final Participant participant = consumerView.participant();
            // Likewise the remote video is released only if this screen's view still consumes it.
            if (participant != null && participant.getVideoConsumer() == consumerView) {
                participant.releaseVideoConsumer();
            }
            // An empty array releases and removes every thumbnail.
            bindThumbnails(new Participant[0]);
            // The screen share consumer is unbound only if it is still this screen's view.
            if (call.screenshareModule.consumer.get() == screenshareView) {
                call.screenshareModule.unbindConsumer();
            }
        }
        super.onDestroy();
    }

    /**
     * The remote video goes to the first participant of the floor in a conference, otherwise to
     * the other party; the other participants of the floor are thumbnails.
     */
    private void bindConsumer() {
        // A conference floor of three gives floor[0] as the main video and the other two as
        // thumbnails. An empty floor leaves no main participant and removes every thumbnail;
        // outside a conference the other party is main and there are no thumbnails.
        Participant participant = null;
        Participant[] others = new Participant[0];
        if (call.isConference()) {
            final Participant[] floor = call.statsCollector.floor;
            if (floor.length > 0) {
                participant = floor[0];
                others = Arrays.copyOfRange(floor, 1, floor.length);
            }
        } else {
            participant = call.participant;
        }
        // Set only when it changes, so repeated floor events do not rebind the same view.
        if (participant != null && participant.getVideoConsumer() != consumerView) {
            participant.setVideoConsumer(consumerView);
        }
        bindThumbnails(others);
    }

    /**
     * One thumbnail a participant, in floor order; thumbnails left over are released.
     */
    private void bindThumbnails(Participant[] participants) {
        final ViewGroup strip = consumerThumbnails.contentView;
        for (int i = 0; i < participants.length; i++) {
            // A view is added only when the index reaches the current child count, for example
            // three participants and one thumbnail reuse child 0 and add children 1 and 2.
            if (i == strip.getChildCount()) {
                strip.addView(new MyVideoConsumerThumbnailView(this), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            final MyVideoConsumerThumbnailView thumbnail = (MyVideoConsumerThumbnailView) strip.getChildAt(i);
            if (participants[i].getVideoConsumer() != thumbnail) {
                participants[i].setVideoConsumer(thumbnail);
            }
        }
        // Index participants.length is removed until the count matches, since each removal shifts
        // the next child into it; three thumbnails for one participant remove child 1 twice.
        while (strip.getChildCount() > participants.length) {
            final MyVideoConsumerThumbnailView thumbnail = (MyVideoConsumerThumbnailView) strip.getChildAt(participants.length);
            final Participant participant = thumbnail.participant();
            if (participant != null && participant.getVideoConsumer() == thumbnail) {
                participant.releaseVideoConsumer();
            }
            strip.removeView(thumbnail);
        }
    }

    /**
     * Builds the case report update that records live translation being turned on or off.
     */
    public JSONObject buildLiveTranslationJson(boolean enabled) {
        // The action is recorded with the local role, for example enabled false gives "disabled".
        final CaseReport report = CaseReport.action(usecaseBuilder.state.role, "live-translation", enabled ? "enabled" : "disabled");
        try {
            // The report goes through JSON text into an org.json object; a parse failure is logged
            // and an empty object returned, so callers never get null.
            return new JSONObject(JsonMapper.toJson(CaseReport.class, report));
        } catch (JSONException e) {
            LOG.error(e);
            return new JSONObject();
        }
    }

    /**
     * Brings the bars back and restarts the inactivity countdown.
     */
    public void showCallButtons() {
        localCallBar.show();
        // The remote bar is shown only for the host, matching its visibility set in onCreate.
        if (usecaseBuilder.state.role == UsecaseBuilder.Role.HOST) {
            remoteCallBar.show();
        }
        inactivityTimer.reset();
    }

    /**
     * Orders the video views for the current call state and places the remote video.
     */
    public void refreshConsumers() {
        // Does nothing when there is no call.
        if (call == null) {
            return;
        }
        ThumbnailLayout.arrangeViews(usecaseBuilder, call, callContainer, consumerView, consumerThumbnails, producerWrapper, producerThumbnails);
        consumerView.updatePosition();
        consumerView.onVisibilityChange();
    }

    /**
     * Updates the buttons and shows the player while it is the producer.
     */
    public void refreshPlayerState() {
        localCallBar.update(call);
        remoteCallBar.update(call);
        // The player is visible only while it is the producer; once stopVideo hands the camera
        // back, the player is hidden.
        playerView.setVisibility(call.videoModule.getProducer() == playerView ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCallButtonClick(CallButtonImageView view, CallButton type, boolean isRemote) {
        // Any click counts as activity and restarts the countdown.
        inactivityTimer.reset();
        // Every click is first passed to AppContext, whichever bar it came from, and then handled
        // here.
        AppContext.handleCallButton(usecaseBuilder, type, isRemote, call, usecaseBuilder.captureSettings);
        // Erasing clears the annotations of both sides, from either bar.
        if (isRemote && type != CallButton.ERASE) {
            onRemoteButtonClick(type);
        } else {
            onLocalButtonClick(type);
        }
        // Runs after each click, so the buttons show the state the click produced.
        refreshPlayerState();
    }

    private void onLocalButtonClick(CallButton type) {
        final AudioModule audio = call.audioModule;
        final VideoModule video = call.videoModule;
        switch (type) {
            case MICRO:
                // Toggles from the current recorder mute flag.
                audio.muteRecorder(!audio.recorderMuted);
                break;
            case VIDEO:
                if (video.isSending()) {
                    video.stop();
                } else {
                    video.start();
                }
                break;
            case VIDEO_SOURCE:
                // A front source looks for the back camera; a back or unknown source looks for the
                // front one. When no such camera exists the source is unchanged.
                final VideoModule.CameraSource source = cameraView.getSource();
                final VideoModule.CameraSource other = VideoModule.CameraSource.findCamera(source != null && source.isFront()
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (other != null) {
                    cameraView.setSource(other);
                }
                break;
            case AUDIO_SOURCE:
                // HEADSET switches to SPEAKER; any other route switches to HEADSET.
                audio.updateAudioRoute(audio.audioRoute == AudioModule.AudioRoute.HEADSET ? AudioModule.AudioRoute.SPEAKER : AudioModule.AudioRoute.HEADSET);
                break;
            case VIDEO_PAUSE_RESUME:
                final VideoProducer producer = video.getProducer();
                // Only a Producer can be paused, so other producer types ignore this button.
                if (producer instanceof Producer) {
                    if (((Producer) producer).isPaused()) {
                        ((Producer) producer).resume();
                    } else {
                        ((Producer) producer).pause();
                    }
                }
                break;
            case FLASH:
                cameraView.setFlashEnabled(!cameraView.isFlashEnabled());
                break;
            case ERASE:
                // Both steps run for an erase from either bar, since onCallButtonClick routes
                // ERASE here even when isRemote is true.
                advancedAnnotationsWrapper.onStart();
                DataChannelAction.ERASE.send(dataChannel);
                break;
            case SHARE_STOP:
                // Stopping the share stops both the shown picture and any shared video.
                imageView.stop();
                stopVideo();
                break;
            case SNAPSHOT:
                requestSnapshot();
                break;
            case SHARE_MEDIA:
            case SHARE_PHOTO:
            case SHARE_PICTURE:
                new ShareDialogFragment().show(getSupportFragmentManager(), ShareDialogFragment.TAG);
                break;
            case MESSAGES:
                // The overlay is emptied before the full message dialog opens.
                messageOverlay.clearMessages();
                MessagesDialogFragment.show(getSupportFragmentManager());
                break;
            case HANGUP:
                // The scenario is interrupted before the screen closes.
                Universal.instance.scenarioManager.interrupt();
                finish();
                break;
            case RECORDING_PAUSE_RESUME:
                // A recording created before the engine recorded the call starts here.
                if (RecordingModule.pendingResult != null) {
                    call.statsCollector.recorder.start("file://" + RecordingModule.pendingResult.recording.id, RecordingModule.pendingMode);
                    RecordingModule.pendingResult = null;
                }
                break;
            case SCREENCAST:
                onScreencastRequested();
                break;
            case SAVE_MEDIA:
                // run is called directly, so the export starts on the main thread rather than
                // being posted.
                new ExportPendingRunnable(MediaExporter.getInstance(this)).run();
                break;
            default:
                break;
        }
    }

    /**
     * Remote buttons ask the other party's device, whose state comes back in the remote state.
     */
    private void onRemoteButtonClick(CallButton type) {
        // Nothing changes on this device; the bar updates when the other side's state comes back
        // in the remote state.
        final RemoteState state = usecaseBuilder.captureSettings;
        switch (type) {
            // Each toggle asks for the opposite of what the remote state shows, for example muted
            // true sends STOP_MUTE.
            case MICRO:
                (state.muted ? DataChannelAction.STOP_MUTE : DataChannelAction.START_MUTE).send(dataChannel);
                break;
            case VIDEO:
                (state.cameraEnabled ? DataChannelAction.STOP_CAMERA : DataChannelAction.START_CAMERA).send(dataChannel);
                break;
            case VIDEO_SOURCE:
                // A front remote camera asks for the rear one; a rear or unknown one asks for the
                // front.
                final boolean front = state.cameraSource != null && state.cameraSource.isFront();
                (front ? DataChannelAction.SET_CAMERA_REAR : DataChannelAction.SET_CAMERA_FRONT).send(dataChannel);
                break;
            case VIDEO_PAUSE_RESUME:
                (state.cameraPaused ? DataChannelAction.STOP_HOLD : DataChannelAction.START_HOLD).send(dataChannel);
                break;
            case FLASH:
                (state.flashEnabled ? DataChannelAction.STOP_LIGHT : DataChannelAction.START_LIGHT).send(dataChannel);
                break;
            case SNAPSHOT:
                DataChannelAction.SNAPSHOT.send(dataChannel);
                break;
            case SHARE_MEDIA:
                DataChannelAction.SELECT_MEDIA.send(dataChannel);
                break;
            case SHARE_PHOTO:
                DataChannelAction.SELECT_PHOTO.send(dataChannel);
                break;
            case SHARE_PICTURE:
                DataChannelAction.SELECT_PICTURE.send(dataChannel);
                break;
            case SHARE_STOP:
                DataChannelAction.STOP_PICTURE.send(dataChannel);
                break;
            case SCREENCAST:
                DataChannelAction.START_SCREENCAST.send(dataChannel);
                break;
            case GEOLOCATION:
                // The popup shows the other side's location; its button asks for it.
                new LocationPopup(state.getGpsRequest()).show(remoteCallBar.find(CallButton.GEOLOCATION));
                break;
            default:
                break;
        }
    }

    /**
     * Each camera state change refreshes the buttons and the player's visibility.
     */
    @Override
    public void onCameraStart() {
        refreshPlayerState();
    }

    @Override
    public void onCameraStop() {
        refreshPlayerState();
    }

    @Override
    public void onCameraPause() {
        refreshPlayerState();
    }

    @Override
    public void onCameraResume() {
        refreshPlayerState();
    }

    @Override
    public void onSnapshotSaved(File file) {
        LOG.info("Snapshot saved: " + file);
        // The flag is used up by one saved snapshot, so later snapshots are not shared.
        if (shareNextSnapshot) {
            shareNextSnapshot = false;
            imageView.loadUri(Uri.fromFile(file), true);
        }
    }

    @Override
    public void onCameraPictureSelected() {
        // The flag is set before the request, so the file saved for it is shared in
        // onSnapshotSaved.
        shareNextSnapshot = true;
        cameraView.requestSnapshot();
    }

    @Override
    public void onGalleryPictureSelected() {
        pickContent("image/*", REQUEST_GALLERY_PICTURE);
    }

    @Override
    public void onVideoGallerySelected() {
        pickContent("video/*", REQUEST_GALLERY_VIDEO);
    }

    @Override
    public void onCancelled() {
    }

    private void pickContent(String type, int requestCode) {
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream; the
        // answer comes back in onActivityResult under the request code.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A picked picture is shown and sent; a picked video replaces the camera as the producer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay and capture answers are handled before the check below, because a refusal
        // there must still be sent back to the other side; the overlay permission is checked again
        // instead of being read from the result code.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            onOverlayPermissionResult();
            return;
        }
        if (requestCode == REQUEST_SCREENCAST) {
            onScreenCaptureResult(resultCode, data);
            return;
        }
        // A cancelled pick, a result without data, or a call gone in the meantime ends here.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || call == null) {
            return;
        }
        if (requestCode == REQUEST_GALLERY_PICTURE) {
            imageView.loadUri(data.getData(), true);
        } else if (requestCode == REQUEST_GALLERY_VIDEO) {
            // The player becomes the call's producer before the wrapper shows it and the file
            // loads, so refreshPlayerState then makes it visible.
            call.videoModule.setProducer(playerView);
            producerWrapper.setActiveProducer(playerView);
            playerView.loadUri(data.getData());
            refreshPlayerState();
        }
    }

    @Override
    public void onResult(VideoModule.CameraSource source, boolean result) {
        // A refused switch keeps the current camera.
        if (result) {
            cameraView.setSource(source);
        }
    }

    @Override
    public void onOverlayResult(boolean accept) {
        // The overlay settings screen exists from Android 6.0 (API 23); below it, or when the user
        // refuses, SCREENCAST_DENY is sent at once.
        if (accept && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    /**
     * The other side asks for this screen: the capture's overlay needs the overlay permission
     * first, then the system asks the user to let the screen be captured.
     */
    public void onScreencastRequested() {
        if (!AppContext.canDrawOverlays(this)) {
            new OverlayPermissionDialog().show(getSupportFragmentManager(), OverlayPermissionDialog.TAG);
        } else {
            requestScreenCapture();
        }
    }

    /**
     * Back from the overlay settings: the capture is asked for once the permission is there.
     */
    private void onOverlayPermissionResult() {
        // Without the permission after the settings screen, the other side is told the screencast
        // is denied.
        if (AppContext.canDrawOverlays(this)) {
            requestScreenCapture();
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    private void requestScreenCapture() {
        // SCREENCAST_ENTER goes out before the system dialog; SCREENCAST_ACCEPT or SCREENCAST_DENY
        // follows in onScreenCaptureResult.
        DataChannelAction.SCREENCAST_ENTER.send(dataChannel);
        final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREENCAST);
    }

    /**
     * The grant goes where ScreencastManager reads it, and the screen is shared (after the video
     * stops, when the use case does not keep it).
     */
    private void onScreenCaptureResult(int resultCode, Intent data) {
        // A refusal, missing data or a call gone meanwhile sends SCREENCAST_DENY.
        if (resultCode != RESULT_OK || data == null || call == null) {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
            return;
        }
        DataChannelAction.SCREENCAST_ACCEPT.send(dataChannel);
        final ScreencastManager screencast = ScreencastManager.getInstance(this);
        // The grant is stored on the capturer before the manager becomes the producer.
        screencast.capturer.resultCode = resultCode;
        screencast.capturer.resultData = data;
        CallUtils.checkCallState(usecaseBuilder, call);
        call.screenshareModule.setProducer(screencast);
    }

    /**
     * The other side stops the screen sharing; the video stopped for it comes back. A grant
     * serves one capture.
     */
    public void onScreencastStopRequested() {
        // When local video was on, it is turned off with fullscreen, and a
        // ScreenshareRestartHandler registered on the bus for this call.
        if (usecaseBuilder.options.localVideoEnabled) {
            usecaseBuilder.options.localVideoEnabled = false;
            usecaseBuilder.options.fullscreen = false;
            Rtcc.instance().bus().register(new ScreenshareRestartHandler(call));
        }
        call.screenshareModule.stopShare();
        ScreencastManager.resetCapturer(this);
    }

    /**
     * The other side switches to the USB camera plugged in here (the user lets the app use it), or
     * back to the device's camera.
     */
    public void onUsbCameraCommand(boolean enable) {
        final VideoModule video = call.videoModule;
        final Device device = DeviceManager.instance(this).getDevice();
        // Enabling needs a plugged device and a producer that is not already a UVC one, so a
        // repeated enable does nothing. Disabling acts only while a UVC producer is active and
        // returns to the camera view.
        if (enable && device != null && !(video.getProducer() instanceof UvcVideoProducer)) {
            CallUtils.requestUsbCameraIfNeeded(this, call, usecaseBuilder.options);
            final UvcVideoProducer producer = new UvcVideoProducer(getApplicationContext(), device, usecaseBuilder);
            // Held weakly, so the producer does not keep this screen from being collected.
            producer.previewViewRef = new WeakReference<MyVideoProducerCameraView.CameraCallback>(this);
            uvcPreview.producer = producer;
            uvcPreview.setVisibility(View.VISIBLE);
            video.setProducer(producer);
            producerWrapper.setActiveProducer(producer);
            uvcPreview.trigger();
        } else if (!enable && video.getProducer() instanceof UvcVideoProducer) {
            // The preview loses its producer and is hidden once the camera view produces again.
            video.setProducer(cameraView);
            producerWrapper.setActiveProducer(cameraView);
            uvcPreview.producer = null;
            uvcPreview.setVisibility(View.GONE);
        }
    }

    /**
     * A snapshot of what the producer shows: the USB camera's last frame, or a camera picture.
     */
    public void requestSnapshot() {
        final VideoProducer producer = call.videoModule.getProducer();
        if (producer instanceof UvcVideoProducer) {
            final UvcVideoProducer.SenderHandler handler = ((UvcVideoProducer) producer).handler;
            // Until the USB producer's handler exists the request is dropped.
            if (handler != null) {
                handler.sendEmptyMessage(7);
            }
        } else {
            cameraView.requestSnapshot();
        }
    }

    /**
     * The other side asks for a high-resolution picture of the camera: its thumbnail is sent at
     * once and the picture is kept with the use case's save settings (up to the guest's
     * megapixels), or the failure is told.
     */
    public void onUhdRequested(String requestId) {
        final Usecase usecase = usecaseBuilder.usecase;
        cameraView.picture(usecase.attributes.guest.index,
                new UhdShareCallback(this, requestId, usecase, usecase.attributes.savePicture, getApplicationContext()));
    }

    /**
     * The other side discards high-resolution pictures: the JSON array names them by their
     * thumbnail id, the prefix of their files.
     */
    public void onUhdDeleteRequested(String value) {
        final List<String> prefixes = new ArrayList<>();
        try {
            // For example ["a1","b2"] gives the prefixes a1 and b2; if the text is not a JSON
            // array the error is logged and the task runs with whatever names were collected.
            final JSONArray names = new JSONArray(value);
            for (int i = 0; i < names.length(); i++) {
                prefixes.add(names.getString(i));
            }
        } catch (JSONException e) {
            LOG.error(e);
        }
        // The task runs with a stub callback, so nothing here waits for its outcome.
        new DeleteFilesTask(getApplicationContext(), prefixes, new SharingCallbackStub()).execute();
    }

    /**
     * The other side asks for the OCR of a document side: 0 for the front, else the back.
     */
    public void onOcrRequested(String value) {
        int mode = 0;
        try {
            // For example " 1 " trims to 1 for the back; text that is not a number is logged and
            // the mode stays 0, the front.
            mode = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOG.error(e);
        }
        cameraView.requestOcr(mode);
    }

    /**
     * The other side frames a document for its OCR: the use case's document frame (its ratio,
     * inside its safe area) is drawn over the camera, or taken away.
     */
    public void onCollimatorCommand(boolean show) {
        final Collimator collimator = producerWrapper.collimator;
        final Usecase.Attributes attributes = usecaseBuilder.usecase.attributes;
        // A use case without ratio or safe area gives 0f for either.
        collimator.ratio = attributes.ocrCollimatorRatio != null ? attributes.ocrCollimatorRatio : 0f;
        collimator.margin = attributes.ocrSafeArea != null ? attributes.ocrSafeArea : 0f;
        collimator.enabled = show;
        // The frame is sized to the wrapper's current size and redrawn; the other side is told
        // whether it is shown.
        collimator.updateSize(producerWrapper.getWidth(), producerWrapper.getHeight());
        producerWrapper.invalidate();
        (show ? DataChannelAction.STARTED_COLLIMATOR : DataChannelAction.STOPPED_COLLIMATOR).send(dataChannel);
    }

    /**
     * The other side drives the shared video file: pause, resume, seek by an offset in
     * milliseconds, stop.
     */
    public void onPlayerCommand(DataChannelAction action, String value) {
        switch (action) {
            case PAUSE_PLAYER:
                playerView.pause();
                break;
            case RESUME_PLAYER:
                playerView.resume();
                break;
            case SEEK_PLAYER:
                try {
                    // For example "-5000" seeks 5000 ms back; a null or non-numeric value is
                    // logged and the player is not moved.
                    playerView.seekToRelative(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    LOG.error(e);
                }
                break;
            case STOP_PLAYER:
                stopVideo();
                break;
            default:
                break;
        }
    }

    /**
     * While a web page is shared, back goes back in its history.
     */
    @Override
    public void onBackPressed() {
        // Only a visible page with history goes back; otherwise back works as usual.
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stops a shared video; the camera is the producer again.
     */
    private void stopVideo() {
        // The file is always unloaded; the producer returns to the camera only if the player was
        // producing, so a USB producer is left alone.
        playerView.unloadUri();
        final VideoModule video = call.videoModule;
        if (video.getProducer() == playerView) {
            video.setProducer(cameraView);
            producerWrapper.setActiveProducer(cameraView);
        }
    }

    /**
     * Sharing the location needs the fine location permission; the service starts once it is
     * granted.
     */
    @Override
    public void onConfirm(boolean allow) {
        (allow ? DataChannelAction.LOCATION_POPUP_ACCEPT : DataChannelAction.LOCATION_POPUP_DENY).send(dataChannel);
        if (!allow) {
            return;
        }
        // The answer is sent before the permission is checked; the service starts now, or in
        // onRequestPermissionsResult once granted.
        if (LocationService.hasFineLocationPermission(this)) {
            startService(new Intent(this, LocationService.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since only fine location is requested.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationService.class));
        }
    }

    @Override
    public void onShown() {
        inactivityTimer.cancel();
    }

    @Override
    public void onHidden() {
        inactivityTimer.reset();
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // Clearing group and groupCall makes the next call's screen start a new group.
        if (event.status == Call.CallStatus.ENDED) {
            group = null;
            groupCall = null;
            finish();
        } else {
            refreshPlayerState();
        }
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        if (status == Rtcc.Status.NETWORK_LOST) {
            // Losing the network only shows a dialog; the screen closes when the engine reports
            // IDLE.
            NetworkLostDialog.show(getSupportFragmentManager());
        } else if (status == Rtcc.Status.IDLE) {
            // The session is over: a call torn down with it (network lost) reports no end.
            finish();
        }
    }

    /**
     * The other side's bar shows whether this microphone is muted.
     */
    @Subscribe
    public void onAudioEvent(AudioEvent event) {
        (event.recorderMuted ? DataChannelAction.STARTED_MUTE : DataChannelAction.STOPPED_MUTE).send(dataChannel);
        refreshPlayerState();
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        // A video change can move views, so the layout is rebuilt as well as the buttons.
        refreshPlayerState();
        refreshConsumers();
    }

    @Subscribe
    public void onRecordingEvent(RecordingEvent event) {
        refreshPlayerState();
    }

    /**
     * Any participant, list or floor change rebinds the main video and thumbnails from the current
     * state.
     */
    @Subscribe
    public void onParticipantEvent(ParticipantEvent event) {
        bindConsumer();
    }

    @Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        bindConsumer();
    }

    @Subscribe
    public void onFloorEvent(FloorEvent event) {
        bindConsumer();
    }

    @Subscribe
    public void onScreenshareEvent(ScreenshareEvent event) {
        refreshScreenshare();
    }

    private void refreshScreenshare() {
        // Shown only while a share is being received.
        screenshareView.setVisibility(call.screenshareModule.isReceiving() ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onDataChannelInBandEvent(DataChannelInBandEvent event) {
        final DataChannelAction.ParameterHolder parameter = new DataChannelAction.ParameterHolder();
        // valueOf fills parameter.value with the action's argument; a payload it does not
        // recognize gives null and is ignored.
        final DataChannelAction action = DataChannelAction.valueOf(event.payload, parameter);
        if (action != null) {
            onActionReceived(action, parameter.value);
        }
    }

    @Subscribe
    public void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent event) {
        final DataChannelAction.ParameterHolder parameter = new DataChannelAction.ParameterHolder();
        // Out-of-band payloads are parsed by their own method but end in the same handler.
        final DataChannelAction action = DataChannelAction.outOfBandValueOf(event.payload, parameter);
        if (action != null) {
            onActionReceived(action, parameter.value);
        }
    }

    /**
     * The other party's requests for this device: the remote state took the action already
     * (CallStep); what needs the user's consent asks first.
     */
    public void onActionReceived(DataChannelAction action, String value) {
        final VideoModule video = call.videoModule;
        // The producer is read once before the switch; the hold, focus and AR cases act on it.
        final VideoProducer producer = video.getProducer();
        switch (action) {
            case START_CAMERA:
                // Turning the camera on needs the user's consent through the dialog, while
                // STOP_CAMERA acts at once.
                PermissionRequestDialog.show(getSupportFragmentManager(), 1, new CallListener(video));
                break;
            case STOP_CAMERA:
                video.stop();
                break;
            case START_MUTE:
                // Muting acts at once; STOP_MUTE asks the user first.
                call.audioModule.muteRecorder(true);
                break;
            case STOP_MUTE:
                PermissionRequestDialog.show(getSupportFragmentManager(), 2, new ParticipantUnmuteHandler(this));
                break;
            case SWITCH_REQUEST:
                PermissionRequestDialog.show(getSupportFragmentManager(), 3, new SwitchRequestHandler(this, value));
                break;
            case SWITCH_CANCEL:
                // The other side withdrew its role switch request.
                final Fragment request = getSupportFragmentManager().findFragmentByTag(PermissionRequestDialog.TAG);
                // Dismissed only when the open request dialog is a role switch one, so other
                // pending requests stay.
                if (request instanceof PermissionRequestDialog && ((PermissionRequestDialog) request).listener instanceof SwitchRequestHandler) {
                    ((PermissionRequestDialog) request).dismissAllowingStateLoss();
                }
                break;
            case SET_CAMERA_FRONT:
            case SET_CAMERA_REAR:
                final VideoModule.CameraSource source = VideoModule.CameraSource.findCamera(action == DataChannelAction.SET_CAMERA_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
                // Nothing is asked when no such camera exists or a switch dialog is already open,
                // so repeated requests do not stack dialogs.
                if (source != null && getSupportFragmentManager().findFragmentByTag(CameraSwitchDialog.TAG) == null) {
                    final CameraSwitchDialog dialog = new CameraSwitchDialog();
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable(CameraSwitchDialog.SOURCE_KEY, source);
                    dialog.setArguments(arguments);
                    dialog.show(getSupportFragmentManager(), CameraSwitchDialog.TAG);
                }
                break;
            case START_HOLD:
            case STOP_HOLD:
                // Only a Producer can hold, so other producer types ignore both actions.
                if (producer instanceof Producer) {
                    if (action == DataChannelAction.START_HOLD) {
                        ((Producer) producer).pause();
                    } else {
                        ((Producer) producer).resume();
                    }
                }
                break;
            case STARTED_HOLD:
            case PAUSED_PLAYER:
                // The other side's video stands still: strokes and stickers go on it, not the pointer.
                consumerView.paused();
                break;
            case STOPPED_HOLD:
            case RESUMED_PLAYER:
                consumerView.resumed();
                break;
            case START_LIGHT:
            case STOP_LIGHT:
                // START_LIGHT turns the flash on and STOP_LIGHT off, whatever its current state.
                cameraView.setFlashEnabled(action == DataChannelAction.START_LIGHT);
                break;
            case ZOOM_CAMERA:
                // Four hex digits, 0000 to FFFF for no zoom to the camera's most.
                if (value != null && value.length() == 4) {
                    // For example "8000" parses in base 16 to 32768 before the conversion; any
                    // other length is ignored.
                    cameraView.setZoom(ViewUtils.intPercentToFloatPercent(Integer.parseInt(value, 16)));
                }
                break;
            case START_LOCATION:
                LocationPermissionDialog.show(getSupportFragmentManager());
                break;
            case STOP_LOCATION:
                stopService(new Intent(this, LocationService.class));
                break;
            case UHD_SAVE:
                onUhdRequested(value);
                break;
            case UHD_DELETE:
                onUhdDeleteRequested(value);
                break;
            case OCR:
                onOcrRequested(value);
                break;
            case START_COLLIMATOR:
            case STOP_COLLIMATOR:
                onCollimatorCommand(action == DataChannelAction.START_COLLIMATOR);
                break;
            case LIVE_QR_START:
                cameraView.startLiveQr();
                break;
            case LIVE_QR_STOP:
                cameraView.stopLiveQr();
                break;
            case ZOOMED_CAMERA:
                // A pinch on the other side's video goes on from the zoom its camera reached.
                consumerView.updateCameraZoom();
                break;
            case FOCUS:
                // Focus is requested only while the camera view is the producer.
                if (producer == cameraView) {
                    cameraView.onRequestFocus();
                }
                break;
            case AR_START:
                onArStartRequested(video, producer);
                break;
            case GET_STATE:
                // The snapshot below is sent as JSON in a STATE action.
                DataChannelAction.STATE.send(dataChannel, JsonMapper.toJson(SessionSnapshot.class, snapshot()));
                break;
            case GET_DEVICE_STATUS:
                DeviceMonitoring.notifyStatus(Universal.instance.deviceMonitoring);
                break;
            case GET_PROPERTIES:
                // Device properties and the local IP address are answered in the same way, each in
                // its own action.
                DataChannelAction.PROPERTIES.send(dataChannel, JsonMapper.toJson(DeviceInfo.class, new DeviceInfo(this)));
                break;
            case GET_IP_ADDRESS:
                DataChannelAction.IP_ADDRESS.send(dataChannel, Rtcc.jni_getLocalIp());
                break;
            case START_SCREENCAST:
                onScreencastRequested();
                break;
            case STOP_SCREENCAST:
                onScreencastStopRequested();
                break;
            case SEEK_PLAYER:
            case RESUME_PLAYER:
            case PAUSE_PLAYER:
            case STOP_PLAYER:
                onPlayerCommand(action, value);
                break;
            case USB_CAMERA_ENABLE:
            case USB_CAMERA_DISABLE:
                onUsbCameraCommand(action == DataChannelAction.USB_CAMERA_ENABLE);
                break;
            case SNAPSHOT:
                requestSnapshot();
                break;
            case SELECT_MEDIA:
                new ShareDialogFragment().show(getSupportFragmentManager(), ShareDialogFragment.TAG);
                break;
            case SELECT_PHOTO:
                // The other side's selections run the same paths as this side's share dialog
                // choices.
                onCameraPictureSelected();
                break;
            case SELECT_PICTURE:
                onGalleryPictureSelected();
                break;
            case SELECT_VIDEO:
                onVideoGallerySelected();
                break;
            case STOP_PICTURE:
                imageView.stop();
                stopVideo();
                break;
            case START_SHARE:
                // The other side browses a web page with this side; the page is what is shared.
                webView.configure(usecaseBuilder);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(value);
                // The web view becomes the screen share producer before the share starts;
                // STOP_SHARE undoes this by stopping the share, unloading the page and hiding the
                // view.
                call.screenshareModule.setProducer(webView);
                call.screenshareModule.startShare();
                break;
            case STOP_SHARE:
                call.screenshareModule.stopShare();
                webView.unloadUrl();
                webView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The remote bar follows the other side's state.
        refreshPlayerState();
    }

    /**
     * The other side asks for AR: ARCore's install or update is offered, the AR screen of the
     * plug-in opens on the rear camera, or the request is ignored with its reason.
     */
    private void onArStartRequested(VideoModule video, VideoProducer producer) {
        final ArCoreState state = ArCoreState.get();
        final VideoModule.CameraSource source = cameraView.getSource();
        final ArIgnored ignored;
        // The checks run in order and the first failing one names the reason. For example ARCore
        // ready, screen resumed and the front camera sending gives CAMERA_SOURCE. INSTALL and
        // UPDATE send a popup instead of an ignore.
        if (state == ArCoreState.INSTALL || state == ArCoreState.UPDATE) {
            DataChannelAction.AR_POPUP.send(dataChannel, (state == ArCoreState.INSTALL ? ArPopup.INSTALL : ArPopup.UPDATE).toJson());
            return;
        } else if (state != ArCoreState.READY) {
            ignored = state == ArCoreState.UNSUPPORTED ? ArIgnored.UNSUPPORTED : ArIgnored.UNKNOWN;
        } else if (!resumed) {
            ignored = ArIgnored.BACKGROUND;
        } else if (!video.isSending()) {
            ignored = ArIgnored.CAMERA_OFF;
        } else if (producer != cameraView || source == null || source.isFront()) {
            ignored = ArIgnored.CAMERA_SOURCE;
        } else {
            Universal.instance.callOverlay.startActivity(this);
            return;
        }
        DataChannelAction.AR_START_IGNORED.send(dataChannel, ignored.toJson());
    }

    /**
     * The call's camera, micro, player, share, device, app, AR and live-QR state, the answer to
     * the other side's GET_STATE.
     */
    private SessionSnapshot snapshot() {
        // Producer and source are read once, so every part of the snapshot describes the same
        // moment.
        final VideoProducer producer = call.videoModule.getProducer();
        final VideoModule.CameraSource source = cameraView.getSource();
        final Usecase usecase = usecaseBuilder.usecase;
        // Locale.US keeps the lowercasing independent of the device language, so HOST always gives
        // "host". A use case without options reports option id 0, and an unknown camera source
        // reports a null facing.
        return new SessionSnapshot(call.callId, usecaseBuilder.state.role.name().toLowerCase(Locale.US),
                usecase.parseId(), usecase.options != null ? usecase.options.id : 0,
                new SessionSnapshot.CameraInfo(call.videoModule.isSending(), producer instanceof Producer && ((Producer) producer).isPaused(),
                        SessionSnapshot.CameraInfo.TorchInfo.fromView(cameraView), source != null ? (source.isFront() ? "front" : "rear") : null,
                        SessionSnapshot.CameraInfo.toPercent(cameraView.getZoom()), producer instanceof UvcVideoProducer),
                new SessionSnapshot.MicInfo(!call.audioModule.recorderMuted),
                new SessionSnapshot.PlayerInfo(producer == playerView, playerView.isPaused(), playerView.getCurrentPosition()),
                new SessionSnapshot.ShareInfo(call.screenshareModule.isSending() || ProgressivexImageView.isSending(), null,
                        webView.getVisibility() == View.VISIBLE ? webView.getUrl() : null, null),
                new SessionSnapshot.DeviceInfo("android", Build.MODEL, new SessionSnapshot.DeviceInfo.DeviceVersion(Build.VERSION.RELEASE, Build.VERSION.SDK_INT)),
                new SessionSnapshot.AppInfo(AppInfo.appName(this), getPackageName(),
                        new SessionSnapshot.AppInfo.AppVersion(AppInfo.appVersion(this), AppInfo.versionCode(this))),
                ArCoreState.get(), MyVideoProducerCameraView.isLiveQrActivated);
    }

    /**
     * Incoming messages show in the overlay until it hides them.
     */
    @Subscribe
    public void onMessageReceivedEvent(Message.Incoming message) {
        // The quick bar's visibility is read before the insert and handed to updateQuickBar after
        // it.
        final boolean quickBarVisible = messageOverlay.isQuickBarVisible();
        messageOverlay.messages.add(message);
        // The new message is the last item, for example index 2 once the list holds three.
        messageOverlay.notifyItemInserted(messageOverlay.messages.size() - 1);
        messageOverlay.updateQuickBar(quickBarVisible);
        messageOverlay.scheduleHide();
    }

    /**
     * A picture the other side shares arrives progressively, then whole.
     */
    @Subscribe
    public void onProgressivexEvent(ProgressivexEvent event) {
        imageView.loadBitmap(event.bitmap, false);
    }

    @Subscribe
    public void onProgressivexStopEvent(ProgressivexStopEvent event) {
        imageView.stop();
    }

    /**
     * A new proposition opens its dialog, which then follows the proposition's changes itself.
     */
    @Subscribe
    public void onPropositionEvent(Proposition proposition) {
        final String tag = PropositionDialogFragment.tagFor(proposition);
        // The tag is per proposition, so a repeated CREATED event while its dialog is open opens
        // no second one; events in other states are left to the open dialog.
        if (proposition.is(Proposition.State.CREATED) && getSupportFragmentManager().findFragmentByTag(tag) == null) {
            usecaseBuilder.options.proposition = proposition;
            final PropositionDialogFragment dialog = new PropositionDialogFragment();
            final Bundle arguments = new Bundle();
            arguments.putParcelable("proposition", proposition);
            dialog.setArguments(arguments);
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Live translation state reported to the backend: value() is the case report the changes are
     * written to.
     */
    public class LiveState {
        public String value() {
            return usecaseBuilder != null ? usecaseBuilder.getGuestName() : null;
        }
    }

    /**
     * Hides the bars and the system UI after INACTIVITY_TIMEOUT_MS without interaction; every
     * reset starts the countdown again.
     */
    public class InactivityTimer implements Runnable {
        public final Handler handler = new Handler(Looper.getMainLooper());

        public void reset() {
            // Removing first keeps a single pending hide: a click 3 s into a countdown moves the
            // hide to 5 s after that click.
            handler.removeCallbacks(this);
            handler.postDelayed(this, INACTIVITY_TIMEOUT_MS);
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // A hide that comes due while the screen is paused, or before the helper exists, does
            // nothing.
            if (resumed && systemUiHelper != null) {
                systemUiHelper.visibility.hideBars();
            }
        }
    }

    /**
     * Saves a high-resolution picture and its metadata.
     */
    public static class HighResSaveTask extends SaveMediaTask {

        /**
         * A picture whose high-resolution copy is being saved.
         */
        public interface SaveCallback {
        }

        public HighResSaveTask(Context context, Bitmap bitmap, Metadata metadata, SaveCallback callback, Runnable onSaved) {
            super(context, bitmap, metadata);
        }
    }

    /**
     * The metadata files of the pictures of the call.
     */
    public static class MetadataListTask {

        /**
         * Told about the pictures whose metadata is saved.
         */
        public interface ListCallback {
        }
    }
}
