/*
 * Offers the engine backed by the native library bundled in the app. createBuilder wraps a
 * NativeCronetEngineBuilderImpl in the public builder, and the name and version identify this
 * provider.
 */
package com.baidu.turbonet.net.impl;

import android.content.Context;

import com.baidu.turbonet.net.CronetProvider;
import com.baidu.turbonet.net.TurbonetEngine;

import org.chromium.base.annotations.UsedByReflection;

/**
 * The provider of the engine that runs on the native library packaged with the app.
 */
@UsedByReflection("CronetProvider.java")
public class NativeCronetProvider extends CronetProvider {
    public static final String PROVIDER_NAME_APP_PACKAGED = "App-Packaged-Cronet-Provider";

    @UsedByReflection("CronetProvider.java")
    public NativeCronetProvider(Context context) {
        super(context);
    }

    @Override
    public TurbonetEngine.Builder createBuilder() {
        return new TurbonetEngine.Builder(new NativeCronetEngineBuilderImpl(mContext));
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_APP_PACKAGED;
    }

    @Override
    public String getVersion() {
        return ImplVersion.getTurbonetVersion();
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled unconditionally; no check of the native library happens here.
        return true;
    }
}
