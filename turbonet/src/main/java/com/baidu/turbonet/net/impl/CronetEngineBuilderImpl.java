/*
 * Collects engine settings by writing each setter's value into a two-level JSON dictionary
 * (category, then key) through setBaiduDict, and mirrors some of them into fields that
 * package-private getters return. The constructor seeds defaults, and later calls for the same key
 * overwrite earlier ones. getBaiduDict serializes the dictionary as it stands, while a raw
 * configuration string from applyBaiduConfiguration is kept apart and read through
 * getBaiduConfiguration. setStoragePath must run before enableHttpCache for the on-disk modes, and
 * must not run at all for the other modes.
 */
package com.baidu.turbonet.net.impl;

import android.content.Context;
import android.os.Process;

import com.baidu.turbonet.net.ICronetEngineBuilder;
import com.baidu.turbonet.net.TurbonetEngine;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link ICronetEngineBuilder}
 */
public abstract class CronetEngineBuilderImpl extends ICronetEngineBuilder {
    // Private fields are simply storage of configuration for the resulting Engine.

    private static final int INVALID_THREAD_PRIORITY = 20;

    /**
     * Source-retention marker for int parameters and returns that carry a cache mode; nothing
     * checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpCacheSetting {}

    /**
     * These values are also what enableHttpCache writes under base/http_cache_mode, which
     * httpCacheMode later reads back.
     */
    public static final int HTTP_CACHE_MODE_DISABLED = 0;
    public static final int HTTP_CACHE_MODE_MEMORY = 1;
    public static final int HTTP_CACHE_MODE_DISK = 2;

    /**
     * Holds the application context taken from the constructor argument, not the argument itself.
     */
    private final Context mApplicationContext;
    private boolean mQuicEnabled;
    /**
     * Starts at the sentinel 20, one past Process.THREAD_PRIORITY_LOWEST (19); setThreadPriority
     * rejects 20, so a stored 20 always means the priority was never set.
     */
    private int mThreadPriority = INVALID_THREAD_PRIORITY;
    private String mAppPackageName;
    private boolean mPreconnEnabled;
    private String mPreconnPrefixes;
    private boolean mNetworkQualityEstimatorEnabled;
    private boolean mSpdyPingBackgroundEnabled;
    private String mSpdyPingHosts;
    private String mUserAgent;
    private String mAppName;
    private String mAppVersion;
    private String mBdnsBackupHosts;
    private String mAppCuid;
    private boolean mBaiduDnsEnabled;
    private boolean mSuperPipeEnabled;
    private int mHttpCacheMode;
    private long mHttpCacheMaxSize;
    private boolean mDisableCache;
    private boolean mHttp2Enabled;
    private boolean mBrotliEnabled;
    private String mIsolateConnHosts;
    private String mStoragePath;
    /**
     * Maps a category name such as "base", "conn" or "bdns" to a JSONObject of key/value settings;
     * setBaiduDict creates each category on first use.
     */
    private JSONObject baiduDict;
    /**
     * Raw text as the caller passed it; this class neither parses it nor merges it into baiduDict.
     */
    private String mBaiduConfiguration;

    protected long mMockCertVerifier;

    /**
     * The defaults go through the public setters, so the dictionary holds base/quic_enabled,
     * base/http2_enabled and the two "nq" keys even when the caller sets nothing;
     * enableBrotli(false) only sets the field and adds no dictionary entry.
     */
    public CronetEngineBuilderImpl(Context context) {
        mApplicationContext = context.getApplicationContext();
        baiduDict = new JSONObject();

        enableQuic(true);
        enableHttp2(true);
        enableBrotli(false);
        enableNetworkQualityEstimator(false, "");

    }

