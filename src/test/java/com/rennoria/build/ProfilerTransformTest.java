/*
 * Runs ProfilerTransform, the path used with AGP older than 8, on class folders and jars prepared
 * in a temporary folder. fake builds each AGP object as a proxy that answers methods by name, and
 * the transform helper puts together an invocation with one input, a content location inside an
 * output folder, and a deleteAll that empties that folder. Every run excludes com.example.skip.
 * The tests then read the output files with PluginTest's helpers: a rewritten class carries
 * rum$level, and one that was skipped does not.
 */
package com.rennoria.build;

import static com.rennoria.build.PluginTest.classBytes;
import static com.rennoria.build.PluginTest.entry;
import static com.rennoria.build.PluginTest.jar;
import static com.rennoria.build.PluginTest.level;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Transform path of AGP older than 8, with AGP's invocation played by proxies.
 */
public class ProfilerTransformTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A proxy answering each method by name; a Function answer is called with the arguments. */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Object... answers) {
    Map<Object, Object> byName = new HashMap<>();
    for (int i = 0; i < answers.length; i += 2) {
      byName.put(answers[i], answers[i + 1]);
    }
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      Object answer = byName.get(m.getName());
      return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
    });
  }

  private void transform(File out, boolean incremental, List<JarInput> jars, DirectoryInput dir)
      throws Exception {
    // getContentLocation takes a name, content types, scopes and a format; only the name and the
    // format are used, so the name 0_classes with DIRECTORY gives out/0_classes, and a name with
    // JAR gets .jar appended.
    Function<Object[], Object> location = args ->
        new File(out, args[0] + (args[3] == Format.JAR ? ".jar" : ""));
    TransformInput input = fake(TransformInput.class, "getJarInputs", jars,
        "getDirectoryInputs", dir == null ? List.of() : List.of(dir));
    // ProfilerTransform is given the temporary root as its path.
    ProfilerTransform transform = new ProfilerTransform(tmp.getRoot().getPath());
    transform.setCompileExcludes(new String[] {"com.example.skip"});
    transform.transform(fake(TransformInvocation.class, "getInputs", List.of(input),
        "isIncremental", incremental,
        "getOutputProvider", fake(TransformOutputProvider.class, "getContentLocation", location,
            "deleteAll", (Function<Object[], Object>) args -> {
              FileUtils.deleteFile(out);
              return null;
            })));
  }

  /**
   * Status stays null in full runs; only the incremental test sets one.
   */
  private static JarInput jarInput(File file, Status status) {
    return fake(JarInput.class, "getFile", file, "getStatus", status);
  }

  /**
   * The output name expected for a jar input: the hash code of its canonical path plus .jar.
   * getCanonicalPath works for a file that does not exist, which the incremental test relies on
   * for its removed jar.
   */
  private static String hash(File jar) throws Exception {
    return jar.getCanonicalPath().hashCode() + ".jar";
  }

  /**
   * A full run rewrites App and the class in lib.jar, but not Skip, which matches the exclude
   * prefix, and not the class in umetripsdk.jar, although no exclude prefix covers com.umetrip.
   * Newer, which cannot be read, is copied unchanged instead of failing the run, and the stale jar
   * left from an earlier run is deleted.
   */
  @Test
  public void rewritesDirectoriesAndJarsButExcludedClasses() throws Exception {
    File classes = tmp.newFolder("classes");
    Files.createDirectories(classes.toPath().resolve("com/example/skip"));
    Files.write(classes.toPath().resolve("com/example/App.class"), classBytes("com.example.App"));
    Files.write(classes.toPath().resolve("com/example/skip/Skip.class"),
        classBytes("com.example.skip.Skip"));
    File umetrip = new File(tmp.getRoot(), "libs/umetripsdk.jar");
    File lib = new File(tmp.getRoot(), "libs/lib.jar");
    jar(umetrip, "com/umetrip/U.class", classBytes("com.umetrip.U"));
    jar(lib, "com/example/lib/Lib.class", classBytes("com.example.lib.Lib"));
    // A class from a newer JDK, which the rewriter can't read.
    byte[] newer = classBytes("com.example.Newer");
    // Bytes 6 and 7 of a class file hold the major version, so setting byte 7 turns 52 (Java 8)
    // into 99.
    newer[7] = 99;
    Files.write(classes.toPath().resolve("com/example/Newer.class"), newer);
    File out = tmp.newFolder();
    // No input maps to this name, so it can only have come from an earlier run.
    File stale = new File(out, "12345.jar");
    jar(stale, "com/example/Gone.class", classBytes("com.example.Gone"));

    transform(out, false, Arrays.asList(jarInput(umetrip, null), jarInput(lib, null)),
        fake(DirectoryInput.class, "getFile", classes));

    assertNotNull(level(Files.readAllBytes(out.toPath().resolve("0_classes/com/example/App.class"))));
    assertNull(level(Files.readAllBytes(out.toPath().resolve("0_classes/com/example/skip/Skip.class"))));
    assertNotNull(level(entry(new File(out, hash(lib)), "com/example/lib/Lib.class")));
    assertNull(level(entry(new File(out, hash(umetrip)), "com/umetrip/U.class")));
    assertArrayEquals(newer, Files.readAllBytes(out.toPath().resolve("0_classes/com/example/Newer.class")));
    assertFalse(stale.exists());
  }

  @Test(expected = IOException.class)
  public void unreadableJarFailsTheTransform() throws Exception {
    File lib = new File(tmp.getRoot(), "libs/lib.jar");
    jar(lib, "com/example/lib/Lib.class", classBytes("com.example.lib.Lib"));
    // Cut short inside the class entry's data, as a jar whose download broke off.
    Files.write(lib.toPath(), Arrays.copyOf(Files.readAllBytes(lib.toPath()), 70));

    transform(tmp.newFolder(), false, List.of(jarInput(lib, null)), null);
  }

  /**
   * In an incremental run, a directory reported as ADDED is rewritten with everything under it, a
   * REMOVED class file loses its output copy, and a REMOVED jar loses its output jar.
   */
  @Test
  public void incrementalRunFollowsAddedDirectoriesAndRemovals() throws Exception {
    File classes = tmp.newFolder("classes");
    File added = new File(classes, "com/example/added");
    added.mkdirs();
    Files.write(added.toPath().resolve("Added.class"), classBytes("com.example.added.Added"));
    // The removed jar is never created; only its output name, derived from the path, matters.
    File removedJar = new File(tmp.getRoot(), "libs/gone.jar");
    File out = tmp.newFolder();
    File staleJar = new File(out, hash(removedJar));
    File staleClass = new File(out, "0_classes/com/example/Gone.class");
    Map<File, Status> changes = new HashMap<>();
    // The change names a directory, not a class file, so the transform has to descend into it to
    // find Added.class.
    changes.put(added, Status.ADDED);
    changes.put(new File(classes, "com/example/Gone.class"), Status.REMOVED);

    jar(staleJar, "com/example/Gone.class", classBytes("com.example.Gone"));
    staleClass.getParentFile().mkdirs();
    Files.write(staleClass.toPath(), classBytes("com.example.Gone"));

    transform(out, true, List.of(jarInput(removedJar, Status.REMOVED)),
        fake(DirectoryInput.class, "getFile", classes, "getChangedFiles", changes));

    assertNotNull(level(Files.readAllBytes(
        out.toPath().resolve("0_classes/com/example/added/Added.class"))));
    assertFalse(staleJar.exists());
    assertFalse(staleClass.exists());
  }
}
