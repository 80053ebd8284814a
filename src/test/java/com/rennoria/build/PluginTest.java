/*
 * Drives the plugin inside a Gradle test project. Each test first calls apply, which builds a
 * project in the temporary folder, marks it configured, adds a dynamic proxy as the
 * androidComponents extension, applies the plugin by id and returns its extension. apply also
 * fills the project and registered fields, which task and throughFactory read, so it has to run
 * before them. The tests then pass named tasks straight to the extension's beforeExecute and
 * afterExecute, with no real task run, and check the results with the static helpers that
 * ProfilerTransformTest imports too.
 */
package com.rennoria.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Instrumentation;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantSelector;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;
import com.android.tools.r8.origin.Origin;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import kotlin.jvm.functions.Function1;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The jobs through the plugin as Gradle applies it, with AGP 8 played by a proxy of its
 * androidComponents extension.
 */
public class PluginTest {
  /**
   * Each test gets a fresh folder, deleted after it, that holds the project directory, the Gradle
   * user home and every jar, dex and manifest the test writes.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Null until apply runs; task, throughFactory and several tests read it.
   */
  private Project project;
  /**
   * The argument array of the last transformClassesWith call the proxy saw: element 0 is the
   * factory class and element 1 the scope, as the first test asserts; it stays null if the plugin
   * never registers a factory.
   */
  private Object[] registered;

