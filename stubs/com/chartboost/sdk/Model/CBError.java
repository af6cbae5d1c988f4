// Stand-in for the Chartboost ad SDK's error model (see Chartboost.java).
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only SESSION_NOT_STARTED is defined here; the SDK's enum lists many more errors.
     */
    public enum CBImpressionError {
        SESSION_NOT_STARTED,
    }
}
