package app.core

/** A flow whose values are shared among all its collectors (the library's SharedFlow). */
interface ValueSupplier<out T> : Flow<T>
