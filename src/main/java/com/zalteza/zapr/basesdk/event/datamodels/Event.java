package com.zalteza.zapr.basesdk.event.datamodels;

/**
 * An SDK event: its name and the action that happened.
 */
public class Event {
    private final String event;
    private final String action;

    private Event(String event, String action) {
        this.event = event;
        this.action = action;
    }

    @Override
    public String toString() {
        // For example, event "start" and action "click" give "event : start, action : click".
        return "event : " + event + ", action : " + action;
    }

    /**
     * A field that is never set stays null and prints as "null".
     */
    public static class EventBuilder {
        private String event;
        private String action;

        public EventBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        /**
         * Builds an event that is only written to the Android log.
         */
        public Event buildEventForDebug() {
            return new Event(event, action);
        }
    }
}
