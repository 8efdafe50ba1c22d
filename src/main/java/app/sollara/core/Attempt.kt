package app.sollara.core

/** Одна попытка подключения: сервер + способ обхода. */
data class Attempt(val server: ServerConfig, val variant: Variant)
