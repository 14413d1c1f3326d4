/*
 * Persists per-package promotion data (profiles, checklists, localized listings, notes, tone,
 * social captions and tool output) as strings in one private SharedPreferences file, and keeps
 * image files in a per-package folder under the app's files directory. Each preference key is a
 * kind prefix, a '|' separator and the package name, with a locale or tool name added where a
 * package has several. Every write uses apply, so it reaches disk asynchronously while later reads
 * in the process see it at once.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import app.core.PromoteCopy.Listing
import app.core.PromoteCopy.SocialCaptionSet
import app.core.PromoteCopy.Tone
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

class PromoteStore(context: Context) {
    /**
     * The application context is kept so the store does not retain an Activity that was passed in.
     */
    private val context: Context = context.applicationContext
    private val prefs: SharedPreferences = this.context.getSharedPreferences("promote_store", Context.MODE_PRIVATE)

    /**
     * Also records this package as the last one saved, which getLastPackage reads back.
     */
    fun saveProfile(profile: PromoteProfile) {
        prefs.edit()
            .putString("profile|${profile.packageName}", profile.toJson())
            .putString("last_package", profile.packageName)
            .apply()
    }

    fun getProfile(packageName: String): PromoteProfile? {
        return PromoteProfile.fromJson(prefs.getString("profile|$packageName", null))
    }

    /**
     * Scans every preference key, silently drops entries that fromJson cannot turn into a profile,
     * keeps only those flagged isNew, and orders them by their checklist's updatedAt, newest
     * first.
     */
    fun getProfiles(): List<PromoteProfile> {
        return prefs.all.keys
            .filter { it.startsWith("profile|") }
            .mapNotNull { PromoteProfile.fromJson(prefs.getString(it, null)) }
            .filter { it.isNew }
            .sortedByDescending { getChecklist(it.packageName).updatedAt }
    }

    fun getChecklist(packageName: String): Checklist {
        return Checklist.fromJson(prefs.getString("checklist|$packageName", null), packageName)
    }

    fun saveChecklist(checklist: Checklist) {
        prefs.edit().putString("checklist|${checklist.packageName}", checklist.toJson()).apply()
    }

    /**
     * Reads the stored checklist, applies change, then saves and returns the result, so callers
     * need no second read.
     */
    fun updateChecklist(packageName: String, change: (Checklist) -> Checklist): Checklist {
        val updated = change(getChecklist(packageName))
        saveChecklist(updated)
        return updated
    }

    fun saveListing(packageName: String, locale: String, listing: Listing) {
        prefs.edit().putString("listing|$packageName|$locale", PromoteCopy.listingToJson(listing)).apply()
    }

    fun getListing(packageName: String, locale: String = ""): Listing? {
        return prefs.getString("listing|$packageName|$locale", null)?.let { PromoteCopy.listingFromJson(it) }
    }

    /**
     * Only codes listed in LISTING_LOCALES are checked, in that list's order; a listing saved
     * under any other locale is not reported.
     */
    fun getListingLocales(packageName: String): List<String> {
        return PromoteCopy.LISTING_LOCALES
            .map { it.code }
            .filter { prefs.contains("listing|$packageName|$it") }
    }

    fun saveNotes(packageName: String, notes: String) {
        prefs.edit().putString("notes|$packageName", notes).apply()
    }

    fun getNotes(packageName: String): String = prefs.getString("notes|$packageName", "") ?: ""

    fun getLastPackage(): String? = prefs.getString("last_package", null)

    /**
     * Calls mkdirs on every access, so callers can write into the returned folder straight away; a
     * folder that already exists is left as it is.
     */
    fun getPackageDir(packageName: String): File {
        val dir = File(context.filesDir, "promote/${sanitize(packageName)}")
        dir.mkdirs()
        return dir
    }

    fun getPackageFile(packageName: String, name: String): File = File(getPackageDir(packageName), name)

    /**
     * Matches only phone_*.png files and sorts them in plain string order, so phone_10.png comes
     * before phone_2.png; a null from listFiles becomes an empty list.
     */
    fun listPromoteFiles(packageName: String): List<File> {
        return getPackageDir(packageName)
            .listFiles { file -> file.isFile && file.name.startsWith("phone_") && file.name.endsWith(".png") }
            ?.sortedWith(FileNameComparator())
            .orEmpty()
    }

    fun saveTool(packageName: String, tool: String, json: String) {
        prefs.edit().putString("tool|$tool|$packageName", json).apply()
    }

    fun getTool(packageName: String, tool: String): String? = prefs.getString("tool|$tool|$packageName", null)

    // Source screenshots live in their own subdirectory of the package directory.
    fun getSourcesDir(packageName: String): File = File(getPackageDir(packageName), "sources").also { it.mkdirs() }

    /**
     * Unlike listPromoteFiles, this accepts any extension as long as the name starts with screen_.
     */
    fun listSourceFiles(packageName: String): List<File> {
        return getSourcesDir(packageName)
            .listFiles { file -> file.isFile && file.name.startsWith("screen_") }
            ?.sortedWith(SourceNameComparator())
            .orEmpty()
    }

    fun saveTone(packageName: String, tone: Tone) {
        prefs.edit().putString("tone|$packageName", tone.name).apply()
    }

    fun getTone(packageName: String): Tone? = Tone.fromName(prefs.getString("tone|$packageName", null))

    /**
     * Writes each caption as a property named by its variant, plus a hashtags array in the same
     * object, for PromoteCopy.socialFromJson to read back.
     */
    fun saveSocial(packageName: String, caption: SocialCaptionSet) {
        val json = JsonObject().apply {
            caption.captions.forEach { (variant, text) -> addProperty(variant, text) }
            add("hashtags", JsonArray().apply { caption.hashtags.forEach { add(it) } })
        }
        prefs.edit().putString("social|$packageName", json.toString()).apply()
    }

    fun getSocial(packageName: String): SocialCaptionSet? {
        return prefs.getString("social|$packageName", null)?.let { PromoteCopy.socialFromJson(it) }
    }

    private class FileNameComparator : Comparator<File> {
        override fun compare(firstFile: File, secondFile: File): Int {
            return firstFile.name.compareTo(secondFile.name)
        }
    }

    private class SourceNameComparator : Comparator<File> {
        override fun compare(firstFile: File, secondFile: File): Int {
            return firstFile.name.compareTo(secondFile.name)
        }
    }

    companion object {
        // Turns a package name into a safe directory name.
        fun sanitize(packageName: String): String {
            // Every character outside letters, digits, dot and underscore becomes an underscore,
            // so com.my-app/v2 becomes com.my_app_v2 and a slash cannot create nested folders.
            val sanitized = packageName.replace(Regex("[^A-Za-z0-9._]"), "_")
            if (sanitized.isEmpty()) {
                return "app"
            }
            return sanitized
        }
    }
}
