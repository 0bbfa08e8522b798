/* Stand-in for the answer to a Play Age Signals access request (com.google.android.play.agesignals.AgeSignalsAccessResult). */
package com.google.android.play.agesignals;

public final class AgeSignalsAccessResult {
    private final Integer mAgeSignalsStatus;

    public AgeSignalsAccessResult(Integer ageSignalsStatus) {
        mAgeSignalsStatus = ageSignalsStatus;
    }

    public Integer ageSignalsStatus() {
        return mAgeSignalsStatus;
    }
}
