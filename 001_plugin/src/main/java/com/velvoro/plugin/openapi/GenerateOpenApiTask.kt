/*
 * Gradle task that generates Kotlin sources from OpenAPI specs. It reads its four lazy properties,
 * prepares a "main/kotlin" folder under the output directory, and runs one OpenApiTemplate per
 * spec found in the input directory. Model generation runs before operation generation for each
 * spec. At the end it adds the generated folder to the main source set.
 */
package com.velvoro.plugin.openapi

import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework
import com.velvoro.plugin.openapi.template.OpenApiTemplate
import com.velvoro.plugin.util.extensions.listOpenApiSpecs
import com.velvoro.plugin.util.extensions.toKebabCase
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskAction

abstract class GenerateOpenApiTask : DefaultTask() {
    /**
     * The Input and OutputDirectory annotations let Gradle skip the task as up to date when none
     * of these values change.
     */
    @get:Input
    abstract val framework: Property<Framework>

    @get:Input
    abstract val inputDir: Property<String>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Input
    abstract val packageName: Property<String>

    @TaskAction
    fun generateOpenApi() {
        val framework: Framework = framework.get()
        val inputDir: String = inputDir.get()
        val outputDir: Directory = outputDir.get()
        val basePackage: String = packageName.get()

        // With the default output directory, files go to
        // build/generated/source/openapi/main/kotlin.
        val outFolder = outputDir.dir("main/kotlin")
        if (!outFolder.asFile.exists()) {
            outFolder.asFile.mkdirs()
        }

        listOpenApiSpecs(inputDir).forEach { (filename, openapi) ->
            val servicePackage = "${basePackage}.${filename.toKebabCase()}"
            val openApiTemplate = OpenApiTemplate(outFolder.toString(), servicePackage, framework)
            openApiTemplate.createModels(openapi)
            openApiTemplate.createOperations(filename, openapi)
        }

        // Add these classes to sourceSets
        val sourceSets = project.extensions.getByType(SourceSetContainer::class.java)
        // This registration happens only when the task action runs, not while the build is being
        // configured.
        sourceSets.getByName("main").java.srcDirs(outFolder)
    }
}
