/* Stand-in for AIHelp's net.aihelp.event.AsyncEventListener: receives an event as JSON text. */
package net.aihelp.event;

public interface AsyncEventListener {
    void onAsyncEventReceived(String eventData, Acknowledgment acknowledgment);
}
