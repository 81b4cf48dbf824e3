/*
 * Stand-in for Play's play.mvc.Http (2.5 and older), for the Play test only: the members that PlayAdapter and
 * MethodAdapter inject calls to. No Play version served here has them all and runs beside the Akka 2.6 job
 * (2.7 lacks RequestHeader.getHeader(String), RequestHeader.headers(), Response.setCookie(String, String)).
 */
package play.mvc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Http {

  /** The request and response of the action that runs on this thread. */
  public static class Context {
    static final ThreadLocal<Context> current = new ThreadLocal<Context>();
    final Request request;
    final Response response = new Response();

    public Context(Request request) {
      this.request = request;
    }

    public static Context current() {
      Context context = current.get();
      if (context == null)
        throw new RuntimeException("There is no HTTP Context available from here.");
      return context;
    }

    public static void setCurrent(Context context) {
      current.set(context);
    }

    public Request request() {
      return request;
    }

    public Response response() {
      return response;
    }
  }

  public interface Request {
    String uri();

    String method();

    Map<String, String[]> queryString();

    Map<String, String[]> headers();

    String getHeader(String name);
  }

  /** A request from its method, URI (with query) and headers. */
  public static class RequestImpl implements Request {
    final String method, uri;
    final Map<String, String[]> headers = new HashMap<String, String[]>();

    public RequestImpl(String method, String uri, String... headerPairs) {
      this.method = method;
      this.uri = uri;
      for (int i = 0; i + 1 < headerPairs.length; i += 2)
        headers.put(headerPairs[i], new String[] {headerPairs[i + 1]});
    }

    public String uri() {
      return uri;
    }

    public String method() {
      return method;
    }

    public Map<String, String[]> queryString() {
      Map<String, String[]> query = new LinkedHashMap<String, String[]>();
      int q = uri.indexOf('?');
      if (q >= 0)
        for (String pair : uri.substring(q + 1).split("&"))
          query.put(pair.split("=")[0], new String[] {pair.contains("=") ? pair.split("=", 2)[1] : ""});
      return query;
    }

    public Map<String, String[]> headers() {
      return headers;
    }

    public String getHeader(String name) {
      String[] values = headers.get(name);
      return values == null ? null : values[0];
    }
  }

  public static class Response {
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setCookie(String name, String value) {
      headers.put("Set-Cookie", name + "=" + value);
    }

    public Map<String, String> getHeaders() {
      return headers;
    }
  }
}
