package com.dorrerio.it.app;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet whose doGet it.properties makes an entry point; /fail throws, /list?sort=bad fails in a method it calls, /retry catches its own throw. */
public class TestServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Throwing here means neither the 201 status nor the headers below are set.
    if (req.getRequestURI().endsWith("/fail"))
      throw new ServletException("failed on purpose");
    // Any sort other than "asc", such as "bad", makes sortOrder throw out of doGet.
    if (req.getRequestURI().endsWith("/list"))
      resp.setHeader("X-Sort", sortOrder(req.getParameter("sort")));
    if (req.getRequestURI().endsWith("/retry"))
      try {
        // Thrown and caught inside doGet, so the request still ends with 201.
        throw new IllegalStateException("retried");
      } catch (IllegalStateException e) {
        resp.setHeader("X-Retried", e.getMessage());
      }
    resp.setStatus(201);
    resp.setHeader("X-App", "yes");
  }

  String sortOrder(String sort) {
    if (!sort.equals("asc"))
      throw new IllegalArgumentException("no sort order " + sort);
    return sort;
  }
}
