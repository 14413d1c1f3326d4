/*
 * Holds Vietnamese guide text in one lookup table. Each feature key maps to an ordered list of
 * steps, and each step pairs a short title with its body text. Callers read the table by key and
 * then walk that key's list from first to last. The table is only read, never written, so it
 * carries no shared mutable state and needs no order of calls beyond first access.
 */
package com.dorletec.generator.ui

/**
 * As a Kotlin object this is a single instance, created the first time any member is touched, and
 * the whole map below is built at that moment. Every later read sees that same table, so reading
 * it repeatedly does not rebuild the strings.
 */
object GuideStepsVi {
    /**
     * Typed through read-only Map and List interfaces, it holds 27 distinct keys, from "oneSignal"
     * to "webApisBridge", and mapOf keeps them in the order written. Each key's list keeps its
     * step order, so a step's index is its position in the guide. Each `to` builds a Pair with the
     * title as first and the body as second. For example, translations["pip"]?.get(1)?.first gives
     * "Bật trong Generator", and a key not listed gives null. Bodies use "\n" for line breaks and
     * "•" or emoji markers for items. Mapping a key twice would silently keep only its last list.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        "oneSignal" to listOf(
            "Tạo Tài Khoản OneSignal" to "Tạo tài khoản OneSignal miễn phí để bắt đầu thông báo đẩy. OneSignal cung cấp thông báo đẩy không giới hạn miễn phí.",
            "Tạo Ứng Dụng Mới" to "Trong bảng điều khiển OneSignal:\n• Nhấp 'New App/Website'\n• Nhập tên ứng dụng\n• Chọn nền tảng 'Google Android (FCM)'\n• Nhấp 'Next'",
            "Tạo Dự Án Firebase" to "OneSignal yêu cầu dự án Firebase. Truy cập Firebase Console và tạo dự án mới hoặc sử dụng dự án hiện có.",
            "Thêm Ứng Dụng Android trong Firebase" to "Trong dự án Firebase:\n• Nhấp 'Add App' và chọn Android\n• Nhập tên gói (phải khớp chính xác với trong trình tạo)\n• Tải 'google-services.json'\n• ⚠️ Quan trọng: Tệp này sẽ được tải lên Web2APK Generator sau",
            "Tạo Khóa Tài Khoản Dịch Vụ Firebase" to "OneSignal cần JSON tài khoản dịch vụ Firebase để gửi thông báo.\n\nTrong Firebase Console:\n• Vào Project Settings > Service accounts\n• Nhấp 'Generate new private key'\n• Tải tệp JSON\n\n⚠️ Cảnh báo: Tệp này chỉ dành cho bảng điều khiển OneSignal. KHÔNG tải lên Web2APK Generator.",
            "Cấu Hình OneSignal với Tài Khoản Dịch Vụ" to "Trong thiết lập OneSignal:\n• Chọn 'Upload Service Account File'\n• Tải JSON Firebase lên\n• Nhấp 'Save & Continue'\n• Sao chép OneSignal App ID",
            "Thiết Lập trong Web2APK Generator" to "Trong ứng dụng trình tạo:\n1. Bật 'OneSignal' ở Bước 3\n2. Nhấp 'Upload google-services.json'\n3. Chọn tệp 'google-services.json' từ Bước 4\n⚠️ KHÔNG tải tệp khóa tài khoản dịch vụ từ Bước 5!\n4. Dán OneSignal App ID\n5. Tạo APK",
            "Kiểm Tra Thông Báo Đẩy" to "Sau khi cài đặt APK đã tạo:\n• Mở ứng dụng trên thiết bị\n• Truy cập bảng điều khiển OneSignal\n• Vào 'Messages' > 'New Push'\n• Tạo và gửi thông báo thử\n• Sẽ nhận được trong vài giây",
            "Lưu Ý Quan Trọng" to "⚠️ Tên gói: Tên gói trong Firebase phải khớp chính xác với ứng dụng\n\n⚠️ Tải tệp: Luôn tải google-services.json khi sử dụng OneSignal\n\n⚠️ Lần mở đầu: Người dùng phải mở ứng dụng ít nhất một lần để nhận thông báo\n\n✅ Luôn miễn phí: OneSignal miễn phí 100%"
        ),

        "adMob" to listOf(
            "Tạo Tài Khoản AdMob" to "Tạo tài khoản Google AdMob. Cần tài khoản Google. AdMob là nền tảng quảng cáo di động của Google.",
            "Thêm Ứng Dụng" to "Trong bảng điều khiển AdMob:\n• 'Apps' > 'Add App'\n• Chọn 'No' (đã đăng trên store?)\n• Nhập tên ứng dụng\n• Chọn 'Android'\n• Nhấp 'Add'",
            "Lấy App ID" to "Sau khi tạo ứng dụng:\n• Sao chép App ID hiển thị (định dạng: ca-app-pub-XXXX~XXXX)\n• Khác với Ad Unit ID\n• Sẽ dùng trong AndroidManifest.xml",
            "Tạo Đơn Vị Quảng Cáo (Banner)" to "Trong ứng dụng AdMob:\n• Tab 'Ad units'\n• 'Add ad unit' → 'Banner'\n• Đặt tên\n• 'Create ad unit'\n• Sao chép Ad Unit ID",
            "Thiết Lập trong Web2APK Generator" to "Trong ứng dụng trình tạo:\n1. Bật 'Ads' ở Bước 3\n2. Chọn vị trí (trên hoặc dưới)\n3. Dán Banner Ad Unit ID\n4. Tạo APK",
            "Kiểm Tra Quảng Cáo" to "Khi phát triển, dùng ID thử của Google:\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\nCác ID thử hiển thị quảng cáo thực tế không có doanh thu hay vi phạm chính sách.",
            "Quảng Cáo Toàn Màn Hình" to "Quảng cáo toàn màn hình che phủ toàn bộ giao diện.\n\n📺 Cách bật:\n1. Bật 'Enable Interstitial Ad' ở Bước 3\n2. Nhập Ad Unit ID\n3. Chọn chế độ kích hoạt:\n\n🔄 Sau điều hướng (mặc định):\nXuất hiện mỗi N trang.\n\n📱 Khi mở ứng dụng:\nXuất hiện một lần sau splash.\n\n⚠️ Interstitial hoặc Rewarded — không cả hai.",
            "Quảng Cáo Có Thưởng" to "Video toàn màn hình người dùng xem để nhận thưởng. Doanh thu cao hơn.\n\n🎁 Cách bật:\n1. Bật 'Enable Rewarded Ad'\n2. Nhập Ad Unit ID\n3. Chọn chế độ kích hoạt\n\n💡 Action Count: điều hướng giữa các quảng cáo. Đề xuất: 3-5.\n\n⚠️ Chính sách Google: quảng cáo có thưởng cần sự đồng ý của người dùng. Ở chế độ 'After Navigations' và 'App Open', ứng dụng sẽ hỏi trước 'Xem quảng cáo?' kèm nút 'Không, cảm ơn'; quảng cáo chỉ phát khi người dùng đồng ý. Muốn có nút 'xem quảng cáo để nhận thưởng' mà không có quảng cáo tự động, hãy chọn On Demand.",
            "Đồng Ý và Chính Sách Bảo Mật (Bắt Buộc)" to "⚠️ AdMob yêu cầu đồng ý từ người dùng EEA, UK, Thụy Sĩ và các bang Hoa Kỳ.\n\nĐược xử lý tự động qua Google UMP.\n\nBạn cần:\n1. AdMob → Privacy & messaging → Tạo thông báo quy định châu Âu\n2. Tạo thông báo quy định Hoa Kỳ\n3. Đặt URL chính sách bảo mật\n4. Đề cập AdMob trong chính sách",
            "Quy Trình Duyệt Quảng Cáo" to "Sau khi xuất bản ứng dụng:\n• AdMob sẽ duyệt (24-48 giờ)\n• Quảng cáo thử xuất hiện trước\n• Sau khi duyệt, quảng cáo thật bắt đầu",
            "Bật Thanh Toán" to "Để nhận doanh thu quảng cáo:\n• Vào 'Payments' trên AdMob\n• Thêm phương thức thanh toán\n• Xác minh địa chỉ\n• Thiết lập thông tin thuế\n• Thanh toán hàng tháng tại $100",
            "Thực Hành Tốt Nhất" to "✅ Banner dưới ít gây phiền\n\n✅ Interstitial/Rewarded: chọn một\n\n✅ Action Count: bắt đầu từ 4-5\n\n✅ Luôn thử với ID thử\n\n⚠️ Không nhấp quảng cáo của mình\n\n💡 Kết hợp Banner + Interstitial/Rewarded",
            "Khắc Phục Sự Cố" to "Vấn đề thường gặp:\n\n• Quảng cáo không hiển thị: Kiểm tra Ad Unit ID (không phải App ID)\n• Thử hoạt động, live không: Chờ duyệt AdMob\n• Yêu cầu thất bại: Kiểm tra internet và tài khoản"
        ),

        "appAdsTxt" to listOf(
            "Tại Sao Cần app-ads.txt" to "Google AdMob giờ yêu cầu xác minh app-ads.txt cho tất cả ứng dụng có quảng cáo.\n\n❌ Không có: Quảng cáo có thể không hiển thị đúng\n❌ Mất doanh thu\n\n✅ Có: Fill rate và CPM tốt hơn",
            "Lấy Publisher ID" to "Publisher ID là phần đầu của AdMob App ID:\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "Website Nhà Phát Triển" to "Bạn cần URL để lưu trữ app-ads.txt. Bất kỳ trang HTTPS công khai nào.",
            "Tạo app-ads.txt trong Generator" to "Trong trình tạo (Bước 3 — Phần AdMob):\n\n1. Nhập Publisher ID\n2. Nhập URL website\n3. Nhấp 'Generate app-ads.txt'",
            "Tải Lên Website" to "Tải app-ads.txt lên thư mục gốc:\n\n• Phải truy cập được tại https://yourdomain.com/app-ads.txt\n• Không trong thư mục con\n• Văn bản thuần\n• Truy cập công khai",
            "Định Dạng Tệp" to "Tệp phải có định dạng chính xác này:",
            "Xác Minh trong AdMob" to "Sau khi tải lên:\n\n1. Bảng điều khiển AdMob\n2. Settings > Account Information\n3. Kiểm tra trạng thái 'app-ads.txt'\n4. Xác minh có thể mất 24-48 giờ",
            "Kiểm Tra Tệp" to "Mở https://yourdomain.com/app-ads.txt trong trình duyệt và kiểm tra.",
            "Vấn Đề Thường Gặp" to "❌ 404: Tải lên thư mục gốc\n❌ Sai định dạng: Dùng đúng định dạng\n❌ Sai Publisher ID: Kiểm tra lại\n\n✅ Nhiều ID: mỗi cái trên dòng mới",
            "Ví Dụ GitHub Pages" to "Không có website, dùng GitHub Pages (miễn phí):\n\n1. Tạo repository: username.github.io\n2. Tải app-ads.txt lên gốc\n3. Bật GitHub Pages"
        ),

        "tawk" to listOf(
            "Tạo Tài Khoản Tawk.to" to "Tạo tài khoản Tawk.to miễn phí. Chat và nhân viên không giới hạn.",
            "Tạo Thuộc Tính" to "Sau khi đăng nhập:\n• 'Add Property'\n• Nhập tên và URL\n• 'Create Property'",
            "Lấy Mã Widget" to "Administration > Chat Widget > 'Get Widget Code' > Sao chép JavaScript đầy đủ.",
            "Thiết Lập trong Generator" to "Bật 'Live Chat' ở Bước 3 và dán JavaScript.\n\n⚠️ Tính năng premium.",
            "Kiểm Tra Chat Trực Tiếp" to "Sau khi cài ứng dụng:\n• Kiểm tra biểu tượng chat ở menu bên\n• Chạm để mở\n• Kiểm tra 'Conversations' trong Tawk.to\n\n💡 Cài app Tawk.to trên điện thoại.",
            "Tùy Chỉnh Widget" to "Administration > Chat Widget:\n• Màu thương hiệu\n• Thời gian online/offline\n• Form trước chat\n• Lời chào tự động\n\n✅ Tất cả miễn phí"
        ),

        "promotionalTools" to listOf(
            "Trình Tạo Promo Ứng Dụng" to "Tạo video quảng cáo với mockup điện thoại, chữ, hiệu ứng và nhạc.\n\n🎬 10 phong cách nhạc, 11 hiệu ứng, nhiều tỷ lệ khung hình.",
            "Trình Tạo Mockup Điện Thoại" to "Đặt ảnh chụp màn hình vào khung thực tế. Cho danh sách Play Store.",
            "Trình Tạo Banner Nổi Bật" to "Tạo đồ họa Play Store (1024×500).",
            "Truy Cập Tệp" to "Tất cả tệp được lưu trong thư mục công khai. Chia sẻ hoặc tải lên Play Console.",
            "Mẹo Cho Kết Quả Tốt Hơn" to "✅ Ảnh chụp chất lượng cao\n✅ Video 15-30 giây\n✅ Phong cách nhạc phù hợp\n💡 Thử A/B testing"
        ),

        "immersiveKiosk" to listOf(
            "Chế Độ Kiosk Nhập Vai Là Gì?" to "Ẩn vĩnh viễn thanh điều hướng và thanh trạng thái. Ứng dụng chiếm toàn bộ màn hình.\n\nLý tưởng cho:\n• Kiosk / POS\n• Ứng dụng game\n• Biển hiệu kỹ thuật số\n• Máy tính bảng nhà hàng",
            "Bật trong Generator" to "Bật 'Immersive Kiosk Mode' ở Bước 2.",
            "Cách Người Dùng Thoát" to "Vuốt từ mép màn hình. Thanh sẽ xuất hiện tạm thời.\n\n💡 Khóa hoàn toàn: Tắt Pull-to-Refresh và giữ Link 'Internal'.",
            "Thực Hành Tốt Nhất" to "✅ Kiểm tra kỹ trước khi lắp đặt kiosk\n✅ Khóa hướng xoay\n⚠️ Không dùng cho ứng dụng thông thường"
        ),

        "pip" to listOf(
            "Picture-in-Picture Là Gì?" to "PiP hiển thị ứng dụng trong cửa sổ nhỏ nổi khi người dùng nhấn Home.\n\nLý tưởng cho phát video, thể thao, gọi video.",
            "Bật trong Generator" to "Bật 'Picture-in-Picture (PiP)' ở Bước 2.\n\nYêu cầu Android 8.0+.",
            "Cách Hoạt Động" to "1. Người dùng xem video\n2. Nhấn Home\n3. Ứng dụng thành cửa sổ nhỏ\n4. Có thể dùng ứng dụng khác\n5. Chạm cửa sổ = quay lại toàn màn hình",
            "Tối Ưu Website (Tùy Chọn)" to "Website có thể phát hiện chế độ PiP.",
            "Giới Hạn" to "⚠️ Chỉ Android 8.0+\n\n✅ Hoạt động với video và không phải video\n\n✅ Không cần thay đổi website"
        ),

        "backgroundAudio" to listOf(
            "Âm Thanh Nền Là Gì?" to "Âm thanh tiếp tục phát khi ứng dụng chạy nền hoặc tắt màn hình.\n\nCho phát nhạc, podcast, radio.",
            "Bật trong Generator" to "Bật 'Background Audio Playback' ở Bước 2.",
            "Cách Hoạt Động" to "Bình thường WebView tạm dừng media khi chạy nền. Với tính năng này:\n\n• WebView không bị tạm dừng\n• Âm thanh tiếp tục phát\n\n💡 Kết hợp với PiP cho trang video.",
            "Pin" to "⚠️ Tiêu thụ pin cao hơn.\n✅ Chỉ bật khi cần.",
            "Thực Hành Website" to "✅ Dùng HTML5 <audio>/<video>\n✅ Có điều khiển play/pause\n✅ Xử lý 'visibilitychange' đúng cách"
        ),

        "deepLinking" to listOf(
            "Deep Linking Là Gì?" to "Ứng dụng mở trực tiếp đến trang từ nguồn bên ngoài (trình duyệt, SMS, email, mạng xã hội).\n\nHai loại:\n1. 🌐 Universal link\n2. ⚡ Custom scheme",
            "Cách Custom Scheme URL Hoạt Động" to "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ Scheme được tạo từ tên ứng dụng.",
            "Universal App Link" to "Ứng dụng tự đăng ký cho tên miền của bạn.",
            "Kiểm Tra với ADB" to "Kết nối USB và kiểm tra từ PC.",
            "Deep Link trong Thông Báo Đẩy" to "Trong OneSignal, dán deep link vào 'Launch URL'.\n\nCả hai đều hoạt động:\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "Khởi Động Ấm" to "Nếu ứng dụng đang chạy, Android gửi link mà không khởi động lại.\n\n✅ Tự động xử lý."
        ),

        "fullscreenVideo" to listOf(
            "Video Toàn Màn Hình Tích Hợp" to "Ứng dụng hỗ trợ video toàn màn hình native.\n\n• Toàn màn hình nhập vai\n• Tự động ngang\n• Ẩn tất cả thanh\n\nHoạt động tự động!",
            "Nguồn Video Được Hỗ Trợ" to "✅ HTML5 <video>\n✅ Nhúng YouTube\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "Thực Hành Video Tốt Nhất" to "Để trải nghiệm video tốt hơn trong ứng dụng:",
            "Kết Hợp với PiP" to "Toàn màn hình + PiP = trải nghiệm như YouTube!"
        ),

        "chromecast" to listOf(
            "Hỗ Trợ Chromecast Là Gì?" to "Người dùng có thể cast video/audio lên TV. Ứng dụng cung cấp cầu JavaScript.",
            "Cách Hoạt Động" to "Ứng dụng inject cầu window.DorleTec. Website gọi nó.\n\n1. Người dùng nhấn 'Cast'\n2. JS gọi castMedia(url)\n3. Android hiển thị bộ chọn thiết bị",
            "Thêm Nút Cast" to "Thêm nút trên trang gọi JS bridge:",
            "Media Được Hỗ Trợ" to "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM cần thiết lập thêm\n⚠️ Trang HTML không thể cast",
            "Phát Hiện Môi Trường Ứng Dụng" to "Kiểm tra với if (window.DorleTec):",
            "Fallback Trình Duyệt" to "window.DorleTec không có trong trình duyệt. Luôn kiểm tra."
        ),

        "abandonedCart" to listOf(
            "Deep Link Giỏ Hàng Bỏ Rơi Là Gì?" to "Người dùng thêm vào giỏ mà không mua → gửi push dẫn đến trang giỏ hàng.\n\n📈 Phục hồi 10-30% giỏ hàng\n💰 Phục hồi doanh thu trực tiếp",
            "Điều Kiện Tiên Quyết" to "1. ✅ OneSignal đã bật\n2. ✅ URL giỏ hàng duy nhất\n3. ✅ Theo dõi giỏ hàng phía máy chủ",
            "Phương Pháp 1: Push URL Đơn Giản" to "Đơn giản nhất — gửi push với URL giỏ hàng!",
            "Phương Pháp 2: Push JSON (Nâng Cao)" to "Để kiểm soát nhiều hơn, gửi dữ liệu JSON.",
            "Xử Lý JSON Trên Trang" to "Khi ứng dụng mở từ thông báo, bạn có thể đọc tham số URL.",
            "Tự Động Hóa với Webhook" to "Hoàn toàn tự động:\n\n1. Người dùng bỏ giỏ hàng\n2. Máy chủ phát hiện sau 1 giờ\n3. Gọi API OneSignal\n4. Người dùng chạm → trang giỏ hàng",
            "Thực Hành Tốt Nhất" to "✅ Nhắc đầu tiên: 1 giờ sau\n✅ Thứ hai: 24 giờ sau với giảm giá\n✅ 5-15% giảm giá\n⚠️ Tối đa 2-3 lần nhắc",
            "Theo Dõi Thành Công" to "📊 Kiểm tra CTR trong OneSignal\n📊 Theo dõi chuyển đổi trên trang\n💡 Thử A/B testing"
        ),

        "offlineWebsite" to listOf(
            "Chuẩn Bị Tệp" to "Đặt HTML, CSS, JS và ảnh vào một thư mục. Tệp chính phải là 'index.html'.\n\n• Dùng đường dẫn tương đối\n• Tên phân biệt hoa thường",
            "Tạo ZIP" to "Nén thành .zip.\n\n✅ Cả hai định dạng đều hoạt động (tệp ở gốc hoặc một thư mục cha).",
            "Kiểm Tra Nhanh" to "1. Tạo thư mục test_site\n2. Thêm index.html\n3. Tạo ZIP\n4. Dùng ở chế độ Offline ZIP",
            "Chọn Chế Độ Offline" to "Chọn 'Offline ZIP' ở Bước 1.",
            "Tạo APK" to "Hoàn thành các bước còn lại và nhấn 'Generate APK'!",
            "Khắc Phục Sự Cố" to "❌ Màn hình trắng? Mở index.html trong trình duyệt.\n❌ CSS/JS hỏng? Kiểm tra đường dẫn tương đối."
        ),

        "documentApk" to listOf(
            "Chuẩn Bị Tài Liệu" to "Thu thập tất cả tệp PDF.",
            "Chọn Chế Độ Tài Liệu" to "Chọn 'PDF Library' ở Bước 1.",
            "Tùy Chỉnh Ứng Dụng" to "Đặt tên, màu sắc và biểu tượng.",
            "Tính Năng Ứng Dụng" to "✅ Thư viện tích hợp\n✅ Tìm kiếm\n✅ Trình đọc PDF chuyên nghiệp\n✅ Hoàn toàn offline",
            "Thực Hành Tốt Nhất" to "• Tối ưu kích thước PDF\n• Dùng tên rõ ràng\n• Giữ dưới 100 MB"
        ),

        "photoStory" to listOf(
            "Chuẩn Bị Ảnh" to "Thu thập JPG/PNG chất lượng cao.",
            "Chọn Chế Độ 'Photo Story'" to "Chọn 'Photo Story to APK' trên màn hình chính.",
            "Chọn Ảnh" to "Chọn nhiều tệp cùng lúc.",
            "Đặt Hướng Cuộn" to "Chọn ngang hoặc dọc.",
            "Tạo APK/AAB" to "Điền chi tiết và tạo."
        ),

        "audioToApk" to listOf(
            "Chuẩn Bị Tệp Âm Thanh" to "Thu thập tệp MP3, WAV, M4A.",
            "Chọn Chế Độ 'Audio to APK'" to "Chọn 'Audio to APK' trên màn hình chính.",
            "Nhập Bài" to "Chọn nhiều tệp âm thanh.",
            "Cài Đặt Phát" to "Bật AutoPlay và Resume Playback.",
            "Tạo Ứng Dụng Nhạc" to "Đặt biểu tượng, màu sắc, tên và tạo!"
        ),

        "videoToApk" to listOf(
            "Chuẩn Bị Video" to "Chuẩn bị tệp MP4, MKV, WebM.",
            "Chọn Chế Độ 'Video to APK'" to "Chọn 'Video to APK'.",
            "Thêm Video" to "Chọn tệp video. Phát offline.",
            "Cài Đặt Trình Phát" to "Bật AutoPlay và Resume Playback. Định dạng reels dọc.",
            "Hoàn Tất" to "Điền chi tiết và tạo."
        ),

        "multimediaMetadata" to listOf(
            "🎬 Chọn Chế Độ" to "Chọn Audio hoặc Video Converter.",
            "📂 Chọn Tệp Media" to "Bạn có thể chọn nhiều tệp cùng lúc!",
            "🏷️ Trình Sửa Metadata" to "Nhấn nút '🏷️ Edit Titles & Categories'.",
            "✍️ Tiêu Đề và Danh Mục" to "Đặt tiêu đề chuyên nghiệp cho mỗi tệp. Nhóm theo danh mục.",
            "📜 Điều Hướng Playlist" to "Nhấn '📜 Playlist' hoặc '📁 Topics' để duyệt theo danh mục."
        ),

        "reactFramework" to listOf(
            "✅ Framework Được Hỗ Trợ" to "React (Vite), Next.js, Astro, Vue.js (Vite)\n\nTất cả hoạt động tự động!",
            "📦 Hai Phương Pháp Upload" to "A: ZIP mã nguồn (dễ nhất)\nB: Build trước rồi ZIP output\n\n💡 A được khuyên dùng.",
            "📁 Cách Tạo ZIP" to "Chọn tất cả tệp (bao gồm package.json) và ZIP.\n\n⚠️ package.json phải ở gốc.",
            "🚀 Tạo APK" to "1. Chọn 'Offline ZIP'\n2. Chọn ZIP\n3. Framework tự phát hiện\n4. Điền chi tiết\n5. Tạo!",
            "🎯 Mẹo" to "• Tạo SPA\n• Giữ backend online\n• Ảnh từ 'public/' tự được bao gồm",
            "❌ Cái Gì Không Hoạt Động" to "• Server-side\n• Ứng dụng cần Node.js\n• WordPress, Shopify\n• Svelte/Angular (sắp tới!)",
            "📥 Tải Mẫu" to "Kiểm tra với dự án sẵn có!",
            "📥 Mẫu Next.js" to "Ứng dụng Next.js nhiều trang.",
            "📥 Mẫu Astro" to "Trang Astro tĩnh nhanh.",
            "📥 HTML Đơn" to "Kiểm tra tối thiểu (chỉ index.html).",
            "📥 HTML + CSS" to "Kiểm tra hai tệp."
        ),

        "cssJsInjection" to listOf(
            "CSS/JS Quick Injection Là Gì?" to "Thêm cùng CSS/JS vào mỗi trang. Lý tưởng cho branding, ẩn phần tử, sửa layout, nút nổi.\n\n❌ URL cụ thể hoặc tự động hóa phức tạp → Dùng Smart User Scripts.",
            "Tìm Ở Đâu" to "Bước 4 → 🎨 CSS / JS Quick Injection.\n\nHai trường: Custom CSS và Custom JavaScript.",
            "Ví Dụ 1: Ẩn Banner Cookie" to "Xóa header và banner cookie toàn cục:",
            "Ví Dụ 2: Chế Độ Tối (Chỉ CSS)" to "Làm tối bất kỳ trang nào bằng bộ lọc CSS:",
            "Ví Dụ 3: Sửa Zoom" to "Trang hiển thị quá nhỏ hoặc lớn? Sửa zoom:",
            "Ví Dụ 4: Nút WhatsApp (JS)" to "Thêm nút WhatsApp nổi trên mỗi trang:",
            "Ví Dụ 5: Tự Động Chấp Nhận Cookie (JS)" to "Tự nhấp hộp thoại cookie:",
            "Cách Hoạt Động" to "• CSS inject dạng <style>\n• JS inject dạng <script>\n• Trên mỗi trang\n• Bảo vệ khỏi inject kép\n• Hoạt động offline\n\n⚠️ Chạy sau khi tải. Trước đó: Smart User Scripts."
        ),

        "smartUserScripts" to listOf(
            "Smart User Scripts Là Gì?" to "Mỗi script có:\n  🌐 Mẫu URL\n  ⏱ Thời điểm\n  ✅ Bật/Tắt\n\nGiống Greasemonkey/Tampermonkey.\n\nQuick = giống nhau trên tất cả trang\nSmart = mỗi script, URL, timing riêng",
            "Tìm Ở Đâu" to "Bước 4 → 🤖 Smart User Scripts.\n\nTạo mới bằng '+ Add'.",
            "Ví Dụ Mẫu URL" to "Dùng * làm wildcard:",
            "Thời Điểm Run-At" to "• document-end: sau khi tải (mặc định)\n• document-start ⚡: trước khi render\n• document-idle ⏱: sau 1.5 giây",
            "Ví Dụ 1: Tự Động Đăng Nhập" to "Match: https://myapp.com/login",
            "Ví Dụ 2: Ẩn Paywall" to "Match: https://news.site.com/article/*",
            "Ví Dụ 3: Nội Dung Động" to "Xóa phần tử tải muộn với MutationObserver:",
            "Ví Dụ 4: Chế Độ Tối (document-start)" to "Inject CSS trước render — không flash trắng:",
            "Ví Dụ 5: Analytics Tùy Chỉnh" to "Gửi sự kiện sau khi trang tải:",
            "Bảo Mật và Giới Hạn" to "⚡ document-start xóa header CSP. Chỉ trên trang đáng tin.\n\n✅ Bảo vệ khỏi chạy kép\n✅ Hoạt động offline"
        ),

        "mediaNotification" to listOf(
            "Media Notification Bridge Là Gì?" to "Khi trang phát nhạc, Android không biết. Bridge này thông báo:\n• Bài nào (tiêu đề, nghệ sĩ, ảnh bìa)\n• Đang phát hay tạm dừng\n\nAndroid hiển thị thông báo media.",
            "Bật trong Generator" to "Bật '🎵 Media Notification' ở Bước 4.",
            "Bước 1 — Cho Biết Đang Phát Gì" to "Gọi qua JS khi bài mới bắt đầu.",
            "Bước 2 — Trạng Thái Play/Pause" to "Gọi khi phát lại thay đổi.",
            "Bước 3 — Lắng Nghe Nhấn Nút" to "Người dùng có thể nhấn Play/Pause/Next/Prev trong thông báo. Định nghĩa callback.",
            "Bước 4 — Xóa Thông Báo" to "Gọi khi dừng phát.",
            "Tại Sao Play/Pause Tự Động, Nhưng Next/Prev Cần Code" to "Ứng dụng tự phát hiện <video>/<audio>.\n\nCho Next/Prev, cần MediaSession API hoặc window.DorleTecOnMediaAction.",
            "Ví Dụ Đầy Đủ" to "Ví dụ kết nối audio HTML5 với thông báo Android:",
            "Thông Báo Trông Như Thế Nào" to "Điều khiển media trong ngăn kéo và màn hình khóa.\n\nBluetooth và Android Auto cũng hoạt động.",
            "Yêu Cầu" to "✅ 'Foreground Service' phải bật\n✅ Ảnh bìa URL HTTPS\n\n⚠️ Luôn gọi setPlaybackState()\n⚠️ window.DorleTec chỉ trong ứng dụng",
            "An Toàn Trình Duyệt" to "window.DorleTec không có trong trình duyệt. Dùng wrapper:"
        ),

        "nativeFolderAccess" to listOf(
            "Tính Năng Này Làm Gì" to "Truy cập có kiểm soát đến một thư mục Android do người dùng chọn qua SAF. Cho ứng dụng offline, trình soạn thảo.\n\nKhông cho truy cập toàn bộ bộ nhớ.",
            "Bật trong Generator" to "Bật 'Native Folder Access (SAF)' ở Bước 4.\n\n⚠️ Android 11+: Cần quyền 'All Files Access'.",
            "Kiểm Tra Trình Duyệt" to "Luôn kiểm tra cầu Android có sẵn:",
            "Yêu Cầu Truy Cập Thư Mục" to "Gọi requestAccess(). Bộ chọn thư mục Android mở.",
            "Thao Tác Tệp Cơ Bản" to "Liệt kê thư mục, tạo thư mục, đọc/ghi văn bản.",
            "Đổi Tên và Xóa" to "Rename chỉ đổi tên. Delete hỗ trợ đệ quy.",
            "Trường Hợp Sử Dụng Tốt" to "✅ Ghi chú offline\n✅ Công cụ CSV/JSON\n✅ Backup cục bộ\n✅ Trình soạn HTML\n✅ Xuất báo cáo",
            "Giới Hạn" to "⚠️ Chỉ Android\n⚠️ Tập trung vào tệp văn bản\n⚠️ Chỉ thư mục đã chọn\n⚠️ Gọi sau khi trang tải",
            "Ví Dụ Đầy Đủ" to "Kết nối thư mục, tạo thư mục, ghi JSON, liệt kê:"
        ),

        "iconSplash" to listOf(
            "Biểu Tượng Ứng Dụng — Kích Thước" to "Tự động thay đổi kích thước.\n\n✅ 512 × 512 px PNG\n✅ Vuông (1:1)\n\n⚠️ Không vuông sẽ bị cắt giữa.",
            "Biểu Tượng — Những Gì Được Tạo" to "Tạo biểu tượng cho tất cả mật độ Android:\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 vẫn sắc nét ở mọi nơi.",
            "Splash — Kích Thước" to "Lấp đầy toàn bộ màn hình.\n\n✅ 1080 × 1920 px PNG\n✅ Dọc 9:16\n\n⚠️ Tỷ lệ sai sẽ bị méo.",
            "Splash — Mẹo Thiết Kế" to "• Logo ở giữa (~600×600 px)\n• Giữ viền đơn giản\n• Không đặt chữ quan trọng ở trên/dưới",
            "Không Splash — Chỉ Màu" to "Không có ảnh:\n\n• Nền màu đã chọn\n• Biểu tượng ở giữa\n• Tên ứng dụng ở dưới",
            "Danh Sách Kiểm Tra Trước Khi Tạo" to "☑️ Biểu tượng vuông\n☑️ Tối thiểu 512 × 512\n☑️ PNG\n☑️ Splash 1080 × 1920\n☑️ Logo ở giữa"
        ),

        "playStoreVerification" to listOf(
            "Xác Minh Play Store Là Gì?" to "Hệ thống Google Play chứng minh APK là của bạn — không cần PC.",
            "Mở Công Cụ" to "Trong trình tạo:\n\n1. Menu ☰\n2. '🛡️ Play Store Verification'\n\nKhông cần PC hay Android Studio.",
            "Bước 1 — Chọn APK" to "Nhấn 'Pick APK File'.\n\n✅ Cùng APK đã gửi Google Play.\n⚠️ Được tạo bởi ứng dụng này.",
            "Bước 2 — Dán Token" to "Dán token từ Google đúng nguyên văn.",
            "Bước 3 — Tạo APK Đã Xác Minh" to "1. Đọc APK gốc\n2. Inject token\n3. Ký lại\n4. Lưu vào Downloads",
            "Bước 4 — Chia Sẻ" to "Gửi bằng 'Share APK'.",
            "Những Gì Được Thêm Vào APK" to "File properties trong đường dẫn Google:",
            "Khóa Ký" to "Ký lại bằng cùng khóa xác định.\n\n✅ Chữ ký khớp\n✅ Không cần Keystore\n\n⚠️ Chỉ cho APK tạo bởi ứng dụng này.",
            "FAQ" to "H: Ứng dụng hỏng? Đ: Không.\nH: Cập nhật Play Store? Đ: Không.\nH: Nhiều APK? Đ: Có.\nH: Token hết hạn? Đ: Yêu cầu mới."
        ),

        "iap" to listOf(
            "Tạo Sản Phẩm Quản Lý" to "Trong Play Console:\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• Đặt Product ID, tên, giá\n• 'Activate'",
            "Lấy Khóa Giấy Phép" to "Trong Play Console, 'Monetization setup' > Sao chép RSA public key.\n\n⚠️ Cần dán vào trình tạo.",
            "Thiết Lập trong Generator" to "1. Bật 'Remove Ads (IAP)'\n2. Nhập cùng Product ID\n3. Dán Base64 Key\n4. Tạo APK/AAB",
            "Thiết Lập Người Thử" to "Play Console → 'License testing' → Thêm Gmail của bạn.",
            "Kiểm Tra ở Track Nội Bộ" to "Mua hàng chỉ hoạt động khi cài từ Play Store:\n1. Tải AAB lên Internal Testing\n2. Chia sẻ link thử\n3. Tải từ Play Store\n4. Thử 'Remove Ads'!"
        ),

        "webApisBridge" to listOf(
            "Web API Bridges Là Gì?" to "Android WebView không hỗ trợ nhiều Web API hiện đại. Ứng dụng tự cung cấp polyfill:\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to "Notification.requestPermission() và new Notification() hiển thị thông báo Android thật.",
            "Web Share API" to "navigator.share() mở sheet chia sẻ native Android.",
            "Clipboard API" to "navigator.clipboard.writeText() và readText() kết nối với clipboard Android.",
            "window.close() và target=\"_blank\"" to "• window.close() đóng Activity\n• target=\"_blank\" mở trong WebView",
            "Khớp Tên Miền" to "google.com và www.google.com được coi là giống nhau. Chỉ tên miền khác mở trong Chrome."
        )

    )
}
