/*
 * Passes every class file that is compiled, from a sub-project or from an external library through
 * a subclass's transformStream as part of the Android build. A run first configures ReWriter with
 * the config name, the exclude settings and the log level, and only then writes outputs. Jars go
 * to output locations named by a hash of their canonical path, and directories to locations named
 * by a running index plus the folder name. On a full run the output is cleared and every input is
 * rewritten. On an incremental run unchanged inputs are skipped, and removed ones have their
 * outputs deleted. rewriteJar and rewriteFile decide, entry by entry, whether bytes are copied or
 * handed to transformStream.
 */
package com.rennoria.build;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.rum.ReWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.gradle.internal.impldep.org.eclipse.jgit.annotations.NonNull;

public abstract class RewriteTransform extends Transform {
  private static HashMap<File, File> fileMap = new HashMap<File, File>();
  private String configName;
  
  /**
   * This field, compileExcludeFilePath and level reach ReWriter only through the params map built
   * in transform. They stay null until their setters are called, except level, which defaults to
   * LEVEL_HIGH.
   */
  private String [] compileExcludes;
  private String compileExcludeFilePath;
  private int level = BluginTaskListener.LogLevel.LEVEL_HIGH;
  
  @NonNull
  private final String transformName;
  
  public RewriteTransform(@NonNull String transformName, String configName) {
    super();
    this.transformName = transformName;
    this.configName = configName;
  }
  
  /**
   * For example, index 0 and "classes" give "0_classes". The index keeps two input folders with
   * the same name apart, but it follows input order, so a folder keeps its output location across
   * runs only while that order stays the same.
   */
  private String uniqueDirName(int index, String dirName) {
    return String.format("%d_%s", index, dirName);
  }
  
  /**
   * Copies every entry of the source jar into the output jar and rewrites only .class entries that
   * are not module-info. A failure fails the transform, so a partial output jar is never taken for
   * a finished one.
   */
  private void rewriteJar(File srcJarFile, File outputJarFile) throws IOException {
    // Names are checked against the whole jar so far, so the first entry with a given name wins
    // and later ones are skipped together with their bytes.
    List<String> entryNameList = new ArrayList<String>();
    Files.createParentDirs(outputJarFile);
    InputStream in = null;
    ZipInputStream zis = null;
    OutputStream out = null;
    ZipOutputStream zos = null;
    try {
      in = new FileInputStream(srcJarFile);
      zis = new ZipInputStream(in);
      out = new FileOutputStream(outputJarFile);
      zos = new ZipOutputStream(out);
      ZipEntry entry = zis.getNextEntry();
      
      while (entry != null) {
        // duplicate entry names are written only once
        boolean isExist = entryNameList.contains(entry.getName());
        
        if (!isExist) {
          entryNameList.add(entry.getName());
          // A fresh entry is built from the name alone, so the size and CRC are worked out again
          // from the bytes written; a rewritten class no longer matches the source entry's size
          // and CRC.
          ZipEntry newEntry = new ZipEntry(entry.getName());
          
          zos.putNextEntry(newEntry);
          if (entry.isDirectory() || !entry.getName().endsWith(".class") || entry.getName().contains("module-info")) {
            ByteStreams.copy(zis, zos);
          } else {
            // The zip input stream ends at the close of the current entry, so transformStream
            // reads only this class. It must not close either stream, because the next entry is
            // read from and written to the same streams.
            transformStream(zis, zos);
          }
        }
        entry = zis.getNextEntry();
      }
    } catch (Exception e) {
      throw new IOException("blugin: cannot rewrite " + srcJarFile, e);
    } finally {
      // The zip stream is closed before its underlying stream so the central directory is flushed
      // first; the other streams are closed even when that fails.
      try {
        if (zos != null) {
          zos.close();
        }
      } finally {
        if (out != null) {
          out.close();
        }
        if (zis != null) {
          zis.close();
        }
        if (in != null) {
          in.close();
        }
      }
    }
  }
  
  /**
   * Same rule as rewriteJar, applied to a single file. A failure fails the transform.
   */
  private void rewriteFile(File srcFile, File outputFile) throws IOException {
    Files.createParentDirs(outputFile);
    FileInputStream input = null;
    FileOutputStream output = null;
    try {
      input = new FileInputStream(srcFile);
      output = new FileOutputStream(outputFile);
      // The same check as in rewriteJar: for example, a/B.class is transformed, while a resource
      // file or module-info.class is copied as it is.
      if (srcFile.isDirectory() || !srcFile.getName().endsWith(".class") || srcFile.getName().contains("module-info")) {
        ByteStreams.copy(input, output);
      } else {
        transformStream(input, output);
      }
    } catch (Exception e) {
      throw new IOException("blugin: cannot rewrite " + srcFile, e);
    } finally {
      if (input != null) {
        input.close();
      }
      if (output != null) {
        output.close();
      }
    }
  }
  
  /**
   * Subclasses read one class file's bytes from in and write the result to out. Whatever they
   * write becomes the output entry or file, and writing nothing leaves it empty.
   */
  protected abstract void transformStream(InputStream in, OutputStream out) throws IOException;
  
  @NonNull
  private static File resolveOutputFile(File outputDir, File inputDir, File inputFile) {
    // The file's path relative to inputDir, as FileUtils.relativePath gives it, is placed under
    // outputDir, so the output tree mirrors the input tree.
    return new File(outputDir, FileUtils.relativePath(inputFile, inputDir));
  }

  public void setCompileExcludes(String[] compileExcludes) {
    this.compileExcludes = compileExcludes;
  }

