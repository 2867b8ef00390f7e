/*
 * Turns parsed OpenAPI documents into KotlinLang function models for Spring or Micronaut
 * controllers, alongside small string and file helpers. listOpenApiSpecs parses every yaml, yml or
 * json file under a directory. The toKFunctionsWith* builders walk each path and each HTTP method
 * that has an operation, and combine four parts: a name from operationId, a return type from the
 * 2xx responses, a mapping annotation and parameter properties. Return types and mapping
 * annotations are built inside runCatching, so an exception there becomes null instead of reaching
 * the caller.
 */
package com.velvoro.plugin.util.extensions

import com.velvoro.plugin.util.KotlinLang
import com.velvoro.plugin.util.KotlinLang.KAnnotation
import com.velvoro.plugin.util.KotlinLang.KFunction
import com.velvoro.plugin.util.KotlinLang.KProperty
import com.velvoro.plugin.util.KotlinLang.Properties
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.util.RefUtils
import java.io.File
import java.util.Locale
import java.util.StringTokenizer
import org.apache.commons.io.FilenameUtils

/**
 * Verbs are added in a fixed order (POST, GET, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE), so
 * functions for one path follow this order and not the document's. A path item with no operations
 * gives an empty list.
 */
fun PathItem.httpMethod() : List<Pair<PathItem.HttpMethod, Operation>> {
    val httpMethods = mutableListOf<Pair<PathItem.HttpMethod, Operation>>()
    if (post != null) httpMethods.add(PathItem.HttpMethod.POST to post)
    if (get != null) httpMethods.add(PathItem.HttpMethod.GET to get)
    if (put != null) httpMethods.add(PathItem.HttpMethod.PUT to put)
    if (patch != null) httpMethods.add(PathItem.HttpMethod.PATCH to patch)
    if (delete != null) httpMethods.add(PathItem.HttpMethod.DELETE to delete)
    if (head != null) httpMethods.add(PathItem.HttpMethod.HEAD to head)
    if (options != null) httpMethods.add(PathItem.HttpMethod.OPTIONS to options)
    if (trace != null) httpMethods.add(PathItem.HttpMethod.TRACE to trace)
    return httpMethods
}

/**
 * Only the first media type of the first 2xx response counts, because the return inside forEach
 * leaves the whole function. A schema without a $ref maps its type through typeMapping. No 2xx
 * content gives null, and so does any exception, such as a failed ArraySchema cast.
 */
fun Operation.returnType(): String? {
    return kotlin.runCatching {
        responses.forEach { (status, response) ->
            when (status?.toIntOrNull()) {
                in 200..299 -> {
                    response.content?.forEach { (_, mediaType) ->
                        val isArray = mediaType.schema?.type == "array"
                        // Array case: the item $ref names the element type, so items
                        // "#/components/schemas/pet" give "List<Pet>".
                        return if (isArray) {
                            val items =
                                RefUtils.computeDefinitionName((mediaType.schema as ArraySchema).items.`$ref`).toCamelCaseCapitalized()
                            "List<$items>"
                        } else {
                            // Whatever this yields, including null when the schema has neither a
                            // $ref nor a mapped type, is returned at once. No later response or
                            // media type is looked at.
                            mediaType.schema.`$ref`?.let { RefUtils.computeDefinitionName(it).toCamelCaseCapitalized() }
                                ?: KotlinLang.Utils.typeMapping[mediaType.schema.type]
                        }
                    }
                }
            }
        }
        // Reached when no 2xx response has content. Status keys such as "default" are skipped
        // because toIntOrNull gives null for them.
        return null
    }.getOrNull()
}

/**
 * The !! means a type missing from typeMapping throws here. This function is not wrapped in
 * runCatching, so the exception propagates to the property builders. Array items such as "string"
 * give "List<String>".
 */
fun parameterTypeMapping(type: String, schema: Schema<Any>): String {
    val typeString = KotlinLang.Utils.typeMapping[type]!!
    return when (typeString) {
        "List" -> {
            // A schema that is not an ArraySchema fails this cast with ClassCastException.
            val arrayItemType = (schema as ArraySchema).items.type
            // keeps only the last "/"-separated segment of the item type
            val stringTokenizer = StringTokenizer(arrayItemType.reversed())
            // nextToken("/") switches the delimiter to "/", so the reversed "b/a" gives "b", and
            // "a/b" ends as "List<B>".
            val arrayType = stringTokenizer.nextToken("/").reversed().toCamelCaseCapitalized()
            "$typeString<$arrayType>"
        }
        else -> typeString
    }
}

