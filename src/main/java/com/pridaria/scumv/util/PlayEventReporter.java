/*
 * Reports one play segment at a time to the play-event endpoint. startSegment opens a Segment,
 * starts a 1-second accumulator and posts a start request. The event_id in the reply enables a
 * 60-second heartbeat, and endSegment posts the end with the accumulated play time. Timer ticks
 * fire on one static scheduler thread but are posted to the main looper before touching a Segment.
 * The flags starting, pendingEnd and abandoned settle the race between endSegment and the start
 * reply.
 */
package com.pridaria.scumv.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pridaria.scumv.global.RequestUrl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Play-time reporting. Sends start, a heartbeat every 60 seconds and end events for a
 * play segment. Active play time is accumulated from a 1-second tick while the player
 * reports that it is playing. If the segment ends while the start request is still in
 * flight, the end is sent once the event id arrives.
 */
public class PlayEventReporter {

    private static final String TAG = "PLAY_EVENT";
    private static final long HEARTBEAT_SECONDS = 60;
    /** Max active time added per tick. */
    private static final long MAX_TICK_MS = 120000L;

    /**
     * Scheduler ticks are re-posted through this handler so segment state is changed on the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One static thread shared by every reporter instance.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Heartbeat results are ignored; a failed heartbeat is neither retried nor logged.
     */
    private static final RequestManager.HttpListener EMPTY = new RequestManager.HttpListener() {
        @Override public void onSuccess(Object result) {}
        @Override public void onFailure(int code, String msg) {}
    };

    public interface PlayStateListener {
        /**
         * Queried on every accumulate; only time while this returns true counts as play time.
         */
        boolean isPlaying();
    }

    private final PlayStateListener stateListener;
    /**
     * Non-null while a segment is open; cleared by endSegment before its end request is sent.
     */
    private Segment current;

    private static class Segment {
        final String platform; final int type; final String id; final int episode;
        final String episodeId;
        /**
         * open goes false at endSegment, which stops queued ticks and retries from acting on the
         * segment.
         */
        boolean open = true;
        boolean starting;
        boolean startRetried;
        boolean abandoned;
        boolean pendingEnd;
        ScheduledFuture<?> heartbeat;
        ScheduledFuture<?> rolling;
        /**
         * Zero until the start reply supplies a positive id; heartbeats and end requests need it.
         */
        long eventId;
        /**
         * Baseline for the next accumulate; the time since it is added when playing.
         */
        long lastTickMs;
        long activeMs;
        /**
         * Last media duration passed to updateDuration, sent with heartbeat and end requests.
         */
        int lastDurationSec;

        Segment(String platform, int type, String id, int episode, String episodeId) {
            this.platform = platform; this.type = type; this.id = id;
            this.episode = episode; this.episodeId = episodeId;
            lastTickMs = SystemClock.elapsedRealtime();
        }
    }

