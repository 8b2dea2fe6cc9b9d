/*
 * Translates the app's Russian interface strings into the user's chosen language, with the Russian
 * text itself as the lookup key. Two built-in tables are reshaped into one map from Russian text
 * to language code to translation. One table is aligned by position with a list of Russian screen
 * texts; the other is keyed by Russian text with ten entries per row. That map is merged with
 * entries from the ui_translations.json asset and wrapped in a UiPhraseCatalog, built on first use
 * and then cached. Callers request single strings or pass a view hierarchy to localizeTree, which
 * rewrites text, hints and content descriptions in place, skipping views marked by preserveText.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * Singleton holding all shared localization state: the stored application context, the lazily
 * built catalog and the set of protected views. Because it is an object, this state is
 * process-wide: one initialize call and one catalog load serve every screen, and the
 * protected-view set is shared by all calls to localizeTree.
 */
object UiLocalizer {

    // The Russian texts of the screens, in the order of the translated lists below.
    private val source = listOf(
        "Вход в FitMe360","Продолжить с Google","Подготовка…",
        "Готовность","Тренировки","Статистика","Синхр.","Админ",
        "Текущая готовность","Обновить данные","Обновить анализ",
        "Анализ","Ключевые показатели",
        "☾  Сон","♥  Пульс покоя","◈  Шаги","⌖  Дистанция",
        "Оценка готовности","Анализ дня",
        "★  Главная рекомендация",
        "Добавить текущее состояние или событие","Добавить к сегодняшнему дню",
        "Цель и план тренировок","Создать / обновить план",
        "Синхронизация","Синхронизировать данные за год","Импортировать архив Strava",
        "Сводная статистика","Лучшие результаты","По месяцам","По годам",
        "Показать",
        "Профиль и настройки","Расскажите о себе",
        "Дата рождения","Пол","Вес, кг","Рост, см",
        "Травмы и важные заметки",
        "Язык приложения и ответов AI",
        "Сохранить","Выйти","Отмена",
        "Удалить аккаунт и все данные","Выберите пол",
        "Мужской", "Женский"
    )

    // Each language's list is paired with source by position.
    private val translated: Map<String, Map<String, String>> = mapOf(
        "en" to listOf(
            "Sign in to FitMe360","Continue with Google","Preparing…",
            "Readiness","Workouts","Statistics","Sync","Admin",
            "Current readiness","Refresh data","Refresh analysis",
            "Analysis","Key metrics",
            "☾  Sleep","♥  Resting heart rate","◈  Steps","⌖  Distance",
            "Readiness assessment","Daily analysis",
            "★  Main recommendation",
            "Add current state or event","Add to today",
            "Goal and training plan","Create / update plan",
            "Synchronization","Sync one year of data","Import Strava archive",
            "Summary statistics","Best results","By month","By year",
            "Show",
            "Profile and settings","Tell us about yourself",
            "Date of birth","Sex","Weight, kg","Height, cm",
            "Injuries and important notes",
            "App and AI response language",
            "Save","Sign out","Cancel",
            "Delete account and all data","Select sex",
            "Male", "Female"
        ),
        "zh" to listOf(
            "登录 FitMe360","使用 Google 继续","准备中…",
            "状态","训练","统计","同步","管理",
            "当前状态","更新数据","更新分析","分析","关键指标",
            "☾  睡眠","♥  静息心率","◈  步数","⌖  距离",
            "状态评估","每日分析","★  主要建议",
            "添加当前状态或事件","添加到今天",
            "目标和训练计划","创建／更新计划",
            "同步","同步一年的数据","导入 Strava 压缩包",
            "汇总统计","最佳成绩","按月","按年",
            "显示",
            "个人资料和设置","请介绍一下自己",
            "出生日期","性别","体重，公斤","身高，厘米",
            "伤病史和重要说明","应用和 AI 回复语言",
            "保存","退出登录","取消","删除账户和所有数据",
            "选择性别","男","女"
        ),
        "es" to listOf(
            "Iniciar sesión en FitMe360","Continuar con Google","Preparando…",
            "Estado","Entrenamientos","Estadísticas","Sincron.","Admin",
            "Estado actual","Actualizar datos","Actualizar análisis","Análisis","Indicadores clave",
            "☾  Sueño","♥  Pulso en reposo","◈  Pasos","⌖  Distancia",
            "Evaluación del estado","Análisis diario",
            "★  Recomendación principal",
            "Añadir estado o evento","Añadir a hoy",
            "Objetivo y plan de entrenamiento","Crear / actualizar plan",
            "Sincronización","Sincronizar un año de datos","Importar archivo de Strava",
            "Resumen estadístico","Mejores resultados","Por mes","Por año",
            "Mostrar",
            "Perfil y ajustes","Cuéntanos sobre ti",
            "Fecha de nacimiento","Sexo","Peso, kg","Altura, cm",
            "Lesiones y notas importantes",
            "Idioma de la app y del AI","Guardar","Cerrar sesión","Cancelar",
            "Eliminar cuenta y todos los datos","Seleccionar sexo",
            "Masculino","Femenino"
        ),
        "ar" to listOf(
            "تسجيل الدخول إلى FitMe360","المتابعة باستخدام Google","جارٍ التحضير…",
            "الحالة","التمارين","الإحصاءات","المزامنة","الإدارة",
            "الحالة الحالية","تحديث البيانات","تحديث التحليل","التحليل","المؤشرات الرئيسية",
            "☾  النوم","♥  نبض الراحة","◈  الخطوات","⌖  المسافة",
            "تقييم الحالة","تحليل اليوم",
            "★  التوصية الرئيسية",
            "إضافة الحالة أو حدث","إضافة إلى اليوم",
            "الهدف وخطة التدريب","إنشاء / تحديث الخطة",
            "المزامنة","مزامنة بيانات سنة","استيراد أرشيف Strava",
            "الإحصاءات الملخصة","أفضل النتائج","حسب الشهر","حسب السنة",
            "عرض",
            "الملف الشخصي والإعدادات","أخبرنا عن نفسك",
            "تاريخ الميلاد","الجنس","الوزن، كغ","الطول، سم",
            "الإصابات والملاحظات المهمة",
            "لغة التطبيق وردود AI","حفظ","تسجيل الخروج","إلغاء",
            "حذف الحساب وجميع البيانات","اختر الجنس","ذكر","أنثى"
        ),
        "pt" to listOf(
            "Entrar no FitMe360","Continuar com Google","Preparando…",
            "Estado","Treinos","Estatísticas","Sincron.","Admin",
            "Estado atual","Atualizar dados","Atualizar análise","Análise","Indicadores principais",
            "☾  Sono","♥  Pulso em repouso","◈  Passos","⌖  Distância",
            "Avaliação do estado","Análise diária",
            "★  Recomendação principal",
            "Adicionar estado ou evento","Adicionar ao dia",
            "Objetivo e plano de treino","Criar / atualizar plano",
            "Sincronização","Sincronizar um ano de dados","Importar arquivo do Strava",
            "Resumo estatístico","Melhores resultados","Por mês","Por ano",
            "Mostrar",
            "Perfil e configurações","Conte-nos sobre você",
            "Data de nascimento","Sexo","Peso, kg","Altura, cm",
            "Lesões e notas importantes",
            "Idioma do app e das respostas de AI","Salvar","Sair","Cancelar",
            "Excluir conta e todos os dados","Selecionar sexo","Masculino","Feminino"
        ),
        "id" to listOf(
            "Masuk ke FitMe360","Lanjutkan dengan Google","Menyiapkan…",
            "Kondisi","Latihan","Statistik","Sinkron.","Admin",
            "Kondisi saat ini","Perbarui data","Perbarui analisis","Analisis","Metrik utama",
            "☾  Tidur","♥  Detak istirahat","◈  Langkah","⌖  Jarak",
            "Penilaian kondisi","Analisis harian",
            "★  Rekomendasi utama",
            "Tambahkan kondisi atau peristiwa","Tambahkan ke hari ini",
            "Tujuan dan rencana latihan","Buat / perbarui rencana",
            "Sinkronisasi","Sinkronkan data satu tahun","Impor arsip Strava",
            "Ringkasan statistik","Hasil terbaik","Per bulan","Per tahun",
            "Tampilkan",
            "Profil dan pengaturan","Ceritakan tentang diri Anda",
            "Tanggal lahir","Jenis kelamin","Berat, kg","Tinggi, cm",
            "Cedera dan catatan penting",
            "Bahasa aplikasi dan jawaban AI","Simpan","Keluar","Batal",
            "Hapus akun dan semua data","Pilih jenis kelamin","Pria","Wanita"
        ),
        "fr" to listOf(
            "Connexion à FitMe360","Continuer avec Google","Préparation…",
            "État","Entraînements","Statistiques","Synchro.","Admin",
            "État actuel","Actualiser les données","Actualiser l’analyse","Analyse","Indicateurs clés",
            "☾  Sommeil","♥  Fréquence au repos","◈  Pas","⌖  Distance",
            "Évaluation de l’état","Analyse du jour",
            "★  Recommandation principale",
            "Ajouter un état ou un événement","Ajouter à aujourd’hui",
            "Objectif et plan d’entraînement","Créer / actualiser le plan",
            "Synchronisation","Synchroniser un an de données","Importer l’archive Strava",
            "Statistiques récapitulatives","Meilleurs résultats","Par mois","Par an",
            "Afficher",
            "Profil et paramètres","Parlez-nous de vous",
            "Date de naissance","Sexe","Poids, kg","Taille, cm",
            "Blessures et notes importantes",
            "Langue de l’app et des réponses AI","Enregistrer","Se déconnecter","Annuler",
            "Supprimer le compte et toutes les données","Sélectionner le sexe","Homme","Femme"
        ),
        "ja" to listOf(
            "FitMe360にログイン","Googleで続行","準備中…",
            "状態","ワークアウト","統計","同期","管理",
            "現在の状態","データを更新","分析を更新","分析","主要指標",
            "☾  睡眠","♥  安静時心拍数","◈  歩数","⌖  距離",
            "状態評価","今日の分析",
            "★  主な推奨",
            "現在の状態や出来事を追加","今日に追加",
            "目標とトレーニング計画","計画を作成／更新",
            "同期","1年分のデータを同期","Stravaアーカイブを読み込む",
            "集計統計","ベスト記録","月別","年別",
            "表示",
            "プロフィールと設定","あなたについて教えてください",
            "生年月日","性別","体重、kg","身長、cm","けがと重要事項",
            "アプリとAI回答の言語","保存","ログアウト","キャンセル",
            "アカウントと全データを削除","性別を選択","男性","女性"
        ),
        "de" to listOf(
            "Bei FitMe360 anmelden","Mit Google fortfahren","Vorbereitung…",
            "Zustand","Training","Statistik","Sync","Admin",
            "Aktueller Zustand","Daten aktualisieren","Analyse aktualisieren","Analyse","Wichtige Werte",
            "☾  Schlaf","♥  Ruhepuls","◈  Schritte","⌖  Distanz",
            "Zustandsbewertung","Tagesanalyse",
            "★  Hauptempfehlung",
            "Zustand oder Ereignis hinzufügen","Zum heutigen Tag hinzufügen",
            "Ziel und Trainingsplan","Plan erstellen / aktualisieren",
            "Synchronisierung","Daten eines Jahres synchronisieren","Strava-Archiv importieren",
            "Übersichtsstatistik","Bestleistungen","Nach Monaten","Nach Jahren",
            "Anzeigen",
            "Profil und Einstellungen","Erzählen Sie uns von sich",
            "Geburtsdatum","Geschlecht","Gewicht, kg","Größe, cm",
            "Verletzungen und wichtige Hinweise",
            "Sprache der App und AI-Antworten","Speichern","Abmelden","Abbrechen",
            "Konto und alle Daten löschen","Geschlecht auswählen","Männlich","Weiblich"
        )
    ).mapValues { (_, values) -> source.zip(values).toMap() }

