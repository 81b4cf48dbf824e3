package com.dorrerio.it.app;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Echoes a posted JSON body as JSON, or answers with HTML when the query says html. */
public class JsonServlet extends HttpServlet {
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    byte[] body = new byte[1024];
    // A single read of at most 1024 bytes: a longer body is cut off, and the echo is valid JSON
    // only if the bytes read are.
    int n = req.getInputStream().read(body);
    boolean html = "html".equals(req.getQueryString());
    resp.setContentType(html ? "text/html" : "application/json");
    resp.getWriter().write(html ? "<p>page</p>" : "{\"echo\":" + new String(body, 0, n, "UTF-8") + "}");
  }
}
