/*
 * Declares the abstract network engine API and a Builder that collects options and creates an
 * engine. Nearly every Builder setter forwards to a delegate builder and returns this. When built
 * from a Context, the delegate comes from a provider chosen among those that are enabled: the
 * provider named "Fallback-Cronet-Provider" sorts last and the rest go by version, highest first.
 * build() returns whatever the delegate builds, so the concrete engine class depends on that
 * chosen provider. Requests start at newUrlRequestBuilder, which routes back into the engine's
 * newUrlRequestBuilderInternal. setProxyForApp is the exception: it edits process-wide system
 * properties directly.
 */
package com.baidu.turbonet.net;

import android.content.Context;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.net.Proxy;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

public abstract class TurbonetEngine {

    /**
     * Tag for the debug message in createBuilderDelegate, so that message only appears when debug
     * logging is enabled for this tag.
     */
    private static final String TAG = TurbonetEngine.class.getSimpleName();

    /**
     * All settings live in mBuilderDelegate; this class stores nothing of its own, so two Builders
     * that share a delegate also share their settings.
     */
    public static class Builder {

        /**
         * A loader is only handed to the delegate through setLibraryLoader; nothing in this class
         * calls loadLibrary itself.
         */
        public static abstract class LibraryLoader {
            public abstract void loadLibrary(String libName);
        }

        /**
         * Values for the cacheMode argument of enableHttpCache; they are passed through unchecked,
         * so any range checking is up to the delegate.
         */
        public static final int HTTP_CACHE_DISABLED = 0;

        public static final int HTTP_CACHE_IN_MEMORY = 1;

        public static final int HTTP_CACHE_DISK_NO_HTTP = 2;

        public static final int HTTP_CACHE_DISK = 3;

        /**
         * Fixed at construction; it decides which concrete engine build() produces.
         */
        protected final ICronetEngineBuilder mBuilderDelegate;

        /**
         * Picks a provider and borrows its delegate; throws RuntimeException when no provider
         * exists or none is enabled.
         */
        public Builder(Context context) {
            this(createBuilderDelegate(context));
        }

        /**
         * No null check here, so a null delegate only shows up as a NullPointerException on the
         * first forwarded call.
         */
        public Builder(ICronetEngineBuilder builderDelegate) {
            mBuilderDelegate = builderDelegate;
        }

        public String getDefaultUserAgent() {
            return mBuilderDelegate.getDefaultUserAgent();
        }

        public Builder setUserAgent(String userAgent) {
            mBuilderDelegate.setUserAgent(userAgent);
            return this;
        }

        public Builder setStoragePath(String value) {
            mBuilderDelegate.setStoragePath(value);
            return this;
        }

        public Builder setLibraryLoader(LibraryLoader loader) {
            mBuilderDelegate.setLibraryLoader(loader);
            return this;
        }

        public Builder enableQuic(boolean value) {
            mBuilderDelegate.enableQuic(value);
            return this;
        }

        public Builder enableHttp2(boolean value) {
            mBuilderDelegate.enableHttp2(value);
            return this;
        }

        /**
         * The value is ignored and nothing reaches the delegate, so calling this has no effect.
         */
        @Deprecated
        public Builder enableSdch(boolean value) {
            return this;
        }

        public Builder enableBrotli(boolean value) {
            mBuilderDelegate.enableBrotli(value);
            return this;
        }

        /**
         * cacheMode should be one of the HTTP_CACHE_* constants; maxSize is forwarded unchanged.
         */
        public Builder enableHttpCache(int cacheMode, long maxSize) {
            mBuilderDelegate.enableHttpCache(cacheMode, maxSize);
            return this;
        }

        public Builder setForcedQuicHints(String values) {
            mBuilderDelegate.setForcedQuicHints(values);
            return this;
        }

        public Builder ignoreCertificateError(boolean enable) {
            mBuilderDelegate.ignoreCertificateError(enable);
            return this;
        }