    // Translations per Russian key, in the order: en, zh, es, ar, pt, id, fr, ja, ru, de.
    private val terms = mapOf(
        "Исключить результат" to listOf(
            "Exclude result","排除此成绩","Excluir resultado",
            "استبعاد النتيجة","Excluir resultado","Kecualikan hasil",
            "Exclure le résultat","記録を除外","Исключить результат","Ergebnis ausschließen"
        ),
        "Исключить результат?" to listOf(
            "Exclude this result?","排除此成绩？","¿Excluir este resultado?",
            "استبعاد هذه النتيجة؟","Excluir este resultado?","Kecualikan hasil ini?",
            "Exclure ce résultat ?","この記録を除外しますか？",
            "Исключить результат?","Dieses Ergebnis ausschließen?"
        ),
        "Исключить" to listOf(
            "Exclude","排除","Excluir","استبعاد","Excluir","Kecualikan",
            "Exclure","除外","Исключить","Ausschließen"
        ),
        "Не удалось исключить результат" to listOf(
            "Could not exclude result","无法排除此成绩","No se pudo excluir el resultado",
            "تعذر استبعاد النتيجة","Não foi possível excluir o resultado",
            "Tidak dapat mengecualikan hasil","Impossible d’exclure le résultat",
            "記録を除外できませんでした","Не удалось исключить результат",
            "Ergebnis konnte nicht ausgeschlossen werden"
        ),
        "Результат этой тренировки на выбранной дистанции будет исключён из рекордов за период и за всё время. Вместо него появится следующий лучший результат, если он есть. Сама тренировка сохранится." to listOf(
            "This workout’s result for the selected distance will be excluded from period and all-time records. The next best result will appear if available. The workout will be kept.",
            "此训练在所选距离上的成绩将从本时段和历史最佳记录中排除。如有其他成绩，将显示下一个最佳成绩。训练本身将保留。",
            "El resultado de este entrenamiento para la distancia seleccionada se excluirá de los récords del período y de todos los tiempos. Aparecerá el siguiente mejor resultado, si existe. El entrenamiento se conservará.",
            "ستُستبعد نتيجة هذا التمرين للمسافة المحددة من أرقام الفترة والأرقام العامة. ستظهر النتيجة الأفضل التالية إن وجدت. سيبقى التمرين محفوظاً.",
            "O resultado deste treino na distância selecionada será excluído dos recordes do período e de todos os tempos. O próximo melhor resultado aparecerá, se houver. O treino será mantido.",
            "Hasil latihan ini untuk jarak yang dipilih akan dikecualikan dari rekor periode dan sepanjang waktu. Hasil terbaik berikutnya akan muncul jika tersedia. Latihan tetap disimpan.",
            "Le résultat de cet entraînement sur la distance sélectionnée sera exclu des records de la période et de tous les temps. Le meilleur résultat suivant apparaîtra, s’il existe. L’entraînement sera conservé.",
            "このトレーニングの選択距離での記録を、期間内および全期間のベスト記録から除外します。他の記録があれば次のベスト記録を表示します。トレーニング自体は保存されます。",
            "Результат этой тренировки на выбранной дистанции будет исключён из рекордов за период и за всё время. Вместо него появится следующий лучший результат, если он есть. Сама тренировка сохранится.",
            "Das Ergebnis dieses Trainings für die gewählte Distanz wird aus den Zeitraum- und Allzeitrekorden ausgeschlossen. Falls vorhanden, erscheint das nächstbeste Ergebnis. Das Training bleibt gespeichert."
        ),
        "Цель достигнута" to listOf("Goal achieved","目标已达成","Objetivo alcanzado","تم تحقيق الهدف","Meta alcançada","Target tercapai","Objectif atteint","目標達成","Цель достигнута","Ziel erreicht"),
        "Достижения целей" to listOf("Goal achievements","目标达成","Objetivos alcanzados","تحقيق الأهداف","Metas alcançadas","Pencapaian target","Objectifs atteints","目標の達成","Достижения целей","Erreichte Ziele"),
        "Быстрый участок" to listOf("Fast segment","最快路段","Tramo rápido","مقطع سريع","Trecho rápido","Segmen cepat","Segment rapide","高速区間","Быстрый участок","Schneller Abschnitt"),
        "Вся тренировка" to listOf("Whole workout","整次训练","Entrenamiento completo","التمرين بأكمله","Treino completo","Seluruh latihan","Entraînement complet","ワークアウト全体","Вся тренировка","Gesamtes Training"),
        "Расчётный результат" to listOf("Estimated result","估算结果","Resultado estimado","نتيجة تقديرية","Resultado estimado","Hasil perkiraan","Résultat estimé","推定結果","Расчётный результат","Geschätztes Ergebnis"),
        "По среднему темпу исходной тренировки. Время и пульс участка могут быть неточными." to listOf("Based on the original workout’s average pace. Segment time and heart rate may be inaccurate.","根据原始训练的平均配速估算。路段用时和心率可能不准确。","Basado en el ritmo medio del entrenamiento original. El tiempo y el pulso del tramo pueden ser inexactos.","استنادًا إلى متوسط وتيرة التمرين الأصلي. قد يكون وقت المقطع ومعدل نبضه غير دقيقين.","Com base no ritmo médio do treino original. O tempo e a frequência cardíaca do trecho podem ser imprecisos.","Berdasarkan pace rata-rata latihan asli. Waktu dan denyut jantung segmen mungkin tidak akurat.","Selon l’allure moyenne de l’entraînement d’origine. Le temps et la fréquence cardiaque du segment peuvent être inexacts.","元のワークアウトの平均ペースに基づく推定です。区間タイムと心拍数は不正確な場合があります。","По среднему темпу исходной тренировки. Время и пульс участка могут быть неточными.","Aus dem Durchschnittstempo des ursprünglichen Trainings geschätzt. Abschnittszeit und Herzfrequenz können ungenau sein."),
        "Источники данных" to listOf("Data sources","数据来源","Fuentes de datos","مصادر البيانات","Fontes de dados","Sumber data","Sources de données","データソース","Источники данных","Datenquellen"),
        "Источник неизвестен" to listOf("Unknown source","来源未知","Fuente desconocida","مصدر غير معروف","Fonte desconhecida","Sumber tidak diketahui","Source inconnue","ソース不明","Источник неизвестен","Unbekannte Quelle"),
        "Телефон" to listOf("Phone","手机","Teléfono","الهاتف","Telefone","Telepon","Téléphone","スマートフォン","Телефон","Telefon"),
        "Цель питания" to listOf("Nutrition goal","营养目标","Objetivo nutricional","هدف التغذية","Objetivo nutricional","Tujuan nutrisi","Objectif nutritionnel","食事目標","Цель питания","Ernährungsziel"),
        "Тип питания" to listOf("Diet type","饮食类型","Tipo de dieta","نوع النظام الغذائي","Tipo de alimentação","Jenis pola makan","Type d’alimentation","食事タイプ","Тип питания","Ernährungsform"),
        "Похудение" to listOf("Weight loss","减脂","Pérdida de peso","إنقاص الوزن","Perda de peso","Menurunkan berat badan","Perte de poids","減量","Похудение","Abnehmen"),
        "Поддержание формы" to listOf("Maintain fitness","保持体形","Mantener la forma","الحفاظ على اللياقة","Manter a forma","Menjaga kebugaran","Maintien de la forme","体型維持","Поддержание формы","Form halten"),
        "Набор массы" to listOf("Muscle gain","增肌","Ganancia de masa","زيادة الكتلة","Ganho de massa","Menambah massa","Prise de masse","増量","Набор массы","Masseaufbau"),
        "Всеядное питание" to listOf("Omnivorous","杂食","Omnívora","نظام متنوع","Onívora","Omnivora","Omnivore","雑食","Всеядное питание","Mischkost"),
        "Флекситарианство" to listOf("Flexitarian","弹性素食","Flexitariana","نظام مرن","Flexitariana","Fleksitarian","Flexitarien","フレキシタリアン","Флекситарианство","Flexitarisch"),
        "Пескетарианство" to listOf("Pescatarian","鱼素食","Pescetariana","نظام نباتي مع الأسماك","Pescetariana","Pescatarian","Pescétarien","ペスカタリアン","Пескетарианство","Pescetarisch"),
        "Вегетарианство" to listOf("Vegetarian","素食","Vegetariana","نظام نباتي","Vegetariana","Vegetarian","Végétarien","ベジタリアン","Вегетарианство","Vegetarisch"),
        "Веганство" to listOf("Vegan","纯素","Vegana","نظام نباتي صرف","Vegana","Vegan","Végétalien","ヴィーガン","Веганство","Vegan"),
        "Сегодняшняя статистика, накопленная нагрузка и последний рассчитанный итог." to listOf("Today's statistics, accumulated load, and latest assessment.","今日统计、累计负荷和最新评估。","Estadísticas de hoy, carga acumulada y última evaluación.","إحصاءات اليوم والحمل المتراكم وآخر تقييم.","Estatísticas de hoje, carga acumulada e última avaliação.","Statistik hari ini, beban terkumpul, dan penilaian terbaru.","Statistiques du jour, charge cumulée et dernière évaluation.","今日の統計、累積負荷、最新の評価です。","Сегодняшняя статистика, накопленная нагрузка и последний рассчитанный итог.","Heutige Statistik, kumulierte Belastung und letzte Bewertung."),
        "Опиши самочувствие, усталость, стресс, физическую работу, нагрузку или другое событие." to listOf("Describe how you feel, fatigue, stress, physical work, load, or another event.","描述你的感受、疲劳、压力、体力劳动、负荷或其他事件。","Describe cómo te sientes, el cansancio, el estrés, el trabajo físico, la carga u otro evento.","صِف شعورك والتعب والتوتر والعمل البدني والحمل أو أي حدث آخر.","Descreva como se sente, fadiga, estresse, trabalho físico, carga ou outro evento.","Jelaskan kondisi, kelelahan, stres, pekerjaan fisik, beban, atau kejadian lain.","Décrivez votre état, la fatigue, le stress, le travail physique, la charge ou un autre événement.","体調、疲労、ストレス、肉体労働、負荷、その他の出来事を記入してください。","Опиши самочувствие, усталость, стресс, физическую работу, нагрузку или другое событие.","Beschreibe Befinden, Müdigkeit, Stress, körperliche Arbeit, Belastung oder ein anderes Ereignis."),
        "Например: сильно устал, нервничаю, 2 часа работал физически…" to listOf("For example: very tired, stressed, did physical work for 2 hours…","例如：非常疲劳、紧张、进行了 2 小时体力劳动……","Por ejemplo: muy cansado, nervioso, hice trabajo físico durante 2 horas…","مثال: متعب جدًا، متوتر، قمت بعمل بدني لمدة ساعتين…","Por exemplo: muito cansado, estressado, fiz trabalho físico por 2 horas…","Contoh: sangat lelah, stres, bekerja fisik selama 2 jam…","Par exemple : très fatigué, stressé, 2 heures de travail physique…","例：とても疲れた、緊張している、2時間肉体労働をした…","Например: сильно устал, нервничаю, 2 часа работал физически…","Zum Beispiel: sehr müde, gestresst, 2 Stunden körperlich gearbeitet…"),
        "Например: хочу 5 км быстрее 20 минут. Могу заниматься вт и чт в 19:00, вс утром." to listOf("For example: I want to run 5 km under 20 minutes. I can train Tue and Thu at 19:00 and Sun morning.","例如：我想在 20 分钟内跑完 5 公里。周二、周四 19:00 和周日上午可以训练。","Por ejemplo: quiero correr 5 km en menos de 20 minutos. Puedo entrenar mar. y jue. a las 19:00 y el domingo por la mañana.","مثال: أريد قطع 5 كم في أقل من 20 دقيقة. يمكنني التدريب الثلاثاء والخميس 19:00 وصباح الأحد.","Por exemplo: quero correr 5 km abaixo de 20 minutos. Posso treinar ter. e qui. às 19:00 e domingo de manhã.","Contoh: saya ingin lari 5 km di bawah 20 menit. Bisa latihan Selasa dan Kamis pukul 19.00 serta Minggu pagi.","Par exemple : courir 5 km en moins de 20 minutes. Entraînement mardi et jeudi à 19 h, dimanche matin.","例：5kmを20分未満で走りたい。火・木の19時と日曜の朝に練習できます。","Например: хочу 5 км быстрее 20 минут. Могу заниматься вт и чт в 19:00, вс утром.","Zum Beispiel: 5 km unter 20 Minuten. Training Di. und Do. um 19 Uhr sowie So. morgens."),
        "Голубой — факт · фиолетовый — план · зелёный — план + факт" to listOf("Blue — completed · purple — planned · green — planned + completed","蓝色—已完成 · 紫色—计划 · 绿色—计划+已完成","Azul — realizado · violeta — planificado · verde — planificado + realizado","أزرق — مكتمل · بنفسجي — مخطط · أخضر — مخطط + مكتمل","Azul — realizado · roxo — planejado · verde — planejado + realizado","Biru — selesai · ungu — rencana · hijau — rencana + selesai","Bleu — réalisé · violet — planifié · vert — planifié + réalisé","青—実績 · 紫—予定 · 緑—予定＋実績","Голубой — факт · фиолетовый — план · зелёный — план + факт","Blau — absolviert · Violett — geplant · Grün — geplant + absolviert"),
        "Данные берутся из сервиса Google «Здоровье и спорт» (Health Connect)." to listOf("Data comes from Google's Health Connect service.","数据来自 Google Health Connect 服务。","Los datos proceden del servicio Health Connect de Google.","تأتي البيانات من خدمة Google Health Connect.","Os dados vêm do serviço Health Connect do Google.","Data berasal dari layanan Google Health Connect.","Les données proviennent du service Health Connect de Google.","データは Google Health Connect から取得されます。","Данные берутся из сервиса Google «Здоровье и спорт» (Health Connect).","Die Daten stammen aus Google Health Connect."),
        "Уверенность оценки" to listOf("Assessment confidence","评估置信度","Confianza de la evaluación","موثوقية التقييم","Confiança da avaliação","Keyakinan penilaian","Confiance de l’évaluation","評価の信頼度","Уверенность оценки","Bewertungssicherheit"),
        "Уверенность" to listOf("Confidence","置信度","Confianza","الموثوقية","Confiança","Keyakinan","Confiance","信頼度","Уверенность","Sicherheit"),
        "Основные рекомендации" to listOf("Key recommendations","主要建议","Recomendaciones principales","التوصيات الرئيسية","Recomendações principais","Rekomendasi utama","Recommandations principales","主な推奨事項","Основные рекомендации","Wichtigste Empfehlungen"),
        "Оценка дня" to listOf("Daily assessment","每日评估","Evaluación del día","تقييم اليوم","Avaliação do dia","Penilaian harian","Évaluation du jour","今日の評価","Оценка дня","Tagesbewertung"),
        "План на" to listOf("Plan for","计划日期","Plan para","خطة ليوم","Plano para","Rencana untuk","Programme du","予定：","План на","Plan für"),
        "Как выполнить" to listOf("How to perform","执行方法","Cómo realizarlo","كيفية التنفيذ","Como realizar","Cara melakukan","Comment réaliser","実施方法","Как выполнить","Durchführung"),
        "Почему эта тренировка" to listOf("Why this workout","为何安排此训练","Por qué este entrenamiento","لماذا هذا التمرين","Por que este treino","Alasan latihan ini","Pourquoi cet entraînement","このトレーニングの理由","Почему эта тренировка","Warum dieses Training"),
        "Корректировка" to listOf("Adjustment","调整","Ajuste","التعديل","Ajuste","Penyesuaian","Ajustement","調整","Корректировка","Anpassung"),
        "Интенсивность" to listOf("Intensity","强度","Intensidad","الشدة","Intensidade","Intensitas","Intensité","強度","Интенсивность","Intensität"),
        "Анализирую" to listOf("Analyzing","分析中","Analizando","جارٍ التحليل","Analisando","Menganalisis","Analyse en cours","分析中","Анализирую","Analyse läuft"),
        "Собираю подробные данные тренировки" to listOf("Collecting detailed workout data","正在收集详细训练数据","Recopilando datos detallados del entrenamiento","جارٍ جمع بيانات التمرين التفصيلية","Coletando dados detalhados do treino","Mengumpulkan data latihan terperinci","Collecte des données détaillées de l’entraînement","詳細なワークアウトデータを収集中","Собираю подробные данные тренировки","Detaillierte Trainingsdaten werden erfasst"),
        "Динамика тренировки" to listOf("Workout dynamics","训练动态","Dinámica del entrenamiento","ديناميكية التمرين","Dinâmica do treino","Dinamika latihan","Dynamique de l’entraînement","トレーニング推移","Динамика тренировки","Trainingsverlauf"),
        "Подробные показатели" to listOf("Detailed metrics","详细指标","Métricas detalladas","المؤشرات التفصيلية","Métricas detalhadas","Metrik terperinci","Indicateurs détaillés","詳細指標","Подробные показатели","Detaillierte Werte"),
        "Что получилось" to listOf("What went well","表现良好之处","Lo que salió bien","ما تم بشكل جيد","O que correu bem","Yang berjalan baik","Points réussis","良かった点","Что получилось","Was gut lief"),
        "На что обратить внимание" to listOf("What to watch","注意事项","A qué prestar atención","ما يجب الانتباه إليه","Pontos de atenção","Hal yang perlu diperhatikan","Points d’attention","注意点","На что обратить внимание","Worauf achten"),
        "Качество данных" to listOf("Data quality","数据质量","Calidad de los datos","جودة البيانات","Qualidade dos dados","Kualitas data","Qualité des données","データ品質","Качество данных","Datenqualität"),
        "Администрирование" to listOf("Administration","管理","Administración","الإدارة","Administração","Administrasi","Administration","管理","Администрирование","Administration"),
        "Обновить статистику" to listOf("Refresh statistics","更新统计","Actualizar estadísticas","تحديث الإحصاءات","Atualizar estatísticas","Perbarui statistik","Actualiser les statistiques","統計を更新","Обновить статистику","Statistik aktualisieren"),
        "Пользователь" to listOf("User","用户","Usuario","المستخدم","Usuário","Pengguna","Utilisateur","ユーザー","Пользователь","Benutzer"),
        "Регистрация" to listOf("Registration","注册","Registro","التسجيل","Cadastro","Registrasi","Inscription","登録","Регистрация","Registrierung"),
        "Токены ИИ за месяц" to listOf("AI tokens this month","本月 AI 令牌","Tokens de AI este mes","رموز AI هذا الشهر","Tokens de AI neste mês","Token AI bulan ini","Jetons AI ce mois-ci","今月のAIトークン","Токены ИИ за месяц","AI-Token im Monat"),
        "Запросы ИИ" to listOf("AI requests","AI 请求","Solicitudes de AI","طلبات AI","Solicitações de AI","Permintaan AI","Requêtes AI","AIリクエスト","Запросы ИИ","AI-Anfragen"),
        "Стоимость" to listOf("Cost","费用","Coste","التكلفة","Custo","Biaya","Coût","費用","Стоимость","Kosten"),
        "Количество тренировок" to listOf("Number of workouts","训练次数","Número de entrenamientos","عدد التمارين","Número de treinos","Jumlah latihan","Nombre d’entraînements","トレーニング回数","Количество тренировок","Anzahl Trainings"),
        "Регистрации" to listOf("Registrations","注册数","Registros","التسجيلات","Cadastros","Pendaftaran","Inscriptions","登録数","Регистрации","Registrierungen"),
        "Сегодня" to listOf("Today","今天","Hoy","اليوم","Hoje","Hari ini","Aujourd’hui","今日","Сегодня","Heute"),
        "дней" to listOf("days","天","días","أيام","dias","hari","jours","日","дней","Tage"),
        "ИИ за текущий месяц" to listOf("AI this month","本月 AI","AI este mes","AI هذا الشهر","AI neste mês","AI bulan ini","AI ce mois-ci","今月のAI","ИИ за текущий месяц","AI im aktuellen Monat"),
        "Запросов" to listOf("Requests","请求","Solicitudes","الطلبات","Solicitações","Permintaan","Requêtes","リクエスト","Запросов","Anfragen"),
        "токенов" to listOf("tokens","令牌","tokens","رموز","tokens","token","jetons","トークン","токенов","Token"),
        "Вход" to listOf("Input","输入","Entrada","الإدخال","Entrada","Input","Entrée","入力","Вход","Eingabe"),
        "выход" to listOf("output","输出","salida","الإخراج","saída","output","sortie","出力","выход","Ausgabe"),
        "стоимость" to listOf("cost","费用","coste","التكلفة","custo","biaya","coût","費用","стоимость","Kosten"),
        "лимит" to listOf("limit","限额","límite","الحد","limite","batas","limite","上限","лимит","Limit"),
        "Да" to listOf("Yes","是","Sí","نعم","Sim","Ya","Oui","はい","Да","Ja"),
        "Нет" to listOf("No","否","No","لا","Não","Tidak","Non","いいえ","Нет","Nein"),
        "Объём" to listOf("Volume","训练量","Volumen","الحجم","Volume","Volume","Volume","量","Объём","Umfang"),
        "Пульс во время тренировки" to listOf("Heart rate during workout","训练期间心率","Pulso durante el entrenamiento","النبض أثناء التمرين","Pulso durante o treino","Detak selama latihan","Fréquence cardiaque pendant l’entraînement","トレーニング中の心拍数","Пульс во время тренировки","Puls während des Trainings"),
        "Темп во время тренировки" to listOf("Pace during workout","训练配速","Ritmo durante el entrenamiento","الوتيرة أثناء التمرين","Ritmo durante o treino","Pace selama latihan","Allure pendant l’entraînement","トレーニング中のペース","Темп во время тренировки","Tempo während des Trainings"),
        "Все виды спорта" to listOf("All sports","所有运动","Todos los deportes","كل الرياضات","Todos os esportes","Semua olahraga","Tous les sports","すべてのスポーツ","Все виды спорта","Alle Sportarten"),
        "Лучший за всё время" to listOf("All-time best","历史最佳","Mejor histórico","الأفضل على الإطلاق","Melhor de todos os tempos","Terbaik sepanjang masa","Meilleur absolu","歴代ベスト","Лучший за всё время","Allzeitbestleistung"),
        "За период" to listOf("Selected period","所选期间","Período seleccionado","الفترة المحددة","Período selecionado","Periode pilihan","Période sélectionnée","選択期間","За период","Gewählter Zeitraum"),
        "Трен." to listOf("Workouts","训练","Entr.","تمارين","Treinos","Latihan","Séances","回数","Трен.","Trainings"),
        "Км" to listOf("km","公里","km","كم","km","km","km","km","Км","km"),
        "Пульс" to listOf("Heart rate","心率","Pulso","النبض","Pulso","Detak jantung","Fréquence cardiaque","心拍数","Пульс","Puls"),
        "Темп" to listOf("Pace","配速","Ritmo","الوتيرة","Ritmo","Pace","Allure","ペース","Темп","Tempo"),
        "{0} нормы" to listOf("{0} of target","占目标 {0}","{0} del objetivo","{0} من الهدف","{0} da meta","{0} dari target","{0} de l’objectif","目標の{0}","{0} нормы","{0} des Tagesziels"),
        "Норма неизвестна" to listOf("Target unknown","目标未知","Objetivo desconocido","الهدف غير معروف","Meta desconhecida","Target belum diketahui","Objectif inconnu","目標不明","Норма неизвестна","Tagesziel unbekannt"),
        "Средний темп" to listOf("Average pace","平均配速","Ritmo medio","متوسط الوتيرة","Ritmo médio","Pace rata-rata","Allure moyenne","平均ペース","Средний темп","Durchschnittstempo"),
        "Нет данных" to listOf("No data","暂无数据","Sin datos","لا توجد بيانات","Sem dados","Tidak ada data","Aucune donnée","データなし","Нет данных","Keine Daten"),
        "мин/км" to listOf("min/km","分/公里","min/km","دقيقة/كم","min/km","mnt/km","min/km","分/km","мин/км","min/km"),
        "Темп / скорость" to listOf("Pace / speed","配速／速度","Ritmo / velocidad","الوتيرة / السرعة","Ritmo / velocidade","Pace / kecepatan","Allure / vitesse","ペース／速度","Темп / скорость","Tempo / Geschwindigkeit"),
        "Скорость" to listOf("Speed","速度","Velocidad","السرعة","Velocidade","Kecepatan","Vitesse","速度","Скорость","Geschwindigkeit"),
        "Длительность" to listOf("Duration","时长","Duración","المدة","Duração","Durasi","Durée","時間","Длительность","Dauer"),
        "Дистанция" to listOf("Distance","距离","Distancia","المسافة","Distância","Jarak","Distance","距離","Дистанция","Distanz"),
        "Название тренировки" to listOf("Workout name","训练名称","Nombre del entrenamiento","اسم التمرين","Nome do treino","Nama latihan","Nom de l’entraînement","ワークアウト名","Название тренировки","Trainingsname"),
        "Название / тип тренировки" to listOf("Workout name / type","训练名称／类型","Nombre / tipo de entrenamiento","اسم / نوع التمرين","Nome / tipo de treino","Nama / jenis latihan","Nom / type d’entraînement","ワークアウト名／種類","Название / тип тренировки","Trainingsname / -typ"),
        "Уточнение будет иметь приоритет в отображении и AI-разборе. Исходные данные Garmin/Strava не изменяются." to listOf("This name takes priority in the app and AI analysis. Original Garmin/Strava data will not be changed.","此名称将在应用显示和 AI 分析中优先使用。Garmin/Strava 原始数据不会更改。","Este nombre tendrá prioridad en la aplicación y el análisis de AI. Los datos originales de Garmin/Strava no cambiarán.","سيكون لهذا الاسم الأولوية في التطبيق وتحليل AI. لن تتغير بيانات Garmin/Strava الأصلية.","Este nome terá prioridade no app e na análise de AI. Os dados originais Garmin/Strava não serão alterados.","Nama ini diprioritaskan di aplikasi dan analisis AI. Data asli Garmin/Strava tidak diubah.","Ce nom sera prioritaire dans l’application et l’analyse AI. Les données Garmin/Strava d’origine ne seront pas modifiées.","この名前はアプリ表示とAI分析で優先されます。Garmin/Stravaの元データは変更されません。","Уточнение будет иметь приоритет в отображении и AI-разборе. Исходные данные Garmin/Strava не изменяются.","Dieser Name hat in der App und AI-Analyse Vorrang. Garmin-/Strava-Originaldaten bleiben unverändert."),
        "Например: лёгкий бег, темповая, интервалы…" to listOf("For example: easy run, tempo run, intervals…","例如：轻松跑、节奏跑、间歇跑……","Por ejemplo: carrera suave, tempo, intervalos…","مثال: جري سهل، جري إيقاعي، فترات…","Por exemplo: corrida leve, ritmo, intervalos…","Contoh: lari ringan, tempo, interval…","Par exemple : footing facile, tempo, intervalles…","例：イージーラン、テンポ走、インターバル…","Например: лёгкий бег, темповая, интервалы…","Zum Beispiel: lockerer Lauf, Tempolauf, Intervalle…"),
        "Максимум 80 символов" to listOf("Maximum 80 characters","最多 80 个字符","Máximo 80 caracteres","الحد الأقصى 80 حرفًا","Máximo de 80 caracteres","Maksimum 80 karakter","80 caractères maximum","最大80文字","Максимум 80 символов","Maximal 80 Zeichen"),
        "Очистить" to listOf("Clear","清除","Borrar","مسح","Limpar","Hapus","Effacer","クリア","Очистить","Leeren"),
        "Сводка" to listOf("Summary","摘要","Resumen","الملخص","Resumo","Ringkasan","Résumé","概要","Сводка","Übersicht"),
        "День" to listOf("Day","日","Día","اليوم","Dia","Hari","Jour","日","День","Tag"),
        "Шаги" to listOf("Steps","步数","Pasos","الخطوات","Passos","Langkah","Pas","歩数","Шаги","Schritte"),
        "Дистанция за день" to listOf("Daily distance","每日距离","Distancia diaria","المسافة اليومية","Distância diária","Jarak harian","Distance quotidienne","1日の距離","Дистанция за день","Tagesdistanz"),
        "Загружаю сегодняшние данные" to listOf("Loading today's data","正在加载今日数据","Cargando los datos de hoy","جارٍ تحميل بيانات اليوم","Carregando os dados de hoje","Memuat data hari ini","Chargement des données du jour","今日のデータを読み込み中","Загружаю сегодняшние данные","Heutige Daten werden geladen"),
        "Тренировки" to listOf("Workouts","训练","Entrenamientos","التمارين","Treinos","Latihan","Entraînements","ワークアウト","Тренировки","Trainings"),
        "События" to listOf("Events","事件","Eventos","الأحداث","Eventos","Kejadian","Événements","イベント","События","Ereignisse"),
        "км" to listOf("km","公里","km","كم","km","km","km","km","км","km"),
        "ч" to listOf("h","小时","h","س","h","jam","h","時間","ч","Std."),
        " ч" to listOf(" h"," 小时"," h"," س"," h"," jam"," h"," 時間"," ч"," Std."),
        "Ручные события" to listOf("Manual events","手动事件","Eventos manuales","الأحداث اليدوية","Eventos manuais","Kejadian manual","Événements manuels","手動イベント","Ручные события","Manuelle Ereignisse"),
        "Физическая" to listOf("Physical","身体","Física","بدني","Física","Fisik","Physique","身体的","Физическая","Körperlich"),
        "Умственная" to listOf("Mental","心理","Mental","ذهني","Mental","Mental","Mentale","精神的","Умственная","Mental"),
        "Статистика Strava" to listOf("Strava statistics","Strava 统计","Estadísticas de Strava","إحصاءات Strava","Estatísticas do Strava","Statistik Strava","Statistiques Strava","Strava統計","Статистика Strava","Strava-Statistik"),
        "Очень короткий перерыв" to listOf("Very short recovery gap","极短恢复间隔","Pausa de recuperación muy corta","فاصل تعافٍ قصير جدًا","Intervalo de recuperação muito curto","Jeda pemulihan sangat singkat","Récupération très courte","非常に短い回復時間","Очень короткий перерыв","Sehr kurze Erholungspause"),
        "Короткий перерыв" to listOf("Short recovery gap","短恢复间隔","Pausa de recuperación corta","فاصل تعافٍ قصير","Intervalo de recuperação curto","Jeda pemulihan singkat","Récupération courte","短い回復時間","Короткий перерыв","Kurze Erholungspause"),
        "Очень лёгкая интенсивность" to listOf("Very easy intensity","极轻强度","Intensidad muy suave","شدة سهلة جدًا","Intensidade muito leve","Intensitas sangat ringan","Intensité très facile","非常に軽い強度","Очень лёгкая интенсивность","Sehr leichte Intensität"),
        "Лёгкий бег" to listOf("Easy run","轻松跑","Carrera suave","جري سهل","Corrida leve","Lari ringan","Footing facile","イージーラン","Лёгкий бег","Lockerer Lauf"),
        "Длительный бег" to listOf("Long run","长距离跑","Tirada larga","جري طويل","Corrida longa","Lari jarak jauh","Sortie longue","ロングラン","Длительный бег","Langer Lauf"),
        "Необязательный отдых" to listOf("Optional rest","可选休息","Descanso opcional","راحة اختيارية","Descanso opcional","Istirahat opsional","Repos facultatif","任意の休養","Необязательный отдых","Optionale Pause"),
        "Скользящая средняя скорости" to listOf("Moving average speed","移动平均速度","Velocidad media móvil","متوسط السرعة المتحرك","Média móvel da velocidade","Rata-rata bergerak kecepatan","Moyenne mobile de la vitesse","移動平均速度","Скользящая средняя скорости","Gleitende Durchschnittsgeschwindigkeit"),
        "Погода для рекомендаций" to listOf("Weather for recommendations","建议天气","Clima para recomendaciones","الطقس للتوصيات","Clima para recomendações","Cuaca untuk rekomendasi","Météo pour les recommandations","推奨に使用する天気","Погода для рекомендаций","Wetter für Empfehlungen"),
        "Не использовать погоду" to listOf("Do not use weather","不使用天气","No usar el clima","عدم استخدام الطقس","Não usar clima","Jangan gunakan cuaca","Ne pas utiliser la météo","天気を使用しない","Не использовать погоду","Wetter nicht verwenden"),
        "Определять по GPS" to listOf("Use GPS location","使用 GPS 定位","Usar ubicación GPS","استخدام موقع GPS","Usar localização GPS","Gunakan lokasi GPS","Utiliser la position GPS","GPS位置を使用","Определять по GPS","GPS-Standort verwenden"),
        "Выбрать город" to listOf("Choose a city","选择城市","Elegir ciudad","اختيار مدينة","Escolher cidade","Pilih kota","Choisir une ville","都市を選択","Выбрать город","Stadt auswählen"),
        "Например: Самара" to listOf("For example: London","例如：北京","Por ejemplo: Madrid","مثال: دبي","Por exemplo: Lisboa","Contoh: Jakarta","Par exemple : Paris","例：東京","Например: Самара","Zum Beispiel: Berlin"),
        "Получить местоположение по GPS" to listOf("Get location via GPS","通过 GPS 获取位置","Obtener ubicación por GPS","الحصول على الموقع عبر GPS","Obter localização por GPS","Dapatkan lokasi melalui GPS","Obtenir la position par GPS","GPSで位置を取得","Получить местоположение по GPS","Standort per GPS abrufen"),
        "Разрешите геолокацию и нажмите кнопку ещё раз" to listOf("Allow location access and tap the button again","允许位置访问后再次点击按钮","Permite el acceso a la ubicación y pulsa de nuevo","اسمح بالوصول إلى الموقع ثم اضغط الزر مجددًا","Permita o acesso à localização e toque novamente","Izinkan akses lokasi lalu tekan lagi","Autorisez la localisation puis appuyez à nouveau","位置情報を許可してもう一度押してください","Разрешите геолокацию и нажмите кнопку ещё раз","Standortzugriff erlauben und erneut tippen"),
        "Местоположение получено" to listOf("Location received","位置已获取","Ubicación obtenida","تم الحصول على الموقع","Localização obtida","Lokasi diperoleh","Position obtenue","位置を取得しました","Местоположение получено","Standort erfasst"),
        "Не удалось получить координаты. Включите геолокацию и повторите." to listOf("Could not get coordinates. Enable location and try again.","无法获取坐标。请开启位置服务后重试。","No se pudieron obtener las coordenadas. Activa la ubicación e inténtalo de nuevo.","تعذر الحصول على الإحداثيات. فعّل الموقع وحاول مجددًا.","Não foi possível obter as coordenadas. Ative a localização e tente novamente.","Koordinat tidak diperoleh. Aktifkan lokasi dan coba lagi.","Impossible d’obtenir les coordonnées. Activez la localisation et réessayez.","座標を取得できません。位置情報を有効にして再試行してください。","Не удалось получить координаты. Включите геолокацию и повторите.","Koordinaten konnten nicht ermittelt werden. Standort aktivieren und erneut versuchen."),
        "Укажите город" to listOf("Enter a city","输入城市","Introduce una ciudad","أدخل مدينة","Informe uma cidade","Masukkan kota","Indiquez une ville","都市を入力してください","Укажите город","Stadt eingeben"),
        "Сначала получите местоположение по GPS" to listOf("Get the GPS location first","请先获取 GPS 位置","Obtén primero la ubicación GPS","احصل على موقع GPS أولًا","Obtenha primeiro a localização GPS","Dapatkan lokasi GPS terlebih dahulu","Obtenez d’abord la position GPS","先にGPS位置を取得してください","Сначала получите местоположение по GPS","Zuerst GPS-Standort abrufen"),
        "очень лёгкая" to listOf("very easy","非常轻松","muy suave","سهلة جدًا","muito leve","sangat ringan","très facile","非常に軽い","очень лёгкая","sehr leicht"),
        "восстановительная" to listOf("recovery","恢复","de recuperación","استشفائية","de recuperação","pemulihan","de récupération","リカバリー","восстановительная","regenerativ"),
        "умеренная" to listOf("moderate","中等","moderada","متوسطة","moderada","sedang","modérée","中程度","умеренная","moderat"),
        "тяжёлая" to listOf("hard","高强度","intensa","شاقة","intensa","berat","intense","高強度","тяжёлая","hart"),
        "лёгкая" to listOf("easy","轻松","suave","سهلة","leve","ringan","facile","軽い","лёгкая","leicht"),
        "Сохранить название" to listOf("Save name","保存名称","Guardar nombre","حفظ الاسم","Salvar nome","Simpan nama","Enregistrer le nom","名前を保存","Сохранить название","Namen speichern"),
        "Силовая тренировка" to listOf("Strength training","力量训练","Entrenamiento de fuerza","تمارين القوة","Treino de força","Latihan kekuatan","Musculation","筋力トレーニング","Силовая тренировка","Krafttraining"),
        "Лыжи" to listOf("Skiing","滑雪","Esquí","التزلج","Esqui","Ski","Ski","スキー","Лыжи","Skilanglauf"),
        "Гребля" to listOf("Rowing","划船","Remo","التجديف","Remo","Dayung","Aviron","ローイング","Гребля","Rudern"),
        "Йога" to listOf("Yoga","瑜伽","Yoga","اليوغا","Yoga","Yoga","Yoga","ヨガ","Йога","Yoga"),
        "Поход" to listOf("Hiking","徒步","Senderismo","المشي الجبلي","Trilha","Mendaki","Randonnée","ハイキング","Поход","Wandern"),
        "Другое" to listOf("Other","其他","Otro","أخرى","Outro","Lainnya","Autre","その他","Другое","Andere"),
        "Вейкборд с глушенным gps" to listOf("Wakeboarding with GPS disabled","关闭 GPS 的尾波滑水","Wakeboard con GPS desactivado","تزلج مائي مع تعطيل GPS","Wakeboard com GPS desativado","Wakeboard dengan GPS nonaktif","Wakeboard avec GPS désactivé","GPS無効のウェイクボード","Вейкборд с глушенным gps","Wakeboarden mit deaktiviertem GPS"),
        "Подводная охота" to listOf("Spearfishing","水下狩猎","Pesca submarina","الصيد بالرمح","Caça submarina","Spearfishing","Chasse sous-marine","スピアフィッシング","Подводная охота","Speerfischen"),
        "Подъем по лестнице" to listOf("Stair climbing","爬楼梯","Subir escaleras","صعود الدرج","Subida de escadas","Naik tangga","Montée d’escaliers","階段上り","Подъем по лестнице","Treppensteigen"),
        "Подъём по лестнице" to listOf("Stair climbing","爬楼梯","Subir escaleras","صعود الدرج","Subida de escadas","Naik tangga","Montée d’escaliers","階段上り","Подъём по лестнице","Treppensteigen"),
        "Сапсерф" to listOf("Stand-up paddleboarding","桨板","Paddle surf","التجديف واقفًا","Stand up paddle","Paddleboard","Stand-up paddle","SUP","Сапсерф","Stand-up-Paddling"),
        "Пн" to listOf("Mon","周一","Lun","الاثنين","Seg","Sen","Lun","月","Пн","Mo"),
        "Вт" to listOf("Tue","周二","Mar","الثلاثاء","Ter","Sel","Mar","火","Вт","Di"),
        "Ср" to listOf("Wed","周三","Mié","الأربعاء","Qua","Rab","Mer","水","Ср","Mi"),
        "Чт" to listOf("Thu","周四","Jue","الخميس","Qui","Kam","Jeu","木","Чт","Do"),
        "Пт" to listOf("Fri","周五","Vie","الجمعة","Sex","Jum","Ven","金","Пт","Fr"),
        "Сб" to listOf("Sat","周六","Sáb","السبت","Sáb","Sab","Sam","土","Сб","Sa"),
        "Вс" to listOf("Sun","周日","Dom","الأحد","Dom","Min","Dim","日","Вс","So"),
        "Общая нагрузка" to listOf("Overall load","总体负荷","Carga total","الحمل الإجمالي","Carga geral","Beban keseluruhan","Charge globale","総合負荷","Общая нагрузка","Gesamtbelastung"),
        "Физическая нагрузка" to listOf("Physical load","身体负荷","Carga física","الحمل البدني","Carga física","Beban fisik","Charge physique","身体的負荷","Физическая нагрузка","Körperliche Belastung"),
        "Умственная нагрузка" to listOf("Mental load","心理负荷","Carga mental","الحمل الذهني","Carga mental","Beban mental","Charge mentale","精神的負荷","Умственная нагрузка","Mentale Belastung"),
        "Восстановление" to listOf("Recovery","恢复","Recuperación","التعافي","Recuperação","Pemulihan","Récupération","回復","Восстановление","Erholung"),
        "Пульс покоя" to listOf("Resting heart rate","静息心率","Pulso en reposo","نبض الراحة","Pulso em repouso","Detak istirahat","Fréquence au repos","安静時心拍数","Пульс покоя","Ruhepuls"),
        "Средний пульс" to listOf("Average heart rate","平均心率","Pulso medio","متوسط النبض","Pulso médio","Detak rata-rata","Fréquence moyenne","平均心拍数","Средний пульс","Durchschnittspuls"),
        "Макс. пульс" to listOf("Maximum heart rate","最高心率","Pulso máximo","أقصى نبض","Pulso máximo","Detak maksimum","Fréquence maximale","最大心拍数","Макс. пульс","Maximalpuls"),
        "Шаги тренировки" to listOf("Workout steps","训练步数","Pasos del entrenamiento","خطوات التمرين","Passos do treino","Langkah latihan","Pas de l’entraînement","ワークアウト歩数","Шаги тренировки","Trainingsschritte"),
        "Активные калории" to listOf("Active calories","活动热量","Calorías activas","السعرات النشطة","Calorias ativas","Kalori aktif","Calories actives","アクティブカロリー","Активные калории","Aktive Kalorien"),
        "Время старта" to listOf("Start time","开始时间","Hora de inicio","وقت البدء","Hora de início","Waktu mulai","Heure de début","開始時刻","Время старта","Startzeit"),
        "Продолжительность" to listOf("Duration","时长","Duración","المدة","Duração","Durasi","Durée","時間","Продолжительность","Dauer"),
        "Главная рекомендация" to listOf("Main recommendation","主要建议","Recomendación principal","التوصية الرئيسية","Recomendação principal","Rekomendasi utama","Recommandation principale","主な推奨","Главная рекомендация","Hauptempfehlung"),
        "Рекомендации" to listOf("Recommendations","建议","Recomendaciones","التوصيات","Recomendações","Rekomendasi","Recommandations","推奨事項","Рекомендации","Empfehlungen"),
        "Рекомендация" to listOf("Recommendation","建议","Recomendación","التوصية","Recomendação","Rekomendasi","Recommandation","推奨","Рекомендация","Empfehlung"),
        "Сигналы" to listOf("Signals","信号","Señales","الإشارات","Sinais","Sinyal","Signaux","シグナル","Сигналы","Signale"),
        "Нет сравнения" to listOf("No comparison","暂无对比","Sin comparación","لا توجد مقارنة","Sem comparação","Tidak ada perbandingan","Aucune comparaison","比較なし","Нет сравнения","Kein Vergleich"),
        "За сегодня" to listOf("Today","今天","Hoy","اليوم","Hoje","Hari ini","Aujourd’hui","今日","За сегодня","Heute"),
        "Ручные записи" to listOf("Manual entries","手动记录","Registros manuales","إدخالات يدوية","Registros manuais","Entri manual","Saisies manuelles","手動記録","Ручные записи","Manuelle Einträge"),
        "Сильно лучше среднего" to listOf("Well above average","显著高于平均","Muy por encima de la media","أفضل بكثير من المتوسط","Muito acima da média","Jauh di atas rata-rata","Bien au-dessus de la moyenne","平均を大きく上回る","Сильно лучше среднего","Deutlich über Durchschnitt"),
        "Лучше среднего" to listOf("Above average","高于平均","Por encima de la media","أفضل من المتوسط","Acima da média","Di atas rata-rata","Au-dessus de la moyenne","平均以上","Лучше среднего","Über Durchschnitt"),
        "Сильно хуже среднего" to listOf("Well below average","显著低于平均","Muy por debajo de la media","أسوأ بكثير من المتوسط","Muito abaixo da média","Jauh di bawah rata-rata","Bien en dessous de la moyenne","平均を大きく下回る","Сильно хуже среднего","Deutlich unter Durchschnitt"),
        "Хуже среднего" to listOf("Below average","低于平均","Por debajo de la media","أقل من المتوسط","Abaixo da média","Di bawah rata-rata","En dessous de la moyenne","平均以下","Хуже среднего","Unter Durchschnitt"),
        "Около среднего" to listOf("Near average","接近平均","Cerca de la media","قريب من المتوسط","Próximo da média","Sekitar rata-rata","Proche de la moyenne","平均付近","Около среднего","Nahe am Durchschnitt"),
        "Итого" to listOf("Total","总计","Total","الإجمالي","Total","Total","Total","合計","Итого","Gesamt"),
        "Месяц" to listOf("Month","月份","Mes","الشهر","Mês","Bulan","Mois","月","Месяц","Monat"),
        "Год" to listOf("Year","年份","Año","السنة","Ano","Tahun","Année","年","Год","Jahr"),
        "Часы" to listOf("Hours","小时","Horas","الساعات","Horas","Jam","Heures","時間","Часы","Stunden"),
        "Ср. пульс" to listOf("Avg. heart rate","平均心率","Pulso medio","متوسط النبض","Pulso médio","Detak rata-rata","Fréq. moyenne","平均心拍","Ср. пульс","Ø Puls"),
        "Изменить название" to listOf("Change name","修改名称","Cambiar nombre","تغيير الاسم","Alterar nome","Ubah nama","Modifier le nom","名前を変更","Изменить название","Namen ändern"),
        "Подробный разбор" to listOf("Detailed analysis","详细分析","Análisis detallado","تحليل مفصل","Análise detalhada","Analisis terperinci","Analyse détaillée","詳細分析","Подробный разбор","Detaillierte Analyse"),
        "Бег" to listOf("Running","跑步","Carrera","الجري","Corrida","Lari","Course","ランニング","Бег","Laufen"),
        "Ходьба" to listOf("Walking","步行","Caminata","المشي","Caminhada","Jalan kaki","Marche","ウォーキング","Ходьба","Gehen"),
        "Велосипед" to listOf("Cycling","骑行","Ciclismo","ركوب الدراجة","Ciclismo","Bersepeda","Cyclisme","サイクリング","Велосипед","Radfahren"),
        "Плавание" to listOf("Swimming","游泳","Natación","السباحة","Natação","Renang","Natation","水泳","Плавание","Schwimmen"),
        "Тренировка" to listOf("Workout","训练","Entrenamiento","تمرين","Treino","Latihan","Entraînement","ワークアウト","Тренировка","Training"),
        "уд/мин" to listOf("bpm","次/分","lpm","نبضة/د","bpm","bpm","bpm","拍/分","уд/мин","S/min"),
        "мин" to listOf("min","分钟","min","د","min","mnt","min","分","мин","Min."),
        "ккал" to listOf("kcal","千卡","kcal","سعرة","kcal","kkal","kcal","kcal","ккал","kcal")
    )

