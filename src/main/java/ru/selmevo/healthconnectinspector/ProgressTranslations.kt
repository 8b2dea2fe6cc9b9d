/*
 * Holds a fixed table of interface texts in eight languages and answers lookups by text key and
 * language code. Each row is written as one string of eight translations separated by '|'. That
 * string is split into a list when the object is first initialised, so a language's position in
 * the languages list selects the matching piece of every row. text combines those two lookups and
 * yields null for an unknown language or key, while covers reports whether a key's row has exactly
 * one piece per language. Nothing here changes after initialisation, so calls need no particular
 * order.
 */
package ru.selmevo.healthconnectinspector

/**
 * As a Kotlin object this is a single shared instance. Its properties, including the split table,
 * are built once when the object is first accessed, and every caller reads the same lists
 * afterwards.
 */
object ProgressTranslations {
    /**
     * Order matters: position i in this list picks the i-th piece of every row, so zh is 0 and de
     * is 7. Codes are matched by exact string equality in text, so a regional tag such as zh-CN or
     * an upper-case code finds no position. Adding, removing or reordering a code needs the same
     * change in every row string below, or lookups return text from the wrong language.
     */
    private val languages = listOf("zh", "es", "ar", "pt", "id", "fr", "ja", "de")
    /**
     * Keys are the identifiers passed to text and covers. mapValues keeps each key and replaces
     * its joined string with the list from split('|'), so splitting happens once here rather than
     * on each lookup. Because the separator is a plain '|', no translation may contain that
     * character: one extra '|' in a row adds a piece and shifts every later language by one
     * position. For example, the cancel row splits into eight pieces, and piece 6, for ja, is
     * キャンセル.
     */
    private val rows = mapOf(
        "addFood" to "添加食物|Añadir comida|إضافة طعام|Adicionar comida|Tambah makanan|Ajouter un aliment|食事を追加|Essen hinzufügen",
        "sync" to "数据状态|Estado de los datos|حالة البيانات|Estado dos dados|Status data|État des données|データの状態|Datenstatus",
        "steps" to "步数|Pasos|الخطوات|Passos|Langkah|Pas|歩数|Schritte",
        "distance" to "距离|Distancia|المسافة|Distância|Jarak|Distance|距離|Distanz",
        "sleep" to "睡眠|Sueño|النوم|Sono|Tidur|Sommeil|睡眠|Schlaf",
        "pulse" to "心率|Frecuencia cardíaca|معدل ضربات القلب|Frequência cardíaca|Denyut jantung|Fréquence cardiaque|心拍数|Herzfrequenz",
        "workouts" to "训练|Entrenamientos|التمارين|Treinos|Latihan|Entraînements|ワークアウト|Trainingseinheiten",
        "empty" to "暂无数据|Sin datos|لا توجد بيانات|Sem dados|Tidak ada data|Aucune donnée|データなし|Keine Daten",
        "ready" to "已收到数据|Datos recibidos|تم استلام البيانات|Dados recebidos|Data diterima|Données reçues|データ受信済み|Daten empfangen",
        "stale" to "需要更新|Se necesita actualizar|يلزم التحديث|Atualização necessária|Perlu diperbarui|Mise à jour nécessaire|更新が必要|Aktualisierung nötig",
        "error" to "更新失败|Error de actualización|فشل التحديث|Falha na atualização|Pembaruan gagal|Échec de la mise à jour|更新に失敗|Aktualisierung fehlgeschlagen",
        "loading" to "正在更新…|Actualizando…|جارٍ التحديث…|Atualizando…|Memperbarui…|Mise à jour…|更新中…|Wird aktualisiert…",
        "checked" to "检查时间|Comprobado|آخر تحقق|Verificado|Diperiksa|Vérifié|確認日時|Geprüft",
        "feedback" to "训练感觉如何？|¿Cómo fue el entrenamiento?|كيف كان التمرين؟|Como foi o treino?|Bagaimana latihannya?|Comment s’est passé l’entraînement ?|運動はいかがでしたか？|Wie war das Training?",
        "effort" to "难度：0 — 很轻松，10 — 极限|Esfuerzo: 0 — muy fácil, 10 — máximo|الجهد: 0 — سهل جدًا، 10 — أقصى جهد|Esforço: 0 — muito fácil, 10 — máximo|Usaha: 0 — sangat ringan, 10 — maksimal|Effort : 0 — très facile, 10 — maximal|きつさ：0 — とても楽、10 — 最大|Anstrengung: 0 — sehr leicht, 10 — maximal",
        "discomfort" to "不适：0 — 无，10 — 严重|Molestia: 0 — ninguna, 10 — intensa|الانزعاج: 0 — لا يوجد، 10 — شديد|Desconforto: 0 — nenhum, 10 — intenso|Ketidaknyamanan: 0 — tidak ada, 10 — berat|Inconfort : 0 — aucun, 10 — intense|不快感：0 — なし、10 — 強い|Beschwerden: 0 — keine, 10 — stark",
        "fatigue" to "疲劳：0 — 无，10 — 严重|Fatiga: 0 — ninguna, 10 — intensa|التعب: 0 — لا يوجد، 10 — شديد|Fadiga: 0 — nenhuma, 10 — intensa|Kelelahan: 0 — tidak ada, 10 — berat|Fatigue : 0 — aucune, 10 — intense|疲労：0 — なし、10 — 強い|Müdigkeit: 0 — keine, 10 — stark",
        "choose" to "在每行方格上滑动。绿色表示良好。|Desliza por cada fila. Verde indica una valoración favorable.|مرّر إصبعك على خانات كل صف. الأخضر تقييم إيجابي.|Deslize por cada linha. Verde indica avaliação favorável.|Geser jari di setiap baris. Hijau berarti penilaian baik.|Glissez sur chaque rangée. Le vert indique une appréciation favorable.|各列のマスをなぞってください。緑は良好な評価です。|Über jede Reihe streichen. Grün bedeutet eine günstige Bewertung.",
        "save" to "保存|Guardar|حفظ|Salvar|Simpan|Enregistrer|保存|Speichern",
        "execution" to "自评任务完成情况：0 — 未完成，10 — 全部完成|Cumplimiento, tu valoración: 0 — no logrado, 10 — completo|تقييمك لإنجاز المهمة: 0 — لم تتحقق، 10 — اكتملت|Execução, sua avaliação: 0 — não conseguiu, 10 — completa|Penilaian penyelesaian: 0 — tidak tercapai, 10 — tercapai penuh|Réalisation, votre évaluation : 0 — non réalisée, 10 — complète|課題達成の自己評価：0 — 未達成、10 — 完全達成|Aufgabenerfüllung, eigene Bewertung: 0 — nicht geschafft, 10 — vollständig",
        "saved" to "评价已保存|Valoración guardada|تم حفظ التقييم|Avaliação salva|Penilaian disimpan|Évaluation enregistrée|評価を保存しました|Bewertung gespeichert",
        "edit" to "修改评价|Editar valoración|تعديل التقييم|Editar avaliação|Ubah penilaian|Modifier l’évaluation|評価を変更|Bewertung ändern",
        "cancel" to "取消|Cancelar|إلغاء|Cancelar|Batal|Annuler|キャンセル|Abbrechen",
        "adapt" to "调整近期计划？|¿Ajustar el próximo plan?|هل تريد تعديل الخطة القادمة؟|Ajustar o próximo plano?|Sesuaikan rencana berikutnya?|Adapter le programme à venir ?|今後の計画を調整しますか？|Kommenden Plan anpassen?",
        "adaptInfo" to "根据未完成的训练、恢复情况和您的评价重新计算近期计划？仅在您确认后修改当前计划。|¿Recalcular los próximos días según sesiones pendientes, recuperación y valoraciones? El plan solo cambia tras tu confirmación.|هل تريد إعادة حساب الأيام القادمة وفق التمارين الفائتة والتعافي وتقييماتك؟ لن تتغير الخطة إلا بعد التأكيد.|Recalcular os próximos dias com base em sessões pendentes, recuperação e avaliações? O plano só muda após sua confirmação.|Hitung ulang hari-hari berikutnya berdasarkan latihan terlewat, pemulihan, dan penilaian Anda? Rencana hanya berubah setelah konfirmasi.|Recalculer les prochains jours selon les séances manquées, la récupération et vos évaluations ? Le programme ne change qu’après confirmation.|未完了の運動、回復状態、評価に基づいて今後数日を再計算しますか？確認後にのみ計画が変更されます。|Die nächsten Tage anhand verpasster Einheiten, Erholung und Bewertungen neu berechnen? Der Plan ändert sich erst nach Bestätigung.",
        "confirm" to "确认重新计算|Confirmar recálculo|تأكيد إعادة الحساب|Confirmar recálculo|Konfirmasi hitung ulang|Confirmer le recalcul|再計算を確認|Neuberechnung bestätigen",
        "later" to "稍后|Más tarde|لاحقًا|Mais tarde|Nanti|Plus tard|後で|Später",
        "plan" to "计划完成率|Cumplimiento del plan|إنجاز الخطة|Cumprimento do plano|Penyelesaian rencana|Réalisation du programme|計画の達成率|Planerfüllung",
        "noPlan" to "本周无计划|No hay plan para esta semana|لا توجد خطة لهذا الأسبوع|Sem plano para esta semana|Tidak ada rencana untuk minggu ini|Aucun programme pour cette semaine|この週の計画はありません|Kein Plan für diese Woche",
        "unmatched" to "无训练与计划的匹配数据|Sin datos de correspondencia con el plan|لا توجد بيانات مطابقة التمارين بالخطة|Sem dados de correspondência com o plano|Data kecocokan rencana tidak tersedia|Correspondance avec le programme indisponible|計画との対応データがありません|Keine Zuordnungsdaten zum Plan",
        "rated" to "已评价的训练|Entrenamientos valorados|التمارين التي قيّمتها|Treinos avaliados|Latihan yang dinilai|Séances évaluées|評価済みの運動|Bewertete Einheiten",
        "average" to "平均|Promedio|المتوسط|Média|Rata-rata|Moyenne|平均|Durchschnitt",
        "days" to "天有数据|días con datos|أيام بها بيانات|dias com dados|hari dengan data|jours avec données|日分のデータ|Tage mit Daten",
        "recovery" to "恢复|Recuperación|التعافي|Recuperação|Pemulihan|Récupération|回復|Erholung",
        "load" to "负荷|Carga|الحمل|Carga|Beban|Charge|負荷|Belastung",
        "retry" to "更新失败，点击重试。|No se pudo actualizar. Toca para reintentar.|تعذر التحديث. المس لإعادة المحاولة.|Não foi possível atualizar. Toque para tentar novamente.|Gagal memperbarui. Ketuk untuk mencoba lagi.|Mise à jour impossible. Touchez pour réessayer.|更新できませんでした。タップして再試行。|Aktualisierung fehlgeschlagen. Zum Wiederholen antippen.",
        "filters" to "简便程度与饮食限制|Facilidad y restricciones|سهولة التحضير والقيود|Praticidade e restrições|Kemudahan dan pantangan|Simplicité et restrictions|手軽さと食事制限|Einfachheit und Einschränkungen",
        "quick" to "15分钟以内|Hasta 15 minutos|حتى 15 دقيقة|Até 15 minutos|Hingga 15 menit|Jusqu’à 15 minutes|15分以内|Bis 15 Minuten",
        "budget" to "常见易得食材|Ingredientes sencillos y habituales|مكونات بسيطة ومتوفرة|Ingredientes simples do dia a dia|Bahan sederhana sehari-hari|Ingrédients courants et simples|身近な食材|Einfache, alltägliche Zutaten",
        "few" to "最多5种食材|Hasta 5 ingredientes|حتى 5 مكونات|Até 5 ingredientes|Hingga 5 bahan|Jusqu’à 5 ingrédients|材料5つ以内|Bis zu 5 Zutaten",
        "noOven" to "无需烤箱|Sin horno|بدون فرن|Sem forno|Tanpa oven|Sans four|オーブン不要|Ohne Backofen",
        "avoid" to "过敏与不耐受|Alergias e intolerancias|الحساسية وعدم التحمل|Alergias e intolerâncias|Alergi dan intoleransi|Allergies et intolérances|アレルギー・不耐症|Allergien und Unverträglichkeiten",
        "milk" to "奶|Leche|الحليب|Leite|Susu|Lait|乳|Milch",
        "egg" to "蛋|Huevos|البيض|Ovos|Telur|Œufs|卵|Eier",
        "gluten" to "麸质|Gluten|الغلوتين|Glúten|Gluten|Gluten|グルテン|Gluten",
        "nuts" to "坚果和花生|Frutos secos y cacahuetes|المكسرات والفول السوداني|Castanhas e amendoim|Kacang pohon dan kacang tanah|Fruits à coque et arachides|ナッツ・落花生|Schalenfrüchte und Erdnüsse",
        "soy" to "大豆|Soja|الصويا|Soja|Kedelai|Soja|大豆|Soja",
        "fish" to "鱼和海鲜|Pescado y marisco|الأسماك والمأكولات البحرية|Peixes e frutos do mar|Ikan dan makanan laut|Poisson et fruits de mer|魚・魚介類|Fisch und Meeresfrüchte",
        "sesame" to "芝麻|Sésamo|السمسم|Gergelim|Wijen|Sésame|ごま|Sesam",
        "allergyNote" to "筛选不能保证无微量过敏原。请检查每种食材及包装。未经核实的食谱将被排除。|El filtro no garantiza ausencia de trazas. Revisa ingredientes y etiquetas. Se excluyen recetas sin composición verificada.|لا يضمن الفلتر خلو الطعام من آثار مسببات الحساسية. تحقق من كل مكون وملصق. تُستبعد الوصفات ذات المكونات غير المتحققة.|O filtro não garante ausência de traços de alérgenos. Confira ingredientes e rótulos. Receitas sem composição verificada são excluídas.|Filter tidak menjamin bebas jejak alergen. Periksa setiap bahan dan label. Resep yang bahannya belum diverifikasi dikecualikan.|Le filtre ne garantit pas l’absence de traces d’allergènes. Vérifiez chaque ingrédient et étiquette. Les compositions non vérifiées sont exclues.|微量アレルゲンがないことは保証できません。各食材と表示を確認してください。材料未確認のレシピは除外されます。|Der Filter garantiert keine Spurenfreiheit. Zutaten und Etiketten prüfen. Rezepte mit ungeprüfter Zusammensetzung werden ausgeschlossen.",
        "unknownQuality" to "尚未对比目标与实际指标，无法评价完成质量。|Calidad no evaluada: no se han comparado objetivos y resultados.|لم تُقيّم جودة التنفيذ لعدم مقارنة المؤشرات المستهدفة والفعلية.|Qualidade não avaliada: metas e resultados não foram comparados.|Kualitas pelaksanaan belum dinilai: target dan hasil belum dibandingkan.|Qualité non évaluée : objectifs et résultats n’ont pas été comparés.|目標と実績が未比較のため、実施の質は未評価です。|Ausführungsqualität nicht bewertet: Soll- und Istwerte wurden nicht verglichen."
    ).mapValues { (_, value) -> value.split('|') }

    /**
     * Finds the language's position first: indexOf gives -1 for an unlisted code, and takeIf turns
     * that into null, so the row is never read. Otherwise the position indexes the split row for
     * key, and a key absent from rows also gives null through the safe call. Example: text("save",
     * "ja") finds position 6 in languages and returns piece 6 of the save row, 保存, while
     * text("save", "en") returns null because en is not listed. The lookup assumes the row has a
     * piece at that position, which is what covers checks.
     */
    fun text(key: String, language: String): String? =
        languages.indexOf(language).takeIf { it >= 0 }?.let { rows[key]?.get(it) }

    /**
     * True only when the key exists and its row split into exactly as many pieces as there are
     * language codes, currently eight. An unknown key makes the left side null, which never equals
     * an Int size, so the result is false rather than an exception. For example, covers("steps")
     * is true because the steps row splits into eight pieces, while a row with a stray or missing
     * '|' would give nine or seven and so false.
     */
    fun covers(key: String): Boolean = rows[key]?.size == languages.size
}
