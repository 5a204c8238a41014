/*
 * Collects an event name and string params through chained put calls, then report() emits them as
 * one log line; each reporter owns its own JSONObject, so params never carry over between events.
 */
package qfq.sdk.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an analytics event. No analytics server exists here: report() writes one log line,
 * tag "EventReporter", holding the event name and its params as JSON.
 */
public final class EventReporter {
    private static final String TAG = "EventReporter";

    private final String event;
    private final JSONObject params = new JSONObject();

    private EventReporter(String event) {
        this.event = event;
    }

    public static EventReporter create(String event) {
        return new EventReporter(event);
    }

    public EventReporter put(String key, String value) {
        try {
            // A repeated key replaces the earlier value, and any JSONException is rethrown
            // unchecked, so callers can chain puts without a try block.
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void report() {
        // JSONObject's toString gives compact JSON, so create("wechatLogin").put("login_state",
        // s).report() logs: wechatLogin {"login_state":"s"}.
        Log.i(TAG, event + " " + params);
    }
}
