package com.caltenor.ai.mdisdk.sentry;

import mdi.sdk.Logger;

/**
 * Stand-in for the remote error service, which is not part of this build: each reported error is
 * written to the log instead of being sent.
 */
public class SentryReporter {
    /**
     * The error is logged at error level and nothing is thrown back to the caller.
     */
    public void report(Throwable throwable) {
        Logger.logException("reported error", throwable);
    }
}