fun Operation.toKpropertiesSpring(): List<KProperty> {
    val properties = mutableListOf<KProperty>()

    // A parameter whose schema or schema type is null is dropped without notice. Any other becomes
    // a camelCase property, nullable when not required.
    parameters?.forEach { parameter ->
        parameter.schema?.type?.let { type ->
            properties.add(
                KProperty(
                    name = parameter.name.toCamelCase(),
                    type = parameterTypeMapping(type, parameter.schema),
                    isNullable = !parameter.required,
                    annotations = parameter.getAnnotationsSpring()
                )
            )
        }
    }

    // Only the first media type of the body counts, so a body with two content types yields one
    // property.
    requestBody?.content?.values?.firstOrNull()?.let { content ->
        val bodyParam = RefUtils.computeDefinitionName(content.schema.`$ref`)
        // A body ref "#/components/schemas/NewPet" becomes property newPet of type NewPet. It is
        // always added after the path, query and header parameters.
        properties.add(
            KProperty(
                name = bodyParam.toCamelCase(),
                type = bodyParam.toCamelCaseCapitalized(),
                annotations = listOf(
                    KAnnotation("Valid"),
                    KAnnotation("RequestBody")
                )
            )
        )
    }

    return properties
}

/**
 * Same steps as the Spring builder, but with Micronaut parameter annotations and Body in place of
 * RequestBody.
 */
fun Operation.toKpropertiesMicronaut(): List<KProperty> {
    val properties = mutableListOf<KProperty>()

    parameters?.forEach { parameter ->
        parameter.schema?.type?.let { type ->
            properties.add(
                KProperty(
                    name = parameter.name.toCamelCase(),
                    type = parameterTypeMapping(type, parameter.schema),
                    isNullable = !parameter.required,
                    annotations = parameter.getAnnotationsMicronaut()
                )
            )
        }
    }

    requestBody?.content?.values?.firstOrNull()?.let { content ->
        val bodyParam = RefUtils.computeDefinitionName(content.schema.`$ref`)
        properties.add(
            KProperty(
                name = bodyParam.toCamelCase(),
                type = bodyParam.toCamelCaseCapitalized(),
                annotations = listOf(
                    KAnnotation("Valid"),
                    KAnnotation("Body")
                )
            )
        )
    }

    return properties
}

/**
 * Any other location, such as "cookie", gives null, so that property carries no annotation.
 */
fun Parameter.getAnnotationsMicronaut(): List<KAnnotation>? {
    return when (`in`) {
        "path" -> listOf(KAnnotation("PathVariable"))
        "header" -> listOf(KAnnotation("Header"))
        "query" -> listOf(KAnnotation("QueryValue"))
        else -> null
    }
}

/**
 * As in the Micronaut version, unknown locations give null.
 */
fun Parameter.getAnnotationsSpring(): List<KAnnotation>? {
    return when (`in`) {
        "path" -> listOf(KAnnotation("PathVariable"))
        "header" -> listOf(KAnnotation("RequestHeader"))
        "query" -> listOf(KAnnotation("RequestParam"))
        else -> null
    }
}

/**
 * One annotated function per path and HTTP method, named from its operationId.
 */
fun Paths.toKFunctionsWithMicronaut(): List<KFunction> {
    val functions = mutableListOf<KFunction>()
    forEach { (path, pathItem) ->
        pathItem.httpMethod().forEach { (httpMethod, operation) ->

            val functionName = operation.operationId.toLowerCamelCase()
            // Null here means no 2xx response has a usable type. KFunction receives it unchanged.
            val returnType = operation.returnType()
            // Null when building the annotations threw.
            val annotations = httpMethodAnnotationsWithMicronaut(path, httpMethod, operation)
            val properties = operation.toKpropertiesMicronaut()

            functions.add(
                KFunction(
                    name = functionName,
                    returnType = returnType,
                    parameters = properties,
                    isAnnotated = true,
                    annotations = annotations
                )
            )
        }
    }
    return functions
}

/**
 * Differs from the Micronaut builder only in which annotation and property builders it calls.
 */
fun Paths.toKFunctionsWithSpring(): List<KFunction> {
    val functions = mutableListOf<KFunction>()
    forEach { (path, pathItem) ->
        pathItem.httpMethod().forEach { (httpMethod, operation) ->

            val functionName = operation.operationId.toLowerCamelCase()
            val returnType = operation.returnType()
            val annotations = httpMethodAnnotationsWithSpring(path, httpMethod, operation)
            val properties = operation.toKpropertiesSpring()

            functions.add(
                KFunction(
                    name = functionName,
                    returnType = returnType,
                    parameters = properties,
                    isAnnotated = true,
                    annotations = annotations
                )
            )
        }
    }

    return functions
}

