/*
 * Adds a "generateOpenApi" build extension and a task of the same name, whose framework, input
 * folder, output folder and package name are taken from that extension.
 */
package com.velvoro.plugin

import com.velvoro.plugin.openapi.GenerateOpenApiTask
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

class OpenApiPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val openApiConfig =
            project.extensions.create("generateOpenApi", GenerateOpenApiTaskConfigurator::class.java, project)

        // register is lazy, so this block runs only when the task is first needed, after build
        // scripts have had a chance to fill in the extension.
        project.tasks.register("generateOpenApi", GenerateOpenApiTask::class.java) { openApiTask ->
            openApiTask.framework.set(openApiConfig.framework)
            openApiTask.inputDir.set(openApiConfig.inputDir)
            openApiTask.outputDir.set(openApiConfig.outputDir)
            openApiTask.packageName.set(openApiConfig.packageName)
        }
    }

    /**
     * getByName fails when no "kotlin" extension exists, and the cast fails when it is not the JVM
     * one.
     */
    val Project.kotlin: KotlinJvmProjectExtension
        get() = extensions.getByName("kotlin") as KotlinJvmProjectExtension
}
