// Stand-in for the voice-assistant SDK's listener of the cloud's answer to one event.
package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.DcsErrorCode;

public abstract class SimpleResponseListener {
    /** The cloud took the event and answered with this HTTP status code. */
    public abstract void onSucceed(int statusCode);

    public abstract void onFailed(DcsErrorCode errorCode);
}
