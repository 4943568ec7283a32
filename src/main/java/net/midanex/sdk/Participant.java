/*
 * Holds one call participant's identity and flags and refreshes them from snapshots through update
 * or copyFrom. It sends moderation commands for that participant through a ControlSender, whose
 * default instance posts the native call to the call executor. It also binds at most one weakly
 * held ParticipantReceiver, which gets start, stop and frame callbacks as sendingVideo flips. mute
 * and lock check isAlive, the Rtcc connection and an ACTIVE call in that order, and only log and
 * return on failure. After teardown, mute, lock and setVideoConsumer are refused, and call and
 * rtcc are null.
 */
package net.midanex.sdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.call2.ParticipantReceiver;
import app.util.Logger2;


import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import app.util.Preconditions;

@SuppressWarnings("unused")
public class Participant {
    public static final Logger2 logger = Logger2.forCategory(Logger2.LogCategory.PARTICIPANT);

    public interface ControlSender {
        void send(@NonNull ControlAction action, int participantId);

        ControlSender INSTANCE = new ControlSender() {
            @Override
            public void send(@NonNull final ControlAction action, final int participantId) {
                // The native call runs later on Call.CallExecutor.DEFAULT, so send returns at once
                // and the command may not be delivered yet when mute or lock returns.
                Call.CallExecutor.DEFAULT.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nSendParticipantControl(action.code, participantId);
                    }
                });
            }
        };
    }

    /**
     * Each code is the int sent through nSendParticipantControl; Participant itself uses only
     * MUTE, UNMUTE, LOCK_SPEAKER and UNLOCK_SPEAKER.
     */
    public enum ControlAction {
        HANDUP(0x24),
        HANDDOWN(0x25),
        MUTEALL(0x26),
        UNMUTEALL(0x27),
        LOCK(0x28),
        UNLOCK(0x29),
        MUTE(0x2a),
        UNMUTE(0x2b),
        DEAFEN(0x2c),
        UNDEAFEN(0x2d),
        KICK(0x2e),
        DEAFENALL(0x33),
        UNDEAFENALL(0x34),
        LOCK_SPEAKER(0x35),
        UNLOCK_SPEAKER(0x36);

        public final int code;

        ControlAction(int code) {
            this.code = code;
        }
    }

    @Nullable
    public Rtcc rtcc;
    @Nullable
    public Call call;
    public final ControlSender controller;
    public boolean tornDown;

    /**
     * Stays -1 until assigned, and is sent as-is with every control action.
     */
    public int id = -1;
    public String uid;
    public String displayName;
    public boolean deafened;
    public boolean muted;
    public boolean admin;
    public final AtomicBoolean sendingVideo = new AtomicBoolean(false);
    public final AtomicBoolean talking = new AtomicBoolean(false);
    public boolean locked;
    public boolean handRaised;
    public boolean myself;
    /**
     * Held weakly so the participant does not keep a bound consumer alive; get returns null once
     * the consumer is collected, which reads as no consumer.
     */
    public WeakReference<ParticipantReceiver> consumerRef = new WeakReference<>(null);

    public Participant() {
        controller = ControlSender.INSTANCE;
    }

    /**
     * Builds a snapshot not wired to any call: rtcc, call, myself and handRaised keep their
     * defaults.
     */
    @Keep
    public static Participant createTemporary(int participantId,
                                              String uid,
                                              String displayname,
                                              boolean deafened,
                                              boolean muted,
                                              boolean admin,
                                              boolean isSendingVideo,
                                              boolean isTalking,
                                              boolean locked) {
        Participant participant = new Participant();
        participant.id = participantId;
        participant.uid = uid;
        participant.displayName = displayname;
        participant.deafened = deafened;
        participant.muted = muted;
        participant.admin = admin;
        participant.sendingVideo.set(isSendingVideo);
        participant.talking.set(isTalking);
        participant.locked = locked;
        return participant;
    }

    @CheckResult
    public boolean isSendingVideo() {
        return sendingVideo.get();
    }

    /**
     * A matching current value only logs; the command is still sent. For example, with muted true,
     * mute(true) logs "already muted" and then sends MUTE. The local muted flag is not changed
     * here.
     */
    public void mute(boolean value) {
        if (logger.debugEnabled) {
            logger.debug("mute(%b)", value);
        }
        // Precondition
        if (!isAlive()) {
            return;
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkCallStatus(logger, call, Call.CallStatus.ACTIVE)) {
            return;
        }
        if (muted == value) {
            if (value) {
                if (logger.infoEnabled) {
                    Log.i(logger.tag, "Participant is already [muted]");
                }
            } else {
                if (logger.infoEnabled) {
                    Log.i(logger.tag, "Participant is not [muted]");
                }
            }
        }

        if (value) {
            controller.send(ControlAction.MUTE, id);
        } else {
            controller.send(ControlAction.UNMUTE, id);
        }
    }

    /**
     * Same gates as mute plus a stats collector check, and maps true to LOCK_SPEAKER and false to
     * UNLOCK_SPEAKER rather than LOCK and UNLOCK.
     */
    public void lock(boolean value) {
        if (logger.debugEnabled) {
            logger.debug("lock(%b)", value);
        }
        // Precondition
        if (!isAlive()) {
            return;
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkCallStatus(logger, call, Call.CallStatus.ACTIVE)) {
            return;
        }
        if (!Preconditions.checkStatsCollector(logger, call.statsCollector)) {
            return;
        }
        if (locked == value) {
            if (value) {
                if (logger.infoEnabled) {
                    Log.i(logger.tag, "Participant is already [locked]");
                }
            } else {
                if (logger.infoEnabled) {
                    Log.i(logger.tag, "Participant is not [locked]");
                }
            }
        }

        if (value) {
            controller.send(ControlAction.LOCK_SPEAKER, id);
        } else {
            controller.send(ControlAction.UNLOCK_SPEAKER, id);
        }
    }

    /**
     * @return true if anything is changed
     */
    public boolean update(String displayName,
                          boolean deafened,
                          boolean muted,
                          boolean admin,
                          boolean isSendingVideo,
                          boolean isTalking,
                          boolean locked) {
        // Computed before any field is written, so it compares against the old values, talking
        // included, even though talking is then set unconditionally.
        boolean changed = (!TextUtils.equals(this.displayName, displayName)
                || this.deafened != deafened
                || this.muted != muted
                || this.admin != admin
                || this.sendingVideo.get() != isSendingVideo
                || this.talking.get() != isTalking
                || this.locked != locked);
        if ((!TextUtils.equals(this.displayName, displayName))) {
            this.displayName = displayName;
        }
        if ((this.deafened != deafened)) {
            this.deafened = deafened;
        }
        if ((this.muted != muted)) {
            this.muted = muted;
        }
        if ((this.admin != admin)) {
            this.admin = admin;
        }
        // compareAndSet(!new, new) succeeds only on a flip. With sendingVideo false and
        // isSendingVideo true it moves false to true and calls onStart; true to true fails and
        // fires nothing.
        if (this.sendingVideo.compareAndSet(!isSendingVideo, isSendingVideo)) {
            final ParticipantReceiver consumer = consumerRef.get();
            if (consumer != null) {
                if (sendingVideo.get()) {
                    consumer.onStart();
                } else {
                    consumer.onStop();
                    // Drops the cached large frame, keyed -1 for the stats collector's self
                    // participant and by id otherwise; this dereferences call, so call must be set
                    // whenever a bound consumer sees video stop.
                    call.resources.largeFrames.remove(this == call.statsCollector.self ? -1 : this.id);
                }
            }
        }
        this.talking.set(isTalking);
        if ((this.locked != locked)) {
            this.locked = locked;
        }
        return changed;
    }

    /**
     * Copies uid directly and routes the rest through update, so a bound consumer still gets start
     * or stop callbacks; id, myself and handRaised are not copied.
     */
    public synchronized void copyFrom(Participant other) {
        this.uid = other.uid;
        update(other.displayName, other.deafened, other.muted, other.admin, other.sendingVideo.get(), other.talking.get(), other.locked);
    }

    public ParticipantReceiver getVideoConsumer() {
        return consumerRef.get();
    }

    /**
     * The current consumer is released first. The new one is then detached from its previous
     * participant, bound here and, if video is live, given onStart and the latest cached frame.
     * Only then is it stored.
     */
    public void setVideoConsumer(@Nullable ParticipantReceiver consumer) {
        if (logger.debugEnabled) {
            logger.debug("videoConsumer(consumer=%s)", consumer);
        }
        if (!isAlive()) {
            return;
        }
        if (myself) {
            if (logger.errorEnabled) {
                Log.e(logger.tag, "[Myself] can't use [VideoConsumer]");
            }
            return;
        }
        // Setting the same consumer again, or null when none is bound, returns here without any
        // callback.
        if (consumerRef.get() == consumer) {
            return;
        }
        releaseConsumer();
        if (consumer == null) {
            return;
        }

        // Remove the old link from the consumer if needed
        Participant oldParticipant = consumer.participant();
        if (oldParticipant != null) {
            // Detaches the consumer from the participant it still reports; if that participant is
            // torn down, its isAlive check makes this call do nothing.
            oldParticipant.setVideoConsumer(null);
        }

        // The new link to the new participant
        consumer.onBind(call, this);
        if (consumer.participant() != this) {
            logger.warn("The consumer [%s] should save the participant [%s]", consumer, this);
        }
        if (sendingVideo.get()) {
            consumer.onStart();
            final Frame frame = call.resources.largeFrames.get(this == call.statsCollector.self ? -1 : this.id);
            if (frame != null) {
                consumer.onFrame(frame);
            }
        }
        // Stored last, so consumerRef is still empty during onBind, onStart and onFrame.
        consumerRef = new WeakReference<>(consumer);
    }

    public void releaseVideoConsumer() {
        if (logger.debugEnabled) {
            Log.d(logger.tag, "releaseVideoConsumer()");
        }

        releaseConsumer();
    }

    /**
     * Stops the consumer only if it reports started, then unbinds it and clears the reference;
     * with nothing bound it does nothing. The consumer is expected to drop its participant in
     * onUnbind, and a warning is logged otherwise.
     */
    public final void releaseConsumer() {
        final ParticipantReceiver consumer = consumerRef.get();
        if (consumer != null) {
            // Let's stop any more frame and reset all data
            if (consumer.isStarted()) {
                consumer.onStop();
            }
            consumer.onUnbind();
            // This shouldn't happen since the user must release the link first
            if (consumer.participant() != null) {
                logger.warn("The consumer [%s] should release its participant to avoid leak", consumer);
            }
            consumerRef.clear();
        }
    }

    public void teardown() {
        logger.debug("teardown(%d)", this.id);
        // One-way: nothing here resets tornDown, so later mute, lock and setVideoConsumer calls
        // stay refused.
        tornDown = true;
        releaseConsumer();
        call = null;
        rtcc = null;
    }

    public final boolean isAlive() {
        if (tornDown) {
            if (logger.infoEnabled) {
                Log.i(logger.tag, "Participant must not be [teardown]");
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Participant{");
        sb.append(", id=").append(id);
        sb.append(", uid='").append(uid).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", isAdmin=").append(admin);
        // AtomicBoolean's toString prints its current value.
        sb.append(", isSendingVideo=").append(sendingVideo);
        sb.append(", isTalking=").append(talking);
        sb.append(", isLocked=").append(locked);
        sb.append(", isDeafened=").append(deafened);
        sb.append(", isMuted=").append(muted);
        sb.append('}');
        return sb.toString();
    }
}
