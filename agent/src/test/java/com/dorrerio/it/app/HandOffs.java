/*
 * Test application that hands calls of child to other threads, one way per step; child returns its
 * argument with the current thread's name, so results and records show where each ran. run waits
 * for every hand-off before the next, so they happen in order. pool has one thread, shared by run,
 * inline and the tests.
 */
package com.dorrerio.it.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Hands work to other threads in every way the thread adapters follow; run is a generic entry point in it.properties. */
public class HandOffs {
  /** An executor of the application's own. */
  public static class OwnExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
      // A new thread per task, named own-executor.
      new Thread(task, "own-executor").start();
    }
  }

  /** An executor that runs the task in the caller's thread, as gRPC's direct executor does. */
  public static class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
      // Runs in the caller's thread, so no thread hand-off takes place.
      task.run();
    }
  }

  /** In a pool thread that runs this flowpath: hands a task to the direct executor, then goes on. */
  public String inline() throws Exception {
    // Both child calls run in the single pool thread: the inline one first through DirectExecutor,
    // then the one whose result is returned.
    return pool.submit(() -> {
      new DirectExecutor().execute(() -> child("inline"));
      return child("after inline");
    }).get(10, TimeUnit.SECONDS);
  }

  public final ExecutorService pool = Executors.newFixedThreadPool(1);

  public void run() throws Exception {
    Thread thread = new Thread(() -> child("thread"), "plain-thread");
    thread.start();
    thread.join();
    CompletableFuture<Void> done = new CompletableFuture<Void>();
    pool.execute(() -> {
      child("execute");
      done.complete(null);
    });
    // execute gives no future, so done is completed inside the task to let run wait.
    done.get(10, TimeUnit.SECONDS);
    pool.submit(() -> child("submit")).get(10, TimeUnit.SECONDS);
    pool.submit(new Steps()).get(10, TimeUnit.SECONDS);
    ExecutorService single = Executors.newSingleThreadExecutor(); // a delegating executor in front of a pool
    single.submit(new Task()).get(10, TimeUnit.SECONDS);
    single.shutdown();
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    scheduler.schedule(() -> child("scheduled"), 10, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS);
    scheduler.shutdown();
    ForkJoinPool forkJoin = new ForkJoinPool(2);
    CompletableFuture.supplyAsync(() -> child("forkjoin"), forkJoin).get(10, TimeUnit.SECONDS);
    forkJoin.shutdown();
    CompletableFuture<String> own = new CompletableFuture<String>();
    // own is completed on the new thread with child's result.
    new OwnExecutor().execute(() -> own.complete(child("own")));
    own.get(10, TimeUnit.SECONDS);
    // Both block until child has run on the library's scheduler thread.
    reactor.core.publisher.Mono.fromCallable(() -> child("reactor")).subscribeOn(reactor.core.scheduler.Schedulers.parallel()).block();
    rx.Observable.fromCallable(() -> child("rx")).subscribeOn(rx.schedulers.Schedulers.computation()).toBlocking().single();
  }

  /** A task of the application's own (runnableClasses): its run prepares in a method of its own first. */
  public class Steps implements Runnable {
    /**
     * Steps is an inner class, so child runs on the HandOffs instance that created it.
     */
    public void run() {
      prerun();
      child("steps");
    }

    void prerun() {
    }
  }

  public class Task implements java.util.concurrent.Callable<String> {
    public String call() {
      return child("single");
    }
  }

  public String child(String kind) {
    return kind + " in " + Thread.currentThread().getName();
  }
}
