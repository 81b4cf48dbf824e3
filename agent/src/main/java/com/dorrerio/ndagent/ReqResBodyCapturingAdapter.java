/*
 * Rewrites classes with the ASM visitor API so that a fixed set of servlet-container I/O methods
 * hand their data to static hooks in com/dorrerio/ndutils/ReqResBodyProcessor. Every method is
 * wrapped in a MethodProcessor. For the matched response-write methods it inserts code at method
 * entry: a global check, then a content-type check on the receiver, and only if both return true
 * it passes the write arguments to captureResBody. For the matched request-read methods it inserts
 * code before each int return that passes the read count, buffer and offset to captureReqBody. The
 * outer fields class_name and fqname are shared with the inner visitor, so each method's code must
 * be visited fully before the next visitMethod call, as ClassReader does.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * To inject call to check and capture request/response body capturing
 */
public class ReqResBodyCapturingAdapter extends ClassVisitor {

  private String class_name;
  private String fqname = "";
  private String methodName = "";
  private String htmlContent = "";
  private String fieldName = "";
  private int payLoadLength = -1;

    public ReqResBodyCapturingAdapter(final int api,
            final ClassVisitor cv) {
      super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      // Forwards the header unchanged, then turns the internal name into dotted form, e.g.
      // org/apache/catalina/connector/OutputBuffer becomes
      // org.apache.catalina.connector.OutputBuffer, so that fqname can be compared with the dotted
      // prefixes in MethodProcessor.
      cv.visit(version, access, name, signature, superName, interfaces);
      class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // Builds class name plus method name plus descriptor, e.g.
        // org.apache.catalina.connector.OutputBuffer.writeBytes([BII)V; the descriptor is part of
        // the key so overloads such as write([CII)V and write(Ljava/lang/String;II)V are told
        // apart.
        fqname = class_name + "." + name + desc;
        methodName = name;
        // Every method is wrapped, not only the matched ones; a method that matches no prefix
        // keeps its instructions and only gets the larger limits from visitMaxs.
        methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
        return methodVisitor;
    }
   
     @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    /**
     * Injects the capture calls into one method's bytecode. Injected instructions are written
     * straight to mv, the next visitor, so they skip this class's own visitInsn and the sorter's
     * local remapping; this and the arguments keep their slots either way.
     */
    private class MethodProcessor extends LocalVariablesSorter {

        private int methRetType = 0;

        public MethodProcessor(String fqmname, String method_name, int access, String desc, final MethodVisitor mv) {
          // The sorter uses access and desc to work out where the argument slots end.
          super(Opcodes.ASM7, access, desc, mv);
        }
        
