/* Stand-in for the Facebook SDK's Graph request method (com.facebook.HttpMethod). */
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET and POST exist here; the Facebook SDK also has DELETE.
     */
    GET, POST
}
