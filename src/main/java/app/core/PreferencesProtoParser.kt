/*
 * Parses a DataStore PreferenceMap from a stream and rethrows protobuf decoding failures as
 * CorruptionException.
 */
package app.core
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.core.CorruptionException

import java.io.InputStream

public class PreferencesProtoParser {
    companion object {
        /**
         * Protobuf parse failures are rethrown as CorruptionException. Other exceptions pass through
         * unchanged.
         */
        @Throws(CorruptionException::class)
        fun parsePreferences(input: InputStream): PreferenceMap {
            try {
                return PreferenceMap.parseFrom(input)
            } catch (e: InvalidProtocolBufferException) {
                // The original parse error is kept as the cause.
                throw CorruptionException("Unable to parse preferences proto.", e)
            }
        }
    }
}
