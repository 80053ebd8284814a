package com.rennoria.build

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.rum.ReWriter
import java.io.ByteArrayInputStream
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/**
 * AGP 8 起没有 Transform，改由 instrumentation API 对每个变体的类插桩
 */
class ProjectHook(project: Project) {
    init {
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // The callback runs once for each variant, since the selector picks all of them.
        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            // ALL covers the app's classes and its libraries, as the transform's scopes do.
            variant.instrumentation.transformClassesWith(
                ProfilerClassVisitorFactory::class.java, InstrumentationScope.ALL) {}
        }
    }
}

/**
 * Hands each class to ReWriter whole and replays what comes back into the next visitor.
 */
abstract class ProfilerClassVisitorFactory : AsmClassVisitorFactory<InstrumentationParameters.None> {

    /**
     * Every class is offered. Any skipping is left to ReWriter.
     */
    override fun isInstrumentable(classData: ClassData): Boolean = true

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        // With flags 0 the writer computes neither frames nor maxs, so it keeps them exactly as
        // the upstream reader sends them.
        val writer = ClassWriter(0)
        return object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitEnd() {
                // The bytes are taken only after super.visitEnd, when the writer holds the whole
                // class.
                super.visitEnd()
                val original = writer.toByteArray()
                // A null result from ReWriter leaves the class unchanged.
                val code = ReWriter.visitClassBytes(ByteArrayInputStream(original)) ?: original
                // nextClassVisitor gets nothing during the first pass, because super delegates to
                // the writer. Here it receives the finished class in one go.
                ClassReader(code).accept(nextClassVisitor, 0)
            }
        }
    }
}
