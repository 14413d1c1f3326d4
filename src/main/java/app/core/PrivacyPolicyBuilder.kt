/*
 * Turns an ApkConfig into privacy-policy HTML. buildPrivacyPolicyHtml returns a style block, nine
 * numbered sections and a closing notice, and gets its config-dependent parts from two helpers:
 * buildDataCollectionHtml for the bullet list in section 1 and buildPermissionsHtml for the blocks
 * in section 2. Both helpers append fixed snippets to a StringBuilder in a fixed order, each gated
 * by a boolean flag, so the same config on the same day yields the same text. No state is kept
 * between calls, and each helper can also be called on its own.
 */
package app.core

import com.dorletec.generator.ApkConfig
import com.dorletec.generator.AppPermissions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the privacy-policy HTML for a generated app from its [ApkConfig].
 */
object PrivacyPolicyBuilder {

    /**
     * Builds the bulleted list of data-collection items shown under the
     * "Information We Collect" heading.
     */
    fun buildDataCollectionHtml(config: ApkConfig): String {
        // Only the two location flags are read from this permissions object; every other
        // permission is described by buildPermissionsHtml instead.
        val p = config.permissions

        val sb = StringBuilder()
        // The list is always opened and closed, so a config with every flag off still yields a
        // two-item list of device and usage data.
        sb.append("<ul>")

        // Listed for every app.
        sb.append("<li><strong>Device Information:</strong> Device type, operating system version, and unique device identifiers</li>")
        sb.append("<li><strong>Usage Data:</strong> App usage statistics and interaction patterns</li>")

        // Only mention ad IDs when ads are enabled.
        if (config.enableAds) {
            sb.append("<li><strong>Advertising Data:</strong> Advertising identifiers for personalized ad delivery</li>")
        }
        // Either push option adds the same single bullet, so an app with both OneSignal and
        // AppMint push still lists push data once; section 4 of the full policy names the services
        // separately.
        if (config.enableOneSignal || config.enableAppMintPush) {
            sb.append("<li><strong>Push Notification Data:</strong> Device tokens for delivering notifications</li>")
        }
        // Only when crash reports are enabled.
        if (config.enableCrashReports) {
            sb.append("<li><strong>Crash Logs and Diagnostics:</strong> When the app crashes or a page fails, a small report (app version, phone model, Android version and the error) is sent so the problem can be fixed. It contains no personal content.</li>")
        }
        // Gated only by enableLiveChat; the full policy names Tawk.to in section 4 under the same
        // flag, so the two mentions appear or vanish together.
        if (config.enableLiveChat) {
            sb.append("<li><strong>Chat Messages:</strong> Messages and any details you choose to enter in the live chat</li>")
        }
        // Either location permission counts.
        if (p.locationFine || p.locationCoarse) {
            sb.append("<li><strong>Location Data:</strong> Geographic location when permitted by you</li>")
        }

        // Example: ads on, crash reports on and only coarse location give device, usage,
        // advertising, crash and location bullets, in that order, before this closing tag.
        sb.append("</ul>")
        // Returns only the list markup; buildPrivacyPolicyHtml places it under the section 1 intro
        // sentence.
        return sb.toString()
    }

