package com.dorrerio.it.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import play.mvc.Result;

/**
 * Play controller actions: item is a configured entry point, other and later (async) are found by auto-detection, boom
 * fails in a call it makes.
 */
public class PlayShop {
  public Result item() {
    return new Result(202);
  }

  public Result other() {
    return new Result(200);
  }

  public CompletionStage<Result> later() {
    // Returns a stage that is already complete.
    return CompletableFuture.completedFuture(new Result(203));
  }

  public Result boom() {
    // parseInt throws NumberFormatException, so no Result is built.
    return new Result(Integer.parseInt("boom"));
  }
}
