package com.baidu.turbonet.net;

/**
 * Hears the bytes the engine's requests used, on the data traffic monitor's executor.
 */
public abstract class DataTrafficListener {
    public abstract void onDataTrafficObservation(int dataUsedBytes, int durationSeconds);
}
