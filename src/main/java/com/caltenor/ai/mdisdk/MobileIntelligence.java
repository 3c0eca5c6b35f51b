package com.caltenor.ai.mdisdk;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import mdi.sdk.OptionsStore;

public class MobileIntelligence {
    public static final SentryReporter sentryReporter = new SentryReporter();

    public static void reportError(Throwable throwable) {
        sentryReporter.report(throwable);
    }

    /**
     * The options the app saved, or null before DeviceInfoCollector.init.
     */
    public static Options getOptions() {
        // Before init there is no context, so there are no options to read.
        if (DeviceInfoCollector.instance.context == null) {
            return null;
        }
        // The options are read from storage on each call, so a later save takes effect on the next
        // call.
        return OptionsStore.loadOptions(DeviceInfoCollector.instance.context);
    }

    public interface Callback<T> {
        void onSuccess(T result);
    }

    /**
     * The server's answer to a submit.
     */
    public static class SubmitResponse {
        public String token;
    }
}