    /**
     * Views whose text must survive localizeTree untouched. Keys are held weakly, so an entry
     * disappears once its view is garbage-collected and the map never keeps a destroyed screen
     * alive. Only true is ever stored; an absent key reads as null, which localizeTree treats as
     * not protected. WeakHashMap is not synchronized itself, so every access here goes through
     * synchronized(protectedText).
     */
    private val protectedText = WeakHashMap<View, Boolean>()

    /**
     * Shorthand lookup in the current app language that needs no Context argument, for code that
     * has no context at hand. It works only after initialize has stored the application context;
     * before that it returns its argument unchanged.
     */
    fun ui(value: String): String {
        // Read the property once into a local so the null check and the later use see the same
        // value.
        val appContext = context
        // Two fallbacks stack here. With no stored context the input comes straight back; with a
        // context, a null from uiText (no entry for this text) also yields the input. For example,
        // ui("Сохранить") returns "Save" when English is current and the catalog has that entry,
        // and "Сохранить" before initialize.
        return if (appContext == null) value else uiText(appContext, value) ?: value
    }

    /**
     * Использует уже существующий русский текст как ключ словаря. Если перевод отсутствует,
     * функция возвращает русский текст при russianFallback, иначе английский.
     */
    fun ui(russian: String, english: String, russianFallback: Boolean): String {
        // The same local-copy pattern as in the one-argument ui: the context getter is evaluated
        // once per call.
        val appContext = context
        // Without a stored context no lookup is attempted, so dictionary is null and the caller's
        // own fallback decides the result.
        val dictionary = if (appContext == null) null else uiText(appContext, russian)
        // The catalog result wins whenever present; otherwise the flag chooses between the two
        // supplied strings. Example: for a Russian key with no catalog entry, ui(key, "Exclude",
        // false) returns "Exclude", and with true it returns the Russian key unchanged.
        return dictionary ?: if (russianFallback) russian else english
    }

