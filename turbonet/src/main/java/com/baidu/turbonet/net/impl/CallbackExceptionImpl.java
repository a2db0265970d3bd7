/*
 * Concrete CallbackException that passes a message and its cause straight to the parent
 * constructor.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.CallbackException;

/**
 * Implementation of {@link CallbackException}.
 */
public class CallbackExceptionImpl extends CallbackException {

    public CallbackExceptionImpl(String message, Throwable cause) {
        super(message, cause);
    }
}
