/*
 * Turns parsed OpenAPI path definitions into KFunction and KProperty models for Spring or
 * Micronaut controller code, along with small string and file helpers. Paths.toKFunctionsWith*
 * walks each path item, splits it into method and operation pairs via httpMethod, and builds one
 * function per operation. That function's return type comes from returnType, its parameters from
 * the framework's toKproperties* function, and its annotations from the private
 * httpMethodAnnotations helpers. Parameter annotations depend only on the parameter's location.
 * listOpenApiSpecs reads spec files under a directory into OpenAPI models keyed by file base name.
 */
package com.velvoro.plugin.util.extensions

import com.velvoro.plugin.util.KotlinLang.KAnnotation
import com.velvoro.plugin.util.KotlinLang.KFunction
import com.velvoro.plugin.util.KotlinLang.KProperty
import com.velvoro.plugin.util.KotlinLang.Properties
import com.velvoro.plugin.util.KotlinLang.Utils
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.PathItem.HttpMethod
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.util.RefUtils
import java.io.File
import java.util.Locale
import kotlin.io.FileWalkDirection
import org.apache.commons.io.FilenameUtils

/**
 * Collects the non-null operations in the fixed order POST, GET, PUT, PATCH, DELETE, HEAD,
 * OPTIONS, TRACE, which sets the order of generated functions for one path; a path item with no
 * operations gives an empty list.
 */
fun PathItem.httpMethod(): List<Pair<HttpMethod, Operation>> {
    val methods = mutableListOf<Pair<HttpMethod, Operation>>()
    post?.let { methods.add(Pair(HttpMethod.POST, it)) }
    get?.let { methods.add(Pair(HttpMethod.GET, it)) }
    put?.let { methods.add(Pair(HttpMethod.PUT, it)) }
    patch?.let { methods.add(Pair(HttpMethod.PATCH, it)) }
    delete?.let { methods.add(Pair(HttpMethod.DELETE, it)) }
    head?.let { methods.add(Pair(HttpMethod.HEAD, it)) }
    options?.let { methods.add(Pair(HttpMethod.OPTIONS, it)) }
    trace?.let { methods.add(Pair(HttpMethod.TRACE, it)) }
    return methods
}

fun Operation.returnType(): String? {
    // A non-numeric response key such as "default" is skipped. A schema without a $ref maps its
    // type through Utils.typeMapping.
    try {
        // Responses are visited in map order, and the return inside forEach leaves the whole
        // function, so only the first 2xx response with content counts and later 2xx responses are
        // ignored.
        this.responses.forEach { (k, v) ->
            if (k?.toIntOrNull() in 200..299) {
                // The first media type of a 2xx response decides the return type
                v.content?.forEach {
                    // For an array schema the items $ref becomes a list type, e.g.
                    // "#/components/schemas/pet" yields "List<Pet>".
                    return if (it.value.schema?.type == "array") {
                        val ref = RefUtils.computeDefinitionName((it.value.schema as ArraySchema).items.`$ref`)
                        "List<${ref.toCamelCaseCapitalized()}>"
                    } else
                        it.value.schema.`$ref`?.let { ref -> RefUtils.computeDefinitionName(ref).toCamelCaseCapitalized() }
                            ?: Utils.typeMapping[it.value.schema.type]
                }
            }
        }
        return null
    } catch (e: Throwable) {
        return null
    }
}

/**
 * Each parameter with a schema type becomes a property whose name has its first letter lowercased,
 * whose type comes from Utils.typeMapping, and which is nullable unless required; parameters
 * without a schema type are dropped, and a type missing from the mapping throws at the !!
 * assertion.
 */
