/*
 * Returns the internal error code of a NetworkException cause; any other cause, or none, gives 0.
 */
package com.baidu.turbonet.net;

public class UrlRequestException extends CronetException {
    protected UrlRequestException(String message, Throwable error) {
        super(message, error);
    }

    public int getCronetInternalErrorCode() {
        if (getCause() instanceof NetworkException) {
            return ((NetworkException) getCause()).getCronetInternalErrorCode();
        }
        return 0;
    }
}
