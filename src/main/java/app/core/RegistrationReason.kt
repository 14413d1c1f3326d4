package app.core

/** Why a device registration is sent with the next sync. */
enum class RegistrationReason { FIRST, HEARTBEAT, VERSION_CHANGE }
