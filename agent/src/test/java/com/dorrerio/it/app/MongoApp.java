package com.dorrerio.it.app;

import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.MongoCollection;
import com.mongodb.client.model.Filters;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.bson.Document;

/** Inserts and finds with the Mongo async driver and callbacks of its own; both methods are generic entry points in it.properties. */
public class MongoApp {
  /** The insert's callback: throws on a failure. */
  public static class Saved implements SingleResultCallback<Void> {
    final CompletableFuture<Void> done = new CompletableFuture<Void>();

    @Override
    public void onResult(Void result, Throwable t) {
      // Completing before the throw lets a caller waiting on done go on even when the insert
      // failed.
      done.complete(null);
      if (t != null)
        throw new IllegalStateException(t);
    }
  }

  /** The driver refuses the document at once, in this thread: the callback that throws runs inside this method. */
  public String saveInvalid(MongoCollection<Document> orders) {
    orders.insertOne(new Document("$bad", 1), new Saved());
    // Reached only if the callback's throw does not leave insertOne.
    return "went on";
  }

  public Document saveAndFind(MongoCollection<Document> orders, Document order) throws Exception {
    Saved saved = new Saved();
    orders.insertOne(order, saved);
    // The insert is waited for before the find, so the find can see the new document.
    saved.done.get(10, TimeUnit.SECONDS);
    MongoCallback found = new MongoCallback();
    // Looks the document up by the _id it carries after the insert.
    orders.find(Filters.eq("_id", order.get("_id"))).first(found);
    return found.done.get(10, TimeUnit.SECONDS);
  }
}
