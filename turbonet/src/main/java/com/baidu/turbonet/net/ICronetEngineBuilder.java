/*
 * Receives each setting TurbonetEngine.Builder forwards and turns them into an
 * ExperimentalCronetEngine at build(). Every setter returns an ICronetEngineBuilder so calls
 * chain. Most settings are plain strings, ints or booleans, and list-like values such as hosts and
 * prefixes come packed into a single string.
 */
package com.baidu.turbonet.net;

/**
 * What TurbonetEngine.Builder hands each setting to; a provider supplies the implementation.
 */
public abstract class ICronetEngineBuilder {
    public abstract String getDefaultUserAgent();

    public abstract ICronetEngineBuilder setUserAgent(String userAgent);

    public abstract ICronetEngineBuilder setStoragePath(String value);

    public abstract ICronetEngineBuilder setLibraryLoader(TurbonetEngine.Builder.LibraryLoader loader);

    public abstract ICronetEngineBuilder enableQuic(boolean value);

    public abstract ICronetEngineBuilder setForcedQuicHints(String hints);

    public abstract ICronetEngineBuilder ignoreCertificateError(boolean enabled);

    public abstract ICronetEngineBuilder enablePingFailedToResendRequest(boolean enabled);

    /**
     * The timeout is given in whole seconds, unlike the millisecond values used elsewhere in the
     * library.
     */
    public abstract ICronetEngineBuilder setRequestTimeout(int timeoutSecond);

    public abstract ICronetEngineBuilder setMaxSocketsPerGroup(int maxSocketsPerGroup);

    public abstract ICronetEngineBuilder setQuicDetectHostPortPair(String hostPort);

    public abstract ICronetEngineBuilder enableHttp2(boolean value);

    public abstract ICronetEngineBuilder enableSdch(boolean value);

    public abstract ICronetEngineBuilder enableBrotli(boolean value);

    /**
     * maxSize is a long, so it can go beyond the int range the other numeric settings take.
     */
    public abstract ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize);

    public abstract ICronetEngineBuilder setAppPackageName(String value);

    /**
     * The on/off switch and the watched groups string arrive together in one call.
     */
    public abstract ICronetEngineBuilder enableNetworkQualityEstimator(boolean value, String watchedGroups);

    public abstract ICronetEngineBuilder setThreadPriority(int priority);

    public abstract ICronetEngineBuilder setAppCuid(String value);

    public abstract ICronetEngineBuilder enablePreconn(boolean value);

    public abstract ICronetEngineBuilder addPreconnPrefixes(String value);

    public abstract ICronetEngineBuilder setIsolateConnHosts(String value);

    public abstract ICronetEngineBuilder enableSpdyPingBackground(boolean value);

    public abstract ICronetEngineBuilder addSpdyPingHostsAndInterval(String hosts);

    public abstract ICronetEngineBuilder enableBaiduDns(boolean value);

    /**
     * The dual-stack policies are int codes whose meanings this class does not define.
     */
    public abstract ICronetEngineBuilder setDualStackBdnsCachePolicy(int value);

    public abstract ICronetEngineBuilder setDualStackBdnsServerIpPolicy(int value);

    /**
     * The two bdns timeouts are plain ints; this declaration fixes no unit for them.
     */
    public abstract ICronetEngineBuilder setBdnsRequestTimeout(int bdns_request_timeout);

    public abstract ICronetEngineBuilder setBdnsConnectTimeout(int bdns_connect_timeout);

    /**
     * Enabling this needs the account id, secret and tag at once, since all three come in one
     * call.
     */
    public abstract ICronetEngineBuilder enableBceHttpDns(String bce_http_dns_account_id, String bce_http_dns_secret, String bce_http_dns_tag);

    public abstract ICronetEngineBuilder enableBceHttpDnsBackupIP(boolean bce_http_dns_backup_ip_enabled);

    /**
     * The delay is given in seconds.
     */
    public abstract ICronetEngineBuilder setHttpDnsStartDelay(int http_dns_start_delay_second);

    public abstract ICronetEngineBuilder setAppName(String value);

    public abstract ICronetEngineBuilder setAppVersion(String value);

    public abstract ICronetEngineBuilder enableLiteLogInResponseHeader(boolean value);

    public abstract ICronetEngineBuilder enableTotalLogInResponseHeader(boolean value);

    public abstract ICronetEngineBuilder addBdnsBackupHosts(String hosts);

    public abstract ICronetEngineBuilder setBdnsBackupHostsDelayTime(int value);

    public abstract ICronetEngineBuilder setLocalDnsTimeout(int value);

    public abstract ICronetEngineBuilder setProxyServer(String value);

    public abstract ICronetEngineBuilder setBypassHosts(String value);

    public abstract ICronetEngineBuilder setTunnelRequestExpansion(String value);

    /**
     * Takes a whole configuration as one JSON string, separate from the individual setters above.
     */
    public abstract ICronetEngineBuilder applyBaiduConfiguration(String jsonString);

    /**
     * Returns the experimental engine type, so callers reach its experimental calls without a
     * cast.
     */
    public abstract ExperimentalCronetEngine build();
}
