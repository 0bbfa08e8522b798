/* Stand-in for AIHelp's net.aihelp.config.FaqConfig: how the FAQ screens offer a conversation. */
package net.aihelp.config;

import net.aihelp.config.enums.ShowConversationMoment;

public class FaqConfig {
    private final ShowConversationMoment mMoment;

    private FaqConfig(ShowConversationMoment moment) {
        mMoment = moment;
    }

    public ShowConversationMoment getShowConversationMoment() {
        return mMoment;
    }

    public static class Builder {
        private ShowConversationMoment mMoment = ShowConversationMoment.ALWAYS;

        public Builder setShowConversationMoment(ShowConversationMoment moment) {
            mMoment = moment;
            return this;
        }

        public FaqConfig build() {
            return new FaqConfig(mMoment);
        }
    }
}
