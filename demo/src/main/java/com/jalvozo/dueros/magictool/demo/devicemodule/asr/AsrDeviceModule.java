package com.jalvozo.dueros.magictool.demo.devicemodule.asr;

import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.framework.BaseDeviceModule;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.message.Directive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the SDK's HandleAsrResult directives and hands each payload to the listeners.
 */
public class AsrDeviceModule extends BaseDeviceModule {
    private final List<IAsrListener> asrListeners = new CopyOnWriteArrayList<>();

    public AsrDeviceModule(IMessageSender messageSender) {
        super(messageSender);
    }

    public void addAsrListener(IAsrListener listener) {
        asrListeners.add(listener);
    }

    @Override
    public void handleDirective(Directive directive) {
        if ("HandleAsrResult".equals(directive.getName())) {
            for (IAsrListener listener : asrListeners) {
                listener.onHandleAsrResult((HandleAsrResultPayload) directive.getPayload());
            }
        }
    }

    public interface IAsrListener {
        void onHandleAsrResult(HandleAsrResultPayload handleAsrResultPayload);
    }
}
