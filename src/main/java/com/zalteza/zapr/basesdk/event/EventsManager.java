package com.zalteza.zapr.basesdk.event;

import android.content.Context;
import android.util.Log;

import com.zalteza.zapr.basesdk.event.datamodels.Event;

/**
 * Writes the SDK's debug events and crashes to the Android log.
 */
public class EventsManager {
    private static final String TAG = EventsManager.class.getSimpleName();

    private static EventsManager instance;

    /**
     * Synchronized so that callers on several threads get the same single instance.
     */
    public static synchronized EventsManager getInstance(Context context) {
        if (instance == null)
            instance = new EventsManager();
        return instance;
    }

    public void logEvent(Event event) {
        Log.d(TAG, event.toString());
    }

    public void logCrash(Exception e, Event.EventBuilder eventBuilder) {
        // Logs at error level, with the exception's stack trace after the event text.
        Log.e(TAG, eventBuilder.buildEventForDebug().toString(), e);
    }
}