    /**
     * Перевод на явно заданный язык через контекст приложения, без Activity context.
     */
    fun forCode(language: String, value: String): String {
        // Unlike ui, the language is the caller's code rather than AppLanguage's current one,
        // which suits text produced for a fixed language regardless of the app setting.
        val appContext = context
        // Uses forLanguage, the exact lookup, not uiText. The input is returned both when no
        // context is stored and when the catalog has no entry for this code and text.
        return if (appContext == null) value else forLanguage(appContext, language, value) ?: value
    }

    /**
     * Picks a string for an explicit language code, with the caller supplying both the Russian key
     * and an English fallback.
     */
    fun choose(language: String, russian: String, english: String): String {
        // Local copy of the lazily available application context; null until initialize has run.
        val appContext = context
        // A missing context is folded into the same null path as a missing entry, so both cases
        // reach the fallback below.
        val dictionary = if (appContext == null) null else forLanguage(appContext, language, russian)
        // Fallback depends only on whether the requested code is exactly "ru". Example:
        // choose("de", key, "Save") with no German entry gives "Save", while choose("ru", ...)
        // gives the Russian key. Any other code, known or not, falls back to English.
        return dictionary ?: if (language == "ru") russian else english
    }

    /**
     * Set only by initialize and read only through the context getter, which checks isInitialized
     * first. So forgetting initialize makes the context-free helpers return untranslated input
     * instead of throwing. Helpers that take a Context parameter do not use this field.
     */
    private lateinit var applicationContext: Context
    @Volatile private var phrases: UiPhraseCatalog? = null
    /**
     * Column order of every row in terms, and the ten keys every object in the asset must contain.
     * Example: index 8 is "ru", so the ninth string of each terms row is the Russian form, which
     * equals the row's key.
     */
    private val languageOrder = listOf("en", "zh", "es", "ar", "pt", "id", "fr", "ja", "ru", "de")

