package app.call2;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Preconditions;
import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ScreenshareEvent;

/**
 * Screenshare module for managing Screenshare (send and receive)
 * <p>
 * This module can be used to [send] or [receive] screenshare.
 */
public class ScreenshareModule {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.SCREEN_SHARE);

    public final Rtcc rtcc;
    public final Call call;

    /**
     * Both flags are flipped only by compareAndSet in setSending and setReceiving, so a repeated
     * call with the same value does nothing and posts no event.
     */
    public final AtomicBoolean sending = new AtomicBoolean(false);
    public final AtomicBoolean receiving = new AtomicBoolean(false);

    /**
     * FrameFetcher paused while screenshare is being received
     */
    public final FrameFetcher controller;

    /**
     * Held weakly, so the module never keeps a producer or consumer alive; once the caller drops
     * it, get() returns null and it is treated as never set.
     */
    public WeakReference<ScreenshareProducer> producer = new WeakReference<>(null);
    public WeakReference<FrameConsumer> consumer = new WeakReference<>(null);

    public ScreenshareModule(Rtcc rtcc, Call call, FrameFetcher controller) {
        this.rtcc = rtcc;
        this.call = call;
        this.controller = controller;
    }

    /**
     * Once set, this module ignores any further request
     */
    public boolean tornDown;

    /**
     * @see #tornDown
     */
    public final boolean isUsable() {

        if (tornDown) {
            if (LOG.infoEnabled) Log.i(LOG.tag, "ScreenshareModule must not be [teardown]");
            return false;
        }

        return true;
    }

    /**
     * Whether this Client is currently [receiving] screenshare on this Call or not.
     *
     * @return - true: if this Client is currently receiving screenshare on this Call.
     */
    public boolean isReceiving() {
        return receiving.get();
    }

    /**
     * Whether this Client is currently [sending] screenshare on this Call or not.
     *
     * @return - true: if this Client is currently sending screenshare on this Call.
     */
    public boolean isSending() {
        return sending.get();
    }

    /**
     * Get current {@link ScreenshareProducer} used by the Sdk to read from to fetch frame for sending
     *
     * @return - a {@link ScreenshareProducer} or null, if none was set or has been released
     * using {@link #releaseProducer()}
     */
    public ScreenshareProducer getProducer() {
        return producer.get();
    }

    /**
     * Set {@link ScreenshareProducer} used by the Sdk to fetch frame for sending
     * <p>
     * Any previous producer is unbound first. The new producer is bound to the {@link Call}
     * and started right away if screenshare is already being sent.
     * <p>
     * @param producer the new producer, or null to only release the current one.
     */
    public void setProducer(ScreenshareProducer producer) {

        if (LOG.debugEnabled) LOG.debug("producer(%s)", String.valueOf(producer));

        if (!isUsable()) {
            return;
        }

        // Passing the same instance again returns before unbinding, so a started producer is not
        // stopped and restarted.
        if (this.producer.get() == producer) {
            return;
        }

        // The old producer is stopped and unbound before the new one is bound, so two producers
        // never feed the sink at once.
        unbindProducer();

        // New producer passed is null we do the same thing as releaseProducer
        if (producer == null) {
            return;
        }

        // Bound before onStart so the producer already holds the sink when it is asked for frames.
        producer.onBind(call, call.screenshareSink);

        if (sending.get()) {
            producer.onStart();
        }

        // Stored last; if onBind or onStart throws, the module is left with no producer rather
        // than a half-bound one.
        this.producer = new WeakReference<>(producer);
    }

    /**
     * Set the {@link FrameConsumer} the received screenshare frames are handed to.
     * <p>
     * Any previous consumer is unbound first. The new consumer is bound to the {@link Call}
     * and started right away if screenshare is already being received.
     * <p>
     * @param consumer the new consumer, or null to only release the current one.
     */
    public void setConsumer(FrameConsumer consumer) {

        if (LOG.debugEnabled) LOG.debug("consumer(%s)", String.valueOf(consumer));

        if (!isUsable() || this.consumer.get() == consumer) {
            return;
        }

        unbindConsumer();

        if (consumer == null) {
            return;
        }

        consumer.onBind(call);

        if (receiving.get()) {
            consumer.onStart();
        }

        this.consumer = new WeakReference<>(consumer);
    }

    public void releaseProducer() {

        if (LOG.debugEnabled) Log.d(LOG.tag, "releaseProducer()");

        unbindProducer();
    }

    /**
     * Start sending Screenshare to other participant
     */
    public void startShare() {
        if (LOG.debugEnabled) Log.d(LOG.tag, "start()");

        if (!isUsable()) {
            return;
        }

        if (!Preconditions.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }

        if (!Preconditions.checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return;
        }

        // Only logged; the start request is still dispatched even while receiving or already
        // sending.
        if (receiving.get() && LOG.infoEnabled) {
            Log.i(LOG.tag, "Call must not be [receiving] screenshare");
        }

        if (sending.get() && LOG.infoEnabled) {
            Log.i(LOG.tag, "Call is already [sending] screenshare");
        }

        // Dispatch the request on the call's executor
        call.executor.startTask(Call.CallAction.STARTSHARE, call.callId);
    }

    /**
     * Stop sending Screenshare to other participant
     */
    public void stopShare() {
        if (LOG.debugEnabled) Log.d(LOG.tag, "stop()");

        if (!isUsable()) {
            return;
        }

        if (!Preconditions.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }

        if (!Preconditions.checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return;
        }

        // Only logged; the stop request is still dispatched when not sending.
        if (!sending.get() && LOG.infoEnabled) {
            Log.i(LOG.tag, "Call must be [sending] screenshare");
        }

        // Dispatch the request on the call's executor
        call.executor.startTask(Call.CallAction.STOPSHARE, call.callId);
    }

    /**
     * @see #consumer
     */
    public final void unbindConsumer() {

        FrameConsumer consumer = this.consumer.get();
        if (consumer == null) {
            return;
        }

        // onStop is called only on a started consumer, then onUnbind always, so the unbind order
        // is stop then unbind.
        if (consumer.isStarted()) {
            consumer.onStop();
        }

        consumer.onUnbind();

        // Drop the reference to the released consumer
        this.consumer.clear();
    }

    /**
     * @see #producer
     */
    public final void unbindProducer() {

        ScreenshareProducer producer = this.producer.get();
        if (producer == null) {
            return;
        }

        if (producer.isStarted()) {
            producer.onStop();
        }

        producer.onUnbind();

        // Drop the reference to the released producer
        this.producer.clear();
    }

    /**
     * Updates the [receiving] state, notifies the consumer and posts a {@link ScreenshareEvent}
     */
    public synchronized void setReceiving(boolean receiving) {

        // Synchronized with setSending so the flag change, callbacks and posted event stay in one
        // order per module.
        if (tornDown) {
            return;
        }

        // compareAndSet from the opposite value makes a repeated call a no-op; e.g.
        // setReceiving(true) twice starts the consumer once and posts one event.
        if (!this.receiving.compareAndSet(!receiving, receiving)) {
            return;
        }

        if (receiving) {
            if (controller.isActive()) {
                // Local frame fetching is paused for the whole time a remote screenshare is
                // received and resumed when it ends.
                controller.largeFetcher.pause();
            }
        } else {
            if (controller.isActive()) {
                controller.largeFetcher.resumeFetching();
                controller.smallFetcher.pause();
            }
        }

        FrameConsumer consumer = this.consumer.get();

        if (consumer != null) {
            if (receiving) {
                consumer.onStart();
            } else {
                consumer.onStop();
                // Screenshare resources are torn down only when a consumer was bound; with no
                // consumer they are left as they are.
                call.resources.smallFrames.teardown();
            }
        }

        // The share's frames are fetched once its consumer is started.
        if (receiving && controller.isActive()) {
            controller.smallFetcher.resumeFetching();
        }

        // The event reads both flags after the change, so listeners see the new receiving state
        // with the current sending state.
        rtcc.bus.post(new ScreenshareEvent(call, sending.get(), this.receiving.get()));
    }

    /**
     * Updates the [sending] state, notifies the producer and posts a {@link ScreenshareEvent}
     */
    public synchronized void setSending(boolean sending) {

        if (tornDown) {
            return;
        }

        // Same rule as setReceiving: only a real state change reaches the producer and the bus.
        if (!this.sending.compareAndSet(!sending, sending)) {
            return;
        }

        ScreenshareProducer producer = this.producer.get();

        if (producer != null) {
            if (sending) {
                // With no producer set, the state still changes and the event is still posted; a
                // producer set later is started by setProducer.
                producer.onStart();
            } else {
                producer.onStop();
            }
        }

        rtcc.bus.post(new ScreenshareEvent(call, this.sending.get(), receiving.get()));
    }

    /**
     * Supported screenshare [Resolution]
     */
    public enum Resolution {

        /**
         * QUARTER VGA
         */
        QVGA(320, 240),

        /**
         * VGA
         */
        VGA(640, 480),

        /**
         * HD 720P
         */
        HD_720(1280, 720),

        /**
         * HD 1080P
         */
        HD_1080(1920, 1080);

        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

}
