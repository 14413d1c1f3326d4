/*
 * Holds fixed, read-only text data and no behaviour: a single map built once, when the singleton
 * object is first accessed. Each guide id leads to an ordered list of steps. In each step, the
 * first string of the pair is a short heading and the second is the body text. Line breaks and
 * bullets are embedded directly in the strings, so a reader gets display-ready text and must keep
 * the list position to know which step comes first.
 */
package com.dorletec.generator.ui

/**
 * Portuguese (pt) guide step titles and descriptions, keyed by guide id.
 */
object GuideStepsPt {

    /**
     * mapOf keeps insertion order, so iterating yields the 27 guide ids in the order written, from
     * "oneSignal" down to "webApisBridge". The ids must stay unique, because mapOf keeps only the
     * last value for a repeated key. A lookup such as translations["pip"] returns five pairs whose
     * first heading is "O que é Picture-in-Picture?". A missing id returns null through Map.get.
     * Concatenated literals are joined when the map is built. "$100" stays literal text because a
     * Kotlin template name cannot start with a digit.
     */
    val translations: Map<String, List<Pair<String, String>>> = mapOf(

        "oneSignal" to listOf(
            "Criar conta OneSignal" to
                    "Cadastre-se gratuitamente no OneSignal para começar com notificações push. O OneSignal oferece notificações push ilimitadas gratuitamente.",

            "Criar novo aplicativo" to
                    "No painel do OneSignal:\n• Clique em 'New App/Website'\n• Digite o nome do seu app\n• Selecione 'Google Android (FCM)' como plataforma\n• Clique em 'Next'",

            "Criar projeto Firebase" to
                    "Você precisa de um projeto Firebase para o OneSignal funcionar. Acesse o Firebase Console e crie um novo projeto ou use um existente.",

            "Adicionar app Android ao Firebase" to
                    "No seu projeto Firebase:\n• Clique em 'Add App' e selecione Android\n• Digite o nome do pacote do app (DEVE ser igual ao definido no gerador)\n• Baixe o arquivo 'google-services.json'\n• ⚠️ IMPORTANTE: Este arquivo será enviado ao Web2APK Generator depois.\n• Clique em 'Continue' e finalize",

            "Criar chave da conta de serviço Firebase" to
                    "O OneSignal precisa de um JSON de conta de serviço Firebase para enviar notificações.\n\nNo Firebase Console:\n• Vá em Project Settings > Service accounts\n• Clique em 'Generate new private key'\n• Confirme e baixe o JSON\n\n⚠️ ATENÇÃO: Este arquivo é SOMENTE para o painel OneSignal. NÃO envie ao gerador Web2APK.",

            "Configurar OneSignal com conta de serviço" to
                    "Na configuração do OneSignal:\n• Quando pedir credenciais Firebase, escolha 'Upload Service Account File'\n• Envie o JSON da conta de serviço do Firebase\n• Clique em 'Save & Continue'\n• Copie seu OneSignal App ID (você precisará no gerador)",

            "Configurar no Web2APK Generator" to
                    "No app gerador:\n" +
                            "1. Ative 'OneSignal' no Passo 3\n" +
                            "2. Clique em 'Upload google-services.json'\n" +
                            "3. Selecione o arquivo 'google-services.json' (do Passo 4)\n" +
                            "⚠️ NÃO envie a chave da conta de serviço do Passo 5!\n" +
                            "4. Cole seu OneSignal App ID\n" +
                            "5. Gere seu APK",

            "Testar notificações push" to
                    "Após instalar o APK gerado:\n• Abra o app no dispositivo\n• Acesse o painel OneSignal\n• Vá em 'Messages' > 'New Push'\n• Crie e envie uma notificação de teste\n• Você deve recebê-la em segundos",

            "Observações importantes" to
                    "⚠️ Nome do pacote: O nome do pacote no Firebase DEVE ser exatamente igual ao do app\n\n" +
                            "⚠️ Upload de arquivo: Sempre envie google-services.json ao usar OneSignal\n\n" +
                            "⚠️ Primeiro acesso: Usuários devem abrir o app pelo menos uma vez para receber notificações\n\n" +
                            "✅ Gratuito para sempre: OneSignal é 100% gratuito com notificações ilimitadas"
        ),

        "adMob" to listOf(
            "Criar conta AdMob" to
                    "Cadastre-se no Google AdMob. Você precisa de uma conta Google. AdMob é a plataforma de publicidade mobile do Google.",

            "Adicionar seu app" to
                    "No painel AdMob:\n• Clique em 'Apps' no menu lateral\n• Clique em 'Add App'\n• Selecione 'No' para 'Is your app listed on a supported app store?'\n• Digite o nome do app\n• Selecione 'Android' como plataforma\n• Clique em 'Add'",

            "Obter App ID" to
                    "Após criar o app:\n• Copie o App ID exibido (formato: ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX)\n• Isso é diferente do Ad Unit ID\n• Será usado no AndroidManifest.xml",

            "Criar bloco de anúncio (Banner)" to
                    "No seu app AdMob:\n• Clique na aba 'Ad units'\n• Clique em 'Add ad unit'\n• Selecione 'Banner'\n• Digite o nome (ex: 'Main Banner')\n• Clique em 'Create ad unit'\n• Copie o Ad Unit ID",

            "Configurar no Web2APK Generator" to
                    "No app gerador:\n" +
                            "1. Ative 'Ads' no Passo 3\n" +
                            "2. Selecione posição do anúncio (Topo ou Base)\n" +
                            "3. Cole seu AdMob Banner Ad Unit ID\n" +
                            "4. Continue com outras configurações e gere o APK",

            "Testar anúncios" to
                    "Durante o desenvolvimento, use IDs de teste oficiais do Google para evitar violações. Copie-os para o gerador:\n\n" +
                            "📋 AdMob App ID:\n" +
                            "ca-app-pub-3940256099942544~3347511713\n\n" +
                            "📋 Banner Ad Unit ID:\n" +
                            "ca-app-pub-3940256099942544/6300978111\n\n" +
                            "📋 Interstitial Ad Unit ID:\n" +
                            "ca-app-pub-3940256099942544/1033173712\n\n" +
                            "📋 Rewarded Ad Unit ID:\n" +
                            "ca-app-pub-3940256099942544/5224354917\n\n" +
                            "📋 Publisher ID:\n" +
                            "pub-3940256099942544\n\n" +
                            "Esses IDs de teste mostram anúncios reais sem gerar receita ou violar políticas. Substitua pelos IDs reais em produção.",

            "Anúncios intersticiais" to
                    "Anúncios intersticiais são telas cheias que cobrem toda a interface. Usuários podem fechá-los para voltar ao app.\n\n" +
                            "📺 Como ativar:\n" +
                            "1. Ative 'Enable Interstitial Ad' no Passo 3\n" +
                            "2. Digite o Interstitial Ad Unit ID\n" +
                            "3. Escolha o modo de disparo:\n\n" +
                            "🔄 Após navegações (padrão):\n" +
                            "O anúncio aparece a cada N navegações.\n\n" +
                            "📱 Ao abrir o app:\n" +
                            "O anúncio aparece uma vez após a splash screen.\n\n" +
                            "⚠️ Você pode ativar Intersticial OU Recompensado — não ambos.",

            "Anúncios com recompensa" to
                    "Anúncios com recompensa são vídeos em tela cheia que usuários assistem em troca de uma recompensa. Geram maior receita.\n\n" +
                            "🎁 Como ativar:\n" +
                            "1. Ative 'Enable Rewarded Ad' no Passo 3\n" +
                            "2. Digite o Rewarded Ad Unit ID\n" +
                            "3. Escolha o modo de disparo:\n\n" +
                            "🔄 Após navegações (padrão):\n" +
                            "Similar ao intersticial — aparece a cada N páginas.\n\n" +
                            "📱 Ao abrir o app:\n" +
                            "O vídeo aparece ao abrir após a splash.\n\n" +
                            "💡 O que é Action Count?\n" +
                            "Número de navegações entre cada anúncio. Menor = mais anúncios. Recomendado: 3-5.\n\n" +
                            "⚠️ Política do Google: anúncios com recompensa exigem o consentimento do usuário. Nos modos 'After Navigations' e 'App Open', seu app mostra primeiro a pergunta 'Assistir a um anúncio?' com um botão 'Não, obrigado'; o anúncio só toca se o usuário aceitar. Para um botão 'assistir anúncio para ganhar' sem anúncios automáticos, use On Demand.",

            "Consentimento e Política de Privacidade (Obrigatório)" to
                    "⚠️ O AdMob exige consentimento para usuários no EEE, Reino Unido, Suíça e estados dos EUA.\n\n" +
                            "Isso é tratado automaticamente pelo Google UMP. O app vai:\n\n" +
                            "• Mostrar diálogo de consentimento para usuários do EEE/UK/Suíça\n" +
                            "• Mostrar opção de recusa para estados dos EUA aplicáveis\n" +
                            "• Solicitar anúncios somente após consentimento\n\n" +
                            "O que VOCÊ deve fazer:\n" +
                            "1. No AdMob → Privacy & messaging → Crie mensagem de regulamentação europeia\n" +
                            "2. Crie mensagem de regulamentação dos EUA\n" +
                            "3. Defina a URL da Política de Privacidade no gerador\n" +
                            "4. Certifique-se de que a política menciona publicidade AdMob",

            "Processo de revisão" to
                    "Após publicar o app:\n• AdMob revisará seu app (geralmente 24-48 horas)\n• Inicialmente, aparecerão anúncios de teste\n• Após aprovação, anúncios reais começam a aparecer\n• Mantenha o conteúdo em conformidade com as políticas",

            "Ativar pagamentos" to
                    "Para receber receita de anúncios:\n• Vá em 'Payments' no painel AdMob\n• Adicione método de pagamento\n• Verifique seu endereço\n• Configure informações fiscais\n• Pagamentos mensais após atingir $100",

            "Melhores práticas" to
                    "✅ Banner: Posição inferior é menos intrusiva\n\n" +
                            "✅ Intersticial/Recompensado: Escolha um, não ambos\n\n" +
                            "✅ Action Count: Comece com 4-5 navegações entre anúncios\n\n" +
                            "✅ Teste primeiro: Sempre teste com IDs de teste\n\n" +
                            "✅ Monitore: Verifique o painel AdMob regularmente\n\n" +
                            "⚠️ Não clique: Nunca clique em seus próprios anúncios\n\n" +
                            "⚠️ Conteúdo de qualidade: Garanta que o app agrega valor\n\n" +
                            "💡 Dica: Combine Banner + Intersticial ou Recompensado para máxima receita",

            "Solução de problemas" to
                    "Problemas comuns:\n\n" +
                            "• Anúncios não aparecem: Verifique se está usando Ad Unit ID (não App ID)\n" +
                            "• Teste funciona mas real não: Aguarde a revisão do AdMob\n" +
                            "• Falha na solicitação: Verifique internet e status da conta\n" +
                            "• Conta suspensa: Revise as políticas e recorra se necessário"
        ),

        "appAdsTxt" to listOf(
            "Por que app-ads.txt é obrigatório" to
                    "O Google AdMob agora EXIGE verificação do app-ads.txt para todos os apps com anúncios. Sem verificação:\n\n" +
                            "❌ Anúncios podem não ser exibidos\n" +
                            "❌ Você pode perder receita potencial\n" +
                            "❌ Sua conta pode ser restrita\n\n" +
                            "✅ Com app-ads.txt: Maior fill rate e melhor CPM",

            "Obter Publisher ID" to
                    "Seu Publisher ID é a primeira parte do AdMob App ID:\n\n" +
                            "• Se seu App ID é: ca-app-pub-1234567890123456~1234567890\n" +
                            "• Seu Publisher ID é: pub-1234567890123456",

            "Obter site do desenvolvedor" to
                    "Você precisa de um URL para hospedar o app-ads.txt:\n\n" +
                            "• Seu site pessoal\n" +
                            "• Site da empresa\n" +
                            "• GitHub Pages\n" +
                            "• Qualquer domínio seu\n\n" +
                            "O site deve ser público e usar HTTPS.",

            "Gerar app-ads.txt no gerador" to
                    "No Web2APK Generator (Passo 3 — seção AdMob):\n\n" +
                            "1. Digite seu Publisher ID (pub-XXXXXXXXXXXXXXXX)\n" +
                            "2. Digite a URL do site do desenvolvedor\n" +
                            "3. Clique em 'Generate app-ads.txt'\n" +
                            "4. O conteúdo será exibido\n" +
                            "5. Premium: arquivo salvo automaticamente em Downloads/DorleTec/",

            "Enviar ao seu site" to
                    "Envie o app-ads.txt para o diretório raiz:\n\n" +
                            "• Deve estar em: https://seudominio.com/app-ads.txt\n" +
                            "• Não em subpasta\n" +
                            "• Deve ser texto puro\n" +
                            "• Deve ser público",

            "Formato do conteúdo" to
                    "Seu arquivo app-ads.txt deve conter exatamente este formato:",

            "Verificar no painel AdMob" to
                    "Após enviar:\n\n" +
                            "1. Acesse o painel AdMob\n" +
                            "2. Vá em Settings > Account Information\n" +
                            "3. Verifique o status 'app-ads.txt'\n" +
                            "4. Pode levar 24-48 horas\n" +
                            "5. Status deve mostrar 'Verified'",

            "Testar seu arquivo" to
                    "Antes de aguardar a verificação, teste:\n\n" +
                            "• Abra o navegador e acesse: https://seudominio.com/app-ads.txt\n" +
                            "• Você deve ver o conteúdo do arquivo\n" +
                            "• Erro 404: arquivo não está no local correto\n" +
                            "• HTML em vez de texto: tipo de arquivo errado",

            "Problemas comuns e soluções" to
                    "❌ Arquivo não encontrado (404): Envie ao diretório raiz\n\n" +
                            "❌ Formato errado: Use EXATAMENTE o formato mostrado\n\n" +
                            "❌ Publisher ID errado: Verifique novamente\n\n" +
                            "❌ Site inacessível: Verifique HTTPS e sem proteção por senha\n\n" +
                            "✅ Múltiplos IDs: Adicione cada um em nova linha\n\n" +
                            "✅ Subdomínio: O arquivo deve estar no subdomínio também",

            "Exemplo com GitHub Pages" to
                    "Se não tem site, use GitHub Pages (GRATUITO):\n\n" +
                            "1. Crie repositório: seunome.github.io\n" +
                            "2. Envie app-ads.txt para a raiz\n" +
                            "3. Ative GitHub Pages nas configurações\n" +
                            "4. Arquivo estará em: https://seunome.github.io/app-ads.txt\n" +
                            "5. Use esta URL como site do desenvolvedor"
        ),

        "tawk" to listOf(
            "Criar conta Tawk.to" to
                    "Cadastre-se gratuitamente no Tawk.to. Oferece chat ao vivo gratuito com chats e agentes ilimitados.",

            "Criar propriedade" to
                    "Após login:\n" +
                            "• Clique em 'Add Property'\n" +
                            "• Digite o nome do site\n" +
                            "• Digite a URL do site\n" +
                            "• Clique em 'Create Property'\n\n" +
                            "Uma propriedade representa seu site ou app.",

            "Obter código do widget" to
                    "No painel Tawk.to:\n" +
                            "• Vá em Administration (⚙️)\n" +
                            "• Selecione sua propriedade\n" +
                            "• Clique em 'Chat Widget'\n" +
                            "• Role até 'Widget Code'\n" +
                            "• Clique em 'Get Widget Code'\n" +
                            "• Copie o snippet JavaScript completo",

            "Configurar no Web2APK Generator" to
                    "No gerador (requer Premium):\n" +
                            "1. Ative 'Live Chat' no Passo 3\n" +
                            "2. Cole o snippet JavaScript COMPLETO no campo 'Tawk Widget Code'\n" +
                            "3. O botão de chat aparecerá no menu lateral\n" +
                            "4. Usuários tocam para abrir o chat\n\n" +
                            "⚠️ Chat ao vivo é recurso Premium.",

            "Testar chat ao vivo" to
                    "Após instalar o app:\n" +
                            "• Abra e procure o ícone de chat no menu lateral\n" +
                            "• Toque para abrir o diálogo\n" +
                            "• No painel Tawk.to, vá em 'Conversations'\n" +
                            "• Responda pelo painel ou app Tawk.to\n\n" +
                            "💡 Dica: Instale o app Tawk.to no celular para responder em qualquer lugar.",

            "Personalizar widget" to
                    "Em Administration > Chat Widget:\n" +
                            "• Mude a cor para combinar com sua marca\n" +
                            "• Defina horários online/offline\n" +
                            "• Adicione formulário pré-chat\n" +
                            "• Configure saudações automáticas\n" +
                            "• Configure respostas prontas\n\n" +
                            "✅ Tudo gratuito — sem assinatura para recursos básicos"
        ),
        "promotionalTools" to listOf(

            "Criador de vídeo promocional" to
                    "Crie vídeos promocionais impressionantes com mockups de celular, textos, efeitos e música.\n\n" +
                            "🎬 Recursos:\n" +
                            "• 10 estilos de música\n" +
                            "• 11 efeitos visuais\n" +
                            "• Personalização do frame\n" +
                            "• Textos com animação\n" +
                            "• Múltiplas proporções (9:16, 1:1, 16:9)",

            "Gerador de mockup" to
                    "Coloque screenshots dentro de frames realistas. Perfeito para listagens da Play Store.\n\n" +
                            "📱 Recursos:\n" +
                            "• Múltiplos estilos de frame\n" +
                            "• Cores personalizáveis\n" +
                            "• Fundos gradientes\n" +
                            "• Vários ângulos\n" +
                            "• Exportação em alta resolução",

            "Criador de banner" to
                    "Crie gráficos para Play Store (1024×500) com ícone, título e fundo personalizado.\n\n" +
                            "🖼️ Recursos:\n" +
                            "• Tamanho compatível com Play Store\n" +
                            "• Integração do ícone\n" +
                            "• Texto e slogans personalizados\n" +
                            "• Fundos gradientes\n" +
                            "• Pronto para Play Console",

            "Acesso e compartilhamento" to
                    "Todos os arquivos são salvos em pastas públicas:\n\n" +
                            "📂 Pelo gerenciador de arquivos:\n" +
                            "• Abra o gerenciador\n" +
                            "• Navegue até a pasta\n" +
                            "• Arquivos nomeados com timestamp\n\n" +
                            "📤 Compartilhamento:\n" +
                            "• Toque 'Compartilhar' para enviar por email, redes sociais\n" +
                            "• Upload direto ao Play Console",

            "Dicas para melhores resultados" to
                    "✅ Screenshots: Use alta qualidade (mínimo 1080p)\n\n" +
                            "✅ Duração: Vídeos de 15-30 segundos\n\n" +
                            "✅ Música: Escolha estilo adequado ao app\n\n" +
                            "✅ Texto: Mantenha conciso e legível\n\n" +
                            "✅ Mockups: Use estilo consistente\n\n" +
                            "💡 Dica: Crie várias versões e faça teste A/B na Play Store"
        ),

        "immersiveKiosk" to listOf(

            "O que é o modo quiosque imersivo?" to
                    "O modo quiosque imersivo oculta a barra de navegação e a barra de status permanentemente. O app ocupa toda a tela.\n\n" +
                            "Ideal para:\n" +
                            "• Quiosques / terminais POS\n" +
                            "• Apps de jogos\n" +
                            "• Sinalização digital\n" +
                            "• Tablets de exposição\n" +
                            "• Tablets de pedidos em restaurantes",

            "Ativar no gerador" to
                    "No Passo 2 (Configurações de exibição):\n\n" +
                            "1. Role até 'Display Options'\n" +
                            "2. Ative 'Immersive Kiosk Mode'\n" +
                            "3. Gere o APK\n\n" +
                            "Nenhuma alteração no site é necessária.",

            "Como sair" to
                    "Usuários podem acessar a navegação deslizando da borda da tela. As barras aparecem brevemente (translúcidas) e se ocultam novamente.\n\n" +
                            "⚠️ Importante: Se combinar com 'Exit Confirmation', o usuário precisa deslizar para acessar o botão voltar.\n\n" +
                            "💡 Dica: Para bloqueio total do quiosque, desative também Pull-to-Refresh e defina Links como 'Internal'.",

            "Melhores práticas" to
                    "✅ Teste bem antes de implantar em quiosques\n\n" +
                            "✅ Combine com bloqueio de orientação\n\n" +
                            "✅ Desative zoom para quiosques touch\n\n" +
                            "⚠️ Não recomendado para apps comuns\n\n" +
                            "⚠️ Política do Google Play: Apps quiosque devem indicar claramente seu propósito"
        ),

        "pip" to listOf(

            "O que é Picture-in-Picture?" to
                    "PiP permite que seu app continue mostrando conteúdo em uma janela flutuante quando o usuário pressiona Home.\n\n" +
                            "Ideal para:\n" +
                            "• Apps de streaming de vídeo\n" +
                            "• Transmissões esportivas\n" +
                            "• Videoconferências web\n" +
                            "• Visualizadores de música\n" +
                            "• Plataformas educacionais",

            "Ativar no gerador" to
                    "No Passo 2:\n\n" +
                            "1. Role até 'Display Options'\n" +
                            "2. Ative 'Picture-in-Picture (PiP)'\n" +
                            "3. Gere o APK\n\n" +
                            "Requer Android 8.0 (API 26) ou superior.",

            "Como funciona" to
                    "Com PiP ativado:\n\n" +
                            "1. Usuário assiste vídeo\n" +
                            "2. Pressiona Home\n" +
                            "3. App encolhe para janela flutuante\n" +
                            "4. Pode usar outros apps\n" +
                            "5. Tocar na janela volta ao app\n\n" +
                            "A janela mostra o que o WebView estava exibindo.",

            "Otimização do site (opcional)" to
                    "Seu site pode detectar o modo PiP e otimizar a visualização. Quando a janela encolhe, você pode ocultar menus e mostrar apenas o vídeo.",

            "Limitações" to
                    "⚠️ Apenas Android 8.0+ (API 26)\n\n" +
                            "⚠️ Alguns dispositivos podem não suportar PiP\n\n" +
                            "⚠️ Tamanho da janela controlado pelo Android\n\n" +
                            "✅ Funciona com vídeo e não-vídeo\n\n" +
                            "✅ Nenhuma alteração no site necessária"
        ),

        "backgroundAudio" to listOf(

            "O que é áudio em segundo plano?" to
                    "Quando ativado, áudio/música no WebView continua tocando quando o usuário muda de app ou desliga a tela.\n\n" +
                            "Ideal para:\n" +
                            "• Sites de streaming de música\n" +
                            "• Plataformas de podcast\n" +
                            "• Rádios online\n" +
                            "• Apps de meditação\n" +
                            "• Canais de música do YouTube",

            "Ativar no gerador" to
                    "No Passo 2:\n\n" +
                            "1. Role até 'Display Options'\n" +
                            "2. Ative 'Background Audio Playback'\n" +
                            "3. Gere o APK\n\n" +
                            "Nenhuma alteração no site necessária.",

            "Como funciona" to
                    "Normalmente, quando um app vai para segundo plano, o WebView pausa a mídia. Com áudio em segundo plano:\n\n" +
                            "• WebView NÃO é pausado\n" +
                            "• Áudio continua tocando\n" +
                            "• Vídeo também continua (parte do áudio)\n\n" +
                            "💡 Dica: Combine com PiP para sites de vídeo.",

            "Considerações sobre bateria" to
                    "⚠️ Áudio em segundo plano mantém o WebView ativo, consumindo mais bateria.\n\n" +
                            "✅ Ative apenas para apps que realmente precisam\n\n" +
                            "✅ Usuários podem parar pausando no site\n\n" +
                            "✅ Otimização de bateria do Android pode pausar apps em segundo plano.",

            "Melhores práticas para o site" to
                    "Para melhor experiência:\n\n" +
                            "✅ Use elementos HTML5 <audio> ou <video>\n" +
                            "✅ Tenha controles play/pause acessíveis\n" +
                            "✅ Trate o evento 'visibilitychange' corretamente\n" +
                            "✅ Não pause mídia automaticamente ao perder foco"
        ),

        "deepLinking" to listOf(

            "O que são deep links?" to
                    "Deep links permitem que fontes externas (navegador, SMS, email, redes sociais, push) abram seu app diretamente em uma página específica.\n\n" +
                            "Seus apps suportam dois tipos automaticamente:\n\n" +
                            "1. 🌐 Links universais: URL completa do site abre no app.\n" +
                            "2. ⚡ Esquema personalizado: Link curto (ex: meuapp://caminho) abre o app.",

            "Como funcionam URLs com esquema personalizado" to
                    "Quando um link personalizado é tocado (ex: meuapp://produtos/sapatos), o app:\n\n" +
                            "1. Recebe a URL\n" +
                            "2. Mapeia automaticamente para a URL do site\n" +
                            "3. Abre o WebView na página correta\n\n" +
                            "✅ O esquema é derivado do nome do app (minúsculas, apenas letras).",

            "Links universais (URL do site)" to
                    "Seu app é registrado automaticamente para o domínio do site. Quando alguém clica no link do site em email ou SMS, Android oferece abrir no app.\n\n" +
                            "✅ O gerador extrai o domínio e registra automaticamente.",

            "Testar deep links via ADB" to
                    "Teste seus deep links de um PC via USB:\n\n" +
                            "1. Ative depuração USB\n" +
                            "2. Conecte via USB\n" +
                            "3. Execute os comandos para verificar.",

            "Deep links em notificações push" to
                    "Ao enviar push via OneSignal, cole qualquer deep link no campo 'Launch URL'. O app abrirá na página correta.\n\n" +
                            "Ambos os tipos funcionam:\n" +
                            "✅ https://meusite.com/promoção\n" +
                            "✅ meuapp://promoção",

            "Importante: Comportamento de inicialização quente" to
                    "Se o app já está em segundo plano quando um deep link é acionado, Android entrega o link sem reiniciar — isso é 'warm launch'.\n\n" +
                            "✅ Seu app trata isso automaticamente.\n\n" +
                            "⚠️ Se deep links só abrem a página inicial:\n" +
                            "• URL do site deve corresponder ao domínio\n" +
                            "• O caminho no esquema deve estar correto"
        ),

        "fullscreenVideo" to listOf(

            "Vídeo em tela cheia integrado" to
                    "Seu app já suporta vídeo em tela cheia nativo. Ao tocar no botão fullscreen em um <video> HTML5:\n\n" +
                            "• Entra em modo imersivo\n" +
                            "• Rotação automática para paisagem\n" +
                            "• Barras de navegação ocultas\n" +
                            "• Restaura orientação ao sair\n\n" +
                            "Funciona automaticamente!",

            "Fontes de vídeo suportadas" to
                    "Tipos compatíveis com tela cheia:\n\n" +
                            "✅ Elementos HTML5 <video>\n" +
                            "✅ YouTube embeds (iframe)\n" +
                            "✅ Vimeo embeds\n" +
                            "✅ Vídeos MP4/WebM\n" +
                            "✅ Streams HLS (.m3u8)\n\n" +
                            "⚠️ Conteúdo com DRM pode não funcionar",

            "Melhores práticas de vídeo" to
                    "Para melhor experiência de vídeo no app gerado:",

            "Combinar com PiP" to
                    "Para experiência completa, ative tela cheia + PiP:\n\n" +
                            "1. Usuário assiste vídeo\n" +
                            "2. Toca fullscreen → modo imersivo paisagem\n" +
                            "3. Toca voltar → volta ao normal\n" +
                            "4. Pressiona Home → janela PiP flutuante\n\n" +
                            "Experiência igual ao YouTube!"
        ),

        "chromecast" to listOf(

            "O que é suporte Chromecast?" to
                    "Permite que usuários transmitam vídeo/áudio para TV ou display inteligente. O app fornece uma ponte JavaScript.\n\n" +
                            "Ideal para:\n" +
                            "• Sites de streaming\n" +
                            "• Plataformas musicais\n" +
                            "• Galerias de fotos\n" +
                            "• Ferramentas de apresentação\n" +
                            "• Controle de sinalização digital",

            "Como funciona" to
                    "O app injeta uma ponte JavaScript (window.DorleTec) no WebView. Seu site chama essa ponte para transmissão nativa.\n\n" +
                            "Fluxo:\n" +
                            "1. Usuário toca 'Transmitir'\n" +
                            "2. JS chama window.DorleTec.castMedia(url)\n" +
                            "3. Android abre o seletor de dispositivos\n" +
                            "4. Usuário seleciona Chromecast\n" +
                            "5. Mídia toca na TV",

            "Adicionar botão de transmissão" to
                    "Adicione um botão no site que chama a ponte JS:",

            "Tipos de mídia suportados" to
                    "A ponte suporta:\n\n" +
                            "✅ URLs de vídeo (MP4, WebM)\n" +
                            "✅ URLs de áudio (MP3, AAC, OGG)\n" +
                            "✅ Streams HLS (.m3u8)\n" +
                            "✅ Streams DASH (.mpd)\n\n" +
                            "⚠️ Conteúdo DRM requer configuração adicional\n\n" +
                            "⚠️ Páginas HTML não podem ser transmitidas — apenas URLs de mídia",

            "Detectar ambiente do app" to
                    "Seu site pode detectar se está rodando dentro do app para mostrar/ocultar o botão:",

            "Fallback para navegador" to
                    "Em navegador normal, window.DorleTec não existe. Sempre verifique:\n\n" +
                            "✅ Use: if (window.DorleTec)\n" +
                            "✅ Forneça mensagem alternativa\n" +
                            "✅ Considere banner 'Baixe o app para transmitir'"
        ),

        "abandonedCart" to listOf(

            "O que são deep links de carrinho abandonado?" to
                    "Quando um usuário adiciona itens ao carrinho mas não compra, você pode enviar push que o leva de volta à página do carrinho.\n\n" +
                            "Estratégia muito eficaz:\n" +
                            "• 📈 Recupere 10-30% dos carrinhos\n" +
                            "• 💰 Recuperação direta de receita\n" +
                            "• 🎯 Notificações altamente direcionadas\n" +
                            "• ⏰ Urgência temporal",

            "Pré-requisitos" to
                    "Para usar:\n\n" +
                            "1. ✅ Integração OneSignal ativada\n" +
                            "2. ✅ Site com URLs únicos de carrinho\n" +
                            "3. ✅ Rastreamento de carrinhos abandonados no servidor\n\n" +
                            "Shopify, WooCommerce etc. geralmente têm rastreamento integrado.",

            "Método 1: Push simples com URL" to
                    "O método mais fácil — envie push com a URL do carrinho. Sem JSON nem código!",

            "Método 2: Push com payload JSON (Avançado)" to
                    "Para mais controle, envie dados JSON. Seu JavaScript pode ler e agir:",

            "Tratar dados JSON no site" to
                    "Quando o app abre de uma notificação com JSON, você pode ler os parâmetros URL:",

            "Automação com webhooks" to
                    "Para recuperação totalmente automática:\n\n" +
                            "1. Usuário abandona carrinho\n" +
                            "2. Servidor detecta após 1 hora\n" +
                            "3. Servidor chama API OneSignal\n" +
                            "4. Usuário toca notificação → volta ao carrinho\n\n" +
                            "A maioria das plataformas tem plugins para automatizar com OneSignal.",

            "Melhores práticas" to
                    "✅ Timing: Envie o primeiro lembrete 1 hora depois\n\n" +
                            "✅ Segunda chance: Envie outro em 24h com desconto\n\n" +
                            "✅ Urgência: Use frases como 'Estoque limitado'\n\n" +
                            "✅ Personalize: Inclua o nome do produto\n\n" +
                            "✅ Desconto: 5-15% geralmente converte\n\n" +
                            "⚠️ Não faça spam: Máximo 2-3 lembretes\n\n" +
                            "⚠️ Respeite recusas",

            "Rastreamento de sucesso" to
                    "Monitore sua taxa de recuperação:\n\n" +
                            "📊 No painel OneSignal:\n" +
                            "• Verifique CTR\n" +
                            "• Compare entregas confirmadas vs cliques\n\n" +
                            "📊 No seu site:\n" +
                            "• Rastreie conversões de notificações\n" +
                            "• Compare taxas antes/depois\n\n" +
                            "💡 Dica: Faça teste A/B de mensagens e timing"
        ),

        "offlineWebsite" to listOf(

            "Preparar arquivos do site" to
                    "Reúna todos os arquivos HTML, CSS, JS e imagens em uma pasta. O arquivo principal deve ser 'index.html'.\n\nDicas:\n" +
                            "• Use caminhos relativos\n" +
                            "• Evite caminhos absolutos\n" +
                            "• Atenção a maiúsculas/minúsculas nos nomes",

            "Criar arquivo ZIP" to
                    "Comprima os arquivos em um .zip padrão.\n\nEstrutura recomendada:\n" +
                            "• index.html\n" +
                            "• style.css (opcional)\n" +
                            "• script.js (opcional)\n" +
                            "• images/... (opcional)\n\n" +
                            "✅ O gerador aceita ambos:\n" +
                            "1. ZIP com arquivos na raiz\n" +
                            "2. ZIP com uma pasta pai\n\n" +
                            "⚠️ Evite aninhamento profundo.",

            "Teste mínimo rápido" to
                    "Teste para verificar a configuração:\n\n" +
                            "1. Crie a pasta test_site\n" +
                            "2. Adicione index.html\n" +
                            "3. Cole HTML de exemplo\n" +
                            "4. Comprima como test_site.zip\n" +
                            "5. No Passo 1, selecione Offline ZIP\n" +
                            "6. Gere APK e instale\n\n" +
                            "Se abrir corretamente, seu pipeline funciona.",

            "Selecionar modo offline" to
                    "No Web2APK Generator (Passo 1):\n" +
                            "1. Selecione 'Offline ZIP'\n" +
                            "2. Clique em 'Choose Website ZIP'\n" +
                            "3. Selecione seu .zip",

            "Gerar APK" to
                    "Complete os demais passos e clique em 'Generate APK'. Seu site funcionará totalmente offline!",

            "Solução de problemas" to
                    "❌ Tela branca? Abra index.html no navegador e verifique erros JS.\n" +
                            "❌ Com ZIP simples? Reconstrua com versão mais recente.\n" +
                            "❌ Imagens/CSS/JS quebrados? Verifique caminhos relativos.\n" +
                            "❌ CSS não carrega? Verifique maiúsculas/minúsculas.\n" +
                            "❌ Módulos JS falham? Verifique os caminhos no ZIP."
        ),

        "documentApk" to listOf(
            "Preparar documentos" to
                    "Reúna todos os PDFs para o app. Nomes profissionais ajudam, pois aparecem no menu 'Minha Biblioteca'.",

            "Selecionar modo documento" to
                    "No Passo 1:\n" +
                    "1. Selecione 'PDF Library'\n" +
                    "2. Clique em 'Choose PDF Files'\n" +
                    "3. Toque longo para selecionar MÚLTIPLOS PDFs\n" +
                    "4. Confirme",

            "Personalizar app" to
                    "Defina nome, cor principal e ícone. Isso define a aparência da biblioteca digital.",

            "Recursos do app" to
                    "✅ Biblioteca integrada: Navega automaticamente.\n" +
                    "✅ Pesquisável: Busca por títulos.\n" +
                    "✅ Leitor profissional: Renderização de qualidade com zoom.\n" +
                    "✅ Totalmente offline: Sem internet necessária.",

            "Melhores práticas" to
                    "• Otimize o tamanho dos PDFs.\n" +
                    "• Use nomes descritivos.\n" +
                    "• Limite o total a 100 MB."
        ),

        "photoStory" to listOf(
            "Preparar imagens" to
                "Reúna as imagens (JPG, PNG) para a galeria. Garanta alta qualidade.",
            "Selecionar modo 'Photo Story/Gallery'" to
                "Na tela principal do gerador, selecione o modo 'Photo Story to APK'.",
            "Escolher imagens" to
                "Clique para selecionar arquivos. Pode selecionar múltiplos de uma vez.",
            "Definir direção de rolagem" to
                "Escolha rolagem horizontal (como visualizador de fotos) ou vertical (como feed social).",
            "Gerar APK/AAB" to
                "Complete os detalhes do app e gere. As imagens serão incluídas para visualização offline."
        ),

        "audioToApk" to listOf(
            "Preparar arquivos de áudio" to
                "Reúna os áudios (MP3, WAV, M4A etc.) para o app de playlist.",
            "Selecionar modo 'Audio to APK'" to
                "Na tela principal, escolha 'Audio to APK'.",
            "Importar faixas" to
                "Selecione seus arquivos de áudio. Pode selecionar múltiplas faixas.",
            "Configurar reprodução" to
                "Ative 'AutoPlay' para iniciar automaticamente. Ative 'Resume Playback' para lembrar a última posição.",
            "Construir app de música" to
                "Configure ícone, cores e nome, depois gere! O app incluirá todas as faixas."
        ),

        "videoToApk" to listOf(
            "Preparar vídeos" to
                "Prepare os vídeos (MP4, MKV, WebM) para o app.",
            "Selecionar modo 'Video to APK'" to
                "Na tela principal, selecione 'Video to APK'.",
            "Adicionar vídeos" to
                "Use o seletor de arquivos para escolher os vídeos. Serão integrados para reprodução offline.",
            "Configurar player" to
                "Ative AutoPlay e Resume Playback. Os vídeos serão apresentados em formato de reels vertical.",
            "Finalizar e gerar" to
                "Preencha os detalhes e inicie a construção."
        ),

        "multimediaMetadata" to listOf(
            "🎬 Escolher modo áudio ou vídeo" to
                "Selecione 'Audio Converter' ou 'Video Converter' na tela inicial.",
            "📂 Selecionar arquivos de mídia" to
                "Clique para selecionar faixas ou vídeos. Pode selecionar múltiplos!",
            "🏷️ Abrir editor de metadados" to
                "Após selecionar, aparece o botão '🏷️ Edit Titles & Categories'. Clique para personalizar.",
            "✍️ Adicionar títulos e categorias" to
                "Insira um 'Display Title' profissional para cada arquivo. Use 'Category' para agrupar. Isso cria playlists organizadas!",
            "📜 Navegação por playlist" to
                "No app, toque '📜 Playlist' (áudio) ou '📁 Topics' (vídeo) para navegar entre categorias."
        ),

        "reactFramework" to listOf(

            "✅ Frameworks suportados" to
                    "Converta apps destes frameworks populares:\n\n" +
                            "• React (Vite) — Mais popular, recomendado\n" +
                            "• Next.js — Baseado em React\n" +
                            "• Astro — Sites estáticos rápidos com React\n" +
                            "• Vue.js (Vite) — Apps Vue SPA\n\n" +
                            "Todos funcionam automaticamente — basta enviar o ZIP!",

            "📦 Duas formas de enviar" to
                    "Opção A — Enviar código-fonte (Mais fácil):\n" +
                            "Compacte a pasta do projeto e envie. A nuvem compila automaticamente.\n\n" +
                            "Opção B — Enviar build pronto:\n" +
                            "Execute 'npm run build' primeiro, comprima a pasta de saída e envie.\n\n" +
                            "💡 Opção A recomendada — sem terminal necessário!",

            "📁 Como preparar o ZIP" to
                    "1. Abra a pasta do projeto\n" +
                            "2. Selecione TODOS os arquivos (incluindo package.json)\n" +
                            "3. Comprima\n\n" +
                            "⚠️ O package.json deve estar na raiz do ZIP.",

            "🚀 Gerar APK" to
                    "1. Selecione 'Offline ZIP' no Passo 1\n" +
                            "2. Escolha o ZIP\n" +
                            "3. O framework é detectado automaticamente\n" +
                            "4. Preencha Nome, Ícone etc.\n" +
                            "5. Clique 'Generate APK'\n\n" +
                            "📶 Internet necessária para projetos com código-fonte.",

            "🎯 Dicas para melhores resultados" to
                    "• Faça o app SPA — funciona melhor\n" +
                            "• Mantenha o backend online\n" +
                            "• Imagens em 'public/' são incluídas\n" +
                            "• Teste no navegador antes",

            "❌ O que NÃO funciona" to
                    "• Funcionalidades server-side\n" +
                            "• Apps que precisam de Node.js\n" +
                            "• WordPress, Shopify, CMS\n" +
                            "• Svelte e Angular (em breve!)\n\n" +
                            "Se funciona no navegador sem servidor, funciona como APK!",

            "📥 Baixar exemplos" to
                    "Teste com projetos prontos. Baixe qualquer ZIP e use no Passo 1 com 'Offline ZIP'!",

            "📥 Exemplo Next.js" to
                    "App Next.js com múltiplas páginas — ótimo para testar navegação.",

            "📥 Exemplo Astro" to
                    "Site estático rápido com Astro e React — ideal para apps de conteúdo.",

            "📥 Exemplo HTML simples" to
                    "Teste mínimo com apenas index.html. Ótimo para diagnóstico de tela branca.",

            "📥 Exemplo HTML + CSS" to
                    "Teste com dois arquivos (index.html + style.css) para verificar CSS externo."
        ),

        "cssJsInjection" to listOf(

            "O que é CSS/JS Quick Injection?" to
                    "Quick Injection adiciona o MESMO CSS e JavaScript em TODAS as páginas — sem condições.\n\n" +
                            "É como uma folha de estilos global e um script de inicialização.\n\n" +
                            "✅ Ideal para:\n" +
                            "• Branding (cores, fontes)\n" +
                            "• Ocultar elementos globais\n" +
                            "• Correções de layout/fonte\n" +
                            "• Botão flutuante (WhatsApp, chat)\n\n" +
                            "❌ NÃO para:\n" +
                            "• Código em URLs específicos → use Smart User Scripts\n" +
                            "• Automações complexas → use Smart User Scripts",

            "Onde encontrar no gerador" to
                    "Passo 4 (Permissões) → role → 🎨 CSS / JS Quick Injection.\n\n" +
                            "Dois campos:\n" +
                            "  • 🎨 Custom CSS\n" +
                            "  • ⚡ Custom JavaScript\n\n" +
                            "Ambos opcionais.",

            "Exemplo 1: Ocultar cookies e cabeçalho" to
                    "Remover cabeçalho fixo e banner de cookies globalmente:",

            "Exemplo 2: Modo escuro completo (só CSS)" to
                    "Escureça qualquer site com filtro CSS — imagens ficam normais:",

            "Exemplo 3: Correção de escala/zoom" to
                    "Site muito pequeno ou grande no celular? Corrija o zoom:",

            "Exemplo 4: Botão WhatsApp flutuante (JS)" to
                    "Adiciona botão WhatsApp flutuante em todas as páginas (substitua o número):",

            "Exemplo 5: Aceitar cookies automaticamente (JS)" to
                    "Clica automaticamente em 'Aceitar' nos diálogos de cookies:",

            "Como funciona internamente" to
                    "• CSS inserido como <style> no <head> após carregamento.\n" +
                            "• JS inserido como <script> após carregamento.\n" +
                            "• Ambos executam em CADA página.\n" +
                            "• Proteção contra dupla injeção.\n" +
                            "• Funciona em apps ZIP offline.\n\n" +
                            "⚠️ Executa APÓS carregamento. Para injeção pré-carregamento use Smart User Scripts."
        ),

        "smartUserScripts" to listOf(

            "O que são Smart User Scripts?" to
                    "Scripts individuais nomeados, cada um com:\n" +
                            "  🌐 Padrões de URL\n" +
                            "  ⏱ Timing de execução\n" +
                            "  ✅ Liga/desliga\n\n" +
                            "Funcionam como Greasemonkey/Tampermonkey.\n\n" +
                            "✅ Ideal para:\n" +
                            "• Auto-login só em /login\n" +
                            "• Ocultar anúncios só em artigos\n" +
                            "• MutationObserver\n" +
                            "• Injeção pré-renderização\n\n" +
                            "Diferença do Quick Injection:\n" +
                            "Quick = mesmo CSS/JS em TUDO\n" +
                            "Smart = por script, por URL, por timing",

            "Onde encontrar" to
                    "Passo 4 → 🤖 Smart User Scripts.\n\n" +
                            "Toque '+ Add' para criar. Cada script tem:\n" +
                            "  • Nome\n" +
                            "  • Padrões de URL\n" +
                            "  • Run At\n" +
                            "  • Código\n" +
                            "  • Ativado/desativado",

            "Exemplos de padrão URL" to
                    "Padrões controlam onde o script executa. Use * como curinga:",

            "Explicação do timing Run-At" to
                    "• document-end (padrão)\n" +
                            "  Após carregamento. Seguro, mais compatível.\n\n" +
                            "• document-start ⚡ (avançado)\n" +
                            "  Antes da renderização. Remove CSP.\n\n" +
                            "• document-idle ⏱\n" +
                            "  1,5s após carregamento. Para conteúdo AJAX tardio.",

            "Exemplo 1: Auto-login só em /login" to
                    "Match: https://meuapp.com/login\n" +
                            "Run-at: document-end",

            "Exemplo 2: Ocultar paywall em artigos" to
                    "Match: https://news.site.com/article/*\n" +
                            "Run-at: document-end",

            "Exemplo 3: Conteúdo dinâmico (MutationObserver)" to
                    "Match: *://*/*\n" +
                            "Run-at: document-end\n" +
                            "Para elementos que aparecem APÓS carregamento:",

            "Exemplo 4: Modo escuro forçado (document-start)" to
                    "Match: *://*/*\n" +
                            "Run-at: document-start\n" +
                            "Injecta CSS antes da renderização — sem flash branco:",

            "Exemplo 5: Analytics personalizado" to
                    "Match: https://minhaloja.com/*\n" +
                            "Run-at: document-idle\n" +
                            "Enviar eventos após carregamento completo:",

            "Segurança e limitações" to
                    "⚡ document-start remove cabeçalhos CSP. Use só em sites confiáveis.\n\n" +
                            "🔒 Same-Origin Policy: JS não acessa iframes de outros domínios.\n\n" +
                            "📵 HTTPS necessário para APIs de geolocalização/câmera.\n\n" +
                            "✅ Proteção contra dupla execução.\n\n" +
                            "✅ Funciona offline em apps ZIP."
        ),

        "mediaNotification" to listOf(

            "O que é Media Notification Bridge?" to
                    "Quando seu site toca música, Android não sabe. Sem player na tela de bloqueio, sem capa, sem botões.\n\n" +
                            "O Media Notification Bridge corrige isso. Seu JS informa ao Android:\n" +
                            "• Qual música toca (título, artista, capa)\n" +
                            "• Se está tocando ou pausado\n\n" +
                            "Android mostra notificação de mídia com controles.\n\n" +
                            "É uma ponte bidirecional:\n" +
                            "  Seu JS ⟷ Tela de bloqueio / Notificação",

            "Ativar no gerador" to
                    "No Passo 4:\n\n" +
                            "1. Ative '🎵 Media Notification'\n" +
                            "2. Gere o APK\n\n" +
                            "Agora seu JS tem acesso a window.DorleTec.",

            "Passo 1 — Informar o que está tocando" to
                    "Chame isso do JS quando uma faixa iniciar. Android atualiza imediatamente.",

            "Passo 2 — Atualizar estado Play / Pause" to
                    "Chame sempre que a reprodução mudar. Android mostra o botão correto (▶ ou ⏸).",

            "Passo 3 — Ouvir botões pressionados" to
                    "O usuário pode pressionar Play/Pause/Next/Prev na notificação. Seu site deve definir o callback.",

            "Passo 4 — Limpar notificação ao parar" to
                    "Ao parar completamente, chame isso para voltar à notificação básica 'Running in background'.",

            "Por que Play/Pause funciona automaticamente, mas Next/Prev requer código" to
                    "O app inclui 'Automatic Media Tracker'. Sem código, detecta <video>/<audio> e faz Play/Pause funcionar.\n\n" +
                            "Mas players HTML5 NÃO têm 'Next'/'Previous' universal (não suportam playlists). Para Next/Prev, use MediaSession API ou window.DorleTecOnMediaAction.",

            "Exemplo completo" to
                    "Exemplo completo — cole no site para conectar HTML5 audio à notificação Android:",

            "Como a notificação aparece" to
                    "A notificação aparece na cortina e tela de bloqueio:\n\n" +
                            "┌───────────────────────────────────────┐\n" +
                            "│  🎵  [Seu App]                           │\n" +
                            "│  Bohemian Rhapsody                    │\n" +
                            "│  Queen                                │\n" +
                            "│  [capa]   ⏮  ⏸  ⏭              │\n" +
                            "└───────────────────────────────────────┘\n\n" +
                            "Botões Bluetooth e Android Auto também funcionam.",

            "Requisitos e limites" to
                    "✅ Requer 'Foreground Service' ativado\n\n" +
                            "✅ Capa é baixada da URL fornecida — deve ser imagem pública HTTPS\n\n" +
                            "✅ Funciona com qualquer HTML5 audio/video\n\n" +
                            "⚠️ Sempre chame setPlaybackState()\n\n" +
                            "⚠️ window.DorleTec só existe no app. Sempre verifique:\n" +
                            "  if (window.DorleTec) { ... }",

            "Proteção para navegador" to
                    "Em navegadores normais, window.DorleTec não existe. Use wrapper para não quebrar:"
        ),

        "nativeFolderAccess" to listOf(

            "O que esta função faz" to
                    "Dá acesso controlado a uma pasta Android escolhida pelo usuário via SAF. Para apps offline, editores, importação/exportação.\n\n" +
                            "NÃO dá acesso irrestrito ao armazenamento.",

            "Ativar no gerador" to
                    "No Passo 4, ative 'Native Folder Access (SAF)'. Gere o app.\n\n" +
                            "Seu site terá window.DorleTecFS.\n\n" +
                            "⚠️ Android 11+: Permissão 'All Files Access' necessária. O app abre configurações automaticamente.",

            "Verificação de compatibilidade" to
                    "Sempre verifique para funcionar em navegadores:",

            "Solicitar acesso à pasta" to
                    "Chame requestAccess() de uma ação do usuário. Abre o seletor de pastas Android.",

            "Operações básicas de arquivo" to
                    "Após acesso: listar pastas, criar diretórios, ler/escrever texto, renomear, excluir.",

            "Renomear e excluir" to
                    "Rename muda apenas o nome final. Delete suporta exclusão recursiva.",

            "Bons casos de uso" to
                    "✅ Apps de notas offline\n" +
                            "✅ Ferramentas CSV/JSON\n" +
                            "✅ Backup local\n" +
                            "✅ Editores HTML estáticos\n" +
                            "✅ Dashboards com exportação",

            "Limitações" to
                    "⚠️ Apenas Android. Não existe em navegadores.\n\n" +
                            "⚠️ Focado em pastas e arquivos de texto.\n\n" +
                            "⚠️ Acesso limitado à pasta concedida.\n\n" +
                            "⚠️ Chame APIs após carregamento da página.",

            "Exemplo completo" to
                    "Este exemplo conecta uma pasta, cria diretório, escreve JSON e lista arquivos:"
        ),
        "iconSplash" to listOf(

            "Ícone do app — Tamanho necessário" to
                    "O ícone é redimensionado automaticamente. Para melhor resultado:\n\n" +
                            "✅ Tamanho: 512 × 512 pixels\n" +
                            "✅ Formato: PNG com transparência\n" +
                            "✅ Forma: Quadrado (1:1)\n\n" +
                            "⚠️ Imagens não quadradas são cortadas no centro.",

            "Ícone — O que acontece internamente" to
                    "O gerador cria ícones para todas as densidades Android:\n\n" +
                            "• mdpi — 48 × 48 px\n" +
                            "• hdpi — 72 × 72 px\n" +
                            "• xhdpi — 96 × 96 px\n" +
                            "• xxhdpi — 144 × 144 px\n" +
                            "• xxxhdpi — 192 × 192 px\n\n" +
                            "512×512 garante nitidez em todas.",

            "Splash screen — Tamanho necessário" to
                    "A imagem de splash preenche toda a tela:\n\n" +
                            "✅ Tamanho: 1080 × 1920 pixels\n" +
                            "✅ Proporção: 9:16 (retrato)\n" +
                            "✅ Formato: PNG\n\n" +
                            "⚠️ Proporções diferentes podem ficar distorcidas.",

            "Splash screen — Dicas de design" to
                    "Como a splash preenche toda a tela:\n\n" +
                            "• Logo/marca no centro — zona segura ~600×600 px\n" +
                            "• Bordas simples (cor sólida ou gradiente)\n" +
                            "• Sem texto importante no topo/base\n" +
                            "• Use PNG-24",

            "Sem splash — Modo só cor" to
                    "Sem imagem de splash, a tela mostra:\n\n" +
                            "• Fundo sólido na cor escolhida\n" +
                            "• Ícone do app no centro\n" +
                            "• Nome do app abaixo\n\n" +
                            "Modo padrão, profissional em todas as telas.",

            "Checklist antes de gerar" to
                    "Antes de gerar, confirme:\n\n" +
                            "☑️ Ícone quadrado\n" +
                            "☑️ Mínimo 512 × 512 px\n" +
                            "☑️ PNG\n" +
                            "☑️ Splash 1080 × 1920 px (ou 9:16)\n" +
                            "☑️ Logo centralizado na splash\n" +
                            "☑️ Sem conteúdo importante nas bordas"
        ),

        "playStoreVerification" to listOf(

            "O que é verificação de propriedade na Play Store?" to
                    "Google Play tem um sistema para provar que você é o dono legítimo de um APK sem PC.\n\n" +
                            "Quando acontece?\n" +
                            "• Alguém pede para provar que o APK é seu\n" +
                            "• Google envia um token de verificação\n" +
                            "• Você insere o token no APK e reassina",

            "Abrir a ferramenta" to
                    "Está integrada no DorleTec Generator:\n\n" +
                            "1. Abra o gerador\n" +
                            "2. Toque no menu ☰\n" +
                            "3. Toque em '🛡️ Play Store Verification'\n\n" +
                            "Sem PC, Android Studio ou terminal.",

            "Passo 1 — Selecionar APK" to
                    "Toque 'Pick APK File' e selecione o APK.\n\n" +
                            "✅ Deve ser o mesmo enviado ao Google Play.\n\n" +
                            "⚠️ Deve ter sido gerado por este app.",

            "Passo 2 — Colar token" to
                    "Google enviará uma string de token. Cole no campo 'Verification Token' exatamente como recebido.",

            "Passo 3 — Gerar APK verificado" to
                    "Toque 'Generate Verified APK'. A ferramenta:\n\n" +
                            "1. Lê o APK original\n" +
                            "2. Remove verificações antigas\n" +
                            "3. Insere o token\n" +
                            "4. Reassina com a chave original\n" +
                            "5. Salva em Downloads\n\n" +
                            "Processo em segundos.",

            "Passo 4 — Compartilhar APK" to
                    "Após gerar, toque 'Share APK' para enviar por:\n\n" +
                            "• Email\n" +
                            "• Google Drive / OneDrive\n" +
                            "• WhatsApp / Telegram\n" +
                            "• Qualquer método",

            "O que é inserido no APK?" to
                    "A ferramenta insere um arquivo properties no caminho requerido pelo Google:",

            "Detalhes da chave de assinatura" to
                    "O APK é reassinado com a mesma chave determinística original.\n\n" +
                            "✅ Assinatura confere\n" +
                            "✅ Google confirma\n" +
                            "✅ Sem keystore necessário\n\n" +
                            "⚠️ Funciona apenas para APKs gerados por este app.",

            "Perguntas frequentes" to
                    "P: Vai quebrar o app?\n" +
                            "R: Não. Apenas adiciona o arquivo de propriedades.\n\n" +
                            "P: Preciso atualizar na Play Store?\n" +
                            "R: Não. O APK verificado é só para a verificação.\n\n" +
                            "P: Posso verificar múltiplos APKs?\n" +
                            "R: Sim — execute para cada par APK/token.\n\n" +
                            "P: Token expirou?\n" +
                            "R: Solicite um novo ao Google."
        ),

        "iap" to listOf(
            "Criar produto gerenciado" to "No Google Play Console:\n• Vá em 'Monetization' > 'In-app products'\n• Clique em 'Create product'\n• Defina Product ID (ex: 'remove_ads_premium')\n• Defina Nome, Descrição e Preço\n• Clique em 'Activate'",
            "Obter chave de licença" to "Google Play precisa de chave RSA pública para verificar compras.\n\nNo Play Console:\n• Vá em 'Monetization' > 'Monetization setup'\n• Copie a 'Base64-encoded RSA public key'\n• ⚠️ Você precisará colar no gerador.",
            "Configurar no DorleTec Generator" to "No gerador:\n1. Ative 'Remove Ads (IAP)' no Passo 3\n2. Digite o MESMO Product ID\n3. Cole a chave Base64\n4. Gere APK/AAB",
            "Configurar testadores" to "Para testar sem dinheiro real:\n• No Play Console → 'Setup' > 'License testing'\n• Adicione seu Gmail\n• Defina 'License response' como 'RESPOND_NORMALLY'",
            "Testar em track interno ou fechado" to "Compras funcionam SOMENTE via Play Store:\n1. Envie AAB ao 'Internal Testing'\n2. Compartilhe link de teste\n3. Baixe da Play Store\n4. Teste o botão 'Remove Ads'!"
        ),

        "webApisBridge" to listOf(

            "O que são pontes Web API?" to
                    "WebView Android não suporta várias Web APIs modernas. Seu app polyfila automaticamente:\n\n" +
                            "✅ Web Notifications\n" +
                            "✅ Web Share (navigator.share)\n" +
                            "✅ Clipboard (navigator.clipboard)\n" +
                            "✅ window.close()\n" +
                            "✅ Links target=\"_blank\" e window.open()\n\n" +
                            "Funciona automaticamente em todos os apps.",

            "Web Notifications" to
                    "Sites com Notification.requestPermission() e new Notification() mostram notificações Android reais.\n\n" +
                            "• Android 13+: diálogo de permissão do sistema\n" +
                            "• Android 12 e anterior: permitido por padrão\n" +
                            "• Tocar na notificação abre o app\n" +
                            "• Opção 'tag' substitui notificações anteriores",

            "Web Share API" to
                    "navigator.share() abre a folha nativa de compartilhamento Android.\n\n" +
                            "• Suporta title, text e url\n" +
                            "• navigator.canShare() retorna true\n" +
                            "• Funciona como no Chrome",

            "Clipboard API" to
                    "navigator.clipboard.writeText() e readText() conectados ao clipboard nativo Android.\n\n" +
                            "• writeText() copia para clipboard\n" +
                            "• readText() lê do clipboard\n" +
                            "• Ambos retornam Promises",

            "window.close() e target=\"_blank\"" to
                    "Duas lacunas do WebView corrigidas:\n\n" +
                            "• window.close() — fecha a Activity\n" +
                            "• Links target=\"_blank\" — carregam no WebView\n" +
                            "• window.open() — tratado igualmente\n\n" +
                            "Nenhuma alteração no site necessária.",

            "Correspondência de domínios" to
                    "Com 'External Links → Open in Browser':\n\n" +
                            "• google.com e www.google.com são o mesmo domínio\n" +
                            "• Apenas domínios diferentes abrem no Chrome\n" +
                            "• Redirecionamentos internos ficam no WebView"
        ),

    )
}
