/* Stand-in for the audience of Facebook posts (com.facebook.login.DefaultAudience). */
package com.facebook.login;

public enum DefaultAudience {
    /**
     * Only FRIENDS exists here; the Facebook SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
