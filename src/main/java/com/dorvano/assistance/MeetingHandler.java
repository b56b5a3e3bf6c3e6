/*
 * Tracks one assistance meeting's status and relays its events to a weakly held listener.
 * toggleMeeting starts a meeting from NONE or STOPPED and stops one that is STARTED, sending both
 * requests through MeetingHolder. MeetingHolder then calls back into onMeetingStarted,
 * onMeetingStopped or onMeetingError, and after that into the completion built here. Those
 * callbacks leave the status in a transition state until resetTransition settles it. Three restore
 * flags are one-shot: each query returns its flag and clears it.
 */
package com.dorvano.assistance;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class MeetingHandler extends AppObject {
    public static final int AUDIO_SETTING = 0;
    public static final int CAMERA_SETTING = 1;
    public static final int TORCH_SETTING = 2;
    /**
     * Holds the listener through a WeakReference, so the handler does not keep it alive; every
     * notify method therefore checks for null before calling it.
     */
    WeakReference<MeetingInterface> _meetingListener;
    /**
     * Each flag is set by its set method and read-and-cleared by the query of the same name.
     */
    boolean needsRestoreAudioMuting, needsRestoreBackCamera, needsRestoreTorch;
    private boolean photoSharingCapabilityNeedsRestore;
    /**
     * Starts at MEETING_NONE, which toggleMeeting treats like MEETING_STOPPED.
     */
    protected MeetingStatus meetingStatus = MeetingStatus.MEETING_NONE;
    private String meetingID;

    public MeetingHandler(MeetingInterface mi) {
        setMeetingListener(mi);
    }

    public void setPhotoSharingCapabilityNeedsRestore(boolean photoSharingCapabilityNeedsRestore) {
        this.photoSharingCapabilityNeedsRestore = photoSharingCapabilityNeedsRestore;
    }

    public boolean getPhotoSharingCapabilityNeedsRestore() {
        // True only while the status is MEETING_STOPPED and the flag was set; unlike the other
        // restore flags, reading does not clear it.
        return getMeetingStatus() == MeetingStatus.MEETING_STOPPED && photoSharingCapabilityNeedsRestore;
    }

    public synchronized void setMeetingID(String meetingID) {
        this.meetingID = meetingID;
    }

    public synchronized String getMeetingID() {
        return meetingID;
    }

    public synchronized void setMeetingStatus(MeetingStatus meetingStatus) {
        if (this.meetingStatus != meetingStatus) {
            this.meetingStatus = meetingStatus;
        }
    }

    public MeetingStatus getMeetingStatus() {
        return meetingStatus;
    }

    public boolean isMeetingTransition() {
        return meetingStatus == MeetingStatus.MEETING_TRANSITION_ON_OFF || meetingStatus == MeetingStatus.MEETING_TRANSITION_OFF_ON;
    }

    /**
     * Moves TRANSITION_ON_OFF to MEETING_STOPPED and TRANSITION_OFF_ON to MEETING_STARTED; from
     * any other status it only logs and leaves the status as it was.
     */
    public void resetTransition() {
        switch (meetingStatus) {
            case MEETING_TRANSITION_ON_OFF: {
                setMeetingStatus(MeetingStatus.MEETING_STOPPED);
            }
            break;
            case MEETING_TRANSITION_OFF_ON: {
                setMeetingStatus(MeetingStatus.MEETING_STARTED);
            }
            break;
            default: {
                Logger.logError(getLogTag(), "WEBRTC: Invalid meeting state transition");
            }
            break;
        }
    }

    public void setNeedsRestoreAudioMuting() {
        needsRestoreAudioMuting = true;
    }

    public boolean needsRestoreAudioMuting() {
        // Copy, then clear, so a second call returns false until setNeedsRestoreAudioMuting runs
        // again.
        boolean needsRestoreAudioMuting = this.needsRestoreAudioMuting;

        this.needsRestoreAudioMuting = false;

        return needsRestoreAudioMuting;
    }

    public void setNeedsRestoreBackCamera() {
        needsRestoreBackCamera = true;
    }

    public boolean needsRestoreBackCamera() {
        boolean needsRestoreBackCamera = this.needsRestoreBackCamera;

        this.needsRestoreBackCamera = false;

        return needsRestoreBackCamera;
    }

    public void setNeedsRestoreTorch() {
        needsRestoreTorch = true;
    }

    public boolean needsRestoreTorch() {
        boolean needsRestoreTorch = this.needsRestoreTorch;

        this.needsRestoreTorch = false;

        return needsRestoreTorch;
    }

    /*
        Meeting Events
    */

    public void onMeetingStarted(String meetingId) {
        // MeetingHolder calls this when the network start succeeds; the status stays
        // TRANSITION_OFF_ON until resetTransition, and toggleMeeting does nothing in that state.
        setMeetingStatus(MeetingStatus.MEETING_TRANSITION_OFF_ON);
        setMeetingID(meetingId);

        notifyListenerStarted();
    }

    public void onMeetingStopped() {
        // A completed stop arrives after stopMeeting has already set MEETING_STOPPED, so the
        // status passes through TRANSITION_ON_OFF until resetTransition.
        setMeetingStatus(MeetingStatus.MEETING_TRANSITION_ON_OFF);
        setMeetingID(null);

        Logger.logInfo(getLogTag(), "WEBRTC: Meeting stopped.");

        notifyListenerStopped();
    }

    public void onMeetingError(Throwable e) {
        String logTag = getLogTag();

        Logger.logError(logTag, "Meeting error.", e);

        // Only a pending start is rolled back to stopped; an error in any other status, such as a
        // failed stop, is logged and leaves the status unchanged.
        if (meetingStatus == MeetingStatus.MEETING_STARTING) {
            setMeetingStatus(MeetingStatus.MEETING_STOPPED);
        } else {
            Logger.logError(logTag, "Shouldn't be here");
        }

        notifyListenerError(e);
    }

    public MeetingInterface getMeetingListener() {
        return Utilities.unwrapObject(_meetingListener);
    }

    public void setMeetingListener(MeetingInterface mi) {
        _meetingListener = Utilities.weakWrapObject(mi);
    }

    /**
     * Returns false only when a start is refused because the bitrate is below 250; otherwise it
     * returns true. Example: 249 in MEETING_STOPPED logs an error and returns false, while 250
     * starts the meeting.
     */
    public boolean toggleMeeting(int bitrate) {
        boolean success = true;
        String logTag = getLogTag();

        // The lock keeps the status read and the chosen action together when toggles run
        // concurrently.
        synchronized (this) {
            MeetingStatus meetingStatus = getMeetingStatus();

            switch (meetingStatus) {
                case MEETING_NONE:
                case MEETING_STOPPED: {
                    success = !(bitrate < 250);

                    if (success) {
                        Logger.logInfo(logTag, "WEBRTC QUAL: Starting meeting at bitrate: " + bitrate);

                        startMeeting(bitrate);

                        // Set after the request is issued; onMeetingError relies on
                        // MEETING_STARTING to roll back a failed start.
                        setMeetingStatus(MeetingStatus.MEETING_STARTING);
                    } else {
                        Logger.logError(logTag, "WEBRTC QUAL: Cannot start meeting at bitrate: " + bitrate);
                    }
                    break;
                }
                case MEETING_STARTED: {
                    Logger.logInfo(logTag, "WEBRTC: Stopping meeting");

                    stopMeeting();

                    setMeetingStatus(MeetingStatus.MEETING_STOPPED);
                    break;
                }
                // Transitions and MEETING_STARTING land here: nothing starts or stops, and the
                // result stays true.
                default: {
                    Logger.logWarning(logTag, "Cannot start meeting while in status:" + meetingStatus);
                }
            }
        }

        return success;
    }

    /*
        Meeting Controls
    */

    public void startMeeting(int bitrate) {
        // On success MeetingHolder runs onMeetingStarted first, so the listener gets
        // onMeetingStarted before onMeetingStarting. On failure onMeetingError runs first, then
        // this block sets MEETING_STOPPED and reports onMeetingStartingFailed.
        MeetingHolder.startMeeting(this, bitrate, new Blocks.SimpleCompletion(this::notifyListenerStarting, error -> {
            final MeetingHandler _this = MeetingHandler.this;

            synchronized (_this) {
                Logger.logError(_this.getLogTag(), "Failed to start Meeting session.", error);

                _this.setMeetingStatus(MeetingStatus.MEETING_STOPPED);

                _this.notifyListenerStartingFailed();
            }
        }));
    }

    public synchronized void stopMeeting() {
        // ID and status are cleared before the request, so the handler reads as stopped while the
        // network stop is still pending.
        setMeetingID(null);

        setMeetingStatus(MeetingStatus.MEETING_STOPPED);

        // On success MeetingHolder calls onMeetingStopped before this completion runs. On failure
        // onMeetingError only logs, since the status is already STOPPED, and this block reports
        // onMeetingStoppingFailed.
        MeetingHolder.stopMeeting(new Blocks.SimpleCompletion(this::notifyListenerStopping, error -> {
            final MeetingHandler _this = MeetingHandler.this;

            synchronized (_this) {
                Logger.logError(_this.getLogTag(), "Failed to stop Meeting session.", error);

                _this.notifyListenerStoppingFailed();
            }
        }));
    }

    /*
        Send Events to Listener
    */

    //** Error
    private void notifyListenerError(Throwable e) {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingError(e);
        }
    }

    //** Started
    private void notifyListenerStarted() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStarted(meetingID);
        }
    }

    //** Starting
    private void notifyListenerStarting() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStarting();
        }
    }

    //*** Starting Failed
    private void notifyListenerStartingFailed() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStartingFailed();
        }
    }

    //** Stopped
    private void notifyListenerStopped() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStopped();
        }
    }

    //** Stopping
    private void notifyListenerStopping() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStopping();
        }
    }

    //*** Stopping Failed
    private void notifyListenerStoppingFailed() {
        MeetingInterface meetingListener = getMeetingListener();

        if (meetingListener != null) {
            meetingListener.onMeetingStoppingFailed();
        }
    }

    public enum MeetingStatus {
        MEETING_NONE,
        MEETING_STARTED,
        MEETING_STARTING,
        MEETING_STOPPED,
        MEETING_TRANSITION_OFF_ON,
        MEETING_TRANSITION_ON_OFF
    }

    /**
     * Receives the handler's events, each delivered by one notifyListener method.
     */
    public interface MeetingInterface {
        void onMeetingError(Throwable error);

        void onMeetingStarted(String meetingID);

        void onMeetingStarting();

        void onMeetingStartingFailed();

        void onMeetingStopped();

        void onMeetingStopping();

        void onMeetingStoppingFailed();

        void onMeetingTransition();
    }
}
