/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.util;

/**
 * Something that happened in the light service, named by its type string. T names the kind of
 * that type key; every event here is an Event&lt;String&gt;, and getType() is declared as String so
 * that listeners written against the raw type still read a String.
 */
public abstract class Event<T> {
    protected final Object sender;
    protected final String type;

    protected Event(Object sender, String type) {
        this.sender = sender;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getSender() {
        return sender;
    }
}
