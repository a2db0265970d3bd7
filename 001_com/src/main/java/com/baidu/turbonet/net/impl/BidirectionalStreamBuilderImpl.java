package com.baidu.turbonet.net.impl;

import com.baidu.turbonet.net.BidirectionalStream;
import com.baidu.turbonet.net.ExperimentalBidirectionalStream;

import java.util.concurrent.Executor;

// SKELETON: to be completed with the bidirectional stream issue.
public class BidirectionalStreamBuilderImpl extends ExperimentalBidirectionalStream.Builder {
    BidirectionalStreamBuilderImpl(String url, BidirectionalStream.Callback callback,
            Executor executor, CronetEngineBase cronetEngine) {}
}
