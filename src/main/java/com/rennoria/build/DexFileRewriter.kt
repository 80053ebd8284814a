package com.rennoria.build

import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.OutputMode
import com.android.tools.r8.origin.Origin
import com.googlecode.d2j.dex.Dex2jar
import com.rum.ReWriter
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * 门户构建的 dex 插桩：bundle jar 与合并后的 dex 的备份、改写与还原
 */
object DexFileRewriter {

    /**
     * Deletes the tree at path; true when nothing is left there.
     */
    fun deleteDirectory(path: String): Boolean {
        val dir = File(path)
        // deleteFile reports nothing, so success is judged by whether the path is still there. A
        // path that never existed gives true.
        FileUtils.deleteFile(dir)
        return !dir.exists()
    }

    /**
     * Copies file to its own path with suffix appended, over an older copy, and returns the copy.
     */
    fun copyWithSuffix(file: File, suffix: String): File =
        file.copyTo(File(file.path + suffix), overwrite = true)

    /**
     * Copies a .tempbmp backup back over the jar it was taken from; the backup stays.
     */
    fun restoreJarBackup(path: String) {
        val backup = File(path)
        if (backup.isFile) {
            backup.copyTo(File(path.removeSuffix(BuildConstants.tempBmpSuffix)), overwrite = true)
        }
    }

    /**
     * Rewrites every class of a dex file through ReWriter and writes the result back as dex.
     */
    fun rewriteDexFile(file: File) {
        val temp = File(file.path + BuildConstants.dexTempSuffix)
        try {
            val classes = File(temp, BuildConstants.tempDirName)
            val out = File(temp, BuildConstants.outDir)
            classes.mkdirs()
            out.mkdirs()
            // The dex is turned back into class files under the temp tree, because ReWriter and D8
            // both work on class bytes.
            Dex2jar.from(file).to(classes.toPath())
            val command = D8Command.builder().setDisableDesugaring(true)
                .setOutput(out.toPath(), OutputMode.DexIndexed)
            for (classFile in FileUtils.listFiles(classes)) {
                if (classFile.name.endsWith(".class")) {
                    // A null result from ReWriter leaves the class unchanged.
                    val code = classFile.inputStream().use { ReWriter.visitClassBytes(it) } ?: classFile.readBytes()
                    command.addClassProgramData(code, Origin.unknown())
                }
            }
            D8.run(command.build())
            // With DexIndexed output, D8 names the first dex file classes.dex.
            File(out, "classes" + BuildConstants.dexSuffix).copyTo(file, overwrite = true)
        } finally {
            // The whole temp tree is removed even when Dex2jar or D8 throws, so no work folders
            // stay beside the dex.
            FileUtils.deleteFile(temp)
        }
    }

    /**
     * Replaces every dex entry of a bundle jar with its rewritten form, in place.
     */
    fun rewriteDexInJar(file: File) {
        // The new jar is built beside the old one and moved over it only after every entry is
        // written. A failure part way leaves the bundle jar as it was.
        val tmp = File(file.path + BuildConstants.tmpSuffix)
        ZipFile(file).use { zip ->
            ZipOutputStream(tmp.outputStream()).use { out ->
                for (entry in zip.entries()) {
                    // Only the name is carried over. The old entry's sizes and CRC would not match
                    // rewritten dex bytes.
                    out.putNextEntry(ZipEntry(entry.name))
                    if (!entry.isDirectory && entry.name.endsWith(BuildConstants.dexSuffix)) {
                        // rewriteDexFile works on a path, so each dex entry takes a round trip
                        // through a temp file in the jar's own folder, removed in finally.
                        val dex = File.createTempFile(BuildConstants.dxPrefix, BuildConstants.dexSuffix, file.parentFile)
                        try {
                            dex.writeBytes(zip.getInputStream(entry).use { it.readBytes() })
                            rewriteDexFile(dex)
                            out.write(dex.readBytes())
                        } finally {
                            dex.delete()
                        }
                    } else {
                        zip.getInputStream(entry).use { it.copyTo(out) }
                    }
                    out.closeEntry()
                }
            }
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
