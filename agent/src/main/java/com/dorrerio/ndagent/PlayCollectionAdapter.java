/*
 * Scans the methods of each visited class and records in shared NDEntryPointsProcessor collections
 * those that return play.mvc.Result directly, or a CompletionStage of Result according to the
 * generic signature. Names containing .lambda$ are skipped. Recording stops once 50000 names are
 * held, and a trace message is logged instead. When Server.InstrumentationBusy and
 * NDSys.enableAutoDetectPlayEntryPoint are both set, the method is also registered at once in the
 * entry point list and in the class and method maps. Bytecode passes through unchanged.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;

public class PlayCollectionAdapter extends ClassVisitor {

    private String class_name;
    private String fqname = ""; /**< holds fqname of method */
    int cookieObj;
    int cookieStr;

    int playReqObj;
    int playResObj;


    public PlayCollectionAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        cv.visit(version, access, name, signature, superName, interfaces);
        // The dotted form, so a/b/Home becomes a.b.Home, is used both in fqname and as the key for
        // the class map.
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // Built as class, name and descriptor; a.b.Home.index()Lplay/mvc/Result; ends with the
        // sync suffix.
        fqname = class_name + "." + name + desc;

        // endsWith tests only the return part of the descriptor, so parameters don't matter, and
        // compiled lambda bodies named lambda$ are excluded.
        if (fqname.endsWith(")Lplay/mvc/Result;") && !fqname.contains(".lambda$"))
        {
          // The size is checked before adding, so at exactly 50000 held names the method is only
          // logged and not recorded.
          if (NDEntryPointsProcessor.PlayFqmCollection.size() < 50000)
          {
            NDEntryPointsProcessor.PlayFqmCollection.add(fqname);
            if (NDSys.getBCITrace() > 4)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fqm added into the PlayFqmCollection map for auto detect entryPoint"+fqname);

            if (Server.InstrumentationBusy && NDSys.enableAutoDetectPlayEntryPoint)
            {
              if (NDSys.getBCITrace() > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Test is running so directly adding into NDEntryPoint list"+fqname);

              NDEntryPointsProcessor.addOrRemoveFromMaps("playEntryPoint",  1, class_name, NDClassTypeConfig.PlayClassEntryMap);
              NDEntryPointsProcessor.NDEntryPointList.add(fqname);
              NDEntryPointsProcessor.addOrRemoveFromMaps("playEntryPoint",  1, fqname, NDClassTypeConfig.PlayMethodEntryMap);
            }

          }
          else
          {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "PlayCollectionAdapter", "handleAutoPlayDetection", "PlayFqmCollection map exceed the max limit so not instrumenting the fqm"+fqname);
          }
        }
        else if (fqname.contains(")Ljava/util/concurrent/CompletionStage;") && !fqname.contains(".lambda$") && signature != null && signature.contains("Ljava/util/concurrent/CompletionStage<Lplay/mvc/Result;>")){
          if (NDEntryPointsProcessor.PlayFqmCollection.size() < 50000)
          {
            NDEntryPointsProcessor.PlayFqmCollection.add(fqname);
            if (NDSys.getBCITrace() > 4)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fqm added into the PlayFqmCollection map for auto detect entryPoint"+fqname);

            if (Server.InstrumentationBusy && NDSys.enableAutoDetectPlayEntryPoint)
            {
              if (NDSys.getBCITrace() > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Test is running so directly adding into NDEntryPoint list"+fqname);

              NDEntryPointsProcessor.addOrRemoveFromMaps("playEntryPoint",  1, class_name, NDClassTypeConfig.PlayClassEntryMap);
              NDEntryPointsProcessor.NDEntryPointList.add(fqname);
              // Matches the sync branch except that the method map is tagged playAsyncEntryPoint.
              NDEntryPointsProcessor.addOrRemoveFromMaps("playAsyncEntryPoint",  1, fqname, NDClassTypeConfig.PlayMethodEntryMap);
            }

          }
          else
          {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "PlayCollectionAdapter", "handleAutoPlayDetection", "PlayFqmCollection map exceed the max limit so not instrumenting the fqm"+fqname);
          }
        }

        // Returned unwrapped, because this adapter only records names and leaves the method's code
        // to the delegate.
        return methodVisitor;
    }

}