fun Operation.toKpropertiesSpring(): List<KProperty> {
    val params: MutableList<KProperty> = mutableListOf()
    parameters?.forEach { parameter ->
        parameter.schema?.type?.let { type ->
            params.add(
                KProperty(
                    name = parameter.name.toCamelCase(),
                    type = Utils.typeMapping[type]!!,
                    nullable = !parameter.required,
                    annotations = parameter.getAnnotationsSpring()
                )
            )
        }

    }
    // Only the first media type counts, so a body offered as JSON and XML yields one property.
    requestBody?.content?.entries?.firstOrNull()?.let {
        // The body schema's $ref names both the property and its type, e.g.
        // "#/components/schemas/NewPet" gives property newPet of type NewPet.
        val refName = RefUtils.computeDefinitionName(it.value.schema.`$ref`)
        params.add(
            KProperty(
                name = refName.toCamelCase(),
                type = refName.toCamelCaseCapitalized(),
                annotations = listOf(KAnnotation("Valid"), KAnnotation("RequestBody"))
            )
        )
    }
    return params
}

/**
 * Mirrors the Spring variant, but location annotations come from getAnnotationsMicronaut and the
 * body is marked Valid and Body.
 */
fun Operation.toKpropertiesMicronaut(): List<KProperty> {
    val params: MutableList<KProperty> = mutableListOf()
    parameters?.forEach { parameter ->
        parameter.schema?.type?.let { type ->
            params.add(
                KProperty(
                    name = parameter.name.toCamelCase(),
                    type = Utils.typeMapping[type]!!,
                    nullable = !parameter.required,
                    annotations = parameter.getAnnotationsMicronaut()
                )
            )
        }

    }
    // Only the first media type's schema is read, so a body offered in several formats yields one
    // property.
    requestBody?.content?.entries?.firstOrNull()?.let {
        val refName = RefUtils.computeDefinitionName(it.value.schema.`$ref`)
        params.add(
            KProperty(
                name = refName.toCamelCase(),
                type = refName.toCamelCaseCapitalized(),
                annotations = listOf(
                    KAnnotation("Valid"),
                    KAnnotation("Body")
                )
            )
        )
    }
    return params
}

/**
 * A cookie location or any other unlisted value gives null, so that parameter carries no
 * annotation.
 */
fun Parameter.getAnnotationsMicronaut(): List<KAnnotation>? {
    return when (`in`) {
        "header" -> listOf(KAnnotation("Header"))
        "query" -> listOf(KAnnotation("QueryValue"))
        "path" -> listOf(KAnnotation("PathVariable"))
        else -> null
    }
}


/**
 * Same location mapping as the Micronaut variant, using Spring's annotation names.
 */
fun Parameter.getAnnotationsSpring(): List<KAnnotation>? {
    return when (`in`) {
        "header" -> listOf(KAnnotation("RequestHeader"))
        "query" -> listOf(KAnnotation("RequestParam"))
        "path" -> listOf(KAnnotation("PathVariable"))
        else -> null
    }
}

/**
 * Each operation becomes a function named by its operationId with hasBlock set, and paths are
 * visited in the Paths map order.
 */
fun Paths.toKFunctionsWithMicronaut(): List<KFunction> {
    val functions: MutableList<KFunction> = mutableListOf()
    forEach { (path, pathItem) ->
        pathItem.httpMethod().forEach { (method, operation) ->
            functions.add(
                KFunction(
                    name = operation.operationId,
                    type = operation.returnType(),
                    parameters = operation.toKpropertiesMicronaut(),
                    annotations = httpMethodAnnotationsWithMicronaut(
                        path = path,
                        method = method,
                        operation = operation
                    ),
                    hasBlock = true
                )
            )
        }
    }
    return functions
}

/**
 * Same traversal as the Micronaut variant, but with Spring parameters and a single RequestMapping
 * annotation.
 */
fun Paths.toKFunctionsWithSpring(): List<KFunction> {
    val functions: MutableList<KFunction> = mutableListOf()
    forEach { (path, pathItem) ->
        pathItem.httpMethod().forEach { (method, operation) ->
            functions.add(
                KFunction(
                    name = operation.operationId,
                    type = operation.returnType(),
                    parameters = operation.toKpropertiesSpring(),
                    annotations = httpMethodAnnotationsWithSpring(
                        path = path,
                        method = method,
                        operation = operation
                    ),
                    hasBlock = true
                )
            )
        }
    }
    return functions
}

/**
 * The first annotation is named after the HTTP method, e.g. GET becomes "get" and then "Get", with
 * the path as its argument; runCatching turns any exception into a null list instead of stopping
 * generation.
 */
