/*
 * A gRPC server on a free local port that answers Spanner calls; session names and transaction ids
 * share one counter, and commits are checked only for the table each mutation names.
 */
package spanner;

import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.spanner.v1.BatchCreateSessionsRequest;
import com.google.spanner.v1.BatchCreateSessionsResponse;
import com.google.spanner.v1.BeginTransactionRequest;
import com.google.spanner.v1.CommitRequest;
import com.google.spanner.v1.CommitResponse;
import com.google.spanner.v1.CreateSessionRequest;
import com.google.spanner.v1.DeleteSessionRequest;
import com.google.spanner.v1.ExecuteSqlRequest;
import com.google.spanner.v1.Mutation;
import com.google.spanner.v1.PartialResultSet;
import com.google.spanner.v1.ReadRequest;
import com.google.spanner.v1.ResultSetMetadata;
import com.google.spanner.v1.Session;
import com.google.spanner.v1.SpannerGrpc;
import com.google.spanner.v1.StructType;
import com.google.spanner.v1.Transaction;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in of the Spanner service (tests only; no Spanner server or emulator runs here): a gRPC server on a free local
 * port that opens sessions and transactions, answers queries and reads with empty result sets, and commits mutations
 * of the tables it is given (others are NOT_FOUND). The real client reaches it through setEmulatorHost.
 */
public class SpannerServiceStandIn extends SpannerGrpc.SpannerImplBase {
  final List<String> tables;
  final AtomicLong ids = new AtomicLong();
  Server server;

  public SpannerServiceStandIn(String... tables) {
    this.tables = Arrays.asList(tables);
  }

  /** Starts the server; the port it listens on. */
  public int start() throws Exception {
    server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0)).addService(this).build().start();
    return server.getPort();
  }

  public void stop() {
    server.shutdownNow();
  }

  Session session(String database) {
    return Session.newBuilder().setName(database + "/sessions/s" + ids.incrementAndGet()).build();
  }

  static <T> void answer(StreamObserver<T> observer, T value) {
    observer.onNext(value);
    observer.onCompleted();
  }

  static PartialResultSet empty() {
    return PartialResultSet.newBuilder().setMetadata(ResultSetMetadata.newBuilder().setRowType(StructType.getDefaultInstance())).build();
  }

  @Override
  public void createSession(CreateSessionRequest request, StreamObserver<Session> observer) {
    answer(observer, session(request.getDatabase()));
  }

  @Override
  public void batchCreateSessions(BatchCreateSessionsRequest request, StreamObserver<BatchCreateSessionsResponse> observer) {
    BatchCreateSessionsResponse.Builder response = BatchCreateSessionsResponse.newBuilder();
    for (int i = 0; i < request.getSessionCount(); i++)
      response.addSession(session(request.getDatabase()));
    answer(observer, response.build());
  }

  @Override
  public void deleteSession(DeleteSessionRequest request, StreamObserver<Empty> observer) {
    // Sessions are not kept, so deleting one, or using a name never created, succeeds here, where
    // Spanner answers NOT_FOUND.
    answer(observer, Empty.getDefaultInstance());
  }

  /**
   * Any SQL gives an empty result with no columns here, unlike Spanner, which runs it.
   */
  @Override
  public void executeStreamingSql(ExecuteSqlRequest request, StreamObserver<PartialResultSet> observer) {
    answer(observer, empty());
  }

  @Override
  public void streamingRead(ReadRequest request, StreamObserver<PartialResultSet> observer) {
    answer(observer, empty());
  }

  @Override
  public void beginTransaction(BeginTransactionRequest request, StreamObserver<Transaction> observer) {
    answer(observer, Transaction.newBuilder().setId(com.google.protobuf.ByteString.copyFromUtf8("t" + ids.incrementAndGet())).build());
  }

  @Override
  public void commit(CommitRequest request, StreamObserver<CommitResponse> observer) {
    for (Mutation m : request.getMutationsList()) {
      String table = m.hasInsert() ? m.getInsert().getTable() : m.hasUpdate() ? m.getUpdate().getTable()
          : m.hasInsertOrUpdate() ? m.getInsertOrUpdate().getTable() : m.hasReplace() ? m.getReplace().getTable() : m.getDelete().getTable();
      if (!tables.contains(table)) {
        observer.onError(Status.NOT_FOUND.withDescription("Table not found: " + table).asRuntimeException());
        return;
      }
    }
    long now = System.currentTimeMillis();
    answer(observer, CommitResponse.newBuilder().setCommitTimestamp(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1000000)).build());
  }
}
