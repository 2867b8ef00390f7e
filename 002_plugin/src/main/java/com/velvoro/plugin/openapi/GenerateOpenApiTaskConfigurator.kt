/*
 * Holds the settings of the "generateOpenApi" extension as lazy Gradle properties. Each property
 * has a convention default, which applies until the build script sets a value.
 */
package com.velvoro.plugin.openapi

import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Gradle creates this through extensions.create and supplies the project as the constructor
 * argument.
 */
open class GenerateOpenApiTaskConfigurator @Inject constructor(
    project: Project
) {
    enum class Framework {
        MICRONAUT, SPRING
    }

    private val objects: ObjectFactory = project.objects

    val framework: Property<Framework> = objects.property(Framework::class.java).convention(Framework.SPRING)
    val inputDir: Property<String> = objects.property(String::class.java).convention("src/main/openapi")
    /**
     * Calling get() fixes the path as soon as the extension is created.
     */
    val outputDir: DirectoryProperty = objects.directoryProperty().convention(
        project.layout.buildDirectory.dir("generated/source/openapi").get()
    )
    /**
     * Generated packages start with this base, for example "gen." followed by the spec name.
     */
    val packageName: Property<String> = objects.property(String::class.java).convention("gen")
}
