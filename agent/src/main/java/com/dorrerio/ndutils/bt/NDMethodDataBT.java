package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSys;

/**
 * Business-transaction rules: "btMethods=fqm[|argument position][|name],..." passes the method's argument at that
 * position (1 is the first) at entry, or else its return value, to the rules: the flowpath gets the business
 * transaction "name:value" (or the value alone); a throw is recorded as its failure.
 */
public class NDMethodDataBT {

  public static class NDMethodDataRuleBean {
    int argumentIdx;
    byte argumentType;
    int isMethodArgumentEnabled;
    String name;

    public int getArgumentIdx() {
      return argumentIdx;
    }

    public void setArgumentIdx(int argumentIdx) {
      this.argumentIdx = argumentIdx;
    }

    public byte getArgumentType() {
      return argumentType;
    }

    public int getIsMethodArgumentEnabled() {
      return isMethodArgumentEnabled;
    }
  }

  static final NDMethodDataRuleBean RETURN_VALUE_RULE = new NDMethodDataRuleBean();

  /** Reads one rule; the argument's slot (as for an instance method) and type come from the method descriptor. */
  public static NDMethodDataRuleBean parseRule(String rule) {
    String[] parts = rule.split("\\|");
    NDMethodDataRuleBean bean = new NDMethodDataRuleBean();
    boolean hasPosition = parts.length > 1 && parts[1].trim().matches("[0-9]+");
    bean.name = parts.length > (hasPosition ? 2 : 1) ? parts[hasPosition ? 2 : 1].trim() : null;
    int paren = parts[0].indexOf('(');
    if (!hasPosition || paren < 0)
      return bean;
    int position = Integer.parseInt(parts[1].trim());
    String desc = parts[0].substring(paren + 1);
    int slot = 1;
    for (int i = 1, p = 0; p < desc.length() && desc.charAt(p) != ')'; i++) {
      char c = desc.charAt(p);
      int end = p;
      while (desc.charAt(end) == '[')
        end++;
      if (desc.charAt(end) == 'L')
        end = desc.indexOf(';', end);
      if (i == position) {
        bean.argumentIdx = slot;
        bean.argumentType = (byte) (c == '[' || c == 'L' ? 0 : "?IJFDCBSZ".indexOf(c));
        bean.isMethodArgumentEnabled = 1;
        return bean;
      }
      slot += (c == 'J' || c == 'D') ? 2 : 1;
      p = end + 1;
    }
    return bean;
  }

  /** The rule for a method being instrumented; a copy, since the adapter shifts the slot of static methods. */
  public static NDMethodDataRuleBean checkIsMethodArgumentEnabled(String fqm) {
    NDMethodDataRuleBean rule = NDClassTypeConfig.getMethodBusinessTrxEntry(fqm);
    NDMethodDataRuleBean copy = new NDMethodDataRuleBean();
    if (rule != null) {
      copy.argumentIdx = rule.argumentIdx;
      copy.argumentType = rule.argumentType;
      copy.isMethodArgumentEnabled = rule.isMethodArgumentEnabled;
    }
    return copy;
  }

  static void record(String fqm, Object value) {
    NDMethodDataRuleBean rule = NDClassTypeConfig.getMethodBusinessTrxEntry(fqm);
    String bt = rule == null || rule.name == null ? String.valueOf(value) : rule.name + ":" + value;
    NDSys.writeRecord("BT", fqm, value, bt);
  }

  public static void BtMethodInvoked(Object value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(int value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(long value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(float value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(double value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(char value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(byte value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(short value, String fqm) {
    record(fqm, value);
  }

  public static void BtMethodInvoked(boolean value, String fqm) {
    record(fqm, value);
  }

  /** A void method's return. */
  public static void BtMethodInvoked(String fqm) {
    record(fqm, "");
  }

  public static void BtMethodInvoked(String fqm, Throwable t) {
    NDSys.writeRecord("BT_ERROR", fqm, t);
    NDSys.sneakyThrow(t);
  }
}
