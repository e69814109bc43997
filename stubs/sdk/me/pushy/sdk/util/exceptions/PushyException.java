// Stand-in for the Pushy SDK (me.pushy.sdk.util.exceptions.PushyException): a failed Pushy call.
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {
    public PushyException(String message) {
        super(message);
    }

    public PushyException(String message, Throwable cause) {
        super(message, cause);
    }
}
