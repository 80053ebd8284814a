/*
 * Holds string constants for names, suffixes, package prefixes, task names and directory names,
 * plus two mutable flags and version fields. Each constant is a compile-time literal, so code
 * compiled against this class gets the value copied in and must be recompiled after a change. The
 * two flags are static and not final, so any code can set them and every caller then sees the same
 * value.
 */
package com.rennoria.build;

public class BuildConstants {
  public static final String nebulaBuildTag = "nebula-build";
  public static final String walletPackage = "com.alipay.android.phone.wallet";
  public static final String transportBuildTag = "transport-build";
  public static final String mobileSdkPackage = "com.alipay.android.phone.mobilesdk";
  /**
   * The dollar sign is how a nested class is written in a binary class name, here a nested class
   * of java.util.jar.JarVerifier.
   */
  public static final String jarVerifierStreamClass = "java.util.jar.JarVerifier$VerifierStream";
  public static final String tempDirName = "temp";
  public static final String tmpSuffix = ".tmp";
  public static final String tempBmpSuffix = ".tempbmp";
  public static final String jarSuffix = ".jar";
  public static final String dexSuffix = ".dex";
  public static final String mergedBundleDexName = "merged_bundle_dex";
  public static final String bdPrefix = ".bd_";
  public static final String dexTempSuffix = ".dextemp";
  public static final String writerName = "writer";
  public static final String productName = "rennoria";
  public static final String productId = "rennoria";
  public static final String apiSuffix = "-api";
  public static final String bluginCleanTask = "bluginClean";
  public static final String compileTask = "compile";
  public static final String javaWithJavacTask = "JavaWithJavac";
  public static final String dexMergerTaskPrefix = "transformDexArchiveWithDexMergerFor";
  public static final String packageKey = "package";
  /**
   * Together with the next two constants these name the nested folders of Gradle's dependency
   * cache.
   */
  public static final String cachesDir = "caches";
  public static final String modulesDir = "modules-2";
  public static final String filesDir = "files-2.1";
  public static final String outDir = "out";
  public static final String pathKey = "path";
  public static final String isKey = "is";
  /**
   * javac gives this name to the synthetic field through which an inner class reaches its
   * enclosing instance.
   */
  public static final String outerThisField = "this$0";
  public static final String nameKey = "name";
  public static final String dxPrefix = "dx-";
  public static final String invalidStatus = "invalid";
  public static final String registerTransformTask = "registerTransform";
  public static final String androidName = "android";
  public static final String ohosName = "ohos";
  public static final String manifestName = "Manifest";
  public static final String manifestFileName = "AndroidManifest.xml";
  /**
   * Defaults to false, like verbose below, until some code sets it.
   */
  public static boolean enabled;
  public static boolean verbose;
  /**
   * VersionInfo.version and VersionInfo.productName hold the same text as separate literals, so a
   * change here has to be made there too.
   */
  public static final String versionName = "8.18.1";
  public static final String buildTimeStamp = "20250108152849";
  
  public BuildConstants() {}
}
