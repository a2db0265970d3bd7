// Stand-in for the voice-assistant SDK's base of app configurations; the app supplies each value.
package com.baidu.duer.dcs.api.config;

public abstract class DefaultSdkConfigProvider implements SdkConfigProvider {
}
