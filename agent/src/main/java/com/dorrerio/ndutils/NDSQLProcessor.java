/*
 * Receives entry and exit calls from instrumented database driver code and turns them into records
 * through NDSys.writeRecord. A per-thread Call counts nesting depth, so only the outermost
 * statement execution on a thread produces a DB_CALLOUT. Backends are resolved from connection
 * URLs and cached in weak maps keyed by connection, and the thread's last backend stands in for
 * hooks that have no connection. Prepared SQL is remembered per statement object. XA steps,
 * connections and Cassandra prepares are written directly, outside the depth counter.
 */
package com.dorrerio.ndutils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Database callouts: one DB_CALLOUT record per outermost statement execution on a thread (backend, SQL, duration,
 * status); connections, XA steps and prepared statements' SQL are remembered or recorded as well.
 */
public class NDSQLProcessor {

  /**
   * XA ids run from -1 to -4. dumpXATransactionRecord turns an id into the step index -id - 1, so
   * -3 gives 2, which is XA COMMIT.
   */
  public static final long XA_TRANSACTION_START_QUERY_ID = -1;
  public static final long XA_TRANSACTION_END_QUERY_ID = -2;
  public static final long XA_TRANSACTION_COMMIT_QUERY_ID = -3;
  public static final long XA_TRANSACTION_ROLLBACK_QUERY_ID = -4;

  static class Call {
    int depth;
    long startNanos;
    String sql, backend;
    Throwable reported;
  }

  /**
   * One Call per thread, reused for every database call on that thread.
   */
  static final ThreadLocal<Call> call = new ThreadLocal<Call>() {
    protected Call initialValue() {
      return new Call();
    }
  };
  // the backend of the last connection that this thread used
  static final ThreadLocal<String> lastBackend = new ThreadLocal<String>();
  /**
   * Weak keys let statements and connections be collected while they are in the maps; the maps are
   * synchronized because hooks run on many threads.
   */
  static final Map<Object, String> sqlOfStatement = Collections.synchronizedMap(new WeakHashMap<Object, String>());
  static final Map<Object, String> backendOfConnection = Collections.synchronizedMap(new WeakHashMap<Object, String>());

  public static long getStartTime() {
    return System.currentTimeMillis();
  }

  /** The URL of a JDBC connection (or what else names the backend), read once per connection. */
  static String backendOf(Object connection) {
    // With no connection, the thread's last backend is returned and nothing is cached.
    if (connection == null)
      return lastBackend.get();
    String backend = backendOfConnection.get(connection);
    if (backend == null) {
      Object url = NDHelper.invoke(NDHelper.invoke(connection, "getMetaData"), "getURL");
      // When the metadata yields no URL, the connection's class name names the backend.
      backend = url == null ? connection.getClass().getName() : url.toString();
      backendOfConnection.put(connection, backend);
    }
    // Every lookup also sets the thread's fallback backend for later hooks that pass none.
    lastBackend.set(backend);
    return backend;
  }

  static void entry(long nanos, String sql, String backend) {
    Call c = call.get();
    // Only the outermost entry records the start time, SQL and backend; nested entries only raise
    // depth.
    if (c.depth++ == 0) {
      c.startNanos = nanos;
      c.sql = sql;
      c.backend = backend == null ? lastBackend.get() : backend;
    }
  }

  static void exit(String status) {
    Call c = call.get();
    // The depth > 0 test keeps an exit without an entry from going negative, and a record is
    // written only on the return to 0. Example: outer entry 0→1, inner entry 1→2, inner exit 2→1
    // writes nothing, outer exit 1→0 writes one record with the outer SQL.
    if (c.depth > 0 && --c.depth == 0)
      NDSys.writeRecord("DB_CALLOUT", c.backend, c.sql, NDSys.millis(c.startNanos), status);
  }

  // ---------------- prepared statements ----------------

  /** What prepareStatement/prepareCall returned: its SQL goes into the field ndPreparedQuery that DBAdapter adds, or a map. */
  public static void dumpPreparedSQLQuery(Object statement, String sql) {
    if (statement == null)
      return;
    // The map keeps the SQL for sqlOf even when the statement class has no ndPreparedQuery field.
    sqlOfStatement.put(statement, sql);
    // a statement class without the field: the map holds the SQL
    NDHelper.setField(statement, "ndPreparedQuery", sql);
    // Resolving the statement's connection now makes its backend the thread's last backend, which
    // the prepared entry hooks that pass no connection then use.
    backendOf(NDHelper.invoke(statement, "getConnection"));
  }