    /**
     * Builds the per-permission "what it's used for" blocks shown under the
     * "Permissions" heading: one block per requested permission; falls back
     * to the minimal-permissions sentence when the accumulated string is empty.
     */
    fun buildPermissionsHtml(p: AppPermissions): String {
        // Stays empty unless a permission block is appended, which is what the fallback check at
        // the end relies on.
        val sb = StringBuilder()

        // Blocks come out in this fixed order whatever order the permissions were chosen in; each
        // raw string keeps its source indentation and line breaks, which HTML rendering treats as
        // ordinary whitespace.
        if (p.camera) {
            sb.append(
                """
                <h3>📷 Camera</h3>
                <p>We request camera access to allow you to take photos or videos within the app when needed by web content you visit.</p>
            """
            )
        }
        // Microphone, like camera, is worded around requests from web content the app shows.
        if (p.microphone) {
            sb.append(
                """
                <h3>🎤 Microphone</h3>
                <p>Microphone access is used for audio recording or voice features when required by web content.</p>
            """
            )
        }
        // One Location block covers fine and coarse alike, matching the either-flag test used for
        // the data-collection list.
        if (p.locationFine || p.locationCoarse) {
            sb.append(
                """
                <h3>📍 Location</h3>
                <p>Location access may be used to provide location-based services or content personalization when requested by web content.</p>
            """
            )
        }
        // Storage is the only block here about saving files from the app to the device; it has no
        // counterpart in the data-collection list.
        if (p.storage) {
            sb.append(
                """
                <h3>📁 Storage</h3>
                <p>Storage permission is used to save files, images, or downloads from the app to your device.</p>
            """
            )
        }
        // Reading contacts and adding them are separate flags: both true gives two blocks, and
        // contactsWrite alone gives only the block about adding contacts.
        if (p.contacts) {
            sb.append(
                """
                <h3>👤 Contacts</h3>
                <p>Contact access may be used when web content requests to share or connect with your contacts.
                Contact details are read on your device to fulfil that request. They are not uploaded,
                sold, or shared with third parties by this app.</p>
            """
            )
        }
        if (p.contactsWrite) {
            sb.append(
                """
                <h3>📇 Adding contacts</h3>
                <p>The app can save new contacts to your device when you ask it to. Existing contacts are
                not modified or deleted.</p>
            """
            )
        }
        // One sms flag covers both sending and reading, so this text describes both whenever it is
        // set.
        if (p.sms) {
            sb.append(
                """
                <h3>💬 SMS</h3>
                <p>SMS permissions let the app send text messages you initiate and read messages relevant to
                the app's features (for example, confirming a code). Standard carrier charges apply to any
                message sent. Message contents are processed on your device and are not uploaded, sold, or
                shared with third parties by this app.</p>
            """
            )
        }
        // The call log and calendar texts, like the contacts and SMS texts, state that the data is
        // handled on the device only.
        if (p.callLog) {
            sb.append(
                """
                <h3>📋 Call log</h3>
                <p>Call-log access lets the app show your recent call history inside the app. Call records are
                read on your device and are not uploaded, sold, or shared with third parties by this app.</p>
            """
            )
        }
        if (p.calendar) {
            sb.append(
                """
                <h3>📅 Calendar</h3>
                <p>Calendar access lets the app read or add events when you use a feature that needs it.
                Events are handled on your device and are not uploaded, sold, or shared with third parties by this app.</p>
            """
            )
        }
        if (p.biometric) {
            sb.append(
                """
                <h3>🔒 Fingerprint and face unlock</h3>
                <p>Biometric unlock is checked by your phone itself. The app only learns whether the check passed;
                it never receives or stores your fingerprint or face data.</p>
            """
            )
        }
        // Phone, Bluetooth and NFC follow the same pattern: one flag, one fixed heading and one
        // paragraph.
        if (p.phone) {
            sb.append(
                """
                <h3>📞 Phone</h3>
                <p>Phone permission allows direct calling when you tap on phone numbers within the app.</p>
            """
            )
        }
        if (p.bluetooth) {
            sb.append(
                """
                <h3>📶 Bluetooth</h3>
                <p>Bluetooth access may be used for connecting to nearby devices when requested.</p>
            """
            )
        }
        if (p.nfc) {
            sb.append(
                """
                <h3>📱 NFC</h3>
                <p>NFC access allows interaction with NFC tags and devices when needed.</p>
            """
            )
        }

        // Fallback if no permissions selected
        if (sb.isEmpty()) {
            // Example: an AppPermissions with every flag false appends nothing above, so the
            // result is just this one sentence; any single true flag suppresses it.
            sb.append("<p>This app requests minimal permissions necessary for basic functionality.</p>")
        }

        // Returns a fragment with no wrapping element; buildPrivacyPolicyHtml places it directly
        // under the Permissions heading.
        return sb.toString()
    }

