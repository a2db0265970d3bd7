// Stand-in for the voice-assistant SDK's base of device modules: a module is handed every directive
// the SDK delivers and picks its own by name.
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.util.message.Directive;

public abstract class BaseDeviceModule {
    protected final IMessageSender messageSender;

    protected BaseDeviceModule(IMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    public abstract void handleDirective(Directive directive);
}
