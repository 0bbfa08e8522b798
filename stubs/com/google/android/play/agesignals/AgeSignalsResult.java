/* Stand-in for Play Age Signals (com.google.android.play.agesignals.AgeSignalsResult): the stand-in knows no age. */
package com.google.android.play.agesignals;

import java.util.Date;

public final class AgeSignalsResult {
    private final String mInstallId;

    public AgeSignalsResult(String installId) {
        mInstallId = installId;
    }

    public Integer ageRangeSource() {
        return null;
    }

    public Integer ageLower() {
        return null;
    }

    public Integer ageUpper() {
        return null;
    }

    public String installId() {
        return mInstallId;
    }

    public Integer significantChangeStatus() {
        return null;
    }

    public Date significantChangeApprovalDate() {
        return null;
    }
}
