/*
 * Wraps selected JDBC connection and statement methods and OkHttp callback methods while a class
 * is transformed. visit records the class name. visitMethod then builds a dotted class name plus
 * method name and descriptor for each method. When that string contains one of the listed
 * signatures, it registers the method with the instrument manager and routes its bytecode through
 * MethodProcessor. MethodProcessor passes every instruction through unchanged; it only records the
 * method's return kind in the shared methRetType field and widens the stack and local limits at
 * visitMaxs. Methods that do not match go to the next visitor untouched.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

@SuppressWarnings("ALL")
public class MethodCalloutAdapter extends ClassVisitor implements Opcodes {

  /**
   * Dotted class name used as the prefix of fqname; className keeps the slash form given by the
   * class reader.
   */
  private String class_name;
  private String fqname = ""; 
  private String className;
  private int sqlId; 
  
   // following variables are used for return type
  private int methRetType = RTYPE_OBJECT;
  private final static int RTYPE_OBJECT     = 0;
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL   = 1;
  private final static int RTYPE_LONG       = 2;
  private final static int RTYPE_FLOAT      = 3;
  private final static int RTYPE_DOUBLE     = 4;

  protected MethodCalloutAdapter ( int api , ClassVisitor cv){
    super(api , cv);
  }
  
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The header goes downstream first so the next visitor sees the class before any of its
    // methods.
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name; 
    class_name = name.replace('/', '.');
  }
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The downstream visitor is fetched first: a method that does not match returns it as is, and
    // a matching method's wrapper writes into it.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." +  name + desc;
    
    // Matching is a substring test on fqname, so the class is not checked; for example
    // "a.b.Job.execute()Z" matches "execute()Z" just as a JDBC statement class would.
    if(fqname.contains("createStatement()Ljava/sql/Statement;") || fqname.contains("createStatement(II)Ljava/sql/Statement;") ||
      fqname.contains("createStatement(III)Ljava/sql/Statement;") || fqname.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
      fqname.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") || fqname.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") ||
      fqname.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") || fqname.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") ||
      fqname.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") || fqname.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") ||
      fqname.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;") || fqname.contains("executeQuery()Ljava/sql/ResultSet;") ||
      fqname.contains("executeUpdate()I") || fqname.contains("execute()Z") || fqname.contains("executeBatch()[I") || 
      fqname.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;") || fqname.contains("execute(Ljava/lang/String;)Z") ||
      fqname.contains("execute(Ljava/lang/String;I)Z") || fqname.contains("execute(Ljava/lang/String;[I)Z") || 
      fqname.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z") || fqname.contains("executeUpdate(Ljava/lang/String;)I") ||
      fqname.contains("executeUpdate(Ljava/lang/String;I)I") || fqname.contains("executeUpdate(Ljava/lang/String;[I)I") ||
      fqname.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I")
      || fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V") 
      || fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V")
            
      )
    {
      
      // Registration happens on every matching visit, before the wrapper is built.
      NDInstrumentManager.addMethodInCurrentInstrMap(fqname);//Setting method in current instrument map
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
      
      if(NDSys.getBCITrace() > 1 )
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCConnectionAdapter.java | visitMethod | fqname is " + fqname);
    }
    return methodVisitor;
  }
  
  /**
   * Delegating wrapper that records the return kind and enlarges the frame limits; it injects no
   * instructions of its own.
   */
  private class MethodProcessor extends LocalVariablesSorter {

    private String fq_method_name;
    private String method_name;
    private String returnType;
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      this.fq_method_name = fqmname;
      setReturnTypeMethod(desc);
    }
    
    /**
     * Reads the character after ')' in the descriptor:
     * "(Ljava/lang/String;)Ljava/sql/PreparedStatement;" gives 'L' and RTYPE_OBJECT,
     * "executeBatch()[I" gives '[' and RTYPE_OBJECT, and "onResponse(...)V" gives 'V' and falls to
     * the default.
     */
    private void setReturnTypeMethod(String desc) {
      methRetType = RTYPE_OBJECT;
      try {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);

        switch (firstChar) 
        {
          case 'B':
          case 'C':
          case 'I':
          case 'S':

          case 'Z':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'J':
            methRetType = RTYPE_LONG;
            break;

          case 'F':
            methRetType = RTYPE_FLOAT;
            break;

          case 'D':
            methRetType = RTYPE_DOUBLE;
            break;

          case '[':
          case 'L':
            methRetType = RTYPE_OBJECT;
            break;
          
           // Covers 'V' and any other character, storing 5.
           default:
             methRetType = 5;
             break;
        }
      } catch (Exception e) {
        // On an exception the value set before the try, RTYPE_OBJECT, stays in place; the trace
        // prints only above log level 5.
        if(NDHelper.logLevel > 5)
          e.printStackTrace();
      } 
    }
    
    
    @Override
    public void visitCode() {
      super.visitCode();
    }
    
    @Override
    public void visitInsn(int opcode) {
      super.visitInsn(opcode);
    }
    
    @Override
    public void visitEnd() {
      mv.visitEnd();
    }
    
    /**
     * Adds eight operand-stack slots and two local slots as headroom on top of the incoming
     * limits.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      //Add 8 to allocate as per operand stack
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
    
  }
}
