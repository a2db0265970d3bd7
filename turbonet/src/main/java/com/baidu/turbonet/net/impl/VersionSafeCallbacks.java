/*
 * Thin wrappers, each forwarding calls to the API object it holds. UrlRequestWrapper,
 * NetworkQualityListenerWrapper and DataTrafficListenerWrapper take the wrapped object's hash code
 * and count two wrappers as equal only when they hold the very same object, so a fresh wrapper can
 * find or remove an entry stored earlier in a set or map. LibraryLoader and
 * RequestFinishedInfoListener keep Object's equals. TurbonetEngineWrapper turns an app state into
 * the int passed to the native side.
 */
package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.DataTrafficListener;
import com.baidu.turbonet.net.NetworkQualityListener;
import com.baidu.turbonet.net.RequestFinishedInfo;
import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.UrlRequest;

import java.util.concurrent.Executor;

/**
 * Wrappers that call the API objects the engine is handed. Each wrapper equals another that wraps
 * the same object, so a new wrapper finds the one kept in a list or map.
 */
public class VersionSafeCallbacks {
    /** The type that CronetEngineBuilderImpl.libraryLoader() would hand back. */
    public static final class LibraryLoader extends TurbonetEngine.Builder.LibraryLoader {
        /**
         * Every loadLibrary call is forwarded unchanged to this loader.
         */
        private final TurbonetEngine.Builder.LibraryLoader mWrappedLoader;

        public LibraryLoader(TurbonetEngine.Builder.LibraryLoader libraryLoader) {
            mWrappedLoader = libraryLoader;
        }

        @Override
        public void loadLibrary(String libName) {
            mWrappedLoader.loadLibrary(libName);
        }
    }

    public static final class UrlRequestWrapper {
        /**
         * Only getTag and cancel are exposed through the wrapper.
         */
        private final UrlRequest mWrappedRequest;

        public UrlRequestWrapper(UrlRequest request) {
            mWrappedRequest = request;
        }

        public Object getTag() {
            return mWrappedRequest.getTag();
        }

        public void cancel() {
            mWrappedRequest.cancel();
        }

        @Override
        public int hashCode() {
            // Hashing matches equals: two wrappers around the same request share its hash code.
            return mWrappedRequest.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Compares by identity (==), not by the request's equals, so wrappers around two
            // distinct requests never match, even if those requests call themselves equal.
            return o instanceof UrlRequestWrapper
                    && ((UrlRequestWrapper) o).mWrappedRequest == mWrappedRequest;
        }
    }

    /**
     * This wrapper keeps Object's equals and hashCode, so two wrappers around one listener do not
     * match in a collection; only the same wrapper instance does.
     */
    public static final class RequestFinishedInfoListener {
        private final RequestFinishedInfo.Listener mWrappedListener;

        public RequestFinishedInfoListener(RequestFinishedInfo.Listener listener) {
            mWrappedListener = listener;
        }

        public void onRequestFinished(RequestFinishedInfo requestInfo) {
            mWrappedListener.onRequestFinished(requestInfo);
        }

        public Executor getExecutor() {
            // The listener chooses the executor its callbacks run on; the wrapper only passes it
            // along.
            return mWrappedListener.getExecutor();
        }
    }

    public static final class NetworkQualityListenerWrapper {
        private final NetworkQualityListener mWrappedListener;

        public NetworkQualityListenerWrapper(NetworkQualityListener listener) {
            mWrappedListener = listener;
        }

        public void onNetworkQualityObservation(int index) {
            mWrappedListener.onNetworkQualityObservation(index);
        }

        public void onNetworkQualityStats(String stats) {
            mWrappedListener.onNetworkQualityStats(stats);
        }

        public Executor getExecutor() {
            return mWrappedListener.getExecutor();
        }

        @Override
        public int hashCode() {
            // The listener's own hash code, so equal wrappers land in the same hash bucket.
            return mWrappedListener.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Identity of the wrapped listener: adding the same listener again produces an equal
            // wrapper.
            return o instanceof NetworkQualityListenerWrapper
                    && ((NetworkQualityListenerWrapper) o).mWrappedListener == mWrappedListener;
        }
    }

    public static final class DataTrafficListenerWrapper {
        private final DataTrafficListener mWrappedListener;

        public DataTrafficListenerWrapper(DataTrafficListener listener) {
            mWrappedListener = listener;
        }

        public void onDataTrafficObservation(int dataUsedBytes, int durationSeconds) {
            mWrappedListener.onDataTrafficObservation(dataUsedBytes, durationSeconds);
        }

        @Override
        public int hashCode() {
            // Hashing follows the wrapped listener, consistent with equals below.
            return mWrappedListener.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Two wrappers match only when they hold the same listener object.
            return o instanceof DataTrafficListenerWrapper
                    && ((DataTrafficListenerWrapper) o).mWrappedListener == mWrappedListener;
        }
    }

    public static final class TurbonetEngineWrapper {
        /** The app state's number as the native side takes it. */
        public static int ordinal(TurbonetEngine.AppState state) {
            // The value is the enum's declaration position, so reordering AppState's constants
            // changes the numbers sent.
            return state.ordinal();
        }
    }
}
