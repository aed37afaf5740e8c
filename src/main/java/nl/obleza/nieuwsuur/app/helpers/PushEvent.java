/*
 * Immutable bus message that reports whether a subscribe or unsubscribe call succeeded.
 */
package nl.obleza.nieuwsuur.app.helpers;

public class PushEvent {

    public static final int ACTION_SUBSCRIBE = 0;
    public static final int ACTION_UNSUBSCRIBE = 1;

    private final int action;
    private final boolean success;

    public PushEvent(int action, boolean success) {
        // Any unknown action code becomes ACTION_SUBSCRIBE, so getAction only ever returns 0 or 1.
        if (action != ACTION_SUBSCRIBE && action != ACTION_UNSUBSCRIBE)
            action = ACTION_SUBSCRIBE;

        this.action = action;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
    public int getAction() {
        return action;
    }
}
