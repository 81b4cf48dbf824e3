package com.dorrerio.ndutils;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

/** HTTP request and response records of service entries; request and response are reached by reflection. */
public class NDHttpCapture {

  /** The FP cookie goes out at entry (0) or at exit (1), as "fpCookie=entry|exit|off" says. */
  public static boolean checkConditionsForCookieSettingInResponse(int entryOrExit) {
    String mode = NDSettings.get("fpCookie", "entry");
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // a dispatched request's cookie went out with its first service call
    return fp != null && !fp.resumed && (entryOrExit == 0 ? "entry" : "exit").equals(mode);
  }

  public static boolean checkConditionsForCookieSettingInResponse(String uri) {
    return !"off".equals(NDSettings.get("fpCookie", "entry")) && NDTransactionManager.get() != null && uri != null;
  }

  /** Request of the flowpath: URI, query and headers; the correlation header names the parent flowpath. */
  public static void dumpHttpRequest(long startTime, String uri, String query, Object request) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (fp != null) {
      fp.name = uri;
      fp.parent = (String) NDHelper.invoke(request, "getHeader", NDHelper.headerName);
    }
    StringBuilder headers = new StringBuilder();
    Object names = NDHelper.invoke(request, "getHeaderNames");
    if (names instanceof Enumeration) {
      for (Enumeration<?> e = (Enumeration<?>) names; e.hasMoreElements();) {
        Object name = e.nextElement();
        headers.append(name).append('=').append(NDHelper.invoke(request, "getHeader", name)).append(';');
      }
    }
    NDSys.writeRecord("HTTP_REQUEST", NDHelper.invoke(request, "getMethod"), uri, query, fp == null ? "" : fp.parent, headers);
  }

  public static void dumpHttpResponseInNormalCase(Object response) {
    StringBuilder headers = new StringBuilder();
    Object names = NDHelper.invoke(response, "getHeaderNames");
    if (names instanceof Collection) {
      for (Object name : (Collection<?>) names)
        headers.append(name).append('=').append(NDHelper.invoke(response, "getHeader", name)).append(';');
    }
    NDSys.writeRecord("HTTP_RESPONSE", NDHelper.invoke(response, "getStatus"), headers);
  }

  /** End of an Undertow exchange: status and response headers. */
  public static void dumpHttpResponseForUndertow(Object exchange) {
    if (NDTransactionManager.get() != null)
      NDSys.writeRecord("HTTP_RESPONSE", NDHelper.invoke(exchange, "getStatusCode"), NDHelper.invoke(exchange, "getResponseHeaders"));
  }

  // ---------------- Play ----------------

  static final ThreadLocal<Integer> playStatus = new ThreadLocal<Integer>();

  /** Play's request headers: a map of names to String[] values. */
  public static void dumpHttpRequestForPlay(long startTime, String uri, String query, Map headers, String method) {
    NDSys.writeRecord("HTTP_REQUEST", method, uri, query, "", NDSys.processPlayMap(headers));
  }

  /** Status of the play.mvc.Result that the action returns; its response record follows. */
  public static void dumpHttpResponseStatusCodeForPlay(int status) {
    playStatus.set(status);
  }

  public static void dumpHttpResponseInNormalCaseForPlay(Map headers) {
    Integer status = playStatus.get();
    playStatus.remove();
    NDSys.writeRecord("HTTP_RESPONSE", status == null ? "" : status, headers);
  }

  public static void dumpHttpResponseInUnhandledExcCaseForPlay(Map headers) {
    NDSys.writeRecord("HTTP_RESPONSE", 500, headers);
  }
}
