/*
 * Keeps one static handler and an autostart flag, and turns network start and stop results into
 * handler callbacks. startMeeting registers the handler before sending its request. stopMeeting's
 * callbacks reach whichever handler was registered last and are skipped when none is. In both
 * cases the handler is told first and the caller's completion runs after it.
 */
package com.dorvano.assistance;

import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Blocks;

public class MeetingHolder extends AppObject {
    private static boolean _meetingAutostart;
    private static MeetingHandler _meetingHandler;

    public static synchronized boolean isMeetingAutostart() {
        return _meetingAutostart;
    }

    public static synchronized void setMeetingAutostart(boolean autostart) {
        MeetingHolder._meetingAutostart = autostart;
    }

    private static synchronized MeetingHandler getMeetingHandler() {
        return _meetingHandler;
    }

    public static synchronized void setMeetingHandler(MeetingHandler meetingHandler) {
        MeetingHolder._meetingHandler = meetingHandler;
    }

    /*
        Control Events
    */

    public static void startMeeting(MeetingHandler meetingHandler, int bitrate, Blocks.SimpleCompletion completion) {
        // Registered before the request so that a later stopMeeting can find this handler.
        setMeetingHandler(meetingHandler);

        ExpertCoreManager.getSharedInstance().getNetworkInterface().startAssistanceMeeting(bitrate, new Blocks.Completion<>(meetingID -> {
            meetingHandler.onMeetingStarted(meetingID);

            completion.execute();
        }, error -> {
            // The handler rolls back a pending start before the caller's completion runs.
            meetingHandler.onMeetingError(error);

            completion.executeWithError(error);
        }));
    }

    public static void stopMeeting(Blocks.SimpleCompletion completion) {
        ExpertCoreManager.getSharedInstance().getNetworkInterface().stopAssistanceMeeting(new Blocks.SimpleCompletion(() -> {
            // Reads the field directly at callback time rather than through the synchronized
            // getter.
            final MeetingHandler meetingHandler = _meetingHandler;

            if (meetingHandler != null) {
                meetingHandler.onMeetingStopped();
            }

            completion.execute();
        }, error -> {
            final MeetingHandler meetingHandler = _meetingHandler;

            if (meetingHandler != null) {
                meetingHandler.onMeetingError(error);
            }

            completion.executeWithError(error);
        }));
    }
}
