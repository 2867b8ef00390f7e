/*
 * Applies the plugin by its id to a ProjectBuilder project and checks that it registers a
 * generateOpenApi extension with fixed defaults, and a generateOpenApi task whose properties show
 * the extension's values after they are changed.
 */
package com.velvoro.plugin

import com.velvoro.plugin.openapi.GenerateOpenApiTask
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework
import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenApiPluginTest {

    @TempDir
    lateinit var projectDir: File

    @Test
    fun `applying the plugin creates the extension with its defaults and a task that follows it`() {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("org.jetbrains.kotlin.jvm")
        project.pluginManager.apply("com.velvoro.openapi")

        val extension = project.extensions.getByName("generateOpenApi") as GenerateOpenApiTaskConfigurator
        assertEquals(Framework.SPRING, extension.framework.get())
        assertEquals("src/main/openapi", extension.inputDir.get())
        // The default output folder resolves under the project's build directory, so it is
        // compared as a File below projectDir.
        assertEquals(File(projectDir, "build/generated/source/openapi"), extension.outputDir.get().asFile)
        assertEquals("gen", extension.packageName.get())

        // The values change after the plugin is applied, so the task assertions below pass only if
        // the task reads the extension's current values rather than the defaults.
        extension.framework.set(Framework.MICRONAUT)
        extension.inputDir.set("specs")
        extension.outputDir.set(File(projectDir, "out"))
        extension.packageName.set("com.example")

        val task = project.tasks.getByName("generateOpenApi") as GenerateOpenApiTask
        assertEquals(Framework.MICRONAUT, task.framework.get())
        assertEquals("specs", task.inputDir.get())
        assertEquals(File(projectDir, "out"), task.outputDir.get().asFile)
        assertEquals("com.example", task.packageName.get())
    }
}
