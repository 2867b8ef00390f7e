package com.velvoro.plugin

import com.velvoro.plugin.openapi.GenerateOpenApiTask
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator
import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

/**
 * The start, in place of Gradle, which is not at hand: does what a consuming build does. It makes
 * a project in the folder given with ProjectBuilder, applies the Kotlin JVM plugin and this plugin
 * by their ids, sets the generateOpenApi extension from the arguments, and runs the task.
 *
 * Arguments: <project folder> <SPRING|MICRONAUT> <inputDir> <packageName>
 */
fun main(args: Array<String>) {
    val (folder, framework, inputDir, packageName) = args
    val project = ProjectBuilder.builder().withProjectDir(File(folder)).build()
    project.pluginManager.apply("org.jetbrains.kotlin.jvm")
    project.pluginManager.apply("com.velvoro.openapi")
    project.extensions.configure(GenerateOpenApiTaskConfigurator::class.java) {
        it.framework.set(GenerateOpenApiTaskConfigurator.Framework.valueOf(framework))
        it.inputDir.set(inputDir)
        it.packageName.set(packageName)
    }

    val task = project.tasks.getByName("generateOpenApi") as GenerateOpenApiTask
    task.actions.forEach { it.execute(task) }

    println("Written:")
    task.outputDir.get().asFile.walk().filter { it.isFile }.sorted().forEach { println("  $it") }
    println("Kotlin source folders of main:")
    project.extensions.getByType(KotlinJvmProjectExtension::class.java).sourceSets.getByName("main")
        .kotlin.srcDirs.forEach { println("  $it") }

    // A JVM that used ProjectBuilder does not end by itself.
    exitProcess(0)
}
