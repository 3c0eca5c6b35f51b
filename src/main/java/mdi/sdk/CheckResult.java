package mdi.sdk;

/**
 * What the app's check, handed to DeviceInfoCollector.init as a Future, allows the collectors to do.
 */
public class CheckResult {
    /**
     * False unless the app's check sets it.
     */
    public boolean netstatEnabled;

    /**
     * Used when the check fails or is interrupted: netstat stays off.
     */
    public static CheckResult defaultResult() {
        return new CheckResult();
    }
}
