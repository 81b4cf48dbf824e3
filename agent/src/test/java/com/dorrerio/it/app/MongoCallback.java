package com.dorrerio.it.app;

import com.mongodb.async.SingleResultCallback;
import java.util.concurrent.CompletableFuture;
import org.bson.Document;

/** An application's callback of the Mongo async driver: keeps the result, throws on a failure. */
public class MongoCallback implements SingleResultCallback<Document> {
  public final CompletableFuture<Document> done = new CompletableFuture<Document>();

  @Override
  public void onResult(Document result, Throwable t) {
    // Completes first, with a null result on a failure, so a waiter is released even though this
    // callback then throws.
    done.complete(result);
    if (t != null)
      throw new IllegalStateException(t);
  }
}
