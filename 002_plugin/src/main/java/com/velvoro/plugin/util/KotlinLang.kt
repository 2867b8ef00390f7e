/*
 * Models pieces of Kotlin source (classes, functions, properties, annotations) as data classes and
 * works out the fully qualified imports a generated class needs. KClass.imports walks the class's
 * annotations, constructor arguments and functions and asks each element's toImport for its
 * import. Each toImport looks up a short name in Utils.importMap, and a name the map lacks yields
 * no import. Before collecting, imports merges the chosen framework's entries into that shared
 * mutable map, so the entries stay for every later call.
 */
package com.velvoro.plugin.util

import com.velvoro.plugin.openapi.GenerateOpenApiTaskConfigurator.Framework
import java.util.SortedSet

class KotlinLang {

    data class KClass(
        val name: String,
        val modifier: KModifier? = null,
        val packageName: String? = null,
        val isInterface: Boolean? = false,
        val isData: Boolean? = false,
        val isEnum: Boolean? = false,
        val constructorArgs: List<KProperty>? = emptyList(),
        val extraProperties: List<Properties>? = emptyList(),
        val functions: List<KFunction>? = emptyList(),
        val isAnnotated: Boolean? = false,
        val annotations: List<KAnnotation>? = null,
        val framework: Framework? = null,
        val extraImports: List<String> = emptyList(),
    ) {

        /**
         * Collects into a set so repeated types collapse to one import, then returns them in
         * natural string order so the generated import block is stable.
         */
        fun imports(): SortedSet<String> {
            // This must run before any lookup, or framework names such as Get or RequestMapping
            // would find no entry. Because the merge writes into the shared map, a class with a
            // null framework still sees entries left by an earlier call.
            Utils.addFrameworkImports(framework)

            val imports = mutableSetOf<String>()

            // extraImports holds short keys, not qualified names, and keys missing from importMap
            // are silently dropped.
            extraImports.forEach { Utils.importMap[it]?.let { value -> imports.add(value) } }

            annotations?.forEach {
                it.toImport()?.let { value -> imports.add(value) }
            }

            // Each constructor argument adds the import for its own type and one for each of its
            // annotations.
            constructorArgs?.forEach { kProperty ->
                kProperty.toImport()?.let { imports.add(it) }
                kProperty.annotations?.forEach { kAnnotation ->
                    kAnnotation.toImport()?.let { imports.add(it) }
                }
            }

            functions?.forEach { kFunction ->
                kFunction.annotations?.forEach { kAnnotation ->
                    // extra properties are only considered for annotations that have an import
                    kAnnotation.toImport()?.let {
                        imports.add(it)
                        kAnnotation.extraProperties?.forEach { prop ->
                            prop.toImport()?.let { value -> imports.add(value) }
                        }
                    }
                }

                // Function parameters are handled the same way as constructor arguments: the type
                // first, then each annotation.
                kFunction.parameters?.forEach { parameter ->
                    parameter.toImport()?.let { imports.add(it) }
                    parameter.annotations?.forEach { kAnnotation ->
                        kAnnotation.toImport()?.let { imports.add(it) }
                    }
                }

                // Only the text between the first "<" and the next ">" is looked up, so
                // "List<UUID>" yields "UUID" and java.util.UUID while the outer List is skipped. A
                // return type with no "<", such as "UUID", is looked up whole because
                // substringAfter returns the full string when the delimiter is absent.
                kFunction.returnType?.let {
                    Utils.importMap[it.substringAfter("<")
                        .substringBefore(">")]?.let { type -> imports.add(type) }
                }
            }

            return imports.toSortedSet()
        }
    }

    /**
     * Holds one function's signature. imports reads only its annotations, parameters and
     * returnType.
     */
    data class KFunction(
        val name: String,
        val modifier: KModifier? = null,
        val isSuspend: Boolean? = false,
        val returnType: String? = null,
        val parameters: List<KProperty>? = emptyList(),
        val responseType: String? = null,
        val isAnnotated: Boolean? = false,
        val annotations: List<KAnnotation>? = null,
    )

    data class KProperty(
        val name: String,
        val type: String,
        val isNullable: Boolean? = false,
        val isAnnotated: Boolean? = false,
        val defaultValue: String? = null,
        val annotations: List<KAnnotation>? = null,
        val hasOutType: Boolean? = false,
        val outType: String? = null,
    ) {

        /**
         * When hasOutType is true, outType is looked up instead of type and must be non-null, or
         * the !! throws NullPointerException.
         */
        fun toImport(): String? {
            return if (hasOutType == true) Utils.importMap[outType!!] else Utils.importMap[type]
        }
    }

    data class KAnnotation(
        val type: String,
        val defaultValue: String? = null,
        val hasExtraProperties: Boolean? = false,
        val extraProperties: List<Properties>? = null,
    ) {

        /**
         * The annotation's short type name is the lookup key, for example "NotNull" gives
         * javax.validation.constraints.NotNull.
         */
        fun toImport(): String? {
            return Utils.importMap[type]
        }
    }

