package com.dorrerio.it.app;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet whose doGet it.properties makes an entry point; /fail throws. */
public class TestServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if (req.getRequestURI().endsWith("/fail"))
      throw new ServletException("failed on purpose");
    resp.setStatus(201);
    resp.setHeader("X-App", "yes");
  }
}
