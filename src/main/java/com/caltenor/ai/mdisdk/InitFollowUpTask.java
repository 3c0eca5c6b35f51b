package com.caltenor.ai.mdisdk;

import mdi.sdk.InputTracker;

/**
 * Starts clipboard tracking when the saved options enable behaviour biometrics.
 */
public class InitFollowUpTask implements DeviceInfoCollector.Task {
    private final DeviceInfoCollector collector;

    public InitFollowUpTask(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        Options options = MobileIntelligence.getOptions();
        // Options are null before init, so clipboard tracking is never registered then.
        if (options != null && options.enableBehaviorBiometrics) {
            InputTracker.registerClipboardListener(collector.context);
        }
    }
}
