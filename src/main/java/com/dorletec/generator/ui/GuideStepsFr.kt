/*
 * Holds French text for step-by-step feature guides as one constant lookup table, keyed by short
 * feature identifiers such as "oneSignal", "adMob" or "webApisBridge". Each key maps to an ordered
 * list of pairs: the first string of a pair is a step title and the second is its body. A caller
 * picks a guide by key and walks the list in order, showing each title with its body. The data is
 * built once and never changes, so nothing is shared or mutated and no call order is needed.
 */
package com.dorletec.generator.ui

/**
 * As a Kotlin object this is a single instance, created on first access to it, so the whole map is
 * built once and then reused on every lookup.
 */
object GuideStepsFr {

    /**
     * Built with mapOf, so the map is read-only and keeps insertion order; all 27 keys are
     * distinct, so no entry overwrites another. A lookup with a key not listed here returns null
     * rather than an empty list, so callers must handle that case. List order is meaningful
     * because some bodies refer to other entries by position. For example, in "oneSignal" the
     * seventh pair says to upload the file "de l'étape 4" and not the key "de l'étape 5", which
     * match the fourth and fifth pairs. Bodies use "\n" for line breaks, and titles may repeat
     * across different guides.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        // ──────────────────────────────────────────────────────────────────────
        // ONESIGNAL
        // ──────────────────────────────────────────────────────────────────────
        "oneSignal" to listOf(
            "Créer un compte OneSignal" to
            "Créez un compte OneSignal gratuit pour commencer avec les notifications push. OneSignal offre des notifications push illimitées gratuitement.",

            "Créer une nouvelle application" to
            "Dans le tableau de bord OneSignal :\n• Cliquez sur 'New App/Website'\n• Entrez le nom de votre application\n• Sélectionnez la plateforme 'Google Android (FCM)'\n• Cliquez sur 'Next'",

            "Créer un projet Firebase" to
            "OneSignal nécessite un projet Firebase. Rendez-vous sur Firebase Console et créez un nouveau projet ou utilisez un existant.",

            "Ajouter une application Android dans Firebase" to
            "Dans votre projet Firebase :\n• Cliquez sur 'Add App' et sélectionnez Android\n• Entrez votre nom de package (doit correspondre exactement à celui du générateur)\n• Téléchargez 'google-services.json'\n• ⚠️ Important : Ce fichier sera uploadé dans Web2APK Generator plus tard",

            "Créer une clé de compte de service Firebase" to
            "OneSignal a besoin du JSON du compte de service Firebase pour envoyer les notifications.\n\nDans Firebase Console :\n• Allez dans Project Settings > Service accounts\n• Cliquez sur 'Generate new private key'\n• Téléchargez le fichier JSON\n\n⚠️ Attention : Ce fichier est uniquement pour le tableau de bord OneSignal. Ne l'uploadez PAS dans le générateur Web2APK.",

            "Configurer OneSignal avec le compte de service" to
            "Dans la configuration OneSignal :\n• Sélectionnez 'Upload Service Account File'\n• Uploadez le JSON Firebase\n• Cliquez sur 'Save & Continue'\n• Copiez votre OneSignal App ID",

            "Configuration dans Web2APK Generator" to
            "Dans l'application générateur :\n1. Activez 'OneSignal' à l'étape 3\n2. Cliquez sur 'Upload google-services.json'\n3. Sélectionnez le fichier 'google-services.json' de l'étape 4\n⚠️ N'uploadez PAS le fichier de clé de compte de service de l'étape 5 !\n4. Collez votre OneSignal App ID\n5. Générez l'APK",

            "Tester les notifications push" to
            "Après avoir installé l'APK généré :\n• Ouvrez l'application sur l'appareil\n• Allez sur le tableau de bord OneSignal\n• Naviguez vers 'Messages' > 'New Push'\n• Créez et envoyez une notification de test\n• Elle devrait arriver en quelques secondes",

            "Notes importantes" to
            "⚠️ Nom de package : Le nom de package dans Firebase doit correspondre exactement à votre application\n\n⚠️ Upload de fichier : Uploadez toujours google-services.json lors de l'utilisation de OneSignal\n\n⚠️ Premier lancement : Les utilisateurs doivent ouvrir l'application au moins une fois pour recevoir des notifications\n\n✅ Toujours gratuit : OneSignal est 100% gratuit"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // ADMOB
        // ──────────────────────────────────────────────────────────────────────
        "adMob" to listOf(
            "Créer un compte AdMob" to
            "Créez un compte Google AdMob. Un compte Google est requis. AdMob est la plateforme de publicité mobile de Google.",

            "Ajouter votre application" to
            "Dans le tableau de bord AdMob :\n• 'Apps' > 'Add App'\n• Sélectionnez 'No' (publiée sur un store ?)\n• Entrez le nom de l'application\n• Choisissez 'Android'\n• Cliquez sur 'Add'",

            "Obtenir votre App ID" to
            "Après la création de l'application :\n• Copiez l'App ID affiché (format : ca-app-pub-XXXX~XXXX)\n• C'est différent de l'Ad Unit ID\n• Il sera utilisé dans AndroidManifest.xml",

            "Créer un bloc publicitaire (Bannière)" to
            "Dans votre application AdMob :\n• Onglet 'Ad units'\n• 'Add ad unit' → 'Banner'\n• Donnez un nom\n• 'Create ad unit'\n• Copiez l'Ad Unit ID",

            "Configuration dans Web2APK Generator" to
            "Dans l'application générateur :\n1. Activez 'Ads' à l'étape 3\n2. Choisissez la position (haut ou bas)\n3. Collez votre Banner Ad Unit ID\n4. Générez l'APK",

            "Tester les publicités" to
            "En développement, utilisez les IDs de test Google :\n\n📋 AdMob App ID :\nca-app-pub-3940256099942544~3347511713\n\n📋 Banner Ad Unit ID :\nca-app-pub-3940256099942544/6300978111\n\n📋 Interstitial Ad Unit ID :\nca-app-pub-3940256099942544/1033173712\n\n📋 Rewarded Ad Unit ID :\nca-app-pub-3940256099942544/5224354917\n\n📋 Publisher ID :\npub-3940256099942544\n\nCes IDs de test affichent des publicités réalistes sans générer de revenus ni violer les règles.",

            "Publicités interstitielles" to
            "Publicités plein écran qui couvrent toute l'interface.\n\n📺 Comment activer :\n1. Activez 'Enable Interstitial Ad' à l'étape 3\n2. Entrez l'Ad Unit ID\n3. Choisissez le mode de déclenchement :\n\n🔄 Après navigation (défaut) :\nApparaît toutes les N pages.\n\n📱 À l'ouverture de l'app :\nApparaît une fois après le splash.\n\n⚠️ Interstitial ou Rewarded — pas les deux.",

            "Publicités récompensées" to
            "Vidéos plein écran que l'utilisateur regarde pour une récompense. Revenus plus élevés.\n\n🎁 Comment activer :\n1. Activez 'Enable Rewarded Ad'\n2. Entrez l'Ad Unit ID\n3. Choisissez le mode de déclenchement\n\n💡 Action Count : navigations entre publicités. Suggéré : 3-5.\n\n⚠️ Règle Google : les publicités récompensées exigent l'accord de l'utilisateur. En mode 'After Navigations' et 'App Open', votre app affiche d'abord la question « Regarder une publicité ? » avec un bouton « Non merci » ; la publicité n'est lue qu'après acceptation. Pour un bouton « regarder une pub pour gagner » sans publicité automatique, utilisez On Demand.",

            "Consentement et politique de confidentialité (obligatoire)" to
            "⚠️ AdMob exige le consentement des utilisateurs de l'EEE, du Royaume-Uni, de la Suisse et des États américains.\n\nCela est géré automatiquement via Google UMP.\n\nVous devez :\n1. AdMob → Privacy & messaging → Créer un message réglementaire européen\n2. Créer un message réglementaire américain\n3. Définir l'URL de la politique de confidentialité\n4. Mentionner AdMob dans la politique",

            "Processus de révision des publicités" to
            "Après la publication de l'application :\n• AdMob examine (24-48 heures)\n• Des publicités de test apparaîtront d'abord\n• Après approbation, de vraies publicités commenceront",

            "Activer les paiements" to
            "Pour recevoir les revenus publicitaires :\n• Allez dans 'Payments' sur AdMob\n• Ajoutez un mode de paiement\n• Vérifiez l'adresse\n• Configurez les informations fiscales\n• Paiement mensuel à 100$",

            "Meilleures pratiques" to
            "✅ Bannière en bas est moins intrusif\n\n✅ Interstitial/Rewarded : choisissez-en un\n\n✅ Action Count : commencez à 4-5\n\n✅ Testez toujours avec les IDs de test\n\n⚠️ Ne cliquez pas sur vos propres publicités\n\n💡 Combinez bannière + Interstitial/Rewarded",

            "Dépannage" to
            "Problèmes courants :\n\n• Publicités non affichées : Vérifiez l'Ad Unit ID (pas l'App ID)\n• Test fonctionne, pas en production : Attendez la révision AdMob\n• Requête échouée : Vérifiez internet et le compte"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // APP-ADS.TXT
        // ──────────────────────────────────────────────────────────────────────
        "appAdsTxt" to listOf(
            "Pourquoi app-ads.txt est nécessaire" to
            "Google AdMob exige désormais la vérification app-ads.txt pour toutes les applications avec publicités.\n\n❌ Sans : les publicités peuvent ne pas s'afficher correctement\n❌ Perte de revenus\n\n✅ Avec : meilleur taux de remplissage et CPM",

            "Obtenir votre Publisher ID" to
            "Votre Publisher ID est la première partie de votre AdMob App ID :\n\n• App ID : ca-app-pub-1234567890123456~1234567890\n• Publisher ID : pub-1234567890123456",

            "Site web développeur" to
            "Vous avez besoin d'une URL pour héberger app-ads.txt. N'importe quel site HTTPS public.",

            "Générer app-ads.txt dans le générateur" to
            "Dans le générateur (Étape 3 — Section AdMob) :\n\n1. Entrez le Publisher ID\n2. Entrez l'URL du site web\n3. Cliquez sur 'Generate app-ads.txt'",

            "Uploader sur votre site web" to
            "Uploadez app-ads.txt dans le répertoire racine :\n\n• Doit être accessible à https://yourdomain.com/app-ads.txt\n• Pas dans un sous-dossier\n• Texte brut\n• Accessible publiquement",

            "Format du fichier" to
            "Votre fichier doit avoir ce format exact :",

            "Vérifier dans AdMob" to
            "Après l'upload :\n\n1. Tableau de bord AdMob\n2. Settings > Account Information\n3. Vérifiez le statut 'app-ads.txt'\n4. La vérification peut prendre 24-48 heures",

            "Tester le fichier" to
            "Ouvrez https://yourdomain.com/app-ads.txt dans le navigateur et vérifiez.",

            "Problèmes courants" to
            "❌ 404 : Uploadez dans le répertoire racine\n❌ Mauvais format : Utilisez le format exact\n❌ Mauvais Publisher ID : Revérifiez\n\n✅ Plusieurs IDs : chacun sur une nouvelle ligne",

            "Exemple GitHub Pages" to
            "Sans site web, utilisez GitHub Pages (gratuit) :\n\n1. Créez un dépôt : username.github.io\n2. Uploadez app-ads.txt à la racine\n3. Activez GitHub Pages"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // LIVE CHAT (TAWK.TO)
        // ──────────────────────────────────────────────────────────────────────
        "tawk" to listOf(
            "Créer un compte Tawk.to" to
            "Créez un compte Tawk.to gratuit. Chat et agents illimités.",

            "Créer une propriété" to
            "Après connexion :\n• 'Add Property'\n• Entrez le nom et l'URL\n• 'Create Property'",

            "Obtenir le code du widget" to
            "Administration > Chat Widget > 'Get Widget Code' > Copiez le JavaScript complet.",

            "Configuration dans le générateur" to
            "Activez 'Live Chat' à l'étape 3 et collez le JavaScript.\n\n⚠️ Fonctionnalité premium.",

            "Tester le chat en direct" to
            "Après l'installation de l'application :\n• Vérifiez l'icône de chat dans le menu latéral\n• Appuyez pour ouvrir\n• Vérifiez 'Conversations' dans Tawk.to\n\n💡 Installez l'application Tawk.to sur votre téléphone.",

            "Personnaliser le widget" to
            "Administration > Chat Widget :\n• Couleur de marque\n• Horaires en ligne/hors ligne\n• Formulaire pré-chat\n• Message d'accueil automatique\n\n✅ Tout est gratuit"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // PROMOTIONAL CONTENT CREATION TOOLS
        // ──────────────────────────────────────────────────────────────────────
        "promotionalTools" to listOf(
            "Créateur de promo d'application" to
            "Créez des vidéos promotionnelles avec des maquettes de téléphone, du texte, des effets et de la musique.\n\n🎬 10 styles musicaux, 11 effets, plusieurs ratios d'aspect.",

            "Générateur de maquettes téléphone" to
            "Encadrez vos captures d'écran dans des cadres réalistes. Pour les fiches Play Store.",

            "Créateur de bannière vedette" to
            "Créez des graphiques Play Store (1024×500).",

            "Accès aux fichiers" to
            "Tous les fichiers sont sauvegardés dans les dossiers publics. Partagez ou uploadez sur Play Console.",

            "Conseils pour de meilleurs résultats" to
            "✅ Captures d'écran haute qualité\n✅ Vidéos de 15-30 secondes\n✅ Style musical approprié\n💡 Faites des tests A/B"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // IMMERSIVE KIOSK MODE
        // ──────────────────────────────────────────────────────────────────────
        "immersiveKiosk" to listOf(
            "Qu'est-ce que le mode kiosque immersif ?" to
            "Cache en permanence la barre de navigation et la barre d'état. L'application prend tout l'écran.\n\nIdéal pour :\n• Kiosques / POS\n• Applications de jeux\n• Affichage numérique\n• Tablettes de restaurant",

            "Activer dans le générateur" to
            "Activez 'Immersive Kiosk Mode' à l'étape 2.",

            "Comment l'utilisateur sort" to
            "Glissez depuis le bord de l'écran. Les barres apparaîtront brièvement.\n\n💡 Verrouillage complet : Désactivez le Pull-to-Refresh et gardez les liens en 'Internal'.",

            "Meilleures pratiques" to
            "✅ Testez bien avant d'installer sur un kiosque\n✅ Verrouillez l'orientation\n⚠️ Pas pour les applications normales"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // PICTURE-IN-PICTURE MODE
        // ──────────────────────────────────────────────────────────────────────
        "pip" to listOf(
            "Qu'est-ce que Picture-in-Picture ?" to
            "PiP affiche votre application dans une petite fenêtre flottante lorsque l'utilisateur appuie sur Home.\n\nIdéal pour le streaming vidéo, le sport, les appels vidéo.",

            "Activer dans le générateur" to
            "Activez 'Picture-in-Picture (PiP)' à l'étape 2.\n\nNécessite Android 8.0+.",

            "Comment ça fonctionne" to
            "1. L'utilisateur regarde une vidéo\n2. Appuie sur Home\n3. L'application devient une petite fenêtre\n4. Peut utiliser d'autres applications\n5. Appuyez sur la fenêtre = retour en plein écran",

            "Optimisation du site web (optionnel)" to
            "Votre site peut détecter le mode PiP.",

            "Limitations" to
            "⚠️ Android 8.0+ uniquement\n\n✅ Fonctionne avec vidéo et non-vidéo\n\n✅ Pas de modification du site web requise"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // BACKGROUND AUDIO PLAYBACK
        // ──────────────────────────────────────────────────────────────────────
        "backgroundAudio" to listOf(
            "Qu'est-ce que l'audio en arrière-plan ?" to
            "L'audio continue de jouer quand l'application est en arrière-plan ou l'écran éteint.\n\nPour le streaming musical, les podcasts, la radio.",

            "Activer dans le générateur" to
            "Activez 'Background Audio Playback' à l'étape 2.",

            "Comment ça fonctionne" to
            "Normalement, WebView met en pause les médias en arrière-plan. Avec cette fonctionnalité :\n\n• WebView n'est pas mis en pause\n• L'audio continue de jouer\n\n💡 Combinez avec PiP pour les sites vidéo.",

            "Batterie" to
            "⚠️ Consommation de batterie plus élevée.\n✅ N'activez que si nécessaire.",

            "Pratiques du site web" to
            "✅ Utilisez HTML5 <audio>/<video>\n✅ Ayez des contrôles play/pause\n✅ Gérez correctement 'visibilitychange'"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // DEEP LINKING & DEEP ROUTING
        // ──────────────────────────────────────────────────────────────────────
        "deepLinking" to listOf(
            "Qu'est-ce que le Deep Linking ?" to
            "L'application s'ouvre directement sur une page depuis des sources externes (navigateur, SMS, email, réseaux sociaux).\n\nDeux types :\n1. 🌐 Liens universels\n2. ⚡ Schéma personnalisé",

            "Comment fonctionnent les URLs de schéma personnalisé" to
            "myapp://products/shoes → https://mysite.com/products/shoes\n\n✅ Le schéma est créé à partir du nom de l'application.",

            "Liens universels d'application" to
            "L'application s'enregistre automatiquement pour votre domaine.",

            "Tester avec ADB" to
            "Connectez en USB et testez depuis le PC.",

            "Deep links dans les notifications push" to
            "Dans OneSignal, collez le deep link dans 'Launch URL'.\n\nLes deux fonctionnent :\n✅ https://mysite.com/sale\n✅ myapp://sale",

            "Lancement à chaud" to
            "Si l'application est déjà en cours, Android envoie le lien sans redémarrer.\n\n✅ Géré automatiquement."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // FULLSCREEN VIDEO
        // ──────────────────────────────────────────────────────────────────────
        "fullscreenVideo" to listOf(
            "Vidéo plein écran intégrée" to
            "Votre application prend en charge nativement la vidéo plein écran.\n\n• Plein écran immersif\n• Paysage automatique\n• Toutes les barres sont cachées\n\nFonctionne automatiquement !",

            "Sources vidéo supportées" to
            "✅ HTML5 <video>\n✅ Intégrations YouTube\n✅ Vimeo\n✅ MP4/WebM\n✅ HLS (.m3u8)",

            "Bonnes pratiques vidéo" to
            "Pour une meilleure expérience vidéo dans l'application :",

            "Combiner avec PiP" to
            "Plein écran + PiP = expérience comme YouTube !"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // CHROMECAST / GOOGLE CAST
        // ──────────────────────────────────────────────────────────────────────
        "chromecast" to listOf(
            "Qu'est-ce que le support Chromecast ?" to
            "Les utilisateurs peuvent caster vidéo/audio sur la TV. L'application fournit un pont JavaScript.",

            "Comment ça fonctionne" to
            "L'application injecte le pont window.DorleTec. Votre site l'appelle.\n\n1. L'utilisateur appuie sur 'Cast'\n2. JS appelle castMedia(url)\n3. Android affiche le sélecteur d'appareil",

            "Ajouter un bouton de cast" to
            "Ajoutez un bouton sur le site qui appelle le pont JS :",

            "Médias supportés" to
            "✅ MP4, WebM, MP3, AAC, HLS, DASH\n\n⚠️ Le DRM nécessite une configuration supplémentaire\n⚠️ Les pages HTML ne peuvent pas être castées",

            "Détecter l'environnement de l'app" to
            "Vérifiez avec if (window.DorleTec) :",

            "Fallback navigateur" to
            "window.DorleTec n'existe pas dans le navigateur. Vérifiez toujours."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // ABANDONED CART DEEP LINKS — PUSH NOTIFICATION REMARKETING
        // ──────────────────────────────────────────────────────────────────────
        "abandonedCart" to listOf(
            "Qu'est-ce que les deep links de panier abandonné ?" to
            "L'utilisateur ajoute au panier sans acheter → envoyez un push qui ramène à la page du panier.\n\n📈 10-30% de récupération de panier\n💰 Récupération directe de revenus",

            "Prérequis" to
            "1. ✅ OneSignal activé\n2. ✅ URLs de panier uniques\n3. ✅ Suivi de panier côté serveur",

            "Méthode 1 : Push URL simple" to
            "Le plus simple — envoyez un push avec l'URL du panier !",

            "Méthode 2 : Push JSON (avancé)" to
            "Pour plus de contrôle, envoyez des données JSON.",

            "Gérer le JSON sur le site" to
            "Quand l'application s'ouvre depuis une notification, vous pouvez lire les paramètres d'URL.",

            "Automatisation avec webhooks" to
            "Entièrement automatique :\n\n1. L'utilisateur abandonne le panier\n2. Le serveur détecte après 1 heure\n3. Appel API OneSignal\n4. L'utilisateur appuie → page du panier",

            "Meilleures pratiques" to
            "✅ Premier rappel : 1 heure après\n✅ Deuxième : 24 heures après avec remise\n✅ 5-15% de remise\n⚠️ Maximum 2-3 rappels",

            "Suivi du succès" to
            "📊 Vérifiez le CTR dans OneSignal\n📊 Suivez les conversions sur le site\n💡 Faites des tests A/B"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // OFFLINE WEBSITE — ZIP
        // ──────────────────────────────────────────────────────────────────────
        "offlineWebsite" to listOf(
            "Préparer les fichiers" to
            "Placez HTML, CSS, JS et images dans un dossier. Le fichier principal doit être 'index.html'.\n\n• Utilisez des chemins relatifs\n• Les noms sont sensibles à la casse",

            "Créer un ZIP" to
            "Compressez en .zip.\n\n✅ Les deux formats fonctionnent (fichiers à la racine ou un dossier parent).",

            "Test rapide" to
            "1. Créez un dossier test_site\n2. Ajoutez index.html\n3. Créez le ZIP\n4. Utilisez en mode Offline ZIP",

            "Choisir le mode hors ligne" to
            "Sélectionnez 'Offline ZIP' à l'étape 1.",

            "Générer l'APK" to
            "Complétez les étapes restantes et appuyez sur 'Generate APK' !",

            "Dépannage" to
            "❌ Écran blanc ? Ouvrez index.html dans le navigateur.\n❌ CSS/JS cassé ? Vérifiez les chemins relatifs."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // DOCUMENT TO APK
        // ──────────────────────────────────────────────────────────────────────
        "documentApk" to listOf(
            "Préparer les documents" to
            "Rassemblez tous les fichiers PDF.",

            "Choisir le mode document" to
            "Sélectionnez 'PDF Library' à l'étape 1.",

            "Personnaliser l'application" to
            "Définissez le nom, les couleurs et l'icône.",

            "Fonctionnalités de l'app" to
            "✅ Bibliothèque intégrée\n✅ Recherche\n✅ Lecteur PDF professionnel\n✅ Entièrement hors ligne",

            "Meilleures pratiques" to
            "• Optimisez la taille des PDF\n• Utilisez des noms clairs\n• Restez sous 100 Mo"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // PHOTO STORY TO APK
        // ──────────────────────────────────────────────────────────────────────
        "photoStory" to listOf(
            "Préparer les images" to
            "Rassemblez des JPG/PNG haute qualité.",

            "Choisir le mode 'Photo Story'" to
            "Sélectionnez 'Photo Story to APK' sur l'écran principal.",

            "Sélectionner les images" to
            "Choisissez plusieurs fichiers à la fois.",

            "Définir la direction du défilement" to
            "Choisissez horizontal ou vertical.",

            "Générer APK/AAB" to
            "Remplissez les détails et générez."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // AUDIO TO APK
        // ──────────────────────────────────────────────────────────────────────
        "audioToApk" to listOf(
            "Préparer les fichiers audio" to
            "Rassemblez les fichiers MP3, WAV, M4A.",

            "Choisir le mode 'Audio to APK'" to
            "Sélectionnez 'Audio to APK' sur l'écran principal.",

            "Importer les pistes" to
            "Choisissez plusieurs fichiers audio.",

            "Paramètres de lecture" to
            "Activez AutoPlay et Resume Playback.",

            "Créer l'application musicale" to
            "Définissez l'icône, la couleur, le nom et générez !"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // VIDEO TO APK
        // ──────────────────────────────────────────────────────────────────────
        "videoToApk" to listOf(
            "Préparer les vidéos" to
            "Préparez les fichiers MP4, MKV, WebM.",

            "Choisir le mode 'Video to APK'" to
            "Sélectionnez 'Video to APK'.",

            "Ajouter les vidéos" to
            "Choisissez les fichiers vidéo. Lecture hors ligne.",

            "Paramètres du lecteur" to
            "Activez AutoPlay et Resume Playback. Format vertical reels.",

            "Finaliser" to
            "Remplissez les détails et générez."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // MULTIMEDIA METADATA EDITOR
        // ──────────────────────────────────────────────────────────────────────
        "multimediaMetadata" to listOf(
            "🎬 Choisir le mode" to
            "Sélectionnez Audio ou Video Converter.",

            "📂 Sélectionner les fichiers média" to
            "Vous pouvez sélectionner plusieurs fichiers à la fois !",

            "🏷️ Éditeur de métadonnées" to
            "Appuyez sur le bouton '🏷️ Edit Titles & Categories'.",

            "✍️ Titres et catégories" to
            "Donnez un titre professionnel à chaque fichier. Regroupez par catégorie.",

            "📜 Navigation des playlists" to
            "Appuyez sur '📜 Playlist' ou '📁 Topics' pour naviguer par catégorie."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // REACT / VUE / NEXT.JS / ASTRO OFFLINE ZIP
        // ──────────────────────────────────────────────────────────────────────
        "reactFramework" to listOf(
            "✅ Frameworks supportés" to
            "React (Vite), Next.js, Astro, Vue.js (Vite)\n\nTous fonctionnent automatiquement !",

            "📦 Deux méthodes d'upload" to
            "A : Zippez le code source (le plus simple)\nB : Compilez d'abord puis zippez la sortie\n\n💡 A est recommandé.",

            "📁 Comment créer le ZIP" to
            "Sélectionnez tous les fichiers (y compris package.json) et créez le ZIP.\n\n⚠️ package.json doit être à la racine.",

            "🚀 Générer l'APK" to
            "1. Choisissez 'Offline ZIP'\n2. Sélectionnez le ZIP\n3. Détection automatique du framework\n4. Remplissez les détails\n5. Générez !",

            "🎯 Conseils" to
            "• Faites un SPA\n• Gardez le backend en ligne\n• Les images de 'public/' sont incluses automatiquement",

            "❌ Ce qui ne fonctionnera pas" to
            "• Côté serveur\n• Applications nécessitant Node.js\n• WordPress, Shopify\n• Svelte/Angular (bientôt !)",

            "📥 Télécharger des exemples" to
            "Testez avec des projets prêts !",

            "📥 Exemple Next.js" to
            "Application Next.js multi-pages.",

            "📥 Exemple Astro" to
            "Site Astro statique rapide.",

            "📥 HTML unique" to
            "Test minimal (juste index.html).",

            "📥 HTML + CSS" to
            "Test à deux fichiers."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // CSS / JS QUICK INJECTION
        // ──────────────────────────────────────────────────────────────────────
        "cssJsInjection" to listOf(
            "Qu'est-ce que l'injection rapide CSS/JS ?" to
            "Ajoute le même CSS/JS à chaque page. Idéal pour le branding, masquer des éléments, corriger la mise en page, boutons flottants.\n\n❌ URLs spécifiques ou automatisation complexe → Utilisez Smart User Scripts.",

            "Où trouver" to
            "Étape 4 → 🎨 CSS / JS Quick Injection.\n\nDeux champs : Custom CSS et Custom JavaScript.",

            "Exemple 1 : Masquer la bannière cookies" to
            "Supprimez globalement l'en-tête et la bannière cookies :",

            "Exemple 2 : Mode sombre (CSS uniquement)" to
            "Rendez n'importe quel site sombre avec un filtre CSS :",

            "Exemple 3 : Correction du zoom" to
            "Le site apparaît trop petit ou trop grand ? Corrigez le zoom :",

            "Exemple 4 : Bouton WhatsApp (JS)" to
            "Ajoutez un bouton WhatsApp flottant sur chaque page :",

            "Exemple 5 : Auto-accepter les cookies (JS)" to
            "Clic automatique sur le dialogue des cookies :",

            "Comment ça fonctionne" to
            "• CSS injecté en <style>\n• JS injecté en <script>\n• Sur chaque page\n• Protégé contre la double injection\n• Fonctionne hors ligne\n\n⚠️ S'exécute après le chargement. Pour avant, utilisez Smart User Scripts."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // SMART USER SCRIPTS
        // ──────────────────────────────────────────────────────────────────────
        "smartUserScripts" to listOf(
            "Que sont les Smart User Scripts ?" to
            "Chaque script a ses propres :\n  🌐 Pattern d'URL\n  ⏱ Timing\n  ✅ On/Off\n\nComme Greasemonkey/Tampermonkey.\n\nQuick = même chose sur toutes les pages\nSmart = chaque script, URL, timing séparément",

            "Où trouver" to
            "Étape 4 → 🤖 Smart User Scripts.\n\nCréez-en un nouveau avec '+ Add'.",

            "Exemples de patterns d'URL" to
            "Utilisez * comme joker :",

            "Timing Run-At" to
            "• document-end : après le chargement (défaut)\n• document-start ⚡ : avant le rendu\n• document-idle ⏱ : après 1.5s",

            "Exemple 1 : Auto-login" to
            "Match : https://myapp.com/login",

            "Exemple 2 : Masquer le paywall" to
            "Match : https://news.site.com/article/*",

            "Exemple 3 : Contenu dynamique" to
            "Supprimez les éléments chargés tardivement avec MutationObserver :",

            "Exemple 4 : Mode sombre (document-start)" to
            "Injectez le CSS avant le rendu — sans flash blanc :",

            "Exemple 5 : Analytics personnalisé" to
            "Envoyez des événements après le chargement de la page :",

            "Sécurité et limitations" to
            "⚡ document-start supprime les en-têtes CSP. Uniquement sur les sites de confiance.\n\n✅ Protégé contre la double exécution\n✅ Fonctionne hors ligne"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // MEDIA NOTIFICATION BRIDGE
        // ──────────────────────────────────────────────────────────────────────
        "mediaNotification" to listOf(
            "Qu'est-ce que le Media Notification Bridge ?" to
            "Quand le site joue de la musique, Android ne le sait pas. Ce Bridge l'informe :\n• Quelle chanson (titre, artiste, couverture)\n• En lecture ou en pause\n\nAndroid affiche une notification média.",

            "Activer dans le générateur" to
            "Activez '🎵 Media Notification' à l'étape 4.",

            "Étape 1 — Indiquer ce qui est joué" to
            "Appelez via JS quand une nouvelle piste commence.",

            "Étape 2 — État Play/Pause" to
            "Appelez quand la lecture change.",

            "Étape 3 — Écouter les appuis sur les boutons" to
            "L'utilisateur peut appuyer sur Play/Pause/Next/Prev dans la notification. Définissez les callbacks.",

            "Étape 4 — Effacer la notification" to
            "Appelez quand la lecture s'arrête.",

            "Pourquoi Play/Pause est automatique, mais pas Next/Prev" to
            "L'application détecte automatiquement les <video>/<audio>.\n\nPour Next/Prev, MediaSession API ou window.DorleTecOnMediaAction est requis.",

            "Exemple complet" to
            "Exemple de connexion audio HTML5 à la notification Android :",

            "À quoi ressemble la notification" to
            "Contrôles média dans le volet et sur l'écran de verrouillage.\n\nBluetooth et Android Auto fonctionnent aussi.",

            "Exigences" to
            "✅ 'Foreground Service' doit être activé\n✅ Image de couverture en URL HTTPS\n\n⚠️ Appelez toujours setPlaybackState()\n⚠️ window.DorleTec uniquement dans l'app",

            "Sécurité navigateur" to
            "window.DorleTec n'existe pas dans le navigateur. Utilisez un wrapper :"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // NATIVE LOCAL FOLDER ACCESS (SAF)
        // ──────────────────────────────────────────────────────────────────────
        "nativeFolderAccess" to listOf(
            "Que fait cette fonctionnalité" to
            "Accès contrôlé à un dossier Android choisi par l'utilisateur via SAF. Pour les applications hors ligne, les éditeurs.\n\nNe donne pas accès à tout le stockage.",

            "Activer dans le générateur" to
            "Activez 'Native Folder Access (SAF)' à l'étape 4.\n\n⚠️ Android 11+ : Permission 'All Files Access' requise.",

            "Vérification du navigateur" to
            "Vérifiez toujours que le pont Android est disponible :",

            "Demander l'accès au dossier" to
            "Appelez requestAccess(). Le sélecteur de dossier Android s'ouvre.",

            "Opérations de base sur les fichiers" to
            "Listez les dossiers, créez des répertoires, lisez/écrivez du texte.",

            "Renommer et supprimer" to
            "Rename ne change que le nom. Delete supporte aussi la récursivité.",

            "Bons usages" to
            "✅ Notes hors ligne\n✅ Outils CSV/JSON\n✅ Sauvegarde locale\n✅ Éditeur HTML\n✅ Export de rapports",

            "Limitations" to
            "⚠️ Android uniquement\n⚠️ Focus sur les fichiers texte\n⚠️ Uniquement le dossier choisi\n⚠️ Appelez après le chargement de la page",

            "Exemple complet" to
            "Connectez le dossier, créez un répertoire, écrivez du JSON, listez :"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // APP ICON & SPLASH — SIZE GUIDE
        // ──────────────────────────────────────────────────────────────────────
        "iconSplash" to listOf(
            "Icône de l'app — Taille" to
            "Redimensionnement automatique.\n\n✅ 512 × 512 px PNG\n✅ Carré (1:1)\n\n⚠️ Non carré sera recadré au centre.",

            "Icône — Ce qui est généré" to
            "Crée des icônes pour toutes les densités Android :\n\nmdpi (48px) → xxxhdpi (192px)\n\n512×512 reste net partout.",

            "Splash — Taille" to
            "Remplit tout l'écran.\n\n✅ 1080 × 1920 px PNG\n✅ Portrait 9:16\n\n⚠️ Un mauvais ratio apparaîtra déformé.",

            "Splash — Conseils de design" to
            "• Logo au centre (~600×600 px)\n• Gardez les bords simples\n• Pas de texte important en haut/bas",

            "Sans splash — Couleur uniquement" to
            "Sans image :\n\n• Fond de la couleur choisie\n• Icône au centre\n• Nom de l'app en bas",

            "Checklist avant génération" to
            "☑️ Icône carrée\n☑️ Minimum 512 × 512\n☑️ PNG\n☑️ Splash 1080 × 1920\n☑️ Logo centré"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // PLAY STORE VERIFICATION TOKEN
        // ──────────────────────────────────────────────────────────────────────
        "playStoreVerification" to listOf(
            "Qu'est-ce que la vérification Play Store ?" to
            "Système de Google Play qui prouve que l'APK est le vôtre — sans PC.",

            "Ouvrir l'outil" to
            "Dans le générateur :\n\n1. Menu ☰\n2. '🛡️ Play Store Verification'\n\nPas besoin de PC ni d'Android Studio.",

            "Étape 1 — Sélectionner l'APK" to
            "Appuyez sur 'Pick APK File'.\n\n✅ Le même APK envoyé à Google Play.\n⚠️ Généré par cette application.",

            "Étape 2 — Coller le jeton" to
            "Collez le jeton de Google exactement tel quel.",

            "Étape 3 — Générer l'APK vérifié" to
            "1. Lit l'APK original\n2. Injecte le jeton\n3. Re-signe\n4. Sauvegarde dans Downloads",

            "Étape 4 — Partager" to
            "Envoyez avec 'Share APK'.",

            "Ce qui est ajouté à l'APK" to
            "Un fichier properties dans le chemin de Google :",

            "Clé de signature" to
            "Re-signé avec la même clé déterministe.\n\n✅ Signature correspondante\n✅ Pas besoin de Keystore\n\n⚠️ Uniquement pour les APK créés par cette application.",

            "FAQ" to
            "Q : L'app sera cassée ? R : Non.\nQ : Mise à jour Play Store ? R : Non.\nQ : Plusieurs APK ? R : Oui.\nQ : Jeton expiré ? R : Demandez-en un nouveau."
        ),

        // ──────────────────────────────────────────────────────────────────────
        // REMOVE ADS (IAP)
        // ──────────────────────────────────────────────────────────────────────
        "iap" to listOf(
            "Créer un produit géré" to
            "Dans Play Console :\n• 'Monetization' > 'In-app products'\n• 'Create product'\n• Définissez Product ID, nom, prix\n• 'Activate'",

            "Obtenir la clé de licence" to
            "Dans Play Console, 'Monetization setup' > Copiez la clé publique RSA.\n\n⚠️ À coller dans le générateur.",

            "Configuration dans le générateur" to
            "1. Activez 'Remove Ads (IAP)'\n2. Entrez le même Product ID\n3. Collez la clé Base64\n4. Générez APK/AAB",

            "Configurer les testeurs" to
            "Play Console → 'License testing' → Ajoutez votre Gmail.",

            "Tester en piste interne" to
            "L'achat ne fonctionne que depuis le Play Store :\n1. Uploadez l'AAB en Internal Testing\n2. Partagez le lien de test\n3. Téléchargez depuis le Play Store\n4. Testez 'Remove Ads' !"
        ),

        // ──────────────────────────────────────────────────────────────────────
        // WEB APIs BRIDGE
        // ──────────────────────────────────────────────────────────────────────
        "webApisBridge" to listOf(
            "Que sont les Web API Bridges ?" to
            "Android WebView ne supporte pas plusieurs Web APIs modernes. Votre application fournit automatiquement des polyfills :\n\n✅ Web Notifications\n✅ Web Share\n✅ Clipboard\n✅ window.close()\n✅ target=\"_blank\"",

            "Web Notifications" to
            "Notification.requestPermission() et new Notification() affichent de vraies notifications Android.",

            "Web Share API" to
            "navigator.share() ouvre la feuille de partage native Android.",

            "Clipboard API" to
            "navigator.clipboard.writeText() et readText() connectés au presse-papiers Android.",

            "window.close() et target=\"_blank\"" to
            "• window.close() ferme l'Activity\n• target=\"_blank\" s'ouvre dans le WebView",

            "Correspondance de domaine" to
            "google.com et www.google.com sont considérés identiques. Seuls les domaines différents s'ouvrent dans Chrome."
        )
    )
}
