/*
 * Builds the native-backed engine from the collected settings, first filling an unset user agent
 * with getDefaultUserAgent() before the engine is constructed from this builder.
 */
package com.baidu.turbonet.net.impl;

import android.content.Context;

import com.baidu.turbonet.net.ExperimentalCronetEngine;

/**
 * Builds engines that run on the native library.
 */
public class NativeCronetEngineBuilderImpl extends CronetEngineBuilderImpl {
    public NativeCronetEngineBuilderImpl(Context context) {
        super(context);
    }

    @Override
    public ExperimentalCronetEngine build() {
        if (getUserAgent() == null) {
            setUserAgent(getDefaultUserAgent());
        }
        return new CronetUrlRequestContext(this);
    }
}
