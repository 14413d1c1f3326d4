/*
 * Holds the Spanish title and description text for each step of the in-app guides, keyed by a
 * short camelCase category name such as "oneSignal", "adMob" or "iap". The texts live in a single
 * read-only map that is built once, when the object is first used. Each category maps to an
 * ordered list of pairs. The first element of a pair is the step title and the second is its
 * description. Descriptions carry their own layout: "\n" line breaks, bullet and emoji characters,
 * and numbered lines all sit inside the strings, so no markup is added around them.
 */
package com.dorletec.generator.ui

/**
 * Spanish texts for the guide steps.
 * Format: category -> List of (localizedTitle, localizedDescription) pairs.
 */
object GuideStepsEs {
    /**
     * mapOf keeps insertion order, so categories iterate in the order written, and each list keeps
     * its step order. That order matters because some descriptions point to other steps by
     * position. For example, the seventh "oneSignal" step says to pick the file from "Paso 4",
     * which is the fourth pair (the google-services.json download), and not to upload the key from
     * "Paso 5", which is the fifth pair. Reordering or inserting pairs there would make those
     * references wrong. Titles repeat across categories, for example "Mejores prácticas", so a
     * title alone does not identify a step. If a category key were duplicated, mapOf would keep
     * only the last entry.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(
        "oneSignal" to listOf(
            "Crear cuenta OneSignal" to "Reg\u00edstrate gratis en OneSignal para empezar con notificaciones push. OneSignal ofrece notificaciones ilimitadas gratis.",
            "Crear nueva aplicaci\u00F3n" to "En el panel de OneSignal:\n\u2022 Haz clic en 'New App/Website'\n\u2022 Ingresa el nombre de tu app\n\u2022 Selecciona 'Google Android (FCM)'\n\u2022 Haz clic en 'Next'",
            "Crear proyecto Firebase" to "Necesitas un proyecto Firebase. Ve a Firebase Console y crea uno nuevo o usa uno existente.",
            "Agregar app Android a Firebase" to "En tu proyecto Firebase:\n\u2022 Haz clic en 'Add App' y selecciona Android\n\u2022 Ingresa el nombre del paquete (DEBE coincidir con el del generador)\n\u2022 Descarga 'google-services.json'\n\u2022 \u26A0\uFE0F IMPORTANTE: Este archivo lo subir\u00E1s al generador despu\u00E9s.\n\u2022 Haz clic en 'Continue'",
            "Crear clave de cuenta de servicio Firebase" to "OneSignal necesita un JSON de cuenta de servicio Firebase.\n\nEn Firebase Console:\n\u2022 Ve a Project Settings > Service accounts\n\u2022 Haz clic en 'Generate new private key'\n\u2022 Confirma y descarga el JSON\n\n\u26A0\uFE0F Este archivo es SOLO para OneSignal. NO lo subas al generador.",
            "Configurar OneSignal con cuenta de servicio" to "En la configuraci\u00F3n de OneSignal:\n\u2022 Selecciona 'Upload Service Account File'\n\u2022 Sube el JSON de la cuenta de servicio\n\u2022 Haz clic en 'Save & Continue'\n\u2022 Copia tu OneSignal App ID",
            "Configurar en Web2APK Generator" to "En la app generadora:\n1. Activa 'OneSignal' en el Paso 3\n2. Haz clic en 'Upload google-services.json'\n3. Selecciona el archivo del Paso 4\n\u26A0\uFE0F \u00A1NO subas la clave del Paso 5!\n4. Pega tu OneSignal App ID\n5. Genera tu APK",
            "Probar notificaciones push" to "Despu\u00E9s de instalar el APK:\n\u2022 Abre la app en tu dispositivo\n\u2022 Ve al panel de OneSignal\n\u2022 Navega a 'Messages' > 'New Push'\n\u2022 Crea y env\u00EDa una notificaci\u00F3n de prueba\n\u2022 Deber\u00EDas recibirla en segundos",
            "Notas importantes" to "\u26A0\uFE0F Nombre del paquete: DEBE coincidir exactamente en Firebase y en tu app\n\n\u26A0\uFE0F Archivo: Siempre sube google-services.json al usar OneSignal\n\n\u26A0\uFE0F Primer uso: Los usuarios deben abrir la app al menos una vez\n\n\u2705 Gratis para siempre: OneSignal es 100% gratuito"
        ),
        "adMob" to listOf(
            "Crear cuenta AdMob" to "Reg\u00EDstrate en Google AdMob. Necesitas una cuenta Google. AdMob es la plataforma de publicidad m\u00F3vil de Google.",
            "Agregar tu app" to "En el panel AdMob:\n\u2022 Haz clic en 'Apps'\n\u2022 Haz clic en 'Add App'\n\u2022 Selecciona 'No' para la pregunta de app store\n\u2022 Ingresa el nombre\n\u2022 Selecciona 'Android'\n\u2022 Haz clic en 'Add'",
            "Obtener App ID" to "Despu\u00E9s de crear la app:\n\u2022 Copia el App ID (formato: ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX)\n\u2022 Es diferente del Ad Unit ID\n\u2022 Se usa en AndroidManifest.xml",
            "Crear bloque de anuncios (Banner)" to "En tu app AdMob:\n\u2022 Pesta\u00F1a 'Ad units'\n\u2022 'Add ad unit' \u2192 'Banner'\n\u2022 Nombra el bloque\n\u2022 'Create ad unit'\n\u2022 Copia el Ad Unit ID",
            "Configurar en el generador" to "En la app generadora:\n1. Activa 'Ads' en el Paso 3\n2. Elige ubicaci\u00F3n (Arriba o Abajo)\n3. Pega tu Banner Ad Unit ID\n4. Genera el APK",
            "Probar anuncios" to "Usa IDs de prueba oficiales de Google durante desarrollo:\n\n\uD83D\uDCCB AdMob App ID:\nca-app-pub-3940256099942544~3347511713\n\n\uD83D\uDCCB Banner Ad Unit ID:\nca-app-pub-3940256099942544/6300978111\n\n\uD83D\uDCCB Interstitial Ad Unit ID:\nca-app-pub-3940256099942544/1033173712\n\n\uD83D\uDCCB Rewarded Ad Unit ID:\nca-app-pub-3940256099942544/5224354917\n\n\uD83D\uDCCB Publisher ID:\npub-3940256099942544\n\nEstos IDs muestran anuncios reales sin generar ingresos. Reemplaza con los reales en producci\u00F3n.",
            "Anuncios intersticiales" to "Anuncios a pantalla completa que cubren toda la interfaz.\n\n\uD83D\uDCFA C\u00F3mo activar:\n1. Activa 'Enable Interstitial Ad' en Paso 3\n2. Ingresa el Ad Unit ID\n3. Elige modo de disparo:\n\n\uD83D\uDD04 Despu\u00E9s de navegaciones (por defecto):\nSe muestra cada N p\u00E1ginas.\n\n\uD83D\uDCF1 Al abrir la app:\nSe muestra una vez despu\u00E9s del splash.\n\n\u26A0\uFE0F Puedes activar Intersticial O Recompensado \u2014 no ambos.",
            "Anuncios con recompensa" to "Videos a pantalla completa que el usuario ve a cambio de una recompensa. Mayor ingreso.\n\n\uD83C\uDF81 C\u00F3mo activar:\n1. Activa 'Enable Rewarded Ad' en Paso 3\n2. Ingresa el Ad Unit ID\n3. Elige modo de disparo\n\n\uD83D\uDCA1 Action Count: Navegaciones entre cada anuncio. Recomendado: 3-5.\n\n\u26A0\uFE0F Pol\u00EDtica de Google: los anuncios con recompensa requieren el consentimiento del usuario. En 'After Navigations' y 'App Open' tu app muestra primero la pregunta '\u00BFVer un anuncio?' con un bot\u00F3n 'No, gracias'; el anuncio solo se reproduce si acepta. Para un bot\u00F3n 'ver anuncio y ganar' sin anuncios autom\u00E1ticos, usa On Demand.",
            "Consentimiento y Pol\u00EDtica de Privacidad (Obligatorio)" to "\u26A0\uFE0F AdMob requiere consentimiento para usuarios en EEE, Reino Unido, Suiza y estados de EE.UU.\n\nSe maneja autom\u00E1ticamente con Google UMP. La app:\n\n\u2022 Muestra di\u00E1logo de consentimiento\n\u2022 Muestra opci\u00F3n de rechazo\n\u2022 Solo solicita anuncios tras consentimiento\n\nDebes:\n1. En AdMob \u2192 Privacy & messaging \u2192 Crear mensaje europeo\n2. Crear mensaje de EE.UU.\n3. Configurar URL de Pol\u00EDtica de Privacidad\n4. Mencionar AdMob en la pol\u00EDtica",
            "Proceso de revisi\u00F3n" to "Despu\u00E9s de publicar:\n\u2022 AdMob revisa tu app (24-48 horas)\n\u2022 Inicialmente anuncios de prueba\n\u2022 Tras aprobaci\u00F3n, anuncios reales\n\u2022 Mant\u00E9n el contenido conforme a pol\u00EDticas",
            "Activar pagos" to "Para recibir ingresos:\n\u2022 Ve a 'Payments' en AdMob\n\u2022 Agrega m\u00E9todo de pago\n\u2022 Verifica tu direcci\u00F3n\n\u2022 Configura informaci\u00F3n fiscal\n\u2022 Pagos mensuales al alcanzar $100",
            "Mejores pr\u00E1cticas" to "\u2705 Banner abajo es menos intrusivo\n\n\u2705 Intersticial/Recompensado: elige uno\n\n\u2705 Action Count: empieza con 4-5\n\n\u2705 Siempre prueba con IDs de prueba\n\n\u2705 Monitorea el panel regularmente\n\n\u26A0\uFE0F Nunca hagas clic en tus propios anuncios\n\n\uD83D\uDCA1 Combina Banner + Intersticial o Recompensado",
            "Soluci\u00F3n de problemas" to "Problemas comunes:\n\n\u2022 Sin anuncios: Verifica Ad Unit ID (no App ID)\n\u2022 Prueba funciona pero real no: Espera la revisi\u00F3n\n\u2022 Fallo en solicitud: Verifica internet y cuenta\n\u2022 Cuenta suspendida: Revisa pol\u00EDticas y apela"
        ),
        "appAdsTxt" to listOf(
            "Por qu\u00e9 app-ads.txt es obligatorio" to "Google AdMob REQUIERE verificaci\u00F3n de app-ads.txt. Sin ella:\n\n\u274C Los anuncios pueden no mostrarse\n\u274C Puedes perder ingresos\n\u274C Tu cuenta puede ser restringida\n\n\u2705 Con app-ads.txt: Mayor fill rate y mejor CPM",
            "Obtener Publisher ID" to "Tu Publisher ID es la primera parte del App ID de AdMob:\n\n\u2022 App ID: ca-app-pub-1234567890123456~1234567890\n\u2022 Publisher ID: pub-1234567890123456",
            "Obtener sitio web del desarrollador" to "Necesitas una URL para alojar app-ads.txt. Puede ser tu sitio personal, de empresa, GitHub Pages o cualquier dominio propio. Debe ser p\u00FAblico y usar HTTPS.",
            "Generar app-ads.txt" to "En el generador (Paso 3 \u2014 secci\u00F3n AdMob):\n\n1. Ingresa tu Publisher ID\n2. Ingresa la URL del sitio\n3. Haz clic en 'Generate app-ads.txt'\n4. El contenido se mostrar\u00E1\n5. Premium: se guarda autom\u00E1ticamente",
            "Subir a tu sitio" to "Sube app-ads.txt al directorio ra\u00EDz:\n\n\u2022 Debe estar en: https://tudominio.com/app-ads.txt\n\u2022 No en subcarpeta\n\u2022 Texto plano\n\u2022 Acceso p\u00FAblico",
            "Formato del contenido" to "Tu archivo debe contener exactamente este formato:",
            "Verificar en AdMob" to "Despu\u00E9s de subir:\n\n1. Ve al panel AdMob\n2. Settings > Account Information\n3. Busca el estado 'app-ads.txt'\n4. Puede tardar 24-48 horas\n5. Debe mostrar 'Verified'",
            "Probar tu archivo" to "Antes de esperar verificaci\u00F3n:\n\n\u2022 Abre: https://tudominio.com/app-ads.txt\n\u2022 Debes ver el contenido\n\u2022 Error 404: archivo mal ubicado\n\u2022 HTML en vez de texto: tipo incorrecto",
            "Problemas comunes" to "\u274C No encontrado (404): Sube al directorio ra\u00EDz\n\n\u274C Formato incorrecto: Usa EXACTAMENTE el formato mostrado\n\n\u274C Publisher ID incorrecto: Verifica nuevamente\n\n\u2705 M\u00FAltiples Publisher IDs: Uno por l\u00EDnea\n\n\u2705 Subdominio: El archivo tambi\u00E9n debe estar ah\u00ED",
            "Ejemplo con GitHub Pages" to "Sin sitio web, usa GitHub Pages (GRATIS):\n\n1. Crea repositorio: tunombre.github.io\n2. Sube app-ads.txt a la ra\u00EDz\n3. Activa GitHub Pages\n4. URL: https://tunombre.github.io/app-ads.txt\n5. Usa esta URL en el generador"
        ),
        "tawk" to listOf(
            "Crear cuenta Tawk.to" to "Reg\u00EDstrate gratis en Tawk.to. Chat en vivo completamente gratuito con chats y agentes ilimitados.",
            "Crear propiedad" to "Despu\u00E9s de iniciar sesi\u00F3n:\n\u2022 'Add Property'\n\u2022 Nombre del sitio\n\u2022 URL del sitio\n\u2022 'Create Property'",
            "Obtener c\u00F3digo del widget" to "En el panel Tawk.to:\n\u2022 Administration (\u2699\uFE0F)\n\u2022 Selecciona tu propiedad\n\u2022 'Chat Widget'\n\u2022 'Get Widget Code'\n\u2022 Copia el snippet JavaScript completo",
            "Configurar en el generador" to "En el generador (requiere Premium):\n1. Activa 'Live Chat' en Paso 3\n2. Pega el snippet JavaScript COMPLETO\n3. El bot\u00F3n de chat aparecer\u00E1 en el men\u00FA lateral\n\n\u26A0\uFE0F El chat en vivo es funci\u00F3n Premium.",
            "Probar chat en vivo" to "Despu\u00E9s de instalar:\n\u2022 Busca el \u00EDcono de chat en el men\u00FA lateral\n\u2022 Toca para abrir\n\u2022 En Tawk.to ve 'Conversations'\n\u2022 Responde desde el panel o la app Tawk.to\n\n\uD83D\uDCA1 Instala la app Tawk.to en tu celular.",
            "Personalizar widget" to "En Administration > Chat Widget:\n\u2022 Cambia el color\n\u2022 Horarios online/offline\n\u2022 Formulario pre-chat\n\u2022 Saludos autom\u00E1ticos\n\u2022 Respuestas predefinidas\n\n\u2705 Todo gratis"
        ),
        "promotionalTools" to listOf(
            "Creador de videos promocionales" to "Crea videos impresionantes con mockups de tel\u00E9fono, textos, efectos y m\u00FAsica.\n\n\uD83C\uDFAC Caracter\u00EDsticas:\n\u2022 10 estilos de m\u00FAsica\n\u2022 11 efectos visuales\n\u2022 Marco personalizable\n\u2022 Textos con animaci\u00F3n\n\u2022 M\u00FAltiples proporciones",
            "Generador de mockups" to "Coloca capturas dentro de marcos realistas. Perfecto para Play Store.\n\n\uD83D\uDCF1 Caracter\u00EDsticas:\n\u2022 M\u00FAltiples estilos\n\u2022 Colores personalizables\n\u2022 Fondos gradientes\n\u2022 Varios \u00E1ngulos\n\u2022 Alta resoluci\u00F3n",
            "Creador de banners" to "Crea gr\u00E1ficos para Play Store (1024\u00D7500) con \u00EDcono, t\u00EDtulo y fondo personalizado.",
            "Acceso y compartir archivos" to "Los archivos se guardan en carpetas p\u00FAblicas del dispositivo.\n\n\uD83D\uDCE4 Comparte por email, redes sociales o sube directamente a Play Console.",
            "Consejos para mejores resultados" to "\u2705 Capturas de alta calidad (1080p m\u00EDnimo)\n\n\u2705 Videos de 15-30 segundos\n\n\u2705 M\u00FAsica acorde al tema\n\n\u2705 Texto conciso\n\n\uD83D\uDCA1 Crea varias versiones y haz pruebas A/B"
        ),
        "immersiveKiosk" to listOf(
            "\u00BFQu\u00E9 es el modo quiosco inmersivo?" to "Oculta la barra de navegaci\u00F3n y la barra de estado permanentemente. La app ocupa toda la pantalla.\n\nIdeal para:\n\u2022 Quioscos / terminales POS\n\u2022 Apps de juegos\n\u2022 Se\u00F1alizaci\u00F3n digital\n\u2022 Tablets de exposici\u00F3n\n\u2022 Tablets de restaurante",
            "Activar en el generador" to "En Paso 2:\n\n1. Busca 'Display Options'\n2. Activa 'Immersive Kiosk Mode'\n3. Genera el APK\n\nSin cambios en el sitio web.",
            "C\u00F3mo salen los usuarios" to "Desliza desde el borde de la pantalla para ver la navegaci\u00F3n brevemente.\n\n\u26A0\uFE0F Con 'Exit Confirmation' activado, el usuario debe deslizar para el bot\u00F3n atr\u00E1s.\n\n\uD83D\uDCA1 Para bloqueo total: desactiva Pull-to-Refresh y pon Links en 'Internal'.",
            "Mejores pr\u00E1cticas" to "\u2705 Prueba bien antes de desplegar\n\n\u2705 Combina con bloqueo de orientaci\u00F3n\n\n\u2705 Desactiva zoom para quioscos t\u00E1ctiles\n\n\u26A0\uFE0F No recomendado para apps generales\n\n\u26A0\uFE0F Pol\u00EDtica de Google Play: indica claramente el prop\u00F3sito"
        ),
        "pip" to listOf(
            "\u00BFQu\u00E9 es Picture-in-Picture?" to "PiP muestra tu app en una ventana flotante peque\u00F1a al presionar Home.\n\nIdeal para:\n\u2022 Streaming de video\n\u2022 Transmisiones deportivas\n\u2022 Videoconferencias\n\u2022 Visualizadores de m\u00FAsica\n\u2022 Plataformas educativas",
            "Activar en el generador" to "En Paso 2:\n\n1. 'Display Options'\n2. Activa 'Picture-in-Picture (PiP)'\n3. Genera el APK\n\nRequiere Android 8.0+.",
            "C\u00F3mo funciona" to "Con PiP activado:\n\n1. El usuario ve video\n2. Presiona Home\n3. La app se reduce a ventana flotante\n4. Puede usar otras apps\n5. Tocar la ventana restaura la app",
            "Optimizaci\u00F3n del sitio (opcional)" to "Tu sitio puede detectar PiP y optimizar la vista ocultando men\u00FAs y mostrando solo el video.",
            "Limitaciones" to "\u26A0\uFE0F Solo Android 8.0+\n\n\u26A0\uFE0F Algunos dispositivos no soportan PiP\n\n\u26A0\uFE0F Tama\u00F1o controlado por Android\n\n\u2705 Funciona con video y no-video\n\n\u2705 Sin cambios en el sitio"
        ),
        "backgroundAudio" to listOf(
            "\u00BFQu\u00E9 es el audio en segundo plano?" to "El audio sigue reproduci\u00E9ndose al cambiar de app o apagar la pantalla.\n\nIdeal para:\n\u2022 Streaming de m\u00FAsica\n\u2022 Podcasts\n\u2022 Radios online\n\u2022 Apps de meditaci\u00F3n\n\u2022 Canales musicales de YouTube",
            "Activar en el generador" to "En Paso 2:\n\n1. 'Display Options'\n2. Activa 'Background Audio Playback'\n3. Genera el APK",
            "C\u00F3mo funciona" to "Normalmente el WebView pausa los medios en segundo plano. Con esta funci\u00F3n:\n\n\u2022 WebView NO se pausa\n\u2022 Audio sigue reproduci\u00E9ndose\n\u2022 Video tambi\u00E9n contin\u00FAa (parte de audio)\n\n\uD83D\uDCA1 Combina con PiP para sitios de video.",
            "Consumo de bater\u00EDa" to "\u26A0\uFE0F Mantiene el WebView activo, consume m\u00E1s bater\u00EDa.\n\n\u2705 Activa solo cuando sea necesario\n\n\u2705 El usuario puede pausar desde el sitio",
            "Mejores pr\u00E1cticas" to "Para mejor experiencia:\n\n\u2705 Usa elementos HTML5 <audio> o <video>\n\u2705 Controles play/pause accesibles\n\u2705 Maneja 'visibilitychange' correctamente\n\u2705 No pauses autom\u00E1ticamente al perder foco"
        ),
        "deepLinking" to listOf(
            "\u00BFQu\u00E9 son los deep links?" to "Permiten que fuentes externas abran tu app en una p\u00E1gina espec\u00EDfica.\n\nDos tipos autom\u00E1ticos:\n\n1. \uD83C\uDF10 Links universales: URL completa del sitio\n2. \u26A1 Esquema personalizado: miapp://ruta",
            "C\u00F3mo funcionan los URLs con esquema" to "Al tocar miapp://productos/zapatos, la app:\n\n1. Recibe la URL\n2. La mapea al sitio web\n3. Abre el WebView en la p\u00E1gina correcta\n\n\u2705 El esquema se deriva del nombre de la app.",
            "Links universales (URL del sitio)" to "Tu app se registra autom\u00E1ticamente para tu dominio. Al hacer clic en un link del sitio en email o SMS, Android ofrece abrir la app.",
            "Probar deep links via ADB" to "Prueba desde una PC conectada por USB:\n\n1. Activa depuraci\u00F3n USB\n2. Conecta por USB\n3. Ejecuta los comandos de verificaci\u00F3n.",
            "Deep links en notificaciones push" to "En OneSignal, pega cualquier deep link en 'Launch URL'.\n\nAmbos tipos funcionan:\n\u2705 https://misitio.com/oferta\n\u2705 miapp://oferta",
            "Importante: Comportamiento en caliente" to "Si la app ya est\u00E1 en segundo plano, Android entrega el link sin reiniciar.\n\n\u2705 Tu app lo maneja autom\u00E1ticamente.\n\n\u26A0\uFE0F Si solo abre la p\u00E1gina principal:\n\u2022 Verifica que la URL coincide\n\u2022 Verifica la ruta del esquema"
        ),
        "fullscreenVideo" to listOf(
            "Video a pantalla completa integrado" to "Tu app ya soporta video a pantalla completa nativo. Al tocar fullscreen en un <video> HTML5:\n\n\u2022 Modo inmersivo\n\u2022 Rotaci\u00F3n autom\u00E1tica a horizontal\n\u2022 Barras ocultas\n\u2022 Restaura orientaci\u00F3n al salir\n\n\u00A1Funciona autom\u00E1ticamente!",
            "Fuentes de video compatibles" to "Tipos compatibles:\n\n\u2705 HTML5 <video>\n\u2705 YouTube embeds\n\u2705 Vimeo embeds\n\u2705 MP4/WebM\n\u2705 HLS (.m3u8)\n\n\u26A0\uFE0F Contenido DRM puede no funcionar",
            "Mejores pr\u00E1cticas de video" to "Para mejor experiencia en la app generada:",
            "Combinar con PiP" to "Para la mejor experiencia:\n\n1. Ve video\n2. Fullscreen \u2192 modo horizontal inmersivo\n3. Atr\u00E1s \u2192 normal\n4. Home \u2192 ventana PiP\n\n\u00A1Experiencia tipo YouTube!"
        ),
        "chromecast" to listOf(
            "\u00BFQu\u00E9 es el soporte Chromecast?" to "Permite transmitir video/audio a TV o pantalla inteligente. La app proporciona un puente JavaScript.\n\nIdeal para:\n\u2022 Streaming\n\u2022 M\u00FAsica\n\u2022 Galer\u00EDas\n\u2022 Presentaciones\n\u2022 Se\u00F1alizaci\u00F3n digital",
            "C\u00F3mo funciona" to "La app inyecta window.DorleTec en el WebView. Tu sitio lo llama para transmisi\u00F3n nativa.\n\n1. Usuario toca 'Transmitir'\n2. JS llama castMedia(url)\n3. Android abre selector de dispositivos\n4. Selecciona Chromecast\n5. Media se reproduce en TV",
            "Agregar bot\u00F3n de transmisi\u00F3n" to "Agrega un bot\u00F3n en tu sitio que llame al puente JS:",
            "Tipos de media compatibles" to "El puente soporta:\n\n\u2705 Video (MP4, WebM)\n\u2705 Audio (MP3, AAC, OGG)\n\u2705 HLS (.m3u8)\n\u2705 DASH (.mpd)\n\n\u26A0\uFE0F DRM requiere configuraci\u00F3n adicional\n\n\u26A0\uFE0F P\u00E1ginas HTML no se pueden transmitir",
            "Detectar entorno de la app" to "Tu sitio puede detectar si est\u00E1 dentro de la app para mostrar/ocultar el bot\u00F3n:",
            "Alternativa para navegador" to "En navegador normal window.DorleTec no existe. Siempre verifica:\n\n\u2705 if (window.DorleTec)\n\u2705 Mensaje alternativo\n\u2705 Banner 'Descarga la app'"
        ),
        "abandonedCart" to listOf(
            "\u00BFQu\u00E9 son los deep links de carrito abandonado?" to "Cuando un usuario agrega productos pero no compra, env\u00EDas un push que lo lleva de vuelta al carrito.\n\n\u2022 \uD83D\uDCC8 Recupera 10-30% de carritos\n\u2022 \uD83D\uDCB0 Recuperaci\u00F3n directa de ingresos\n\u2022 \uD83C\uDFAF Notificaciones precisas\n\u2022 \u23F0 Urgencia temporal",
            "Requisitos previos" to "Necesitas:\n\n1. \u2705 OneSignal activado\n2. \u2705 URLs \u00FAnicos de carrito\n3. \u2705 Rastreo de carritos abandonados\n\nShopify, WooCommerce etc. tienen rastreo integrado.",
            "M\u00E9todo 1: Push simple con URL" to "Lo m\u00E1s f\u00E1cil \u2014 env\u00EDa push con la URL del carrito. \u00A1Sin JSON ni c\u00F3digo!",
            "M\u00E9todo 2: Push con JSON (Avanzado)" to "Para m\u00E1s control, env\u00EDa datos JSON. Tu JavaScript puede leerlos:",
            "Manejar datos JSON en el sitio" to "Cuando la app abre desde una notificaci\u00F3n con JSON, puedes leer los par\u00E1metros URL:",
            "Automatizaci\u00F3n con webhooks" to "Para recuperaci\u00F3n totalmente autom\u00E1tica:\n\n1. Usuario abandona carrito\n2. Servidor detecta tras 1 hora\n3. Llama API de OneSignal\n4. Usuario toca \u2192 vuelve al carrito\n\nLa mayor\u00EDa de plataformas tienen plugins para OneSignal.",
            "Mejores pr\u00E1cticas" to "\u2705 Primer recordatorio: 1 hora despu\u00E9s\n\n\u2705 Segundo: 24 horas con descuento\n\n\u2705 Urgencia: 'Stock limitado'\n\n\u2705 Personaliza con nombre del producto\n\n\u2705 Descuento 5-15%\n\n\u26A0\uFE0F M\u00E1ximo 2-3 recordatorios\n\n\u26A0\uFE0F Respeta preferencias",
            "Seguimiento de \u00E9xito" to "Monitorea tu tasa de recuperaci\u00F3n:\n\n\uD83D\uDCCA OneSignal: CTR, entregas vs clics\n\n\uD83D\uDCCA Tu sitio: conversiones de notificaciones\n\n\uD83D\uDCA1 Pruebas A/B de mensajes y horarios"
        ),
        "offlineWebsite" to listOf(
            "Preparar archivos del sitio" to "Re\u00FAne HTML, CSS, JS e im\u00E1genes en una carpeta. El archivo principal debe ser 'index.html'.\n\n\u2022 Usa rutas relativas\n\u2022 Evita rutas absolutas\n\u2022 Respeta may\u00FAsculas/min\u00FAsculas",
            "Crear archivo ZIP" to "Comprime en .zip est\u00E1ndar.\n\nEstructura recomendada:\n\u2022 index.html\n\u2022 style.css (opcional)\n\u2022 script.js (opcional)\n\u2022 images/... (opcional)\n\n\u2705 El generador acepta ambos formatos de ZIP.\n\n\u26A0\uFE0F Evita anidamiento profundo.",
            "Prueba m\u00EDnima r\u00E1pida" to "1. Crea carpeta test_site\n2. Agrega index.html\n3. Pega HTML de ejemplo\n4. Comprime como test_site.zip\n5. En Paso 1, selecciona Offline ZIP\n6. Genera e instala\n\nSi funciona, tu pipeline est\u00E1 bien.",
            "Seleccionar modo offline" to "En el generador (Paso 1):\n1. 'Offline ZIP'\n2. 'Choose Website ZIP'\n3. Selecciona tu .zip",
            "Generar APK" to "Completa los pasos restantes y haz clic en 'Generate APK'. \u00A1Tu sitio funcionar\u00E1 sin internet!",
            "Soluci\u00F3n de problemas" to "\u274C Pantalla blanca? Abre index.html en navegador.\n\u274C ZIP simple no funciona? Reconstruye con \u00FAltima versi\u00F3n.\n\u274C Im\u00E1genes/CSS/JS rotos? Verifica rutas relativas.\n\u274C CSS no carga? Verifica may\u00FAsculas.\n\u274C M\u00F3dulos JS fallan? Verifica rutas en el ZIP."
        ),
        "documentApk" to listOf(
            "Preparar documentos" to "Re\u00FAne los PDFs. Los nombres aparecer\u00E1n en el men\u00FA 'Mi Biblioteca'.",
            "Seleccionar modo documento" to "En Paso 1:\n1. 'PDF Library'\n2. 'Choose PDF Files'\n3. Mant\u00E9n presionado para seleccionar m\u00FAltiples\n4. Confirma",
            "Personalizar app" to "Define nombre, color e \u00EDcono para tu biblioteca digital.",
            "Caracter\u00EDsticas de la app" to "\u2705 Biblioteca integrada\n\u2705 B\u00FAsqueda por t\u00EDtulos\n\u2705 Lector PDF profesional con zoom\n\u2705 Totalmente offline",
            "Mejores pr\u00E1cticas" to "\u2022 Optimiza tama\u00F1o de PDFs\n\u2022 Usa nombres descriptivos\n\u2022 L\u00EDmite 100 MB total"
        ),
        "photoStory" to listOf(
            "Preparar im\u00E1genes" to "Re\u00FAne im\u00E1genes (JPG, PNG) de alta calidad.",
            "Seleccionar modo 'Photo Story'" to "En la pantalla principal, selecciona 'Photo Story to APK'.",
            "Elegir im\u00E1genes" to "Selecciona m\u00FAltiples archivos.",
            "Direcci\u00F3n de desplazamiento" to "Elige horizontal o vertical.",
            "Generar APK/AAB" to "Completa detalles y genera. Im\u00E1genes incluidas offline."
        ),
        "audioToApk" to listOf(
            "Preparar archivos de audio" to "Re\u00FAne los audios (MP3, WAV, M4A).",
            "Seleccionar modo 'Audio to APK'" to "Elige 'Audio to APK' en la pantalla principal.",
            "Importar pistas" to "Selecciona m\u00FAltiples archivos de audio.",
            "Configurar reproducci\u00F3n" to "Activa AutoPlay y Resume Playback.",
            "Crear app de m\u00FAsica" to "Configura \u00EDcono, colores y nombre, luego genera."
        ),
        "videoToApk" to listOf(
            "Preparar videos" to "Prepara los videos (MP4, MKV, WebM).",
            "Seleccionar modo 'Video to APK'" to "Elige 'Video to APK'.",
            "Agregar videos" to "Selecciona los archivos de video para reproducci\u00F3n offline.",
            "Configurar reproductor" to "Activa AutoPlay y Resume Playback. Formato vertical de reels.",
            "Finalizar y generar" to "Completa los detalles y genera."
        ),
        "multimediaMetadata" to listOf(
            "\uD83C\uDFAC Elegir modo" to "Selecciona 'Audio Converter' o 'Video Converter'.",
            "\uD83D\uDCC2 Seleccionar archivos" to "Elige tus archivos multimedia.",
            "\uD83C\uDFF7\uFE0F Abrir editor de metadatos" to "Aparece el bot\u00F3n '\uD83C\uDFF7\uFE0F Edit Titles & Categories'.",
            "\u270D\uFE0F T\u00EDtulos y categor\u00EDas" to "Agrega t\u00EDtulos profesionales y categor\u00EDas para organizar playlists.",
            "\uD83D\uDCDC Navegaci\u00F3n por playlist" to "Toca '\uD83D\uDCDC Playlist' o '\uD83D\uDCC1 Topics' para navegar."
        ),
        "reactFramework" to listOf(
            "\u2705 Frameworks compatibles" to "Convierte apps de:\n\n\u2022 React (Vite)\n\u2022 Next.js\n\u2022 Astro\n\u2022 Vue.js (Vite)\n\n\u00A1Todos funcionan autom\u00E1ticamente!",
            "\uD83D\uDCE6 Dos formas de subir" to "Opci\u00F3n A \u2014 C\u00F3digo fuente (M\u00E1s f\u00E1cil):\nComprime y sube. La nube compila.\n\nOpci\u00F3n B \u2014 Build listo:\nEjecuta 'npm run build' primero.\n\n\uD83D\uDCA1 Opci\u00F3n A recomendada.",
            "\uD83D\uDCC1 Preparar el ZIP" to "1. Abre la carpeta del proyecto\n2. Selecciona TODO\n3. Comprime\n\n\u26A0\uFE0F package.json en la ra\u00EDz.",
            "\uD83D\uDE80 Generar APK" to "1. 'Offline ZIP' en Paso 1\n2. Elige el ZIP\n3. Framework detectado autom\u00E1ticamente\n4. Completa los datos\n5. 'Generate APK'\n\n\uD83D\uDCF6 Internet necesario para c\u00F3digo fuente.",
            "\uD83C\uDFAF Consejos" to "\u2022 Haz tu app SPA\n\u2022 Backend online\n\u2022 Im\u00E1genes en 'public/' se incluyen\n\u2022 Prueba en navegador primero",
            "\u274C Qu\u00E9 NO funciona" to "\u2022 Server-side\n\u2022 Apps con Node.js\n\u2022 WordPress, Shopify, CMS\n\u2022 Svelte y Angular (\u00A1pronto!)",
            "\uD83D\uDCE5 Descargar ejemplos" to "Proyectos de prueba listos para usar.",
            "\uD83D\uDCE5 Ejemplo Next.js" to "App Next.js con m\u00FAltiples p\u00E1ginas.",
            "\uD83D\uDCE5 Ejemplo Astro" to "Sitio est\u00E1tico r\u00E1pido con Astro.",
            "\uD83D\uDCE5 Ejemplo HTML simple" to "Test m\u00EDnimo con solo index.html.",
            "\uD83D\uDCE5 Ejemplo HTML + CSS" to "Test con index.html + style.css."
        ),
        "cssJsInjection" to listOf(
            "\u00BFQu\u00E9 es CSS/JS Quick Injection?" to "Agrega el MISMO CSS/JS en TODAS las p\u00E1ginas.\n\n\u2705 Ideal para: branding, ocultar elementos, correcciones de layout, botones flotantes.\n\n\u274C NO para: c\u00F3digo por URL espec\u00EDfico o automaciones complejas \u2192 usa Smart User Scripts.",
            "D\u00F3nde encontrarlo" to "Paso 4 \u2192 \uD83C\uDFA8 CSS / JS Quick Injection.\n\nDos campos: Custom CSS y Custom JavaScript. Ambos opcionales.",
            "Ejemplo 1: Ocultar cookies y encabezado" to "Eliminar encabezado y banner de cookies globalmente:",
            "Ejemplo 2: Modo oscuro completo (solo CSS)" to "Oscurecer cualquier sitio con un filtro CSS:",
            "Ejemplo 3: Correcci\u00F3n de escala/zoom" to "\u00BFSitio muy peque\u00F1o o grande en m\u00F3vil?",
            "Ejemplo 4: Bot\u00F3n WhatsApp flotante (JS)" to "Agrega bot\u00F3n WhatsApp flotante (cambia el n\u00FAmero):",
            "Ejemplo 5: Aceptar cookies autom\u00E1ticamente (JS)" to "Hace clic autom\u00E1tico en 'Aceptar':",
            "C\u00F3mo funciona internamente" to "\u2022 CSS como <style> en <head>.\n\u2022 JS como <script> despu\u00E9s de cargar.\n\u2022 En CADA p\u00E1gina.\n\u2022 Sin inyecci\u00F3n doble.\n\u2022 Funciona offline.\n\n\u26A0\uFE0F Despu\u00E9s de cargar. Para pre-carga usa Smart User Scripts."
        ),
        "smartUserScripts" to listOf(
            "\u00BFQu\u00E9 son Smart User Scripts?" to "Scripts individuales con:\n  \uD83C\uDF10 Patrones de URL\n  \u23F1 Timing\n  \u2705 On/off\n\nComo Greasemonkey/Tampermonkey integrado.\n\nDiferencia: Quick = todo, Smart = por script/URL/timing.",
            "D\u00F3nde encontrarlo" to "Paso 4 \u2192 \uD83E\uDD16 Smart User Scripts.\n\n'+ Add' para crear. Cada script tiene: nombre, patrones URL, Run At, c\u00F3digo, activado.",
            "Ejemplos de patrones URL" to "Usa * como comod\u00EDn:",
            "Explicaci\u00F3n de Run-At" to "\u2022 document-end (por defecto): Despu\u00E9s de cargar.\n\n\u2022 document-start \u26A1: Antes de renderizar. Elimina CSP.\n\n\u2022 document-idle \u23F1: 1.5s despu\u00E9s. Para AJAX tard\u00EDo.",
            "Ejemplo 1: Auto-login en /login" to "Match: https://miapp.com/login\nRun-at: document-end",
            "Ejemplo 2: Ocultar paywall" to "Match: https://news.site.com/article/*\nRun-at: document-end",
            "Ejemplo 3: Contenido din\u00E1mico" to "Match: *://*/*\nRun-at: document-end",
            "Ejemplo 4: Modo oscuro forzado" to "Match: *://*/*\nRun-at: document-start",
            "Ejemplo 5: Analytics personalizado" to "Match: https://mitienda.com/*\nRun-at: document-idle",
            "Seguridad y limitaciones" to "\u26A1 document-start elimina CSP. Solo sitios confiables.\n\n\uD83D\uDD12 Same-Origin Policy aplica.\n\n\u2705 Protecci\u00F3n contra doble ejecuci\u00F3n.\n\n\u2705 Funciona offline."
        ),
        "mediaNotification" to listOf(
            "\u00BFQu\u00E9 es Media Notification Bridge?" to "Cuando tu sitio reproduce m\u00FAsica, Android no lo sabe. El Bridge informa:\n\u2022 Qu\u00E9 suena (t\u00EDtulo, artista, car\u00E1tula)\n\u2022 Estado de reproducci\u00F3n\n\nAndroid muestra controles de media.\n\nPuente bidireccional: Tu JS \u27F7 Pantalla de bloqueo",
            "Activar en el generador" to "Paso 4:\n\n1. Activa '\uD83C\uDFB5 Media Notification'\n2. Genera el APK",
            "Paso 1 \u2014 Informar qu\u00E9 suena" to "Llama esto al iniciar una pista. Android actualiza inmediatamente.",
            "Paso 2 \u2014 Actualizar estado" to "Llama al cambiar reproducci\u00F3n. Android muestra el bot\u00F3n correcto.",
            "Paso 3 \u2014 Escuchar botones" to "El usuario puede presionar Play/Pause/Next/Prev. Define el callback.",
            "Paso 4 \u2014 Limpiar notificaci\u00F3n" to "Al detener, llama esto para volver a la notificaci\u00F3n b\u00E1sica.",
            "Por qu\u00E9 Play/Pause es autom\u00E1tico pero Next/Prev requiere c\u00F3digo" to "El 'Automatic Media Tracker' detecta <video>/<audio> para Play/Pause.\n\nPero Next/Prev necesita MediaSession API o window.DorleTecOnMediaAction.",
            "Ejemplo completo" to "Ejemplo para conectar HTML5 audio con notificaci\u00F3n Android:",
            "Aspecto de la notificaci\u00F3n" to "Aparece en la cortina y pantalla de bloqueo con controles de media.\n\nBotones Bluetooth y Android Auto tambi\u00E9n funcionan.",
            "Requisitos y l\u00EDmites" to "\u2705 Necesita 'Foreground Service'\n\n\u2705 Car\u00E1tula: imagen p\u00FAblica HTTPS\n\n\u26A0\uFE0F Siempre llama setPlaybackState()\n\n\u26A0\uFE0F window.WebToApk solo en la app.",
            "Protecci\u00F3n para navegador" to "Usa wrapper para que no falle en Chrome/Safari:"
        ),
        "nativeFolderAccess" to listOf(
            "Qu\u00E9 hace esta funci\u00F3n" to "Acceso controlado a una carpeta Android elegida por el usuario via SAF.\n\nNO da acceso total al almacenamiento.",
            "Activar en el generador" to "Paso 4: Activa 'Native Folder Access (SAF)'.\n\n\u26A0\uFE0F Android 11+: necesita permiso 'All Files Access'.",
            "Verificaci\u00F3n de compatibilidad" to "Siempre verifica para navegadores:",
            "Solicitar acceso" to "Llama requestAccess() desde una acci\u00F3n del usuario.",
            "Operaciones b\u00E1sicas" to "Despu\u00E9s del acceso: listar, crear directorios, leer/escribir texto, renombrar, eliminar.",
            "Renombrar y eliminar" to "Rename cambia el nombre. Delete soporta recursivo.",
            "Buenos casos de uso" to "\u2705 Notas offline\n\u2705 CSV/JSON\n\u2705 Backup local\n\u2705 Editores HTML\n\u2705 Dashboards con exportaci\u00F3n",
            "Limitaciones" to "\u26A0\uFE0F Solo Android\n\n\u26A0\uFE0F Enfocado en texto\n\n\u26A0\uFE0F Solo la carpeta concedida\n\n\u26A0\uFE0F Despu\u00E9s de cargar la p\u00E1gina",
            "Ejemplo completo" to "Conecta carpeta, crea directorio, escribe JSON y lista archivos:"
        ),
        "iconSplash" to listOf(
            "\u00CDcono \u2014 Tama\u00F1o requerido" to "Se redimensiona autom\u00E1ticamente.\n\n\u2705 512 \u00D7 512 px PNG con transparencia\n\u2705 Cuadrado (1:1)\n\n\u26A0\uFE0F Im\u00E1genes no cuadradas se recortan al centro.",
            "\u00CDcono \u2014 Internamente" to "El generador crea \u00EDconos para todas las densidades Android:\n\nmdpi (48px) \u2192 xxxhdpi (192px)\n\n512\u00D7512 garantiza nitidez en todas.",
            "Splash \u2014 Tama\u00F1o requerido" to "Llena toda la pantalla.\n\n\u2705 1080 \u00D7 1920 px PNG\n\u2705 Proporci\u00F3n 9:16\n\n\u26A0\uFE0F Otras proporciones se distorsionan.",
            "Splash \u2014 Consejos de dise\u00F1o" to "\u2022 Logo en el centro (~600\u00D7600 px zona segura)\n\u2022 Bordes simples\n\u2022 Sin texto importante en extremos\n\u2022 PNG-24",
            "Sin splash \u2014 Solo color" to "Sin imagen, la pantalla muestra:\n\n\u2022 Fondo de color s\u00F3lido\n\u2022 \u00CDcono centrado\n\u2022 Nombre del app debajo",
            "Checklist antes de generar" to "\u2611\uFE0F \u00CDcono cuadrado\n\u2611\uFE0F M\u00EDnimo 512 \u00D7 512\n\u2611\uFE0F PNG\n\u2611\uFE0F Splash 1080 \u00D7 1920\n\u2611\uFE0F Logo centrado"
        ),
        "playStoreVerification" to listOf(
            "\u00BFQu\u00E9 es la verificaci\u00F3n de Play Store?" to "Sistema para probar que eres el due\u00F1o leg\u00EDtimo de un APK sin PC.\n\nEl token se inserta en el APK y se refirma.",
            "Abrir la herramienta" to "Integrada en el generador:\n\n1. Men\u00FA \u2630\n2. '\uD83D\uDEE1\uFE0F Play Store Verification'\n\nSin PC necesaria.",
            "Paso 1 \u2014 Seleccionar APK" to "Toca 'Pick APK File'.\n\n\u2705 El mismo APK enviado a Google Play.\n\n\u26A0\uFE0F Generado por esta app.",
            "Paso 2 \u2014 Pegar token" to "Pega el token exactamente como lo recibiste.",
            "Paso 3 \u2014 Generar APK verificado" to "Toca 'Generate Verified APK'.\n\n1. Lee el APK\n2. Elimina verificaciones anteriores\n3. Inserta el token\n4. Refirma\n5. Guarda en Downloads",
            "Paso 4 \u2014 Compartir" to "Toca 'Share APK' para enviar por email, Drive, WhatsApp etc.",
            "Qu\u00E9 se inserta" to "Un archivo properties en la ruta requerida por Google:",
            "Clave de firma" to "Se refirma con la misma clave determin\u00EDstica.\n\n\u2705 Firma coincide\n\u2705 Sin keystore\n\n\u26A0\uFE0F Solo APKs de esta app.",
            "Preguntas frecuentes" to "P: \u00BFSe rompe la app? R: No.\nP: \u00BFActualizar en Play Store? R: No.\nP: \u00BFM\u00FAltiples APKs? R: S\u00ED.\nP: \u00BFToken expirado? R: Solicita uno nuevo."
        ),
        "iap" to listOf(
            "Crear producto administrado" to "En Google Play Console:\n\u2022 'Monetization' > 'In-app products'\n\u2022 'Create product'\n\u2022 Product ID, nombre, precio\n\u2022 'Activate'",
            "Obtener clave de licencia" to "En Play Console:\n\u2022 'Monetization' > 'Monetization setup'\n\u2022 Copia la clave RSA Base64\n\u2022 \u26A0\uFE0F La necesitar\u00E1s en el generador.",
            "Configurar en el generador" to "1. Activa 'Remove Ads (IAP)' en Paso 3\n2. Mismo Product ID\n3. Pega la clave\n4. Genera APK/AAB",
            "Configurar testers" to "En Play Console \u2192 'License testing':\n\u2022 Agrega tu Gmail\n\u2022 'RESPOND_NORMALLY'",
            "Probar en track interno" to "Las compras SOLO funcionan via Play Store:\n1. Sube AAB a Internal Testing\n2. Comparte link de prueba\n3. Descarga de Play Store\n4. Prueba 'Remove Ads'"
        ),
        "webApisBridge" to listOf(
            "\u00BFQu\u00E9 son los puentes Web API?" to "WebView no soporta varias Web APIs modernas. Tu app las polyfilla:\n\n\u2705 Web Notifications\n\u2705 Web Share\n\u2705 Clipboard\n\u2705 window.close()\n\u2705 target=\"_blank\"\n\nFunciona autom\u00E1ticamente.",
            "Web Notifications" to "Notification.requestPermission() y new Notification() muestran notificaciones Android reales.\n\n\u2022 Android 13+: di\u00E1logo de permiso\n\u2022 Android 12-: permitido por defecto",
            "Web Share API" to "navigator.share() abre la hoja nativa de compartir Android.",
            "Clipboard API" to "navigator.clipboard.writeText() y readText() conectados al portapapeles nativo.",
            "window.close() y target=\"_blank\"" to "\u2022 window.close() cierra la Activity\n\u2022 Links target=\"_blank\" se abren en WebView\n\u2022 window.open() funciona igual",
            "Coincidencia de dominios" to "Con 'External Links \u2192 Open in Browser':\n\n\u2022 google.com = www.google.com\n\u2022 Solo dominios diferentes abren Chrome"
        )
    )
}