    /**
     * Only key is used for the import lookup; value and hasComma play no part in it.
     */
    data class Properties(val key: String, val value: Any, val hasComma: Boolean) {
        fun toImport(): String? {
            return Utils.importMap[key]
        }
    }

    /**
     * value holds the modifier keyword as it appears in source.
     */
    enum class KModifier(val value: String) {
        PRIVATE("private"),
        PROTECTED("protected"),
        INTERNAL("internal"),
        PUBLIC("public")
    }

    object Utils {
        /**
         * Shared by every caller and grown by addFrameworkImports, so its contents depend on which
         * frameworks have been merged so far.
         */
        val importMap: MutableMap<String, String> = mutableMapOf(
            "BigDecimal" to "java.math.BigDecimal",
            "LocalDate" to "java.time.LocalDate",
            "ZonedDateTime" to "java.time.ZonedDateTime",
            "File" to "java.io.File",
            "List" to "kotlin.collections.List",
            "List<Byte>" to "kotlin.collections.List",
            "Map" to "kotlin.collections.Map",
            "Map<String, Any?>" to "kotlin.collections.Map",
            "Timestamp" to "java.sql.Timestamp",
            "UUID" to "java.util.UUID",
            "Valid" to "javax.validation.Valid",

            "NotNull" to "javax.validation.constraints.NotNull",
            "NotBlank" to "javax.validation.constraints.NotBlank",

            "JsonFormat" to "com.fasterxml.jackson.annotation.JsonFormat",
        )

        /**
         * Turns schema type names into Kotlin type names, whose results then key into importMap.
         * For example "object" becomes "Map<String, Any?>", which importMap resolves to
         * kotlin.collections.Map, while "email" becomes "String", which needs no import.
         */
        val typeMapping: MutableMap<String, String> = mutableMapOf(
            "string" to "String",
            "boolean" to "Boolean",
            "integer" to "Int",
            "float" to "Float",
            "long" to "Long",
            "double" to "Double",
            "number" to "BigDecimal",
            "date" to "LocalDate",
            "dateTime" to "ZonedDateTime",
            "date-time" to "ZonedDateTime",
            "file" to "File",
            "array" to "List",
            "list" to "List",
            "map" to "Map",
            "uuid" to "UUID",
            "object" to "Map<String, Any?>",
            "binary" to "List<Byte>",

            "query" to "QueryValue",
            "email" to "String",
        )

        /**
         * "httpResponseForMicronaut" is a lookup key chosen so it does not clash with the Spring
         * response entry.
         */
        private val importMapMicronaut: Map<String, String> = mutableMapOf(
            "Introspected" to "io.micronaut.core.annotation.Introspected",
            "Validated" to "io.micronaut.validation.Validated",

            "QueryValue" to "io.micronaut.http.annotation.QueryValue",
            "Header" to "io.micronaut.http.annotation.Header",
            "PathVariable" to "io.micronaut.http.annotation.PathVariable",

            "Produces" to "io.micronaut.http.annotation.Produces",

            "httpResponseForMicronaut" to "io.micronaut.http.HttpResponse",
            "Post" to "io.micronaut.http.annotation.Post",
            "Get" to "io.micronaut.http.annotation.Get",
            "Put" to "io.micronaut.http.annotation.Put",
            "Patch" to "io.micronaut.http.annotation.Patch",
            "Delete" to "io.micronaut.http.annotation.Delete",
            "Head" to "io.micronaut.http.annotation.Head",
            "Options" to "io.micronaut.http.annotation.Options",
            "Trace" to "io.micronaut.http.annotation.Trace",

            "Body" to "io.micronaut.http.annotation.Body",
        )

        private val importMapSpring: Map<String, String> = mutableMapOf(
            "PathVariable" to "org.springframework.web.bind.annotation.PathVariable",
            "httpResponseForSpring" to "java.net.http.HttpResponse",
            "RequestMapping" to "org.springframework.web.bind.annotation.RequestMapping",
            "RequestParam" to "org.springframework.web.bind.annotation.RequestParam",
            "RequestHeader" to "org.springframework.web.bind.annotation.RequestHeader",
            "PathVariable" to "org.springframework.web.bind.annotation.PathVariable",
            "RequestBody" to "org.springframework.web.bind.annotation.RequestBody",
            "method" to "org.springframework.web.bind.annotation.RequestMethod",
        )

        /**
         * Copies entries into importMap, overwriting equal keys and removing none. After a Spring
         * merge and then a Micronaut merge, PathVariable resolves to the Micronaut annotation. A
         * null framework leaves the map unchanged.
         */
        fun addFrameworkImports(framework: Framework?) {
            when (framework) {
                Framework.MICRONAUT -> importMapMicronaut.forEach { (key, value) -> importMap[key] = value }
                Framework.SPRING -> importMapSpring.forEach { (key, value) -> importMap[key] = value }
                else -> {}
            }
        }
    }

}
