/* Stand-in for AIHelp's net.aihelp.config.enums.ShowConversationMoment: when a FAQ offers a conversation. */
package net.aihelp.config.enums;

public enum ShowConversationMoment {
    ALWAYS,
    AFTER_MARKING_UNHELPFUL
}
