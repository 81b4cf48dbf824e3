/*
 * Holds one method's entry in a class's meta-data, filled in through its setters and turned into
 * text by toString.
 */
package com.dorrerio.ndutils.sourcecode;

import java.util.List;

/** A method of a class's meta-data: name, signature, line range, arguments and locals. */
public class MethodMetaDetails {
  String name, signature;
  int startLineNo, endLineNo;
  public List<VariableDetails> methodArgs;
  public List<VariableDetails> localVar;

  public void setName(String name) {
    this.name = name;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public void setStartLineNo(int startLineNo) {
    this.startLineNo = startLineNo;
  }

  public void setEndLineNo(int endLineNo) {
    this.endLineNo = endLineNo;
  }

  /**
   * NDClassMetaDetailsProvider writes this text as a CLASS_META method record; a list that was
   * never set prints as "null".
   */
  public String toString() {
    return name + signature + " lines " + startLineNo + "-" + endLineNo + " args " + methodArgs + " locals " + localVar;
  }
}
