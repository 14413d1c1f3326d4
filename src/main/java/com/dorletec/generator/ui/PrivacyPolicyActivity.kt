/*
 * Builds a privacy policy screen entirely in code, with no layout file: a fixed-height top bar
 * with a back arrow and title sits above a scroll view that fills the rest of the screen and holds
 * a column of titled text sections. onCreate calls createUI once, which assembles the whole view
 * tree and only then hands it to setContentView. addSection appends one heading and body pair to
 * that column, and createTopBar builds the bar. Each view picks its colors by calling isDarkMode
 * as it is created, so a theme change shows only once the activity is rebuilt. All sizes are given
 * in dp and converted to pixels by dp.
 */
package com.dorletec.generator.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.AppConfig
import app.core.DarkModeChecker
import app.core.DrawableRes
import app.core.ResourceIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Nothing is read back from savedInstanceState, so every recreation, such as a rotation,
     * rebuilds the full UI from scratch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createUI()
    }

    private fun createUI() {
        // Root column that fills the window; its children stack top to bottom in the order they
        // are added.
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#121212") else Color.WHITE)
        }

        // Top bar
        val topBar = createTopBar()
        // Adding the bar before the scroll view keeps it pinned above the scrolling text, because
        // only the scroll view's child moves.
        mainLayout.addView(topBar)

        // Content
        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 makes the scroll view take exactly the height left below
            // the 56 dp bar, instead of sizing itself to its content.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        // The column wraps its height so it can measure taller than the screen, which is what lets
        // the ScrollView scroll it.
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Padding is 24 dp on three sides and 32 dp at the bottom, so the last section ends
            // with extra space below it.
            setPadding(dp(24), dp(24), dp(24), dp(32))
        }

        // The policy ships inside the app, so it last changed when the app was last installed or
        // updated. Locale.US keeps the month name in English whatever the device language, and "dd"
        // zero-pads the day, giving for example "March 05" rather than "March 5".
        val updatedDate = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
            .format(Date(packageManager.getPackageInfo(packageName, 0).lastUpdateTime))
        // Both values are read once here and inserted into the section texts below through string
        // templates, so a change to them shows only after a rebuild.
        val contactEmail = AppConfig.getContactEmail(this)
        val companyName = AppConfig.getCompanyName(this)

        // Last updated
        contentLayout.addView(TextView(this).apply {
            // The resource string is used as a format pattern, with updatedDate filling its
            // placeholder.
            text = getString(ResourceIds.last_updated, updatedDate)
            textSize = 12f
            setTextColor(if (isDarkMode()) Color.parseColor("#A0A0A0") else Color.parseColor("#64748B"))
            setPadding(0, 0, 0, dp(16))
        })

        // Sections
        addSection(contentLayout, "1. Introduction", """
            Welcome to Web2APK ("we," "our," or "us"). This Privacy Policy explains how Acme Studio collects, uses, discloses, and safeguards your information when you use our Web2APK mobile application (the "App").
            
            Please read this Privacy Policy carefully. By using the App, you agree to the collection and use of information in accordance with this policy.
        """.trimIndent())

        addSection(contentLayout, "2. Information We Collect", """
            Device Information:
            • Unique device identifier (anonymized)
            • Device type and operating system version
            • App usage statistics

            App Registration (sent in the background when the app starts, at most about once a day, and whenever the app is updated):
            • The anonymized device identifier above
            • App version, and when the app was installed and last updated
            • Device manufacturer and model, Android version
            • Device language and time zone
            • The plan the app shows as active (free or paid)
            • The app store the app was installed from
            • Your country, derived by our server from your internet connection (your IP address is not stored)
            We use this to count active users, see which versions and devices are in use, show in-app announcements and update notices, and apply support actions to your device (for example restoring a purchase).
            
            Transaction Information:
            • Purchase history and credits balance
            • Payment transaction IDs (we do not store payment card details)
            
            Generated App Data:
            • Website URLs you convert to apps
            • App customization preferences
            • Generated APK metadata
            
            We do NOT collect:
            • Personal names or addresses
            • Email addresses (unless you contact support)
            • Precise location data (only the country is derived, as described above)
            • Contact lists or personal files
        """.trimIndent())

        addSection(contentLayout, "3. How We Use Your Information", """
            We use the collected information to:
            
            • Provide and maintain the App functionality
            • Process your transactions and manage credits
            • Generate and deliver your custom APK files
            • Improve our services and user experience
            • Communicate with you about updates or issues
            • Detect and prevent fraud or abuse
        """.trimIndent())

        addSection(contentLayout, "4. Data Storage and Security", """
            Your data is stored securely using Google Firebase services with industry-standard encryption. We implement appropriate technical and organizational measures to protect your information against unauthorized access, alteration, disclosure, or destruction.
            
            However, no method of transmission over the Internet or electronic storage is 100% secure. While we strive to protect your information, we cannot guarantee absolute security.
        """.trimIndent())

        addSection(contentLayout, "5. Third-Party Services", """
            We use the following third-party services:
            
            • Google Firebase: For data storage and analytics
            • Google Play Billing: For processing in-app purchases
            • Google AdMob: For displaying advertisements in this app and in apps generated by this tool. AdMob may collect device identifiers, IP address, and ad interaction data to serve ads.
            
            These services have their own privacy policies, and we encourage you to review them. We are not responsible for the privacy practices of third-party services.
        """.trimIndent())

        addSection(contentLayout, "5a. Advertising & Ad Consent", """
            This app uses Google AdMob to display advertisements. AdMob may use cookies and device identifiers (such as Android Advertising ID) to serve personalized ads.
            
            EEA, UK & Switzerland:
            If you are located in the European Economic Area, United Kingdom, or Switzerland, we will ask for your consent before showing personalized ads. You may accept or decline. Non-personalized ads may still be shown. You can update your preferences at any time through the app settings.
            
            US State Privacy Rights (CCPA & similar):
            If you are a resident of a US state with applicable privacy laws, you have the right to opt out of the sale or sharing of your personal data for targeted advertising. An opt-out option is provided within the app.
            
            For more information, visit: https://policies.google.com/privacy
        """.trimIndent())

        // $contactEmail is filled in from AppConfig when the string is built; the same value
        // appears in sections 8 and 10.
        addSection(contentLayout, "6. Data Retention", """
            We retain your information for as long as your account is active or as needed to provide you services. You may request deletion of your data at any time by contacting us at $contactEmail.
            
            Upon deletion request, we will remove your data within 30 days, except where retention is required by law.

            App Registration data is kept while the app is in use and is removed on request; it is also refreshed each time the app registers again.
        """.trimIndent())

        addSection(contentLayout, "7. Children's Privacy", """
            Our App is not intended for children under 13 years of age. We do not knowingly collect personal information from children under 13. If you are a parent or guardian and believe your child has provided us with personal information, please contact us.
        """.trimIndent())

        addSection(contentLayout, "8. Your Rights", """
            Depending on your location, you may have the following rights:
            
            • Access your personal data
            • Correct inaccurate data
            • Request deletion of your data
            • Object to data processing
            • Data portability
            
            To exercise these rights, contact us at $contactEmail.
        """.trimIndent())

        addSection(contentLayout, "9. Changes to This Policy", """
            We may update this Privacy Policy from time to time. We will notify you of any changes by posting the new Privacy Policy in the App and updating the "Last updated" date.
            
            Your continued use of the App after any changes indicates your acceptance of the updated policy.
        """.trimIndent())

        // $companyName and $contactEmail each sit on their own line, so after trimIndent they show
        // as separate lines of the contact block.
        addSection(contentLayout, "10. Contact Us", """
            If you have questions or concerns about this Privacy Policy, please contact us:
            
            $companyName
            Email: $contactEmail
            
            We will respond to your inquiry within 48 hours.
        """.trimIndent())

        // A ScrollView takes only one direct child, so every section goes into contentLayout, and
        // that column is added as the single child.
        scrollView.addView(contentLayout)
        mainLayout.addView(scrollView)

        // The content view is set only after the tree is complete, so the screen is never shown
        // half built.
        setContentView(mainLayout)
    }

    /**
     * Appends a bold heading TextView and then a body TextView to parent. Position follows call
     * order, so sections must be added in reading order.
     */
    private fun addSection(parent: LinearLayout, title: String, content: String) {
        parent.addView(TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(if (isDarkMode()) Color.WHITE else Color.parseColor("#1A1F3A"))
            // 20 dp above the heading separates it from the previous section's body, and 8 dp
            // below keeps it close to its own body.
            setPadding(0, dp(20), 0, dp(8))
            // Passing the current typeface keeps the font family and only adds bold.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })

        parent.addView(TextView(this).apply {
            text = content
            textSize = 14f
            setTextColor(if (isDarkMode()) Color.parseColor("#E1E1E1") else Color.parseColor("#1A1F3A"))
            // Adds 4 dp of extra space between lines of the body; a multiplier of 1 leaves the
            // normal line height unchanged.
            setLineSpacing(dp(4).toFloat(), 1f)
        })
    }

    /**
     * Returns a horizontal bar 56 dp tall holding the back button and the screen title, vertically
     * centered.
     */
    private fun createTopBar(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            )
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            // Elevation takes raw pixels, so this 4 is not scaled by dp like the sizes around it.
            elevation = 4f

            // Back button
            addView(ImageView(context).apply {
                // 48 dp square touch target; with 12 dp padding on each side, the icon is drawn in
                // the remaining 24 dp.
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                    marginStart = dp(8)
                }
                setImageResource(DrawableRes.ic_back)
                // The tint is the same in light and dark mode, unlike the text colors.
                setColorFilter(Color.parseColor("#4F46E5"))
                setPadding(dp(12), dp(12), dp(12), dp(12))
                // finish closes this activity and returns to whatever screen opened it.
                setOnClickListener { finish() }
            })

            // Title
            addView(TextView(context).apply {
                // No layout params are set, so the title wraps its content and the bar's
                // vertical-center gravity aligns it with the back button.
                text = getString(ResourceIds.privacy_policy_title)
                textSize = 20f
                setTextColor(if (isDarkMode()) Color.WHITE else Color.parseColor("#1A1F3A"))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero; at a density of 2.625, dp(24)
     * gives 63 px and dp(4) gives 10 px from 10.5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Asks DarkModeChecker afresh on every call, using this activity as the context; each view
     * calls it separately while it is built.
     */
    private fun isDarkMode(): Boolean = DarkModeChecker.isDarkMode(this)
}
