// Stand-in for Cloud Firestore's query results: the documents of one read and whether they came from the cache.
package com.google.firebase.firestore

import com.google.gson.FieldNamingStrategy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.lang.reflect.Field

class SnapshotMetadata(val isFromCache: Boolean)

class QuerySnapshot(val documents: List<QueryDocumentSnapshot>, val metadata: SnapshotMetadata) :
    Iterable<QueryDocumentSnapshot> {
    fun size(): Int = documents.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

class QueryDocumentSnapshot(val id: String, private val data: JsonObject) {
    /** Maps the document's fields onto the class, by @PropertyName where a field or its accessor has one. */
    fun <T> toObject(valueType: Class<T>): T = gson.fromJson(data, valueType)

    private companion object {
        // Gson fills fields directly and needs no no-argument constructor, unlike Firestore's own
        // mapper, which requires one.
        val gson = GsonBuilder().setFieldNamingStrategy(PropertyNames).create()
    }

    private object PropertyNames : FieldNamingStrategy {
        override fun translateName(field: Field): String {
            field.getAnnotation(PropertyName::class.java)?.let { return it.value }
            val suffix = field.name.replaceFirstChar { it.uppercase() }
            val accessors = setOf("get$suffix", "set$suffix", field.name)
            return field.declaringClass.declaredMethods
                .firstOrNull { it.name in accessors && it.isAnnotationPresent(PropertyName::class.java) }
                ?.getAnnotation(PropertyName::class.java)?.value ?: field.name
        }
    }
}