        public Builder enablePingFailedToResendRequest(boolean enable) {
            mBuilderDelegate.enablePingFailedToResendRequest(enable);
            return this;
        }

        public Builder setRequestTimeout(int timeoutSecond) {
            mBuilderDelegate.setRequestTimeout(timeoutSecond);
            return this;
        }

        public Builder setMaxSocketsPerGroup(int maxSocketsPerGroup) {
            mBuilderDelegate.setMaxSocketsPerGroup(maxSocketsPerGroup);
            return this;
        }

        public Builder setQuicDetectHostPortPair(String values) {
            mBuilderDelegate.setQuicDetectHostPortPair(values);
            return this;
        }

        public Builder setAppPackageName(String value) {
            mBuilderDelegate.setAppPackageName(value);
            return this;
        }

        public Builder setAppCuid(String value) {
            mBuilderDelegate.setAppCuid(value);
            return this;
        }

        public Builder enablePreconn(boolean preconnect_enabled) {
            mBuilderDelegate.enablePreconn(preconnect_enabled);
            return this;
        }

        public Builder addPreconnPrefixes(String preconnect_host) {
            mBuilderDelegate.addPreconnPrefixes(preconnect_host);
            return this;
        }

        public Builder setIsolateConnHosts(String conn_isolated_hosts) {
            mBuilderDelegate.setIsolateConnHosts(conn_isolated_hosts);
            return this;
        }

        public Builder enableSpdyPingBackground(boolean background_enabled) {
            mBuilderDelegate.enableSpdyPingBackground(background_enabled);
            return this;
        }

        public Builder addSpdyPingHostsAndInterval(String spdy_ping_hosts) {
            mBuilderDelegate.addSpdyPingHostsAndInterval(spdy_ping_hosts);
            return this;
        }

        public Builder enableBaiduDns(boolean enabled) {
            mBuilderDelegate.enableBaiduDns(enabled);
            return this;
        }

        public Builder setDualStackBdnsCachePolicy(int bdns_cache_dual_stack_policy) {
            mBuilderDelegate.setDualStackBdnsCachePolicy(bdns_cache_dual_stack_policy);
            return this;
        }

        public Builder setDualStackBdnsServerIpPolicy(int bdns_server_ip_dual_stack_policy) {
            mBuilderDelegate.setDualStackBdnsServerIpPolicy(bdns_server_ip_dual_stack_policy);
            return this;
        }

        public Builder setBdnsRequestTimeout(int bdns_request_timeout) {
            mBuilderDelegate.setBdnsRequestTimeout(bdns_request_timeout);
            return this;
        }

        public Builder setBdnsConnectTimeout(int bdns_connect_timeout) {
            mBuilderDelegate.setBdnsConnectTimeout(bdns_connect_timeout);
            return this;
        }

        public Builder enableBceHttpDns(String bce_http_dns_account_id, String bce_http_dns_secret, String bce_http_dns_tag) {
            mBuilderDelegate.enableBceHttpDns(bce_http_dns_account_id, bce_http_dns_secret, bce_http_dns_tag);
            return this;
        }

        public Builder enableBceHttpDnsBackupIP(boolean bce_http_dns_backup_ip_enabled) {
            mBuilderDelegate.enableBceHttpDnsBackupIP(bce_http_dns_backup_ip_enabled);
            return this;
        }

        public Builder setHttpDnsStartDelay(int http_dns_start_delay_s) {
            mBuilderDelegate.setHttpDnsStartDelay(http_dns_start_delay_s);
            return this;
        }

        public Builder setAppName(String value) {
            mBuilderDelegate.setAppName(value);
            return this;
        }

        public Builder setAppVersion(String value) {
            mBuilderDelegate.setAppVersion(value);
            return this;
        }

        public Builder enableLiteLogInResponseHeader(boolean enabled) {
            mBuilderDelegate.enableLiteLogInResponseHeader(enabled);
            return this;
        }

