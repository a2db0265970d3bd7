package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// SKELETON: to be completed with the bidirectional stream issue.
public class CronetBidirectionalStream extends ExperimentalBidirectionalStream {
    CronetBidirectionalStream(CronetUrlRequestContext requestContext, String url, int priority,
            BidirectionalStream.Callback callback, Executor executor, String httpMethod,
            List<Map.Entry<String, String>> requestHeaders,
            boolean delayRequestHeadersUntilNextFlush, Collection<Object> requestAnnotations,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid) {}
}
