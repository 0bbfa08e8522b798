/* Stand-in for AIHelp's net.aihelp.event.EventType: the events a listener can register for. */
package net.aihelp.event;

public enum EventType {
    /**
     * Only three of AIHelp's event types are defined here.
     */
    INITIALIZATION,
    USER_LOGIN,
    ENTERPRISE_AUTH
}
