/*
 * Decodes the binary protobuf manifest that ManifestWriter.buildManifest produces and checks its
 * elements, attributes and compiled references against the config and the template's resource ids.
 * fields splits bytes into (field number, value) pairs, element rebuilds a Node tree from aapt2's
 * XmlElement messages, and manifest joins the two for one config. Cases then query the tree by tag
 * and by the name attribute.
 */
package com.dorletec.generator

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The proto (aapt2) manifest that goes into a generated app's bundle. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ManifestWriterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * lazy loads the template ids once per instance, on first use.
     */
    private val ids by lazy { TemplateResourceIds.load(app) }

    /** One element of the decoded XmlNode tree: attribute raw texts, compiled references and children. */
    class Node(val tag: String, val attrs: Map<String, String>, val refs: Map<String, Int>, val children: List<Node>) {
        /**
         * Matches among direct children come first and nested ones after, so results are not in
         * document order; the node itself is never included.
         */
        fun all(tag: String): List<Node> = children.filter { it.tag == tag } + children.flatMap { it.all(tag) }
        /**
         * single fails when no element or more than one element of the tag has that name.
         */
        fun named(tag: String, name: String) = all(tag).single { it.attrs["name"] == name }
    }

    /** Reads protobuf fields as (number, varint or bytes). */
    private fun fields(b: ByteArray): List<Pair<Int, Any>> {
        // Only wire types 0 (varint) and 2 (length-delimited) are handled; any other type raises.
        val out = mutableListOf<Pair<Int, Any>>(); var i = 0
        // Seven bits per byte, lowest group first, continuing while the high bit is set: bytes
        // 0x96 0x01 give 0x16 plus 1 shifted left 7, which is 150.
        fun varint(): Long { var r = 0L; var s = 0; while (true) { val x = b[i++].toInt(); r = r or ((x and 0x7f).toLong() shl s); if (x and 0x80 == 0) return r; s += 7 } }
        while (i < b.size) {
            // A key is the field number shifted left by 3, with the wire type in the low three
            // bits.
            val key = varint().toInt()
            when (key and 7) {
                0 -> out += (key ushr 3) to varint()
                // A length varint comes first, then that many bytes; i moves past them.
                2 -> { val n = varint().toInt(); out += (key ushr 3) to b.copyOfRange(i, i + n); i += n }
                else -> error("wire type ${key and 7}")
            }
        }
        return out
    }

    private fun element(bytes: ByteArray): Node {
        val f = fields(bytes)
        val attrs = mutableMapOf<String, String>(); val refs = mutableMapOf<String, Int>()
        // In XmlElement, field 4 holds attributes, field 5 child nodes and field 3 the tag; an
        // attribute has its name in field 2, raw text in 3 and compiled item in 6.
        for ((_, a) in f.filter { it.first == 4 }) {
            val af = fields(a as ByteArray)
            val name = String(af.first { it.first == 2 }.second as ByteArray)
            attrs[name] = String(af.first { it.first == 3 }.second as ByteArray)
            // An attribute gets a refs entry only when its compiled item is a Reference (item
            // field 1), whose field 2 is the resource id.
            af.firstOrNull { it.first == 6 }?.let { item -> fields(item.second as ByteArray).firstOrNull { it.first == 1 } }
                ?.let { ref -> refs[name] = (fields(ref.second as ByteArray).first { it.first == 2 }.second as Long).toInt() }
        }
        // Each child XmlNode wraps its element in field 1, which is decoded recursively.
        val children = f.filter { it.first == 5 }.map { node -> element(fields(node.second as ByteArray).first { it.first == 1 }.second as ByteArray) }
        return Node(String(f.first { it.first == 3 }.second as ByteArray), attrs, refs, children)
    }

    private fun manifest(config: ApkConfig): Node =
        element(fields(ManifestWriter.buildManifest(config, ids)).single { it.first == 1 }.second as ByteArray)

    private val config = ApkConfig(
        appName = "Trail Notes", packageName = "com.example.trailnotes", websiteUrl = "https://trail.example/app",
        versionCode = 7, permissions = AppPermissions(camera = true),
    )

    @Test
    fun configWritesItsPackageLabelPermissionsAndComponents() {
        val manifest = manifest(config)
        assertEquals("manifest", manifest.tag)
        assertEquals("com.example.trailnotes", manifest.attrs["package"])
        // Attributes are compared as their raw text, so versionCode 7 reads as "7".
        assertEquals("7", manifest.attrs["versionCode"])
        val application = manifest.all("application").single()
        assertEquals("Trail Notes", application.attrs["label"])
        // The icon is a compiled reference equal to the template's launcher id.
        assertEquals(ids.icLauncher, application.refs["icon"])
        val permissions = manifest.all("uses-permission").map { it.attrs["name"] }
        assertTrue(permissions.containsAll(listOf("android.permission.INTERNET", "android.permission.CAMERA")))
        val splash = application.named("activity", "com.dorletec.template.SplashActivity")
        assertEquals(ids.themeSplash, splash.refs["theme"])
        assertTrue(splash.all("category").any { it.attrs["name"] == "android.intent.category.LAUNCHER" })
        // The provider authority is the package name plus ".fileprovider".
        assertEquals("com.example.trailnotes.fileprovider", application.named("provider", "androidx.core.content.FileProvider").attrs["authorities"])
        assertTrue(manifest.all("queries").single().all("intent").isNotEmpty())
    }

    @Test
    fun featuresAddTheirOwnEntries() {
        // OneSignal: a package-bound C2D permission, and POST_NOTIFICATIONS declared only once.
        val push = manifest(config.copy(enableOneSignal = true, oneSignalAppId = "os-app"))
        val perms = push.all("uses-permission").map { it.attrs["name"] }
        assertTrue("com.example.trailnotes.permission.C2D_MESSAGE" in perms)
        // Counting to exactly 1 shows the permission is not added twice.
        assertEquals(1, perms.count { it == "android.permission.POST_NOTIFICATIONS" })
        assertEquals("os-app", push.all("meta-data").single { it.attrs["name"] == "onesignal_app_id" }.attrs["value"])

        // An Android TV build points the application's banner at the template's TV banner.
        val tv = manifest(config.copy(enableAndroidTv = true)).all("application").single()
        assertEquals(ids.requireTvBanner(), tv.refs["banner"])
        // Without TV the application has no banner attribute at all.
        assertFalse("banner" in manifest(config).all("application").single().attrs)
    }

    @Test
    fun alarmRemindersAndHealthConnectDeclareTheirServices() {
        val alarm = manifest(config.copy(permissions = AppPermissions(reminders = true, alarmClock = true)))
        assertEquals("mediaPlayback", alarm.named("service", "com.dorletec.template.AlarmRingService").attrs["foregroundServiceType"])
        val health = manifest(config.copy(enableHealthConnect = true, healthReadTypes = listOf("steps")))
        assertEquals("true", health.named("service", "androidx.health.platform.client.impl.sdkservice.HealthDataSdkService").attrs["exported"])
    }

    @Test
    fun deepLinksNeedAHost() {
        val linked = manifest(config.copy(enableDeepLinks = true))
        // Deep-link hosts come from the website URL's host.
        val hosts = linked.all("data").mapNotNull { it.attrs["host"] }
        assertTrue(hosts.toString(), "trail.example" in hosts)
        val noHost = manifest(config.copy(enableDeepLinks = true, websiteUrl = "not a url"))
        // An unparsable URL gives no host, and no intent filter is marked for verification.
        assertFalse(noHost.all("intent-filter").any { it.attrs["autoVerify"] == "true" })
    }
}
