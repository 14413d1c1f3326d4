/*
 * Holds fixed Korean text for in-app guides: a single read-only map built once, when the object is
 * first accessed, and never changed afterward. Each entry ties a section key such as "adMob" or
 * "webApisBridge" to an ordered list of steps. Callers look up a section by its key string and
 * read the steps in list order. Description strings carry their own layout through embedded "\n"
 * line breaks, bullet characters and emoji, so whatever renders them has to keep newlines to show
 * the intended structure.
 */
package com.dorletec.generator.ui

/**
 * 한국어 가이드 스텝 번역 데이터.
 *
 * key는 가이드 섹션 키, value는 List<Pair<제목, 설명>>.
 */
object GuideStepsKo {

    /**
     * Built with mapOf, which keeps the keys in the order they are written here, so iterating the
     * map yields sections top to bottom. Every key in this literal is distinct; if two were the
     * same, mapOf would keep only the later entry without raising an error. Looking up a key that
     * is not present returns null through the standard Map.get, so callers must handle a missing
     * section themselves. The lists are ordered, and a step's position in its list is its step
     * order, so reordering or inserting pairs renumbers every step that follows.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        // ── OneSignal ──
        "oneSignal" to listOf(
            "OneSignal 계정 만들기" to "푸시 알림을 시작하려면 무료 OneSignal 계정을 만드세요. OneSignal은 무제한 푸시 알림을 무료로 제공합니다.",
            "새 앱 만들기" to "OneSignal 대시보드에서:\n• 'New App/Website' 클릭\n• 앱 이름 입력\n• 'Google Android (FCM)' 플랫폼 선택\n• 'Next' 클릭",
            "Firebase 프로젝트 만들기" to "OneSignal에는 Firebase 프로젝트가 필요합니다. Firebase Console로 이동하여 새 프로젝트를 만들거나 기존 프로젝트를 사용하세요.",
            "Firebase에 Android 앱 추가" to "Firebase 프로젝트에서:\n• 'Add App'을 클릭하고 Android 선택\n• 패키지 이름 입력 (제너레이터의 이름과 정확히 일치해야 함)\n• 'google-services.json' 다운로드\n• ⚠️ 중요: 이 파일은 나중에 Web2APK Generator에 업로드됩니다",
            "Firebase 서비스 계정 키 만들기" to "OneSignal은 알림을 보내기 위해 Firebase 서비스 계정 JSON이 필요합니다.\n\nFirebase Console에서:\n• Project Settings > Service accounts로 이동\n• 'Generate new private key' 클릭\n• JSON 파일 다운로드\n\n⚠️ 경고: 이 파일은 OneSignal 대시보드 전용입니다. Web2APK Generator에 업로드하지 마세요.",
            "서비스 계정으로 OneSignal 구성" to "OneSignal 설정에서:\n• 'Upload Service Account File' 선택\n• Firebase JSON 업로드\n• 'Save & Continue' 클릭\n• OneSignal App ID 복사",
            "Web2APK Generator에서 설정" to "제너레이터 앱에서:\n1. 3단계에서 'OneSignal' 활성화\n2. 'Upload google-services.json' 클릭\n3. 4단계의 'google-services.json' 파일 선택\n⚠️ 5단계의 서비스 계정 키 파일을 업로드하지 마세요!\n4. OneSignal App ID 붙여넣기\n5. APK 생성",
            "푸시 알림 테스트" to "생성된 APK 설치 후:\n• 기기에서 앱 열기\n• OneSignal 대시보드로 이동\n• 'Messages' > 'New Push'로 이동\n• 테스트 알림 생성 및 전송\n• 몇 초 내에 수신되어야 합니다",
            "중요 참고사항" to "⚠️ 패키지 이름: Firebase의 패키지 이름이 앱과 정확히 일치해야 합니다\n\n⚠️ 파일 업로드: OneSignal 사용 시 항상 google-services.json 업로드\n\n⚠️ 첫 실행: 사용자가 알림을 받으려면 앱을 최소 한 번 열어야 합니다\n\n✅ 항상 무료: OneSignal은 100% 무료"
        ),

        // ── AdMob ──
        "adMob" to listOf(
            "AdMob 계정 만들기" to "Google AdMob 계정을 만드세요. Google 계정이 필요합니다. AdMob은 Google의 모바일 광고 플랫폼입니다.",
            "앱 추가" to "AdMob 대시보드에서:\n• 'Apps' > 'Add App'\n• 'No' 선택 (스토어에 게시됨?)\n• 앱 이름 입력\n• 'Android' 선택\n• 'Add' 클릭",
            "App ID 받기" to "앱 생성 후:\n• 표시된 App ID 복사 (형식: ca-app-pub-XXXX~XXXX)\n• Ad Unit ID와 다릅니다\n• AndroidManifest.xml에서 사용됩니다",
            "광고 단위 만들기 (배너)" to "AdMob 앱에서:\n• 'Ad units' 탭\n• 'Add ad unit' → 'Banner'\n• 이름 지정\n• 'Create ad unit'\n• Ad Unit ID 복사",
            "Web2APK Generator에서 설정" to "제너레이터 앱에서:\n1. 3단계에서 'Ads' 활성화\n2. 위치 선택 (상단 또는 하단)\n3. Banner Ad Unit ID 붙여넣기\n4. APK 생성",
            "광고 테스트" to "개발 중 Google의 테스트 ID 사용:\n\n📋 AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID:\npub-3940256099942544\n\n이 테스트 ID는 수익이나 정책 위반 없이 실제적인 광고를 표시합니다.",
            "전면 광고" to "전체 인터페이스를 덮는 전체 화면 광고.\n\n📺 활성화 방법:\n1. 3단계에서 'Enable Interstitial Ad' 활성화\n2. Ad Unit ID 입력\n3. 트리거 모드 선택:\n\n🔄 탐색 후 (기본값):\nN 페이지마다 표시.\n\n📱 앱 열 때:\n스플래시 후 한 번 표시.\n\n⚠️ Interstitial 또는 Rewarded — 둘 다는 안 됨.",
            "보상형 광고" to "사용자가 보상을 위해 시청하는 전체 화면 비디오. 더 높은 수익.\n\n🎁 활성화 방법:\n1. 'Enable Rewarded Ad' 활성화\n2. Ad Unit ID 입력\n3. 트리거 모드 선택\n\n💡 Action Count: 광고 간 탐색 수. 권장: 3-5.\n\n⚠️ Google 정책: 보상형 광고는 사용자의 동의가 필요합니다. 'After Navigations'와 'App Open' 모드에서는 앱이 먼저 '광고를 보시겠어요?'를 '아니요' 버튼과 함께 묻고, 동의한 경우에만 광고가 재생됩니다. 자동 광고 없이 '광고 보고 보상 받기' 버튼만 원하면 On Demand를 선택하세요.",
            "동의 및 개인정보 보호정책 (필수)" to "⚠️ AdMob은 EEA, UK, 스위스, 미국 주 사용자에게 동의를 요구합니다.\n\nGoogle UMP를 통해 자동으로 처리됩니다.\n\n필요한 작업:\n1. AdMob → Privacy & messaging → 유럽 규정 메시지 생성\n2. 미국 규정 메시지 생성\n3. 개인정보 보호정책 URL 설정\n4. 정책에서 AdMob 언급",
            "광고 검토 프로세스" to "앱 게시 후:\n• AdMob이 검토 (24-48시간)\n• 먼저 테스트 광고가 표시\n• 승인 후 실제 광고 시작",
            "결제 활성화" to "광고 수익을 받으려면:\n• AdMob에서 'Payments'로 이동\n• 결제 방법 추가\n• 주소 확인\n• 세금 정보 설정\n• $100에서 월별 결제",
            "모범 사례" to "✅ 하단 배너가 덜 방해됨\n\n✅ Interstitial/Rewarded: 하나를 선택\n\n✅ Action Count: 4-5부터 시작\n\n✅ 항상 테스트 ID로 테스트\n\n⚠️ 자신의 광고를 클릭하지 마세요\n\n💡 배너 + Interstitial/Rewarded 결합",
            "문제 해결" to "일반적인 문제:\n\n• 광고가 표시되지 않음: Ad Unit ID 확인 (App ID 아님)\n• 테스트는 되지만 라이브 안 됨: AdMob 검토 대기\n• 요청 실패: 인터넷과 계정 확인"
        ),

        // ── app-ads.txt ──
        "appAdsTxt" to listOf(
            "app-ads.txt가 필요한 이유" to "Google AdMob은 이제 광고가 있는 모든 앱에 app-ads.txt 인증을 필수로 합니다.\n\n❌ 없으면: 광고가 제대로 표시되지 않을 수 있음\n❌ 수익 손실\n\n✅ 있으면: 더 나은 fill rate와 CPM",
            "Publisher ID 받기" to "Publisher ID는 AdMob App ID의 첫 부분입니다:\n\n• App ID: ca-app-pub-1234567890123456~1234567890\n• Publisher ID: pub-1234567890123456",
            "개발자 웹사이트" to "app-ads.txt를 호스팅할 URL이 필요합니다. 아무 공개 HTTPS 사이트.",
            "제너레이터에서 app-ads.txt 생성" to "제너레이터에서 (3단계 — AdMob 섹션):\n\n1. Publisher ID 입력\n2. 웹사이트 URL 입력\n3. 'Generate app-ads.txt' 클릭",
            "웹사이트에 업로드" to "app-ads.txt를 루트 디렉토리에 업로드:\n\n• https://yourdomain.com/app-ads.txt에서 접근 가능해야 함\n• 하위 폴더가 아닌\n• 일반 텍스트\n• 공개 접근 가능",
            "파일 형식" to "파일은 이 정확한 형식이어야 합니다:",
            "AdMob에서 확인" to "업로드 후:\n\n1. AdMob 대시보드\n2. Settings > Account Information\n3. 'app-ads.txt' 상태 확인\n4. 확인에 24-48시간 소요될 수 있음",
            "파일 테스트" to "브라우저에서 https://yourdomain.com/app-ads.txt를 열어 확인.",
            "일반적인 문제" to "❌ 404: 루트 디렉토리에 업로드\n❌ 잘못된 형식: 정확한 형식 사용\n❌ 잘못된 Publisher ID: 다시 확인\n\n✅ 여러 ID: 각각 새 줄에",
            "GitHub Pages 예시" to "웹사이트 없이 GitHub Pages (무료) 사용:\n\n1. 저장소 생성: username.github.io\n2. app-ads.txt를 루트에 업로드\n3. GitHub Pages 활성화"
        ),

        // ── Tawk.to ──
        "tawk" to listOf(
            "Tawk.to 계정 만들기" to "무료 Tawk.to 계정을 만드세요. 무제한 채팅과 에이전트.",
            "속성 만들기" to "로그인 후:\n• 'Add Property'\n• 이름과 URL 입력\n• 'Create Property'",
            "위젯 코드 받기" to "Administration > Chat Widget > 'Get Widget Code' > 전체 JavaScript 복사.",
            "제너레이터에서 설정" to "3단계에서 'Live Chat'을 활성화하고 JavaScript를 붙여넣기.\n\n⚠️ 프리미엄 기능.",
            "라이브 채팅 테스트" to "앱 설치 후:\n• 사이드 메뉴에서 채팅 아이콘 확인\n• 탭하여 열기\n• Tawk.to에서 'Conversations' 확인\n\n💡 휴대폰에 Tawk.to 앱 설치.",
            "위젯 커스터마이즈" to "Administration > Chat Widget:\n• 브랜드 색상\n• 온라인/오프라인 시간\n• 사전 채팅 양식\n• 자동 인사\n\n✅ 모두 무료"
        ),

        // ── Promotional Tools ──
        "promotionalTools" to listOf(
            "앱 프로모 메이커" to "폰 목업, 텍스트, 효과, 음악으로 프로모 비디오 제작.\n\n🎬 10가지 음악 스타일, 11가지 효과, 다양한 화면 비율.",
            "폰 목업 제너레이터" to "스크린샷을 리얼한 프레임에 배치. Play Store 리스팅용.",
            "피처 배너 크리에이터" to "Play Store 그래픽 (1024×500) 제작.",
            "파일 접근" to "모든 파일은 공용 폴더에 저장. 공유하거나 Play Console에 업로드.",
            "더 나은 결과를 위한 팁" to "✅ 고품질 스크린샷\n✅ 15-30초 비디오\n✅ 적절한 음악 스타일\n💡 A/B 테스트 진행"
        ),

        // ── Immersive Kiosk ──
        "immersiveKiosk" to listOf(
            "몰입형 키오스크 모드란?" to "탐색 바와 상태 바를 영구적으로 숨김. 앱이 전체 화면 차지.\n\n최적 용도:\n• 키오스크 / POS\n• 게임 앱\n• 디지털 사이니지\n• 레스토랑 태블릿",
            "제너레이터에서 활성화" to "2단계에서 'Immersive Kiosk Mode' 활성화.",
            "사용자 나가는 방법" to "화면 가장자리에서 스와이프. 바가 잠시 나타남.\n\n💡 완전 잠금: Pull-to-Refresh 비활성화하고 링크를 'Internal'로.",
            "모범 사례" to "✅ 키오스크 설치 전 충분히 테스트\n✅ 방향 잠금\n⚠️ 일반 앱에는 부적합"
        ),

        // ── Picture-in-Picture ──
        "pip" to listOf(
            "Picture-in-Picture란?" to "PiP는 사용자가 Home을 누르면 앱을 작은 떠다니는 창에 표시.\n\n비디오 스트리밍, 스포츠, 영상통화에 이상적.",
            "제너레이터에서 활성화" to "2단계에서 'Picture-in-Picture (PiP)' 활성화.\n\nAndroid 8.0+ 필요.",
            "작동 방식" to "1. 사용자가 비디오 시청\n2. Home 누름\n3. 앱이 작은 창이 됨\n4. 다른 앱 사용 가능\n5. 창 탭 = 전체 화면으로 복귀",
            "웹사이트 최적화 (선택)" to "사이트에서 PiP 모드를 감지할 수 있습니다.",
            "제한사항" to "⚠️ Android 8.0+ 전용\n\n✅ 비디오와 비비디오 모두 작동\n\n✅ 웹사이트 수정 불필요"
        ),

        // ── Background Audio ──
        "backgroundAudio" to listOf(
            "백그라운드 오디오란?" to "앱이 백그라운드이거나 화면이 꺼져도 오디오 계속 재생.\n\n음악 스트리밍, 팟캐스트, 라디오용.",
            "제너레이터에서 활성화" to "2단계에서 'Background Audio Playback' 활성화.",
            "작동 방식" to "일반적으로 WebView는 백그라운드에서 미디어를 일시정지합니다. 이 기능으로:\n\n• WebView가 일시정지되지 않음\n• 오디오가 계속 재생\n\n💡 비디오 사이트에는 PiP와 결합.",
            "배터리" to "⚠️ 배터리 소모가 높아집니다.\n✅ 필요할 때만 활성화.",
            "웹사이트 관행" to "✅ HTML5 <audio>/<video> 사용\n✅ 재생/일시정지 컨트롤 제공\n✅ 'visibilitychange' 올바르게 처리"
        ),

        // ── Deep Linking ──
        "deepLinking" to listOf(
            "딥 링킹이란?" to "외부 소스(브라우저, SMS, 이메일, 소셜 미디어)에서 직접 페이지로 앱이 열림.\n\n두 가지 유형:\n1. 🌐 유니버설 링크\n2. ⚡ 커스텀 스킴",
            "커스텀 스킴 URL 작동 방식" to "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ 스킴은 앱 이름에서 생성됩니다.",
            "유니버설 앱 링크" to "앱이 도메인에 자동으로 등록됩니다.",
            "ADB로 테스트" to "USB로 연결하여 PC에서 테스트.",
            "푸시 알림의 딥 링크" to "OneSignal에서 'Launch URL'에 딥 링크를 붙여넣기.\n\n둘 다 작동:\n✅ https://mysite.com/sale\n✅ myapp://sale",
            "웜 런치" to "앱이 이미 실행 중이면 Android가 재시작 없이 링크를 전송.\n\n✅ 자동으로 처리."
        ),

        // ── Fullscreen & Video ──
        "fullscreenVideo" to listOf(
            "내장 전체 화면 비디오" to "앱은 네이티브 전체 화면 비디오를 지원.\n\n• 몰입형 전체 화면\n• 자동 가로\n• 모든 바 숨김\n\n자동으로 작동!",
            "지원되는 비디오 소스" to "✅ HTML5 <video>\n✅ YouTube 임베드\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",
            "비디오 모범 사례" to "앱에서 더 나은 비디오 경험을 위해:",
            "PiP와 결합" to "전체 화면 + PiP = YouTube 같은 경험!"
        ),

        // ── Chromecast ──
        "chromecast" to listOf(
            "Chromecast 지원이란?" to "사용자가 비디오/오디오를 TV로 캐스트 가능. 앱이 JavaScript 브리지 제공.",
            "작동 방식" to "앱이 window.DorleTec 브리지를 주입. 사이트가 호출.\n\n1. 사용자가 'Cast' 누름\n2. JS가 castMedia(url) 호출\n3. Android가 기기 선택기 표시",
            "캐스트 버튼 추가" to "JS 브리지를 호출하는 버튼을 사이트에 추가:",
            "지원되는 미디어" to "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ DRM은 추가 설정 필요\n⚠️ HTML 페이지는 캐스트 불가",
            "앱 환경 감지" to "if (window.DorleTec)로 확인:",
            "브라우저 폴백" to "브라우저에는 window.WebToApk가 없습니다. 항상 확인."
        ),

        // ── Abandoned Cart ──
        "abandonedCart" to listOf(
            "버려진 장바구니 딥 링크란?" to "사용자가 장바구니에 추가하고 구매 안 함 → 장바구니 페이지로 이동하는 푸시 전송.\n\n📈 10-30% 장바구니 복구\n💰 직접적인 수익 복구",
            "전제 조건" to "1. ✅ OneSignal 활성화\n2. ✅ 고유한 장바구니 URL\n3. ✅ 서버 측 장바구니 추적",
            "방법 1: 간단한 URL 푸시" to "가장 쉬움 — 장바구니 URL로 푸시 전송!",
            "방법 2: JSON 푸시 (고급)" to "더 많은 제어를 위해 JSON 데이터 전송.",
            "사이트에서 JSON 처리" to "알림에서 앱이 열릴 때 URL 매개변수를 읽을 수 있습니다.",
            "웹훅으로 자동화" to "완전 자동:\n\n1. 사용자가 장바구니 포기\n2. 서버가 1시간 후 감지\n3. OneSignal API 호출\n4. 사용자가 탭 → 장바구니 페이지",
            "모범 사례" to "✅ 첫 알림: 1시간 후\n✅ 두 번째: 24시간 후 할인과 함께\n✅ 5-15% 할인\n⚠️ 최대 2-3회 알림",
            "성공 추적" to "📊 OneSignal에서 CTR 확인\n📊 사이트에서 전환 추적\n💡 A/B 테스트 진행"
        ),

        // ── Offline Website ──
        "offlineWebsite" to listOf(
            "파일 준비" to "HTML, CSS, JS, 이미지를 한 폴더에 배치. 메인 파일은 'index.html'.\n\n• 상대 경로 사용\n• 이름 대소문자 구분",
            "ZIP 만들기" to ".zip으로 압축.\n\n✅ 두 형식 모두 작동 (루트에 파일 또는 하나의 상위 폴더).",
            "빠른 테스트" to "1. test_site 폴더 생성\n2. index.html 추가\n3. ZIP 생성\n4. Offline ZIP 모드에서 사용",
            "오프라인 모드 선택" to "1단계에서 'Offline ZIP' 선택.",
            "APK 생성" to "나머지 단계를 완료하고 'Generate APK' 누르기!",
            "문제 해결" to "❌ 흰 화면? 브라우저에서 index.html 열기.\n❌ CSS/JS 깨짐? 상대 경로 확인."
        ),

        // ── Document to APK ──
        "documentApk" to listOf(
            "문서 준비" to "모든 PDF 파일을 모으세요.",
            "문서 모드 선택" to "1단계에서 'PDF Library' 선택.",
            "앱 커스터마이즈" to "이름, 색상, 아이콘을 설정.",
            "앱 기능" to "✅ 내장 라이브러리\n✅ 검색\n✅ 전문 PDF 리더\n✅ 완전 오프라인",
            "모범 사례" to "• PDF 크기 최적화\n• 명확한 이름 사용\n• 100MB 이하로 유지"
        ),

        // ── Photo Story ──
        "photoStory" to listOf(
            "이미지 준비" to "고품질 JPG/PNG를 모으세요.",
            "'Photo Story' 모드 선택" to "메인 화면에서 'Photo Story to APK' 선택.",
            "이미지 선택" to "여러 파일을 동시에 선택.",
            "스크롤 방향 설정" to "가로 또는 세로 선택.",
            "APK/AAB 생성" to "세부 사항을 입력하고 생성."
        ),

        // ── Audio to APK ──
        "audioToApk" to listOf(
            "오디오 파일 준비" to "MP3, WAV, M4A 파일을 모으세요.",
            "'Audio to APK' 모드 선택" to "메인 화면에서 'Audio to APK' 선택.",
            "트랙 가져오기" to "여러 오디오 파일을 선택.",
            "재생 설정" to "AutoPlay와 Resume Playback 활성화.",
            "음악 앱 만들기" to "아이콘, 색상, 이름을 설정하고 생성!"
        ),

        // ── Video to APK ──
        "videoToApk" to listOf(
            "비디오 준비" to "MP4, MKV, WebM 파일을 준비.",
            "'Video to APK' 모드 선택" to "'Video to APK' 선택.",
            "비디오 추가" to "비디오 파일을 선택. 오프라인 재생.",
            "플레이어 설정" to "AutoPlay와 Resume Playback 활성화. 세로 릴스 형식.",
            "마무리" to "세부 사항을 입력하고 생성."
        ),

        // ── Multimedia Metadata ──
        "multimediaMetadata" to listOf(
            "🎬 모드 선택" to "Audio 또는 Video Converter 선택.",
            "📂 미디어 파일 선택" to "여러 파일을 동시에 선택 가능!",
            "🏷️ 메타데이터 편집기" to "'🏷️ Edit Titles & Categories' 버튼을 누르세요.",
            "✍️ 제목과 카테고리" to "각 파일에 전문적인 제목을 부여. 카테고리별 그룹화.",
            "📜 플레이리스트 탐색" to "'📜 Playlist' 또는 '📁 Topics'를 눌러 카테고리별 탐색."
        ),

        // ── React Frameworks ──
        "reactFramework" to listOf(
            "✅ 지원 프레임워크" to "React (Vite), Next.js, Astro, Vue.js (Vite)\n\n모두 자동으로 작동!",
            "📦 두 가지 업로드 방법" to "A: 소스 코드 ZIP (가장 쉬움)\nB: 먼저 빌드 후 출력 ZIP\n\n💡 A를 권장.",
            "📁 ZIP 만드는 방법" to "모든 파일 (package.json 포함)을 선택하고 ZIP.\n\n⚠️ package.json이 루트에 있어야 함.",
            "🚀 APK 생성" to "1. 'Offline ZIP' 선택\n2. ZIP 선택\n3. 프레임워크 자동 감지\n4. 세부 사항 입력\n5. 생성!",
            "🎯 팁" to "• SPA 만들기\n• 백엔드 온라인 유지\n• 'public/'의 이미지 자동 포함",
            "❌ 작동하지 않는 것" to "• 서버 사이드\n• Node.js 필요 앱\n• WordPress, Shopify\n• Svelte/Angular (곧!)",
            "📥 샘플 다운로드" to "준비된 프로젝트로 테스트!",
            "📥 Next.js 샘플" to "멀티 페이지 Next.js 앱.",
            "📥 Astro 샘플" to "빠른 정적 Astro 사이트.",
            "📥 단일 HTML" to "최소 테스트 (index.html만).",
            "📥 HTML + CSS" to "두 파일 테스트."
        ),

        // ── CSS/JS Injection ──
        "cssJsInjection" to listOf(
            "CSS/JS Quick Injection이란?" to "모든 페이지에 같은 CSS/JS를 추가. 브랜딩, 요소 숨기기, 레이아웃 수정, 플로팅 버튼에 이상적.\n\n❌ 특정 URL이나 복잡한 자동화 → Smart User Scripts 사용.",
            "위치" to "4단계 → 🎨 CSS / JS Quick Injection.\n\n두 필드: Custom CSS와 Custom JavaScript.",
            "예시 1: 쿠키 배너 숨기기" to "헤더와 쿠키 배너를 전역으로 제거:",
            "예시 2: 다크 모드 (CSS만)" to "CSS 필터로 아무 사이트나 어둡게:",
            "예시 3: 줌 수정" to "사이트가 너무 작거나 크게 보이나요? 줌 수정:",
            "예시 4: WhatsApp 버튼 (JS)" to "모든 페이지에 플로팅 WhatsApp 버튼 추가:",
            "예시 5: 쿠키 자동 수락 (JS)" to "쿠키 대화상자 자동 클릭:",
            "작동 방식" to "• CSS를 <style>로 주입\n• JS를 <script>로 주입\n• 모든 페이지에서\n• 이중 주입 방지\n• 오프라인 작동\n\n⚠️ 로딩 후 실행. 이전에: Smart User Scripts."
        ),

        // ── Smart User Scripts ──
        "smartUserScripts" to listOf(
            "Smart User Scripts란?" to "각 스크립트에 고유한:\n  🌐 URL 패턴\n  ⏱ 타이밍\n  ✅ 켜기/끄기\n\nGreasemonkey/Tampermonkey처럼.\n\nQuick = 모든 페이지에 같은 것\nSmart = 각 스크립트, URL, 타이밍 별도",
            "위치" to "4단계 → 🤖 Smart User Scripts.\n\n'+ Add'로 새로 만들기.",
            "URL 패턴 예시" to "와일드카드로 * 사용:",
            "Run-At 타이밍" to "• document-end: 로딩 후 (기본)\n• document-start ⚡: 렌더링 전\n• document-idle ⏱: 1.5초 후",
            "예시 1: 자동 로그인" to "Match: https://myapp.com/login",
            "예시 2: Paywall 숨기기" to "Match: https://news.site.com/article/*",
            "예시 3: 동적 콘텐츠" to "MutationObserver로 늦게 로드되는 요소 제거:",
            "예시 4: 다크 모드 (document-start)" to "렌더링 전 CSS 주입 — 흰색 플래시 없음:",
            "예시 5: 커스텀 Analytics" to "페이지 로드 후 이벤트 전송:",
            "보안 및 제한사항" to "⚡ document-start가 CSP 헤더 제거. 신뢰할 수 있는 사이트에서만.\n\n✅ 이중 실행 방지\n✅ 오프라인 작동"
        ),

        // ── Media Notification Bridge ──
        "mediaNotification" to listOf(
            "Media Notification Bridge란?" to "사이트가 음악을 재생해도 Android는 모릅니다. 이 Bridge가 알림:\n• 어떤 곡 (제목, 아티스트, 커버)\n• 재생 중인지 일시정지인지\n\nAndroid가 미디어 알림 표시.",
            "제너레이터에서 활성화" to "4단계에서 '🎵 Media Notification' 활성화.",
            "1단계 — 재생 중인 곡 알림" to "새 트랙 시작 시 JS로 호출.",
            "2단계 — 재생/일시정지 상태" to "재생이 변경되면 호출.",
            "3단계 — 버튼 누름 수신" to "사용자가 알림에서 Play/Pause/Next/Prev를 누를 수 있음. 콜백 정의.",
            "4단계 — 알림 지우기" to "재생 중지 시 호출.",
            "Play/Pause는 자동이고 Next/Prev는 수동인 이유" to "앱이 <video>/<audio>를 자동 감지.\n\nNext/Prev에는 MediaSession API 또는 window.DorleTecOnMediaAction 필요.",
            "전체 예시" to "HTML5 오디오를 Android 알림에 연결하는 예시:",
            "알림 모양" to "알림 패널과 잠금 화면의 미디어 컨트롤.\n\nBluetooth와 Android Auto도 작동.",
            "요구사항" to "✅ 'Foreground Service' 활성화 필요\n✅ 커버 이미지 HTTPS URL\n\n⚠️ 항상 setPlaybackState() 호출\n⚠️ window.WebToApk는 앱 내에서만",
            "브라우저 안전" to "브라우저에는 window.WebToApk가 없습니다. 래퍼 사용:"
        ),

        // ── Native Folder Access ──
        "nativeFolderAccess" to listOf(
            "이 기능의 역할" to "SAF를 통한 사용자 선택 Android 폴더에 대한 제어된 접근. 오프라인 앱, 편집기용.\n\n전체 스토리지 접근 불가.",
            "제너레이터에서 활성화" to "4단계에서 'Native Folder Access (SAF)' 활성화.\n\n⚠️ Android 11+: 'All Files Access' 권한 필요.",
            "브라우저 확인" to "Android 브리지 사용 가능 여부를 항상 확인:",
            "폴더 접근 요청" to "requestAccess() 호출. Android 폴더 선택기가 열림.",
            "기본 파일 작업" to "폴더 목록, 디렉토리 생성, 텍스트 읽기/쓰기.",
            "이름 변경 및 삭제" to "Rename은 이름만 변경. Delete는 재귀도 지원.",
            "좋은 사용 사례" to "✅ 오프라인 메모\n✅ CSV/JSON 도구\n✅ 로컬 백업\n✅ HTML 편집기\n✅ 보고서 내보내기",
            "제한사항" to "⚠️ Android 전용\n⚠️ 텍스트 파일에 초점\n⚠️ 선택한 폴더만\n⚠️ 페이지 로드 후 호출",
            "전체 예시" to "폴더 연결, 디렉토리 생성, JSON 쓰기, 목록:"
        ),

        // ── Icon & Splash ──
        "iconSplash" to listOf(
            "앱 아이콘 — 크기" to "자동 리사이즈.\n\n✅ 512 × 512 px PNG\n✅ 정사각형 (1:1)\n\n⚠️ 정사각형이 아니면 중앙 크롭.",
            "아이콘 — 생성되는 것" to "모든 Android 밀도의 아이콘 생성:\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512는 어디서나 선명.",
            "스플래시 — 크기" to "전체 화면을 채움.\n\n✅ 1080 × 1920 px PNG\n✅ 세로 9:16\n\n⚠️ 비율이 틀리면 왜곡됨.",
            "스플래시 — 디자인 팁" to "• 로고를 중앙에 (~600×600 px)\n• 가장자리를 단순하게\n• 상/하단에 중요한 텍스트 넣지 마세요",
            "스플래시 없이 — 색상만" to "이미지 없이:\n\n• 선택한 색상의 배경\n• 중앙에 아이콘\n• 하단에 앱 이름",
            "생성 전 체크리스트" to "☑️ 정사각형 아이콘\n☑️ 최소 512 × 512\n☑️ PNG\n☑️ 스플래시 1080 × 1920\n☑️ 로고 중앙"
        ),

        // ── Play Store Verification ──
        "playStoreVerification" to listOf(
            "Play Store 인증이란?" to "APK가 귀하의 것임을 증명하는 Google Play 시스템 — PC 불필요.",
            "도구 열기" to "제너레이터에서:\n\n1. ☰ 메뉴\n2. '🛡️ Play Store Verification'\n\nPC나 Android Studio 불필요.",
            "1단계 — APK 선택" to "'Pick APK File'을 누르세요.\n\n✅ Google Play에 보낸 같은 APK.\n⚠️ 이 앱으로 생성된 것.",
            "2단계 — 토큰 붙여넣기" to "Google에서 받은 토큰을 그대로 붙여넣기.",
            "3단계 — 인증된 APK 생성" to "1. 원본 APK 읽기\n2. 토큰 주입\n3. 재서명\n4. Downloads에 저장",
            "4단계 — 공유" to "'Share APK'로 전송.",
            "APK에 추가되는 것" to "Google 경로의 properties 파일:",
            "서명 키" to "같은 결정론적 키로 재서명.\n\n✅ 서명 일치\n✅ Keystore 불필요\n\n⚠️ 이 앱으로 만든 APK만.",
            "FAQ" to "Q: 앱이 깨지나요? A: 아니요.\nQ: Play Store 업데이트? A: 아니요.\nQ: 여러 APK? A: 예.\nQ: 토큰 만료? A: 새로 요청."
        ),

        // ── IAP ──
        "iap" to listOf(
            "관리 제품 만들기" to "Play Console에서:\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• Product ID, 이름, 가격 설정\n• 'Activate'",
            "라이선스 키 받기" to "Play Console에서 'Monetization setup' > RSA public key 복사.\n\n⚠️ 제너레이터에 붙여넣어야 함.",
            "제너레이터에서 설정" to "1. 'Remove Ads (IAP)' 활성화\n2. 같은 Product ID 입력\n3. Base64 키 붙여넣기\n4. APK/AAB 생성",
            "테스터 설정" to "Play Console → 'License testing' → Gmail 추가.",
            "내부 트랙에서 테스트" to "구매는 Play Store에서 설치할 때만 작동:\n1. AAB를 Internal Testing에 업로드\n2. 테스트 링크 공유\n3. Play Store에서 다운로드\n4. 'Remove Ads' 테스트!"
        ),

        // ── Web API Bridges ──
        "webApisBridge" to listOf(
            "Web API Bridges란?" to "Android WebView는 많은 현대 Web API를 지원하지 않습니다. 앱이 자동으로 폴리필 제공:\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",
            "Web Notifications" to "Notification.requestPermission()과 new Notification()이 실제 Android 알림을 표시.",
            "Web Share API" to "navigator.share()가 Android의 네이티브 공유 시트를 열기.",
            "Clipboard API" to "navigator.clipboard.writeText()와 readText()가 Android 클립보드에 연결.",
            "window.close()와 target=\"_blank\"" to "• window.close()가 Activity를 닫음\n• target=\"_blank\"가 WebView에서 열림",
            "도메인 매칭" to "google.com과 www.google.com은 동일하게 간주. 다른 도메인만 Chrome에서 열림."
        )
    )
}
