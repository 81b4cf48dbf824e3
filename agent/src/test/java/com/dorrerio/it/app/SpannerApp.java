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
 * Spanner work in a flowpath (orders is a generic entry point in it.properties): a query, a read, a write, a write that
 * fails, then a JDBC query.
 */
public class SpannerApp {
  public String orders(DatabaseClient client, Connection db) throws SQLException {
    int rows = 0;
    try (ResultSet rs = client.singleUse().executeQuery(Statement.of("SELECT id FROM Orders"))) {
      while (rs.next())
        rows++;
    }
    try (ResultSet rs = client.singleUse().read("Orders", KeySet.all(), Collections.singletonList("id"))) {
      while (rs.next())
        rows++;
    }
    client.write(Collections.singletonList(Mutation.newInsertBuilder("Orders").set("id").to(1).build()));
    String written;
    try {
      client.write(Collections.singletonList(Mutation.newInsertBuilder("Missing").set("id").to(2).build()));
      written = "both written";
    } catch (SpannerException e) {
      written = e.getErrorCode().toString();
    }
    try (java.sql.Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT 'after spanner'")) {
      rs.next();
      return rows + " rows, " + written + ", " + rs.getString(1);
    }
  }
}
