/* Stand-in for a Play Age Signals failure (com.google.android.play.agesignals.AgeSignalsException). */
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int mErrorCode;

    public AgeSignalsException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
