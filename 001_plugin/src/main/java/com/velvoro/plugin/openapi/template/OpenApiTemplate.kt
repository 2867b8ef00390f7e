/*
 * Generates Kotlin source files from a parsed OpenAPI document by filling Mustache templates
 * loaded from the classpath. createModels writes one data class per object schema under
 * basePackage.models. Each class takes its constructor properties from the schema's properties,
 * with $refs resolved and allOf compositions flattened. createOperations writes one operations
 * file built from the document's paths under basePackage.operations. Framework picks the Micronaut
 * or Spring form of the KClass handed to the template. Each model is also recorded in the shared
 * typeMapping and importMap, but only after its own constructor arguments are built.
 */
package com.velvoro.plugin.openapi.template

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework.MICRONAUT
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework.SPRING
import com.velvoro.plugin.util.KotlinLang.KAnnotation
import com.velvoro.plugin.util.KotlinLang.KClass
import com.velvoro.plugin.util.KotlinLang.KModifier.PUBLIC
import com.velvoro.plugin.util.KotlinLang.KProperty
import com.velvoro.plugin.util.KotlinLang.Properties
import com.velvoro.plugin.util.KotlinLang.Utils.importMap
import com.velvoro.plugin.util.KotlinLang.Utils.typeMapping
import com.velvoro.plugin.util.extensions.mkdirs
import com.velvoro.plugin.util.extensions.toCamelCase
import com.velvoro.plugin.util.extensions.toCamelCaseCapitalized
import com.velvoro.plugin.util.extensions.toKFunctionsWithMicronaut
import com.velvoro.plugin.util.extensions.toKFunctionsWithSpring

import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.parser.util.RefUtils

import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Writer
import java.util.StringTokenizer

/**
 * Holds only the output root, base package and framework; every call recomputes paths and template
 * data from the OpenAPI argument it is given.
 */
