package com.caltenor.ai.mdisdk;

/**
 * Collects the basic info right after init, ahead of any submit.
 */
public class InitTask implements DeviceInfoCollector.Task {
    private final DeviceInfoCollector collector;

    public InitTask(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        // This fills the collector's shared deviceInfo map.
        DeviceInfoCollector.collectBasicInfo(collector);
    }
}
