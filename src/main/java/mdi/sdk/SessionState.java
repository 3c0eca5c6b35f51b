package mdi.sdk;

/**
 * Holds the state of the current session.
 */
public class SessionState {
    /**
     * Whether the token is from server
     */
    public boolean active;

    /**
     * Number of attempts for the same session
     */
    public int attempts;

    /**
     * Token from server
     */
    public String token;

    /**
     * Starts inactive, with zero attempts and an empty, non-null token.
     */
    public SessionState() {
        active = false;
        attempts = 0;
        token = "";
    }
}
