package com.velvoro.plugin.openapi

import com.velvoro.plugin.openapi.template.OpenApiTemplate
import com.velvoro.plugin.util.extensions.listOpenApiSpecs
import com.velvoro.plugin.util.extensions.toKebabCase
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskAction

abstract class GenerateOpenApiTask : DefaultTask() {

    @get:Input
    abstract val framework: Property<GenerateOpenApiTaskConfigurator.Framework>

    @get:Input
    abstract val inputDir: Property<String>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Input
    abstract val packageName: Property<String>

    init {
        // The files under inputDir are inputs too, so editing a spec makes the task run again.
        inputs.files(inputDir.map { project.fileTree(it) })
    }

    @TaskAction
    fun generateOpenApi() {
        val framework = framework.get()
        // A relative inputDir, as the default src/main/openapi, is taken from the project's folder.
        val inputDir = project.file(inputDir.get()).path
        val outputDir = outputDir.get()
        val basePackage = packageName.get()

        // Generated Kotlin goes under main/kotlin of the output directory; mkdirs runs only when
        // that folder is missing.
        val mainFolder =
            outputDir.dir("main/kotlin").also {
                if (!it.asFile.exists())
                    it.asFile.mkdirs()
            }

        // Each spec gets its own package: the base package plus its path in kebab case, so two
        // paths with the same kebab form share one package.
        inputDir.listOpenApiSpecs().forEach { (path, spec) ->
            val servicePackage = "$basePackage.${path.toKebabCase()}"

            // A new template per spec; all write below the same root folder, separated only by
            // package.
            OpenApiTemplate(
                outputDir = mainFolder.toString(),
                basePackage = servicePackage,
                framework = framework
            ).apply {
                createModels(spec)
                createOperations(path, spec)
            }
        }

        // Add the generated sources to the main source set
        project.extensions.getByType(SourceSetContainer::class.java).getByName("main").java.srcDirs(mainFolder)
    }
}
