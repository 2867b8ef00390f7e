/*
 * Runs the generateOpenApi task end to end for each framework and checks the generated Kotlin by
 * its trimmed lines. generate builds a project in the temporary folder, applies both plugins,
 * copies the spec resources into the default input folder and then runs the task's actions
 * directly, without a Gradle build. The helpers below resolve files under the default output
 * folder and the default package gen. Each test calls generate once, on its own temporary folder.
 */
package com.velvoro.plugin.openapi

import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework
import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the generateOpenApi task of a project that applies the plugin by its id, on the specs in
 * the test resources, copied to the default inputDir: pets.yaml, a file that is no spec, and
 * more/store.json in a subfolder.
 */
class GenerateOpenApiTaskTest {

    @TempDir
    lateinit var projectDir: File

    /**
     * The specs resource is turned into a File, which works only while test resources sit on disk
     * and not inside a jar; a missing folder fails here through the !! check.
     */
    private val specs = File(javaClass.getResource("/specs")!!.toURI())

    private fun generate(framework: Framework): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("org.jetbrains.kotlin.jvm")
        project.pluginManager.apply("com.velvoro.openapi")
        // The spec tree goes to src/main/openapi, the extension's default inputDir, so inputDir is
        // never set in these tests.
        specs.copyRecursively(File(projectDir, "src/main/openapi"))
        (project.extensions.getByName("generateOpenApi") as GenerateOpenApiTaskConfigurator).framework.set(framework)
        val task = project.tasks.getByName("generateOpenApi")
        // Calling each action directly runs the task body without Gradle's up-to-date checks or
        // task dependencies.
        task.actions.forEach { it.execute(task) }
        return project
    }

    /**
     * Output lands in a main/kotlin folder below the default outputDir; the last test expects this
     * same folder among the Kotlin source folders of main.
     */
    private val mainFolder get() = File(projectDir, "build/generated/source/openapi/main/kotlin")

    /**
     * gen is the default packageName, and each spec's file name forms the next folder, so
     * pets.yaml leads to gen/pets/... paths.
     */
    private fun generated(path: String) = File(mainFolder, "gen/$path")

    /**
     * Lines are trimmed, so indentation is ignored, and each expected line only has to occur
     * somewhere in the file; neither order nor extra lines are checked. On failure the message
     * prints the whole file.
     */
    private fun assertLines(path: String, vararg expected: String) {
        val lines = generated(path).readLines().map { it.trim() }
        expected.forEach { assertTrue(it in lines, "$path lacks the line: $it\n${lines.joinToString("\n")}") }
    }

    @Test
    fun `spring models are data classes with their properties, annotations and imports`() {
        generate(Framework.SPRING)
        assertLines(
            "pets/models/Pet.kt",
            "package gen.pets.models",
            "import com.fasterxml.jackson.annotation.JsonFormat",
            "import java.time.LocalDate",
            "import javax.validation.constraints.NotBlank",
            "import javax.validation.constraints.NotNull",
            "data class Pet(",
            "@NotBlank val name: String,",
            "@NotNull @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = \"yyyy-MM-dd\") val born: LocalDate,",
            "val tag: String?,",
            "val owner: Owner?,",
        )
        // an object without properties or allOf: a class with no fields
        assertLines("pets/models/Owner.kt", "class Owner(")
        assertLines("pets/models/Toy.kt", "class Toy(")
        // allOf: the referenced Pet's fields and the inline member's, in one list
        assertLines(
            "pets/models/Dog.kt",
            "data class Dog(",
            "@NotBlank val name: String,",
            "val tag: String?,",
            "val barks: Boolean?,",
            "val friends: List<Pet>?,",
            "val color: String?,",
        )
        // Any occurrence of Introspected, as an import or an annotation, would mean Micronaut
        // output leaked into a Spring model.
        assertFalse(generated("pets/models/Pet.kt").readText().contains("Introspected"))
    }

    @Test
    fun `spring operations are one annotated interface per spec`() {
        generate(Framework.SPRING)
        assertLines(
            "pets/operations/PetsOperations.kt",
            "package gen.pets.operations",
            "import gen.pets.models.Pet",
            "import java.net.http.HttpResponse",
            "import javax.validation.Valid",
            "import org.springframework.web.bind.annotation.PathVariable",
            "import org.springframework.web.bind.annotation.RequestBody",
            "import org.springframework.web.bind.annotation.RequestHeader",
            "import org.springframework.web.bind.annotation.RequestMapping",
            "import org.springframework.web.bind.annotation.RequestMethod",
            "import org.springframework.web.bind.annotation.RequestParam",
            "public interface PetsOperations {",
            "@RequestMapping(value = [\"/pets/{petId}\"], method = [RequestMethod.POST], produces = [\"application/json\", \"application/xml\"])",
            "fun updatePet(",
            "@PathVariable petId: Int,",
            "@RequestParam limit: Int?,",
            "@RequestHeader traceId: String?,",
            "@Valid @RequestBody pet: Pet,",
            "): HttpResponse<List<Pet>>",
        )
        // a body in two media types is one parameter
        assertEquals(1, Regex("@RequestBody").findAll(generated("pets/operations/PetsOperations.kt").readText()).count())
    }

    @Test
    fun `micronaut models are introspected data classes`() {
        generate(Framework.MICRONAUT)
        val pet = generated("pets/models/Pet.kt").readText()
        assertTrue(pet.contains("import io.micronaut.core.annotation.Introspected\n"), pet)
        // The exact newlines show that the Introspected annotation sits on its own line directly
        // above the class, which the trimmed, unordered assertLines cannot show.
        assertTrue(pet.contains("@Introspected\ndata class Pet(\n"), pet)
        assertLines(
            "pets/models/Dog.kt",
            "@Introspected",
            "@NotNull @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = \"yyyy-MM-dd\") val born: LocalDate,",
            "val friends: List<Pet>?,",
        )
    }

    @Test
    fun `micronaut operations are one annotated interface per spec`() {
        generate(Framework.MICRONAUT)
        assertLines(
            "pets/operations/PetsOperations.kt",
            "import gen.pets.models.Pet",
            "import io.micronaut.http.HttpResponse",
            "import io.micronaut.http.annotation.Body",
            "import io.micronaut.http.annotation.Header",
            "import io.micronaut.http.annotation.PathVariable",
            "import io.micronaut.http.annotation.Post",
            "import io.micronaut.http.annotation.Produces",
            "import io.micronaut.http.annotation.QueryValue",
            "import javax.validation.Valid",
            "public interface PetsOperations {",
            "@Post(\"/pets/{petId}\")",
            "@Produces(\"application/json\", \"application/xml\")",
            "fun updatePet(",
            "@PathVariable petId: Int,",
            "@QueryValue limit: Int?,",
            "@Header traceId: String?,",
            "@Valid @Body pet: Pet,",
            "): HttpResponse<List<Pet>>",
        )
        // Any springframework text, in an import or an annotation, would mean Spring output leaked
        // into the Micronaut interface.
        assertFalse(generated("pets/operations/PetsOperations.kt").readText().contains("springframework"))
        // The count covers the whole file, so exactly one @Body may appear across all functions,
        // even though updatePet's body offers two media types.
        assertEquals(1, Regex("@Body").findAll(generated("pets/operations/PetsOperations.kt").readText()).count())
    }

    @Test
    fun `specs are found in subfolders, other files and schemas are skipped, responses without a 2xx body give Unit`() {
        val project = generate(Framework.SPRING)
        // the spec files are the task's inputs, so editing one runs it again
        assertTrue(File(projectDir, "src/main/openapi/more/store.json") in project.tasks.getByName("generateOpenApi").inputs.files.files)
        // The exact set shows that the file that is no spec yields nothing, that store.json yields
        // only an operations file, and that the more subfolder does not appear in the output path.
        assertEquals(
            setOf(
                "gen/pets/models/Pet.kt", "gen/pets/models/Dog.kt", "gen/pets/models/Owner.kt", "gen/pets/models/Toy.kt",
                "gen/pets/operations/PetsOperations.kt", "gen/store/operations/StoreOperations.kt",
            ),
            mainFolder.walk().filter { it.isFile }.map { it.relativeTo(mainFolder).invariantSeparatorsPath }.toSet()
        )
        // a 204 without content: no produces, and Unit
        val pets = generated("pets/operations/PetsOperations.kt").readText()
        // Matching exact text, indentation included, checks both the missing produces for the
        // content-less 204 and the four-space layout of a function with one parameter.
        assertTrue(
            pets.contains(
                "    @RequestMapping(value = [\"/pets/{petId}\"], method = [RequestMethod.DELETE])\n" +
                    "    fun deletePet(\n        @PathVariable petId: Int,\n    ): HttpResponse<Unit>\n"
            ), pets
        )
        // The lines ending in HttpResponse<Unit> and HttpResponse<Int> must both appear, so they
        // come from two different store functions.
        assertLines(
            "store/operations/StoreOperations.kt",
            "package gen.store.operations",
            "@RequestMapping(value = [\"/orders\"], method = [RequestMethod.GET])",
            "fun listOrders(",
            "): HttpResponse<Unit>",
            // a response schema without a $ref: its type
            "): HttpResponse<Int>",
        )
    }

    @Test
    fun `the output folder joins the main Kotlin source set`() {
        val project = generate(Framework.SPRING)
        val main = project.extensions.getByType(KotlinJvmProjectExtension::class.java).sourceSets.getByName("main")
        // srcDirs holds File objects, so this compares the exact main/kotlin folder and not the
        // outputDir above it.
        assertTrue(mainFolder in main.kotlin.srcDirs)
    }
}
