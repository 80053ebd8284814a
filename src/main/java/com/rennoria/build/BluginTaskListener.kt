/*
 * Hooks Gradle task execution to instrument bytecode in bundled library jars, dex files and the
 * project's manifest. The constructor either builds a ProjectHook or, on older AGP, registers a
 * ProfilerTransform by reflection. beforeExecute records jar directories from
 * compile*JavaWithJavac inputs, and when a package* task starts it backs up and rewrites the jars
 * in those directories. afterExecute records dex merger outputs, then on package* tasks restores
 * jar backups and rewrites the recorded dex files; manifest tasks feed ReWriter. All jar and dex
 * work depends on setprotal(true) and a false BuildConstants.verbose, and dex work also needs
 * setprotalAll(true), so the setters must run before tasks execute.
 */
package com.rennoria.build

import com.android.build.api.transform.Transform
import com.rennoria.version.AgpVersion
import com.rum.ReWriter
import java.io.File
import java.util.Collections
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.tasks.TaskState

/**
 * 编译插桩任务监听
 */
open class BluginTaskListener : TaskExecutionListener {
    /**
     * Stays null until setexclude; passed to the transform and to ReWriter under COMPILE_EXCLUDE.
     */
    private var excludePatterns: Array<String>? = null
    /**
     * Defaults to LEVEL_HIGH (2) unless setLog changes it.
     */
    private var logLevel = LogLevel.LEVEL_HIGH
    /**
     * Gates jar collection and rewriting; protalAll additionally gates dex rewriting.
     */
    private var protal: Boolean = false
    private var protalAll: Boolean = false
    /**
     * Non-null only on the older-AGP path, so the setters forward values only there.
     */
    private var transform: ProfilerTransform?
    private var excludeFilePath: String? = null
    private var project: Project
    private var projectPath: String?

    private val dexOutputs: MutableList<File>? =
        Collections.synchronizedList(ArrayList<File>())
    /**
     * Holds directories two levels above matching jars, kept unique by absolute path.
     */
    private val bundleDirs: MutableList<File>? =
        Collections.synchronizedList(ArrayList<File>())

    constructor(project: Project, projectPath: String?) {
        // Global switch stays off until setprotal turns it on.
        BuildConstants.enabled = false
        this.project = project
        this.projectPath = projectPath
        this.transform = null

        // 版本判断
        val version = AgpVersion.current()
        println("AGPVersion: $version")

        // 新版本 AGP 使用新 API，低版本注册 Transform
        if (version >= AgpVersion.minNewApiVersion()) {
            // Built only for its side effects; transform stays null on this path.
            ProjectHook(project)
        }else{
            // 低版本：通过反射注册 Transform
            val android = project.extensions.getByName("android")
            // Looks up registerTransform(Transform, Object[]) on the android extension; the lookup
            // throws if that method is absent.
            val method = android::class.java.getMethod("registerTransform",
                Transform::class.java, Array<Any>::class.java)
            transform = ProfilerTransform(projectPath)
            // Registers the transform with an empty dependency array.
            method.invoke(android, transform, arrayOf<Any>())
        }
    }

