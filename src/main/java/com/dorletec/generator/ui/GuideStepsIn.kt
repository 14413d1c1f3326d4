/*
 * Holds fixed, read-only guide content as one map from a feature key to that feature's ordered
 * walkthrough, and nothing else. It has no functions, so a caller reads `translations` directly
 * and looks a feature up by key. As a Kotlin `object` it is built once, on first access, and the
 * same map is then shared by every reader. The strings carry their own layout through embedded
 * `\n` breaks, bullet characters and emoji. A screen showing them must therefore keep line breaks
 * to get the intended lists. Titles and descriptions are plain literals, so nothing in them is
 * formatted or substituted at run time.
 */
package com.dorletec.generator.ui

/** Indonesian guide steps, keyed by feature; each step is a (title, description) pair. */
object GuideStepsIn {

    /**
     * `mapOf` with several pairs keeps insertion order, so iterating the map yields features in
     * the order written here, from oneSignal through webApisBridge (27 keys). A repeated key would
     * silently keep only its last list. Looking up an absent key returns null rather than an empty
     * list, so callers must handle that. Within a list, a step's position is its number, and some
     * texts depend on it. For example, in oneSignal the seventh step says to upload the file from
     * Langkah 4 and not the key from Langkah 5, which are the fourth and fifth entries. Inserting
     * a step earlier would make those references point at the wrong step.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        "oneSignal" to listOf(
            "Buat Akun OneSignal" to "Buat akun OneSignal gratis untuk mulai push notifikasi. OneSignal menyediakan push notifikasi tak terbatas secara gratis.",
            "Buat Aplikasi Baru" to "Di dashboard OneSignal:\n• Klik 'New App/Website'\n• Masukkan nama aplikasi\n• Pilih platform 'Google Android (FCM)'\n• Klik 'Next'",
            "Buat Proyek Firebase" to "OneSignal membutuhkan proyek Firebase. Buka Firebase Console dan buat proyek baru atau gunakan yang sudah ada.",
            "Tambahkan Aplikasi Android di Firebase" to "Di proyek Firebase Anda:\n• Klik 'Add App' dan pilih Android\n• Masukkan nama paket (harus sama persis dengan di generator)\n• Unduh 'google-services.json'\n• ⚠️ Penting: File ini akan diunggah ke Web2APK Generator nanti",
            "Buat Kunci Akun Layanan Firebase" to "OneSignal membutuhkan JSON akun layanan Firebase untuk mengirim notifikasi.\n\nDi Firebase Console:\n• Buka Project Settings > Service accounts\n• Klik 'Generate new private key'\n• Unduh file JSON\n\n⚠️ Peringatan: File ini hanya untuk dashboard OneSignal. JANGAN unggah ke Web2APK Generator.",
            "Konfigurasi OneSignal dengan Akun Layanan" to "Di setup OneSignal:\n• Pilih 'Upload Service Account File'\n• Unggah JSON Firebase\n• Klik 'Save & Continue'\n• Salin OneSignal App ID Anda",
            "Setup di Web2APK Generator" to "Di aplikasi generator:\n1. Aktifkan 'OneSignal' di Langkah 3\n2. Klik 'Upload google-services.json'\n3. Pilih file 'google-services.json' dari Langkah 4\n⚠️ JANGAN unggah file kunci akun layanan dari Langkah 5!\n4. Tempel OneSignal App ID Anda\n5. Generate APK",
            "Tes Push Notifikasi" to "Setelah menginstal APK yang dihasilkan:\n• Buka aplikasi di perangkat\n• Buka dashboard OneSignal\n• Navigasi ke 'Messages' > 'New Push'\n• Buat dan kirim notifikasi tes\n• Akan diterima dalam beberapa detik",
            "Catatan Penting" to "⚠️ Nama paket: Nama paket di Firebase harus sama persis dengan aplikasi Anda\n\n⚠️ Upload file: Selalu unggah google-services.json saat menggunakan OneSignal\n\n⚠️ Buka pertama: Pengguna harus membuka aplikasi minimal sekali untuk menerima notifikasi\n\n✅ Selalu gratis: OneSignal 100% gratis",
        ),

        "adMob" to listOf(
            "Buat Akun AdMob" to "Buat akun Google AdMob. Akun Google diperlukan. AdMob adalah platform iklan mobile Google.",
            "Tambahkan Aplikasi" to "Di dashboard AdMob:\n• 'Apps' > 'Add App'\n• Pilih 'No' (sudah di store?)\n• Masukkan nama aplikasi\n• Pilih 'Android'\n• Klik 'Add'",
            "Dapatkan App ID" to "Setelah membuat aplikasi:\n• Salin App ID yang ditampilkan (format: ca-app-pub-XXXX~XXXX)\n• Ini berbeda dari Ad Unit ID\n• Akan digunakan di AndroidManifest.xml",
            "Buat Unit Iklan (Banner)" to "Di aplikasi AdMob Anda:\n• Tab 'Ad units'\n• 'Add ad unit' → 'Banner'\n• Beri nama\n• 'Create ad unit'\n• Salin Ad Unit ID",
            "Setup di Web2APK Generator" to "Di aplikasi generator:\n1. Aktifkan 'Ads' di Langkah 3\n2. Pilih posisi (atas atau bawah)\n3. Tempel Banner Ad Unit ID\n4. Generate APK",
            "Tes Iklan" to "Untuk pengembangan, gunakan ID tes Google:\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\nID tes ini menampilkan iklan realistis tanpa pendapatan atau pelanggaran kebijakan.",
            "Iklan Interstisial" to "Iklan layar penuh yang menutupi seluruh antarmuka.\n\n📺 Cara mengaktifkan:\n1. Aktifkan 'Enable Interstitial Ad' di Langkah 3\n2. Masukkan Ad Unit ID\n3. Pilih mode pemicu:\n\n🔄 Setelah navigasi (default):\nMuncul setiap N halaman.\n\n📱 Saat buka aplikasi:\nMuncul sekali setelah splash.\n\n⚠️ Interstitial atau Rewarded — bukan keduanya.",
            "Iklan Berhadiah" to "Video layar penuh yang ditonton pengguna untuk hadiah. Pendapatan lebih tinggi.\n\n🎁 Cara mengaktifkan:\n1. Aktifkan 'Enable Rewarded Ad'\n2. Masukkan Ad Unit ID\n3. Pilih mode pemicu\n\n💡 Action Count: navigasi antar iklan. Saran: 3-5.\n\n⚠️ Kebijakan Google: iklan berhadiah memerlukan persetujuan pengguna. Pada mode 'After Navigations' dan 'App Open', aplikasi Anda lebih dulu menampilkan pertanyaan 'Tonton iklan?' dengan tombol 'Tidak, terima kasih'; iklan hanya diputar jika pengguna setuju. Untuk tombol 'tonton iklan untuk mendapat hadiah' tanpa iklan otomatis, pilih On Demand.",
            "Persetujuan dan Kebijakan Privasi (Wajib)" to "⚠️ AdMob memerlukan persetujuan pengguna EEA, UK, Swiss, dan negara bagian AS.\n\nIni ditangani otomatis melalui Google UMP.\n\nAnda harus:\n1. AdMob → Privacy & messaging → Buat pesan regulasi Eropa\n2. Buat pesan regulasi AS\n3. Atur URL kebijakan privasi\n4. Sebutkan AdMob di kebijakan",
            "Proses Review Iklan" to "Setelah mempublikasikan aplikasi:\n• AdMob akan mereview (24-48 jam)\n• Iklan tes akan muncul terlebih dahulu\n• Setelah disetujui, iklan asli akan mulai",
            "Aktifkan Pembayaran" to "Untuk menerima pendapatan iklan:\n• Buka 'Payments' di AdMob\n• Tambahkan metode pembayaran\n• Verifikasi alamat\n• Atur info pajak\n• Pembayaran bulanan di $100",
            "Praktik Terbaik" to "✅ Banner bawah lebih tidak mengganggu\n\n✅ Interstitial/Rewarded: pilih salah satu\n\n✅ Action Count: mulai dari 4-5\n\n✅ Selalu tes dengan ID tes\n\n⚠️ Jangan klik iklan sendiri\n\n💡 Gabungkan Banner + Interstitial/Rewarded",
            "Pemecahan Masalah" to "Masalah umum:\n\n• Iklan tidak muncul: Periksa Ad Unit ID (bukan App ID)\n• Tes berfungsi, live tidak: Tunggu review AdMob\n• Permintaan gagal: Periksa internet dan akun",
        ),

        "appAdsTxt" to listOf(
            "Mengapa app-ads.txt Diperlukan" to "Google AdMob kini mewajibkan verifikasi app-ads.txt untuk semua aplikasi beriklan.\n\n❌ Tanpa: Iklan mungkin tidak tampil dengan benar\n❌ Kehilangan pendapatan\n\n✅ Dengan: fill rate dan CPM lebih baik",
            "Dapatkan Publisher ID" to "Publisher ID Anda adalah bagian pertama dari AdMob App ID:\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "Website Developer" to "Anda membutuhkan URL untuk hosting app-ads.txt. Situs HTTPS publik mana saja.",
            "Generate app-ads.txt di Generator" to "Di generator (Langkah 3 — Bagian AdMob):\n\n1. Masukkan Publisher ID\n2. Masukkan URL website\n3. Klik 'Generate app-ads.txt'",
            "Unggah ke Website" to "Unggah app-ads.txt ke direktori root:\n\n• Harus bisa diakses di https://yourdomain.com/app-ads.txt\n• Bukan di subfolder\n• Teks biasa\n• Bisa diakses publik",
            "Format File" to "File Anda harus dalam format persis ini:",
            "Verifikasi di AdMob" to "Setelah mengunggah:\n\n1. Dashboard AdMob\n2. Settings > Account Information\n3. Periksa status 'app-ads.txt'\n4. Verifikasi bisa memakan 24-48 jam",
            "Tes File" to "Buka https://yourdomain.com/app-ads.txt di browser dan periksa.",
            "Masalah Umum" to "❌ 404: Unggah ke direktori root\n❌ Format salah: Gunakan format yang tepat\n❌ Publisher ID salah: Periksa ulang\n\n✅ Beberapa ID: masing-masing di baris baru",
            "Contoh GitHub Pages" to "Tanpa website, gunakan GitHub Pages (gratis):\n\n1. Buat repositori: username.github.io\n2. Unggah app-ads.txt ke root\n3. Aktifkan GitHub Pages",
        ),

        "tawk" to listOf(
            "Buat Akun Tawk.to" to "Buat akun Tawk.to gratis. Chat dan agen tak terbatas.",
            "Buat Properti" to "Setelah login:\n• 'Add Property'\n• Masukkan nama dan URL\n• 'Create Property'",
            "Dapatkan Kode Widget" to "Administration > Chat Widget > 'Get Widget Code' > Salin JavaScript lengkap.",
            "Setup di Generator" to "Aktifkan 'Live Chat' di Langkah 3 dan tempel JavaScript.\n\n⚠️ Fitur premium.",
            "Tes Live Chat" to "Setelah menginstal aplikasi:\n• Periksa ikon chat di menu samping\n• Ketuk untuk membuka\n• Periksa 'Conversations' di Tawk.to\n\n💡 Instal aplikasi Tawk.to di ponsel.",
            "Kustomisasi Widget" to "Administration > Chat Widget:\n• Warna brand\n• Waktu online/offline\n• Formulir pra-chat\n• Salam otomatis\n\n✅ Semua gratis",
        ),

        "promotionalTools" to listOf(
            "Pembuat Promo Aplikasi" to "Buat video promosi dengan mockup ponsel, teks, efek, dan musik.\n\n🎬 10 gaya musik, 11 efek, beberapa rasio aspek.",
            "Generator Mockup Ponsel" to "Bingkai screenshot di frame realistis. Untuk listing Play Store.",
            "Pembuat Banner Unggulan" to "Buat grafis Play Store (1024×500).",
            "Akses File" to "Semua file disimpan di folder publik. Bagikan atau unggah ke Play Console.",
            "Tips untuk Hasil Lebih Baik" to "✅ Screenshot berkualitas tinggi\n✅ Video 15-30 detik\n✅ Gaya musik yang tepat\n💡 Lakukan A/B testing",
        ),

        "immersiveKiosk" to listOf(
            "Apa Itu Mode Kiosk Imersif?" to "Menyembunyikan navigation bar dan status bar secara permanen. Aplikasi mengisi seluruh layar.\n\nCocok untuk:\n• Kiosk / POS\n• Aplikasi game\n• Digital signage\n• Tablet restoran",
            "Aktifkan di Generator" to "Aktifkan 'Immersive Kiosk Mode' di Langkah 2.",
            "Cara Pengguna Keluar" to "Gesek dari tepi layar. Bar akan muncul sebentar.\n\n💡 Kunci penuh: Matikan Pull-to-Refresh dan buat Link 'Internal'.",
            "Praktik Terbaik" to "✅ Tes dengan baik sebelum memasang di kiosk\n✅ Kunci orientasi\n⚠️ Bukan untuk aplikasi biasa",
        ),

        "pip" to listOf(
            "Apa Itu Picture-in-Picture?" to "PiP menampilkan aplikasi di jendela kecil mengambang saat pengguna menekan Home.\n\nCocok untuk streaming video, olahraga, video call.",
            "Aktifkan di Generator" to "Aktifkan 'Picture-in-Picture (PiP)' di Langkah 2.\n\nMemerlukan Android 8.0+.",
            "Cara Kerjanya" to "1. Pengguna menonton video\n2. Menekan Home\n3. Aplikasi jadi jendela kecil\n4. Bisa menggunakan aplikasi lain\n5. Ketuk jendela = kembali fullscreen",
            "Optimasi Website (Opsional)" to "Situs Anda bisa mendeteksi mode PiP.",
            "Batasan" to "⚠️ Hanya Android 8.0+\n\n✅ Berfungsi dengan video dan non-video\n\n✅ Tidak perlu modifikasi website",
        ),

        "backgroundAudio" to listOf(
            "Apa Itu Audio Latar Belakang?" to "Audio terus bermain saat aplikasi di background atau layar mati.\n\nUntuk streaming musik, podcast, radio.",
            "Aktifkan di Generator" to "Aktifkan 'Background Audio Playback' di Langkah 2.",
            "Cara Kerjanya" to "Normalnya WebView menjeda media di background. Dengan fitur ini:\n\n• WebView tidak dijeda\n• Audio terus bermain\n\n💡 Gabungkan dengan PiP untuk situs video.",
            "Baterai" to "⚠️ Konsumsi baterai lebih tinggi.\n✅ Aktifkan hanya jika diperlukan.",
            "Praktik Website" to "✅ Gunakan HTML5 <audio>/<video>\n✅ Sediakan kontrol play/pause\n✅ Tangani 'visibilitychange' dengan benar",
        ),

        "deepLinking" to listOf(
            "Apa Itu Deep Linking?" to "Aplikasi terbuka langsung ke halaman dari sumber eksternal (browser, SMS, email, media sosial).\n\nDua jenis:\n1. 🌐 Universal link\n2. ⚡ Custom scheme",
            "Cara Kerja Custom Scheme URL" to "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ Scheme dibuat dari nama aplikasi.",
            "Universal App Link" to "Aplikasi otomatis terdaftar untuk domain Anda.",
            "Tes dengan ADB" to "Hubungkan via USB dan tes dari PC.",
            "Deep Link di Push Notifikasi" to "Di OneSignal, tempel deep link di 'Launch URL'.\n\nKeduanya berfungsi:\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "Warm Launch" to "Jika aplikasi sudah berjalan, Android mengirim link tanpa restart.\n\n✅ Ditangani otomatis.",
        ),

        "fullscreenVideo" to listOf(
            "Video Fullscreen Bawaan" to "Aplikasi Anda mendukung video fullscreen native.\n\n• Fullscreen imersif\n• Auto landscape\n• Semua bar disembunyikan\n\nBerfungsi otomatis!",
            "Sumber Video yang Didukung" to "✅ HTML5 <video>\n✅ Embed YouTube\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "Praktik Terbaik Video" to "Untuk pengalaman video lebih baik di aplikasi:",
            "Gabungkan dengan PiP" to "Fullscreen + PiP = pengalaman seperti YouTube!",
        ),

        "chromecast" to listOf(
            "Apa Itu Dukungan Chromecast?" to "Pengguna bisa cast video/audio ke TV. Aplikasi menyediakan JavaScript bridge.",
            "Cara Kerjanya" to "Aplikasi menginjeksi bridge window.DorleTec. Situs Anda memanggilnya.\n\n1. Pengguna menekan 'Cast'\n2. JS memanggil castMedia(url)\n3. Android menampilkan pemilih perangkat",
            "Tambahkan Tombol Cast" to "Tambahkan tombol di situs yang memanggil JS bridge:",
            "Media yang Didukung" to "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM memerlukan setup tambahan\n⚠️ Halaman HTML tidak bisa di-cast",
            "Deteksi Lingkungan Aplikasi" to "Periksa dengan if (window.DorleTec):",
            "Fallback Browser" to "window.DorleTec tidak ada di browser. Selalu periksa.",
        ),

        "abandonedCart" to listOf(
            "Apa Itu Deep Link Keranjang Terlantar?" to "Pengguna menambah ke keranjang tanpa membeli → kirim push yang mengarah ke halaman keranjang.\n\n📈 10-30% pemulihan keranjang\n💰 Pemulihan pendapatan langsung",
            "Prasyarat" to "1. ✅ OneSignal aktif\n2. ✅ URL keranjang unik\n3. ✅ Pelacakan keranjang server-side",
            "Metode 1: Push URL Sederhana" to "Paling mudah — kirim push dengan URL keranjang!",
            "Metode 2: Push JSON (Lanjutan)" to "Untuk kontrol lebih, kirim data JSON.",
            "Tangani JSON di Situs" to "Saat aplikasi dibuka dari notifikasi, Anda bisa membaca parameter URL.",
            "Otomasi dengan Webhook" to "Sepenuhnya otomatis:\n\n1. Pengguna meninggalkan keranjang\n2. Server mendeteksi setelah 1 jam\n3. Panggilan API OneSignal\n4. Pengguna ketuk → halaman keranjang",
            "Praktik Terbaik" to "✅ Pengingat pertama: 1 jam setelah\n✅ Kedua: 24 jam setelah dengan diskon\n✅ 5-15% diskon\n⚠️ Maksimal 2-3 pengingat",
            "Pelacakan Keberhasilan" to "📊 Periksa CTR di OneSignal\n📊 Lacak konversi di situs\n💡 Lakukan A/B testing",
        ),

        "offlineWebsite" to listOf(
            "Siapkan File" to "Taruh HTML, CSS, JS, dan gambar dalam satu folder. File utama harus 'index.html'.\n\n• Gunakan path relatif\n• Nama case-sensitive",
            "Buat ZIP" to "Kompres menjadi .zip.\n\n✅ Kedua format berfungsi (file di root atau satu folder induk).",
            "Tes Cepat" to "1. Buat folder test_site\n2. Tambahkan index.html\n3. Buat ZIP\n4. Gunakan di mode Offline ZIP",
            "Pilih Mode Offline" to "Pilih 'Offline ZIP' di Langkah 1.",
            "Generate APK" to "Selesaikan langkah tersisa dan tekan 'Generate APK'!",
            "Pemecahan Masalah" to "❌ Layar putih? Buka index.html di browser.\n❌ CSS/JS rusak? Periksa path relatif.",
        ),

        "documentApk" to listOf(
            "Siapkan Dokumen" to "Kumpulkan semua file PDF.",
            "Pilih Mode Dokumen" to "Pilih 'PDF Library' di Langkah 1.",
            "Kustomisasi Aplikasi" to "Atur nama, warna, dan ikon.",
            "Fitur Aplikasi" to "✅ Perpustakaan bawaan\n✅ Pencarian\n✅ Pembaca PDF profesional\n✅ Sepenuhnya offline",
            "Praktik Terbaik" to "• Optimalkan ukuran PDF\n• Gunakan nama yang jelas\n• Jaga di bawah 100 MB",
        ),

        "photoStory" to listOf(
            "Siapkan Gambar" to "Kumpulkan JPG/PNG berkualitas tinggi.",
            "Pilih Mode 'Photo Story'" to "Pilih 'Photo Story to APK' di layar utama.",
            "Pilih Gambar" to "Pilih beberapa file sekaligus.",
            "Atur Arah Scroll" to "Pilih horizontal atau vertikal.",
            "Generate APK/AAB" to "Isi detail dan generate.",
        ),

        "audioToApk" to listOf(
            "Siapkan File Audio" to "Kumpulkan file MP3, WAV, M4A.",
            "Pilih Mode 'Audio to APK'" to "Pilih 'Audio to APK' di layar utama.",
            "Impor Track" to "Pilih beberapa file audio.",
            "Pengaturan Pemutaran" to "Aktifkan AutoPlay dan Resume Playback.",
            "Buat Aplikasi Musik" to "Atur ikon, warna, nama dan generate!",
        ),

        "videoToApk" to listOf(
            "Siapkan Video" to "Siapkan file MP4, MKV, WebM.",
            "Pilih Mode 'Video to APK'" to "Pilih 'Video to APK'.",
            "Tambahkan Video" to "Pilih file video. Pemutaran offline.",
            "Pengaturan Player" to "Aktifkan AutoPlay dan Resume Playback. Format reels vertikal.",
            "Finalisasi" to "Isi detail dan generate.",
        ),

        "multimediaMetadata" to listOf(
            "🎬 Pilih Mode" to "Pilih Audio atau Video Converter.",
            "📂 Pilih File Media" to "Anda bisa memilih beberapa file sekaligus!",
            "🏷️ Editor Metadata" to "Tekan tombol '🏷️ Edit Titles & Categories'.",
            "✍️ Judul dan Kategori" to "Beri judul profesional untuk setiap file. Kelompokkan berdasarkan kategori.",
            "📜 Navigasi Playlist" to "Tekan '📜 Playlist' atau '📁 Topics' untuk navigasi berdasarkan kategori.",
        ),

        "reactFramework" to listOf(
            "✅ Framework yang Didukung" to "React (Vite), Next.js, Astro, Vue.js (Vite)\n\nSemua berfungsi otomatis!",
            "📦 Dua Metode Upload" to "A: ZIP kode sumber (paling mudah)\nB: Build dulu lalu ZIP output\n\n💡 A direkomendasikan.",
            "📁 Cara Membuat ZIP" to "Pilih semua file (termasuk package.json) dan ZIP.\n\n⚠️ package.json harus di root.",
            "🚀 Generate APK" to "1. Pilih 'Offline ZIP'\n2. Pilih ZIP\n3. Framework terdeteksi otomatis\n4. Isi detail\n5. Generate!",
            "🎯 Tips" to "• Buat SPA\n• Jaga backend online\n• Gambar dari 'public/' otomatis disertakan",
            "❌ Apa yang Tidak Berfungsi" to "• Server-side\n• Aplikasi yang memerlukan Node.js\n• WordPress, Shopify\n• Svelte/Angular (segera!)",
            "📥 Unduh Contoh" to "Tes dengan proyek siap pakai!",
            "📥 Contoh Next.js" to "Aplikasi Next.js multi-halaman.",
            "📥 Contoh Astro" to "Situs Astro statis cepat.",
            "📥 HTML Tunggal" to "Tes minimal (hanya index.html).",
            "📥 HTML + CSS" to "Tes dua file.",
        ),

        "cssJsInjection" to listOf(
            "Apa Itu CSS/JS Quick Injection?" to "Menambahkan CSS/JS yang sama di setiap halaman. Ideal untuk branding, menyembunyikan elemen, perbaikan layout, tombol mengambang.\n\n❌ URL spesifik atau otomasi kompleks → Gunakan Smart User Scripts.",
            "Dimana Menemukannya" to "Langkah 4 → 🎨 CSS / JS Quick Injection.\n\nDua field: Custom CSS dan Custom JavaScript.",
            "Contoh 1: Sembunyikan Banner Cookie" to "Hapus header dan banner cookie secara global:",
            "Contoh 2: Dark Mode (CSS Saja)" to "Gelapkan situs mana pun dengan filter CSS:",
            "Contoh 3: Perbaikan Zoom" to "Situs terlihat terlalu kecil atau besar? Perbaiki zoom:",
            "Contoh 4: Tombol WhatsApp (JS)" to "Tambahkan tombol WhatsApp mengambang di setiap halaman:",
            "Contoh 5: Auto-Terima Cookie (JS)" to "Klik otomatis dialog cookie:",
            "Cara Kerjanya" to "• CSS diinjeksi sebagai <style>\n• JS diinjeksi sebagai <script>\n• Di setiap halaman\n• Dilindungi dari injeksi ganda\n• Berfungsi offline\n\n⚠️ Berjalan setelah loading. Untuk sebelumnya: Smart User Scripts.",
        ),

        "smartUserScripts" to listOf(
            "Apa Itu Smart User Scripts?" to "Setiap script punya:\n  🌐 Pola URL\n  ⏱ Timing\n  ✅ On/Off\n\nSeperti Greasemonkey/Tampermonkey.\n\nQuick = sama di semua halaman\nSmart = setiap script, URL, timing terpisah",
            "Dimana Menemukannya" to "Langkah 4 → 🤖 Smart User Scripts.\n\nBuat baru dengan '+ Add'.",
            "Contoh Pola URL" to "Gunakan * sebagai wildcard:",
            "Timing Run-At" to "• document-end: setelah loading (default)\n• document-start ⚡: sebelum render\n• document-idle ⏱: setelah 1.5 detik",
            "Contoh 1: Auto-Login" to "Match: https://myapp.com/login",
            "Contoh 2: Sembunyikan Paywall" to "Match: https://news.site.com/article/*",
            "Contoh 3: Konten Dinamis" to "Hapus elemen yang dimuat terlambat dengan MutationObserver:",
            "Contoh 4: Dark Mode (document-start)" to "Injeksi CSS sebelum render — tanpa flash putih:",
            "Contoh 5: Analytics Kustom" to "Kirim event setelah halaman dimuat:",
            "Keamanan dan Batasan" to "⚡ document-start menghapus header CSP. Hanya di situs terpercaya.\n\n✅ Dilindungi dari eksekusi ganda\n✅ Berfungsi offline",
        ),

        "mediaNotification" to listOf(
            "Apa Itu Media Notification Bridge?" to "Saat situs memutar musik, Android tidak tahu. Bridge ini memberitahu:\n• Lagu apa (judul, artis, cover)\n• Sedang bermain atau dijeda\n\nAndroid menampilkan notifikasi media.",
            "Aktifkan di Generator" to "Aktifkan '🎵 Media Notification' di Langkah 4.",
            "Langkah 1 — Beritahu Apa yang Diputar" to "Panggil via JS saat track baru dimulai.",
            "Langkah 2 — Status Play/Pause" to "Panggil saat pemutaran berubah.",
            "Langkah 3 — Dengarkan Tekan Tombol" to "Pengguna bisa menekan Play/Pause/Next/Prev di notifikasi. Definisikan callback.",
            "Langkah 4 — Bersihkan Notifikasi" to "Panggil saat pemutaran berhenti.",
            "Mengapa Play/Pause Otomatis, tapi Next/Prev Manual" to "Aplikasi mendeteksi <video>/<audio> secara otomatis.\n\nUntuk Next/Prev, diperlukan MediaSession API atau window.DorleTecOnMediaAction.",
            "Contoh Lengkap" to "Contoh menghubungkan audio HTML5 ke notifikasi Android:",
            "Tampilan Notifikasi" to "Kontrol media di panel notifikasi dan layar kunci.\n\nBluetooth dan Android Auto juga berfungsi.",
            "Persyaratan" to "✅ 'Foreground Service' harus aktif\n✅ Gambar cover URL HTTPS\n\n⚠️ Selalu panggil setPlaybackState()\n⚠️ window.DorleTec hanya di aplikasi",
            "Keamanan Browser" to "window.DorleTec tidak ada di browser. Gunakan wrapper:",
        ),

        "nativeFolderAccess" to listOf(
            "Apa yang Dilakukan Fitur Ini" to "Akses terkontrol ke satu folder Android yang dipilih pengguna via SAF. Untuk aplikasi offline, editor.\n\nTidak memberi akses ke seluruh penyimpanan.",
            "Aktifkan di Generator" to "Aktifkan 'Native Folder Access (SAF)' di Langkah 4.\n\n⚠️ Android 11+: Izin 'All Files Access' diperlukan.",
            "Pemeriksaan Browser" to "Selalu periksa bahwa Android bridge tersedia:",
            "Minta Akses Folder" to "Panggil requestAccess(). Pemilih folder Android terbuka.",
            "Operasi File Dasar" to "List folder, buat direktori, baca/tulis teks.",
            "Rename dan Hapus" to "Rename hanya mengubah nama. Delete mendukung rekursif juga.",
            "Penggunaan yang Baik" to "✅ Catatan offline\n✅ Alat CSV/JSON\n✅ Backup lokal\n✅ Editor HTML\n✅ Ekspor laporan",
            "Batasan" to "⚠️ Hanya Android\n⚠️ Fokus pada file teks\n⚠️ Hanya folder yang dipilih\n⚠️ Panggil setelah halaman dimuat",
            "Contoh Lengkap" to "Hubungkan folder, buat direktori, tulis JSON, list:",
        ),

        "iconSplash" to listOf(

            "Ikon Aplikasi — Ukuran" to "Resize otomatis.\n\n✅ 512 × 512 px PNG\n✅ Persegi (1:1)\n\n⚠️ Non-persegi akan di-crop tengah.",

            "Ikon — Apa yang Dihasilkan" to "Membuat ikon untuk semua kepadatan Android:\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 tetap tajam di mana-mana.",

            "Splash — Ukuran" to "Mengisi seluruh layar.\n\n✅ 1080 × 1920 px PNG\n✅ Potret 9:16\n\n⚠️ Rasio salah akan tampak terdistorsi.",

            "Splash — Tips Desain" to "• Logo di tengah (~600×600 px)\n• Jaga tepi sederhana\n• Jangan taruh teks penting di atas/bawah",

            "Tanpa Splash — Hanya Warna" to "Tanpa gambar:\n\n• Background warna yang dipilih\n• Ikon di tengah\n• Nama aplikasi di bawah",

            "Checklist Sebelum Generate" to "☑️ Ikon persegi\n☑️ Minimal 512 × 512\n☑️ PNG\n☑️ Splash 1080 × 1920\n☑️ Logo di tengah"
        ),

        "playStoreVerification" to listOf(
            "Apa Itu Verifikasi Play Store?" to "Sistem Google Play yang membuktikan APK milik Anda — tanpa PC.",
            "Buka Alat" to "Di generator:\n\n1. Menu ☰\n2. '🛡️ Play Store Verification'\n\nTidak perlu PC atau Android Studio.",
            "Langkah 1 — Pilih APK" to "Tekan 'Pick APK File'.\n\n✅ APK yang sama yang dikirim ke Google Play.\n⚠️ Dibuat oleh aplikasi ini.",
            "Langkah 2 — Tempel Token" to "Tempel token dari Google persis seperti adanya.",
            "Langkah 3 — Generate APK Terverifikasi" to "1. Membaca APK asli\n2. Menginjeksi token\n3. Menandatangani ulang\n4. Menyimpan di Downloads",
            "Langkah 4 — Bagikan" to "Kirim dengan 'Share APK'.",
            "Apa yang Ditambahkan ke APK" to "File properties di path Google:",
            "Kunci Penandatanganan" to "Ditandatangani ulang dengan kunci deterministik yang sama.\n\n✅ Signature cocok\n✅ Tidak perlu Keystore\n\n⚠️ Hanya untuk APK yang dibuat oleh aplikasi ini.",
            "FAQ" to "T: Aplikasi rusak? J: Tidak.\nT: Update Play Store? J: Tidak.\nT: Beberapa APK? J: Ya.\nT: Token kedaluwarsa? J: Minta yang baru.",
        ),

        "iap" to listOf(
            "Buat Produk Terkelola" to "Di Play Console:\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• Atur Product ID, nama, harga\n• 'Activate'",
            "Dapatkan Kunci Lisensi" to "Di Play Console, 'Monetization setup' > Salin RSA public key.\n\n⚠️ Harus ditempel di generator.",
            "Setup di Generator" to "1. Aktifkan 'Remove Ads (IAP)'\n2. Masukkan Product ID yang sama\n3. Tempel Base64 Key\n4. Generate APK/AAB",
            "Setup Tester" to "Play Console → 'License testing' → Tambahkan Gmail Anda.",
            "Tes di Track Internal" to "Pembelian hanya berfungsi saat diinstal dari Play Store:\n1. Unggah AAB ke Internal Testing\n2. Bagikan link tes\n3. Unduh dari Play Store\n4. Tes 'Remove Ads'!",
        ),

        "webApisBridge" to listOf(
            "Apa Itu Web API Bridges?" to "Android WebView tidak mendukung banyak Web API modern. Aplikasi Anda otomatis menyediakan polyfill:\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to "Notification.requestPermission() dan new Notification() menampilkan notifikasi Android asli.",
            "Web Share API" to "navigator.share() membuka sheet berbagi native Android.",
            "Clipboard API" to "navigator.clipboard.writeText() dan readText() terhubung ke clipboard Android.",
            "window.close() dan target=\"_blank\"" to "• window.close() menutup Activity\n• target=\"_blank\" dibuka di WebView",
            "Pencocokan Domain" to "google.com dan www.google.com dianggap sama. Hanya domain berbeda yang dibuka di Chrome.",
        ),
    )
}