private fun httpMethodAnnotationsWithMicronaut(
    path: String,
    method: HttpMethod,
    operation: Operation
): List<KAnnotation>? = runCatching {
    val annotations: MutableList<KAnnotation> =
        mutableListOf(
            KAnnotation(
                name = method.toString().lowercase().toCamelCaseCapitalized(),
                args = path
            )
        )
    // Non-numeric response keys are skipped. One Produces lists the media types of all 2xx
    // responses.
    val produces = mutableSetOf<String>()
    operation.responses?.forEach { (k, v) ->
        if (k?.toIntOrNull() in 200..299) {
            v.content?.keys?.forEach {
                produces.add(it)
            }
        }
    }
    // The set drops media types repeated across responses, the join puts a quote-comma-quote
    // separator between them, and Produces is left out when no 2xx response has content.
    if (produces.isNotEmpty()) annotations.add(KAnnotation("Produces", produces.joinToString("\", \"")))
    annotations
}.getOrNull()

/**
 * Builds one RequestMapping from value, method and an optional produces entry, e.g. path "/pets"
 * with GET gives value ["/pets"] and method [RequestMethod.GET].
 */
private fun httpMethodAnnotationsWithSpring(
    path: String,
    method: HttpMethod,
    operation: Operation
): List<KAnnotation>? = runCatching {
    val annotations: MutableList<KAnnotation> = mutableListOf()
    val params = mutableListOf(
        Properties(
            "value",
            "[\"${path}\"]",
            false
        ),
        Properties(
            "method",
            "[RequestMethod.${method.toString().uppercase()}]",
            false
        ),
    )
    val produces = mutableSetOf<String>()
    operation.responses?.forEach { (k, v) ->
        if (k?.toIntOrNull() in 200..299) {
            // Each media type of each 2xx response joins the one "produces" entry.
            v.content?.keys?.forEach {
                // Quoting each type here makes the later join read ["application/json",
                // "application/xml"] with the default ", " separator.
                produces.add("\"$it\"")
            }
        }
    }
    if (produces.isNotEmpty()) {
        params.add(
            Properties(
                "produces",
                produces.joinToString(prefix = "[", postfix = "]"),
                false
            )
        )
    }
    annotations.add(
        KAnnotation(
            name = "RequestMapping",
            args = null,
            property = true,
            argsList = params
        )
    )
    annotations
}.getOrNull()

/**
 * Walks the tree top-down and keeps files whose extension is exactly yaml, yml or json, so the
 * check is case-sensitive; each file is paired with its name minus the extension, so files with
 * the same name in different subdirectories share a key.
 */
fun String.listOpenApiSpecs(): List<Pair<String, OpenAPI>> {

    return File(this)
        .walk(FileWalkDirection.TOP_DOWN)
        .filter {
            it.isFile
                    && (it.extension == "yaml" || it.extension == "yml" || it.extension == "json")
        }.toList().map {
            Pair(
                FilenameUtils.removeExtension(it.name),
                OpenAPIV3Parser().read(it.path)
            )
        }
}


/**
 * Creates the directory and any missing parents; the boolean result of mkdirs is discarded.
 */
fun String.mkdirs() {
    File(this).mkdirs()
}

fun String.toCamelCaseCapitalized(): String {
    // Only the first character changes, e.g. "petStore" gives "PetStore" while "pet_store" gives
    // "Pet_store"; an empty string is returned unchanged.
    return if (isNotEmpty()) this[0].uppercase() + substring(1) else this
}

fun String.toCamelCase(): String {
    // Lowercases only the first character, e.g. "NewPet" gives "newPet"; an empty string is
    // returned unchanged.
    return if (isNotEmpty()) this[0].lowercase() + substring(1) else this
}

fun String.toKebabCase(): String {
    // Puts a hyphen before every uppercase letter except the first character, then lowercases in
    // the default locale, e.g. "PetStore" gives "pet-store" and "APIKey" gives "a-p-i-key".
    return "(?<=.)(?=\\p{Upper})".toRegex().replace(this, "-").lowercase(Locale.getDefault())
}
