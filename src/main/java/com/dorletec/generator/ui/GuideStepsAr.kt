/*
 * Supplies Arabic step-by-step guide text for each generator feature, held in one read-only map
 * built when the object is first accessed. Each entry maps a camelCase feature id, such as "adMob"
 * or "pip", to an ordered list of steps. Each step is a Pair made with the infix `to`: `first` is
 * the step title and `second` is the body. Bodies use embedded "\n" line breaks, bullet characters
 * and emoji markers for layout, and are sometimes split across several literals joined with `+`.
 * Nothing here renders the text; the map is only a lookup table for callers.
 */
package com.dorletec.generator.ui

/**
 * ════════════════════════════════════════════════════════════════════════
 * Arabic (RTL) translations of the per-feature step-by-step guides,
 * keyed by feature id. Each entry is a list of (title, body) pairs.
 * ════════════════════════════════════════════════════════════════════════
 */
object GuideStepsAr {
    /**
     * `mapOf` keeps insertion order, so iterating the map yields the features in the order written
     * here. Each list's order is the step order, so "oneSignal" has nine steps, with its title at
     * index 0. Keys are case-sensitive and must match the feature ids exactly. A lookup with an
     * unknown id returns null from `get`, so callers need a fallback. All 27 keys are distinct; a
     * repeated key in `mapOf` would silently keep only the last list. To add a language, mirror
     * these keys, and keep step counts aligned if the lists are indexed side by side.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(
        // ── OneSignal ──────────────────────────────────────────────
        "oneSignal" to listOf(
            "إنشاء حساب OneSignal" to
                    "أنشئ حساب OneSignal مجاني لبدء إشعارات الدفع. يوفر OneSignal إشعارات دفع غير محدودة مجاناً.",
            "إنشاء تطبيق جديد" to
                    "في لوحة تحكم OneSignal:\n• انقر على 'New App/Website'\n• أدخل اسم التطبيق\n• اختر منصة 'Google Android (FCM)'\n• انقر على 'Next'",
            "إنشاء مشروع Firebase" to
                    "يتطلب OneSignal مشروع Firebase. انتقل إلى Firebase Console وأنشئ مشروعاً جديداً أو استخدم مشروعاً موجوداً.",
            "إضافة تطبيق Android في Firebase" to
                    "في مشروع Firebase:\n• انقر على 'Add App' واختر Android\n• أدخل اسم الحزمة (يجب أن يتطابق تماماً مع المولد)\n• حمّل 'google-services.json'\n• ⚠️ مهم: سيتم رفع هذا الملف إلى Web2APK Generator لاحقاً",
            "إنشاء مفتاح حساب خدمة Firebase" to
                    "يحتاج OneSignal إلى JSON حساب خدمة Firebase لإرسال الإشعارات.\n\nفي Firebase Console:\n• انتقل إلى Project Settings > Service accounts\n• انقر على 'Generate new private key'\n• حمّل ملف JSON\n\n⚠️ تحذير: هذا الملف فقط للوحة تحكم OneSignal. لا ترفعه إلى Web2APK Generator.",
            "تهيئة OneSignal مع حساب الخدمة" to
                    "في إعداد OneSignal:\n• اختر 'Upload Service Account File'\n• ارفع JSON من Firebase\n• انقر 'Save & Continue'\n• انسخ OneSignal App ID",
            "الإعداد في Web2APK Generator" to
                    "في تطبيق المولد:\n1. فعّل 'OneSignal' في الخطوة 3\n2. انقر 'Upload google-services.json'\n3. اختر ملف 'google-services.json' من الخطوة 4\n⚠️ لا ترفع ملف مفتاح حساب الخدمة من الخطوة 5!\n4. الصق OneSignal App ID\n5. أنشئ APK",
            "اختبار إشعارات الدفع" to
                    "بعد تثبيت APK المُنشأ:\n• افتح التطبيق على الجهاز\n• انتقل إلى لوحة تحكم OneSignal\n• انتقل إلى 'Messages' > 'New Push'\n• أنشئ وأرسل إشعار تجريبي\n• يجب أن يصل خلال ثوانٍ",
            "ملاحظات مهمة" to
                    "⚠️ اسم الحزمة: يجب أن يتطابق اسم الحزمة في Firebase تماماً مع تطبيقك\n" +
                    "\n" +
                    "⚠️ رفع الملف: ارفع دائماً google-services.json عند استخدام OneSignal\n" +
                    "\n" +
                    "⚠️ أول تشغيل: يجب على المستخدمين فتح التطبيق مرة واحدة على الأقل لتلقي الإشعارات\n" +
                    "\n" +
                    "✅ مجاني دائماً: OneSignal مجاني 100%"
        ),

        // ── AdMob ──────────────────────────────────────────────────
        "adMob" to listOf(
            "إنشاء حساب AdMob" to
                    "أنشئ حساب Google AdMob. يتطلب حساب Google. AdMob هي منصة إعلانات الجوال من Google.",
            "إضافة تطبيقك" to
                    "في لوحة تحكم AdMob:\n• 'Apps' > 'Add App'\n• اختر 'No' (منشور في المتجر؟)\n• أدخل اسم التطبيق\n• اختر 'Android'\n• انقر 'Add'",
            "الحصول على App ID" to
                    "بعد إنشاء التطبيق:\n• انسخ App ID المعروض (الصيغة: ca-app-pub-XXXX~XXXX)\n• هذا يختلف عن Ad Unit ID\n• سيُستخدم في AndroidManifest.xml",
            "إنشاء وحدة إعلانية (بانر)" to
                    "في تطبيق AdMob:\n• تبويب 'Ad units'\n• 'Add ad unit' → 'Banner'\n• أعطه اسماً\n• 'Create ad unit'\n• انسخ Ad Unit ID",
            "الإعداد في Web2APK Generator" to
                    "في تطبيق المولد:\n1. فعّل 'Ads' في الخطوة 3\n2. اختر الموقع (أعلى أو أسفل)\n3. الصق Banner Ad Unit ID\n4. أنشئ APK",
            "اختبار الإعلانات" to
                    "في التطوير، استخدم معرّفات Google التجريبية:\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\nتعرض هذه المعرّفات التجريبية إعلانات واقعية بدون إيرادات أو انتهاكات سياسة.",
            "الإعلانات البينية" to
                    "إعلانات ملء الشاشة تغطي كامل الواجهة.\n\n📺 كيفية التفعيل:\n1. فعّل 'Enable Interstitial Ad' في الخطوة 3\n2. أدخل Ad Unit ID\n3. اختر وضع التشغيل:\n\n🔄 بعد التنقل (افتراضي):\nيظهر كل N صفحة.\n\n📱 عند فتح التطبيق:\nيظهر مرة بعد شاشة البداية.\n\n⚠️ بيني أو مكافأة — ليس كلاهما.",
            "إعلانات المكافأة" to
                    "فيديو ملء الشاشة يشاهده المستخدم للحصول على مكافأة. إيرادات أعلى.\n\n🎁 كيفية التفعيل:\n1. فعّل 'Enable Rewarded Ad'\n2. أدخل Ad Unit ID\n3. اختر وضع التشغيل\n\n💡 Action Count: عمليات التنقل بين الإعلانات. مقترح: 3-5.\n\n⚠️ سياسة Google: إعلانات المكافأة تتطلب موافقة المستخدم. في وضعي 'After Navigations' و'App Open' يعرض تطبيقك أولاً سؤال 'مشاهدة إعلان؟' مع زر 'لا شكرًا'، ولا يُشغَّل الإعلان إلا بعد الموافقة. لزر 'شاهد إعلانًا واربح' بدون إعلانات تلقائية اختر On Demand.",
            "الموافقة وسياسة الخصوصية (إلزامي)" to
                    "⚠️ يتطلب AdMob موافقة مستخدمي المنطقة الاقتصادية الأوروبية والمملكة المتحدة وسويسرا والولايات الأمريكية.\n\nيتم التعامل معه تلقائياً عبر Google UMP.\n\nعليك:\n1. AdMob → Privacy & messaging → إنشاء رسالة تنظيم أوروبية\n2. إنشاء رسالة تنظيم أمريكية\n3. تعيين عنوان URL لسياسة الخصوصية\n4. ذكر AdMob في السياسة",
            "عملية مراجعة الإعلانات" to
                    "بعد نشر التطبيق:\n• سيراجع AdMob (24-48 ساعة)\n• ستظهر إعلانات تجريبية أولاً\n• بعد الموافقة، تبدأ الإعلانات الحقيقية",
            "تفعيل المدفوعات" to
                    "لتلقي إيرادات الإعلانات:\n• انتقل إلى 'Payments' في AdMob\n• أضف طريقة دفع\n• تحقق من العنوان\n• أعد معلومات الضرائب\n• دفع شهري عند 100$",
            "أفضل الممارسات" to
                    "✅ بانر سفلي أقل إزعاجاً\n\n✅ بيني/مكافأة: اختر واحداً\n\n✅ Action Count: ابدأ من 4-5\n\n✅ اختبر دائماً بمعرّفات تجريبية\n\n⚠️ لا تنقر على إعلاناتك\n\n💡 ادمج بانر + بيني/مكافأة",
            "استكشاف الأخطاء" to
                    "مشاكل شائعة:\n\n• الإعلانات لا تظهر: تحقق من Ad Unit ID (ليس App ID)\n• التجريبي يعمل والحقيقي لا: انتظر مراجعة AdMob\n• فشل الطلب: تحقق من الإنترنت والحساب"
        ),

        // ── app-ads.txt ────────────────────────────────────────────
        "appAdsTxt" to listOf(
            "لماذا app-ads.txt مطلوب" to
                    "يتطلب Google AdMob الآن التحقق من app-ads.txt لجميع التطبيقات التي بها إعلانات.\n\n❌ بدونه: قد لا تظهر الإعلانات بشكل صحيح\n❌ خسارة إيرادات\n\n✅ معه: معدل ملء و CPM أفضل",
            "الحصول على Publisher ID" to
                    "Publisher ID هو الجزء الأول من AdMob App ID:\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "موقع المطور" to
                    "تحتاج عنوان URL لاستضافة app-ads.txt. أي موقع HTTPS عام.",
            "إنشاء app-ads.txt في المولد" to
                    "في المولد (الخطوة 3 — قسم AdMob):\n\n1. أدخل Publisher ID\n2. أدخل عنوان URL للموقع\n3. انقر 'Generate app-ads.txt'",
            "رفع على موقعك" to
                    "ارفع app-ads.txt إلى المجلد الجذر:\n\n• يجب أن يكون متاحاً على https://yourdomain.com/app-ads.txt\n• ليس في مجلد فرعي\n• نص عادي\n• متاح للعامة",
            "صيغة الملف" to
                    "يجب أن يكون ملفك بهذه الصيغة بالضبط:",
            "التحقق في AdMob" to
                    "بعد الرفع:\n\n1. لوحة تحكم AdMob\n2. Settings > Account Information\n3. تحقق من حالة 'app-ads.txt'\n4. قد يستغرق التحقق 24-48 ساعة",
            "اختبار الملف" to
                    "افتح https://yourdomain.com/app-ads.txt في المتصفح وتحقق.",
            "مشاكل شائعة" to
                    "❌ 404: ارفع إلى المجلد الجذر\n❌ صيغة خاطئة: استخدم الصيغة الصحيحة\n❌ Publisher ID خاطئ: تحقق مرة أخرى\n\n✅ معرّفات متعددة: كل واحد في سطر جديد",
            "مثال GitHub Pages" to
                    "بدون موقع، استخدم GitHub Pages (مجاني):\n\n1. أنشئ مستودع: username.github.io\n2. ارفع app-ads.txt إلى الجذر\n3. فعّل GitHub Pages"
        ),

        // ── Tawk.to ────────────────────────────────────────────────
        "tawk" to listOf(
            "إنشاء حساب Tawk.to" to
                    "أنشئ حساب Tawk.to مجاني. دردشة ووكلاء غير محدودين.",
            "إنشاء خاصية" to
                    "بعد تسجيل الدخول:\n• 'Add Property'\n• أدخل الاسم والعنوان\n• 'Create Property'",
            "الحصول على كود الويدجت" to
                    "Administration > Chat Widget > 'Get Widget Code' > انسخ JavaScript الكامل.",
            "الإعداد في المولد" to
                    "فعّل 'Live Chat' في الخطوة 3 والصق JavaScript.\n\n⚠️ ميزة مميزة.",
            "اختبار الدردشة المباشرة" to
                    "بعد تثبيت التطبيق:\n• تحقق من أيقونة الدردشة في القائمة الجانبية\n• انقر لفتحها\n• تحقق من 'Conversations' في Tawk.to\n\n💡 ثبّت تطبيق Tawk.to على هاتفك.",
            "تخصيص الويدجت" to
                    "Administration > Chat Widget:\n• لون العلامة التجارية\n• أوقات الاتصال/عدم الاتصال\n• نموذج ما قبل الدردشة\n• تحية تلقائية\n\n✅ كل شيء مجاني"
        ),

        // ── Promotional Tools ──────────────────────────────────────
        "promotionalTools" to listOf(
            "صانع ترويج التطبيق" to
                    "أنشئ فيديوهات ترويجية بنماذج الهاتف والنصوص والمؤثرات والموسيقى.\n\n🎬 10 أنماط موسيقية، 11 مؤثر، نسب أبعاد متعددة.",
            "مولد نماذج الهاتف" to
                    "ضع لقطات الشاشة في إطارات واقعية. لقوائم Play Store.",
            "صانع بانر الميزات" to
                    "أنشئ رسومات Play Store (1024×500).",
            "الوصول للملفات" to
                    "جميع الملفات محفوظة في المجلدات العامة. شارك أو ارفع إلى Play Console.",
            "نصائح لنتائج أفضل" to
                    "✅ لقطات شاشة عالية الجودة\n✅ فيديو 15-30 ثانية\n✅ نمط موسيقي مناسب\n💡 قم بإجراء اختبارات A/B"
        ),

        // ── Immersive Kiosk Mode ───────────────────────────────────
        "immersiveKiosk" to listOf(
            "ما هو وضع الكشك المنغمس؟" to
                    "يخفي شريط التنقل وشريط الحالة بشكل دائم. التطبيق يشغل كامل الشاشة.\n\nمثالي لـ:\n• الأكشاك / نقاط البيع\n• تطبيقات الألعاب\n• اللافتات الرقمية\n• أجهزة المطاعم اللوحية",
            "التفعيل في المولد" to
                    "فعّل 'Immersive Kiosk Mode' في الخطوة 2.",
            "كيف يخرج المستخدم" to
                    "اسحب من حافة الشاشة. ستظهر الأشرطة لفترة قصيرة.\n\n💡 قفل كامل: أوقف Pull-to-Refresh واجعل الروابط 'Internal'.",
            "أفضل الممارسات" to
                    "✅ اختبر جيداً قبل تركيب الكشك\n✅ اقفل الاتجاه\n⚠️ ليس للتطبيقات العادية"
        ),

        // ── Picture-in-Picture ─────────────────────────────────────
        "pip" to listOf(
            "ما هو صورة داخل صورة؟" to
                    "PiP يعرض تطبيقك في نافذة عائمة صغيرة عندما يضغط المستخدم Home.\n\nمثالي لبث الفيديو والرياضة ومكالمات الفيديو.",
            "التفعيل في المولد" to
                    "فعّل 'Picture-in-Picture (PiP)' في الخطوة 2.\n\nيتطلب Android 8.0+.",
            "كيف يعمل" to
                    "1. المستخدم يشاهد فيديو\n2. يضغط Home\n3. التطبيق يصبح نافذة صغيرة\n4. يمكن استخدام تطبيقات أخرى\n5. انقر النافذة = العودة لملء الشاشة",
            "تحسين الموقع (اختياري)" to
                    "موقعك يمكنه اكتشاف وضع PiP.",
            "القيود" to
                    "⚠️ فقط Android 8.0+\n\n✅ يعمل مع الفيديو وغير الفيديو\n\n✅ لا حاجة لتعديل الموقع"
        ),

        // ── Background Audio ───────────────────────────────────────
        "backgroundAudio" to listOf(
            "ما هو الصوت في الخلفية؟" to
                    "يستمر الصوت في التشغيل عندما يكون التطبيق في الخلفية أو الشاشة مغلقة.\n\nلبث الموسيقى والبودكاست والراديو.",
            "التفعيل في المولد" to
                    "فعّل 'Background Audio Playback' في الخطوة 2.",
            "كيف يعمل" to
                    "عادةً يوقف WebView الوسائط في الخلفية. مع هذه الميزة:\n\n• لا يتم إيقاف WebView\n• يستمر الصوت\n\n💡 ادمج مع PiP لمواقع الفيديو.",
            "البطارية" to
                    "⚠️ استهلاك بطارية أعلى.\n✅ فعّل فقط عند الحاجة.",
            "ممارسات الموقع" to
                    "✅ استخدم HTML5 <audio>/<video>\n✅ وفر أزرار تشغيل/إيقاف\n✅ تعامل مع 'visibilitychange' بشكل صحيح"
        ),

        // ── Deep Linking ───────────────────────────────────────────
        "deepLinking" to listOf(
            "ما هو الربط العميق؟" to
                    "يفتح التطبيق مباشرة على صفحة من مصادر خارجية (المتصفح، الرسائل القصيرة، البريد، وسائل التواصل).\n\nنوعان:\n1. 🌐 روابط عالمية\n2. ⚡ مخطط مخصص",
            "كيف تعمل عناوين المخطط المخصص" to
                    "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ المخطط يُنشأ من اسم التطبيق.",
            "روابط التطبيق العالمية" to
                    "يسجل التطبيق تلقائياً لنطاقك.",
            "الاختبار مع ADB" to
                    "اتصل عبر USB واختبر من الكمبيوتر.",
            "روابط عميقة في الإشعارات" to
                    "في OneSignal، الصق الرابط العميق في 'Launch URL'.\n\nكلاهما يعمل:\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "التشغيل الدافئ" to
                    "إذا كان التطبيق يعمل بالفعل، يرسل Android الرابط بدون إعادة تشغيل.\n\n✅ يتم التعامل تلقائياً."
        ),

        // ── Fullscreen Video ───────────────────────────────────────
        "fullscreenVideo" to listOf(
            "فيديو ملء الشاشة المدمج" to
                    "تطبيقك يدعم فيديو ملء الشاشة أصلياً.\n\n• ملء شاشة منغمس\n• أفقي تلقائي\n• كل الأشرطة مخفية\n\nيعمل تلقائياً!",
            "مصادر الفيديو المدعومة" to
                    "✅ HTML5 <video>\n✅ تضمينات YouTube\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "أفضل ممارسات الفيديو" to
                    "لتجربة فيديو أفضل في التطبيق:",
            "الدمج مع PiP" to
                    "ملء الشاشة + PiP = تجربة مثل YouTube!"
        ),

        // ── Chromecast ─────────────────────────────────────────────
        "chromecast" to listOf(
            "ما هو دعم Chromecast؟" to
                    "يمكن للمستخدمين بث الفيديو/الصوت إلى التلفاز. التطبيق يوفر جسر JavaScript.",
            "كيف يعمل" to
                    "التطبيق يحقن جسر window.DorleTec. موقعك يستدعيه.\n\n1. المستخدم يضغط 'Cast'\n2. JS يستدعي castMedia(url)\n3. Android يعرض منتقي الأجهزة",
            "إضافة زر البث" to
                    "أضف زراً في الموقع يستدعي جسر JS:",
            "الوسائط المدعومة" to
                    "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM يتطلب إعداداً إضافياً\n⚠️ صفحات HTML لا يمكن بثها",
            "اكتشاف بيئة التطبيق" to
                    "تحقق بـ if (window.DorleTec):",
            "بديل المتصفح" to
                    "window.DorleTec غير موجود في المتصفح. تحقق دائماً."
        ),

        // ── Abandoned Cart ─────────────────────────────────────────
        "abandonedCart" to listOf(
            "ما هي روابط السلة المتروكة العميقة؟" to
                    "المستخدم يضيف للسلة بدون شراء → أرسل إشعاراً يوجه لصفحة السلة.\n\n📈 استرداد 10-30% من السلات\n💰 استرداد مباشر للإيرادات",
            "المتطلبات المسبقة" to
                    "1. ✅ OneSignal مفعل\n2. ✅ عناوين سلة فريدة\n3. ✅ تتبع السلة من الخادم",
            "الطريقة 1: إشعار URL بسيط" to
                    "الأسهل — أرسل إشعاراً بعنوان السلة!",
            "الطريقة 2: إشعار JSON (متقدم)" to
                    "لمزيد من التحكم، أرسل بيانات JSON.",
            "معالجة JSON في الموقع" to
                    "عند فتح التطبيق من إشعار، يمكنك قراءة معاملات URL.",
            "الأتمتة مع Webhooks" to
                    "تلقائي بالكامل:\n\n1. المستخدم يترك السلة\n2. الخادم يكتشف بعد ساعة\n3. استدعاء API لـ OneSignal\n4. المستخدم ينقر → صفحة السلة",
            "أفضل الممارسات" to
                    "✅ التذكير الأول: بعد ساعة\n✅ الثاني: بعد 24 ساعة مع خصم\n✅ خصم 5-15%\n⚠️ أقصى 2-3 تذكيرات",
            "تتبع النجاح" to
                    "📊 تحقق من CTR في OneSignal\n📊 تتبع التحويلات في الموقع\n💡 قم بإجراء اختبارات A/B"
        ),

        // ── Offline Website ────────────────────────────────────────
        "offlineWebsite" to listOf(
            "تحضير الملفات" to
                    "ضع HTML وCSS وJS والصور في مجلد واحد. الملف الرئيسي يجب أن يكون 'index.html'.\n\n• استخدم مسارات نسبية\n• الأسماء حساسة لحالة الأحرف",
            "إنشاء ZIP" to
                    "اضغط إلى .zip.\n\n✅ كلا الصيغتين تعملان (ملفات في الجذر أو مجلد أب واحد).",
            "اختبار سريع" to
                    "1. أنشئ مجلد test_site\n2. أضف index.html\n3. أنشئ ZIP\n4. استخدم في وضع Offline ZIP",
            "اختيار الوضع غير المتصل" to
                    "اختر 'Offline ZIP' في الخطوة 1.",
            "إنشاء APK" to
                    "أكمل الخطوات المتبقية واضغط 'Generate APK'!",
            "استكشاف الأخطاء" to
                    "❌ شاشة بيضاء؟ افتح index.html في المتصفح.\n❌ CSS/JS معطل؟ تحقق من المسارات النسبية."
        ),

        // ── Document APK ───────────────────────────────────────────
        "documentApk" to listOf(
            "تحضير المستندات" to
                    "اجمع كل ملفات PDF.",
            "اختيار وضع المستند" to
                    "اختر 'PDF Library' في الخطوة 1.",
            "تخصيص التطبيق" to
                    "عيّن الاسم والألوان والأيقونة.",
            "ميزات التطبيق" to
                    "✅ مكتبة مدمجة\n✅ بحث\n✅ قارئ PDF احترافي\n✅ يعمل بالكامل بدون إنترنت",
            "أفضل الممارسات" to
                    "• حسّن حجم PDF\n• استخدم أسماء واضحة\n• حافظ تحت 100 ميجابايت"
        ),

        // ── Photo Story ────────────────────────────────────────────
        "photoStory" to listOf(
            "تحضير الصور" to
                    "اجمع JPG/PNG عالية الجودة.",
            "اختيار وضع 'Photo Story'" to
                    "اختر 'Photo Story to APK' على الشاشة الرئيسية.",
            "اختيار الصور" to
                    "اختر عدة ملفات في وقت واحد.",
            "تعيين اتجاه التمرير" to
                    "اختر أفقي أو عمودي.",
            "إنشاء APK/AAB" to
                    "املأ التفاصيل وأنشئ."
        ),

        // ── Audio to APK ───────────────────────────────────────────
        "audioToApk" to listOf(
            "تحضير ملفات الصوت" to
                    "اجمع ملفات MP3 وWAV وM4A.",
            "اختيار وضع 'Audio to APK'" to
                    "اختر 'Audio to APK' على الشاشة الرئيسية.",
            "استيراد المقطوعات" to
                    "اختر عدة ملفات صوتية.",
            "إعدادات التشغيل" to
                    "فعّل AutoPlay وResume Playback.",
            "إنشاء تطبيق الموسيقى" to
                    "عيّن الأيقونة واللون والاسم وأنشئ!"
        ),

        // ── Video to APK ───────────────────────────────────────────
        "videoToApk" to listOf(
            "تحضير الفيديوهات" to
                    "حضّر ملفات MP4 وMKV وWebM.",
            "اختيار وضع 'Video to APK'" to
                    "اختر 'Video to APK'.",
            "إضافة الفيديوهات" to
                    "اختر ملفات الفيديو. تشغيل بدون إنترنت.",
            "إعدادات المشغل" to
                    "فعّل AutoPlay وResume Playback. صيغة Reels عمودية.",
            "إنهاء" to
                    "املأ التفاصيل وأنشئ."
        ),

        // ── Multimedia Metadata ────────────────────────────────────
        "multimediaMetadata" to listOf(
            "🎬 اختيار الوضع" to
                    "اختر Audio أو Video Converter.",
            "📂 اختيار ملفات الوسائط" to
                    "يمكنك اختيار عدة ملفات في وقت واحد!",
            "🏷️ محرر البيانات الوصفية" to
                    "اضغط زر '🏷️ Edit Titles & Categories'.",
            "✍️ العناوين والفئات" to
                    "أعطِ كل ملف عنواناً احترافياً. صنّف حسب الفئة.",
            "📜 تصفح قائمة التشغيل" to
                    "اضغط '📜 Playlist' أو '📁 Topics' للتصفح حسب الفئة."
        ),

        // ── React/Framework ────────────────────────────────────────
        "reactFramework" to listOf(
            "✅ الأطر المدعومة" to
                    "React (Vite)، Next.js، Astro، Vue.js (Vite)\n\nالكل يعمل تلقائياً!",
            "📦 طريقتان للرفع" to
                    "أ: اضغط الكود المصدري ZIP (الأسهل)\nب: ابنِ أولاً ثم اضغط المخرجات\n\n💡 يُنصح بـ أ.",
            "📁 كيفية إنشاء ZIP" to
                    "اختر كل الملفات (بما فيها package.json) واضغط ZIP.\n\n⚠️ يجب أن يكون package.json في الجذر.",
            "🚀 إنشاء APK" to
                    "1. اختر 'Offline ZIP'\n2. اختر ZIP\n3. اكتشاف الإطار تلقائياً\n4. املأ التفاصيل\n5. أنشئ!",
            "🎯 نصائح" to
                    "• أنشئ SPA\n• حافظ على الخلفية على الإنترنت\n• صور 'public/' مشمولة تلقائياً",
            "❌ ما لا يعمل" to
                    "• جانب الخادم\n• تطبيقات تتطلب Node.js\n• WordPress، Shopify\n• Svelte/Angular (قريباً!)",
            "📥 تحميل عينات" to
                    "اختبر مع مشاريع جاهزة!",
            "📥 عينة Next.js" to
                    "تطبيق Next.js متعدد الصفحات.",
            "📥 عينة Astro" to
                    "موقع Astro ثابت سريع.",
            "📥 HTML مفرد" to
                    "اختبار أدنى (فقط index.html).",
            "📥 HTML + CSS" to
                    "اختبار ملفين."
        ),

        // ── CSS/JS Injection ───────────────────────────────────────
        "cssJsInjection" to listOf(
            "ما هو حقن CSS/JS السريع؟" to
                    "يضيف نفس CSS/JS في كل صفحة. مثالي للعلامة التجارية وإخفاء العناصر وإصلاح التخطيط والأزرار العائمة.\n\n❌ عناوين محددة أو أتمتة معقدة → استخدم Smart User Scripts.",
            "أين تجده" to
                    "الخطوة 4 → 🎨 CSS / JS Quick Injection.\n\nحقلان: Custom CSS وCustom JavaScript.",
            "مثال 1: إخفاء بانر الكوكيز" to
                    "أزل الرأس وبانر الكوكيز عالمياً:",
            "مثال 2: الوضع الداكن (CSS فقط)" to
                    "اجعل أي موقع داكناً بفلتر CSS:",
            "مثال 3: إصلاح التكبير" to
                    "الموقع يبدو صغيراً جداً أو كبيراً؟ أصلح التكبير:",
            "مثال 4: زر واتساب (JS)" to
                    "أضف زر واتساب عائم في كل صفحة:",
            "مثال 5: قبول الكوكيز تلقائياً (JS)" to
                    "نقر تلقائي على حوار الكوكيز:",
            "كيف يعمل" to
                    "• CSS يُحقن كـ <style>\n• JS يُحقن كـ <script>\n• في كل صفحة\n• محمي من الحقن المزدوج\n• يعمل بدون إنترنت\n\n⚠️ يعمل بعد التحميل. قبل ذلك: Smart User Scripts."
        ),

        // ── Smart User Scripts ─────────────────────────────────────
        "smartUserScripts" to listOf(
            "ما هي Smart User Scripts؟" to
                    "كل سكربت له:\n  🌐 نمط URL\n  ⏱ توقيت\n  ✅ تشغيل/إيقاف\n\nمثل Greasemonkey/Tampermonkey.\n\nQuick = نفس الشيء في كل الصفحات\nSmart = كل سكربت وURL وتوقيت منفصل",
            "أين تجده" to
                    "الخطوة 4 → 🤖 Smart User Scripts.\n\nأنشئ جديداً بـ '+ Add'.",
            "أمثلة أنماط URL" to
                    "استخدم * كبديل:",
            "توقيت Run-At" to
                    "• document-end: بعد التحميل (افتراضي)\n• document-start ⚡: قبل العرض\n• document-idle ⏱: بعد 1.5 ثانية",
            "مثال 1: تسجيل دخول تلقائي" to
                    "Match: https://myapp.com/login",
            "مثال 2: إخفاء جدار الدفع" to
                    "Match: https://news.site.com/article/*",
            "مثال 3: محتوى ديناميكي" to
                    "أزل العناصر المتأخرة التحميل بـ MutationObserver:",
            "مثال 4: وضع داكن (document-start)" to
                    "احقن CSS قبل العرض — بدون وميض أبيض:",
            "مثال 5: تحليلات مخصصة" to
                    "أرسل أحداث بعد تحميل الصفحة:",
            "الأمان والقيود" to
                    "⚡ document-start يزيل رؤوس CSP. فقط على المواقع الموثوقة.\n\n✅ محمي من التنفيذ المزدوج\n✅ يعمل بدون إنترنت"
        ),

        // ── Media Notification ─────────────────────────────────────
        "mediaNotification" to listOf(
            "ما هو جسر إشعارات الوسائط؟" to
                    "عندما يشغل الموقع موسيقى، لا يعرف Android. هذا الجسر يُبلغ:\n• أي أغنية (العنوان، الفنان، الغلاف)\n• قيد التشغيل أم متوقفة\n\nAndroid يعرض إشعار وسائط.",
            "التفعيل في المولد" to
                    "فعّل '🎵 Media Notification' في الخطوة 4.",
            "الخطوة 1 — إبلاغ ما يُشغّل" to
                    "استدعِ عبر JS عند بدء مقطوعة جديدة.",
            "الخطوة 2 — حالة التشغيل/الإيقاف" to
                    "استدعِ عند تغيير التشغيل.",
            "الخطوة 3 — الاستماع لضغطات الأزرار" to
                    "المستخدم يمكنه ضغط تشغيل/إيقاف/التالي/السابق في الإشعار. عرّف الاستدعاءات.",
            "الخطوة 4 — مسح الإشعار" to
                    "استدعِ عند توقف التشغيل.",
            "لماذا تشغيل/إيقاف تلقائي لكن التالي/السابق يدوي" to
                    "التطبيق يكتشف <video>/<audio> تلقائياً.\n\nللتالي/السابق، يلزم MediaSession API أو window.DorleTecOnMediaAction.",
            "مثال كامل" to
                    "مثال لربط صوت HTML5 بإشعار Android:",
            "شكل الإشعار" to
                    "أزرار تحكم في لوحة الإشعارات وشاشة القفل.\n\nBluetooth وAndroid Auto يعملان أيضاً.",
            "المتطلبات" to
                    "✅ يجب تفعيل 'Foreground Service'\n✅ صورة الغلاف عنوان HTTPS\n\n⚠️ استدعِ setPlaybackState() دائماً\n⚠️ window.DorleTec فقط في التطبيق",
            "أمان المتصفح" to
                    "window.DorleTec غير موجود في المتصفح. استخدم غلافاً:"
        ),

        // ── Native Folder Access ───────────────────────────────────
        "nativeFolderAccess" to listOf(
            "ماذا يفعل هذا الميزة" to
                    "وصول متحكم لمجلد Android واحد يختاره المستخدم عبر SAF. للتطبيقات بدون إنترنت والمحررين.\n\nلا يمنح وصولاً لكامل التخزين.",
            "التفعيل في المولد" to
                    "فعّل 'Native Folder Access (SAF)' في الخطوة 4.\n\n⚠️ Android 11+: يلزم إذن 'All Files Access'.",
            "فحص المتصفح" to
                    "تحقق دائماً من توفر جسر Android:",
            "طلب وصول المجلد" to
                    "استدعِ requestAccess(). يفتح منتقي مجلد Android.",
            "عمليات الملفات الأساسية" to
                    "سرد المجلدات، إنشاء مجلدات، قراءة/كتابة نص.",
            "إعادة التسمية والحذف" to
                    "Rename يغير الاسم فقط. Delete يدعم التكرار أيضاً.",
            "استخدامات جيدة" to
                    "✅ ملاحظات بدون إنترنت\n✅ أدوات CSV/JSON\n✅ نسخ احتياطي محلي\n✅ محرر HTML\n✅ تصدير التقارير",
            "القيود" to
                    "⚠️ فقط Android\n⚠️ التركيز على ملفات النص\n⚠️ فقط المجلد المختار\n⚠️ استدعِ بعد تحميل الصفحة",
            "مثال كامل" to
                    "اربط المجلد، أنشئ مجلداً، اكتب JSON، اعرض القائمة:"
        ),

        // ── Icon / Splash ──────────────────────────────────────────
        "iconSplash" to listOf(
            "أيقونة التطبيق — الحجم" to
                    "تغيير حجم تلقائي.\n\n✅ 512 × 512 بكسل PNG\n✅ مربع (1:1)\n\n⚠️ غير المربع سيُقص من المركز.",
            "الأيقونة — ما يتم إنشاؤه" to
                    "ينشئ أيقونات لكل كثافات Android:\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 تبقى واضحة في كل مكان.",
            "شاشة البداية — الحجم" to
                    "تملأ كامل الشاشة.\n\n✅ 1080 × 1920 بكسل PNG\n✅ عمودي 9:16\n\n⚠️ نسبة خاطئة ستظهر مشوهة.",
            "شاشة البداية — نصائح التصميم" to
                    "• الشعار في المنتصف (~600×600 بكسل)\n• حافظ على البساطة في الحواف\n• لا تضع نصاً مهماً أعلى/أسفل",
            "بدون شاشة بداية — لون فقط" to
                    "بدون صورة:\n\n• خلفية باللون المختار\n• أيقونة في المنتصف\n• اسم التطبيق في الأسفل",
            "قائمة مراجعة قبل الإنشاء" to
                    "☑️ أيقونة مربعة\n☑️ على الأقل 512 × 512\n☑️ PNG\n☑️ شاشة بداية 1080 × 1920\n☑️ شعار في المنتصف"
        ),

        // ── Play Store Verification ────────────────────────────────
        "playStoreVerification" to listOf(
            "ما هو التحقق من Play Store؟" to
                    "نظام Google Play الذي يثبت أن APK ملكك — بدون كمبيوتر.",
            "فتح الأداة" to
                    "في المولد:\n\n1. قائمة ☰\n2. '🛡️ Play Store Verification'\n\nلا حاجة لكمبيوتر أو Android Studio.",
            "الخطوة 1 — اختيار APK" to
                    "اضغط 'Pick APK File'.\n\n✅ نفس APK المرسل إلى Google Play.\n⚠️ مُنشأ بهذا التطبيق.",
            "الخطوة 2 — لصق التوكن" to
                    "الصق التوكن من Google كما هو.",
            "الخطوة 3 — إنشاء APK موثق" to
                    "1. يقرأ APK الأصلي\n2. يحقن التوكن\n3. يعيد التوقيع\n4. يحفظ في Downloads",
            "الخطوة 4 — مشاركة" to
                    "أرسل بـ 'Share APK'.",
            "ما يُضاف إلى APK" to
                    "ملف properties في مسار Google:",
            "مفتاح التوقيع" to
                    "يُعاد التوقيع بنفس المفتاح الحتمي.\n\n✅ التوقيع متطابق\n✅ لا حاجة لـ Keystore\n\n⚠️ فقط لملفات APK المنشأة بهذا التطبيق.",
            "الأسئلة الشائعة" to
                    "س: التطبيق سيتعطل؟ ج: لا.\n" +
                    "س: تحديث Play Store؟ ج: لا.\n" +
                    "س: عدة APK؟ ج: نعم.\n" +
                    "س: التوكن انتهى؟ ج: اطلب جديداً."
        ),

        // ── In-App Purchase ────────────────────────────────────────
        "iap" to listOf(
            "إنشاء منتج مُدار" to
                    "في Play Console:\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• عيّن Product ID والاسم والسعر\n• 'Activate'",
            "الحصول على مفتاح الترخيص" to
                    "في Play Console، 'Monetization setup' > انسخ RSA public key.\n\n⚠️ يجب لصقه في المولد.",
            "الإعداد في المولد" to
                    "1. فعّل 'Remove Ads (IAP)'\n2. أدخل نفس Product ID\n3. الصق مفتاح Base64\n4. أنشئ APK/AAB",
            "إعداد المختبرين" to
                    "Play Console → 'License testing' → أضف Gmail الخاص بك.",
            "الاختبار في المسار الداخلي" to
                    "الشراء يعمل فقط عند التثبيت من Play Store:\n1. ارفع AAB إلى Internal Testing\n2. شارك رابط الاختبار\n3. حمّل من Play Store\n4. اختبر 'Remove Ads'!"
        ),

        // ── Web APIs Bridge ────────────────────────────────────────
        "webApisBridge" to listOf(
            "ما هي جسور Web API؟" to
                    "Android WebView لا يدعم كثيراً من Web APIs الحديثة. تطبيقك يوفر polyfill تلقائياً:\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to
                    "Notification.requestPermission() وnew Notification() تعرض إشعارات Android حقيقية.",
            "Web Share API" to
                    "navigator.share() يفتح ورقة المشاركة الأصلية في Android.",
            "Clipboard API" to
                    "navigator.clipboard.writeText() وreadText() متصلان بحافظة Android.",
            "window.close() وtarget=\"_blank\"" to
                    "• window.close() يغلق Activity\n• target=\"_blank\" يفتح في WebView",
            "مطابقة النطاق" to
                    "google.com وwww.google.com يعتبران متماثلين. فقط النطاقات المختلفة تفتح في Chrome."
        )
    )
}
