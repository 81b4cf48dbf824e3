/*
 * Makes calls that throw, and prints for each either name=result or name=exception simple name.
 * The calls are starting a thread a second time, handing work to a pool that is shut down, and
 * running SQL on the local PostgreSQL at port 55432.
 */
package com.dorrerio.it.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Calls that throw into the application: prints what each gave, the same with the agent as without. */
public class PassOn {
  interface Call {
    Object run() throws Exception;
  }

  /**
   * Catches only Exception, so an Error ends main.
   */
  static void print(String name, Call call) {
    try {
      System.out.println(name + "=" + call.run());
    } catch (Exception e) {
      System.out.println(name + "=" + e.getClass().getSimpleName());
    }
  }

  public static void main(String[] args) throws Exception {
    // The thread is started and joined here so that the second start below runs on a thread that
    // was already started.
    Thread thread = new Thread(() -> {});
    thread.start();
    thread.join();
    print("start", () -> {
      thread.start();
      return "started";
    });
    ExecutorService pool = Executors.newFixedThreadPool(1);
    // Shut down before any task is given, so both execute and submit meet a pool that no longer
    // accepts work.
    pool.shutdown();
    print("execute", () -> {
      pool.execute(() -> {});
      return "executed";
    });
    print("submit", () -> pool.submit(() -> {}));
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:55432/postgres", "postgres", "");
        Statement s = c.createStatement()) {
      print("query", () -> s.executeQuery("SELECT * FROM nd_absent"));
      print("update", () -> s.executeUpdate("DELETE FROM nd_absent"));
    }
  }
}
