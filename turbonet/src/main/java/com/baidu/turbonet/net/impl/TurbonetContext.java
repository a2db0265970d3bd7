package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.TurbonetEngine;

/**
 * Carries the engine that URLConnectionInterceptor routes the app's URLConnections through.
 */
public class TurbonetContext {
    private final TurbonetEngine mTurbonetEngine;

    public TurbonetContext(TurbonetEngine turbonetEngine) {
        mTurbonetEngine = turbonetEngine;
    }

    public TurbonetEngine getTurbonetEngine() {
        return mTurbonetEngine;
    }
}