    public PlayEventReporter(PlayStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void startSegment(String platform, int type, String id, int episode, String episodeId) {
        // A second start while one is open is ignored, so endSegment must come first.
        if (current != null) return;
        Segment s = new Segment(platform, type, id, episode, episodeId);
        current = s;
        // The accumulator runs before the start reply so play time counts while the request is in
        // flight.
        startRollingAccumulator(s);
        sendStart(s);
    }

    public boolean isActive() { return current != null; }

    public void updateDuration(long durationSec) {
        Segment s = current;
        // Negative durations are ignored; the value is narrowed to int.
        if (s != null && durationSec >= 0) s.lastDurationSec = (int) durationSec;
    }

    public void endSegment() {
        final Segment s = current;
        if (s == null) return;
        // Cleared first so a new segment can start at once while callbacks still hold s.
        current = null;
        s.open = false;
        cancelTimers(s);
        // An abandoned segment never got an event id, so nothing is sent.
        if (s.abandoned) return;
        // Adds the time since the last tick so the end report includes the final partial second.
        accumulate(s);
        // With neither an id nor a start in flight, no end request is made.
        if (s.eventId > 0) {
            sendEnd(s, false);
        } else if (s.starting) {
            // start response in flight; close as soon as the event id arrives
            s.pendingEnd = true;
        }
    }

    public void release() { endSegment(); }

    private void sendStart(final Segment s) {
        s.starting = true;
        RequestManager.post("play_event_start", RequestUrl.getPlayEventUrl(),
                RequestUrl.getPlayStartParams(s.platform, s.type, s.id, s.episode, s.episodeId),
                new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // Cleared in both callbacks, so endSegment can tell whether a reply is
                        // still due.
                        s.starting = false;
                        long id = 0;
                        try {
                            JSONObject json = new JSONObject((String) result);
                            // optLong yields 0 when event_id is missing, which counts as no id.
                            id = json.optLong("event_id");
                        } catch (Exception e) {
                            Log.w(TAG, "parse start result failed: " + result);
                        }
                        if (id <= 0) {
                            // no event id; drop the segment so no end request is sent
                            s.abandoned = true;
                            // Stops both timers; the segment stays current until endSegment, which
                            // then sends nothing.
                            cancelTimers(s);
                            return;
                        }
                        s.eventId = id;
                        // Ended while the start was in flight: the end goes out now with the new
                        // id and no heartbeat is started.
                        if (!s.open) {
                            if (s.pendingEnd) sendEnd(s, false);
                            return;
                        }
                        startHeartbeat(s);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        s.starting = false;
                        Log.w(TAG, "start failed: " + msg);
                        // A segment already ended is not retried.
                        if (!s.open) return;
                        if (!s.startRetried) {
                            s.startRetried = true;
                            // Retries once at once; a second failure abandons the segment.
                            sendStart(s);
                        } else {
                            s.abandoned = true;
                            cancelTimers(s);
                        }
                    }
                });
    }

    private void startRollingAccumulator(final Segment s) {
        // First tick one second after start, then every second.
        s.rolling = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks already posted can run after cancelTimers, so the open check stops
                        // them from adding time.
                        if (!s.open) return;
                        accumulate(s);
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void startHeartbeat(final Segment s) {
        // Cancels any earlier heartbeat so two never run for one segment.
        cancelHeartbeat(s);
        s.heartbeat = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips heartbeats after the segment ends or before an id exists.
                        if (!s.open || s.eventId <= 0) return;
                        RequestManager.post("play_event_heartbeat", RequestUrl.getPlayEventUrl(),
                                RequestUrl.getPlayHeartbeatParams(s.eventId, s.lastDurationSec,
                                        playTimeSec(s)),
                                EMPTY);
                    }
                });
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    private void sendEnd(final Segment s, final boolean retried) {
        RequestManager.post("play_event_end", RequestUrl.getPlayEventUrl(),
                RequestUrl.getPlayEndParams(s.eventId, s.lastDurationSec, playTimeSec(s), 1),
                new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object result) {}

                    @Override
                    public void onFailure(int code, String msg) {
                        // retry once
                        if (!retried) sendEnd(s, true);
                    }
                });
    }

    private void accumulate(Segment s) {
        long now = SystemClock.elapsedRealtime();
        // Clamped at zero so a clock oddity never subtracts time.
        long elapsed = Math.max(0, now - s.lastTickMs);
        s.lastTickMs = now;
        if (stateListener.isPlaying()) {
            // Caps each tick at 120 s, so a 5-minute gap between ticks while playing adds only
            // 120000 ms.
            s.activeMs += Math.min(elapsed, MAX_TICK_MS);
        }
    }

    /**
     * Truncates to whole seconds, e.g. 59999 ms reports as 59.
     */
    private int playTimeSec(Segment s) { return (int) (s.activeMs / 1000); }

    private void cancelTimers(Segment s) {
        cancelHeartbeat(s);
        // cancel(false) lets a tick already running finish, which is why the queued work re-checks
        // open.
        if (s.rolling != null) { s.rolling.cancel(false); s.rolling = null; }
    }

    private void cancelHeartbeat(Segment s) {
        if (s.heartbeat != null) { s.heartbeat.cancel(false); s.heartbeat = null; }
    }
}