    /**
     * Builds the complete privacy-policy markup (styles plus sections) with the
     * app name, current date, data-collection list, permissions block, third-party
     * services and contact details filled in from [config].
     */
    fun buildPrivacyPolicyHtml(config: ApkConfig): String {
        // The name is interpolated as-is into the welcome line, the section 1 intro and the
        // closing notice. In the template below, section 4 lists Firebase Cloud Messaging only
        // when AppMint push is on and OneSignal is off, and lists Google Play Services always;
        // section 9 falls back to the app's contact feature only when both email and phone are
        // empty; trimIndent then strips the common leading indent.
        val appName = config.appName
        // Used only for buildPermissionsHtml; the data-collection helper reads the permissions
        // from the config itself.
        val p = config.permissions
        // Formatted with the US locale, so the month name is English whatever the device language,
        // and read from the clock on each call.
        val currentDate = SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(Date())

        // Build permissions section
        val permissionsHtml = buildPermissionsHtml(p)

        // Generate complete privacy policy HTML
        return """
    <style>
        .pp-section { margin-bottom: 25px; }
        .pp-date { color: #666; font-size: 14px; margin-bottom: 20px; }
        h2 { 
            color: #16213e; 
            font-size: 19px; 
            margin-top: 25px; 
            margin-bottom: 12px; 
            border-bottom: 1px solid #e2e8f0;
            padding-bottom: 6px;
        }
        h3 { color: #0f3460; font-size: 16px; margin-top: 18px; margin-bottom: 8px; }
        p { margin-bottom: 12px; text-align: left; }
        ul { margin-left: 20px; margin-bottom: 15px; }
        li { margin-bottom: 6px; }
        .highlight-box {
            background: #f0f7ff;
            padding: 15px;
            border-radius: 8px;
            border-left: 4px solid #3b82f6;
            margin: 20px 0;
            font-size: 14px;
        }
        .contact-box {
            background: #f8fafc;
            padding: 15px;
            border-radius: 8px;
            border: 1px solid #e2e8f0;
            margin-top: 20px;
        }
    </style>
    
    <div class="pp-section">
        <h1>Privacy Policy</h1>
        <p class="pp-date">Last updated: ${currentDate}</p>
        
        <p>Welcome to <strong>$appName</strong>. We respect your privacy and are committed to protecting your personal data. This privacy policy explains how we collect, use, and safeguard your information when you use our mobile application.</p>
    </div>
    
    <div class="pp-section">
        <h2>1. Information We Collect</h2>
        <p>${appName} may collect certain information to provide you with the best possible experience. The types of information we may collect include:</p>
        ${buildDataCollectionHtml(config)}
    </div>
    
    <div class="pp-section">
        <h2>2. Permissions</h2>
        <p>Our app may request the following permissions to provide its features:</p>
        $permissionsHtml
    </div>
    
    <div class="pp-section">
        <h2>3. How We Use Your Information</h2>
        <p>We use the information we collect to:</p>
        <ul>
            <li>Provide and maintain our service</li>
            <li>Improve user experience and app functionality</li>
            <li>Display relevant advertisements (if applicable)</li>
            <li>Send push notifications (if enabled)</li>
            <li>Respond to customer support requests</li>
        </ul>
    </div>
    
    <div class="pp-section">
        <h2>4. Third-Party Services</h2>
        <p>Our app may use third-party services that collect information used to identify you. These may include:</p>
        <ul>
            ${if (config.enableAds) "<li><strong>Google AdMob</strong> - For displaying advertisements. <a href=\"https://policies.google.com/privacy\">Google Privacy Policy</a></li>" else ""}
            ${if (config.enableOneSignal) "<li><strong>OneSignal</strong> - For push notifications. <a href=\"https://onesignal.com/privacy_policy\">OneSignal Privacy Policy</a></li>" else ""}
            ${if (config.enableAppMintPush && !config.enableOneSignal) "<li><strong>Firebase Cloud Messaging (Google)</strong> - For push notifications. <a href=\"https://policies.google.com/privacy\">Google Privacy Policy</a></li>" else ""}
            ${if (config.enableLiveChat) "<li><strong>Tawk.to</strong> - For the in-app live chat. Messages you send in the chat are handled by Tawk.to. <a href=\"https://www.tawk.to/privacy-policy/\">Tawk.to Privacy Policy</a></li>" else ""}
            ${if (config.enableHealthConnect) "<li><strong>Health Connect (Google)</strong> - Health and fitness data is read or written only with your permission and only for the types you allow.</li>" else ""}
            <li><strong>Google Play Services</strong></li>
        </ul>
    </div>
    
    <div class="pp-section">
        <h2>5. Data Security</h2>
        <p>We value your trust in providing us your personal information, thus we strive to use commercially acceptable means of protecting it. However, no method of transmission over the internet or electronic storage is 100% secure, and we cannot guarantee its absolute security.</p>
    </div>
    
    <div class="pp-section">
        <h2>6. Children's Privacy</h2>
        <p>Our app does not address anyone under the age of 13. We do not knowingly collect personally identifiable information from children under 13. If we discover that a child under 13 has provided us with personal information, we immediately delete this from our servers.</p>
    </div>
    
    <div class="pp-section">
        <h2>7. Your Rights</h2>
        <p>Depending on your location, you may have certain rights regarding your personal data, including the right to access, correct, or request deletion of your data.</p>
    </div>
    
    <div class="pp-section">
        <h2>8. Changes to This Privacy Policy</h2>
        <p>We may update our Privacy Policy from time to time. We will notify you of any changes by posting the new Privacy Policy on this page.</p>
    </div>
    
    <div class="pp-section">
        <h2>9. Contact Us</h2>
        <div class="contact-box">
            <p>If you have any questions about this Privacy Policy, please contact us:</p>
            ${if (config.contactEmail.isNotEmpty()) "<p><strong>Email:</strong> ${config.contactEmail}</p>" else ""}
            ${if (config.contactPhone.isNotEmpty()) "<p><strong>Phone:</strong> ${config.contactPhone}</p>" else ""}
            ${if (config.contactEmail.isEmpty() && config.contactPhone.isEmpty()) "<p>Through the app's contact feature.</p>" else ""}
        </div>
    </div>
    
    <div class="highlight-box">
        <strong>By using ${appName}, you agree to this Privacy Policy.</strong>
    </div>
""".trimIndent()
    }
}