    /**
     * Turns the lateinit field into a nullable value, so callers can branch on null instead of
     * catching UninitializedPropertyAccessException.
     */
    private val context: Context?
        get() = if (::applicationContext.isInitialized) applicationContext else null

    /**
     * Must run before the context-free helpers ui, forCode and choose can translate anything.
     * Calling it again replaces the stored context. The catalog is not reloaded, because it
     * depends only on assets and built-in tables.
     */
    fun initialize(context: Context) {
        // Only the application context is kept. It lives as long as the process, so holding it in
        // a singleton does not keep an Activity or its views reachable.
        applicationContext = context.applicationContext
    }

    /**
     * Double-checked lazy initialization: the fast path returns the cached catalog without
     * locking. Only when it is null does a caller take the object's monitor and check again. This
     * way two threads arriving together load the asset once. The context argument matters only on
     * the first successful load; later calls ignore it.
     */
    private fun catalog(context: Context): UiPhraseCatalog = phrases ?: synchronized(this) {
        // Second check inside the lock. A thread that waited while another finished loading finds
        // phrases already set and returns it without reading the asset again.
        phrases ?: run {
            // Reads the whole asset as UTF-8 text and parses it as one JSON object. use closes the
            // reader whether or not parsing succeeds. If the asset is missing or malformed, the
            // exception leaves this method, phrases stays null and the next lookup tries again.
            val json = context.applicationContext.assets.open("ui_translations.json")
                .bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
            // Each top-level key of the asset is taken as a Russian source text, and its value
            // must be a JSON object of translations. associateWith keeps the key order of the
            // iterator.
            val loaded = json.keys().asSequence().associateWith { key ->
                val item = json.getJSONObject(key)
                // Requires all ten codes in languageOrder. getString throws JSONException for a
                // missing one, which aborts the whole load rather than skipping the entry. Extra
                // codes in the asset are ignored because only languageOrder is queried.
                languageOrder.associateWith(item::getString)
            }
            // On a Russian key present in both sources, the plus on maps keeps the right-hand
            // side, so asset rows override built-in ones. The finished catalog is stored in
            // phrases before being returned, making it the cached instance for all later calls.
            UiPhraseCatalog(builtIn() + loaded).also { phrases = it }
        }
    }

