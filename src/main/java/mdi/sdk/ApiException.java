package mdi.sdk;

/**
 * A failed call to the API, with the error that caused it.
 */
public class ApiException extends Exception {
    /**
     * The cause is kept so the original failure reaches reportError and the logs.
     */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
