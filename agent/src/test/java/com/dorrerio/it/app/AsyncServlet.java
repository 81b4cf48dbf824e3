/*
 * Servlet for tests of asynchronous request handling. doGet either ends an async dispatch, answers
 * synchronously when async is refused, or starts async mode and finishes from a new thread by
 * writing or dispatching. doPost echoes the body inline or, for /late, from a new thread after
 * startAsync, both through echo.
 */
package com.dorrerio.it.app;

import java.io.IOException;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers from another thread through servlet async processing, or dispatches the request back to itself (/dispatch);
 * without async support it answers at once. Echoes a posted body, read on another thread after startAsync for /late.
 */
public class AsyncServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // A request sent back by ctx.dispatch() enters doGet again; this branch ends it, so the cycle
    // runs only once.
    if (req.getDispatcherType() == DispatcherType.ASYNC) {
      resp.getWriter().write("dispatched");
      return;
    }
    AsyncContext ctx;
    try {
      ctx = req.startAsync();
    } catch (IllegalStateException e) {
      resp.getWriter().write("sync fallback");
      return;
    }
    // Read on the request thread, before the request is handed to the new thread.
    boolean dispatch = req.getRequestURI().endsWith("/dispatch");
    new Thread(() -> {
      try {
        Thread.sleep(100);
        if (dispatch) {
          // No complete after dispatch: the servlet spec ends the request when the dispatched
          // doGet returns.
          ctx.dispatch();
          return;
        }
        ctx.getResponse().setContentType("text/plain");
        ctx.getResponse().getWriter().write("late");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      ctx.complete();
    }).start();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (req.getRequestURI().endsWith("/late")) { // the body is read on another thread after startAsync
      AsyncContext ctx = req.startAsync();
      new Thread(() -> {
        try {
          echo(ctx.getRequest(), ctx.getResponse());
        } catch (IOException e) {
          throw new java.io.UncheckedIOException(e);
        }
        ctx.complete();
      }).start();
      return;
    }
    echo(req, resp);
  }

  static void echo(ServletRequest req, ServletResponse resp) throws IOException {
    byte[] reply = java.util.Arrays.copyOf("echo ".getBytes("UTF-8"), 256); // the body is read in after the prefix
    // Reads into the array after the five-byte prefix, at most 251 bytes, and writes prefix plus
    // the bytes read.
    int n = req.getInputStream().read(reply, 5, reply.length - 5);
    resp.setContentType("text/plain");
    resp.getOutputStream().write(reply, 0, 5 + n);
  }
}
