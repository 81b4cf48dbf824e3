/*
 * Starts an asynchronous OkHttp request and blocks the caller until one of the two callbacks
 * releases a one-count latch, or until ten seconds pass.
 */
package com.dorrerio.it.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** An asynchronous OkHttp call made in a flowpath (fetch is a generic entry point in it.properties); a failure goes on to OkHttp's thread. */
public class OkApp implements Callback {
  final CountDownLatch done = new CountDownLatch(1);

  public void fetch(OkHttpClient client, String url) throws InterruptedException {
    client.newCall(new Request.Builder().url(url).build()).enqueue(this);
    // The boolean from await is not checked, so a call that never completes just returns after the
    // timeout.
    done.await(10, TimeUnit.SECONDS);
  }

  @Override
  public void onResponse(Call call, Response response) {
    response.close();
    done.countDown();
  }

  @Override
  public void onFailure(Call call, IOException e) {
    // The latch is counted down before the throw so that fetch is released; the exception itself
    // then surfaces on the callback's thread.
    done.countDown();
    throw new UncheckedIOException(e);
  }
}