  static String sqlOf(Object statement) {
    return sqlOfStatement.get(statement);
  }

  public static void dumpPreparedDBCallOutRecord1Revised(long startTime, long nanos, String sql) {
    entry(nanos, sql, null);
  }

  public static void dumpPreparedDBCallOutRecordForEntry(long startTime, long nanos, String sql, java.sql.Connection connection) {
    entry(nanos, sql, backendOf(connection));
  }

  public static void dumpPreparedDBCallOutRecordForOracleRevised(long startTime, long nanos, String sql, java.sql.Connection connection) {
    entry(nanos, sql, backendOf(connection));
  }

  public static void dumpDelegatePreparedDBForEntry(long startTime, long nanos, String sql, java.sql.Connection connection) {
    entry(nanos, sql, backendOf(connection));
  }

  public static void dumpOpenJPADBCallRecordForEntry(long startTime, long nanos, String sql, Object connection) {
    entry(nanos, sql, backendOf(connection));
  }

  /** Postgres: the query of the statement, with its connection. */
  public static void handleQueryAtEntry(long startTime, long nanos, String sql, Object connection) {
    entry(nanos, sql, backendOf(connection));
  }

  public static void dumpPreparedDBCallOutRecordForExit() {
    exit("OK");
  }

  // ---------------- non-prepared statements ----------------

  public static void dumpNonPreparedSQLQueryEntry(long startTime, long nanos, String sql) {
    entry(nanos, sql, null);
  }

  public static void dumpNonPreparedDBCallOutRecordExit(String sql) {
    exit("OK");
  }

  // ---------------- failures ----------------

  /** The call threw: it ends as failed (a nested call that threw only leaves its level). */
  public static void exitOnBackendCallExceptionCase() {
    exit("ERROR");
  }

  /** One DB_ERROR record per exception, with the call's SQL; the exception goes on to the application. */
  public static void handleDBCallOutExceptionCase(Throwable t) {
    Call c = call.get();
    // An identity test, so the same exception passing up through several nested levels is reported
    // once. c.sql still holds the outermost call's SQL, because exit does not clear it.
    if (c.reported != t) {
      c.reported = t;
      NDSys.writeRecord("DB_ERROR", c.backend, c.sql, t.getClass().getName() + ": " + t.getMessage());
    }
    NDSys.<RuntimeException>sneakyThrow(t);
  }

  // ---------------- connections and XA ----------------

  public static void dumpConnectionDBCallOutRecord(java.sql.Connection connection, long startTime, long nanos) {
    Object c = connection;
    NDSys.writeRecord("DB_CONNECTION", backendOf(c), NDSys.millis(nanos));
  }

  public static void dumpXATransactionRecord(long startTime, long nanos, long queryId) {
    String[] steps = {"XA START", "XA END", "XA COMMIT", "XA ROLLBACK"};
    // Only ids -1 to -4 are valid; any other id falls outside steps and throws
    // ArrayIndexOutOfBoundsException.
    NDSys.writeRecord("DB_CALLOUT", lastBackend.get(), steps[(int) (-queryId - 1)], NDSys.millis(nanos), "OK");
  }

  // ---------------- Cassandra and Spanner ----------------

  public static void dumpPreparedSQLQueryForCassandra(Object session, String query) {
    NDSys.writeRecord("DB_PREPARE", lastBackend.get(), query);
  }

  public static void saveCassandraCalloutAddressInTL(Object host) {
    // Later Cassandra entries pass no backend, so they take this host address from lastBackend.
    lastBackend.set(String.valueOf(NDHelper.invoke(host, "getAddress")));
  }

  public static String getCassandraBatchQuery() {
    return "BATCH";
  }

  public static void dumpNonPreparedSQLQueryForCassandraEntry(long startTime, long nanos, String query) {
    entry(nanos, query, null);
  }

  public static void dumpDBCallOutRecordForCassandraExit(String query) {
    exit("OK");
  }

  public static void dumpSpannerDBCallOutRecordForEntry(long startTime, long nanos, String query) {
    // Spanner's backend comes from NDSysEx.spannerBackend, not from a connection.
    entry(nanos, query, NDSysEx.spannerBackend);
  }
}
