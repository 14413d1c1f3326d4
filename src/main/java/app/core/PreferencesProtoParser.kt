package app.core

import java.io.InputStream

public class PreferencesProtoParser {
    companion object {
        /**
         * Protobuf parse failures are rethrown as DataScope. Other exceptions pass through
         * unchanged.
         */
        @Throws(DataScope::class)
        fun parsePreferences(input: InputStream): PreferenceMap {
            try {
                return PreferenceMap.parseFrom(input)
            } catch (e: InvalidProtocolBufferException) {
                throw DataScope("Unable to parse preferences proto.", e)
            }
        }
    }
}
