package app.core

import android.content.Context
import java.io.File

/**
 * Maps a store name to its file; for example, "settings" becomes settings.preferences_pb.
 */
internal fun Context.preferencesFile(name: String): File =
    resolveDataStoreFile("$name.preferences_pb")
