/*
 * Stand-in for the monitoring agent's class rewriter, which no registry serves. It keeps the two
 * calls the plugin makes: agentmain takes the settings and asks a manifest for INTERNET, and
 * visitClassBytes marks each class it rewrites with a field rum$level holding the log level.
 */
package com.rum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class ReWriter {
  private static final String FIELD = "rum$level";
  private static final String INTERNET = "android.permission.INTERNET";
  private static List<String> excludes = new ArrayList<String>();
  private static int level = 2;

  public static void agentmain(String path, Map<String, Object> args) throws IOException {
    List<String> prefixes = new ArrayList<String>();
    if (args.get("COMPILE_EXCLUDE") != null) {
      prefixes.addAll(Arrays.asList((String[]) args.get("COMPILE_EXCLUDE")));
    }
    if (args.get("COMPILE_EXCLUDE_FILE_PATH") != null) {
      for (String line : Files.readAllLines(Paths.get((String) args.get("COMPILE_EXCLUDE_FILE_PATH")))) {
        if (!line.trim().isEmpty()) {
          prefixes.add(line.trim());
        }
      }
    }
    excludes = prefixes;
    level = (Integer) args.get("LEVEL");

    Path manifest = Paths.get(path);
    if (manifest.endsWith("AndroidManifest.xml") && Files.isRegularFile(manifest)) {
      String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
      int tag = xml.indexOf("<manifest");
      int tagEnd = xml.indexOf('>', tag) + 1;
      if (!xml.contains(INTERNET) && tag >= 0 && tagEnd > 0) {
        xml = xml.substring(0, tagEnd) + "\n    <uses-permission android:name=\"" + INTERNET + "\"/>"
            + xml.substring(tagEnd);
        Files.write(manifest, xml.getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  public static byte[] visitClassBytes(InputStream in) throws IOException {
    byte[] original = in.readAllBytes();
    ClassReader reader = new ClassReader(original);
    String name = reader.getClassName().replace('/', '.');
    if (excluded(name)) {
      log("skipped " + name);
      return original;
    }
    final boolean[] marked = {false};
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public FieldVisitor visitField(int access, String field, String desc, String sig, Object value) {
        marked[0] |= FIELD.equals(field);
        return super.visitField(access, field, desc, sig, value);
      }

      @Override
      public void visitEnd() {
        if (!marked[0]) {
          super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
              | Opcodes.ACC_SYNTHETIC, FIELD, "I", null, level).visitEnd();
        }
        super.visitEnd();
      }
    }, 0);
    if (marked[0]) {
      log("skipped " + name);
      return original;
    }
    log("rewrote " + name);
    return writer.toByteArray();
  }

  /**
   * An exclude prefix skips a class unless the white list, handed over by the plugin as a system
   * property whose key ends in _white_list, lets it back in.
   */
  private static boolean excluded(String name) {
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.endsWith("_white_list")) {
        for (String allowed : System.getProperty(key).split(",")) {
          if (!allowed.trim().isEmpty() && name.startsWith(allowed.trim())) {
            return false;
          }
        }
      }
    }
    for (String prefix : excludes) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  private static void log(String message) {
    if (level >= 3) {
      System.out.println("rum: " + message);
    }
  }
}
