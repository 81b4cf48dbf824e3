package com.dorrerio.it.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Database work in a flowpath (order is a generic entry point in it.properties). */
public class DbApp {
  public void order(Connection c) throws SQLException {
    try (PreparedStatement p = c.prepareStatement("INSERT INTO nd_order VALUES (?, ?)")) {
      p.setInt(1, 1);
      p.setString(2, "first");
      // Two rows go in by single updates, then two in one batch. That is four rows from three
      // executions.
      p.executeUpdate();
      p.setInt(1, 2);
      p.setString(2, "second");
      p.executeUpdate();
      p.setInt(1, 3);
      p.setString(2, "third");
      p.addBatch();
      p.setInt(1, 4);
      p.setString(2, "fourth");
      p.addBatch();
      p.executeBatch();
    }
  }
}