        public Builder enableTotalLogInResponseHeader(boolean enabled) {
            mBuilderDelegate.enableTotalLogInResponseHeader(enabled);
            return this;
        }

        public Builder addBdnsBackupHosts(String bdns_backup_hosts) {
            mBuilderDelegate.addBdnsBackupHosts(bdns_backup_hosts);
            return this;
        }

        public Builder setBdnsBackupHostsDelayTime(int timeout_s) {
            mBuilderDelegate.setBdnsBackupHostsDelayTime(timeout_s);
            return this;
        }

        public Builder setLocalDnsTimeout(int timeout_s) {
            mBuilderDelegate.setLocalDnsTimeout(timeout_s);
            return this;
        }

        public Builder setProxyServer(String value) {
            mBuilderDelegate.setProxyServer(value);
            return this;
        }

        public Builder setBypassHosts(String value) {
            mBuilderDelegate.setBypassHosts(value);
            return this;
        }

        public Builder setTunnelRequestExpansion(String value) {
            mBuilderDelegate.setTunnelRequestExpansion(value);
            return this;
        }

        public Builder applyBaiduConfiguration(String values) {
            mBuilderDelegate.applyBaiduConfiguration(values);
            return this;
        }

        public Builder enableNetworkQualityEstimator(boolean value, String urls) {
            mBuilderDelegate.enableNetworkQualityEstimator(value, urls);
            return this;
        }

        /**
         * Sets or clears the JVM-wide HTTP/HTTPS proxy system properties.
         * Only DIRECT and HTTP proxy types are supported.
         */
        public Builder setProxyForApp(Proxy.Type type, String hostname, int port) {
            // A null type throws NullPointerException here. DIRECT removes all four properties, so
            // code that reads them falls back to no proxy.
            if (type.equals(Proxy.Type.DIRECT)) {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            } else if (type.equals(Proxy.Type.HTTP)) {
                System.setProperty("http.proxyHost", hostname);
                System.setProperty("http.proxyPort", String.valueOf(port));
                System.setProperty("https.proxyHost", hostname);
                System.setProperty("https.proxyPort", String.valueOf(port));
            } else {
                // Other types such as SOCKS are only logged; any existing properties stay as they
                // were.
                Log.e("chromium", "Proxy type other than DIRECT or HTTP is currently not supported.");
            }
            // These log lines read back the current properties; after a DIRECT call they print
            // "null:null".
            Log.i("chromium", "Proxy info HTTP " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
            Log.i("chromium", "Proxy info HTTPS " + System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));

            // Unlike the other setters, this takes effect as soon as it is called and does not
            // wait for build(), and it affects every user of these properties in the process.
            return this;
        }

        public TurbonetEngine build() {
            // Whether repeated calls return new engines is decided by the delegate.
            return mBuilderDelegate.build();
        }