    /**
     * Returns a constant JSON-style text laid out in the same categories and keys that the setters
     * use; it does not read any of the builder's state.
     */
    public String fullBaiduConfiguration() {
        return "{"+
                "  \"base\": {"+
                "    \"user_agent\": \"TurboNet/1.6.0.0\","+
                "    \"user_agent_partial\": true,"+
                "    \"http2_enabled\": true,"+
                "    \"quic_enabled\": false,"+
                "    \"http_cache_enabled\": true,"+
                "    \"http_cache_mode\":\"MEMORY\","+
                "    \"http_cache_size\": 0,"+
                "  },"+
                "  \"log\": {"+
                "    \"url_request_sampling\": 1,"+
                "    \"failure_log_storage_enabled\": false,"+
                "    \"max_log_storage_kb\": 1024,"+
                "  },"+
                "  \"app\": {"+
                "    \"app_name\": \"shop\","+
                "    \"app_version\": \"1.0\","+
                "    \"app_package_name\": \"com.example.sre.TurboNet\","+
                "    \"cuid\": \"ABCDEF0123456789ABCDEF0123456789|000000088888888\","+
                "    \"uid\": \"1234567890\","+
                "  },"+
                "  \"conn\": {"+
                "    \"preconnect_enabled\": true,"+
                "    \"maintain_check_interval\": 31,"+
                "    \"preconnect_app_hosts\": \"https://app.shop.example|3,https://t10.shop.example|2,https://se.shop.example|2,https://nop.shop.example|1\","+
                "    \"mulconnect_enabled\": false,"+
                "    \"forced_quic_hints\": \"vse.vendor.example:443,mbdq.vendor.example:443\","+
                "    \"ping_enabled_at_background\": false,"+
                "    \"spdy_ping_hosts\": \"dueros-h2.vendor.example:443|9|4,www.sohu.com:443|11|10\","+
                "  },"+
                "  \"ssl\": {"+
                "    \"false_start_enabled\": true,"+
                "    \"zero_rtt_enabled\": true,"+
                "    \"zero_rtt_fallback_enabled\": false,"+
                "    \"chacha20_enabled\": true,"+
                "    \"brotli_enabled\": false,"+
                "  },"+
                "  \"bdns\": {"+
                "    \"async_dns_enabled\": false,"+
                "    \"baidu_dns_enabled\": true,"+
                "    \"final_app_hosts\": \"app.shop.example|203.0.113.10,nop.shop.example|203.0.113.10,t10.shop.example"+
                "|203.0.113.10,se.shop.example|203.0.113.10\","+
                "    \"customize_dns_proxy_server_url_prefix\": \"https://dptesths.vendor.example/v2/group_resolve\","+
                "    \"customize_http_dns_server_url_prefix\": \"https://203.0.113.20/v2/0010\",\t"+
                "   \"cdn_domain_list\": \"d8.storage.example|gdown.vendor.example\","+
                "    \"use_stale_cache\": false,"+
                "  },"+
                "  \"bdbus\": {"+
                "    \"bdbus_enabled\": true,"+
                "    \"log_upload_enabled\": true,"+
                "    \"customize_server_url_prefix\": \"http://bdbus-turbonet.vendor.example/bdbus/request\","+
                "  },"+
                "  \"bdconfig_client\": {"+
                "    \"syncer_enabled\": false,"+
                "    \"storage_enabled\": false,"+
                "    \"conf_server_url_prefix\": \"https://bdconf-turbonet.vendor.example/conf/get\","+
                "  },"+
                "  \"misc\": {"+
                "    \"bidirectional_stream_defer_rst_err\": true,"+
                "    \"ignore_cert_err\": false,"+
                "  },"+
                "}";
    }

    /**
     * Reuses the category object if it exists, else makes a new one; the outer put is what
     * attaches a newly created category, and for an existing one it just re-stores the same
     * object. The checked JSONException is rethrown unchecked so the setters need no throws
     * clause.
     */
    private void setBaiduDict(String category, String name, Object val) {
        try {
            JSONObject categoryDict = baiduDict.optJSONObject(category);
            if (categoryDict == null) {
                categoryDict = new JSONObject();
            }
            categoryDict.put(name, val);
            baiduDict.put(category, categoryDict);
        } catch (JSONException e) {
            throw new IllegalStateException("JSON expcetion:", e);
        }
    }

    @Override
    public String getDefaultUserAgent() {
        // Built from the application context each time, independent of any value given to
        // setUserAgent.
        return UserAgent.from(mApplicationContext);
    }

    @Override
    public CronetEngineBuilderImpl setUserAgent(String userAgent) {
        setBaiduDict("base", "user_agent", userAgent);
        mUserAgent = userAgent;
        return this;
    }

    String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Checked against the file system when called, so the directory must already exist; nothing is
     * stored when the check fails.
     */
    @Override
    public CronetEngineBuilderImpl setStoragePath(String value) {
        if (!new File(value).isDirectory()) {
            throw new IllegalArgumentException(
                    "Storage path must be set to existing directory");
        }
        mStoragePath = value;
        return this;
    }