  public void setCompileExcludeFilePath(String compileExcludeFilePath) {
    this.compileExcludeFilePath = compileExcludeFilePath;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  @NonNull
  public String getName() {
    return transformName;
  }
  
  @NonNull
  public Set<QualifiedContent.ContentType> getInputTypes() {
    // Output types are the same set, so classes come in and classes go out.
    Set<QualifiedContent.ContentType> types = new HashSet<QualifiedContent.ContentType>();
    types.add(QualifiedContent.DefaultContentType.CLASSES);
    return types;
  }
  
  @NonNull
  public Set<QualifiedContent.ContentType> getOutputTypes() {
    return getInputTypes();
  }
  
  /**
   * Consuming these scopes means the build gets their classes only from this transform's output,
   * which is why every input, including jars that are ignored, is written to an output location.
   */
  public Set<QualifiedContent.Scope> getScopes() {
    return ImmutableSet.of(
                           QualifiedContent.Scope.PROJECT,
                           QualifiedContent.Scope.SUB_PROJECTS,
                           QualifiedContent.Scope.EXTERNAL_LIBRARIES
                           );
  }
  
  public boolean isIncremental() {
    return true;
  }
  
  public void transform(@NonNull TransformInvocation invocation) throws InterruptedException, IOException {
    // The check runs only when assertions are enabled in the JVM.
    assert invocation.getOutputProvider() != null;
    Collection<TransformInput> inputs = invocation.getInputs(); 

    Map<String,Object> params = new HashMap<String,Object>();
    params.put("COMPILE_EXCLUDE",compileExcludes);
    params.put("COMPILE_EXCLUDE_FILE_PATH",compileExcludeFilePath);
    params.put("LEVEL",level);
    // ReWriter is set up here before any input is handled, because the streams a subclass writes
    // can depend on this configuration.
    ReWriter.agentmain(configName,params);
    // A full run starts from an empty output, so nothing of a removed or renamed input stays.
    if (!invocation.isIncremental()) {
      invocation.getOutputProvider().deleteAll();
    }

    int dirIndex = 0;
    for (TransformInput input : inputs) {
      for (JarInput jarInput : input.getJarInputs()) {
        File dstFile;
        File jarFile = jarInput.getFile();
        // umetripsdk.jar is copied as it is, never rewritten.
        boolean ignored = jarFile.getName().toLowerCase().equals("umetripsdk.jar");
        if (ignored) {
          System.out.println("blugin: ignore " +  "umetripsdk.jar");
        }
        // A hash of the canonical path keeps the same jar at the same output location from one run
        // to the next, which the incremental CHANGED and REMOVED handling relies on, and it keeps
        // jars that share a file name apart.
        String hash = String.valueOf(jarFile.getCanonicalPath().hashCode());
        dstFile = invocation.getOutputProvider().getContentLocation(hash,
                                       jarInput.getContentTypes(),
                                       jarInput.getScopes(),
                                       Format.JAR);
        if (invocation.isIncremental()) {
          // NOTCHANGED keeps the previous output as it is, ADDED and CHANGED delete the old output
          // before writing it again, and REMOVED deletes the output and skips the write.
          switch (jarInput.getStatus()) {
          case NOTCHANGED:
            continue;
          case ADDED:
          case CHANGED:
            if (dstFile.exists()) {
              dstFile.delete();
            }
            break;
          case REMOVED:
            FileUtils.deleteFile(dstFile);
            continue;
          }
        }
        // An ignored jar still goes through the status check above, so it is copied again only on
        // a full run or when it has been added or changed.
        if (ignored) {
          Files.createParentDirs(dstFile);
          Files.copy(jarFile, dstFile);
        } else {
          rewriteJar(jarFile, dstFile);
        }
      }
      for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
        File dstDir;
        File srcDir = directoryInput.getFile();
        // dirIndex is shared across every TransformInput, so each directory input gets its own
        // number for the whole run.
        String dirName = uniqueDirName(dirIndex++, srcDir.getName());
        dstDir = invocation.getOutputProvider().getContentLocation(dirName,
                                          directoryInput.getContentTypes(),
                                          directoryInput.getScopes(), 
                                          Format.DIRECTORY);
        if (invocation.isIncremental()) {
          Map<File, Status> map = directoryInput.getChangedFiles();
          Iterator<Map.Entry<File, Status>> it = map.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<File, Status> entry = it.next();
            File inputFile = entry.getKey();
            switch (entry.getValue()) {
            case NOTCHANGED:
              break;
            case ADDED:
            case CHANGED:
              // The changed path is expanded through FileUtils.listFiles, and each file it returns
              // is rewritten to its mirrored output path.
              for (File childFile : FileUtils.listFiles(inputFile)) {
                File dstFile = resolveOutputFile(dstDir, srcDir, childFile);
                rewriteFile(childFile, dstFile);
              }
              break;
            case REMOVED:
              // The output path is built from the input's path inside srcDir, so the output copy
              // of a deleted input is removed.
              File dstFile = new File(dstDir, FileUtils.subPath(inputFile, srcDir));
              FileUtils.deleteFile(dstFile);
              break;
            }
          }
        } else {
          // On a full run every file that FileUtils.listFiles returns for the folder is rewritten,
          // after deleteAll above has emptied the output.
          for (File childFile : FileUtils.listFiles(srcDir)) {
            File dstFile = resolveOutputFile(dstDir, srcDir, childFile);
            rewriteFile(childFile, dstFile);
          }
        }
      }
    }
  }

}
