/*
 * Captures HTTP request and response bodies as records of the current flowpath. The injected
 * server code first calls a check method (is a flowpath running with capture on, is the content
 * type captured) and then a capture method with the bytes or characters read or written. Request
 * capture keeps a running count on the flowpath, so the limit covers all reads of one request.
 * Each response record is instead cut to the limit on its own.
 */
package com.dorrerio.ndutils;

import java.nio.charset.StandardCharsets;

/**
 * Request and response bodies that Tomcat, Jetty and Undertow read and write, as REQUEST_BODY and RESPONSE_BODY records
 * of the flowpath, when "captureRequestBody"/"captureResponseBody" are on and the content type is one of
 * "captureContentTypes" (prefixes); "bodyCaptureLimit" keeps the first bytes of each request's body and the first
 * characters of each response body record.
 */
public class ReqResBodyProcessor {

  static boolean isCapturedType(String contentType) {
    if (contentType == null)
      return false;
    // Matching is by prefix, so "application/json; charset=UTF-8" is captured under the default
    // list. A null type is never captured.
    for (String type : NDSettings.getList("captureContentTypes", "application/json", "application/xml"))
      if (contentType.startsWith(type))
        return true;
    return false;
  }

  static void record(String kind, String body) {
    int limit = NDSettings.getInt("bodyCaptureLimit", 4096);
    // Only the first limit characters are kept: a 5000-character body with limit 4096 keeps 4096.
    NDSys.writeRecord(kind, body.length() > limit ? body.substring(0, limit) : body);
  }

  public static boolean checkForRequestBodyCapturing() {
    return NDTransactionManager.get() != null && NDSettings.getBool("captureRequestBody", false);
  }

  /**
   * The request's content type decides at the read, read once a flowpath from the request of Tomcat's InputBuffer or
   * Jetty's HttpInput (Undertow's entry sets it); a body of another type is not decoded, a captured one is kept up to the limit.
   */
  public static boolean checkRequestContentType(Object input) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // The type is looked up once per flowpath. A missing type is stored as "" so it is not looked
    // up again, and "" matches neither default prefix.
    if (fp.requestContentType == null) {
      // Tomcat's InputBuffer holds the request in coyoteRequest. When that field gives nothing,
      // the Jetty path through _channelState's base request is used.
      Object request = NDHelper.getField(input, "coyoteRequest");
      if (request == null)
        request = NDHelper.invoke(NDHelper.getField(input, "_channelState"), "getBaseRequest");
      String type = (String) NDHelper.invoke(request, "getContentType");
      fp.requestContentType = type == null ? "" : type;
    }
    return isCapturedType(fp.requestContentType);
  }

  /** The bytes that a read put into the buffer at its offset. */
  public static void captureReqBody(int length, byte[] buffer, int offset) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // kept is what remains of the limit after earlier reads. With limit 4096 and 4000 bytes
    // already captured, a 500-byte read keeps 96, and every later read keeps nothing.
    int kept = Math.min(length, NDSettings.getInt("bodyCaptureLimit", 4096) - fp.requestBodyCaptured);
    if (kept <= 0)
      return;
    fp.requestBodyCaptured += kept;
    NDSys.writeRecord("REQUEST_BODY", new String(buffer, offset, kept, StandardCharsets.UTF_8));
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
    // Bytes are decoded as UTF-8, and an empty write records nothing.
    if (length > 0)
      record("RESPONSE_BODY", new String(buffer, offset, length, StandardCharsets.UTF_8));
  }

  public static void captureResBody(char[] buffer, int offset, int length) {
    // Characters need no decoding. A zero length records nothing.
    if (length > 0)
      record("RESPONSE_BODY", new String(buffer, offset, length));
  }

  public static void captureResBody(String body) {
    if (body != null)
      record("RESPONSE_BODY", body);
  }
}
