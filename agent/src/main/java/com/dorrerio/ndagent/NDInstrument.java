/*
 * Decides for each loaded class whether to rewrite its bytes with ASM, and in which mode.
 * transform skips lambda classes, optionally dumps the incoming bytes, and records a Play flag and
 * source-location data. It then walks a chain of interface, NDClassTypeConfig, ClassAdapter,
 * redefine and monitoring checks, and the first match calls doClass with its chkInterface and
 * isEntrypointClass flags. doClass picks a writer and frame strategy from the class version and
 * settings, runs ClassAdapter over the class, and returns the bytes it was given if anything
 * fails.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDInterfaceProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class NDInstrument implements ClassFileTransformer {
    
    NDInstrumentManager instrumentManager = new NDInstrumentManager();
    NDMethodMonitor methodMonitor = new NDMethodMonitor();
    NDListener listener = new NDListener();
    Server server = new Server();
    NDHelper helper = new NDHelper();
    NDClassTypeConfig classTypeConfig = new NDClassTypeConfig();
    NDInterfaceProcessor interfaceProcessor = new NDInterfaceProcessor();
    NDSourceCodeManager sourceCodeManager = new NDSourceCodeManager();

    public byte[] transform(ClassLoader loader, String className, Class clazz,
                            ProtectionDomain domain, byte[] bytes) {
        String clname = className.replace('/', '.');
        // Classes whose name contains $$Lambda are returned untouched before any other check, so
        // they are never dumped or rewritten.
        if (className.contains("$$Lambda")) {
        	return bytes;
        }
		/*
		 * Dump the original class bytes when a jad file dump is requested
		 */
        if(NDInstrumentManager.isCreateJadFileRequest())
         {
          String name = clname + ".orig"; // the original bytes, beside the instrumented ones
          // The file is named, for example, com.x.Foo.orig.class, so it does not clash with
          // com.x.Foo.class written after instrumentation.
          getJadFileOnRequest(className, name, bytes);    
          }
 		// Each load of play.mvc.Result overwrites a shared static flag recording whether that type
 		// is an interface, read from its class-file access flags.
 		if (clname.equals("play.mvc.Result")) {
 			if (!isInterface(bytes)) {
 				NDClassTypeConfig.isPlayResultInterface = false;
 			} else {
 				NDClassTypeConfig.isPlayResultInterface  = true;
 			}
 		}
       
    	// Source capture needs the protection domain. Without one it only logs; with one it
    	// records the jar location for targeted classes and drops the recorded id for the rest.
    	if (NDSourceCodeManager.isCodeCapturingEnabled()) {
    		if (null == domain) {
				if (NDSourceCodeManager.exSrcTraceLevel > 1) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", " The protectDomain not found for current class : " + clname);
				}
    		} else {
    			if (NDSourceCodeManager.isTargeted(clname)) {
    				handleJarInfoCapturingCase(loader, className, clazz, domain, bytes, clname);
    			} else {
    				if (NDSourceCodeManager.exSrcTraceLevel > 1) {
    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Domain found but Filtered current class : " + clname);
					}
    				NDSourceCodeManager.removeJUIDForCurrentClass(clname);
//if not targeted then goto and check whether class belongs to targeted interface or not.
    			}
    		}
    	}
        
        // When interfaces are targeted and the class implements one, the class is rewritten as an
        // entry-point class and the remaining checks are skipped.
        if (NDInterfaceProcessor.isInterfacesTargeted) {
			if (NDInterfaceProcessor.interfaceTraceLevel > 2) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : " + NDInterfaceProcessor.isInterfacesTargeted + " className " + clname);
			}
			boolean isSuccess = NDInterfaceProcessor.isCurrClassImplementingTargetedInterface(clazz);
			if (NDInterfaceProcessor.interfaceTraceLevel > 2) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : " + NDInterfaceProcessor.isInterfacesTargeted + " isSUccess : " + isSuccess + " clname " + clname + " className : " + className);
			}
			if (isSuccess) {
				if (NDInterfaceProcessor.interfaceTraceLevel > 1) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");
				}
				 return doClass(loader, className, clazz, bytes, false, true);
			}
        }
        // Any match in this first group makes the class an entry-point class, and in doClass that
        // forces frame computation with NDClassWriter.
        if(ClassAdapter.isImplementingTargetedInterface(loader, className, bytes) || NDClassTypeConfig.isClassEntry(clname) || NDClassTypeConfig.isDBClass(clname) || NDClassTypeConfig.isNoSQLClass(clname) || NDClassTypeConfig.isLogClass(clname) || NDClassTypeConfig.isClassThreadType(clname) || NDClassTypeConfig.isClassExceptionType(clname) || NDClassTypeConfig.isClassCustomLoggerType(clname) || NDClassTypeConfig.isClassCustomErrorLoggerType(clname)  || NDClassTypeConfig.isPlayClass(clname) || NDClassTypeConfig.getAllMethodFQC(clname) || ClassAdapter.isSelectedByType(className, bytes, clazz)) {
            return doClass(loader, className, clazz, bytes, false, true);
        } else {
            // The remaining matches are non-entry. DB interfaces get interface checking, classes
            // to redefine get it only when NDHelper lists them among interfaces, and monitored
            // classes get neither.
            if (NDClassTypeConfig.isDBInterface(clname)) {
                return doClass(loader, className, clazz, bytes, true, false);
            } else if (NDInstrumentManager.isClassToRedefine(clname)) {
                if (!NDHelper.isInInterfaces(clname)) {
                    return doClass(loader, className, clazz, bytes, false, false);
                } else {
                    return doClass(loader, className, clazz, bytes, true, false);
                }
            } else if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {
                return doClass(loader, className, clazz, bytes, false, false);
            }
        }
        // With no match, the input array is returned unchanged.
        return bytes;
    }

	/**
	 * Tests ACC_INTERFACE in the access flags of the raw class bytes.
	 */
	private boolean isInterface(byte[] byteArray) {
		ClassReader cr = new ClassReader(byteArray);
		return (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0;
	}

	/**
	 * Records the code-source location of a targeted class. Every exception is swallowed, so
	 * capture does not interrupt class loading.
	 */
	private void handleJarInfoCapturingCase(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes, String clname) {
		try {
			if (NDSourceCodeManager.exSrcTraceLevel > 2) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current class is : " + className + " modified name : " + clname);
			}
			CodeSource cs = domain.getCodeSource();
			if (null != cs) {
				URL jarfile = cs.getLocation();
				if (null != jarfile) {
					// A null loader means the bootstrap loader, so no loader is stored for such
					// classes.
					if(null != loader) {
						if (NDSourceCodeManager.isCodeCapturingForArgumentsEnabled()) {
							try {
								NDSourceCodeManager.classNameToLoaderMap.put(clname, loader);
							} catch (Exception e) {
							}
						}
					}
					NDSourceCodeManager.saveJarInfoForCurrentLoadedClass(clname, jarfile.toString());
					if (NDSourceCodeManager.exSrcTraceLevel > 1) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Jar fileInfos found.");
					}
				} else {
					if (NDSourceCodeManager.exSrcTraceLevel > 1) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No Jar files found.");
					}
				}
			} else {
				if (NDSourceCodeManager.exSrcTraceLevel > 2) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No codesource found.");
				}
			}
		} catch (Exception e) {
		}
	}
    
    @SuppressWarnings("unused")
	private byte[] handleWeblogic12cIssue(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes) {
        if (!Server.isToRedefine) {
            String clname = className.replace('/', '.');
            if (NDClassTypeConfig.isClassEntry(clname) || NDClassTypeConfig.isDBClass(clname) || NDClassTypeConfig.isLogClass(clname)) {
                return doClass(loader, className, clazz, bytes, false, true);
            } else if (NDClassTypeConfig.isDBInterface(clname)) {
                return doClass(loader, className, clazz, bytes, true, false);
            }
        } else {
            String clname = className.replace('/', '.');
            if (NDInstrumentManager.isClassToRedefine(clname)) {
                return doClass(loader, className, clazz, bytes, false, false);
            } else if (NDHelper.isInInterfaces(clname)) {
                return doClass(loader, className, clazz, bytes, true, false);
            } else if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {
                return doClass(loader, className, clazz, bytes, false, false);
            }
        }
        return bytes;
    }
    
    private byte[] doClass(ClassLoader loader, String name, Class clazz,
                           byte[] b, boolean chkInterface, boolean isEntrypointClass) {
        String className = name.replace('/', '.');
        boolean insDone = false;
        boolean jsrInlinerRequired, isComputeFrame; // per class: the transformer is shared by the loading threads
        try {
            ClassReader classReader = new ClassReader(b);
            // Offset 6 of a class file holds the major version, after the 4-byte magic and the
            // 2-byte minor version. Opcodes.V1_6 is 50, so a Java 8 class reads 52.
            short classVersion = classReader.readShort(6);
            // Class files older than version 50, or all classes when the setting is on, get the
            // JSR inliner flag passed to ClassAdapter.
            if ( NDSettings.ndBCISettings.isEnableJsrInlinerForAll() || classVersion < Opcodes.V1_6) {
                jsrInlinerRequired = true;
            } else {
                jsrInlinerRequired = false;
            }
            ClassWriter classWriter;
            if (classVersion > Opcodes.V1_6 && ! isEntrypointClass && ! NDSettings.ndBCISettings.isEnableComputeFrame()) {
                // No frame computation for non-entry classes above Java 6 unless enabled
                isComputeFrame = false;
                // ClassWriter(0) computes neither frames nor maximums, so the values reaching
                // visitMaxs are written as given.
                classWriter = new ClassWriter(0);
            } else {
                isComputeFrame = true;
                // COMPUTE_FRAMES also computes maximum stack and locals, and it calls
                // getCommonSuperClass, which NDClassWriter answers through the class's own loader.
                classWriter = new NDClassWriter(loader, ClassWriter.COMPUTE_FRAMES, isEntrypointClass, name);
            } 
               
            ClassVisitor outputVisitor = classWriter;
            if (NDSettings.ndBCISettings.isEnableCheckAdapter()) {
                outputVisitor = new CheckClassAdapter(classWriter);
            }
            ClassAdapter classAdapter = new ClassAdapter(Opcodes.ASM5, outputVisitor, chkInterface, jsrInlinerRequired);
            // Existing frames are skipped when they will be recomputed; otherwise they are read in
            // expanded form and passed through the adapter.
            if (isComputeFrame) {
                classReader.accept(classAdapter, ClassReader.SKIP_FRAMES);
            } else {
                classReader.accept(classAdapter, ClassReader.EXPAND_FRAMES);
            }
            // b is replaced only on success, so after any caught failure it still holds the input
            // bytes, which are what gets returned.
            b = classWriter.toByteArray();
            insDone = true;
        } catch(Exception ex) { 
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Exception Occured. className - " + name, ex);
            if (NDHelper.logLevel > 5)
                ex.printStackTrace();
        } catch(VerifyError ve) {
            System.out.println("java.lang.VerifyError while transforming class - "+ className + " , bytecode dump in InsClassInByteCode folder dump");
            getJadFileOnRequest(name, className, b);
            ve.printStackTrace();
        } catch(Error e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", className + " has Error loading asm."+e.getLocalizedMessage());
            if (NDHelper.logLevel > 5)
                e.printStackTrace();
        }finally {
        	// insDone is still false after any caught failure, which adds a classpath hint to the
        	// log above log level 3.
        	if (!insDone) {
			 	if (NDHelper.logLevel > 3)
			 		NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failed to instrument (some classpath issue): " + name);
			}
        }
        // After the attempt, bytes are dumped when code logging or a dump request is active.
        if(NDSys.getLogInstrCodeValue() != 0 || NDInstrumentManager.isCreateJadFileRequest())
        	getJadFileOfThisClass(name, className, b);

        return b;
    }
    
	/*
	 *If class name matches format in list then dump that class
	 */
	private void getJadFileOfThisClass(String name,String className,byte[] b)
        {
          // Only classes on the redefine list, matched by dotted name, are written.
          if(NDInstrumentManager.isClassToRedefine(name.replace('/','.'))) {
        	  getJadFileOnRequest(name, className, b);   
          }
        }
	
    /*
	 *Dump the given class bytes into the bytecode dump folder
	 */
	private void getJadFileOnRequest(String name,String className,byte[] b)
	{
		try
        {
         // The directory is created on first use. The file path appends the name straight to the
         // dump path string with no separator added, giving the dump path followed by
         // com.x.Foo.class.
         File dir = new File(NDSys.getPathToDumpByteCode());
         if(!dir.exists())
            dir.mkdirs();
          File newFile = new File(NDSys.getPathToDumpByteCode()+className+".class");
          try (FileOutputStream fos = new FileOutputStream(newFile)) {
            fos.write(b);
          }
       } catch(Exception e) {
    	  NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "getJadFileOnRequest", "Exception in logging instrumented code", e);
    	  if (NDHelper.logLevel > 5)
              e.printStackTrace();
       }

	}

}
