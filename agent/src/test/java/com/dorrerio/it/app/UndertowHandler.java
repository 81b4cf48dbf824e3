package com.dorrerio.it.app;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

/** A plain Undertow handler: /worker is dispatched to a worker thread; answer is profiled in it.properties. */
public class UndertowHandler implements HttpHandler {
  @Override
  public void handleRequest(HttpServerExchange exchange) {
    // The dispatched call runs off the IO thread, so it skips this branch and answers.
    if (exchange.getRequestPath().equals("/worker") && exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }
    // 203, so a test can tell this handler's answer from a default one.
    exchange.setStatusCode(203);
    exchange.getResponseSender().send(answer(exchange.getRequestPath()));
  }

  public String answer(String path) {
    return "answered " + path;
  }
}
