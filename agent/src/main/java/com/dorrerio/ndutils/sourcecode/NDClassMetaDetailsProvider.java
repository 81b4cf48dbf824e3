package com.dorrerio.ndutils.sourcecode;

import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class meta-data requests: "classMetaDataRequests=a.b.C[|method prefix],..." (no prefix: all methods).
 * The answer is one CLASS_META record per field and method, written when the class is instrumented.
 */
public class NDClassMetaDetailsProvider {

  public static Map<String, String> pendingMetaDataReq = new ConcurrentHashMap<String, String>();

  public static void init() {
    for (String req : NDSettings.getList("classMetaDataRequests")) {
      String[] parts = req.split("\\|");
      pendingMetaDataReq.put(parts[0], parts.length > 1 ? parts[0] + "." + parts[1] : "");
    }
  }

  public static void sendMetaDataResp(String cls, ClassMetaDetails details) {
    if (pendingMetaDataReq.remove(cls) == null)
      return;
    for (VariableDetails field : details.classFields)
      NDSys.writeRecord("CLASS_META", cls, "field", field.toString());
    for (MethodMetaDetails method : details.methods)
      NDSys.writeRecord("CLASS_META", cls, "method", method.toString());
  }
}
