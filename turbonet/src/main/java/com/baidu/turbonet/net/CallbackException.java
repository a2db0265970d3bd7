package com.baidu.turbonet.net;

/**
 * Exception passed to onFailed when a callback method threw; the cause is what it threw.
 */
public abstract class CallbackException extends CronetException {
    protected CallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