    String storagePath() {
        return mStoragePath;
    }

    /**
     * The loader is not stored, so libraryLoader() returns null whatever is passed here.
     */
    @Override
    public CronetEngineBuilderImpl setLibraryLoader(TurbonetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    VersionSafeCallbacks.LibraryLoader libraryLoader() {
        return null;
    }

    @Override
    public CronetEngineBuilderImpl enableQuic(boolean value) {
        setBaiduDict("base", "quic_enabled", value);
        mQuicEnabled = value;
        return this;
    }

    boolean quicEnabled() {
        return mQuicEnabled;
    }

    /**
     * Only the dictionary records this; no field or getter mirrors it, so consumers have to read
     * it from getBaiduDict.
     */
    @Override
    public CronetEngineBuilderImpl setForcedQuicHints(String hints) {
        setBaiduDict("conn", "forced_quic_hints", hints);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl ignoreCertificateError(boolean enabled) {
        setBaiduDict("misc", "ignore_cert_err", enabled);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enablePingFailedToResendRequest(boolean enabled) {
        setBaiduDict("misc", "ping_failed_to_resend_request", enabled);
        return this;
    }

    /**
     * Zero is accepted and only negatives are rejected; for example -1 throws before anything is
     * written, while 30 is stored as misc/request_timeout = 30.
     */
    @Override
    public CronetEngineBuilderImpl setRequestTimeout(int timeoutSecond) {
        if (timeoutSecond < 0) {
          throw new IllegalArgumentException(String.format(
              "Invalid timeout second, %d is negative.", timeoutSecond));
        }
        setBaiduDict("misc", "request_timeout", timeoutSecond);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setMaxSocketsPerGroup(int maxSocketsPerGroup) {
        setBaiduDict("conn", "max_sockets_per_group", maxSocketsPerGroup);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setQuicDetectHostPortPair(String hostPort) {
        setBaiduDict("conn", "quic_detect_host_port", hostPort);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableHttp2(boolean value) {
        setBaiduDict("base", "http2_enabled", value);
        mHttp2Enabled = value;
        return this;
    }

    boolean http2Enabled() {
        return mHttp2Enabled;
    }

    /**
     * The value is ignored and no dictionary entry is written.
     */
    @Override
    public CronetEngineBuilderImpl enableSdch(boolean value) {
        return this;
    }

    /**
     * Unlike the other feature switches this writes no dictionary entry, so getBaiduDict output
     * carries no Brotli flag and callers must use brotliEnabled().
     */
    @Override
    public CronetEngineBuilderImpl enableBrotli(boolean value) {
        mBrotliEnabled = value;
        return this;
    }

    boolean brotliEnabled() {
        return mBrotliEnabled;
    }

    /**
     * Java forbids duplicate case labels, so TurbonetEngine.Builder.HTTP_CACHE_DISK must be a
     * constant distinct from 0, 1 and 2. An unknown mode passes the storage-path check, then sets
     * mDisableCache, the max size and base/http_cache_enabled, and only throws at the switch,
     * leaving those writes in place. Example: mode 1 with no storage path stores
     * http_cache_enabled = true and http_cache_mode = 1.
     */
    @Override
    public CronetEngineBuilderImpl enableHttpCache(
            @HttpCacheSetting int cacheMode, long maxSize) {
        // Modes 2 and 3 keep the cache on disk and need a storage path.
        if ((cacheMode == TurbonetEngine.Builder.HTTP_CACHE_DISK)
                || (cacheMode == HTTP_CACHE_MODE_DISK)) {
            // This is why setStoragePath has to be called first for the disk modes.
            if (storagePath() == null) {
                throw new IllegalArgumentException("Storage path must be set");
            }
        } else {
            // For the non-disk modes a previously set storage path is an error, so the two calls
            // cannot be combined.
            if (storagePath() != null) {
                throw new IllegalArgumentException("Storage path must not be set");
            }
        }
        mDisableCache = (cacheMode == HTTP_CACHE_MODE_DISABLED)
                || (cacheMode == HTTP_CACHE_MODE_DISK);
        mHttpCacheMaxSize = maxSize;
        setBaiduDict("base", "http_cache_enabled", !mDisableCache);
        switch (cacheMode) {
            case CronetEngineBuilderImpl.HTTP_CACHE_MODE_DISABLED:
                setBaiduDict("base", "http_cache_mode", HTTP_CACHE_MODE_DISABLED);
            break;
            case CronetEngineBuilderImpl.HTTP_CACHE_MODE_MEMORY:
                setBaiduDict("base", "http_cache_mode", HTTP_CACHE_MODE_MEMORY);
            break;
            case CronetEngineBuilderImpl.HTTP_CACHE_MODE_DISK:
            case TurbonetEngine.Builder.HTTP_CACHE_DISK:
                setBaiduDict("base", "http_cache_mode", HTTP_CACHE_MODE_DISK);
            break;
            default:
                throw new IllegalArgumentException("Unknown cache mode");
        }
        // Written as a long under base/http_cache_size; the size is not range-checked.
        setBaiduDict("base", "http_cache_size", maxSize);
        return this;
    }

    boolean cacheDisabled() {
        return mDisableCache;
    }

    long httpCacheMaxSize() {
        return mHttpCacheMaxSize;
    }

    /**
     * Reads the mode back from the dictionary rather than from a field, falling back to
     * HTTP_CACHE_MODE_DISABLED (0) when the category or key is absent, e.g. when enableHttpCache
     * was never called.
     */
    @HttpCacheSetting
    int httpCacheMode() {
        JSONObject baseDict = baiduDict.optJSONObject("base");
        if(baseDict == null) {
            return CronetEngineBuilderImpl.HTTP_CACHE_MODE_DISABLED;
        }
        return baseDict.optInt("http_cache_mode", CronetEngineBuilderImpl.HTTP_CACHE_MODE_DISABLED);
    }

    @Override
    public CronetEngineBuilderImpl setAppPackageName(String value) {
        setBaiduDict("app", "app_package_name", value);
        mAppPackageName = value;
        return this;
    }

    public String getAppPackageName() {
        return mAppPackageName;
    }

    boolean networkQualityEstimatorEnabled() {
       return mNetworkQualityEstimatorEnabled;
    }

    @Override
    public CronetEngineBuilderImpl enableNetworkQualityEstimator(
            boolean value, String watchedGroups) {
        // Both keys go under the "nq" category, and the watched-groups string is stored as given.
        setBaiduDict("nq", "network_quality_enabled", value);
        setBaiduDict("nq", "watched_groups", watchedGroups);
        mNetworkQualityEstimatorEnabled = value;
        return this;
    }

    /**
     * The accepted range is -20 through 19; for example 10 is stored, while 20 or -21 throws and
     * leaves the previous value.
     */
    @Override
    public CronetEngineBuilderImpl setThreadPriority(int priority) {
        if (priority > Process.THREAD_PRIORITY_LOWEST ||
            priority < -20) {
            throw new IllegalArgumentException("Thread priority invalid");
        }
        mThreadPriority = priority;
        return this;
    }

    /**
     * Example: with nothing set, threadPriority(10) returns 10; after setThreadPriority(5) it
     * returns 5.
     */
    int threadPriority(int defaultThreadPriority) {
         return (mThreadPriority == INVALID_THREAD_PRIORITY) ? defaultThreadPriority
                                                             : mThreadPriority;
    }

    Context getContext() {
        return mApplicationContext;
    }

    boolean superPipeEnabled() {
        return mSuperPipeEnabled;
    }

    @Override
    public CronetEngineBuilderImpl setAppCuid(String value) {
        setBaiduDict("app", "cuid", value);
        mAppCuid = value;
        return this;
    }

    /**
     * The conn, bdns, app and log setters that follow store their strings and numbers verbatim;
     * none of them validates the format of host lists or other values.
     */
    @Override
    public CronetEngineBuilderImpl enablePreconn(boolean value) {
        setBaiduDict("conn", "preconnect_enabled", value);
        mPreconnEnabled = value;
        return this;
    }

    /**
     * Although named "add", this overwrites conn/preconnect_app_hosts, so a second call replaces
     * the first value instead of extending it.
     */
    @Override
    public CronetEngineBuilderImpl addPreconnPrefixes(String value) {
        setBaiduDict("conn", "preconnect_app_hosts", value);
        mPreconnPrefixes = value;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setIsolateConnHosts(String value) {
        setBaiduDict("conn", "isolate_conn_hosts", value);
        mIsolateConnHosts = value;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableSpdyPingBackground(boolean value) {
        setBaiduDict("conn", "ping_enabled_at_background", value);
        mSpdyPingBackgroundEnabled = value;
        return this;
    }

    /**
     * Overwrites conn/spdy_ping_hosts on each call, as with the other "add" setters.
     */
    @Override
    public CronetEngineBuilderImpl addSpdyPingHostsAndInterval(String hosts) {
        setBaiduDict("conn", "spdy_ping_hosts", hosts);
        mSpdyPingHosts = hosts;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableBaiduDns(boolean value) {
        setBaiduDict("bdns", "baidu_dns_enabled", value);
        mBaiduDnsEnabled = value;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setDualStackBdnsCachePolicy(int value) {
        setBaiduDict("bdns", "dual_stack_bdns_cache_policy", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setDualStackBdnsServerIpPolicy(int value) {
        setBaiduDict("bdns", "dual_stack_bdns_server_ip_policy", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setBdnsRequestTimeout(int bdns_request_timeout) {
        setBaiduDict("bdns", "bdns_request_timeout", bdns_request_timeout);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setBdnsConnectTimeout(int bdns_connect_timeout) {
        setBaiduDict("bdns", "bdns_connect_timeout", bdns_connect_timeout);
        return this;
    }

    /**
     * All three values are written as-is under "bdns" and therefore appear in the string returned
     * by getBaiduDict.
     */
    @Override
    public CronetEngineBuilderImpl enableBceHttpDns(
            String bce_http_dns_account_id, String bce_http_dns_secret, String bce_http_dns_tag) {
        setBaiduDict("bdns", "bce_http_dns_account_id", bce_http_dns_account_id);
        setBaiduDict("bdns", "bce_http_dns_secret", bce_http_dns_secret);
        setBaiduDict("bdns", "bce_http_dns_tag", bce_http_dns_tag);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableBceHttpDnsBackupIP(boolean bce_http_dns_backup_ip_enabled) {
        setBaiduDict("bdns", "bce_http_dns_backup_ip_enabled", bce_http_dns_backup_ip_enabled);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setHttpDnsStartDelay(int http_dns_start_delay_second) {
        setBaiduDict("bdns", "http_dns_start_delay", http_dns_start_delay_second);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setAppName(String value) {
        setBaiduDict("app", "app_name", value);
        mAppName = value;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setAppVersion(String value) {
        setBaiduDict("app", "app_version", value);
        mAppVersion = value;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableLiteLogInResponseHeader(boolean value) {
        setBaiduDict("log", "lite_log_in_response_header", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl enableTotalLogInResponseHeader(boolean value) {
        setBaiduDict("log", "total_log_in_response_header", value);
        return this;
    }

    /**
     * Replaces any earlier bdns/final_app_hosts value instead of appending to it.
     */
    @Override
    public CronetEngineBuilderImpl addBdnsBackupHosts(String hosts) {
        setBaiduDict("bdns", "final_app_hosts", hosts);
        mBdnsBackupHosts = hosts;
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setBdnsBackupHostsDelayTime(int value) {
        setBaiduDict("bdns", "final_app_hosts_timeout", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setLocalDnsTimeout(int value) {
        setBaiduDict("bdns", "local_dns_timeout", value);
        return this;
    }

    /**
     * The "proxy" category exists only after one of these three setters has run.
     */
    @Override
    public CronetEngineBuilderImpl setProxyServer(String value) {
        setBaiduDict("proxy", "custom_proxy_server", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setBypassHosts(String value) {
        setBaiduDict("proxy", "bypass_hosts", value);
        return this;
    }

    @Override
    public CronetEngineBuilderImpl setTunnelRequestExpansion(String value) {
        setBaiduDict("proxy", "tunnel_request_expansion", value);
        return this;
    }

    /**
     * The last call wins; the text is not validated here, so malformed JSON only surfaces wherever
     * getBaiduConfiguration is consumed.
     */
    @Override
    public CronetEngineBuilderImpl applyBaiduConfiguration(final String jsonString) {
        mBaiduConfiguration = jsonString;
        return this;
    }

    String getBaiduConfiguration() {
        return mBaiduConfiguration;
    }

    /**
     * Serializes the dictionary at the moment of the call; setters invoked afterwards are not
     * reflected in a string already returned.
     */
    String getBaiduDict() {
        return baiduDict.toString();
    }

}
