/*
 * Registers a build-script extension and a task, both named "generateOpenApi". Each task property
 * is bound to the matching extension property, so values set in the build script are read when the
 * task runs.
 */
package com.velvoro.plugin

import com.velvoro.plugin.openapi.GenerateOpenApiTask
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

@Suppress("unused")
class OpenApiPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // The extension is created before the task is registered so the configuration closure can
        // refer to it, and the project is passed on to its injected constructor.
        val openApiConfig = project.extensions.create("generateOpenApi", GenerateOpenApiTaskConfigurator::class.java, project)

        project.tasks.register("generateOpenApi", GenerateOpenApiTask::class.java) { openApiTask ->
            openApiTask.framework.set(openApiConfig.framework)
            openApiTask.inputDir.set(openApiConfig.inputDir)
            openApiTask.outputDir.set(openApiConfig.outputDir)
            openApiTask.packageName.set(openApiConfig.packageName)
        }
    }

    val Project.kotlin: KotlinJvmProjectExtension
        get() = extensions.getByName("kotlin") as KotlinJvmProjectExtension
}