open class OpenApiTemplate(
    private val outputDir: String,
    private val basePackage: String,
    private val framework: Framework
) {

    /**
     * Schemas whose type is not "object" are skipped, and a document without components or schemas
     * writes nothing.
     */
    open fun createModels(openAPI: OpenAPI) {
        val packageName = "$basePackage.models"
        openAPI.components?.schemas?.forEach { (schemaName, schema) ->
            if (schema?.type == "object") {
                // Package dots become path separators, so outputDir "gen" with basePackage "com.x"
                // gives gen/com/x/models on Unix.
                val dirHome = outputDir + File.separator + packageName.replace(".", File.separator)
                mkdirs(dirHome)
                val modelName = schemaName.toCamelCaseCapitalized()
                val file = File(dirHome + File.separator + modelName + ".kt")
                val constructorArgs = generateConstructorArgs(schema, openAPI.components.schemas)
                val data = when (framework) {
                    Framework.MICRONAUT -> kClassModelMicronaut(modelName, packageName, constructorArgs)
                    Framework.SPRING -> kClassModelSpring(modelName, packageName, constructorArgs)
                }
                typeMapping[modelName] = "$packageName.$modelName"
                importMap[modelName] = "$packageName.$modelName"
                // The FileWriter opened here is closed inside executeTemplate after rendering.
                executeTemplate("model.mustache", FileWriter(file), data)
            }
        }
    }

    /**
     * Each call writes a single file named from the capitalized camel-case service name plus
     * "Operations", taking functions from all paths in the document.
     */
    fun createOperations(serviceName: String, openAPI: OpenAPI) {
        val packageName = "$basePackage.operations"
        val dirHome = outputDir + File.separator + packageName.replace(".", File.separator)
        mkdirs(dirHome)
        val name = serviceName.toCamelCaseCapitalized() + "Operations"
        val file = File(dirHome + File.separator + name + ".kt")
        val data = when (framework) {
            Framework.MICRONAUT -> kClassOperationMicronaut(name, packageName, openAPI)
            Framework.SPRING -> kClassOperationSpring(name, packageName, openAPI)
        }
        executeTemplate("operation.mustache", FileWriter(file), data)
    }

    /**
     * Spring operations are rendered as an interface whose helper list names
     * httpResponseForSpring.
     */
    private fun kClassOperationSpring(
        name: String,
        packageName: String,
        openAPI: OpenAPI
    ) = KClass(
        name = name,
        visibility = PUBLIC,
        packageName = packageName,
        interfaces = true,
        functional = toKFunctionsWithSpring(openAPI.paths),
        helpUtils = listOf("httpResponseForSpring"),
        framework = SPRING
    )

    /**
     * Same shape as the Spring variant, but functions come from the Micronaut converter and the
     * helper is httpResponseForMicronaut.
     */
    private fun kClassOperationMicronaut(
        name: String,
        packageName: String,
        openAPI: OpenAPI
    ) = KClass(
        name = name,
        visibility = PUBLIC,
        packageName = packageName,
        interfaces = true,
        functional = toKFunctionsWithMicronaut(openAPI.paths),
        helpUtils = listOf("httpResponseForMicronaut"),
        framework = MICRONAUT
    )

    /**
     * Only the Micronaut model gets the Introspected annotation; the Spring model has none.
     */
    private fun kClassModelMicronaut(
        modelName: String,
        packageName: String,
        constructorArgs: MutableList<KProperty>
    ) = KClass(
        name = modelName,
        dataClass = true,
        packageName = packageName,
        constructorArgs = constructorArgs,
        annotations = listOf(
            KAnnotation("Introspected")
        ),
        framework = MICRONAUT
    )

    private fun kClassModelSpring(
        modelName: String,
        packageName: String,
        constructorArgs: MutableList<KProperty>
    ) = KClass(
        name = modelName,
        dataClass = true,
        packageName = packageName,
        constructorArgs = constructorArgs,
        framework = SPRING
    )

    /**
     * Properties keep the iteration order of schema.properties, and allOf fields are appended
     * after them.
     */
    private fun generateConstructorArgs(
        schema: Schema<Any>,
        schemas: Map<String, Schema<Any>>
    ): MutableList<KProperty> {
        val constructorArgs = mutableListOf<KProperty>()

        schema.properties?.forEach { (propKey, propValue) ->

            if (propValue.`$ref` != null) {
                // The parent schema is still passed to createKProperty, because the required list
                // lives on the parent while the type comes from the resolved schema.
                val schemaRef = findSchemaRef(propValue.`$ref`, schemas)
                // A referenced object schema is typed by its model class.
                constructorArgs.add(createKProperty(schema, propKey, schemaRef).let {
                    if (schemaRef.type == "object") it.copy(type = RefUtils.computeDefinitionName(propValue.`$ref`).toCamelCaseCapitalized()) else it
                })
            } else {
                constructorArgs.add(createKProperty(schema, propKey, propValue))
            }

        }

        // A ComposedSchema without properties takes its fields from its allOf members.
        if (schema.properties == null && schema is ComposedSchema) {
            constructorArgs.addAll(extractAllOf(schema, schemas))
        }

        return constructorArgs
    }

    private fun createKProperty(
        schema: Schema<Any>,
        propKey: String,
        propValue: Schema<Any>
    ): KProperty {
        // A schema without a required list makes every property optional, which later makes it
        // nullable through isRequired.not().
        val isRequired = schema.required?.contains(propKey) ?: false
        val (isFormatted, type) = getSchemaTypes(propValue)
        val (outType, kType) = getKotlinType(propValue)
        val name = propKey.toCamelCase()
        val annotations = mutableListOf<KAnnotation>()
        if (isRequired) {
            // A required string gets NotBlank only when minLength is above zero; a required string
            // with no minLength gets no validation annotation.
            if (type == "string") {
                if (((propValue.minLength ?: 0) > 0))
                    annotations.add(KAnnotation("NotBlank"))
            } else {
                annotations.add(KAnnotation("NotNull"))
            }
        }
        // Only the date formats listed in getSchemaTypes set isFormatted, and a missing pattern is
        // written as an empty string.
        if (isFormatted) {
            annotations.add(
                KAnnotation(
                    "JsonFormat", hasProperties = true, properties =
                    listOf(
                        Properties(name = "shape", value = "JsonFormat.Shape.STRING", string = false),
                        Properties(name = "pattern", value = propValue.pattern ?: "", string = true)
                    )
                )
            )
        }
        // The third argument is true for optional properties; collection and collectionType come
        // from the outer pair of getKotlinType.
        return KProperty(
            name,
            kType,
            isRequired.not(),
            annotations = annotations,
            collection = outType.first,
            collectionType = outType.second
        )
    }

    // The schema name is the last segment of the ref path
    private fun findSchemaRef(ref: String, schemas: Map<String, Schema<Any>>): Schema<Any> {
        // Reversing lets the first "/" token be the last path segment: "#/components/schemas/Pet"
        // reversed starts with "teP", which reverses back to "Pet".
        val refSchemaName = StringTokenizer(ref.reversed()).nextToken("/").reversed()
        val findSchema = schemas.filter { it.key == refSchemaName }
        // A name that is absent from schemas makes the !! throw NullPointerException.
        return findSchema[refSchemaName]!!
    }

    private fun extractAllOf(
        schema: Schema<Any>,
        schemas: Map<String, Schema<Any>>
    ): MutableList<KProperty> {
        val args = mutableListOf<KProperty>()
        (schema as ComposedSchema).allOf?.forEach {
            // Inline allOf members are expanded directly, and a member with a $ref is resolved.
            // Both paths recurse, so nested allOf chains are flattened into one argument list.
            if (it.`$ref` == null) {
                args.addAll(generateConstructorArgs(it, schemas))
            } else {
                args.addAll(generateConstructorArgs(findSchemaRef(it.`$ref`, schemas), schemas))
            }
        }

        return args
    }

    /**
     * Returns whether a JsonFormat is needed and the key used for type lookup. For example, format
     * "date" gives true to "date", a plain string gives false to "string", format "uuid" gives
     * false to "uuid", and a non-string gives its own type.
     */
    private fun getSchemaTypes(propValue: Schema<Any>): Pair<Boolean, String?> {
        if (propValue.type == "string") {
            return when (propValue.format) {
                "date-time", "date", "dateTime" -> true to propValue.format
                null -> false to propValue.type
                else -> false to propValue.format
            }
        }

        return false to propValue.type
    }

    private fun getKotlinType(propValue: Schema<Any>): Pair<Pair<Boolean, String?>, String> {
        if (propValue.type == "array") {
            // Items with a type give it capitalized, e.g. List<String>; others the definition name
            // of their $ref, e.g. "#/components/schemas/Pet" gives List<Pet>.
            val itemType = (propValue as ArraySchema).items.run { type ?: RefUtils.computeDefinitionName(`$ref`) }
                .toCamelCaseCapitalized()
            // The outer pair marks a collection and holds its element type, and the second value
            // is the full Kotlin type.
            return (true to itemType) to "List<$itemType>"
        }
        val (_, type) = getSchemaTypes(propValue)
        // Non-array properties are looked up in typeMapping by the key from getSchemaTypes; a key
        // with no entry makes the !! throw.
        return (false to null) to typeMapping[type]!!
    }

    private fun executeTemplate(
        template: String,
        out: Writer?,
        data: Any?
    ) {
        // HTML escaping is off so characters such as < and > in generated types like List<String>
        // reach the file unchanged. Partials are loaded from the classpath root with ".mustache"
        // appended to the partial name.
        val mustache: Mustache.Compiler =
            Mustache.compiler().escapeHTML(false).withLoader { name: String ->
                InputStreamReader(
                    readFileAsLinesUsingGetResourceAsStream("/$name.mustache")
                )
            }
        // The main template name already carries its extension, so only a leading slash is added;
        // use closes the reader once the text is read.
        val tmpl: Template = mustache.compile(
            InputStreamReader(
                readFileAsLinesUsingGetResourceAsStream("/$template")
            ).use { it.readText() }
        )
        tmpl.execute(data, out)
        // Closing pushes buffered FileWriter output to the file.
        out?.close()
    }

    /**
     * Callers pass names starting with "/", so Class.getResourceAsStream resolves them from the
     * classpath root, not from this class's package.
     */
    private fun readFileAsLinesUsingGetResourceAsStream(fileName: String): InputStream {
        return javaClass.getResourceAsStream(fileName)
    }
}