        @Override
        public void visitCode() {
            // Original code follows the injected blocks, so the hooks run on entry while arguments
            // still hold the caller's values; prefixes differ, so at most one block below fires
            // per method.
            super.visitCode();
            
            //changes for response body capturing
            if (fqname.startsWith("org.apache.catalina.connector.OutputBuffer.writeBytes([BII)V")) {
                // Nested if: a false global check jumps past everything, a false content-type
                // check skips only the capture call; both labels are placed together after the
                // capture call, and each boolean is consumed by its IFEQ, so the stack is empty at
                // the join just as at method entry.
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                // IFEQ jumps when the returned boolean is 0, i.e. false.
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentType(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentType",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(b, off, len);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                // Slots 1 to 3 are the byte array, offset and length of this instance method,
                // passed in the same order as the descriptor ([BII)V of captureResBody.
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "([BII)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // Same pattern for the String overload of the same class.
            if (fqname.startsWith("org.apache.catalina.connector.OutputBuffer.write(Ljava/lang/String;II)V")) {
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentType(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentType",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(s);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                
                // Only the string in slot 1 is passed; the two int arguments in slots 2 and 3 are
                // not given to this hook.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "(Ljava/lang/String;)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // Char-array overload, routed to the ([CII)V form of captureResBody.
            if (fqname.startsWith("org.apache.catalina.connector.OutputBuffer.write([CII)V")) {
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentType(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentType",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(c, off, len);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "([CII)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // Jetty's output stream uses its own gate, getResponseContentTypeForJetty, whose
            // boolean result decides whether the bytes are captured.
            if (fqname.startsWith("org.eclipse.jetty.server.HttpOutput.write([BII)V")) {
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.getResponseContentTypeForJetty(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "getResponseContentTypeForJetty",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(b, off, len);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "([BII)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // JBoss - Undertow
            if (fqname.startsWith("io.undertow.servlet.spec.ServletPrintWriter.write([CII)V")) {
                // Undertow writer methods are gated by checkResponseContentTypeJboss with the
                // writer as receiver.
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentTypeJboss(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentTypeJboss",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(c, off, len);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "([CII)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // Single-argument write, so only slot 1 is loaded.
            if (fqname.startsWith("io.undertow.servlet.spec.ServletPrintWriter.write(Ljava/lang/String;)V")) {
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentTypeJboss(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentTypeJboss",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(s);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "(Ljava/lang/String;)V");
                
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
            
            // Undertow's byte stream uses the same Undertow gate as the writer methods above.
            if (fqname.startsWith("io.undertow.servlet.spec.ServletOutputStreamImpl.write([BII)V")) {
                Label ifCheckResBodyFalseLabel = new Label();
                
                // checkForResponseBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForResponseBodyCapturing",
                    "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResBodyFalseLabel);

                Label ifCheckResContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkResponseContentTypeJboss(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkResponseContentTypeJboss",
                    "(Ljava/lang/Object;)Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckResContentTypeFalseLabel);

                // ReqResBodyProcessor.captureResBody(b, off, len);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ILOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureResBody", "([BII)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckResContentTypeFalseLabel);
                // ----- if block is closed -----
                
                mv.visitLabel(ifCheckResBodyFalseLabel);
            }
        }
        
        @Override
        public void visitInsn(int opcode){
          // IRETURN through RETURN is the contiguous block of six return opcodes; ATHROW exits are
          // not in it, so a read that ends in an exception is never captured.
          if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) { // Analyze only return instructions
            //------------Request body capturing----------------
            if (opcode == Opcodes.IRETURN && fqname.startsWith("org.apache.catalina.connector.InputBuffer.read([BII)I")) {
               Label ifCheckReqBodyFalseLabel = new Label();

                // ReqResBodyProcessor.checkForRequestBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForRequestBodyCapturing",
                        "()Z");  
                // This boolean is pushed on top of the int about to be returned and consumed by
                // IFEQ, leaving that int alone on the stack.
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckReqBodyFalseLabel);


                // Stack trace for a read that returns 5: [5], after DUP [5,5], after loading
                // buffer and offset [5,5,b,off]; captureReqBody consumes three values and leaves
                // [5] for the original IRETURN. Whatever int the read returns is passed through as
                // it stands, with no filtering.
                Label ifCheckReqContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkRequestContentType(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "checkRequestContentType", 
                        "(Ljava/lang/Object;)Z"); 
                // On false the jump lands with just the return value on the stack, the same state
                // as the fall-through path.
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckReqContentTypeFalseLabel); 

                // ReqResBodyProcessor.captureReqBody(bytesRead, b, off)
                mv.visitInsn(Opcodes.DUP);// bytes read
                mv.visitVarInsn(Opcodes.ALOAD, 1); //byte array 
                mv.visitVarInsn(Opcodes.ILOAD, 2); //offset
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureReqBody",
                        "(I[BI)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckReqContentTypeFalseLabel);
                // ----- if block is closed -----
               mv.visitLabel(ifCheckReqBodyFalseLabel);
            }

            // Same pattern for Jetty's input stream; its receiver goes to the same
            // checkRequestContentType gate as the Tomcat one.
            if (opcode == Opcodes.IRETURN && fqname.startsWith("org.eclipse.jetty.server.HttpInput.read([BII)I")) {
                Label ifCheckReqBodyFalseLabel = new Label();
                // ReqResBodyProcessor.checkForRequestBodyCapturing()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/dorrerio/ndutils/ReqResBodyProcessor", "checkForRequestBodyCapturing",
                        "()Z");  
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckReqBodyFalseLabel);


                Label ifCheckReqContentTypeFalseLabel = new Label();
                // ReqResBodyProcessor.checkRequestContentType(this)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "checkRequestContentType", 
                        "(Ljava/lang/Object;)Z"); 
                mv.visitJumpInsn(Opcodes.IFEQ, ifCheckReqContentTypeFalseLabel); 

                // ReqResBodyProcessor.captureReqBody(bytesRead, b, off)
                mv.visitInsn(Opcodes.DUP);// bytes read
                mv.visitVarInsn(Opcodes.ALOAD, 1); //byte array 
                mv.visitVarInsn(Opcodes.ILOAD, 2); //offset
                // Descriptor (I[BI)V puts the duplicated read count first, then buffer and offset,
                // in the order they were pushed.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ReqResBodyProcessor", "captureReqBody",
                        "(I[BI)V");
                // ----- if block is closed -----
                mv.visitLabel(ifCheckReqContentTypeFalseLabel);
                // ----- if block is closed -----
               mv.visitLabel(ifCheckReqBodyFalseLabel);
            }
          }
          // Emitted after the injected code, so the original instruction still runs and returns
          // the unchanged value; opcodes that are not returns pass straight through.
          super.visitInsn(opcode);
        }

        @Override
    	public void visitEnd() {
            // Ends the method on the next visitor directly.
            mv.visitEnd();
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
          // Raises the reported limits to cover the injected pushes. At most three extra values
          // are pushed above what the original code has: buffer, offset and length on entry, or
          // duplicate, buffer and offset before a return. The injected code adds no locals, so the
          // extra four local slots are only headroom.
          super.visitMaxs(maxStack+16, maxLocals + 4);
        }
      }

    
  }
