package com.caltenor.ai.mdisdk;

/**
 * The settings an app saves for the SDK through OptionsStore.
 */
public class Options {
    /**
     * InitFollowUpTask reads this flag to start clipboard tracking.
     */
    public boolean enableBehaviorBiometrics;
    public String userIDHash;
    public String userId;
    /**
     * Where ApiClient posts the collected profile.
     */
    public String apiUrl = "https://api.dev.example";
}
