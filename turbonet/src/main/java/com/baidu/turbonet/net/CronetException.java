/*
 * Checked IOException base for CallbackException and NetworkException; both pass message and cause
 * straight through.
 */
package com.baidu.turbonet.net;

import java.io.IOException;

/**
 * Base exception passed to UrlRequest.Callback#onFailed.
 */
public abstract class CronetException extends IOException {
    protected CronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
