package com.dorrerio.it.app;

import com.mongodb.async.SingleResultCallback;
import org.bson.Document;

/** An application's callback of the Mongo async driver. */
public class MongoCallback implements SingleResultCallback<Document> {
  public Document result;

  @Override
  public void onResult(Document result, Throwable t) {
    if (t != null)
      throw new IllegalStateException(t);
    this.result = result;
  }
}
