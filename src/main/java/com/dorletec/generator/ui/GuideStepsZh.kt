/*
 * Holds Simplified Chinese text for the in-app guide as one read-only lookup table: each guide
 * section's string key maps to its steps in display order. Each step is a title and body pair, and
 * bodies use "\n" for line breaks, with "•" bullets or numbered lines inside one string. The
 * object builds the whole table once, the first time it is accessed, and never changes it
 * afterwards.
 */
package com.dorletec.generator.ui

/** Chinese (Simplified) translations for all guide sections */
object GuideStepsZh {
    /**
     * Section keys are case-sensitive camelCase identifiers (for example "oneSignal" or
     * "webApisBridge"), so looking up a key that is absent or spelled differently gives null from
     * Map.get. Titles may repeat across sections, such as "最佳实践", and even within the lists this
     * causes no clash, because titles are list items rather than map keys. The only thing that
     * identifies a step is its section key plus its index, so entries should be added or reordered
     * with that position in mind. Kotlin's mapOf keeps the sections in the order they are written
     * here.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(
        "oneSignal" to listOf(
            "创建 OneSignal 账户" to "创建免费的 OneSignal 账户以开始推送通知。OneSignal 提供无限免费推送通知。",
            "创建新应用" to "在 OneSignal 仪表板中：\n• 点击 'New App/Website'\n• 输入应用名称\n• 选择 'Google Android (FCM)' 平台\n• 点击 'Next'",
            "创建 Firebase 项目" to "OneSignal 需要 Firebase 项目。前往 Firebase Console 创建新项目或使用现有项目。",
            "在 Firebase 中添加 Android 应用" to
                "在 Firebase 项目中：\n• 点击 'Add App' 并选择 Android\n• 输入包名（必须与生成器中完全匹配）\n• 下载 'google-services.json'\n• ⚠️ 重要：此文件稍后将上传到 Web2APK Generator",
            "创建 Firebase 服务账户密钥" to "OneSignal 需要 Firebase 服务账户 JSON 来发送通知。\n\n在 Firebase Console 中：\n• 前往 Project Settings > Service accounts\n• 点击 'Generate new private key'\n• 下载 JSON 文件\n\n⚠️ 警告：此文件仅用于 OneSignal 仪表板。请勿上传到 Web2APK Generator。",
            "使用服务账户配置 OneSignal" to "在 OneSignal 设置中：\n• 选择 'Upload Service Account File'\n• 上传 Firebase JSON\n• 点击 'Save & Continue'\n• 复制您的 OneSignal App ID",
            "在 Web2APK Generator 中设置" to "在生成器应用中：\n1. 在步骤3中启用 'OneSignal'\n2. 点击 'Upload google-services.json'\n3. 选择步骤4中的 'google-services.json' 文件\n⚠️ 请勿上传步骤5的服务账户密钥文件！\n4. 粘贴 OneSignal App ID\n5. 生成 APK",
            "测试推送通知" to "安装生成的 APK 后：\n• 在设备上打开应用\n• 前往 OneSignal 仪表板\n• 导航到 'Messages' > 'New Push'\n• 创建并发送测试通知\n• 应在几秒内收到",
            "重要说明" to "⚠️ 包名：Firebase 中的包名必须与应用完全匹配\n\n⚠️ 文件上传：使用 OneSignal 时始终上传 google-services.json\n\n⚠️ 首次启动：用户必须至少打开一次应用才能接收通知\n\n✅ 永久免费：OneSignal 100% 免费"
        ),

        "adMob" to listOf(
            "创建 AdMob 账户" to "创建 Google AdMob 账户。需要 Google 账户。AdMob 是 Google 的移动广告平台。",
            "添加应用" to "在 AdMob 仪表板中：\n• 'Apps' > 'Add App'\n• 选择 'No'（已在商店发布？）\n• 输入应用名称\n• 选择 'Android'\n• 点击 'Add'",
            "获取 App ID" to "创建应用后：\n• 复制显示的 App ID（格式：ca-app-pub-XXXX~XXXX）\n• 这与 Ad Unit ID 不同\n• 将在 AndroidManifest.xml 中使用",
            "创建广告单元（横幅）" to "在 AdMob 应用中：\n• 'Ad units' 标签\n• 'Add ad unit' → 'Banner'\n• 命名\n• 'Create ad unit'\n• 复制 Ad Unit ID",
            "在 Web2APK Generator 中设置" to "在生成器应用中：\n1. 在步骤3中启用 'Ads'\n2. 选择位置（顶部或底部）\n3. 粘贴 Banner Ad Unit ID\n4. 生成 APK",
            "测试广告" to "开发时使用 Google 的测试 ID：\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\n这些测试 ID 显示逼真的广告，不会产生收入或违反政策。",
            "插页式广告" to "覆盖整个界面的全屏广告。\n\n📺 如何启用：\n1. 在步骤3中启用 'Enable Interstitial Ad'\n2. 输入 Ad Unit ID\n3. 选择触发模式：\n\n🔄 导航后（默认）：\n每 N 页显示。\n\n📱 打开应用时：\n启动画面后显示一次。\n\n⚠️ Interstitial 或 Rewarded —— 不能同时使用。",
            "激励广告" to "用户观看以获得奖励的全屏视频。更高收入。\n\n🎁 如何启用：\n1. 启用 'Enable Rewarded Ad'\n2. 输入 Ad Unit ID\n3. 选择触发模式\n\n💡 Action Count：广告间的导航次数。建议：3-5。\n\n⚠️ Google 政策：激励广告需要用户同意。在'After Navigations'和'App Open'模式下，应用会先弹出“观看广告？”并提供“不用了”按钮，用户同意后才播放广告。若只想要“看广告赚奖励”按钮而不要自动广告，请选择 On Demand。",
            "同意和隐私政策（必需）" to "⚠️ AdMob 要求 EEA、英国、瑞士和美国各州用户的同意。\n\n通过 Google UMP 自动处理。\n\n您需要：\n1. AdMob → Privacy & messaging → 创建欧洲监管消息\n2. 创建美国监管消息\n3. 设置隐私政策 URL\n4. 在政策中提及 AdMob",
            "广告审核流程" to "应用发布后：\n• AdMob 将审核（24-48小时）\n• 首先显示测试广告\n• 批准后开始显示真实广告",
            "启用付款" to "要接收广告收入：\n• 前往 AdMob 中的 'Payments'\n• 添加付款方式\n• 验证地址\n• 设置税务信息\n• 达到 $100 时每月付款",
            "最佳实践" to "✅ 底部横幅不太打扰\n\n✅ Interstitial/Rewarded：选择其一\n\n✅ Action Count：从 4-5 开始\n\n✅ 始终使用测试 ID 测试\n\n⚠️ 不要点击自己的广告\n\n💡 组合横幅 + Interstitial/Rewarded",
            "故障排除" to "常见问题：\n\n• 广告不显示：检查 Ad Unit ID（不是 App ID）\n• 测试有效但正式无效：等待 AdMob 审核\n• 请求失败：检查网络和账户"
        ),

        "appAdsTxt" to listOf(
            "为什么需要 app-ads.txt" to "Google AdMob 现在要求所有有广告的应用进行 app-ads.txt 验证。\n\n❌ 没有：广告可能无法正常显示\n❌ 收入损失\n\n✅ 有：更好的填充率和 CPM",
            "获取 Publisher ID" to "Publisher ID 是 AdMob App ID 的第一部分：\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "开发者网站" to "需要一个 URL 来托管 app-ads.txt。任何公开 HTTPS 网站。",
            "在生成器中生成 app-ads.txt" to "在生成器中（步骤3 — AdMob 部分）：\n\n1. 输入 Publisher ID\n2. 输入网站 URL\n3. 点击 'Generate app-ads.txt'",
            "上传到网站" to "将 app-ads.txt 上传到根目录：\n\n• 必须在 https://yourdomain.com/app-ads.txt 可访问\n• 不在子文件夹中\n• 纯文本\n• 公开访问",
            "文件格式" to "文件必须采用此精确格式：",
            "在 AdMob 中验证" to "上传后：\n\n1. AdMob 仪表板\n2. Settings > Account Information\n3. 检查 'app-ads.txt' 状态\n4. 验证可能需要 24-48 小时",
            "测试文件" to "在浏览器中打开 https://yourdomain.com/app-ads.txt 并检查。",
            "常见问题" to "❌ 404：上传到根目录\n❌ 格式错误：使用精确格式\n❌ Publisher ID 错误：重新检查\n\n✅ 多个 ID：每个新行一个",
            "GitHub Pages 示例" to "没有网站可使用 GitHub Pages（免费）：\n\n1. 创建仓库：username.github.io\n2. 将 app-ads.txt 上传到根目录\n3. 启用 GitHub Pages"
        ),

        "tawk" to listOf(
            "创建 Tawk.to 账户" to "创建免费 Tawk.to 账户。无限聊天和客服。",
            "创建属性" to "登录后：\n• 'Add Property'\n• 输入名称和 URL\n• 'Create Property'",
            "获取小部件代码" to "Administration > Chat Widget > 'Get Widget Code' > 复制完整 JavaScript。",
            "在生成器中设置" to "在步骤3中启用 'Live Chat' 并粘贴 JavaScript。\n\n⚠️ 高级功能。",
            "测试即时聊天" to "安装应用后：\n• 检查侧边菜单中的聊天图标\n• 点击打开\n• 在 Tawk.to 中检查 'Conversations'\n\n💡 在手机上安装 Tawk.to 应用。",
            "自定义小部件" to "Administration > Chat Widget：\n• 品牌颜色\n• 在线/离线时间\n• 预聊表单\n• 自动问候\n\n✅ 全部免费"
        ),

        "promotionalTools" to listOf(
            "应用推广视频制作" to "使用手机模型、文字、特效和音乐创建推广视频。\n\n🎬 10种音乐风格，11种特效，多种宽高比。",
            "手机模型生成器" to "将截图放入逼真的边框中。用于 Play Store 列表。",
            "功能横幅创建器" to "创建 Play Store 图形（1024×500）。",
            "文件访问" to "所有文件保存在公共文件夹中。分享或上传到 Play Console。",
            "获得更好结果的提示" to "✅ 高质量截图\n✅ 15-30秒视频\n✅ 合适的音乐风格\n💡 进行 A/B 测试"
        ),

        "immersiveKiosk" to listOf(
            "什么是沉浸式自助模式？" to "永久隐藏导航栏和状态栏。应用占据全屏。\n\n适用于：\n• 自助终端 / POS\n• 游戏应用\n• 数字标牌\n• 餐厅平板",
            "在生成器中启用" to "在步骤2中启用 'Immersive Kiosk Mode'。",
            "用户如何退出" to "从屏幕边缘滑动。栏会短暂出现。\n\n💡 完全锁定：关闭 Pull-to-Refresh 并将链接设为 'Internal'。",
            "最佳实践" to "✅ 安装到自助终端前充分测试\n✅ 锁定方向\n⚠️ 不适用于普通应用"
        ),

        "pip" to listOf(
            "什么是画中画？" to "PiP 在用户按下 Home 时将应用显示为小浮动窗口。\n\n适合视频流、体育、视频通话。",
            "在生成器中启用" to "在步骤2中启用 'Picture-in-Picture (PiP)'。\n\n需要 Android 8.0+。",
            "工作原理" to "1. 用户观看视频\n2. 按下 Home\n3. 应用变为小窗口\n4. 可以使用其他应用\n5. 点击窗口 = 返回全屏",
            "网站优化（可选）" to "您的网站可以检测 PiP 模式。",
            "限制" to "⚠️ 仅 Android 8.0+\n\n✅ 视频和非视频都适用\n\n✅ 无需修改网站"
        ),

        "backgroundAudio" to listOf(
            "什么是后台音频？" to "应用在后台或屏幕关闭时音频继续播放。\n\n用于音乐流媒体、播客、广播。",
            "在生成器中启用" to "在步骤2中启用 'Background Audio Playback'。",
            "工作原理" to "通常 WebView 在后台暂停媒体。使用此功能：\n\n• WebView 不被暂停\n• 音频继续播放\n\n💡 与 PiP 结合用于视频网站。",
            "电池" to "⚠️ 更高的电池消耗。\n✅ 仅在需要时启用。",
            "网站实践" to "✅ 使用 HTML5 <audio>/<video>\n✅ 提供播放/暂停控件\n✅ 正确处理 'visibilitychange'"
        ),

        "deepLinking" to listOf(
            "什么是深度链接？" to "应用从外部来源（浏览器、短信、邮件、社交媒体）直接打开到特定页面。\n\n两种类型：\n1. 🌐 通用链接\n2. ⚡ 自定义方案",
            "自定义方案 URL 的工作原理" to "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ 方案从应用名称创建。",
            "通用应用链接" to "应用自动为您的域名注册。",
            "使用 ADB 测试" to "通过 USB 连接从 PC 测试。",
            "推送通知中的深度链接" to "在 OneSignal 中将深度链接粘贴到 'Launch URL'。\n\n两者都可用：\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "热启动" to "如果应用已在运行，Android 无需重启即可发送链接。\n\n✅ 自动处理。"
        ),

        "fullscreenVideo" to listOf(
            "内置全屏视频" to "您的应用支持原生全屏视频。\n\n• 沉浸式全屏\n• 自动横屏\n• 所有栏隐藏\n\n自动工作！",
            "支持的视频源" to "✅ HTML5 <video>\n✅ YouTube 嵌入\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "视频最佳实践" to "在应用中获得更好的视频体验：",
            "与 PiP 结合" to "全屏 + PiP = YouTube 般的体验！"
        ),

        "chromecast" to listOf(
            "什么是 Chromecast 支持？" to "用户可以将视频/音频投射到电视。应用提供 JavaScript 桥接。",
            "工作原理" to "应用注入 window.DorleTec 桥接。您的网站调用它。\n\n1. 用户按 'Cast'\n2. JS 调用 castMedia(url)\n3. Android 显示设备选择器",
            "添加投射按钮" to "在网站上添加调用 JS 桥接的按钮：",
            "支持的媒体" to "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM 需要额外设置\n⚠️ HTML 页面无法投射",
            "检测应用环境" to "使用 if (window.DorleTec) 检查：",
            "浏览器回退" to "浏览器中没有 window.DorleTec。始终检查。"
        ),

        "abandonedCart" to listOf(
            "什么是废弃购物车深度链接？" to "用户添加到购物车但不购买 → 发送引导到购物车页面的推送。\n\n📈 10-30% 购物车恢复\n💰 直接收入恢复",
            "前提条件" to "1. ✅ OneSignal 已启用\n2. ✅ 唯一的购物车 URL\n3. ✅ 服务器端购物车跟踪",
            "方法 1：简单 URL 推送" to "最简单 —— 用购物车 URL 发送推送！",
            "方法 2：JSON 推送（高级）" to "为了更多控制，发送 JSON 数据。",
            "在网站上处理 JSON" to "当应用从通知打开时，可以读取 URL 参数。",
            "使用 Webhook 自动化" to "完全自动：\n\n1. 用户放弃购物车\n2. 服务器 1 小时后检测\n3. OneSignal API 调用\n4. 用户点击 → 购物车页面",
            "最佳实践" to "✅ 第一次提醒：1 小时后\n✅ 第二次：24 小时后带折扣\n✅ 5-15% 折扣\n⚠️ 最多 2-3 次提醒",
            "成功跟踪" to "📊 在 OneSignal 中检查 CTR\n📊 在网站上跟踪转化\n💡 进行 A/B 测试"
        ),

        "offlineWebsite" to listOf(
            "准备文件" to "将 HTML、CSS、JS 和图片放在一个文件夹中。主文件必须是 'index.html'。\n\n• 使用相对路径\n• 名称区分大小写",
            "创建 ZIP" to "压缩为 .zip。\n\n✅ 两种格式都可（根目录文件或一个父文件夹）。",
            "快速测试" to "1. 创建 test_site 文件夹\n2. 添加 index.html\n3. 创建 ZIP\n4. 在离线 ZIP 模式中使用",
            "选择离线模式" to "在步骤1中选择 'Offline ZIP'。",
            "生成 APK" to "完成其余步骤并按 'Generate APK'！",
            "故障排除" to "❌ 白屏？在浏览器中打开 index.html。\n❌ CSS/JS 损坏？检查相对路径。"
        ),

        "documentApk" to listOf(
            "准备文档" to "收集所有 PDF 文件。",
            "选择文档模式" to "在步骤1中选择 'PDF Library'。",
            "自定义应用" to "设置名称、颜色和图标。",
            "应用功能" to "✅ 内置库\n✅ 搜索\n✅ 专业 PDF 阅读器\n✅ 完全离线",
            "最佳实践" to "• 优化 PDF 大小\n• 使用清晰的名称\n• 保持在 100MB 以内"
        ),

        "photoStory" to listOf(
            "准备图片" to "收集高质量 JPG/PNG。",
            "选择 'Photo Story' 模式" to "在主屏幕上选择 'Photo Story to APK'。",
            "选择图片" to "同时选择多个文件。",
            "设置滚动方向" to "选择水平或垂直。",
            "生成 APK/AAB" to "填写详细信息并生成。"
        ),

        "audioToApk" to listOf(
            "准备音频文件" to "收集 MP3、WAV、M4A 文件。",
            "选择 'Audio to APK' 模式" to "在主屏幕上选择 'Audio to APK'。",
            "导入曲目" to "选择多个音频文件。",
            "播放设置" to "启用 AutoPlay 和 Resume Playback。",
            "创建音乐应用" to "设置图标、颜色、名称并生成！"
        ),

        "videoToApk" to listOf(
            "准备视频" to "准备 MP4、MKV、WebM 文件。",
            "选择 'Video to APK' 模式" to "选择 'Video to APK'。",
            "添加视频" to "选择视频文件。离线播放。",
            "播放器设置" to "启用 AutoPlay 和 Resume Playback。竖屏短视频格式。",
            "完成" to "填写详细信息并生成。"
        ),

        "multimediaMetadata" to listOf(
            "🎬 选择模式" to "选择 Audio 或 Video Converter。",
            "📂 选择媒体文件" to "可以同时选择多个文件！",
            "🏷️ 元数据编辑器" to "按 '🏷️ Edit Titles & Categories' 按钮。",
            "✍️ 标题和分类" to "为每个文件设置专业标题。按分类分组。",
            "📜 播放列表导航" to "按 '📜 Playlist' 或 '📁 Topics' 按分类浏览。"
        ),

        "reactFramework" to listOf(
            "✅ 支持的框架" to "React (Vite)、Next.js、Astro、Vue.js (Vite)\n\n全部自动工作！",
            "📦 两种上传方式" to "A：压缩源代码（最简单）\nB：先构建再压缩输出\n\n💡 推荐 A。",
            "📁 如何创建 ZIP" to "选择所有文件（包括 package.json）并压缩。\n\n⚠️ package.json 必须在根目录。",
            "🚀 生成 APK" to "1. 选择 'Offline ZIP'\n2. 选择 ZIP\n3. 框架自动检测\n4. 填写详细信息\n5. 生成！",
            "🎯 提示" to "• 创建 SPA\n• 保持后端在线\n• 'public/' 中的图片自动包含",
            "❌ 不支持的" to "• 服务端\n• 需要 Node.js 的应用\n• WordPress、Shopify\n• Svelte/Angular（即将支持！）",
            "📥 下载示例" to "用现成项目测试！",
            "📥 Next.js 示例" to "多页 Next.js 应用。",
            "📥 Astro 示例" to "快速静态 Astro 网站。",
            "📥 单个 HTML" to "最小测试（仅 index.html）。",
            "📥 HTML + CSS" to "两个文件测试。"
        ),

        "cssJsInjection" to listOf(
            "什么是 CSS/JS Quick Injection？" to "在每个页面添加相同的 CSS/JS。适合品牌化、隐藏元素、布局修复、浮动按钮。\n\n❌ 特定 URL 或复杂自动化 → 使用 Smart User Scripts。",
            "在哪里找" to "步骤4 → 🎨 CSS / JS Quick Injection。\n\n两个字段：Custom CSS 和 Custom JavaScript。",
            "示例 1：隐藏 Cookie 横幅" to "全局移除页头和 Cookie 横幅：",
            "示例 2：暗色模式（仅 CSS）" to "用 CSS 滤镜使任何网站变暗：",
            "示例 3：缩放修复" to "网站看起来太小或太大？修复缩放：",
            "示例 4：WhatsApp 按钮（JS）" to "在每个页面添加浮动 WhatsApp 按钮：",
            "示例 5：自动接受 Cookie（JS）" to "自动点击 Cookie 对话框：",
            "工作原理" to "• CSS 以 <style> 注入\n• JS 以 <script> 注入\n• 在每个页面\n• 防止双重注入\n• 离线也能工作\n\n⚠️ 加载后执行。之前执行：Smart User Scripts。"
        ),

        "smartUserScripts" to listOf(
            "什么是 Smart User Scripts？" to "每个脚本有自己的：\n  🌐 URL 模式\n  ⏱ 时机\n  ✅ 开/关\n\n类似 Greasemonkey/Tampermonkey。\n\nQuick = 所有页面相同\nSmart = 每个脚本、URL、时机分开",
            "在哪里找" to "步骤4 → 🤖 Smart User Scripts。\n\n用 '+ Add' 创建新的。",
            "URL 模式示例" to "使用 * 作为通配符：",
            "Run-At 时机" to "• document-end：加载后（默认）\n• document-start ⚡：渲染前\n• document-idle ⏱：1.5秒后",
            "示例 1：自动登录" to "Match: https://myapp.com/login",
            "示例 2：隐藏付费墙" to "Match: https://news.site.com/article/*",
            "示例 3：动态内容" to "使用 MutationObserver 移除延迟加载的元素：",
            "示例 4：暗色模式（document-start）" to "渲染前注入 CSS —— 无白色闪烁：",
            "示例 5：自定义 Analytics" to "页面加载后发送事件：",
            "安全和限制" to "⚡ document-start 移除 CSP 头。仅在受信任的网站上。\n\n✅ 防止双重执行\n✅ 离线工作"
        ),

        "mediaNotification" to listOf(
            "什么是 Media Notification Bridge？" to "当网站播放音乐时，Android 不知道。这个 Bridge 通知：\n• 什么歌曲（标题、艺术家、封面）\n• 正在播放还是暂停\n\nAndroid 显示媒体通知。",
            "在生成器中启用" to "在步骤4中启用 '🎵 Media Notification'。",
            "步骤 1 — 告知正在播放什么" to "新曲目开始时通过 JS 调用。",
            "步骤 2 — 播放/暂停状态" to "播放变化时调用。",
            "步骤 3 — 监听按钮按下" to "用户可在通知中按 Play/Pause/Next/Prev。定义回调。",
            "步骤 4 — 清除通知" to "播放停止时调用。",
            "为什么 Play/Pause 自动但 Next/Prev 需要代码" to "应用自动检测 <video>/<audio>。\n\nNext/Prev 需要 MediaSession API 或 window.DorleTecOnMediaAction。",
            "完整示例" to "将 HTML5 音频连接到 Android 通知的示例：",
            "通知外观" to "通知面板和锁屏上的媒体控件。\n\nBluetooth 和 Android Auto 也能工作。",
            "要求" to "✅ 'Foreground Service' 必须启用\n✅ 封面图片 HTTPS URL\n\n⚠️ 始终调用 setPlaybackState()\n⚠️ window.DorleTec 仅在应用内",
            "浏览器安全" to "浏览器中没有 window.DorleTec。使用包装器："
        ),

        "nativeFolderAccess" to listOf(
            "此功能做什么" to "通过 SAF 对用户选择的一个 Android 文件夹的受控访问。用于离线应用、编辑器。\n\n不授予整个存储的访问权限。",
            "在生成器中启用" to "在步骤4中启用 'Native Folder Access (SAF)'。\n\n⚠️ Android 11+：需要 'All Files Access' 权限。",
            "浏览器检查" to "始终检查 Android 桥接是否可用：",
            "请求文件夹访问" to "调用 requestAccess()。Android 文件夹选择器打开。",
            "基本文件操作" to "列出文件夹、创建目录、读写文本。",
            "重命名和删除" to "Rename 只改名。Delete 也支持递归。",
            "好的用例" to "✅ 离线笔记\n✅ CSV/JSON 工具\n✅ 本地备份\n✅ HTML 编辑器\n✅ 报告导出",
            "限制" to "⚠️ 仅 Android\n⚠️ 聚焦文本文件\n⚠️ 仅选择的文件夹\n⚠️ 页面加载后调用",
            "完整示例" to "连接文件夹、创建目录、写入 JSON、列表："
        ),

        "iconSplash" to listOf(
            "应用图标 — 尺寸" to "自动调整大小。\n\n✅ 512 × 512 px PNG\n✅ 正方形 (1:1)\n\n⚠️ 非正方形将中心裁剪。",
            "图标 — 生成内容" to "为所有 Android 密度创建图标：\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 在所有地方保持清晰。",
            "启动画面 — 尺寸" to "填满整个屏幕。\n\n✅ 1080 × 1920 px PNG\n✅ 纵向 9:16\n\n⚠️ 比例错误会出现变形。",
            "启动画面 — 设计提示" to "• 标志在中间 (~600×600 px)\n• 保持边缘简洁\n• 上下不要放重要文字",
            "无启动画面 — 仅颜色" to "无图片：\n\n• 所选颜色的背景\n• 中间的图标\n• 底部的应用名称",
            "生成前检查清单" to "☑️ 正方形图标\n☑️ 至少 512 × 512\n☑️ PNG\n☑️ 启动画面 1080 × 1920\n☑️ 标志居中"
        ),

        "playStoreVerification" to listOf(
            "什么是 Play Store 验证？" to "Google Play 的系统，证明 APK 属于您 — 无需 PC。",
            "打开工具" to "在生成器中：\n\n1. ☰ 菜单\n2. '🛡️ Play Store Verification'\n\n无需 PC 或 Android Studio。",
            "步骤 1 — 选择 APK" to "按 'Pick APK File'。\n\n✅ 发送给 Google Play 的同一个 APK。\n⚠️ 由此应用生成的。",
            "步骤 2 — 粘贴令牌" to "将 Google 的令牌原样粘贴。",
            "步骤 3 — 生成已验证的 APK" to "1. 读取原始 APK\n2. 注入令牌\n3. 重新签名\n4. 保存到 Downloads",
            "步骤 4 — 分享" to "用 'Share APK' 发送。",
            "APK 中添加了什么" to "Google 路径中的 properties 文件：",
            "签名密钥" to "使用相同的确定性密钥重新签名。\n\n✅ 签名匹配\n✅ 不需要 Keystore\n\n⚠️ 仅适用于此应用创建的 APK。",
            "常见问题" to "问：应用会坏吗？答：不会。\n问：Play Store 更新？答：不会。\n问：多个 APK？答：可以。\n问：令牌过期？答：请求新的。"
        ),

        "iap" to listOf(
            "创建托管产品" to "在 Play Console 中：\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• 设置 Product ID、名称、价格\n• 'Activate'",
            "获取许可证密钥" to "在 Play Console 中，'Monetization setup' > 复制 RSA public key。\n\n⚠️ 需要粘贴到生成器中。",
            "在生成器中设置" to "1. 启用 'Remove Ads (IAP)'\n2. 输入相同的 Product ID\n3. 粘贴 Base64 密钥\n4. 生成 APK/AAB",
            "设置测试人员" to "Play Console → 'License testing' → 添加您的 Gmail。",
            "在内部轨道测试" to "购买仅在从 Play Store 安装时有效：\n1. 将 AAB 上传到 Internal Testing\n2. 分享测试链接\n3. 从 Play Store 下载\n4. 测试 'Remove Ads'！"
        ),

        "webApisBridge" to listOf(
            "什么是 Web API Bridges？" to "Android WebView 不支持许多现代 Web API。您的应用自动提供 polyfill：\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to "Notification.requestPermission() 和 new Notification() 显示真实的 Android 通知。",
            "Web Share API" to "navigator.share() 打开 Android 的原生分享面板。",
            "Clipboard API" to "navigator.clipboard.writeText() 和 readText() 连接到 Android 剪贴板。",
            "window.close() 和 target=\"_blank\"" to "• window.close() 关闭 Activity\n• target=\"_blank\" 在 WebView 中打开",
            "域名匹配" to "google.com 和 www.google.com 被视为相同。只有不同域名在 Chrome 中打开。"
        )
    )
}
