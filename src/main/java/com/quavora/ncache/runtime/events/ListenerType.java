package com.quavora.ncache.runtime.events;

/** How a listener receives notifications. */
public enum ListenerType {
    PushBasedNotification,
    PollBasedNotification
}