private fun httpMethodAnnotationsWithMicronaut(
    path: String,
    type: PathItem.HttpMethod,
    operation: Operation
): List<KAnnotation>? {
    return kotlin.runCatching {
        val annotations = mutableListOf<KAnnotation>()
        // The verb becomes the annotation name, e.g. GET gives "Get"(path). One Produces
        // annotation lists the media types of every 2xx response, e.g. Produces("a", "b").
        annotations.add(KAnnotation(type.toString().lowercase().toCamelCaseCapitalized(), path))

        // The set removes media types repeated across several 2xx responses and keeps the order in
        // which they were first seen.
        val produces = mutableSetOf<String>()
        operation.responses?.forEach { (status, response) ->
            when (status?.toIntOrNull()) {
                in 200..299 -> {
                    // The elvis only fires when content is null, because forEach returns Unit. It
                    // then moves on to the next response.
                    response.content?.forEach { (mediaType, _) ->
                        produces.add(mediaType)
                    }
                        ?: return@forEach
                }
            }
        }
        // The separator carries the inner quotes, so application/json and application/xml join as
        // application/json", "application/xml.
        if (produces.isNotEmpty()) annotations.add(KAnnotation("Produces", produces.joinToString("\", \"")))
        return annotations
    }.getOrNull()
}

private fun httpMethodAnnotationsWithSpring(
    path: String,
    type: PathItem.HttpMethod,
    operation: Operation
): List<KAnnotation>? {
    return kotlin.runCatching {
        val annotations = mutableListOf<KAnnotation>()
        // For GET /pets with a 200 application/json response, this builds RequestMapping(value
        // ["/pets"], method [RequestMethod.GET], produces ["application/json"]). Each 2xx media
        // type adds another entry to the one produces list.
        val properties = mutableListOf(
            Properties("value", "[\"$path\"]", false),
            Properties("method", "[RequestMethod.${type.toString().uppercase()}]", false)
        )
        // Entries are quoted one by one here, unlike the Micronaut builder.
        val produces = mutableSetOf<String>()
        operation.responses?.forEach { (status, response) ->
            when (status?.toIntOrNull()) {
                in 200..299 -> {
                    response.content?.forEach { (mediaType, _) ->
                        produces.add("\"$mediaType\"")
                    } ?: return@forEach
                }
            }
        }
        // Default ", " joining gives, e.g., ["application/json", "application/xml"].
        if (produces.isNotEmpty()) properties.add(Properties("produces", produces.joinToString(prefix = "[", postfix = "]"), false))
        annotations.add(KAnnotation("RequestMapping", null, hasExtraProperties = true, extraProperties = properties))
        return annotations
    }.getOrNull()
}

fun String.listOpenApiSpecs(): List<Pair<String, OpenAPI>> {
    val specs = mutableListOf<Pair<String, OpenAPI>>()

    File(this)
        .walk(FileWalkDirection.TOP_DOWN)
        .filter { it.isOpenApiSpec() }
        .toList().forEach {
            // The key is the file name without its extension, so pets.yaml in two folders gives
            // two entries, both named "pets".
            specs.add(FilenameUtils.removeExtension(it.name) to OpenAPIV3Parser().read(it.path))
        }

    return specs
}

/**
 * Only the extension is checked, so any JSON or YAML file counts as a spec and is handed to the
 * parser.
 */
fun File.isOpenApiSpec(): Boolean =
    isFile && (extension == "yaml" || extension == "yml" || extension == "json")

fun String.mkdirs() {
    // The boolean result is ignored, so an existing directory and a failed create look the same to
    // the caller.
    File(this).mkdirs()
}

fun String.toCamelCaseCapitalized(): String {
    // Only the first character changes: "newPet" gives "NewPet", and "new_pet" gives "New_pet".
    return this.replaceFirstChar { it.uppercase() }
}

fun String.toCamelCase(): String {
    return this.replaceFirstChar { it.lowercase() }
}

fun String.toKebabCase(): String {
    // The lookbehind needs a preceding character, so a leading capital gets no hyphen: "NewPet"
    // gives "new-pet".
    val regex = "(?<=.)(?=\\p{Upper})".toRegex()
    return replace(regex, "-").lowercase(Locale.getDefault())
}

fun String.toLowerCamelCase(): String {
    // Each hyphen and the letter after it become that letter in upper case: "list-pets" gives
    // "listPets". The first character is left as it is, and a hyphen before a digit stays.
    return replace(Regex("-[a-zA-Z]")) {
        it.value.replace("-", "")
            .uppercase()
    }
}
