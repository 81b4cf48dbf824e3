/*
 * Integration tests that drive real JDBC connections and a Spanner client, then read the agent's
 * record file through Records to check what was written. Each test does its database work first
 * and only afterwards looks up records by kind and text, or collects every record of one flowpath
 * found through its SERVICE_ENTRY record. Fields follow the layout Records reads: index 0 is the
 * kind, 1 the flowpath, and 3 onward the record's own fields. Each test that creates a table drops
 * it first, so a rerun starts from an empty table.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import com.dorrerio.it.app.DbApp;
import com.dorrerio.it.app.SpannerApp;
import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.DatabaseId;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import spanner.SpannerServiceStandIn;

/** JDBC callouts against PostgreSQL (pgjdbc) and MariaDB (MySQL Connector/J), started by .ci/databases. */
class DatabaseIT {

  /**
   * Only the exact name "postgresql" selects PostgreSQL; any other name, including "mysql", gets
   * the MariaDB URL.
   */
  static Connection connect(String db) throws SQLException {
    return db.equals("postgresql") ? DriverManager.getConnection("jdbc:postgresql://localhost:55432/postgres", "postgres", "")
        : DriverManager.getConnection("jdbc:mysql://127.0.0.1:53306/test", "root", "");
  }

  @ParameterizedTest
  @ValueSource(strings = {"postgresql", "mysql"})
  void statementsAreRecordedWithSqlBackendDurationAndParameters(String db) throws Exception {
    try (Connection c = connect(db)) {
      // The connection record must exist as soon as the connection is open, and its text holds
      // "jdbc:" plus the db name, which is the URL prefix for both drivers.
      assertFalse(Records.find("DB_CONNECTION", "jdbc:" + db).isEmpty());
      try (Statement s = c.createStatement()) {
        // Dropping the table first leaves the single inserted row as its only content, so the
        // SELECT below returns exactly "one".
        s.execute("DROP TABLE IF EXISTS nd_item");
        s.execute("CREATE TABLE nd_item (id INT, name VARCHAR(20))");
        assertEquals(1, s.executeUpdate("INSERT INTO nd_item VALUES (1, 'one')"));
      }
      try (PreparedStatement p = c.prepareStatement("SELECT name FROM nd_item WHERE id = ? AND name <> ?")) {
        p.setInt(1, 1);
        p.setString(2, "two");
        try (ResultSet rs = p.executeQuery()) {
          assertTrue(rs.next());
          assertEquals("one", rs.getString(1));
        }
      }
    }
    // The trailing '|' makes the SQL match as a whole field, and filtering on r[3] keeps only
    // records from this run's database, because both parameter runs write the same SQL text.
    List<String[]> insert = Records.find("DB_CALLOUT", "INSERT INTO nd_item VALUES (1, 'one')|");
    assertEquals(1, insert.stream().filter(r -> r[3].startsWith("jdbc:" + db)).count());
    // The '|' on both sides matches the statement as a complete field; r[6] is the status, OK for
    // a statement that succeeded.
    List<String[]> select = Records.find("DB_CALLOUT", "|SELECT name FROM nd_item WHERE id = ? AND name <> ?|");
    assertEquals(1, select.stream().filter(r -> r[3].startsWith("jdbc:" + db) && r[6].equals("OK")).count());
    // r[5] is the duration, taken from the first match, which may belong to either database; it
    // only has to parse and be non-negative.
    assertTrue(Long.parseLong(select.get(0)[5]) >= 0);
    // Parameter records hold the SQL, the 1-based index and the value, so "|2|two" checks the
    // string bound second and "|1|1" the int bound first.
    assertFalse(Records.find("SQL_PARAMETER", "name <> ?|2|two").isEmpty());
    assertFalse(Records.find("SQL_PARAMETER", "name <> ?|1|1").isEmpty());
  }

  @ParameterizedTest
  @ValueSource(strings = {"postgresql", "mysql"})
  void failingStatementIsRecordedWithItsErrorAndStillThrows(String db) throws Exception {
    try (Connection c = connect(db); Statement s = c.createStatement()) {
      // The table name includes the db name, so the two parameter runs leave distinct records and
      // each lookup below can expect exactly one.
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM nd_missing_" + db));
    }
    List<String[]> callout = Records.find("DB_CALLOUT", "nd_missing_" + db);
    assertEquals(1, callout.size());
    // r[6] is the callout's status; in the DB_ERROR record, r[5] is the error text, which must
    // mention SQL.
    assertEquals("ERROR", callout.get(0)[6]);
    List<String[]> failed = Records.find("DB_ERROR", "nd_missing_" + db);
    assertEquals(1, failed.size());
    assertTrue(failed.get(0)[5].contains("SQL"), failed.get(0)[5]);
  }

