/*
 * Passes a message and cause straight to CronetException, adding no state of its own.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.CronetException;

/**
 * Implementation of {@link CronetException}.
 */
public class CronetExceptionImpl extends CronetException {
    public CronetExceptionImpl(String message, Throwable cause) {
        super(message, cause);
    }
}