  /** The plugin applied by its id beside AGP 8's androidComponents extension. */
  private BluginTaskListener apply() throws Exception {
    // The user home is a separate temporary folder, so the cache folders that the bluginClean test
    // builds under getGradleUserHomeDir stay inside this test's folder.
    project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("app"))
        .withGradleUserHomeDir(tmp.newFolder("home")).build();
    // Marked configured, as in a build's execution phase: ProjectBuilder cannot evaluate a project
    // with Gradle's API jar alone, and setprotal's task lookup would evaluate it.
    ProjectStateInternal state = ((ProjectInternal) project).getState();
    state.toBeforeEvaluate();
    state.toEvaluate();
    state.toAfterEvaluate();
    state.configured();
    // The proxy implements all four AGP interfaces, so one object can be the extension, the
    // selector, the variant and its instrumentation at once; any call not handled by name returns
    // the proxy itself when the declared return type accepts it, so chains such as
    // selector().all() and variant.instrumentation come back to the same object.
    Object agp = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
        AndroidComponentsExtension.class, VariantSelector.class, Variant.class, Instrumentation.class},
        (self, method, args) -> {
          // onVariants takes the selector as args[0] and the callback as args[1], as ProjectHook
          // calls it; running the callback at once, with the proxy as the variant, means
          // registered is set before apply returns.
          if (method.getName().equals("onVariants")) {
            ((Function1<Object, ?>) args[1]).invoke(self);
          } else if (method.getName().equals("transformClassesWith")) {
            // The arguments are the factory class, the scope and a configuration callback; the
            // callback is only stored, never run.
            registered = args;
          } else if (method.getReturnType().isInstance(self)) {
            return self;
          }
          // void methods and any call whose return type the proxy does not implement get null.
          return null;
        });
    // The extension has to be in place before the plugin is applied, because ProjectHook looks it
    // up by type when it is constructed.
    project.getExtensions().add(AndroidComponentsExtension.class, "androidComponents",
        (AndroidComponentsExtension<?, ?, ?>) agp);
    project.getPluginManager().apply("rennoria");
    return (BluginTaskListener) project.getExtensions().getByName("rennoria");
  }

  /**
   * Task.create fails on a name already used in the project, so each test creates a given name
   * only once per project; the manifest test puts its second processDebugManifest task in a child
   * project.
   */
  private Task task(String name) {
    return project.getTasks().create(name);
  }

  /**
   * The factory class is abstract, so it is created through Gradle's object factory rather than by
   * a constructor. The bytes are read into the factory's visitor, which buffers the class, runs it
   * through ReWriter at visitEnd and replays the result into next, so next ends up holding the
   * rewritten class.
   */
  private byte[] throughFactory(byte[] code) {
    AsmClassVisitorFactory<?> factory = (AsmClassVisitorFactory<?>) project.getObjects()
        .newInstance((Class<?>) registered[0]);
    ClassWriter next = new ClassWriter(0);
    // Every method of this context answers null; createClassVisitor in ProjectHook does not read
    // its context.
    ClassContext context = (ClassContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ClassContext.class}, (self, method, args) -> null);
    new ClassReader(code).accept(factory.createClassVisitor(context, next), 0);
    return next.toByteArray();
  }

  /**
   * Builds the smallest class that can be named: a public Java 8 class extending Object, with no
   * fields, methods or interfaces. A dotted name goes in internal form, so "com.example.App" is
   * written as com/example/App.
   */
  static byte[] classBytes(String name) {
    ClassWriter writer = new ClassWriter(0);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null,
        "java/lang/Object", null);
    writer.visitEnd();
    return writer.toByteArray();
  }

  /** The value of the rum$level field, or null for a class that was not rewritten. */
  static Object level(byte[] code) {
    // A one-element array serves as a mutable holder, because the anonymous visitor can capture
    // only effectively final locals.
    Object[] value = {null};
    new ClassReader(code).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public FieldVisitor visitField(int access, String name, String desc, String sig, Object v) {
        // v is the field's constant value, which a static final int with an initial value carries
        // as an Integer; any other field leaves the holder as it was.
        value[0] = name.equals("rum$level") ? v : value[0];
        return null;
      }
    }, 0);
    return value[0];
  }

  /**
   * Writes a jar with exactly one entry. Parent folders are created first, since the tests place
   * jars in folders that do not exist yet, and closing the stream writes the zip's central
   * directory.
   */
  static void jar(File file, String entry, byte[] data) throws Exception {
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(data);
    }
  }

  static byte[] entry(File jar, String name) throws Exception {
    try (ZipFile zip = new ZipFile(jar)) {
      return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }
  }

  /**
   * Compiles the minimal class from classBytes with D8, desugaring off; DexIndexed output puts
   * everything in a single classes.dex in the new temporary directory.
   */
  private static byte[] dex(String className) throws Exception {
    Path out = Files.createTempDirectory("dex");
    D8.run(D8Command.builder().setDisableDesugaring(true).setOutput(out, OutputMode.DexIndexed)
        .addClassProgramData(classBytes(className), Origin.unknown()).build());
    return Files.readAllBytes(out.resolve("classes.dex"));
  }

  /**
   * ISO-8859-1 maps each byte to exactly one char, so any dex decodes without error and the ASCII
   * field name is found wherever its bytes sit in the dex string data.
   */
  private static boolean rewritten(byte[] dex) {
    return new String(dex, StandardCharsets.ISO_8859_1).contains("rum$level");
  }

  /**
   * Checks that with AGP 8 the plugin adds bluginClean, registers ProfilerClassVisitorFactory for
   * all scopes, and that a class run through that factory gains rum$level.
   */
  @Test
  public void appliesWithAgp8AndInstrumentsThroughProjectHook() throws Exception {
    apply();
    assertNotNull(project.getTasks().findByName("bluginClean"));
    assertEquals(ProfilerClassVisitorFactory.class, registered[0]);
    assertEquals(InstrumentationScope.ALL, registered[1]);
    assertNotNull(level(throughFactory(classBytes("com.example.App"))));
  }

  @Test
  public void theBuildsEndTakesBackItsShutdownHook() throws Exception {
    // ApplicationShutdownHooks keeps the JVM's registered hooks in a static map named hooks;
    // reading it is the only way to count them.
    Field field = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
    field.setAccessible(true);
    Map<?, ?> hooks = (Map<?, ?>) field.get(null);
    // Only hooks whose class lies under com.rennoria are counted, so hooks that Gradle or the JVM
    // register do not change the result.
    Supplier<Long> pluginHooks = () -> hooks.keySet().stream()
        .filter(hook -> hook.getClass().getName().startsWith("com.rennoria")).count();
    // Comparing with the count before apply, instead of with zero, tolerates hooks left behind by
    // earlier tests in the same JVM.
    long before = pluginHooks.get();
    apply();
    ((GradleInternal) project.getGradle()).getBuildListenerBroadcaster()
        .buildFinished(new BuildResult(project.getGradle(), null));
    // An equal count means any hook the plugin added while being applied has been removed by the
    // end of the build.
    assertEquals(before, (long) pluginHooks.get());
  }

  /**
   * Settings made on the extension take effect only once a processDebugManifest task has been
   * passed to afterExecute. Here com.example.skip is excluded directly, com.example.filed through
   * the exclude file, and com.example.skip.keep is let back in by the white list; the full log
   * level shows up as 3 in rum$level.
   */
  @Test
  public void settingsReachTheRewriterThroughTheManifestHook() throws Exception {
    BluginTaskListener ext = apply();
    File excludeFile = tmp.newFile("exclude.txt");
    Files.writeString(excludeFile.toPath(), "com.example.filed\n");
    ext.setexclude("com.example.skip");
    ext.setexcludeFilePath(excludeFile.getPath());
    ext.setWhiteList("com.example.skip.keep");
    ext.setLog(BluginTaskListener.LogLevel.LEVEL_FULL);
    Task manifest = task("processDebugManifest");
    // The manifest output is an empty file; this test looks only at the settings, not at what is
    // written into the manifest.
    manifest.getOutputs().file(tmp.newFile("AndroidManifest.xml"));
    ext.afterExecute(manifest, manifest.getState());

    assertNull(level(throughFactory(classBytes("com.example.skip.A"))));
    assertNull(level(throughFactory(classBytes("com.example.filed.C"))));
    // B lies under the excluded com.example.skip, but the white list prefix com.example.skip.keep
    // takes precedence, so B is rewritten and carries level 3.
    assertEquals(3, level(throughFactory(classBytes("com.example.skip.keep.B"))));
  }

  @Test
  public void manifestOfThisProjectAsksForInternet() throws Exception {
    BluginTaskListener ext = apply();
    String xml = "<manifest package=\"com.example\">\n</manifest>\n";
    // Both manifests start with identical text, so any difference after the two calls comes from
    // which project owns the task.
    File mine = new File(tmp.newFolder("merged"), "AndroidManifest.xml");
    File theirs = new File(tmp.newFolder("other"), "AndroidManifest.xml");
    Files.writeString(mine.toPath(), xml);
    Files.writeString(theirs.toPath(), xml);
    Task task = task("processDebugManifest");
    // The task's output is declared as the folder, not the file, so the manifest has to be looked
    // up inside that folder.
    task.getOutputs().dir(mine.getParentFile());
    // A child project both tests the other-project case and allows a second task named
    // processDebugManifest.
    Project other = ProjectBuilder.builder().withParent(project).build();
    Task otherTask = other.getTasks().create("processDebugManifest");
    otherTask.getOutputs().dir(theirs.getParentFile());

    ext.afterExecute(task, task.getState());
    ext.afterExecute(otherTask, otherTask.getState());

    assertTrue(Files.readString(mine.toPath()).contains("android.permission.INTERNET"));
    // The child project's manifest must stay byte for byte as written.
    assertEquals(xml, Files.readString(theirs.toPath()));
  }

  /**
   * With setprotal on, the bundle jar is rewritten for packaging and put back afterwards, while
   * the -api jar beside it is never touched. The jars reach the extension only as inputs of the
   * compile task, which goes to beforeExecute ahead of packageDebug.
   */
  @Test
  public void portalBundleJarsAreRewrittenForPackagingAndRestored() throws Exception {
    BluginTaskListener ext = apply();
    ext.setprotal(true);
    // Laid out as module name, version, a hash folder and the jar, following Gradle's files-2.1
    // cache.
    File version = new File(tmp.getRoot(), "transport-build/1.0");
    File bundle = new File(version, "abc/transport-build-1.0.jar");
    File api = new File(version, "abc/transport-build-1.0-api.jar");
    jar(bundle, "classes.dex", dex("com.example.bundle.Bundle"));
    jar(api, "classes.dex", dex("com.example.bundle.Api"));
    byte[] original = Files.readAllBytes(bundle.toPath());
    byte[] originalApi = Files.readAllBytes(api.toPath());
    Task compile = task("compileDebugJavaWithJavac");
    compile.getInputs().files(bundle, api);
    Task pack = task("packageDebug");

    ext.beforeExecute(compile);
    ext.beforeExecute(pack);
    assertTrue(rewritten(entry(bundle, "classes.dex")));
    // The bundle's original bytes are kept beside it with the .tempbmp suffix.
    assertArrayEquals(original, Files.readAllBytes(new File(bundle + ".tempbmp").toPath()));
    assertArrayEquals(originalApi, Files.readAllBytes(api.toPath()));

    ext.afterExecute(pack, pack.getState());
    // After packaging the bundle jar holds its original bytes again.
    assertArrayEquals(original, Files.readAllBytes(bundle.toPath()));
  }

  /**
   * With setprotal and setprotalAll on, the merged dex is left alone when the merger task ends and
   * is rewritten only once packageDebug has run, with its original bytes kept beside it as
   * classes.dex.bd_.
   */
  @Test
  public void protalAllRewritesTheMergedDexAfterPackaging() throws Exception {
    BluginTaskListener ext = apply();
    ext.setprotal(true);
    ext.setprotalAll(true);
    File dexDir = tmp.newFolder("dex");
    File merged = new File(dexDir, "classes.dex");
    byte[] original = dex("com.example.App");
    Files.write(merged.toPath(), original);
    Task merger = task("transformDexArchiveWithDexMergerForDebug");
    merger.getOutputs().dir(dexDir);
    Task pack = task("packageDebug");

    ext.afterExecute(merger, merger.getState());
    // The merger task alone must not change the dex.
    assertFalse(rewritten(Files.readAllBytes(merged.toPath())));
    ext.afterExecute(pack, pack.getState());

    assertTrue(rewritten(Files.readAllBytes(merged.toPath())));
    assertArrayEquals(original, Files.readAllBytes(new File(dexDir, "classes.dex.bd_").toPath()));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void bluginCleanDeletesTheBundleCachesInAPortal() throws Exception {
    BluginTaskListener ext = apply();
    // The Gradle user home is the temporary home folder set in apply, so both module folders sit
    // below the test's folder.
    File files = new File(project.getGradle().getGradleUserHomeDir(), "caches/modules-2/files-2.1");
    File nebula = new File(files, BuildConstants.walletPackage + "/nebula-build");
    File transport = new File(files, BuildConstants.mobileSdkPackage + "/transport-build");
    // A single zero byte is enough as content, because the test checks only that the folders are
    // deleted.
    jar(new File(nebula, "1.0/abc/nebula-build-1.0.jar"), "classes.dex", new byte[1]);
    jar(new File(transport, "1.0/abc/transport-build-1.0.jar"), "classes.dex", new byte[1]);
    // setprotal is switched on after apply, so the clean action has to read the setting when it
    // runs, not when the task is created.
    ext.setprotal(true);

    Task clean = project.getTasks().getByName("bluginClean");
    // Running the task's actions in order does its work without going through Gradle's task
    // execution.
    for (Action<? super Task> action : clean.getActions()) {
      action.execute(clean);
    }
    assertFalse(nebula.exists());
    assertFalse(transport.exists());
  }
}