    // The tables above in the asset's shape: Russian text -> language code -> text.
    private fun builtIn(): Map<String, Map<String, String>> {
        // For each Russian screen text, one entry per language in translated plus the Russian text
        // itself under "ru". Example: "Сохранить" becomes en "Save", de "Speichern", ja "保存" and
        // so on, with ru "Сохранить". getValue throws NoSuchElementException if a language list
        // was shorter than source, because zip then dropped the trailing keys.
        val screens = source.associateWith { russian ->
            translated.mapValues { (_, values) -> values.getValue(russian) } + ("ru" to russian)
        }
        // terms rows are paired with languageOrder by position; a row with fewer than ten strings
        // silently lacks its last codes. Both sources yield the same map shape, and on a shared
        // key the terms row is the one kept. "Тренировки" appears in both source and terms, so its
        // translations come from terms.
        return screens + terms.mapValues { (_, values) -> languageOrder.zip(values).toMap() }
    }

    /**
     * Exact lookup in the app's current language, returning the input itself when nothing matches.
     * Because an unmatched string comes back equal to its input, localizeTree can tell "no
     * translation" apart by a plain equality check.
     */
    fun text(context: Context, russian: String): String = forLanguage(context, AppLanguage.currentCode(context), russian) ?: russian
    /**
     * Every lookup starts from catalog, so the first call of any helper pays for reading and
     * parsing the asset on the calling thread. The language code is passed through as given. A
     * null return means the catalog produced nothing for this code and text, and callers supply
     * their own fallback.
     */
    fun forLanguage(context: Context, language: String, value: String): String? = catalog(context).exact(language, value)

