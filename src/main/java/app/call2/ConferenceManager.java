/*
 * Keeps the participant list of a conference call: remote participants sit in a SparseArray keyed
 * by their native id, and the local user sits in self. Native updates replace the whole list,
 * change one participant, or reorder the floor. Each of these posts an event on the rtcc bus. The
 * two participant updates also switch the call's video receiving to match whether any remote
 * participant sends video. All three update methods are synchronized on the manager, so they never
 * interleave.
 */
package app.call2;

import android.util.Log;
import android.util.SparseArray;

import java.util.Locale;

import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;

public class ConferenceManager {
    public interface NoOpListener {

        NoOpListener DEFAULT = new NoOpListener() {
        };
    }
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.CONFERENCE);
    public final Rtcc rtcc;
    public final Call call;
    /**
     * Holds remote participants only; self is kept apart and is not added here.
     */
    public final SparseArray<Participant> participants = new SparseArray<>();
    public Participant self;
    public final RecordingModule recorder;
    public NoOpListener listener;

    /**
     * Remote participants in floor order; floorParticipant is its first entry, or null when it is
     * empty.
     */
    public Participant[] floor = new Participant[0];
    public Participant floorParticipant;

    public ConferenceManager(final Rtcc rtcc, final Call call, NoOpListener listener) {
        this.rtcc = rtcc;
        this.call = call;
        this.listener = listener;
        this.recorder = new RecordingModule(rtcc, call, RecordingModule.RecordingListener.EMPTY);
        // Self is admin exactly when the call type is CONFERENCE_HOST.
        final boolean admin = call.type == Call.CallType.CONFERENCE_HOST;
        Participant participant = new Participant();
        participant.rtcc = rtcc;
        participant.call = call;
        participant.myself = true;
        participant.admin = admin;
        self = participant;
    }

    public synchronized void onFloorChanged(int[] floors) {
        final Logger2 LOG = ConferenceManager.LOG;

        // Missing or empty floor data is logged and ignored, and the previous floor stays.
        if(floors == null || floors.length == 0) {
            if (LOG.errorEnabled) {
                Log.e(LOG.tag, "Floor invalid");
            }
            return;
        }

        int participantsSize = this.participants.size();
        // floors also lists self, so it must hold one more id than participants. With 3 remote
        // participants, a 4-id array is accepted and yields a 3-entry floor.
        if(participantsSize + 1 != floors.length) {
            LOG.warn(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in conference {%d}", new Object[]{Integer.valueOf(floors.length), Integer.valueOf(participantsSize + 1)}));
            return;
        }

            int selfId = this.self.id;
            Participant[] newFloor = new Participant[floors.length - 1];
            int idx = 0;

            for(int id : floors) {
                // Self's id is skipped. Any id not found in participants aborts the whole change,
                // so floor is never replaced by a partly built array.
                if(id != selfId) {
                    Participant participant = (Participant)this.participants.get(id);
                    if(participant == null) {
                        LOG.warn("Floor contains an unknown participant id:" + id);
                        return;
                    }

                    newFloor[idx++] = participant;
                }
            }

            // Only a fully built array replaces floor, and FloorEvent then publishes the new
            // order.
            this.floor = newFloor;
            this.floorParticipant = newFloor.length == 0?null:newFloor[0];
            this.rtcc.bus.post(new FloorEvent(this.call, this.floor));
    }

    public synchronized void updateParticipant(int id, boolean deafened, boolean muted, boolean admin, boolean sendingVideo, boolean talking, boolean locked) {
        // The id may name self or a remote participant; an unknown id is ignored.
        Participant participant = this.self.id == id?this.self:(Participant)this.participants.get(id);
        if(participant != null) {
            // Nothing is posted unless update reports a change.
            boolean changed = participant.update(participant.displayName, deafened, muted, admin, sendingVideo, talking, locked);
            if(changed) {
                boolean allMuted = this.self.muted;
                boolean allDeafened = this.self.deafened;
                boolean hasVideo = false;

                // Only remote participants feed hasVideo, so self sending video does not turn
                // receiving on.
                for(int i = 0; i < this.participants.size(); ++i) {
                    Participant p = (Participant)this.participants.valueAt(i);
                    allMuted = allMuted && p.muted;
                    allDeafened = allDeafened && p.deafened;
                    hasVideo |= p.isSendingVideo();
                }

                this.rtcc.bus.post(new ParticipantEvent(this.call, participant));
                // setReceiving is called only when the wanted state differs from the current one.
                if(this.call.videoModule.isReceiving() != hasVideo) {
                    this.call.videoModule.setReceiving(hasVideo);
                }
            }
        } else {
            return;
        }
    }

    public synchronized  void onParticipantsUpdate(int id, Participant[] result) {
        final Logger2 LOG = ConferenceManager.LOG;
        // Self's native id is taken from the first update that arrives while it is still -1.
        if(this.self.id == -1) {
            this.self.id = id;
        }

        // A null or empty result changes nothing except the self id above.
        if(result != null && result.length != 0) {
            // The floor gets one slot fewer than result because self's entry goes into self
            // instead; selfId serves as the write index into newFloor.
            Participant[] newFloor = new Participant[result.length - 1];
            int selfId = 0;
            boolean allMuted = true;
            boolean allDeafened = true;
            boolean hasVideo = false;

            // Each listed participant is marked through handRaised, and the sweep below uses that
            // mark to tell who is still present.
            for(Participant p : result) {
                Participant participant = (Participant)this.participants.get(p.id);
                if(participant == null) {
                    if(p.id == this.self.id) {
                        // Self is refreshed in place with copyFrom, so the object held in self
                        // stays the same.
                        this.self.copyFrom(p);
                        this.self.handRaised = true;
                        allMuted = allMuted && this.self.muted;
                        allDeafened = allDeafened && this.self.deafened;
                    } else {
                        // A newcomer is bound to this rtcc and call and stored as is, so the
                        // object from result becomes the tracked participant.
                        p.rtcc = this.rtcc;
                        p.call = this.call;
                        p.handRaised = true;
                        this.participants.append(p.id, p);
                        newFloor[selfId++] = p;
                        allMuted = allMuted && p.muted;
                        allDeafened = allDeafened && p.deafened;
                        hasVideo |= p.isSendingVideo();
                    }
                } else {
                    // A known participant is updated under its own lock, keeping the same object
                    // while taking fresh values from p.
                    synchronized(participant) {
                        participant.update(p.displayName, p.deafened, p.muted, p.admin, p.sendingVideo.get(), p.talking.get(), p.locked);
                    }

                    participant.handRaised = true;
                    newFloor[selfId++] = participant;
                    allMuted = allMuted && participant.muted;
                    allDeafened = allDeafened && participant.deafened;
                    hasVideo |= participant.isSendingVideo();
                }
            }

            // Participants not marked during this update are dropped; a removal shifts the next one into the same index
            selfId = 0;
            while(selfId < this.participants.size()) {
                Participant existing = (Participant)this.participants.valueAt(selfId);
                if(!existing.handRaised) {
                    LOG.debug("Removing participant id:%d uid:%s", new Object[]{Integer.valueOf(existing.id), existing.uid});
                    // A departed participant is torn down and also removed from the call's large
                    // frame cache under its id.
                    existing.teardown();
                    this.participants.remove(existing.id);
                    this.call.resources.largeFrames.remove(existing.id);
                    continue;
                }
                // Clearing the mark on survivors means the next update starts with every
                // participant unmarked.
                existing.handRaised = false;
                ++selfId;
            }

            this.floor = newFloor;
            this.floorParticipant = newFloor.length == 0?null:newFloor[0];
            this.rtcc.bus.post(new ParticipantsEvent(this.call, newFloor));
            // As in updateParticipant, receiving is only switched when it differs from hasVideo.
            if(this.call.videoModule.isReceiving() != hasVideo) {
                this.call.videoModule.setReceiving(hasVideo);
            }

        }
    }
}
