/*
 * Rewrites JDBC driver, connection-pool, OpenJPA, Cassandra driver and Oracle XA classes as they
 * are loaded, so that their query methods report timing, SQL text and connection to the
 * NDSQLProcessor and NDSys helpers. As a ClassVisitor in an ASM chain, visit records the class
 * name and may add a public String field ndPreparedQuery. visitMethod then picks at most one inner
 * method visitor per method by matching the class name and the method's name plus descriptor. Each
 * inner visitor injects an entry call in visitCode and exit calls before returns in visitInsn, and
 * some also append a catch-all handler in visitMaxs that reports the failure and rethrows. The
 * outer fields mname, startTime and startTimeInNano are written while one method is visited and
 * read by that method's inner visitor, so they assume each method is fully visited before the next
 * visitMethod call.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;

public class DBAdapter extends ClassVisitor implements Opcodes {

  /**
   * Dotted class name such as org.postgresql.jdbc2.AbstractJdbc2Statement, used for the
   * NDClassTypeConfig lookups and the prefix tests.
   */
  private String class_name;
  /**
   * Internal slash-separated name, used as the owner of injected GETFIELD and INVOKEVIRTUAL
   * instructions that target the class being rewritten.
   */
  private String className;
  /**
   * Name plus descriptor of the method most recently passed to visitMethod, e.g. "setInt(II)V";
   * DBMethodProcessorForQueryParameter reads it in visitCode to pick its dump call.
   */
  private String mname = "";
  /**
   * Holds a local-variable slot index, not a time: each inner visitor's visitCode overwrites it
   * with a slot from newLocal and stores the NDSQLProcessor.getStartTime() value in that slot.
   */
  private int startTime;
  /**
   * Slot index of the local that holds System.nanoTime() taken at method entry; like startTime it
   * is shared by all inner visitors and reset for each method.
   */
  private int startTimeInNano;

  /**
   * Recomputed in every visit call, then used for the extra field, for routing constructors and
   * for the execute entry call.
   */
  private boolean isDB2Class = false;

  /**
   * Return-kind codes chosen by setReturnTypeMethod and read by addReturnStatementInFinally; a
   * void method gets RTYPE_OBJECT + 5, which matches none of these and falls to a plain RETURN.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  
  public DBAdapter(final int api, final ClassVisitor cv) {
    super(api, cv);
  }
    
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The header is passed on first because ClassVisitor requires visit before any visitField,
    // including the field added below.
    cv.visit(version, access, name, signature, superName, interfaces);

    // ASM hands over internal names like "org/postgresql/jdbc2/AbstractJdbc2Statement"; the dotted
    // copy is what the config lookups and prefix lists compare against.
    class_name = name.replace('/', '.');
    className = name;

    if(NDClassTypeConfig.isDB2PreparedClass(class_name)) {
      isDB2Class = true;
    } else {
      isDB2Class = false;
    }

    // Because && binds tighter than ||, the field is added when the class is a configured prepared
    // class outside the listed driver prefixes, or when it is the PostgreSQL
    // AbstractJdbc2Statement, the WebLogic PreparedStatement wrapper, or a DB2 prepared class,
    // whatever the configuration. The injected execute code that reads ndPreparedQuery with
    // GETFIELD depends on the field existing in those classes.
    if (NDClassTypeConfig.isDBPreparedClass(class_name)  && !class_name.startsWith("com.mysql.jdbc.PreparedStatement") && !class_name.startsWith("com.mysql.cj.jdbc.PreparedStatement") 
        && !class_name.startsWith("org.apache.openjpa.kernel") && !class_name.startsWith("oracle.jdbc") && !class_name.startsWith("com.microsoft.sqlserver.jdbc") 
        && !class_name.startsWith("com.ibm.ws.rsadapter.jdbc") &&
        !class_name.startsWith("weblogic.jdbc.common.internal.RmiDataSource") 
        && !class_name.startsWith("java.sql.DriverManager") && !class_name.startsWith("org.apache.commons.dbcp.BasicDataSource") &&
        !class_name.startsWith("com.datastax.driver.core") || class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement")
        || class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement") || isDB2Class) {

      // A public String field with no initial value, so each instance starts with null there until
      // something assigns it.
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, "ndPreparedQuery", "Ljava/lang/String;", null, null);
      // cv.visitField may return null when a later visitor drops the field, so visitEnd is called
      // only on a real visitor.
      if (fv != null) {
        fv.visitEnd();
      }
    }
  }    
  
  
    
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The next visitor's method visitor is fetched first; a matching branch wraps it, and when
    // none matches it is returned as is, so the method is copied unchanged.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    
    // mname joins name and descriptor, e.g.
    // "executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;", so the startsWith tests below match
    // on argument types as well as on the name; fqname puts the dotted class name in front.
    mname = name + desc;
    String fqname = class_name + "." + mname;
   
    //Modify dump for Cassandra -- Dump sql query when prepare async called
    if (mname.startsWith("prepareStatement") || mname.startsWith("prepareCall") || fqname.startsWith("org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate.query(") 
        ||fqname.startsWith("com.datastax.driver.core.SessionManager.prepareAsync(Ljava/lang/String;")) { // For prepared statements
      
        // Prepare-style methods are wrapped only when SQL query caching is on, the class is a
        // configured DB class and it is not one of the listed drivers. A prepare method that fails
        // this test stays unchanged and does not fall through to the later branches.
        if(NDSys.getSQLQueryCaching() > 0 && NDClassTypeConfig.isDBClass(class_name) && !class_name.startsWith("com.mysql.jdbc.PreparedStatement") && !class_name.startsWith("com.mysql.cj.jdbc.PreparedStatement") && !class_name.startsWith("org.apache.openjpa.kernel") 
         && !class_name.startsWith("oracle.jdbc") && !class_name.startsWith("com.microsoft.sqlserver.jdbc")              
         && !class_name.startsWith("com.ibm.ws.rsadapter.jdbc") &&
         !class_name.startsWith("weblogic.jdbc.common.internal.RmiDataSource") && !class_name.startsWith("java.sql.DriverManager") && !class_name.startsWith("org.apache.commons.dbcp.BasicDataSource")) {

         methodVisitor = new DBMethodProcessorForPreparedQueries(fqname, name, access, desc, methodVisitor);
       }
    } else if (   mname.startsWith("execute(Ljava/lang/String") // For non-prepared statements
               || fqname.startsWith("org.apache.openjpa.kernel.DelegatingQuery.execute")
               || mname.startsWith("executeQuery(Ljava/lang/String")
               || mname.startsWith("executeUpdate(Ljava/lang/String")         
               || mname.startsWith("executeQueryInternal(Ljava/lang/String")   
               || fqname.startsWith("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")
               || fqname.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host")
               || fqname.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")) {
        // These are methods that take the SQL or a Statement as their first argument, plus the
        // OpenJPA DelegatingQuery.execute overloads and the Cassandra host-query methods; the
        // first matching branch wins, so anything matched here does not reach the branches after
        // it.
        methodVisitor = new DBMethodProcessorForNonPreparedQueries(fqname, name, access, desc, methodVisitor);
    } else if ((mname.startsWith("execute()") && !fqname.startsWith("org.apache.openjpa.kernel.DelegatingQuery"))
             || mname.startsWith("executeQuery()") 
             || mname.startsWith("executeUpdate()")
             || mname.startsWith("executeQueryInternal(Ljava/lang/String")
             || mname.startsWith("executeBatch()") ) {

      // executeBatch() stays uninstrumented unless NDSys.enableExecuteBatch is set; the flag is
      // read when the class is transformed, so a later change does not affect classes already
      // rewritten.
      if (!NDSys.enableExecuteBatch && mname.startsWith("executeBatch()")) {
         return methodVisitor;
      }

        //This handling is for Prepared query made from native SQL method
      if ((NDClassTypeConfig.isDBPreparedClass(class_name) || NDClassTypeConfig.isMicrosoftPreparedClass(class_name) || isDB2Class
            || class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement") || class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatementWrapper") 
            || class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatement") || class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement") 
            || class_name.startsWith("com.ibm.ws.rsadapter.jdbc.WSJdbcPreparedStatement")
            || class_name.startsWith("org.apache.commons.dbcp.DelegatingPreparedStatement") 
            || NDClassTypeConfig.isMysqlPreparedClass(class_name)) && (!fqname.startsWith("weblogic.jdbc.common.internal.RmiDataSource")) && !fqname.startsWith("java.sql.DriverManager") && !fqname.startsWith("org.apache.commons.dbcp.BasicDataSource")) {
        // Parameterless executes go to the prepared-execute visitor only for the listed prepared
        // classes, and not for RmiDataSource, DriverManager or BasicDataSource, whose
        // getConnection methods have their own branch below.
        methodVisitor = new DBMethodProcessorForPreparedExecuteQueries(fqname, name, access, desc, methodVisitor);
      }
    } else if(fqname.startsWith("weblogic.jdbc.common.internal.RmiDataSource.getConnection()Ljava/sql/Connection;")
              || fqname.startsWith("java.sql.DriverManager.getConnection(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;")
              || fqname.startsWith("org.apache.commons.dbcp.BasicDataSource.getConnection()Ljava/sql/Connection;")) {
      // Connection factories: the wrapper reports each Connection that these getConnection methods
      // return.
      methodVisitor = new DBMethodProcessorForConnectionQueries(fqname, name, access, desc, methodVisitor);

    } else if(fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.start(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.end(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.commit(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.rollback(")) {
      // Oracle XA start, end, commit and rollback each produce a transaction record with their own
      // id constant.
      methodVisitor = new DBMethodProcessorForXATransaction(fqname, name, access, desc, methodVisitor);

    } else if (isDB2Class && mname.contains("<init>(")) {
      // Constructors of DB2 prepared classes report local slot 3 as the SQL at every return or
      // explicit throw.
      methodVisitor = new DBMethodProcessorForDB2(fqname, name, access, desc, methodVisitor);
    } else if (NDClassTypeConfig.isDBPreparedClass(class_name) && mname.matches("set(String\\(ILjava/lang/String;|Int\\(II|Long\\(IJ|Float\\(IF|Boolean\\(IZ|Date\\(ILjava/sql/Date;|Timestamp\\(ILjava/sql/Timestamp;|Double\\(ID)\\)V")) {
      methodVisitor = new DBMethodProcessorForQueryParameter(fqname, name, access, desc, methodVisitor);
    }

    return methodVisitor;
  }
    

  @Override
  public void visitEnd() { 
    cv.visitEnd();
  }
    

  
  // ************************* WORKING ON PREPARED QUERY ******************************************************
  private class DBMethodProcessorForPreparedQueries extends LocalVariablesSorter {

    /**
     * Dotted class name, then method name and descriptor, as built in visitMethod.
     */
    private String fq_method_name; // Fully Qualified Method Name

    public DBMethodProcessorForPreparedQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
       super(Opcodes.ASM5, access, desc, mv);
       fq_method_name = fqmname;
    }
    
    @Override
    public void visitCode() 
    {
      super.visitCode();
      // Dump for cassandra will be added in this method 
      if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager.prepareAsync(Ljava/lang/String;")) {
        // On Cassandra's SessionManager.prepareAsync(String...), the session object and the query
        // string are reported at entry, before any original code runs; the return-side dump below
        // excludes SessionManager methods.
        Label label = new Label();
        mv.visitLabel(label);
        mv.visitVarInsn(ALOAD, 0); // this - SessionManager Object
        // Slot 1 is the first argument of an instance method, here the query String.
        mv.visitVarInsn(ALOAD, 1); // sql Query
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQueryForCassandra", "(Ljava/lang/Object;Ljava/lang/String;)V");
      }
    }

    @Override
    public void visitInsn(int opcode) {

      // Before each object return, DUP copies the returned statement so that
      // dumpPreparedSQLQuery(Object, String) consumes the copy together with argument slot 1,
      // while the original stays on the stack for ARETURN. For prepareStatement(String) this
      // reports the new statement with its SQL text.
      if(opcode == ARETURN && !fq_method_name.startsWith("com.datastax.driver.core.SessionManager")) {
        Label label = new Label();
        mv.visitLabel(label);
        mv.visitInsn(DUP);  
        mv.visitVarInsn(ALOAD, 1); // sql Query
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQuery", "(Ljava/lang/Object;Ljava/lang/String;)V");
      }
      
      // Forwarded straight to mv; visitInsn carries no local index, so nothing needs remapping.
      mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // Adds headroom to the declared stack and local sizes for the injected pushes.
      super.visitMaxs(maxStack + 4, maxLocals + 1);
    }
  }



  /**
   * Wraps constructors of DB2 prepared classes only, as routed by visitMethod.
   */
  private class DBMethodProcessorForDB2 extends LocalVariablesSorter 
  {
    private String fq_method_name;

    public DBMethodProcessorForDB2(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
       super(Opcodes.ASM5, access, desc, mv);
       fq_method_name = fqmname;
    }
    
    @Override
    public void visitCode() 
    {
      super.visitCode();
    }

    @Override
    public void visitInsn(int opcode) 
    {
      // IRETURN through RETURN spans all six JVM return opcodes; adding ATHROW makes the dump run
      // before each return and each explicit throw in the constructor.
      if(opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {
        Label label = new Label();
        mv.visitLabel(label);
        mv.visitVarInsn(ALOAD, 0);
        // Local slot 3 is read as the SQL String, so this depends on the constructor holding its
        // query text in that slot.
        mv.visitVarInsn(ALOAD, 3); // sql Query
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQuery", "(Ljava/lang/Object;Ljava/lang/String;)V");
      }
      mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      super.visitMaxs(maxStack + 4, maxLocals + 1);
    }
  }
  //************************************************************************************************
  
  private class DBMethodProcessorForPreparedExecuteQueries extends LocalVariablesSorter implements Opcodes {
      /**
       * These four labels bound the injected catch-all: the try range runs from dTryBlockStart
       * (placed in visitCode) to dTryBlockEnd (placed in visitMaxs after the original body),
       * dhandler starts the handler, and dCatchBlockEnd is where the normal-path jump lands.
       */
      private final Label dTryBlockStart = new Label();
      private final Label dTryBlockEnd = new Label();
      private final Label dhandler = new Label();
      private final Label dCatchBlockEnd = new Label();
      /**
       * Field initialisers run after the LocalVariablesSorter constructor, so newLocal can
       * allocate here; the appended handler stores the caught Throwable in this slot.
       */
      private int throwableObj = newLocal(Type.LONG_TYPE);
      /**
       * Return kind of the rewritten method, used to build the fallback return after the handler.
       */
      private int methRetType = RTYPE_OBJECT;
   
      public DBMethodProcessorForPreparedExecuteQueries(String fqmname, String method_name, int access, String desc, 
               MethodVisitor mv) {
          super(Opcodes.ASM5, access, desc, mv);
      
          setReturnTypeMethod(desc);
      }
   
      /**
       * Reads the first character after ')' in the descriptor. For
       * "(Ljava/lang/String;)Ljava/sql/ResultSet;" the ')' is at index 19, so index 20 holds 'L'
       * and the result is RTYPE_OBJECT; "()I" gives RTYPE_INT_CHAR_BYTE_SHORT_BOOL; "()[I" from
       * executeBatch gives RTYPE_OBJECT.
       */
      private void setReturnTypeMethod(String desc) {
          methRetType = RTYPE_OBJECT;
       
          try {
              int rTypeStartIdx = desc.indexOf(')') + 1;
              char firstChar = desc.charAt(rTypeStartIdx);
           
              switch(firstChar) {
                  case '[':
                  case 'L':
                      methRetType = RTYPE_OBJECT;
                      break;
               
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
               
                  default:
                      // 'V' for void lands here; 5 matches no RTYPE constant, so
                      // addReturnStatementInFinally emits a bare RETURN.
                      methRetType = RTYPE_OBJECT + 5;
                      break;
              }
          } catch (Exception e) {
              // A descriptor with nothing after ')' makes charAt throw; the exception is
              // swallowed, printed only above log level 5, and methRetType stays RTYPE_OBJECT.
              if (NDHelper.logLevel > 5) {
                e.printStackTrace();
              }
          }
      }
   

    @Override
    public void visitCode() // Add at the beginning of method
    {
      super.visitCode();
      startTime = newLocal(Type.LONG_TYPE); // NOTE - Important - Add this statement before other, otherwise will get Verify Error 
      // The try range opens before the timing and entry-dump code, so a throwable from the
      // injected entry call is also caught by the appended handler.
      mv.visitLabel(dTryBlockStart);

      Label startLabel = new Label();
      mv.visitLabel(startLabel);
      // getStartTime is stored in the new local and then loaded again, which leaves it on the
      // operand stack as the first long argument of the entry dump built below.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
      mv.visitVarInsn(LSTORE, startTime);

      mv.visitVarInsn(LLOAD, startTime);


      startTimeInNano = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, startTimeInNano); //Para2

      // The nano time is likewise left on the stack as the second argument, so each branch below
      // only pushes the query String and, for most, the Connection: long, long, String, Connection
      // fill 6 stack slots.
      mv.visitVarInsn(LLOAD, startTimeInNano); //Para2
 
      // Each driver exposes its SQL differently: a read of the ndPreparedQuery field added in
      // visit, a driver getter such as getOriginalSql, getSql or getPreparedSql, or the SQL Server
      // field userSQL; the connection comes from the statement's getConnection. The class tests
      // run in order and the first match decides.
      if(class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement"))
      {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          // The connection is fetched through a call on the statement itself, so the entry dump
          // runs a driver method before the original body.
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/postgresql/jdbc2/AbstractJdbc2Statement", "getConnection", "()Ljava/sql/Connection;");  
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/sql/Connection;)V");        
      }
      else if(class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatementWrapper")){
  
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getOriginalSql", "()Ljava/lang/String;");  

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/jdbc/driver/OraclePreparedStatementWrapper", "getConnection", "()Ljava/sql/Connection;");  
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V"); 
      }
      else if(class_name.equalsIgnoreCase("oracle.jdbc.driver.OraclePreparedStatement")){
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getOriginalSql", "()Ljava/lang/String;");  

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/jdbc/driver/OraclePreparedStatement", "getConnection", "()Ljava/sql/Connection;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      }
      else if(class_name.startsWith("com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement")) {
        mv.visitVarInsn(ALOAD, 0);
        // The SQL is read straight from the driver's userSQL field, so this GETFIELD needs that
        // field on the class being rewritten.
        mv.visitFieldInsn(GETFIELD, className, "userSQL", "Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      } else if(class_name.equalsIgnoreCase("com.ibm.ws.rsadapter.jdbc.WSJdbcPreparedStatement")) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getSql", "()Ljava/lang/String;"); //SQL Query

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;"); //Connection
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      } 
      else if(class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement"))
      {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "weblogic/jdbc/wrapper/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");  
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      }

      else if(class_name.equalsIgnoreCase("com.mysql.jdbc.PreparedStatement")){
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPreparedSql", "()Ljava/lang/String;");//SQL Query

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/jdbc/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");//Connection
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V"); 
      }

      else if(class_name.equalsIgnoreCase("com.mysql.cj.jdbc.PreparedStatement")){
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPreparedSql", "()Ljava/lang/String;");//SQL Query

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/cj/jdbc/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      }
      else if(class_name.startsWith("org.apache.commons.dbcp.DelegatingPreparedStatement"))
      {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/dbcp/DelegatingPreparedStatement", "getConnection", "()Ljava/sql/Connection;");  
        // DBCP delegating statements use a separate entry helper with the same (long, long,
        // String, Connection) arguments.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDelegatePreparedDBForEntry", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      } else if(isDB2Class) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/sql/Connection;)V");
      }  
      else
      {
          // Any other routed class passes only the two times and the ndPreparedQuery field, with
          // no connection.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecord1Revised", "(JJLjava/lang/String;)V");
     }
    }


    @Override
    public void visitInsn(int opcode) 
    {
      if(opcode >= IRETURN && opcode <= RETURN) { // a throw may be caught in the method: the handler ends the call where it leaves
        // Each normal return first ends the recorded call; the value being returned stays under it
        // on the stack because the helper takes no arguments and returns nothing.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V"); 
      }
      super.visitInsn(opcode);
    }

    @Override
    public void visitEnd() {
        mv.visitEnd();
    }
   
    /**
     * Appended after the original body from visitMaxs: the end label closes the try range, the
     * GOTO jumps over the handler, and the handler stores the throwable, reports it and then
     * rethrows the same object.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) {
        mv.visitLabel(dTryBlockEnd);
        mv.visitJumpInsn(Opcodes.GOTO, dCatchBlockEnd);
        mv.visitLabel(dhandler);
        
        Label skipLabel = new Label();
        // The handler frame keeps the previous frame's locals and holds one Throwable on the
        // stack, which is what the JVM pushes on entering a handler.
        mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
        mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V"); // ends as failed whatever the mode; the mode decides the DB_ERROR
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
        // IFEQ branches when isEnableTrycatchMode returns false (0), going straight to the
        // rethrow.
        mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
        
        Label callLabel = new Label();
        mv.visitLabel(callLabel);
        
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
        
        mv.visitLabel(skipLabel);
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        // Rethrowing means the caller still receives the original exception after it has been
        // reported.
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitLabel(dCatchBlockEnd);
        
        // The GOTO above lands here, so a default return of the method's type follows
        // dCatchBlockEnd and the appended code ends in a terminating instruction.
        addReturnStatementInFinally(mv);        
    }
   
    /**
     * Emits a zero or null of the method's return kind and the matching return: methRetType 1
     * gives ICONST_0 then IRETURN, and 5 (void) gives RETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) {
        switch(methRetType) {
         case RTYPE_OBJECT:
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
            break;
              
         case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
            break;
         
         case RTYPE_LONG:
            mv.visitInsn(LCONST_0);
            mv.visitInsn(LRETURN);
            break;
         
         case RTYPE_FLOAT:
            mv.visitInsn(FCONST_0);
            mv.visitInsn(FRETURN);
            break;
         
         case RTYPE_DOUBLE:
            mv.visitInsn(DCONST_0);
            mv.visitInsn(DRETURN);
            break;
         
         default:
            mv.visitInsn(RETURN);
            break;
     }
  }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs is the last call for the method's code, so the handler appended here comes
        // after every original instruction; the Throwable catch type covers errors as well as
        // exceptions.
        super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
        
        // Raises the declared limits for the injected code; the entry call alone pushes two longs,
        // a String and a Connection, 6 stack slots.
        super.visitMaxs(maxStack + 16, maxLocals + 4);
    }
  }

  
  // *******************************************************************************

  // ************************** WORKING ON NON-PREPARED QUERY **********************************************************
  private class DBMethodProcessorForNonPreparedQueries extends LocalVariablesSorter {

    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    /**
     * Allocated during construction, before the newLocal calls in visitCode, so it takes this
     * visitor's first new slot; the appended handler stores the caught Throwable there.
     */
    private int throwableObj = newLocal(Type.LONG_TYPE);
    private int methRetType = RTYPE_OBJECT;

    /**
     * Selects the Cassandra, OpenJPA or plain-SQL injection in visitCode and visitInsn.
     */
    private String fq_method_name;

    public DBMethodProcessorForNonPreparedQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {

      super(Opcodes.ASM5, access, desc, mv);
      
      setReturnTypeMethod(desc); // Setting up flag for return value all instructions for the method because it will be use at while exiting method.
      fq_method_name = fqmname;
    }

    private void setReturnTypeMethod(String desc) {
        methRetType = RTYPE_OBJECT;
        
        try {
            // Format of desc:  '(Ljava/lang/StringBuffer;I)Ljava/sql/SQLException;'
            int rTypeStartIdx = desc.indexOf(')') + 1;
            char firstChar = desc.charAt(rTypeStartIdx);
            
            switch(firstChar) {
                case '[':
                case 'L':
                    methRetType = RTYPE_OBJECT;
                    break;
                    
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
                    
                default:
                    methRetType = RTYPE_OBJECT + 5;
                    break;
            }
        } catch (Exception e) {
            // On a malformed descriptor the kind stays RTYPE_OBJECT and the stack trace is printed
            // only above log level 5.
            if (NDHelper.logLevel > 5) {
              e.printStackTrace();
            }
        }
    }
    
    
    @Override
    public void visitCode() 
    {
      super.visitCode();

      startTime = newLocal(Type.LONG_TYPE); // NOTE - Important - Add this statement before other, otherwise will get Verify Error
      startTimeInNano = newLocal(Type.LONG_TYPE);

      // The nano time is taken before the try range opens, so the entry dumps below lie inside the
      // range but the nanoTime call does not.
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, startTimeInNano); //Para2
  
      Label startLabel = new Label();
      mv.visitLabel(startLabel);
      mv.visitLabel(dTryBlockStart);

      if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager")) { // Handling cassandra for ResultSet future
        // executeAsync leaves start time, nano time and one query String on the stack for a single
        // dump call. The String comes from a BoundStatement's PreparedStatement, from
        // getCassandraBatchQuery() for a BatchStatement, or from Statement.toString() otherwise,
        // and all three paths meet at endLabel.
        if (fq_method_name.equals("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")) {
          Label batchCheckLabel = new Label();
          Label endLabel = new Label();
          Label batchLabel = new Label();
          
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
          mv.visitVarInsn(LSTORE, startTime);
  
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          
          mv.visitVarInsn(ALOAD, 1); // SessionManager[this], Statement
          mv.visitTypeInsn(INSTANCEOF, "com/datastax/driver/core/BoundStatement");
          // IFEQ branches when INSTANCEOF yields 0, that is, when the Statement is not a
          // BoundStatement.
          mv.visitJumpInsn(IFEQ, batchLabel);
          
          mv.visitVarInsn(ALOAD, 1); // SessionManager[this], Statement
          mv.visitTypeInsn(CHECKCAST, "com/datastax/driver/core/BoundStatement");
          // Reads the BoundStatement's statement field directly, then asks that PreparedStatement
          // for its query string.
          mv.visitFieldInsn(GETFIELD, "com/datastax/driver/core/BoundStatement", "statement", "Lcom/datastax/driver/core/PreparedStatement;");
          mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/driver/core/PreparedStatement", "getQueryString", "()Ljava/lang/String;");  
          
          mv.visitJumpInsn(GOTO, endLabel);
          
          mv.visitLabel(batchLabel);
          mv.visitVarInsn(ALOAD, 1); // SessionManager[this], Statement
          mv.visitTypeInsn(INSTANCEOF, "com/datastax/driver/core/BatchStatement");
          mv.visitJumpInsn(IFEQ, batchCheckLabel);
          
          // For a batch the query text comes from NDSQLProcessor, not from the Statement object.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getCassandraBatchQuery", "()Ljava/lang/String;"); 
          
          mv.visitJumpInsn(GOTO, endLabel);

 
          mv.visitLabel(batchCheckLabel);
          mv.visitVarInsn(ALOAD, 1); // SessionManager[this], Statement
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/driver/core/Statement", "toString", "()Ljava/lang/String;");  

          mv.visitLabel(endLabel);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandraEntry", "(JJLjava/lang/String;)V");
        }
      } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host;)")) {  //Loop around hosts to get contact Point info
        // For the host-selection methods only the Host argument is handed over at entry; no timing
        // or entry dump is emitted, and visitInsn adds nothing at their returns.
        mv.visitVarInsn(ALOAD, 1); //Host Object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "saveCassandraCalloutAddressInTL", "(Ljava/lang/Object;)V");  
      } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")) {  //Loop around hosts to get contact Point info
        mv.visitVarInsn(ALOAD, 1); //Host Object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "saveCassandraCalloutAddressInTL", "(Ljava/lang/Object;)V");  
      } else if (fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute(Ljava/util/Map;)Ljava/lang/Object;") // Method with map of params
          || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute()Ljava/lang/Object;") // Method with no args
          || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute([Ljava/lang/Object;)Ljava/lang/Object;")) //Method with array of object
      {
          
          // The three OpenJPA execute overloads, matched case-insensitively on the full signature,
          // report the DelegatingQuery's query string and the broker's connection.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
          mv.visitVarInsn(LSTORE, startTime);
  
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0); // DelegatingQuery
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery", "getQueryString", "()Ljava/lang/String;");    //SQL Query
          
          //Get Connection Via Broker
          Label nullBrokerLabel = new Label();
          Label endLabel = new Label();
          
          mv.visitVarInsn(ALOAD, 0);// delegatingQuery Objet
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery" , "getBroker", "()Lorg/apache/openjpa/kernel/Broker;");
          // getBroker is called once for the null test and again for the connection; a null broker
          // pushes null in place of the connection, so the dump call still receives its four
          // arguments.
          mv.visitJumpInsn(IFNULL, nullBrokerLabel);
          
          mv.visitVarInsn(ALOAD, 0);// delegatingQuery Objet
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery" , "getBroker", "()Lorg/apache/openjpa/kernel/Broker;"); //Broker obj
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/openjpa/kernel/Broker", "getConnection", "()Ljava/lang/Object;");//Connection
          
          mv.visitJumpInsn(GOTO, endLabel);
          
          mv.visitLabel(nullBrokerLabel);
          mv.visitInsn(ACONST_NULL);
          mv.visitLabel(endLabel);
          
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpOpenJPADBCallRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
      } else if (fq_method_name.startsWith("org.apache.openjpa.kernel.DelegatingQuery")) { // Other Methods of Openjpa
          
      } else {
          // Default path for plain JDBC statements: argument slot 1 holds the SQL String, e.g. the
          // text given to executeQuery(String).
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
          mv.visitVarInsn(LSTORE, startTime);
  
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 1); // sql Query
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedSQLQueryEntry", "(JJLjava/lang/String;)V");
      }
    }

    @Override
    public void visitInsn(int opcode) // Add at the end of method
    {
      if(opcode >= IRETURN && opcode <= RETURN) { // a throw may be caught in the method: the handler ends the call where it leaves
        if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager")) { // Handling cassandra for ResultSet future
          // At each return of executeAsync the Statement's toString() goes to the Cassandra exit
          // helper; the host-query methods and other OpenJPA methods get nothing.
          if (fq_method_name.equals("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")) {
            mv.visitVarInsn(ALOAD, 1); // SessionManager[this], Statement
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/driver/core/Statement", "toString", "()Ljava/lang/String;");  
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDBCallOutRecordForCassandraExit", "(Ljava/lang/String;)V");
          }
        } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host;)")) {  //Loop around hosts to get contact Point info
        } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")) {  //Loop around hosts to get contact Point info
        } else if (fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute(Ljava/util/Map;)Ljava/lang/Object;")
                   || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute()Ljava/lang/Object;") // Method with no args
                   || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute([Ljava/lang/Object;)Ljava/lang/Object;")) {
          // The OpenJPA execute overloads close their call with the same no-argument exit helper
          // that prepared statements use.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V"); 
        } else if (fq_method_name.startsWith("org.apache.openjpa.kernel.DelegatingQuery")) { // Other Methods of Openjpa
          
        } else {    
          // Plain statements pass the SQL argument again to the exit helper.
          mv.visitVarInsn(ALOAD, 1); // sql Query
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedDBCallOutRecordExit", "(Ljava/lang/String;)V"); 
        }
      }
      
      super.visitInsn(opcode);
    }
      /**
       * Same handler layout as the prepared-execute visitor: the normal path jumps over it to a
       * default return, and a caught throwable is reported and rethrown.
       */
      private void addTryFinallyCodeCallout(MethodVisitor mv) {
        mv.visitLabel(dTryBlockEnd);
        mv.visitJumpInsn(Opcodes.GOTO, dCatchBlockEnd);
        mv.visitLabel(dhandler);
        
        Label skipLabel = new Label();
        mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
        mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V"); // ends as failed whatever the mode; the mode decides the DB_ERROR
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
        mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
        
        Label callLabel = new Label();
        mv.visitLabel(callLabel);
        
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
        
        mv.visitLabel(skipLabel);
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitLabel(dCatchBlockEnd);
        
        addReturnStatementInFinally(mv);        
    }
   
    private void addReturnStatementInFinally(MethodVisitor mv) {
        switch(methRetType) {
         case RTYPE_OBJECT:
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
            break;
              
         case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
            break;
         
         case RTYPE_LONG:
            mv.visitInsn(LCONST_0);
            mv.visitInsn(LRETURN);
            break;
         
         case RTYPE_FLOAT:
            mv.visitInsn(FCONST_0);
            mv.visitInsn(FRETURN);
            break;
         
         case RTYPE_DOUBLE:
            mv.visitInsn(DCONST_0);
            mv.visitInsn(DRETURN);
            break;
         
         default:
            mv.visitInsn(RETURN);
            break;
     }
  }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      // The registered range covers the entry dumps, the original body and the injected exit
      // calls, since all of them lie between dTryBlockStart and dTryBlockEnd.
      super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
      addTryFinallyCodeCallout(mv);
      
      super.visitMaxs(maxStack + 16, maxLocals + 4);
    }
  }

  // *******************************************************************************

  // ************************************************************************************************
  private class DBMethodProcessorForXATransaction extends LocalVariablesSorter {

    private String fqmname;

    public DBMethodProcessorForXATransaction(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      super(Opcodes.ASM5, access, desc, mv);
      this.fqmname = fqmname;
    }

    @Override
    public void visitCode() // Add at the beginning of method
    {
      super.visitCode();

      startTime = newLocal(Type.LONG_TYPE); // NOTE - Important - Add this statement before other, otherwise will get Verify Error 

      Label startLabel = new Label();
      mv.visitLabel(startLabel);
      // Unlike the other timed visitors, no try range is added; the XA record is written only
      // before returns and explicit throws.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
      mv.visitVarInsn(LSTORE, startTime);

      startTimeInNano = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, startTimeInNano); //Para2

    }

    @Override
    public void visitInsn(int opcode) // Add at the end of method
    {
      // At every return or throw both entry times are pushed, and then one of four NDSQLProcessor
      // id constants, chosen by method name, completes the (long, long, long) arguments of
      // dumpXATransactionRecord; for commit(...) the id is XA_TRANSACTION_COMMIT_QUERY_ID.
      if(opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {

        mv.visitVarInsn(LLOAD, startTime);
        mv.visitVarInsn(LLOAD, startTimeInNano);
 
        if(fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.start(")) {
          mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_START_QUERY_ID", "J");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");
        } else if(fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.end(")) {
          mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_END_QUERY_ID", "J");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");
        } else if(fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.commit(")) {
          mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_COMMIT_QUERY_ID", "J");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");
        } else if(fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.rollback(")) {
          mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_ROLLBACK_QUERY_ID", "J");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");
        }
      }
      
      mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      super.visitMaxs(maxStack + 4, maxLocals + 1);
    }
  }

  // *******************************************************************************



  private class DBMethodProcessorForConnectionQueries extends LocalVariablesSorter {

    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    private int throwableObj = newLocal(Type.LONG_TYPE);
    private int methRetType = RTYPE_OBJECT;

    private String fq_method_name;

    public DBMethodProcessorForConnectionQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {

      super(Opcodes.ASM5, access, desc, mv);
      
      setReturnTypeMethod(desc); // Setting up flag for return value all instructions for the method because it will be use at while exiting method.
      fq_method_name = fqmname;
    }

    private void setReturnTypeMethod(String desc) {
        methRetType = RTYPE_OBJECT;
        
        try {
            // Format of desc:  '(Ljava/lang/StringBuffer;I)Ljava/sql/SQLException;'
            int rTypeStartIdx = desc.indexOf(')') + 1;
            char firstChar = desc.charAt(rTypeStartIdx);
            
            switch(firstChar) {
                case '[':
                case 'L':
                    methRetType = RTYPE_OBJECT;
                    break;
                    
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
                    
                default:
                    methRetType = RTYPE_OBJECT + 5;
                    break;
            }
        } catch (Exception e) {
            if (NDHelper.logLevel > 5) {
              e.printStackTrace();
            }
        }
    }
    
    
    @Override
    public void visitCode() 
    {
      super.visitCode();

      startTime = newLocal(Type.LONG_TYPE); // NOTE - Important - Add this statement before other, otherwise will get Verify Error 

      // Timing is taken before dTryBlockStart, so only the original getConnection body and the
      // return-side dump fall inside the try range.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");  
      mv.visitVarInsn(LSTORE, startTime);
 
      startTimeInNano = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, startTimeInNano); //Para2
  
      Label startLabel = new Label();
      mv.visitLabel(startLabel);
      mv.visitLabel(dTryBlockStart);
    }

    @Override
    public void visitInsn(int opcode) // Add at the end of method
    {
      // Only object returns are instrumented; DUP keeps the Connection for the caller, while the
      // copy and the two entry times form the (Connection, long, long) arguments of
      // dumpConnectionDBCallOutRecord.
      if(opcode == ARETURN) {
          mv.visitInsn(DUP);

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpConnectionDBCallOutRecord", "(Ljava/sql/Connection;JJ)V");
      }
      super.visitInsn(opcode);
    }

    /**
     * For getConnection()Ljava/sql/Connection; methRetType is RTYPE_OBJECT, so the fallback after
     * the handler is ACONST_NULL then ARETURN.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) {
      mv.visitLabel(dTryBlockEnd);
      mv.visitJumpInsn(Opcodes.GOTO, dCatchBlockEnd);
      mv.visitLabel(dhandler);
      
      Label skipLabel = new Label();
      mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
      mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V"); // ends as failed whatever the mode; the mode decides the DB_ERROR
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
      
      Label callLabel = new Label();
      mv.visitLabel(callLabel);
      
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
      
      mv.visitLabel(skipLabel);
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitInsn(Opcodes.ATHROW);
      mv.visitLabel(dCatchBlockEnd);
      
      addReturnStatementInFinally(mv);        
    }
   
    private void addReturnStatementInFinally(MethodVisitor mv) {
        switch(methRetType) {
         case RTYPE_OBJECT:
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
            break;
              
         case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
            break;
         
         case RTYPE_LONG:
            mv.visitInsn(LCONST_0);
            mv.visitInsn(LRETURN);
            break;
         
         case RTYPE_FLOAT:
            mv.visitInsn(FCONST_0);
            mv.visitInsn(FRETURN);
            break;
         
         case RTYPE_DOUBLE:
            mv.visitInsn(DCONST_0);
            mv.visitInsn(DRETURN);
            break;
         
         default:
            mv.visitInsn(RETURN);
            break;
     }
  }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
      addTryFinallyCodeCallout(mv);
      
      super.visitMaxs(maxStack + 16, maxLocals + 4);
    }
  }
  // *******************************************************************************



  // ************************** WORKING ON SETTING PARAMETER of NON-PREPARED QUERY **********************************************************

  private class DBMethodProcessorForQueryParameter extends LocalVariablesSorter 
  {
    /**
     * fqmname and method_name are not kept; the setter is identified from the outer mname, which
     * visitMethod set for this same method just before.
     */
    public DBMethodProcessorForQueryParameter(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
    {
      super(Opcodes.ASM5, access, desc, mv);
    }

    @Override
    public void visitCode() 
    {
      super.visitCode();
      Label label = new Label();
      mv.visitLabel(label);
      // The parameter index is pushed before the branch, and every setter name the routing regex
      // admits has a branch below, so each path completes an (index, value, statement) call.
      mv.visitVarInsn(ILOAD, 1); // Passing 1st argument for setXXX index
      
      // The eight startsWith tests on mname mirror the eight alternatives of the routing regex.
      if(mname.startsWith("setString(ILjava/lang/String;)V")) {

        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStringSQLParameter", "(ILjava/lang/String;Ljava/lang/Object;)V");
      } else if(mname.startsWith("setInt(II)V")) {

        mv.visitVarInsn(ILOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpIntegerSQLParameter", "(IILjava/lang/Object;)V");
      } else if(mname.startsWith("setLong(IJ)V")) {

        // Long and double values take two local slots and are loaded with LLOAD or DLOAD; slot 2
        // is right because the int index fills slot 1 alone.
        mv.visitVarInsn(LLOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpLongSQLParameter", "(IJLjava/lang/Object;)V");
      } else if(mname.startsWith("setFloat(IF)V")) {

        mv.visitVarInsn(FLOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpFloatSQLParameter", "(IFLjava/lang/Object;)V");
      } else if(mname.startsWith("setBoolean(IZ)V")) {

        // A boolean arrives as an int in slot 2, so ILOAD loads it for the helper's Z parameter.
        mv.visitVarInsn(ILOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpBooleanSQLParameter", "(IZLjava/lang/Object;)V");
      } else if(mname.startsWith("setDate(ILjava/sql/Date;)V")) { // java.sql.Date
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDateSQLParameter", "(ILjava/sql/Date;Ljava/lang/Object;)V");
      } else if(mname.startsWith("setTimestamp(ILjava/sql/Timestamp;)V")) {
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpTimeStampSQLParameter", "(ILjava/sql/Timestamp;Ljava/lang/Object;)V");
      } else if(mname.startsWith("setDouble(ID)V")) {

        mv.visitVarInsn(DLOAD, 2);
        mv.visitVarInsn(ALOAD, 0); // Statement object
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDoubleSQLParameter", "(IDLjava/lang/Object;)V");
      }
    }

    @Override
    public void visitInsn(int opcode) 
    {
      // Instructions pass through unchanged; nothing is injected at returns.
      mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)   
    {
      super.visitMaxs(maxStack, maxLocals);
    }
  }

  // *******************************************************************************

}
