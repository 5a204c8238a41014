/*
 * Holds one process-wide listener slot: setLoginListener replaces any earlier listener (null
 * clears it), and notifyLoginResult calls whichever one is set, on the caller's thread.
 */
package qfq.sdk.core.login;

/** Hands the result of a sign-in to whoever started it. */
public final class LoginManager {
    /** Receives the result of a sign-in. */
    public interface LoginListener {
        void onLoginResult(boolean success);
    }

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile LoginListener listener;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    public void notifyLoginResult(boolean success) {
        // Reading the volatile field once means another thread clearing it between the check and
        // the call can't cause a NullPointerException; with no listener, the result is dropped.
        LoginListener current = listener;
        if (current != null) {
            current.onLoginResult(success);
        }
    }
}
