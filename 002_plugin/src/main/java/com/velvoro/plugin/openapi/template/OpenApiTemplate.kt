/*
 * Turns a parsed OpenAPI document into Kotlin source files by filling Mustache templates with
 * KotlinLang class descriptions. createModels writes one data class per object schema under
 * basePackage.models, building constructor properties from the schema's own properties or, for
 * composed schemas, from their allOf parts. createOperations writes one interface per service
 * under basePackage.operations from the document's paths. The framework given at construction
 * picks the Spring or Micronaut variant of each description. Each model name is also registered in
 * the shared mutable maps KotlinLang.Utils.typeMapping and importMap, so lookups through those
 * maps made after a model is written can find it.
 */
package com.velvoro.plugin.openapi.template

import com.samskivert.mustache.Mustache
import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator
import com.velvoro.plugin.util.KotlinLang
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
 * outputDir is the root source directory; basePackage is a dotted package name that is turned into
 * subdirectories below it.
 */
open class OpenApiTemplate(
    private val outputDir: String,
    private val basePackage: String,
    private val framework: GenerateOpenApiTaskConfigurator.Framework
) {

    open fun createModels(openAPI: OpenAPI) {
        val packageModels = "$basePackage.models"

        // Only schemas whose type is "object" produce a file; any other top-level schema is
        // skipped.
        openAPI.components?.schemas?.forEach { (schemaName, schema) ->
            if (schema?.type == "object") {
                // Example: outputDir "build/gen" and basePackage "com.acme" give
                // "build/gen/com/acme/models" where the separator is "/".
                val dirHome = "$outputDir${File.separator}${packageModels.replace(".", File.separator)}"
                dirHome.mkdirs()
                val modelName = schemaName.toCamelCaseCapitalized()
                val file = File("$dirHome${File.separator}${modelName}.kt")

                // The full schema map is passed along so that $ref properties and allOf parts can
                // be resolved by name.
                val constructorArgs = generateConstructorArgs(schema, openAPI.components.schemas)
                val encapsulateClass = when(framework) {
                    GenerateOpenApiTaskConfigurator.Framework.MICRONAUT -> kClassModelMicronaut(modelName, packageModels, constructorArgs)
                    GenerateOpenApiTaskConfigurator.Framework.SPRING -> kClassModelSpring(modelName, packageModels, constructorArgs)
                }

                // A later schema with the same capitalized name overwrites the earlier entry in
                // both maps.
                KotlinLang.Utils.typeMapping[modelName] = "$packageModels.${modelName}"
                KotlinLang.Utils.importMap[modelName] = "$packageModels.${modelName}"

                // executeTemplate closes this FileWriter after rendering, and FileWriter replaces
                // any existing file of the same name.
                executeTemplate(
                    "model.mustache",
                    FileWriter(file),
                    encapsulateClass
                )
            }
        }
    }

    /**
     * Writes one interface file per call, named after the capitalized camel-case service name plus
     * "Operations", with functions built from all paths of the document.
     */
    fun createOperations(serviceName: String, openAPI: OpenAPI) {
        val packageOperations = "$basePackage.operations"

        val dirHome = "$outputDir${File.separator}${packageOperations.replace(".", File.separator)}"
        dirHome.mkdirs()

        val operationName = "${serviceName.toCamelCaseCapitalized()}Operations"
        val file = File("$dirHome${File.separator}${operationName}.kt")
        val encapsulateClass = when(framework) {
            GenerateOpenApiTaskConfigurator.Framework.MICRONAUT -> kClassOperationMicronaut(operationName, packageOperations, openAPI)
            GenerateOpenApiTaskConfigurator.Framework.SPRING -> kClassOperationSpring(operationName, packageOperations, openAPI)
        }

        executeTemplate(
            "operation.mustache",
            FileWriter(file),
            encapsulateClass
        )
    }

    /**
     * The Spring and Micronaut operation variants differ only in which paths extension builds the
     * functions, which extra import name is passed and which framework is recorded.
     */
    private fun kClassOperationSpring(
        operationName: String,
        packageOperations: String,
        openAPI: OpenAPI
    ): KotlinLang.KClass {
        return KotlinLang.KClass(
            name = operationName,
            modifier = KotlinLang.KModifier.PUBLIC,
            packageName = packageOperations,
            isInterface = true,
            functions = openAPI.paths.toKFunctionsWithSpring(),
            extraImports = listOf("httpResponseForSpring"),
            framework = GenerateOpenApiTaskConfigurator.Framework.SPRING
        )
    }

    private fun kClassOperationMicronaut(
        operationName: String,
        packageOperations: String,
        openAPI: OpenAPI
    ): KotlinLang.KClass {
        return KotlinLang.KClass(
            name = operationName,
            modifier = KotlinLang.KModifier.PUBLIC,
            packageName = packageOperations,
            isInterface = true,
            functions = openAPI.paths.toKFunctionsWithMicronaut(),
            extraImports = listOf("httpResponseForMicronaut"),
            framework = GenerateOpenApiTaskConfigurator.Framework.MICRONAUT
        )
    }


    private fun kClassModelSpring(
        modelName: String,
        packageModels: String,
        constructorArgs: List<KotlinLang.KProperty>
    ): KotlinLang.KClass {
        return KotlinLang.KClass(
            name = modelName,
            packageName = packageModels,
            isData = true,
            constructorArgs = constructorArgs,
            framework = GenerateOpenApiTaskConfigurator.Framework.SPRING
        )
    }

    /**
     * Unlike the Spring variant, the Micronaut model carries an Introspected annotation.
     */
    private fun kClassModelMicronaut(
        modelName: String,
        packageModels: String,
        constructorArgs: List<KotlinLang.KProperty>
    ): KotlinLang.KClass {
        return KotlinLang.KClass(
            name = modelName,
            packageName = packageModels,
            isData = true,
            annotations = listOf(KotlinLang.KAnnotation(type = "Introspected")),
            constructorArgs = constructorArgs,
            framework = GenerateOpenApiTaskConfigurator.Framework.MICRONAUT
        )
    }

    /**
     * Walks the schema's properties in map order, giving one KProperty each; a property with a
     * $ref is typed from the schema it points to.
     */
    private fun generateConstructorArgs(
        schema: Schema<Any>,
        schemas: MutableMap<String, Schema<Any>>
    ): MutableList<KotlinLang.KProperty> {
        val constructor: MutableList<KotlinLang.KProperty> = mutableListOf()
        schema.properties?.forEach { (propKey, propValue) ->
            if (propValue.`$ref` != null) {
                val partialSchema = findSchemaRef(propValue.`$ref`, schemas)
                // The required check still uses the outer schema, while the type comes from the
                // referenced schema, or is its model class when that schema is an object.
                constructor += createKProperty(schema, propKey, partialSchema).let {
                    // The referenced definition name is capitalized the same way createModels
                    // names its files, so the property type matches the generated model class.
                    if (partialSchema.type == "object") it.copy(type = RefUtils.computeDefinitionName(propValue.`$ref`).toCamelCaseCapitalized()) else it
                }
            } else {
                constructor += createKProperty(schema, propKey, propValue)
            }
        }

        // Composed schemas without own properties: collect the fields of their allOf parts
        if (schema.properties == null && schema is ComposedSchema) {
            constructor += extractAllOf(schema, schemas)
        }

        return constructor
    }

    /**
     * Nullability and validation come from the outer schema's required list, while the type and
     * date handling come from propValue.
     */
    private fun createKProperty(
        schema: Schema<Any>,
        propKey: String,
        propValue: Schema<Any>
    ): KotlinLang.KProperty {
        val isRequired = schema.required?.contains(propKey) ?: false
        val dateFormatted = getSchemaTypes(propValue)
        val type = getKotlinType(propValue)
        val serializeName = propKey.toCamelCase()
        val isList = type.first.first
        val isListType = type.first.second
        val nullable = !isRequired
        val annotations = mutableListOf<KotlinLang.KAnnotation>()

        if (isRequired) {
            // For formatted strings the key is the format, so a required "date-time" string gets
            // NotNull, not NotBlank; a required plain string gets NotBlank only when minLength is
            // above zero, otherwise no annotation.
            if (dateFormatted.second == "string") {
                if ((propValue.minLength ?: 0) > 0) {
                    annotations += KotlinLang.KAnnotation(type = "NotBlank")
                }
            } else {
                annotations += KotlinLang.KAnnotation(type = "NotNull")
            }
        }

        // Date formats get a JsonFormat with string shape; without a pattern in the schema the
        // pattern value is an empty string.
        if (dateFormatted.first) {
            val pattern = propValue.pattern ?: ""
            annotations += KotlinLang.KAnnotation(
                type = "JsonFormat",
                hasExtraProperties = true,
                extraProperties = listOf(
                    KotlinLang.Properties(
                        key = "shape",
                        value = "JsonFormat.Shape.STRING",
                        hasComma = false
                    ),
                    KotlinLang.Properties(key = "pattern", value = pattern, hasComma = true)
                )
            )
        }

        // type.second is the Kotlin type text; the list flag and element name from getKotlinType
        // go to hasOutType and outType.
        return KotlinLang.KProperty(
            name = serializeName,
            type = type.second,
            isNullable = nullable,
            hasOutType = isList,
            outType = isListType,
            annotations = annotations
        )
    }

    // Resolves a reference by the schema name in its last path segment
    private fun findSchemaRef(
        ref: String,
        schemas: MutableMap<String, Schema<Any>>
    ): Schema<Any> {
        // Reversing lets the first "/" token be the last segment: "#/components/schemas/Pet"
        // reversed yields token "teP", reversed back to "Pet".
        val tokenizer = StringTokenizer(ref.reversed())
        val partialRef = tokenizer.nextToken("/").reversed()
        // A name with no matching schema fails with a NullPointerException from !!.
        return schemas.filter { it.key == partialRef }[partialRef]!!
    }

    /**
     * Fields are appended in allOf order with no merging, so a field defined in two parts appears
     * twice.
     */
    private fun extractAllOf(
        schema: Schema<Any>,
        schemas: MutableMap<String, Schema<Any>>
    ): MutableList<KotlinLang.KProperty> {
        val listAllOf: MutableList<KotlinLang.KProperty> = mutableListOf()
        // The cast only serves as a smart cast; callers pass ComposedSchema instances only.
        schema as ComposedSchema
        schema.allOf?.forEach {
            // An allOf part with a $ref is resolved; any other is read inline. Each part goes back
            // through generateConstructorArgs, so nested allOf is flattened into one field list.
            if (it.`$ref` != null) {
                listAllOf += generateConstructorArgs(
                    findSchemaRef(it.`$ref`, schemas),
                    schemas
                )
            } else{
                listAllOf += generateConstructorArgs(it, schemas)
            }
        }
        return listAllOf
    }

    /**
     * Returns whether the property is a date plus the key used for type lookup: string/date-time
     * gives (true, "date-time"), string/uuid gives (false, "uuid"), and integer/int64 gives
     * (false, "integer") because format is read only for strings.
     */
    private fun getSchemaTypes(propValue: Schema<Any>): Pair<Boolean, String> {
        return if (propValue.type == "string" && propValue.format != null) {
            when (propValue.format) {
                "date-time", "date", "dateTime" -> {
                    Pair(true, propValue.format)
                }
                else -> {
                    Pair(false, propValue.format)
                }
            }
        } else {
            Pair(false, propValue.type)
        }
    }

    /**
     * Returns ((isList, element name), Kotlin type text); non-array properties use (false, null)
     * for the first part.
     */
    private fun getKotlinType(propValue: Schema<Any>): Pair<Pair<Boolean, String?>, String> {
        return if (propValue.type == "array") {
            propValue as ArraySchema
            // When items has no type, the element name is the last segment of items.$ref:
            // "#/components/schemas/pet" gives "pet", rendered as "List<Pet>".
            val field = propValue.items.type ?: propValue.items.`$ref`.reversed().run {
                StringTokenizer(this).nextToken("/").reversed()
            }
            val fieldType = Pair(true, field)
            val results = field.replaceFirstChar { it.uppercase() }
            return Pair(fieldType, "List<${results}>")
        } else {
            val type = getSchemaTypes(propValue).second
            // A lookup key missing from typeMapping fails with a NullPointerException from !!.
            Pair(Pair(false, null), KotlinLang.Utils.typeMapping[type]!!)
        }
    }


    /**
     * Compiles the named template from the classpath root and writes it to out; partials are
     * loaded as "/<name>.mustache", and HTML escaping is off so generics like List<String> are
     * written with literal angle brackets.
     */
    private fun executeTemplate(
        template: String,
        out: Writer?,
        data: Any
    ) {
        Mustache.compiler()
            .escapeHTML(false)
            .withLoader { name -> InputStreamReader(readFileAsLinesUsingGetResourceAsStream("/$name.mustache")) }
            .compile(InputStreamReader(readFileAsLinesUsingGetResourceAsStream("/$template")).use { it.readText() })
            .execute(data, out)
            .run { out?.close() }
    }

    /**
     * getResourceAsStream returns null for a missing resource, which then fails when wrapped in
     * InputStreamReader.
     */
    private fun readFileAsLinesUsingGetResourceAsStream(fileName: String): InputStream =
        javaClass.getResourceAsStream(fileName)
}
