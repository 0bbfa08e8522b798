/* Stand-in for a Play Age Signals access request (com.google.android.play.agesignals.AgeSignalsAccessRequest). */
package com.google.android.play.agesignals;

import android.app.Activity;

public final class AgeSignalsAccessRequest {
    private AgeSignalsAccessRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setActivity(Activity activity) {
            return this;
        }

        public AgeSignalsAccessRequest build() {
            return new AgeSignalsAccessRequest();
        }
    }
}
