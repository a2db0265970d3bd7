/*
 * Runs one asynchronous GET with callbacks on a single-thread executor while the test thread
 * blocks on a latch that either onSucceeded or onFailed releases. The body accumulates across
 * reads and is printed only on success. Without the url property the request goes to localhost.
 */
package com.baidu.turbonet.net;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, outside the default test run: fetches the URL given as -Durl=...,
 * prints the status, headers and body, resolves the URL's host and shuts the engine down.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void fetch() throws Exception {
        String url = System.getProperty("url", "http://localhost/");
        TurbonetEngine engine = new TurbonetEngine.Builder(RuntimeEnvironment.getApplication())
                .setUserAgent("TurboNetExample/1.0").build();
        System.out.println("Engine " + engine.getVersionString());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch done = new CountDownLatch(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        engine.newUrlRequestBuilder(url, new UrlRequest.Callback() {
            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String location) {
                System.out.println("Redirect to " + location);
                // Every redirect is followed, and each one is printed.
                request.followRedirect();
            }

            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
                System.out.println(info.getHttpStatusCode() + " " + info.getHttpStatusText());
                for (Map.Entry<String, String> header : info.getAllHeadersAsList()) {
                    System.out.println(header.getKey() + ": " + header.getValue());
                }
                // A heap buffer is used so that onReadCompleted can copy out of its backing array;
                // each read fills up to 16 KiB.
                request.read(ByteBuffer.allocate(16 * 1024));
            }

            @Override
            public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
                // After a read the position counts the bytes filled, so the array from arrayOffset
                // for position bytes holds exactly the new data; clear resets the buffer for the
                // next read.
                body.write(buffer.array(), buffer.arrayOffset(), buffer.position());
                buffer.clear();
                request.read(buffer);
            }

            @Override
            public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
                System.out.println();
                System.out.println(new String(body.toByteArray(), StandardCharsets.UTF_8));
                done.countDown();
            }

            @Override
            public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
                System.out.println("Failed: " + e.getMessage());
                done.countDown();
            }
        }, executor).build().start();
        // Waits with no time limit until one of the two end callbacks counts down.
        done.await();
        String host = URI.create(url).getHost();
        System.out.println(host + " resolves to " + engine.resolveHost(host, false, 3000));
        // The request has already finished here, so shutdown does not meet an active request,
        // which it would reject.
        engine.shutdown();
        executor.shutdown();
    }
}
