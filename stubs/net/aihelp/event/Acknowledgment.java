/* Stand-in for AIHelp's net.aihelp.event.Acknowledgment: the stand-in's events need no acknowledgment. */
package net.aihelp.event;

public interface Acknowledgment {
}
