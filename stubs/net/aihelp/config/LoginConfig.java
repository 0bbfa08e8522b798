/* Stand-in for AIHelp's net.aihelp.config.LoginConfig: the user id and user config of a login. */
package net.aihelp.config;

public class LoginConfig {
    private final String mUserId;
    private final UserConfig mUserConfig;

    private LoginConfig(String userId, UserConfig userConfig) {
        mUserId = userId;
        mUserConfig = userConfig;
    }

    public String getUserId() {
        return mUserId;
    }

    public UserConfig getUserConfig() {
        return mUserConfig;
    }

    public static class Builder {
        private String mUserId;
        private UserConfig mUserConfig;

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setUserConfig(UserConfig userConfig) {
            mUserConfig = userConfig;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(mUserId, mUserConfig);
        }
    }
}
