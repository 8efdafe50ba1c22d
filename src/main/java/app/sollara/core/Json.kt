package app.sollara.core

/** DSL-хелпер: `jsonObject { put("a", 1); put("b", list) }`. */
inline fun jsonObject(build: JsonObject.() -> Unit): JsonObject = JsonObject().apply(build)
