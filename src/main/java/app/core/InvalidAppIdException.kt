package app.core

/** Thrown when AdMob ads are on but the configured AdMob application id is not well-formed. */
class InvalidAppIdException(val appId: String) :
    IllegalArgumentException("Invalid AdMob app id \"$appId\": expected ca-app-pub-<16 digits>~<10 digits>")
