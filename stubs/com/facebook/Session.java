/*
 * Stand-in for the Facebook SDK's Session: sign-in is not rebuilt here.
 * A tap on the login button opens a new active session, the next tap closes it;
 * each change is told to the StatusCallbacks that UiLifecycleHelper registers.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public static Session openActiveSession() {
        activeSession = new Session();
        activeSession.setState(SessionState.OPENED);
        return activeSession;
    }

    public void close() {
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState newState) {
        state = newState;
        // Every registered callback hears every session's changes, whereas in the SDK a
        // StatusCallback is added to one session.
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
