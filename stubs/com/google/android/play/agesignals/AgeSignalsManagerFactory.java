/* Stand-in for Play Age Signals' entry point (com.google.android.play.agesignals.AgeSignalsManagerFactory). */
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager(context);
    }
}