        /**
         * The provider list is copied into an ArrayList because getEnabledCronetProviders removes
         * and sorts entries in place. Index 0 after sorting is the newest non-fallback provider,
         * or the fallback provider when it is the only one enabled. The chosen provider's own
         * Builder is created only to take its delegate.
         */
        private static ICronetEngineBuilder createBuilderDelegate(Context context) {
            List<CronetProvider> providers =
                    new ArrayList<>(CronetProvider.getAllProviders(context));
            CronetProvider provider =
                    getEnabledCronetProviders(context, providers).get(0);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(
                        "Using '%s' provider for creating TurbonetEngine.Builder.", provider));
            }
            return provider.createBuilder().mBuilderDelegate;
        }

        @VisibleForTesting
        static List<CronetProvider> getEnabledCronetProviders(
                Context context, List<CronetProvider> providers) {
            // Separate checks give different messages for "no providers" and "all disabled".
            if (providers.size() == 0) {
                throw new RuntimeException("Unable to find any Cronet provider."
                        + " Have you included all necessary jars?");
            }

            // Remove disabled providers.
            Iterator<CronetProvider> i = providers.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException, and the list
            // passed in is mutated and returned as the same instance.
            while (i.hasNext()) {
                CronetProvider provider = i.next();
                if (!provider.isEnabled()) {
                    i.remove();
                }
            }
            if (providers.size() == 0) {
                throw new RuntimeException(
                        "All available Cronet providers are disabled."
                                + " A provider should be enabled before it can be used.");
            }

            // Sort the providers based on version number and their type.
            Collections.sort(providers, new Comparator<CronetProvider>() {
                // Order candidate providers by:
                //  - The last provider is always the fallback provider.
                //  - Providers with higher version numbers first.
                @Override
                public int compare(CronetProvider p1, CronetProvider p2) {
                    // Checking the fallback name before the versions keeps the fallback provider
                    // after every other provider, whatever its version.
                    if ("Fallback-Cronet-Provider".equals(p1.getName())) {
                        return 1;
                    }
                    if ("Fallback-Cronet-Provider".equals(p2.getName())) {
                        return -1;
                    }

                    // Negating reverses the order, so higher versions come first; compareVersions
                    // returns only -1, 0 or 1, so negation is safe.
                    return -compareVersions(p1.getVersion(), p2.getVersion());
                }
            });

            return providers;
        }

        /**
         * Compares dot-separated versions segment by segment as integers, so "10.0" ranks above
         * "9.9" even though string comparison would put it below.
         */
        @VisibleForTesting
        static int compareVersions(String s1, String s2) {
            if ((s1 == null) || (s2 == null)) {
                throw new IllegalArgumentException("The input values cannot be null");
            }

            // The dot is escaped because split takes a regex, where an unescaped dot would match
            // every character.
            String[] s1segments = s1.split("\\.");
            String[] s2segments = s2.split("\\.");
            // Only segments present in both strings are compared here; leftover segments are
            // handled after the loop.
            for (int i = 0; i < s1segments.length && i < s2segments.length; ++i) {
                try {
                    // A non-numeric segment such as "1.a" makes parseInt throw
                    // NumberFormatException, a subclass of IllegalArgumentException, so the catch
                    // below re-throws it with both segments in the message.
                    int s1segment = Integer.parseInt(s1segments[i]);
                    int s2segment = Integer.parseInt(s2segments[i]);
                    if (s1segment == s2segment) {
                        // Equal values, continue iteration.
                        continue;
                    }

                    // Returns at the first differing segment: for "53.0.2" vs "53.1", segment 0 is
                    // equal (53 = 53) and segment 1 gives signum(0 - 1) = -1.
                    return Integer.signum(s1segment - s2segment);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unable to convert version segments into"
                            + " integers: " + s1segments[i] + " & " + s2segments[i], e);
                }
            }

            // All shared segments are equal, so the version with more segments is greater,
            // e.g. "30.0.1.1" > "30.0.1" > "30.0".
            return Integer.signum(s1segments.length - s2segments.length);
        }
    }

    public abstract String getVersionString();

    public abstract void shutdown();

    public abstract void startNetLogToFile(String fileName, boolean logAll);

    public abstract void stopNetLog();

    public abstract byte[] getGlobalMetricsDeltas();

    public abstract URLStreamHandlerFactory createURLStreamHandlerFactory();

    /**
     * Final, so every request path goes through UrlRequest.Builder, whose constructor calls
     * newUrlRequestBuilderInternal on this engine; subclasses change request building by
     * overriding that method instead.
     */
    public final UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new UrlRequest.Builder(url, callback, executor, this);
    }

    public abstract UrlRequest.BuilderInternal newUrlRequestBuilderInternal(String url, UrlRequest.Callback callback, Executor executor);

    public abstract void enableSpdyPingByHost(String host, int interval, int timeout);

    public abstract void disableSpdyPingByHost(String host);

    public abstract void uploadNetLog(String uuid);

    public abstract void uploadNativeRequestLog(String url, String method, int errorCode, int statusCode, long beginTimeMs, long endTimeMs, long byteCount, long hopCount);

    public abstract void preconnectURL(String url, int num_sockets, boolean is_tunnels_request);

    public abstract void cancelByTag(Object tag);

    public abstract void forceDisableQuic(boolean disable);

    public abstract void startAltQuicInterceptor();

    public abstract void setDualStackBdnsCachePolicy(int bdns_cache_dual_stack_policy);

    public abstract void setDualStackBdnsServerIpPolicy(int bdns_server_ip_dual_stack_policy);

    public abstract void setBdnsRequestTimeout(int bdns_request_timeout);

    public abstract void setBdnsConnectTimeout(int bdns_connect_timeout);

    public abstract void setAltQuicInterceptorWhitelist(String whitelist);

    public abstract void shutdownAltQuicInterceptor();

    public abstract void enableCustomProxy(boolean enabled);

    public abstract String resolveHost(String host, boolean forceRefresh, int timeout);

    public abstract void enableMulConnect(boolean enabled);

    public abstract void getNetworkQualityStats(NetworkQualityListener listener);

    public abstract void enableDataTrafficMonitor(Executor executor);

    public abstract void addDataTrafficListener(DataTrafficListener listener);

    public abstract void removeDataTrafficListener(DataTrafficListener listener);

    public abstract void setDataTrafficThreshold(int connectionType, int periodMinutes, int thresholdBytes);

    public abstract void addNetworkQualityListener(NetworkQualityListener listener);

    public abstract void removeNetworkQualityListener(NetworkQualityListener listener);

    /**
     * Empty by default, so an engine that does not override this ignores AppState changes.
     */
    public void notifyBdAppStatusChange(AppState state) {}

    /**
     * Empty string by default; subclasses may override it.
     */
    public String getTurboNetVersion() {
        return "";
    }

    public String getTraceId() {
        // Builds a fresh value on each call and stores nothing: the 36-character UUID text minus
        // its four hyphens gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }

    /**
     * Argument type of notifyBdAppStatusChange.
     */
    public enum AppState {
        APP_STATE_BACKGROUND,
        APP_STATE_FOREGROUND
    }

    /**
     * Both overloads return 0 unless overridden; this overload ignores url.
     */
    public long getTurboNetHandler() {
        return 0;
    }

    public long getTurboNetHandler(String url) {
        return 0;
    }

    public abstract boolean isUseNativeLib();

    public abstract QUICConnectStatus getQUICConnectStatus();

    /**
     * Returned by getQUICConnectStatus; UNKNOWN is one of the values callers must handle.
     */
    public enum QUICConnectStatus {
        UNKNOWN,
        REACHABLE,
        UNREACHABLE,
    }

    public abstract TCPNetworkQualityStatus getTCPNetworkQualityStatus();

    /**
     * Returned by getTCPNetworkQualityStatus, which can also report UNKNOWN.
     */
    public enum TCPNetworkQualityStatus {
        UNKNOWN,
        WEAK,
        NORMAL,
    }

    public abstract void setRequestRulesByUrl(String request_rules_by_url);

    public abstract void setRequestRulesByHost(String request_rules_by_host);

    public abstract void setFirstPacketTimeoutMs(int ms);

    public abstract void setHandshakeTimeoutMs(int ms);

    public abstract void setReadPacketTimeoutMs(int ms);

    public abstract void setAntiAvalancheConf(int conf);

    public abstract void setEdgeNodeChannelMode(int mode);

    public abstract void setEdgeNodeHttpDetectIntervalMs(int interval);

    public abstract void onlyTTFBRequestSwitchToEdgeNode(boolean enabled);

    public abstract WebSocket createWebSocket(String url, String firstPartyForCookies, String headers,
                                              String[] subProtocols, WebSocket.Callback callback,
                                              Executor executor, int handshakeTimeout);

    public abstract void setCustomTrustManager(X509TrustManager trustManager);

    public abstract void setHostnameVerifier(HostnameVerifier hostnameVerifier);
}
