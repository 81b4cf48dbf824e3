package com.dorrerio.ndutils.sourcecode;

import java.util.List;

/** A class's meta-data: its fields and methods. */
public class ClassMetaDetails {
  String fqc;
  public List<VariableDetails> classFields;
  public List<MethodMetaDetails> methods;

  public void setFqc(String fqc) {
    this.fqc = fqc;
  }
}