    /**
     * Formats a template in the current language. The table holds templates such as "{0} нормы",
     * whose translations move the placeholder, for example "占目标 {0}" in Chinese. Substituting the
     * arguments is left to UiPhraseCatalog.format, which receives the template and arguments
     * unchanged.
     */
    fun format(context: Context, template: String, vararg arguments: Any?): String =
        catalog(context).format(AppLanguage.currentCode(context), template, *arguments)

    /**
     * Uses UiPhraseCatalog.ui, a different lookup from the exact one behind text and forLanguage,
     * with the current app language. The nullable result feeds both ui overloads, which supply
     * their own fallbacks.
     */
    fun uiText(context: Context, value: String): String? = catalog(context).ui(AppLanguage.currentCode(context), value)

    /**
     * Отмечает представление, текст которого не должен переводиться при обходе дерева.
     */
    fun preserveText(view: View) {
        // Marking a ViewGroup shields its whole subtree, since localizeTree returns before
        // visiting children. Marking the same view twice has no extra effect, and entries are
        // never removed explicitly; they vanish only when the view itself is collected.
        synchronized(protectedText) { protectedText[view] = true }
    }

    /**
     * Single point through which localizeTree looks strings up, so all three view properties use
     * the same exact, current-language lookup with pass-through fallback.
     */
    private fun translateValue(context: Context, value: String): String = text(context, value)

