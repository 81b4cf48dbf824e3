package com.dorrerio.it.app;

import play.mvc.Result;

/** Play controller actions: item is a configured entry point, other is found by auto-detection, boom fails in a call it makes. */
public class PlayShop {
  public Result item() {
    return new Result(202);
  }

  public Result other() {
    return new Result(200);
  }

  public Result boom() {
    return new Result(Integer.parseInt("boom"));
  }
}
