package app.core

@JvmName("toSystemInfo")
fun WorkSpec.toSystemInfo(): WorkGenerationId {
    return WorkGenerationId(id, generation)
}
