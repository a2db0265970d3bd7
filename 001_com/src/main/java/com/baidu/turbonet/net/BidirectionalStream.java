package com.baidu.turbonet.net;

// SKELETON: to be completed with the bidirectional stream issue.
public abstract class BidirectionalStream {
    public abstract static class Callback {}
}
