package com.google.analytics.tracking.android;

/** Stand-in for the Google Analytics SDK's Tracker: queues its hits with GAServiceManager. */
public class Tracker {
    private final String trackingId;
    private boolean startSession;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setStartSession(boolean startSession) {
        this.startSession = startSession;
    }

    public void sendView(String screen) {
        GAServiceManager.getInstance().queue(trackingId + (startSession ? " (new session)" : "") + " view " + screen);
        startSession = false;
    }
}
