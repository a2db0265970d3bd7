package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

/**
 * Hears network quality observations and stats on the executor it is built with.
 */
public abstract class NetworkQualityListener {
    private final Executor mExecutor;

    public NetworkQualityListener(Executor executor) {
        if (executor == null) {
            throw new IllegalStateException("Executor must not be null");
        }
        mExecutor = executor;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    /** index is the network quality level the native estimator observed. */
    public abstract void onNetworkQualityObservation(int index);

    /** stats is the native estimator's stats as a JSON string. */
    public abstract void onNetworkQualityStats(String stats);
}