    /**
     * 从Task的outputs目录中找到AndroidManifest.xml
     */
    private fun findManifest(dir: File): File? {
        // Depth-first search that returns the first file whose path ends in AndroidManifest.xml.
        if (dir.isFile && dir.absolutePath.endsWith("AndroidManifest.xml")) {
            return dir
        }
        if (dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (f in files) {
                    val m = findManifest(f)
                    if (m != null) {
                        return m
                    }
                }
            }
        }
        return null
    }

    override fun beforeExecute(task: Task) {
        val inputs = task.getInputs().files
        val bundleDirs = bundleDirs
        // 打包前处理已收集的 transport-build / nebula-build 目录下的 jar
        if ((task.name.startsWith("package")) && protal && !BuildConstants.verbose
            && bundleDirs != null && bundleDirs.size > 0
        ) {
            // Once any transport-build directory is seen, hasTransport stays true, so nebulaPath
            // keeps the last nebula-build directory found before it.
            var hasTransport = false
            var nebulaPath = ""
            for (file in bundleDirs) {
                if (file.absolutePath.contains("transport-build")) {
                    hasTransport = true
                }
                if (!hasTransport && file.absolutePath.contains("nebula-build")) {
                    nebulaPath = file.absolutePath
                }
                // Every collected directory is rewritten, whichever kind it is.
                rewriteBundleJars(file)
            }

            // 未收集到 transport-build 时，从 nebula-build 所在的缓存目录推算其位置
            if (!hasTransport && "" != nebulaPath) {
                // In the Gradle cache layout
                // files-2.1/<group>/nebula-build/<version>/<hash>/x.jar, nebulaPath is <version>,
                // and three parents up gives files-2.1.
                val cacheRoot = File(nebulaPath).parentFile.parentFile.parentFile
                val transportDir = File(cacheRoot, "com.alipay.android.phone.mobilesdk${File.separator}transport-build")
                // Each entry under transport-build, usually a version directory, is rewritten
                // recursively; a missing directory yields null and is skipped.
                val transportFiles = transportDir.listFiles()
                if (transportFiles != null) {
                    for (transportFile in transportFiles) {
                        rewriteBundleJars(transportFile)
                    }
                }
            }
        }

        //执行编译任务，搜集jar任务
        if (protal && !BuildConstants.verbose) {
            // Collection happens only while Java compile tasks start.
            if ((task.name.startsWith("compile") && task.name.endsWith("JavaWithJavac"))) {
                for (file in inputs) {
                    if ((file.name.startsWith("transport-build") ||
                                file.name.startsWith("nebula-build")) &&
                        file.name.endsWith(".jar")
                    ) {
                        // For .../<version>/<hash>/x.jar this is the <version> directory.
                        val jarDir = file.parentFile.parentFile
                        var collected = false
                        // Linear scan prevents the same directory from being added twice.
                        for (collectedDir in bundleDirs!!) {
                            if (collectedDir.absolutePath == jarDir.absolutePath) {
                                collected = true
                                break
                            }
                        }
                        if (!collected) {
                            bundleDirs!!.add(jarDir)
                        }
                    }
                }
            }
        }
    }

    override fun afterExecute(task: Task, state: TaskState) {
        val taskName=task.name
        // 收集 dex 合并任务的输出
        if ((taskName.startsWith("transformDexArchiveWithDexMergerFor")) &&
            protal && !BuildConstants.verbose && protalAll
        ) {
            val outputs = task.getOutputs().files
            for (outfile in outputs) {
                // Each output is stored as a new File built from its absolute path.
                dexOutputs!!.add(File(outfile.absolutePath))
            }
        }
        if (taskName.startsWith("package")) {
            // Passing false restores the backups but keeps the list, so every later package task
            // restores them again.
            cleanJars(false)
            if (protal && !BuildConstants.verbose && protalAll) {
                // Rewriting happens after packaging finishes, and clearing the list stops the next
                // package task from rewriting the same dex again.
                for (dex in dexOutputs!!) {
                    rewriteDexFiles(dex)
                }
                dexOutputs?.clear()
            }
        }
        // Only this project's tasks whose names end in Manifest, e.g. processDebugManifest.
        if (task.project == project && task.name.endsWith("Manifest")) {
            val outputs = task.getOutputs().files
            for (file in outputs) {
                val m = findManifest(file)
                if (m != null) {
                    // These keys are what ReWriter receives together with the manifest path.
                    var args = HashMap<String, Any?>()
                    args["COMPILE_EXCLUDE"] = excludePatterns
                    args["COMPILE_EXCLUDE_FILE_PATH"] = excludeFilePath
                    args["LEVEL"] = logLevel
                    ReWriter.agentmain(m.absolutePath, args)
                }
            }
        }
    }


    /**
     * 设置插桩排除项
     */
    fun setexclude(vararg exclude: String) {
        // Copies the varargs into a new array, which is also forwarded.
        val patterns = arrayOf(*exclude)
        excludePatterns = patterns
        // When transform is null, the patterns are only kept for manifest rewriting.
        if (transform != null) {
            transform!!.setCompileExcludes(patterns)
        }
    }

    /**
     * 设置日志级别
     */
    fun setLog(level: Int) {
        logLevel = level
        if (transform != null) {
            transform!!.setLevel(level)
        }
    }

    /**
     * 打开/关闭 激活状态
     */
    fun setprotal(protal: Boolean) {
        this.protal = protal
        // Publishes the switch globally alongside the instance field.
        BuildConstants.enabled = protal

        println("BLUGIN: Protal: ${BuildConstants.enabled}")
        try{
            if (this.protal) {
                println(":::-2")
            }
        }catch (err:Throwable){
            println("BLUGIN: $err")
            err.printStackTrace()
        }
        if (this.protal) {
            // Each bluginClean task gets a doLast action that deletes the cached module
            // directories holding rewritten jars.
            val cleanTasks = project.getTasksByName("bluginClean", false)
            if (cleanTasks != null && cleanTasks.isNotEmpty()) {
                for (cleanTask in cleanTasks) {
                    cleanTask.doLast {
                        println("blugin:clean workspace***")

                    // Built under the Gradle user home, following the modules-2/files-2.1 cache
                    // layout.
                    val root = project.gradle.gradleUserHomeDir
                    val suffix = "caches${File.separator}" +
                            "modules-2${File.separator}files-2.1${File.separator}"
                        val nebula =
                            File(root, "${suffix}com.alipay.android.phone.wallet${File.separator}nebula-build")
                        val transport =
                            File(root, "${suffix}com.alipay.android.phone.mobilesdk${File.separator}transport-build")
                        // Results are only printed, and a failed delete does not stop the task.
                        val dnResult = DexFileRewriter.deleteDirectory(nebula.absolutePath)
                        val dtResult = DexFileRewriter.deleteDirectory(transport.absolutePath)
                        println("blugin: dn result:$dnResult  dt result:$dtResult")

                    }
                }
            }
        }
    }

    /**
     * 设置插桩排除文件路径
     */
    fun setexcludeFilePath(excludeFilePath: String?) {
        this.excludeFilePath = excludeFilePath
        if (transform != null) {
            transform!!.setCompileExcludeFilePath(excludeFilePath)
        }
    }

    fun setWhiteList(whiteList: String?) {
        // Stored as a JVM system property so other code in the same build process can read it.
        System.setProperty("bonree_white_list", whiteList)
    }

    fun setprotalAll(protalAll: Boolean) {
        // Read only in afterExecute.
        this.protalAll = protalAll
    }

    companion object CacheCleaner {
        /**
         * Holds jar backups that cleanJars restores; only cleanJars(true) clears it.
         */
        private val tempFiles: MutableList<File>? = Collections.synchronizedList(ArrayList<File>())
        /**
         * Holds .bd_ copies made before each dex file is rewritten.
         */
        private val dexBackups: MutableList<File> = Collections.synchronizedList(ArrayList<File>())

        fun rewriteBundleJars(dir: File) {
            val files = dir.listFiles()
            if (files != null && files.size > 0) {
                for (file in files) {
                    // Any entry that is not a matching jar, including "-api" jars, is recursed
                    // into; for a plain file listFiles returns null, so the call does nothing.
                    if (file.isFile && !file.name.contains("-api") && file.name.endsWith(".jar") &&
                        (file.name.contains("transport-build") ||
                                file.name.contains("nebula-build"))
                    ) {
                        try {
                            // The backup is made first so that cleanJars can restore the jar after
                            // packaging.
                            val tempBackup = DexFileRewriter.copyWithSuffix(file, ".tempbmp")
                            tempFiles!!.add(tempBackup)
                            DexFileRewriter.rewriteDexInJar(file)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        rewriteBundleJars(file)
                    }
                }
            }
        }

        private fun rewriteDexFiles(dir: File) {
            val files = dir.listFiles()
            if (files?.isNotEmpty() == true) {
                for (file in files) {
                    if (file.isFile && file.name.endsWith(".dex")) {
                        try {
                            System.gc()
                            dexBackups.add(DexFileRewriter.copyWithSuffix(file, ".bd_"))
                            DexFileRewriter.rewriteDexFile(file)
                        } catch (e: Exception) {
                            System.err.println("blugin: $e")
                            e.printStackTrace()
                        }
                    } else {
                        rewriteDexFiles(file)
                    }
                }
            }
        }

        @JvmStatic
        fun cleanJars(all: Boolean) {
            // Each recorded backup is restored to its jar.
            if (tempFiles != null && tempFiles.size > 0) {
                for (file in tempFiles) {
                    DexFileRewriter.restoreJarBackup(file.absolutePath)
                }
                if (all) {
                    tempFiles.clear()
                }
            }
        }
    }

    /**
     * Levels run from 0 to 3 and are passed as raw Ints.
     */
    object LogLevel {
        const val LEVEL_LOW = 0
        const val LEVEL_MID = 1
        const val LEVEL_HIGH = 2
        const val LEVEL_FULL = 3
    }
}