  @Test
  void preparedStatementTwiceAndABatchInAFlowpathGiveARecordAndTheParametersOfEachExecution() throws Exception {
    try (Connection c = connect("postgresql"); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS nd_order");
      s.execute("CREATE TABLE nd_order (id INT, name VARCHAR(20))");
      new DbApp().order(c);
    }
    // r[1] of DbApp.order's entry record is its flowpath id, and every later check reads only that
    // flowpath.
    String fp = Records.find("SERVICE_ENTRY", "DbApp.order").get(0)[1];
    List<String[]> records = Records.ofFlowpath(fp);
    // Each execution of the prepared INSERT, including the batch, must give its own DB_CALLOUT,
    // which makes three; r[4] is the SQL.
    assertEquals(3, records.stream().filter(r -> r[0].equals("DB_CALLOUT") && r[4].equals("INSERT INTO nd_order VALUES (?, ?)")).count());
    List<String> params = new java.util.ArrayList<String>();
    // Walks the flowpath in record order, keeping the value (r[5]) of each parameter at index 2
    // (r[4]) and turning each callout into a "|" marker, so parameters appear before the callout
    // of their execution.
    for (String[] r : records)
      if (r[0].equals("SQL_PARAMETER") && r[4].equals("2") || r[0].equals("DB_CALLOUT"))
        params.add(r[0].equals("DB_CALLOUT") ? "|" : r[5]);
    // Both batch rows, third and fourth, come before a single marker, so the batch is one callout
    // that carries the parameters of both rows.
    assertEquals(java.util.Arrays.asList("first", "|", "second", "|", "third", "fourth", "|"), params);
  }

  /** The real Spanner client against the stand-in of the Spanner service (stubs/spanner), in a flowpath. */
  @Test
  void spannerQueryReadAndWritesAreCalloutsAndAFailedWriteEndsAsFailedInItsOwnFlowpath() throws Exception {
    SpannerServiceStandIn service = new SpannerServiceStandIn("Orders");
    // The real client is pointed at the port that service.start() returns, through
    // setEmulatorHost.
    Spanner spanner = SpannerOptions.newBuilder().setProjectId("shop-project").setEmulatorHost("localhost:" + service.start()).build().getService();
    try (Connection c = connect("postgresql")) {
      DatabaseClient client = spanner.getDatabaseClient(DatabaseId.of("shop-project", "main", "orders"));
      // orders uses both the Spanner client and the JDBC connection, so its flowpath holds Spanner
      // and PostgreSQL callouts.
      assertEquals("0 rows, NOT_FOUND, after spanner", new SpannerApp().orders(client, c));
      assertEquals("NOT_FOUND", new SpannerApp().missing(client));
    } finally {
      // In the finally block the client and the service are released even when an assertion inside
      // the try fails.
      spanner.close();
      service.stop();
    }
    List<String> callouts = new java.util.ArrayList<String>();
    List<String[]> orders = Records.ofFlowpath(Records.find("SERVICE_ENTRY", "SpannerApp.orders").get(0)[1]);
    for (String[] r : orders)
      if (r[0].equals("DB_CALLOUT"))
        callouts.add(r[3].replace("projects/shop-project/instances/main/databases/orders", "spanner") + "|" + r[4] + "|" + r[6]);
    // The list follows the order of callouts in the flowpath, with the JDBC query after the
    // Spanner calls last.
    assertEquals(java.util.Arrays.asList("spanner|SELECT id FROM Orders|OK", "spanner|READ Orders|OK", "spanner|WRITE INSERT Orders|OK",
        "spanner|WRITE INSERT Missing|ERROR", "jdbc:postgresql://localhost:55432/postgres|SELECT 'after spanner'|OK"), callouts);
    // the failed write ends where its exception leaves the client, not after the pause that follows it
    assertTrue(orders.stream().anyMatch(r -> r[0].equals("DB_CALLOUT") && r[4].equals("WRITE INSERT Missing") && Long.parseLong(r[5]) < 300));
    // a failed write that is the last callout of its flowpath is closed in it
    List<String[]> missing = Records.ofFlowpath(Records.find("SERVICE_ENTRY", "SpannerApp.missing").get(0)[1]);
    // missing runs in its own flowpath, and its failed write must still be recorded there with
    // ERROR status.
    assertTrue(missing.stream().anyMatch(r -> r[0].equals("DB_CALLOUT") && r[4].equals("WRITE INSERT Missing") && r[6].equals("ERROR")));
  }
}
