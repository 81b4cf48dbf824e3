package com.dorrerio.ndutils;

import java.nio.charset.StandardCharsets;

/**
 * Request and response bodies that Tomcat, Jetty and Undertow read and write, as REQUEST_BODY and RESPONSE_BODY records
 * of the flowpath, when "captureRequestBody"/"captureResponseBody" are on and the content type is one of
 * "captureContentTypes" (prefixes); at most "bodyCaptureLimit" characters a record.
 */
public class ReqResBodyProcessor {

  static boolean isCapturedType(String contentType) {
    if (contentType == null)
      return false;
    for (String type : NDSettings.getList("captureContentTypes", "application/json", "application/xml"))
      if (contentType.startsWith(type))
        return true;
    return false;
  }

  static void record(String kind, String body) {
    int limit = NDSettings.getInt("bodyCaptureLimit", 4096);
    NDSys.writeRecord(kind, body.length() > limit ? body.substring(0, limit) : body);
  }

  public static boolean checkForRequestBodyCapturing() {
    return NDTransactionManager.get() != null && NDSettings.getBool("captureRequestBody", false);
  }

  /** The request's content type, when the entry knew it; otherwise the request record at the service exit decides. */
  public static boolean checkRequestContentType() {
    String type = NDTransactionManager.get().requestContentType;
    return type == null || isCapturedType(type);
  }

  public static void captureReqBody(int length, byte[] buffer) {
    if (length <= 0)
      return;
    String body = new String(buffer, 0, length, StandardCharsets.UTF_8);
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (fp.requestContentType != null)
      record("REQUEST_BODY", body);
    else
      fp.pendingRequestBody = fp.pendingRequestBody == null ? body : fp.pendingRequestBody + body;
  }

  /** A servlet request's body, read before its content type was known, is recorded when that type is captured. */
  static void capturePendingReqBody(NDTransactionManager.Flowpath fp, Object request) {
    if (fp == null || fp.pendingRequestBody == null)
      return;
    if (isCapturedType((String) NDHelper.invoke(request, "getContentType")))
      record("REQUEST_BODY", fp.pendingRequestBody);
    fp.pendingRequestBody = null;
  }

  public static boolean checkForResponseBodyCapturing() {
    return NDTransactionManager.get() != null && NDSettings.getBool("captureResponseBody", false);
  }

  /** Tomcat's OutputBuffer: the content type of its coyote response. */
  public static boolean checkResponseContentType(Object outputBuffer) {
    return isCapturedType((String) NDHelper.invoke(NDHelper.getField(outputBuffer, "coyoteResponse"), "getContentType"));
  }

  /** Undertow's servlet writer or stream: the content type of the servlet response. */
  public static boolean checkResponseContentTypeJboss(Object out) {
    Object context = NDHelper.getField(out, "servletRequestContext");
    return isCapturedType((String) NDHelper.invoke(NDHelper.invoke(context, "getOriginalResponse"), "getContentType"));
  }

  /** Jetty's HttpOutput: the content type of its channel's response. */
  public static boolean getResponseContentTypeForJetty(Object httpOutput) {
    return isCapturedType((String) NDHelper.invoke(NDHelper.invoke(NDHelper.invoke(httpOutput, "getHttpChannel"), "getResponse"), "getContentType"));
  }

  public static void captureResBody(byte[] buffer, int offset, int length) {
    if (length > 0)
      record("RESPONSE_BODY", new String(buffer, offset, length, StandardCharsets.UTF_8));
  }

  public static void captureResBody(char[] buffer, int offset, int length) {
    if (length > 0)
      record("RESPONSE_BODY", new String(buffer, offset, length));
  }

  public static void captureResBody(String body) {
    if (body != null)
      record("RESPONSE_BODY", body);
  }
}
