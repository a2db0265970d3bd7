// Stand-in for the voice-assistant SDK's sender of events to its cloud.
package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.message.Event;

public interface IMessageSender {
    /** Sends the event to the cloud; the listener, if any, hears how the cloud answered. */
    void sendEvent(Event event, SimpleResponseListener listener);
}
