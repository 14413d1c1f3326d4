/*
 * Holds Turkish text for the in-app guides as one read-only lookup table, built once when the
 * object is first accessed and never changed. Each guide is found by a camelCase string key. The
 * key leads to an ordered list of pairs, where the first element is a step title and the second is
 * its description. Descriptions carry their own line breaks, bullets and emoji, so they are
 * already formatted for display. The position of a pair within its list is its only link to a step
 * number.
 */
package com.dorletec.generator.ui

/**
 * Turkish translations for guide step titles and descriptions.
 */
object GuideStepsTr {

    /**
     * There are 27 distinct keys, so no entry is silently replaced by a later duplicate in mapOf.
     * Iterating the map yields the guides in the order written, and a key that is absent gives
     * null from get. Keep the lists in step order, because some descriptions refer to sibling
     * steps by their 1-based position. For example, the seventh "oneSignal" step says to use the
     * file from "Adım 4", which is index 3 (the google-services.json download), and warns against
     * uploading the file from "Adım 5", which is index 4 (the service account key). Titles such as
     * "En İyi Uygulamalar" repeat across guides, so a title identifies a step only within its own
     * list.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        // ── OneSignal ──
        "oneSignal" to listOf(
            "OneSignal Hesabı Oluşturun" to "Push bildirimleri için ücretsiz OneSignal hesabı oluşturun. OneSignal sınırsız push bildirimi ücretsiz sunar.",
            "Yeni Uygulama Oluşturun" to "OneSignal panelinde:\n• 'New App/Website' tıklayın\n• Uygulama adını girin\n• 'Google Android (FCM)' platformunu seçin\n• 'Next' tıklayın",
            "Firebase Projesi Oluşturun" to "OneSignal bir Firebase projesi gerektirir. Firebase Console'a gidin ve yeni proje oluşturun veya mevcut birini kullanın.",
            "Firebase'e Android Uygulaması Ekleyin" to "Firebase projenizde:\n• 'Add App' tıklayın ve Android seçin\n• Paket adınızı girin (jeneratördekiyle tam eşleşmeli)\n• 'google-services.json' indirin\n• ⚠️ Önemli: Bu dosya daha sonra Web2APK Generator'a yüklenecek",
            "Firebase Hizmet Hesabı Anahtarı Oluşturun" to "OneSignal'ın bildirim göndermek için Firebase hizmet hesabı JSON'una ihtiyacı var.\n\nFirebase Console'da:\n• Project Settings > Service accounts'a gidin\n• 'Generate new private key' tıklayın\n• JSON dosyasını indirin\n\n⚠️ Uyarı: Bu dosya yalnızca OneSignal Dashboard içindir. Web2APK Generator'a yüklemeyin.",
            "OneSignal'ı Hizmet Hesabıyla Yapılandırın" to "OneSignal kurulumunda:\n• 'Upload Service Account File' seçin\n• Firebase JSON'unu yükleyin\n• 'Save & Continue' tıklayın\n• OneSignal App ID'nizi kopyalayın",
            "Web2APK Generator'da Kurulum" to "Jeneratör uygulamasında:\n1. Adım 3'te 'OneSignal' etkinleştirin\n2. 'Upload google-services.json' tıklayın\n3. Adım 4'teki 'google-services.json' dosyasını seçin\n⚠️ Adım 5'teki hizmet hesabı anahtar dosyasını yüklemeyin!\n4. OneSignal App ID'nizi yapıştırın\n5. APK oluşturun",
            "Push Bildirimlerini Test Edin" to "Oluşturulan APK'yı yükledikten sonra:\n• Cihazda uygulamayı açın\n• OneSignal paneline gidin\n• 'Messages' > 'New Push' gidin\n• Test bildirimi oluşturup gönderin\n• Birkaç saniye içinde ulaşmalı",
            "Önemli Notlar" to "⚠️ Paket adı: Firebase'deki paket adı uygulamanızla tam eşleşmeli\n\n⚠️ Dosya yükleme: OneSignal kullanırken her zaman google-services.json yükleyin\n\n⚠️ İlk açılış: Kullanıcılar bildirim almak için uygulamayı en az bir kez açmalı\n\n✅ Her zaman ücretsiz: OneSignal %100 ücretsiz"
        ),

        // ── AdMob ──
        "adMob" to listOf(
            "AdMob Hesabı Oluşturun" to "Google AdMob hesabı oluşturun. Google hesabı gerekli. AdMob, Google'ın mobil reklam platformudur.",
            "Uygulamanızı Ekleyin" to "AdMob panelinde:\n• 'Apps' > 'Add App'\n• 'No' seçin (mağazada yayınlandı mı?)\n• Uygulama adını girin\n• 'Android' seçin\n• 'Add' tıklayın",
            "App ID Alın" to "Uygulama oluşturulduktan sonra:\n• Gösterilen App ID'yi kopyalayın (format: ca-app-pub-XXXX~XXXX)\n• Bu Ad Unit ID'den farklıdır\n• AndroidManifest.xml'de kullanılacak",
            "Reklam Birimi Oluşturun (Banner)" to "AdMob uygulamanızda:\n• 'Ad units' sekmesi\n• 'Add ad unit' → 'Banner'\n• İsim verin\n• 'Create ad unit'\n• Ad Unit ID'yi kopyalayın",
            "Web2APK Generator'da Kurulum" to "Jeneratör uygulamasında:\n1. Adım 3'te 'Ads' etkinleştirin\n2. Konum seçin (üst veya alt)\n3. Banner Ad Unit ID'yi yapıştırın\n4. APK oluşturun",
            "Reklamları Test Edin" to "Geliştirmede Google'ın test ID'lerini kullanın:\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\nBu test ID'leri gelir veya politika ihlali olmadan gerçekçi reklamlar gösterir.",
            "Geçiş Reklamları" to "Tüm arayüzü kaplayan tam ekran reklamlar.\n\n📺 Nasıl etkinleştirilir:\n1. Adım 3'te 'Enable Interstitial Ad' etkinleştirin\n2. Ad Unit ID girin\n3. Tetikleme modunu seçin:\n\n🔄 Gezinme sonrası (varsayılan):\nHer N sayfada görünür.\n\n📱 Uygulama açılışında:\nSplash'ten sonra bir kez görünür.\n\n⚠️ Interstitial veya Rewarded — ikisi birden değil.",
            "Ödüllü Reklamlar" to "Kullanıcının ödül için izlediği tam ekran videolar. Daha yüksek gelir.\n\n🎁 Nasıl etkinleştirilir:\n1. 'Enable Rewarded Ad' etkinleştirin\n2. Ad Unit ID girin\n3. Tetikleme modunu seçin\n\n💡 Action Count: Reklamlar arası gezinme. Önerilen: 3-5.\n\n⚠️ Google politikası: ödüllü reklamlar kullanıcının onayını gerektirir. 'After Navigations' ve 'App Open' modlarında uygulamanız önce 'Reklam izlensin mi?' sorusunu 'Hayır, teşekkürler' düğmesiyle gösterir; reklam yalnızca onay verilirse oynatılır. Otomatik reklam olmadan 'reklam izle, kazan' düğmesi için On Demand seçin.",
            "Onay ve Gizlilik Politikası (Zorunlu)" to "⚠️ AdMob, AEA, İngiltere, İsviçre ve ABD eyaletleri kullanıcıları için onay gerektirir.\n\nBu Google UMP ile otomatik yönetilir.\n\nYapmanız gerekenler:\n1. AdMob → Privacy & messaging → Avrupa düzenleme mesajı oluşturun\n2. ABD düzenleme mesajı oluşturun\n3. Gizlilik politikası URL'si belirleyin\n4. Politikada AdMob'dan bahsedin",
            "Reklam İnceleme Süreci" to "Uygulama yayınlandıktan sonra:\n• AdMob inceler (24-48 saat)\n• Önce test reklamları görünür\n• Onaydan sonra gerçek reklamlar başlar",
            "Ödemeleri Etkinleştirin" to "Reklam geliri almak için:\n• AdMob'da 'Payments' gidin\n• Ödeme yöntemi ekleyin\n• Adresi doğrulayın\n• Vergi bilgilerini ayarlayın\n• 100$'da aylık ödeme",
            "En İyi Uygulamalar" to "✅ Alt banner daha az rahatsız edici\n\n✅ Interstitial/Rewarded: birini seçin\n\n✅ Action Count: 4-5 ile başlayın\n\n✅ Her zaman test ID'leriyle test edin\n\n⚠️ Kendi reklamlarınıza tıklamayın\n\n💡 Banner + Interstitial/Rewarded birleştirin",
            "Sorun Giderme" to "Yaygın sorunlar:\n\n• Reklamlar görünmüyor: Ad Unit ID kontrol edin (App ID değil)\n• Test çalışıyor, canlı çalışmıyor: AdMob incelemesini bekleyin\n• İstek başarısız: İnternet ve hesabı kontrol edin"
        ),

        // ── app-ads.txt ──
        "appAdsTxt" to listOf(
            "app-ads.txt Neden Gerekli" to "Google AdMob artık reklam içeren tüm uygulamalar için app-ads.txt doğrulaması gerektiriyor.\n\n❌ Olmadan: Reklamlar düzgün görünmeyebilir\n❌ Gelir kaybı\n\n✅ İle: Daha iyi doldurma oranı ve CPM",
            "Publisher ID Alın" to "Publisher ID'niz AdMob App ID'nizin ilk kısmıdır:\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "Geliştirici Web Sitesi" to "app-ads.txt barındırmak için bir URL gerekli. Herhangi bir genel HTTPS sitesi.",
            "Jeneratörde app-ads.txt Oluşturun" to "Jeneratörde (Adım 3 — AdMob Bölümü):\n\n1. Publisher ID girin\n2. Web sitesi URL'si girin\n3. 'Generate app-ads.txt' tıklayın",
            "Web Sitenize Yükleyin" to "app-ads.txt'yi kök dizine yükleyin:\n\n• https://yourdomain.com/app-ads.txt adresinde erişilebilir olmalı\n• Alt klasörde değil\n• Düz metin\n• Herkese açık",
            "Dosya Formatı" to "Dosyanız bu tam formatta olmalı:",
            "AdMob'da Doğrulayın" to "Yüklemeden sonra:\n\n1. AdMob paneli\n2. Settings > Account Information\n3. 'app-ads.txt' durumunu kontrol edin\n4. Doğrulama 24-48 saat sürebilir",
            "Dosyayı Test Edin" to "Tarayıcıda https://yourdomain.com/app-ads.txt açın ve kontrol edin.",
            "Yaygın Sorunlar" to "❌ 404: Kök dizine yükleyin\n❌ Yanlış format: Tam formatı kullanın\n❌ Yanlış Publisher ID: Tekrar kontrol edin\n\n✅ Birden fazla ID: her biri yeni satırda",
            "GitHub Pages Örneği" to "Web siteniz yoksa GitHub Pages (ücretsiz) kullanın:\n\n1. Depo oluşturun: username.github.io\n2. app-ads.txt'yi köke yükleyin\n3. GitHub Pages'i etkinleştirin"
        ),

        // ── Tawk.to ──
        "tawk" to listOf(
            "Tawk.to Hesabı Oluşturun" to "Ücretsiz Tawk.to hesabı oluşturun. Sınırsız sohbet ve temsilci.",
            "Özellik Oluşturun" to "Giriş yaptıktan sonra:\n• 'Add Property'\n• Ad ve URL girin\n• 'Create Property'",
            "Widget Kodunu Alın" to "Administration > Chat Widget > 'Get Widget Code' > Tam JavaScript'i kopyalayın.",
            "Jeneratörde Kurulum" to "Adım 3'te 'Live Chat' etkinleştirin ve JavaScript'i yapıştırın.\n\n⚠️ Premium özellik.",
            "Canlı Sohbeti Test Edin" to "Uygulama yüklendikten sonra:\n• Yan menüde sohbet simgesini kontrol edin\n• Açmak için dokunun\n• Tawk.to'da 'Conversations' kontrol edin\n\n💡 Telefonunuza Tawk.to uygulamasını kurun.",
            "Widget'ı Özelleştirin" to "Administration > Chat Widget:\n• Marka rengi\n• Çevrimiçi/çevrimdışı zamanları\n• Ön sohbet formu\n• Otomatik karşılama\n\n✅ Hepsi ücretsiz"
        ),

        // ── Promotional Tools ──
        "promotionalTools" to listOf(
            "Uygulama Tanıtım Yapıcı" to "Telefon mockup'ları, metin, efektler ve müzikle tanıtım videoları oluşturun.\n\n🎬 10 müzik stili, 11 efekt, birden fazla en-boy oranı.",
            "Telefon Mockup Jeneratörü" to "Ekran görüntülerini gerçekçi çerçevelere yerleştirin. Play Store listeleri için.",
            "Öne Çıkan Banner Oluşturucu" to "Play Store grafikleri (1024×500) oluşturun.",
            "Dosya Erişimi" to "Tüm dosyalar genel klasörlere kaydedilir. Paylaşın veya Play Console'a yükleyin.",
            "Daha İyi Sonuçlar İçin İpuçları" to "✅ Yüksek kaliteli ekran görüntüleri\n✅ 15-30 saniyelik videolar\n✅ Uygun müzik stili\n💡 A/B testi yapın"
        ),

        // ── Immersive Kiosk ──
        "immersiveKiosk" to listOf(
            "Sürükleyici Kiosk Modu Nedir?" to "Gezinme çubuğunu ve durum çubuğunu kalıcı olarak gizler. Uygulama tüm ekranı kaplar.\n\nİdeal:\n• Kiosk / POS\n• Oyun uygulamaları\n• Dijital tabela\n• Restoran tabletleri",
            "Jeneratörde Etkinleştirin" to "Adım 2'de 'Immersive Kiosk Mode' etkinleştirin.",
            "Kullanıcı Nasıl Çıkar" to "Ekran kenarından kaydırın. Çubuklar kısa süre görünür.\n\n💡 Tam kilitleme: Pull-to-Refresh kapatın ve Bağlantıları 'Internal' tutun.",
            "En İyi Uygulamalar" to "✅ Kiosk'a kurmadan önce iyice test edin\n✅ Yönlendirmeyi kilitleyin\n⚠️ Normal uygulamalar için değil"
        ),

        // ── Picture-in-Picture ──
        "pip" to listOf(
            "Picture-in-Picture Nedir?" to "PiP, kullanıcı Home'a bastığında uygulamanızı küçük kayan pencerede gösterir.\n\nVideo akışı, spor, görüntülü arama için ideal.",
            "Jeneratörde Etkinleştirin" to "Adım 2'de 'Picture-in-Picture (PiP)' etkinleştirin.\n\nAndroid 8.0+ gerekli.",
            "Nasıl Çalışır" to "1. Kullanıcı video izler\n2. Home'a basar\n3. Uygulama küçük pencere olur\n4. Diğer uygulamaları kullanabilir\n5. Pencereye dokunun = tam ekrana dön",
            "Web Sitesi Optimizasyonu (İsteğe Bağlı)" to "Siteniz PiP modunu algılayabilir.",
            "Sınırlamalar" to "⚠️ Yalnızca Android 8.0+\n\n✅ Video ve video dışı ile çalışır\n\n✅ Web sitesi değişikliği gerekmez"
        ),

        // ── Background Audio ──
        "backgroundAudio" to listOf(
            "Arka Plan Ses Nedir?" to "Uygulama arka planda veya ekran kapalıyken ses çalmaya devam eder.\n\nMüzik akışı, podcast, radyo için.",
            "Jeneratörde Etkinleştirin" to "Adım 2'de 'Background Audio Playback' etkinleştirin.",
            "Nasıl Çalışır" to "Normalde WebView arka planda medyayı duraklatır. Bu özellikle:\n\n• WebView duraklatılmaz\n• Ses çalmaya devam eder\n\n💡 Video siteleri için PiP ile birleştirin.",
            "Pil" to "⚠️ Daha yüksek pil tüketimi.\n✅ Yalnızca gerektiğinde etkinleştirin.",
            "Web Sitesi Uygulamaları" to "✅ HTML5 <audio>/<video> kullanın\n✅ Oynat/duraklat kontrolleri koyun\n✅ 'visibilitychange' doğru işleyin"
        ),

        // ── Deep Linking ──
        "deepLinking" to listOf(
            "Deep Linking Nedir?" to "Uygulama harici kaynaklardan (tarayıcı, SMS, e-posta, sosyal medya) doğrudan bir sayfaya açılır.\n\nİki tür:\n1. 🌐 Evrensel bağlantılar\n2. ⚡ Özel şema",
            "Özel Şema URL'leri Nasıl Çalışır" to "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ Şema uygulama adından oluşturulur.",
            "Evrensel Uygulama Bağlantıları" to "Uygulama otomatik olarak alan adınız için kaydolur.",
            "ADB ile Test Edin" to "USB ile bağlayın ve PC'den test edin.",
            "Push Bildirimlerinde Deep Link'ler" to "OneSignal'da 'Launch URL'ye deep link yapıştırın.\n\nİkisi de çalışır:\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "Sıcak Başlatma" to "Uygulama zaten çalışıyorsa Android yeniden başlatmadan bağlantıyı gönderir.\n\n✅ Otomatik yönetilir."
        ),

        // ── Full-Screen Video ──
        "fullscreenVideo" to listOf(
            "Yerleşik Tam Ekran Video" to "Uygulamanız yerel tam ekran video desteği sunar.\n\n• Sürükleyici tam ekran\n• Otomatik yatay\n• Tüm çubuklar gizli\n\nOtomatik çalışır!",
            "Desteklenen Video Kaynakları" to "✅ HTML5 <video>\n✅ YouTube yerleştirmeleri\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "Video En İyi Uygulamaları" to "Uygulamada daha iyi video deneyimi için:",
            "PiP ile Birleştirin" to "Tam ekran + PiP = YouTube benzeri deneyim!"
        ),

        // ── Chromecast ──
        "chromecast" to listOf(
            "Chromecast Desteği Nedir?" to "Kullanıcılar video/sesi TV'ye yayınlayabilir. Uygulama JavaScript köprüsü sağlar.",
            "Nasıl Çalışır" to "Uygulama window.DorleTec köprüsünü enjekte eder. Siteniz bunu çağırır.\n\n1. Kullanıcı 'Cast'a basar\n2. JS castMedia(url) çağırır\n3. Android cihaz seçiciyi gösterir",
            "Yayın Butonu Ekleyin" to "Siteye JS köprüsünü çağıran buton ekleyin:",
            "Desteklenen Medya" to "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM ek kurulum gerektirir\n⚠️ HTML sayfaları yayınlanamaz",
            "Uygulama Ortamını Algılayın" to "if (window.DorleTec) ile kontrol edin:",
            "Tarayıcı Yedek" to "Tarayıcıda window.DorleTec yoktur. Her zaman kontrol edin."
        ),

        // ── Abandoned Cart ──
        "abandonedCart" to listOf(
            "Terk Edilmiş Sepet Deep Link'leri Nedir?" to "Kullanıcı sepete ekleyip satın almaz → Sepet sayfasına yönlendiren push gönderin.\n\n📈 %10-30 sepet kurtarma\n💰 Doğrudan gelir kurtarma",
            "Ön Koşullar" to "1. ✅ OneSignal etkin\n2. ✅ Benzersiz sepet URL'leri\n3. ✅ Sunucu tarafı sepet takibi",
            "Yöntem 1: Basit URL Push" to "En kolay — sepet URL'si ile push gönderin!",
            "Yöntem 2: JSON Push (Gelişmiş)" to "Daha fazla kontrol için JSON verisi gönderin.",
            "Sitede JSON İşleyin" to "Uygulama bildirimden açıldığında URL parametrelerini okuyabilirsiniz.",
            "Webhook'larla Otomasyon" to "Tamamen otomatik:\n\n1. Kullanıcı sepeti terk eder\n2. Sunucu 1 saat sonra algılar\n3. OneSignal API çağrısı\n4. Kullanıcı dokunur → sepet sayfası",
            "En İyi Uygulamalar" to "✅ İlk hatırlatma: 1 saat sonra\n✅ İkinci: 24 saat sonra indirimle\n✅ %5-15 indirim\n⚠️ Maksimum 2-3 hatırlatma",
            "Başarı Takibi" to "📊 OneSignal'da TO kontrol edin\n📊 Sitede dönüşümleri takip edin\n💡 A/B testi yapın"
        ),

        // ── Offline Website ──
        "offlineWebsite" to listOf(
            "Dosyaları Hazırlayın" to "HTML, CSS, JS ve görselleri bir klasöre koyun. Ana dosya 'index.html' olmalı.\n\n• Göreceli yollar kullanın\n• Büyük-küçük harf duyarlı adlar",
            "ZIP Oluşturun" to ".zip olarak sıkıştırın.\n\n✅ Her iki format da çalışır (kökte dosyalar veya bir üst klasör).",
            "Hızlı Test" to "1. test_site klasörü oluşturun\n2. index.html ekleyin\n3. ZIP'leyin\n4. Offline ZIP modunda kullanın",
            "Çevrimdışı Modu Seçin" to "Adım 1'de 'Offline ZIP' seçin.",
            "APK Oluşturun" to "Kalan adımları tamamlayın ve 'Generate APK' basın!",
            "Sorun Giderme" to "❌ Beyaz ekran? Tarayıcıda index.html açın.\n❌ CSS/JS bozuk? Göreceli yolları kontrol edin."
        ),

        // ── PDF Documents ──
        "documentApk" to listOf(
            "Belgeleri Hazırlayın" to "Tüm PDF dosyalarını toplayın.",
            "Belge Modunu Seçin" to "Adım 1'de 'PDF Library' seçin.",
            "Uygulamayı Özelleştirin" to "Ad, renkler ve simge ayarlayın.",
            "Uygulama Özellikleri" to "✅ Yerleşik kütüphane\n✅ Arama\n✅ Profesyonel PDF okuyucu\n✅ Tamamen çevrimdışı",
            "En İyi Uygulamalar" to "• PDF boyutunu optimize edin\n• Temiz adlar kullanın\n• 100 MB altında tutun"
        ),

        // ── Photo Story ──
        "photoStory" to listOf(
            "Görselleri Hazırlayın" to "Yüksek kaliteli JPG/PNG toplayın.",
            "'Photo Story' Modunu Seçin" to "Ana ekranda 'Photo Story to APK' seçin.",
            "Görselleri Seçin" to "Birden fazla dosya aynı anda seçin.",
            "Kaydırma Yönünü Ayarlayın" to "Yatay veya dikey seçin.",
            "APK/AAB Oluşturun" to "Detayları doldurun ve oluşturun."
        ),

        // ── Audio to APK ──
        "audioToApk" to listOf(
            "Ses Dosyalarını Hazırlayın" to "MP3, WAV, M4A dosyalarını toplayın.",
            "'Audio to APK' Modunu Seçin" to "Ana ekranda 'Audio to APK' seçin.",
            "Parçaları İçe Aktarın" to "Birden fazla ses dosyası seçin.",
            "Oynatma Ayarları" to "AutoPlay ve Resume Playback etkinleştirin.",
            "Müzik Uygulaması Oluşturun" to "Simge, renk, ad ayarlayın ve oluşturun!"
        ),

        // ── Video to APK ──
        "videoToApk" to listOf(
            "Videoları Hazırlayın" to "MP4, MKV, WebM dosyalarını hazırlayın.",
            "'Video to APK' Modunu Seçin" to "'Video to APK' seçin.",
            "Videoları Ekleyin" to "Video dosyalarını seçin. Çevrimdışı oynatma.",
            "Oynatıcı Ayarları" to "AutoPlay ve Resume Playback etkinleştirin. Dikey reels formatı.",
            "Sonlandırın" to "Detayları doldurun ve oluşturun."
        ),

        // ── Multimedia Metadata ──
        "multimediaMetadata" to listOf(
            "🎬 Modu Seçin" to "Audio veya Video Converter seçin.",
            "📂 Medya Dosyalarını Seçin" to "Birden fazla dosya aynı anda seçebilirsiniz!",
            "🏷️ Metadata Editörü" to "'🏷️ Edit Titles & Categories' butonuna basın.",
            "✍️ Başlıklar ve Kategoriler" to "Her dosyaya profesyonel başlık verin. Kategoriye göre gruplayın.",
            "📜 Oynatma Listesi Gezintisi" to "'📜 Playlist' veya '📁 Topics' basarak kategoriye göre gezinin."
        ),

        // ── React & Framework Support ──
        "reactFramework" to listOf(
            "✅ Desteklenen Framework'ler" to "React (Vite), Next.js, Astro, Vue.js (Vite)\n\nHepsi otomatik çalışır!",
            "📦 İki Yükleme Yöntemi" to "A: Kaynak kodu ZIP'leyin (en kolay)\nB: Önce derleyin sonra çıktıyı ZIP'leyin\n\n💡 A önerilir.",
            "📁 ZIP Nasıl Oluşturulur" to "Tüm dosyaları seçin (package.json dahil) ve ZIP'leyin.\n\n⚠️ package.json kökte olmalı.",
            "🚀 APK Oluşturun" to "1. 'Offline ZIP' seçin\n2. ZIP'i seçin\n3. Framework otomatik algılanır\n4. Detayları doldurun\n5. Oluşturun!",
            "🎯 İpuçları" to "• SPA yapın\n• Backend'i çevrimiçi tutun\n• 'public/' görselleri otomatik dahil",
            "❌ Ne Çalışmaz" to "• Sunucu tarafı\n• Node.js gerektiren uygulamalar\n• WordPress, Shopify\n• Svelte/Angular (yakında!)",
            "📥 Örnekleri İndirin" to "Hazır projelerle test edin!",
            "📥 Next.js Örneği" to "Çok sayfalı Next.js uygulaması.",
            "📥 Astro Örneği" to "Hızlı statik Astro sitesi.",
            "📥 Tek HTML" to "Minimal test (sadece index.html).",
            "📥 HTML + CSS" to "İki dosyalı test."
        ),

        // ── CSS/JS Quick Injection ──
        "cssJsInjection" to listOf(
            "CSS/JS Hızlı Enjeksiyon Nedir?" to "Her sayfaya aynı CSS/JS ekler. Markalama, öğe gizleme, düzen düzeltme, yüzen butonlar için ideal.\n\n❌ Belirli URL veya karmaşık otomasyon → Smart User Scripts kullanın.",
            "Nerede Bulunur" to "Adım 4 → 🎨 CSS / JS Quick Injection.\n\nİki alan: Custom CSS ve Custom JavaScript.",
            "Örnek 1: Çerez Banner'ını Gizle" to "Header ve çerez banner'ını global olarak kaldırın:",
            "Örnek 2: Karanlık Mod (Sadece CSS)" to "CSS filtresiyle herhangi bir siteyi karartın:",
            "Örnek 3: Yakınlaştırma Düzeltme" to "Site çok küçük veya büyük mü görünüyor? Yakınlaştırmayı düzeltin:",
            "Örnek 4: WhatsApp Butonu (JS)" to "Her sayfaya yüzen WhatsApp butonu ekleyin:",
            "Örnek 5: Çerezleri Otomatik Kabul (JS)" to "Çerez diyaloğunu otomatik tıklayın:",
            "Nasıl Çalışır" to "• CSS <style> olarak enjekte edilir\n• JS <script> olarak enjekte edilir\n• Her sayfada\n• Çift enjeksiyondan korunur\n• Çevrimdışı da çalışır\n\n⚠️ Yüklemeden sonra çalışır. Önce için Smart User Scripts."
        ),

        // ── Smart User Scripts ──
        "smartUserScripts" to listOf(
            "Smart User Scripts Nedir?" to "Her scriptin kendi:\n  🌐 URL deseni\n  ⏱ Zamanlama\n  ✅ Açık/Kapalı\n\nGreasemonkey/Tampermonkey gibi.\n\nQuick = tüm sayfalarda aynı\nSmart = her script, URL, zamanlama ayrı",
            "Nerede Bulunur" to "Adım 4 → 🤖 Smart User Scripts.\n\n'+ Add' ile yeni oluşturun.",
            "URL Desen Örnekleri" to "* joker karakter olarak kullanın:",
            "Run-At Zamanlaması" to "• document-end: yüklemeden sonra (varsayılan)\n• document-start ⚡: renderdan önce\n• document-idle ⏱: 1.5s sonra",
            "Örnek 1: Otomatik Giriş" to "Match: https://myapp.com/login",
            "Örnek 2: Paywall Gizle" to "Match: https://news.site.com/article/*",
            "Örnek 3: Dinamik İçerik" to "MutationObserver ile geç yüklenen öğeleri kaldırın:",
            "Örnek 4: Karanlık Mod (document-start)" to "Renderdan önce CSS enjekte edin — beyaz flaş yok:",
            "Örnek 5: Özel Analytics" to "Sayfa yüklendikten sonra olayları gönderin:",
            "Güvenlik ve Sınırlamalar" to "⚡ document-start CSP başlıklarını kaldırır. Yalnızca güvenilir sitelerde.\n\n✅ Çift çalıştırmadan korunur\n✅ Çevrimdışı çalışır"
        ),

        // ── Media Notification Bridge ──
        "mediaNotification" to listOf(
            "Media Notification Bridge Nedir?" to "Site müzik çaldığında Android bilmez. Bu Bridge bildirir:\n• Hangi şarkı (başlık, sanatçı, kapak)\n• Çalıyor mu duraklatıldı mı\n\nAndroid medya bildirimi gösterir.",
            "Jeneratörde Etkinleştirin" to "Adım 4'te '🎵 Media Notification' etkinleştirin.",
            "Adım 1 — Ne Çaldığını Bildirin" to "Yeni parça başladığında JS ile çağırın.",
            "Adım 2 — Oynat/Duraklat Durumu" to "Oynatma değiştiğinde çağırın.",
            "Adım 3 — Buton Basımlarını Dinleyin" to "Kullanıcı bildirimde Oynat/Duraklat/İleri/Geri basabilir. Callback tanımlayın.",
            "Adım 4 — Bildirimi Temizleyin" to "Oynatma durduğunda çağırın.",
            "Neden Oynat/Duraklat Otomatik, İleri/Geri Manuel" to "Uygulama <video>/<audio> otomatik algılar.\n\nİleri/Geri için MediaSession API veya window.DorleTecOnMediaAction gerekli.",
            "Tam Örnek" to "HTML5 ses ile Android bildirimini bağlama örneği:",
            "Bildirim Nasıl Görünür" to "Bildirim çubuğunda ve kilit ekranında medya kontrolleri.\n\nBluetooth ve Android Auto da çalışır.",
            "Gereksinimler" to "✅ 'Foreground Service' etkin olmalı\n✅ Kapak görseli HTTPS URL\n\n⚠️ Her zaman setPlaybackState() çağırın\n⚠️ window.DorleTec yalnızca uygulamada",
            "Tarayıcı Güvenliği" to "Tarayıcıda window.DorleTec yoktur. Wrapper kullanın:"
        ),

        // ── Native Folder Access ──
        "nativeFolderAccess" to listOf(
            "Bu Özellik Ne Yapar" to "SAF ile kullanıcının seçtiği bir Android klasörüne kontrollü erişim. Çevrimdışı uygulamalar, editörler için.\n\nTüm depolamaya erişim vermez.",
            "Jeneratörde Etkinleştirin" to "Adım 4'te 'Native Folder Access (SAF)' etkinleştirin.\n\n⚠️ Android 11+: 'All Files Access' izni gerekli.",
            "Tarayıcı Kontrolü" to "Android köprüsünün mevcut olduğunu her zaman kontrol edin:",
            "Klasör Erişimi İsteyin" to "requestAccess() çağırın. Android klasör seçici açılır.",
            "Temel Dosya İşlemleri" to "Klasörleri listeleyin, dizin oluşturun, metin okuyun/yazın.",
            "Yeniden Adlandır ve Sil" to "Rename sadece adı değiştirir. Delete özyinelemeli de destekler.",
            "İyi Kullanım Alanları" to "✅ Çevrimdışı notlar\n✅ CSV/JSON araçları\n✅ Yerel yedekleme\n✅ HTML editörü\n✅ Rapor dışa aktarma",
            "Sınırlamalar" to "⚠️ Yalnızca Android\n⚠️ Metin dosyalarına odaklı\n⚠️ Yalnızca seçilen klasör\n⚠️ Sayfa yüklendikten sonra çağırın",
            "Tam Örnek" to "Klasör bağlayın, dizin oluşturun, JSON yazın, listeleyin:"
        ),

        // ── Icon & Splash ──
        "iconSplash" to listOf(
            "Uygulama Simgesi — Boyut" to "Otomatik yeniden boyutlandırma.\n\n✅ 512 × 512 px PNG\n✅ Kare (1:1)\n\n⚠️ Kare olmayan merkeze kırpılır.",
            "Simge — Neler Oluşturulur" to "Tüm Android yoğunlukları için simge oluşturur:\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 her yerde net kalır.",
            "Splash — Boyut" to "Tüm ekranı doldurur.\n\n✅ 1080 × 1920 px PNG\n✅ 9:16 dikey\n\n⚠️ Yanlış oran bozuk görünür.",
            "Splash — Tasarım İpuçları" to "• Logo ortada (~600×600 px)\n• Kenarları sade tutun\n• Üst/alt'ta önemli metin koymayın",
            "Splash'sız — Sadece Renk" to "Görsel olmadan:\n\n• Seçilen renkte arka plan\n• Ortada simge\n• Altta uygulama adı",
            "Oluşturmadan Önce Kontrol Listesi" to "☑️ Kare simge\n☑️ En az 512 × 512\n☑️ PNG\n☑️ Splash 1080 × 1920\n☑️ Logo ortalanmış"
        ),

        // ── Play Store Verification ──
        "playStoreVerification" to listOf(
            "Play Store Doğrulama Nedir?" to "Google Play'in APK'nın size ait olduğunu kanıtlayan sistemi — PC gerektirmez.",
            "Aracı Açın" to "Jeneratörde:\n\n1. ☰ Menü\n2. '🛡️ Play Store Verification'\n\nPC veya Android Studio gerekmez.",
            "Adım 1 — APK Seçin" to "'Pick APK File' basın.\n\n✅ Google Play'e gönderdiğiniz APK.\n⚠️ Bu uygulamayla oluşturulmuş.",
            "Adım 2 — Token Yapıştırın" to "Google'dan gelen tokeni aynen yapıştırın.",
            "Adım 3 — Doğrulanmış APK Oluşturun" to "1. Orijinal APK'yı okur\n2. Token enjekte eder\n3. Yeniden imzalar\n4. Downloads'a kaydeder",
            "Adım 4 — Paylaşın" to "'Share APK' ile gönderin.",
            "APK'ya Ne Eklenir" to "Google'ın yolunda bir properties dosyası:",
            "İmza Anahtarı" to "Aynı deterministik anahtarla yeniden imzalanır.\n\n✅ İmza eşleşir\n✅ Keystore gerekmez\n\n⚠️ Yalnızca bu uygulamayla oluşturulan APK'lar.",
            "SSS" to "S: Uygulama bozulur mu? C: Hayır.\nS: Play Store güncellemesi? C: Hayır.\nS: Birden fazla APK? C: Evet.\nS: Token süresi doldu? C: Yenisini isteyin."
        ),

        // ── IAP ──
        "iap" to listOf(
            "Yönetilen Ürün Oluşturun" to "Play Console'da:\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• Product ID, ad, fiyat ayarlayın\n• 'Activate'",
            "Lisans Anahtarını Alın" to "Play Console'da, 'Monetization setup' > RSA public key kopyalayın.\n\n⚠️ Jeneratöre yapıştırılacak.",
            "Jeneratörde Kurulum" to "1. 'Remove Ads (IAP)' etkinleştirin\n2. Aynı Product ID'yi girin\n3. Base64 Anahtarı yapıştırın\n4. APK/AAB oluşturun",
            "Test Kullanıcılarını Ayarlayın" to "Play Console → 'License testing' → Gmail'inizi ekleyin.",
            "Dahili Kanalda Test Edin" to "Satın alma yalnızca Play Store'dan yüklendiğinde çalışır:\n1. AAB'yi Internal Testing'e yükleyin\n2. Test bağlantısını paylaşın\n3. Play Store'dan indirin\n4. 'Remove Ads' test edin!"
        ),

        // ── Web API Bridges ──
        "webApisBridge" to listOf(
            "Web API Bridges Nedir?" to "Android WebView birçok modern Web API'yi desteklemez. Uygulamanız otomatik polyfill sağlar:\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to "Notification.requestPermission() ve new Notification() gerçek Android bildirimleri gösterir.",
            "Web Share API" to "navigator.share() Android'in yerel paylaşım sayfasını açar.",
            "Clipboard API" to "navigator.clipboard.writeText() ve readText() Android panosuna bağlı.",
            "window.close() ve target=\"_blank\"" to "• window.close() Activity'yi kapatır\n• target=\"_blank\" WebView'da açılır",
            "Alan Adı Eşleştirme" to "google.com ve www.google.com aynı kabul edilir. Yalnızca farklı alan adları Chrome'da açılır."
        )
    )
}
