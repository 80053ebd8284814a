package com.rennoria.android.gradle.plugin

import com.rennoria.build.BluginTaskListener
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.ProjectEvaluationListener
import org.gradle.api.ProjectState

class PluginImpl : Plugin<Project> {

    /**
     * Shared by both evaluation callbacks so cleanJars(true) runs only once per build, whichever
     * callback fires first. It is reset in buildFinished.
     */
    var cleared = false
    override fun apply(project: Project) {
        // 创建openrum扩展
        val ext = project.extensions.create("rennoria", BluginTaskListener::class.java, project, project.projectDir.absolutePath)

        // 注册全局监听
        project.gradle.addListener(ext)

        // 注册关闭hook
        // Covers a JVM that shuts down before the build ends; buildFinished removes it again, so a
        // long-lived daemon keeps no hook of a finished build.
        val shutdownHook = object : Thread() {
            override fun run() {
                super.run()
                BluginTaskListener.cleanJars(true)
            }
        }
        Runtime.getRuntime().addShutdownHook(shutdownHook)

        // 注册项目评估监听，首次评估时执行清理
        project.gradle.addProjectEvaluationListener(object : ProjectEvaluationListener {
            override fun beforeEvaluate(project: Project) {
                if (!cleared) {
                    cleared = true
                    println("blugin:cls")
                    BluginTaskListener.cleanJars(true)
                }
            }

            override fun afterEvaluate(project: Project, state: ProjectState) {
                if (!cleared) {
                    cleared = true
                    println("blugin:cls:")
                    BluginTaskListener.cleanJars(true)
                }
            }
        })

        // 注册build结束清理
        project.gradle.buildFinished {
            Runtime.getRuntime().removeShutdownHook(shutdownHook)
            BluginTaskListener.cleanJars(true)
            // Reset only after cleanJars(true), so a later build in the same JVM clears again on its
            // first evaluation.
            cleared = false
        }

        // 注册执行GC的清理任务
        project.tasks.create("bluginClean") {
            // System.gc only requests a collection; the JVM may ignore it.
            task -> System.gc()
        }
    }
}
