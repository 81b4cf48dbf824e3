/*
 * Runs 200 "SELECT 1" queries on one statement against the local PostgreSQL at port 55432, and
 * prints the number of them that threw IllegalStateException.
 */
package com.dorrerio.it.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Runs 200 queries on PostgreSQL and prints how many failed with an IllegalStateException. */
public class QueryLoop {
  public static void main(String[] args) throws Exception {
    int failed = 0;
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:55432/postgres", "postgres", "");
        Statement s = c.createStatement()) {
      for (int i = 0; i < 200; i++) {
        try {
          // Each result set is closed at once, so the loop keeps only one open at a time.
          s.executeQuery("SELECT 1").close();
        } catch (IllegalStateException e) {
          failed++;
        }
      }
    }
    System.out.println("failed=" + failed);
  }
}