    /** Рекурсивно переводит текст, подсказки и contentDescription в дереве представлений. */
    fun localizeTree(view: View, context: Context) {
        // Checked first, before any property is read. A protected view therefore keeps its text,
        // hint and content description, and none of its descendants are visited. The lock is held
        // only for the map read, not during the recursive walk.
        if (synchronized(protectedText) { protectedText[view] == true }) return
        // TextView covers its subclasses such as Button and EditText, which are the only views
        // here with text and a hint.
        if (view is TextView) {
            // A null text is treated as an empty string so the lookup and the comparison below
            // always work on a non-null value.
            val current = view.text?.toString().orEmpty()
            // The lookup runs even for an EditText or Spanned text; its result is simply not
            // applied to the text in those cases.
            val replacement = translateValue(context, current)
            // Текст поля ввода не заменяется, чтобы не перетереть введённое значение,
            // а Span-текст не заменяется, чтобы не потерять его форматирование.
            if (view !is EditText && replacement != current && view.text !is Spanned) {
                // Assigning only when the value differs avoids a setText call, and the layout pass
                // and text listeners it triggers, for strings that have no translation.
                view.text = replacement
            }
            // Hints are handled separately from text, and even on an EditText, because a hint is a
            // fixed label rather than something the user typed.
            val currentHint = view.hint?.toString().orEmpty()
            // Same exact lookup as for the text. An untranslated hint comes back equal, so the
            // check below leaves it alone.
            val translatedHint = translateValue(context, currentHint)
            // No Spanned test here, so a translated hint always replaces the old one as plain
            // text.
            if (translatedHint != currentHint) view.hint = translatedHint
        }
        // Applies to every view, not only TextView, so image buttons and other non-text views with
        // a description are covered too. A null description skips the block through the safe call.
        view.contentDescription?.toString()?.let { description ->
            val translated = translateValue(context, description)
            // Written back only when the lookup produced a different string, which keeps the
            // view's existing description object otherwise.
            if (translated != description) view.contentDescription = translated
        }
        // Depth-first walk in child index order, one call per view, with recursion depth equal to
        // the hierarchy depth. Each child gets its own protection check, so a single protected
        // child is skipped while its siblings are still translated.
        if (view is ViewGroup) for (index in 0 until view.childCount) localizeTree(view.getChildAt(index), context)
    }
}
