package com.dorletec.generator

import android.content.Context
import app.core.ResourceIds
import java.math.BigInteger

/**
 * Input validation rules for app settings. Each problem is a string resource with its format arguments.
 */
object ValidationRules {

    /** Characters not allowed in an app name, as they can't be used in a file name. */
    val INVALID_FILE_NAME_CHARS = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|')

    /**
     * The package shape: at least three segments (reverse domain), each starting with a lowercase letter and continuing with
     * lowercase letters, digits, or underscores.
     */
    val packageNamePattern = Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*){2,}$")

    /**
     * Groups 1 and 2 are major and minor. Group 4 is the optional patch and is empty when absent.
     */
    val VERSION_NAME_PATTERN = Regex("^(\\d+)\\.(\\d+)(\\.(\\d+))?$")
    /**
     * Exactly 6 or 8 hex digits after '#', in either case.
     */
    val HEX_COLOR_PATTERN = Regex("^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$")

    /**
     * Null gives false. Surrounding whitespace is ignored.
     */
    fun isHexColor(raw: String?): Boolean =
        raw?.trim()?.let { HEX_COLOR_PATTERN.matches(it) } == true

    data class Problem(val res: Int, val args: List<Int> = emptyList()) {
        /**
         * args are passed to the string resource as its format arguments.
         */
        fun message(context: Context): String = context.getString(res, *args.toTypedArray())
    }

    fun validateAppName(raw: String?): Problem? {
        val name = raw?.trim().orEmpty()
        return when {
            name.isEmpty() -> Problem(ResourceIds.app_name_empty)
            // Reached only for a one-character name.
            name.length < 2 -> Problem(ResourceIds.app_name_too_short, listOf(2))
            name.any { it in INVALID_FILE_NAME_CHARS } -> Problem(ResourceIds.app_name_invalid_chars)
            else -> null
        }
    }

    /**
     * Null and blank input are reported as invalid.
     */
    fun validateHexColor(raw: String?): Problem? {
        if (isHexColor(raw)) return null
        return Problem(ResourceIds.hex_color_invalid)
    }

    fun validatePackageName(raw: String?): Problem? {
        val pkg = raw?.trim().orEmpty()
        return when {
            pkg.isEmpty() -> Problem(ResourceIds.package_name_empty)
            !packageNamePattern.matches(pkg) -> Problem(ResourceIds.package_name_invalid)
            else -> null
        }
    }

    /** Parses a version-code string, or null when it is blank or not an integer. */
    fun parseVersionCode(raw: String?): Int? {
        val trimmed = raw?.trim().orEmpty()
        return if (trimmed.isEmpty()) null else trimmed.toIntOrNull()
    }

    /**
     * Validates an explicit version code; a blank one is allowed.
     *
     *  - [lastShipped] is the version code the last release of this app shipped with. When it is positive,
     *    the code may not be below it.
     *  - [update] — when set, the code must also be above [lastShipped].
     */
    fun validateVersionCode(raw: String?, lastShipped: Int? = null, update: Boolean = false): Problem? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // Only plain digits pass, so signs are rejected and toBigInteger cannot throw. BigInteger
        // also handles inputs beyond Int range, such as "99999999999".
        if (text.any { it !in '0'..'9' }) return Problem(ResourceIds.version_code_not_a_number)
        val code = text.toBigInteger()
        if (code < BigInteger.ONE) return Problem(ResourceIds.version_code_too_small)
        val play = BigInteger.valueOf(2100000000)
        if (code > play) {
            return Problem(ResourceIds.version_code_too_large, listOf(2100000000))
        }
        // The cap of 2,100,000,000 is below Int.MAX_VALUE (2,147,483,647), so this conversion is
        // exact.
        val code32 = code.toInt()
        // A null, zero or negative lastShipped means there is no lower bound.
        val lowerBound = lastShipped?.takeIf { it > 0 }
        if (lowerBound != null) {
            // With lastShipped 7: an update rejects 7 and needs 8, while a non-update accepts 7
            // and rejects 6. Either way the args are (7, 8).
            if (update && code32 <= lowerBound) {
                return Problem(ResourceIds.version_code_not_above_last_shipped, listOf(lowerBound, lowerBound + 1))
            }
            if (code32 < lowerBound) {
                return Problem(ResourceIds.version_code_below_last_shipped, listOf(lowerBound, lowerBound + 1))
            }
        }
        return null
    }

    fun validateVersionName(raw: String?): Problem? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return Problem(ResourceIds.version_name_empty)
        val match = VERSION_NAME_PATTERN.matchEntire(v) ?: return Problem(ResourceIds.version_name_invalid)
        val major = BigInteger(match.groupValues[1])
        val minor = BigInteger(match.groupValues[2])
        // A missing patch counts as 0.
        val patch = match.groupValues[4].takeIf { it.isNotEmpty() }?.let(::BigInteger) ?: BigInteger.ZERO
        val digitLimit = BigInteger.valueOf(99)
        val majorLimit = BigInteger.valueOf(99999)
        // Major may be up to 99999, minor and patch up to 99. For example, "100000.0" and "1.100"
        // are both rejected.
        if (major > majorLimit) {
            return Problem(ResourceIds.version_major_too_large, listOf(99999))
        }
        if (minor > digitLimit || patch > digitLimit) {
            return Problem(ResourceIds.version_part_too_large)
        }
        return null
    }
}
