package com.dorrerio.it.app;

import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.KeySet;
import com.google.cloud.spanner.Mutation;
import com.google.cloud.spanner.ResultSet;
import com.google.cloud.spanner.SpannerException;
import com.google.cloud.spanner.Statement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Spanner work in a flowpath (orders and missing are generic entry points in it.properties): a query, a read, a write, a
 * write that fails, a pause, then a JDBC query; or only a write that fails.
 */
public class SpannerApp {
  public String orders(DatabaseClient client, Connection db) throws SQLException, InterruptedException {
    int rows = 0;
    // The query and the read both count the rows of Orders, so each row present is counted twice.
    try (ResultSet rs = client.singleUse().executeQuery(Statement.of("SELECT id FROM Orders"))) {
      while (rs.next())
        rows++;
    }
    try (ResultSet rs = client.singleUse().read("Orders", KeySet.all(), Collections.singletonList("id"))) {
      while (rs.next())
        rows++;
    }
    client.write(Collections.singletonList(Mutation.newInsertBuilder("Orders").set("id").to(1).build()));
    // Expected to fail, giving the error code's name in place of "written".
    String written = insert(client, "Missing", 2);
    // A pause between the failed write and the JDBC query.
    Thread.sleep(300);
    return rows + " rows, " + written + ", " + after(db, 3);
  }

  /** The JDBC query, made deeper in the stack than the write that failed. */
  static String after(Connection db, int depth) throws SQLException {
    // after(db, 3) recurses three times, so the query runs four frames below orders.
    if (depth > 0)
      return after(db, depth - 1);
    try (java.sql.Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT 'after spanner'")) {
      // The query selects one literal row, so the first row is read without checking next.
      rs.next();
      return rs.getString(1);
    }
  }

  /** A flowpath whose last callout is a write that fails. */
  public String missing(DatabaseClient client) {
    return insert(client, "Missing", 3);
  }

  static String insert(DatabaseClient client, String table, int id) {
    try {
      client.write(Collections.singletonList(Mutation.newInsertBuilder(table).set("id").to(id).build()));
      return "written";
    } catch (SpannerException e) {
      // Only a SpannerException becomes an error code; any other exception leaves the method.
      return e.getErrorCode().toString();
    }
  }
}
