package mdi.sdk;

/**
 * Code 1 is a copy, 3 a move, and any other code, including 2, prints "p".
 */
public final class ClipActionCodes {
    // 1 is a copy, 3 is a move (cut), anything else is a paste
    public static String actionCode(int action) {
        if (action == 1) {
            return "cp";
        } else if (action == 3) {
            return "mv";
        } else {
            return "p";
        }
    }
}
