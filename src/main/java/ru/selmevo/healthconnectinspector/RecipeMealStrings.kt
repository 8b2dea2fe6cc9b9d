/*
 * Holds the translated texts for recipe screens and builds the short paragraph that explains why a
 * recipe suits a workout request. Each row is split once, when the object is first used, into a
 * list indexed in the same order as MealStrings.languages. text picks one cell by key and
 * language, purposeSentence fills a cell's single %s with a locale-formatted number, and purpose
 * chooses which rows to use from the request's phase, effort and goal. Callers pass only a row key
 * and a language code; the column position stays inside this object.
 */
package ru.selmevo.healthconnectinspector

import java.text.NumberFormat
import java.util.Locale

/**
 * Stateless lookup of UI strings and purpose sentences; the table is built once and only read
 * after that, so any thread may call it.
 */
object RecipeMealStrings {
    // Each row lists its translations separated by '|', in the order of MealStrings.languages.
    val rows: Map<String, List<String>> = mapOf(
        "browse" to "Browse suitable dishes|查看合适菜品|Ver platos adecuados|تصفح الأطباق المناسبة|Ver pratos adequados|Lihat hidangan yang sesuai|Voir les plats adaptés|条件に合う料理を見る|Все подходящие блюда|Passende Gerichte ansehen",
        "search" to "Search by name|按名称搜索|Buscar por nombre|البحث بالاسم|Buscar por nome|Cari berdasarkan nama|Rechercher par nom|料理名で検索|Поиск по названию|Nach Namen suchen",
        "calculated" to "Calculated nutrition estimate|营养估算|Valores nutricionales calculados|قيم غذائية تقديرية محسوبة|Valores nutricionais calculados|Perkiraan gizi terhitung|Valeurs nutritionnelles calculées|栄養価の推定値|Расчётные КБЖУ|Berechnete Nährwertschätzung",
        "nutritionSource" to "Nutrition reference|营养数据来源|Referencia nutricional|مرجع القيم الغذائية|Referência nutricional|Referensi gizi|Référence nutritionnelle|栄養データ出典|Данные для расчёта|Nährwertquelle",
        "recipeSource" to "Recipe source|食谱来源|Fuente de la receta|مصدر الوصفة|Fonte da receita|Sumber resep|Source de la recette|レシピ出典|Источник рецепта|Rezeptquelle",
        "serving" to "One serving|每份|Una porción|الحصة|Uma porção|Satu porsi|Une portion|1人分|Одна порция|Eine Portion",
        "ingredients" to "Ingredients for the whole recipe|整份食谱的材料|Ingredientes de toda la receta|مكونات الوصفة كاملة|Ingredientes da receita inteira|Bahan untuk seluruh resep|Ingrédients pour toute la recette|レシピ全量の材料|Состав на весь рецепт|Zutaten für das ganze Rezept",
        "method" to "Preparation|做法|Preparación|طريقة التحضير|Modo de preparo|Cara memasak|Préparation|作り方|Способ приготовления|Zubereitung",
        "incomplete" to "The source has incomplete or inconsistent cooking instructions. Check the original before cooking; missing steps have not been invented.|原文做法不完整或有矛盾，烹饪前请核对原文，未补编步骤。|La fuente tiene instrucciones incompletas o contradictorias. Consúltala antes de cocinar; no se inventaron pasos.|تعليمات المصدر ناقصة أو متعارضة. راجع الأصل قبل الطهي؛ لم نختلق خطوات.|A fonte tem instruções incompletas ou contraditórias. Confira antes de cozinhar; não inventamos etapas.|Petunjuk sumber tidak lengkap atau bertentangan. Periksa sumber sebelum memasak; langkah tidak dikarang.|Les instructions d’origine sont incomplètes ou contradictoires. Consultez la source avant de cuisiner ; aucune étape inventée.|原文の手順に不足や矛盾があります。調理前に出典をご確認ください。手順は補作していません。|В исходнике неполные или противоречивые инструкции. Перед приготовлением проверьте источник: недостающие шаги не выдуманы.|Die Originalanleitung ist unvollständig oder widersprüchlich. Vor dem Kochen prüfen; fehlende Schritte wurden nicht erfunden.",
        "notice" to "Nutrition is the source estimate per serving; ingredients are for the whole recipe. ≈ means a rounded conversion, not a change of portion. Check allergens and tolerance.|营养为原文每份估算，材料为全量。≈表示换算取整，非改变份量。请注意过敏与耐受性。|Valores estimados por porción; ingredientes para toda la receta. ≈ indica conversión redondeada, no cambio de porción. Revisa alérgenos.|القيم تقديرية لكل حصة والمكونات للوصفة كاملة. ≈ تحويل مقرب وليس تغييرًا للحصة. راعِ الحساسية والتحمل.|Valores estimados por porção; ingredientes para toda a receita. ≈ indica conversão arredondada, não alteração de porção. Confira alérgenos.|Gizi perkiraan sumber per porsi; bahan untuk seluruh resep. ≈ berarti konversi dibulatkan, bukan perubahan porsi. Periksa alergen.|Valeurs estimées par portion ; ingrédients pour toute la recette. ≈ indique une conversion arrondie, pas un changement de portion. Vérifiez les allergènes.|栄養は原文の1人分の推定値、材料は全量です。≈は換算時の丸めで、分量変更ではありません。アレルギーにご注意ください。|КБЖУ — оценка источника на порцию, состав — на весь рецепт. ≈ означает округление при пересчёте, а не изменение порции. Учитывайте аллергены и переносимость.|Nährwerte sind Quellschätzungen pro Portion, Zutaten für das ganze Rezept. ≈ bedeutet gerundete Umrechnung, keine Portionsänderung. Allergene beachten.",
        "fuel" to "This portion supplies %s g of carbohydrate to build energy reserves before your planned workout.|本份提供%s克碳水，帮助为计划训练储备能量。|Esta porción aporta %s g de carbohidratos para preparar reservas de energía antes del entrenamiento.|توفر الحصة %s غ من الكربوهيدرات لدعم مخزون الطاقة قبل التمرين المخطط.|Esta porção fornece %s g de carboidratos para as reservas de energia antes do treino.|Porsi ini menyediakan %s g karbohidrat untuk cadangan energi sebelum latihan terencana.|Cette portion apporte %s g de glucides pour préparer les réserves d’énergie avant la séance.|この1人分の糖質%s gは、予定した運動前のエネルギー補給に役立ちます。|Порция даёт %s г углеводов для пополнения запаса энергии перед запланированной тренировкой.|Diese Portion liefert %s g Kohlenhydrate für die Energiereserven vor dem geplanten Training.",
        "recoveryCarbs" to "After a demanding workout, its %s g of carbohydrate help replenish spent energy reserves.|高负荷训练后，其中%s克碳水有助补充消耗的能量储备。|Tras un entrenamiento exigente, sus %s g de carbohidratos ayudan a reponer reservas.|بعد تمرين شاق تساعد %s غ من الكربوهيدرات في تعويض مخزون الطاقة.|Após treino intenso, seus %s g de carboidratos ajudam a repor energia.|Setelah latihan berat, %s g karbohidrat membantu mengisi kembali cadangan energi.|Après une séance exigeante, ses %s g de glucides contribuent à refaire les réserves.|強い運動の後は、糖質%s gが消費したエネルギーの補給に役立ちます。|После тяжёлой тренировки %s г углеводов в этой порции помогают пополнить потраченный запас энергии.|Nach anstrengendem Training helfen %s g Kohlenhydrate, verbrauchte Energiereserven aufzufüllen.",
        "protein" to "The %s g of protein contribute to muscle recovery.|其中%s克蛋白质有助肌肉恢复。|Sus %s g de proteína contribuyen a la recuperación muscular.|تساهم %s غ من البروتين في تعافي العضلات.|Os %s g de proteína contribuem para a recuperação muscular.|Protein %s g membantu pemulihan otot.|Les %s g de protéines contribuent à la récupération musculaire.|たんぱく質%s gは筋肉の回復を支えます。|Белок — %s г на порцию — помогает восстановлению мышц.|Die %s g Protein unterstützen die Muskelerholung.",
        "lowProtein" to "Protein here is modest (%s g); this portion alone is not a full protein-rich recovery meal.|蛋白质较少（%s克），单独此份并非完整的高蛋白恢复餐。|Tiene poca proteína (%s g); por sí sola no es una comida de recuperación rica en proteínas.|البروتين محدود (%s غ)؛ لا تكفي الحصة وحدها كوجبة تعافٍ غنية بالبروتين.|A proteína é modesta (%s g); sozinha, a porção não é uma refeição de recuperação proteica completa.|Proteinnya terbatas (%s g); porsi ini saja bukan menu pemulihan kaya protein yang lengkap.|L’apport protéique est modeste (%s g) ; cette portion seule n’est pas un repas de récupération riche en protéines.|たんぱく質は少なめ（%s g）で、これだけでは高たんぱくの回復食になりません。|Белка здесь немного (%s г): одной этой порции недостаточно в качестве полноценного белкового блюда для восстановления.|Der Proteingehalt ist mäßig (%s g); allein ist diese Portion keine proteinreiche Erholungsmahlzeit.",
        "lowCarbs" to "Carbohydrate is modest (%s g); this is not the main carbohydrate refill after a long workout.|碳水较少（%s克），不宜作为长时间训练后的主要糖原补充。|Sus carbohidratos son modestos (%s g); no es la principal reposición tras un entrenamiento largo.|الكربوهيدرات محدودة (%s غ)؛ ليست المصدر الرئيسي لتعويض الطاقة بعد تمرين طويل.|Os carboidratos são modestos (%s g); não é a principal reposição após treino longo.|Karbohidratnya terbatas (%s g); bukan pengisi energi utama setelah latihan panjang.|Les glucides sont modestes (%s g) ; ce n’est pas l’apport principal après une longue séance.|糖質は少なめ（%s g）で、長時間運動後の主な糖質補給にはなりません。|Углеводов немного (%s г): это не основное блюдо для восполнения их запаса после длительной нагрузки.|Die Kohlenhydrate sind mäßig (%s g); dies ist keine Hauptquelle zum Auffüllen nach langem Training.",
        "gain" to "Its %s kcal contribute to the energy intake needed for mass gain; fit it into your full daily menu.|其%s千卡可计入增重所需能量，请结合全天饮食。|Sus %s kcal contribuyen a la energía para ganar masa; intégralas en el menú diario.|تُحتسب %s سعرة ضمن الطاقة اللازمة لزيادة الكتلة وفي غذائك اليومي.|As %s kcal contribuem para a energia necessária ao ganho de massa, dentro do menu diário.|Energi %s kkal berkontribusi pada asupan untuk menambah massa; sesuaikan menu harian.|Ses %s kcal contribuent à l’apport énergétique pour la prise de masse, dans le menu quotidien.|%s kcalを増量のためのエネルギー摂取に組み込み、1日の食事全体で調整してください。|Её %s ккал можно включить в рацион для набора массы: результат зависит от питания за весь день, а не одного блюда.|Ihre %s kcal tragen zur Energiezufuhr für Masseaufbau bei; in den gesamten Tagesplan einordnen.",
        "lose" to "At %s kcal per serving, the portion can be budgeted in your weight-loss menu; the overall energy balance matters.|每份%s千卡，可纳入减重饮食预算，关键在全天能量平衡。|Con %s kcal por porción, puede encajar en el menú para adelgazar; importa el balance total.|بواقع %s سعرة للحصة يمكن إدراجها ضمن خطة خفض الوزن؛ المهم توازن الطاقة العام.|Com %s kcal por porção, pode entrar no plano de emagrecimento; o balanço total importa.|Dengan %s kkal per porsi, dapat dimasukkan ke menu penurunan berat; keseimbangan total penting.|À %s kcal par portion, elle peut s’intégrer au menu de perte de poids ; le bilan global compte.|1人分%s kcalを減量中の食事に組み込めます。全体のエネルギー収支が重要です。|Порция содержит %s ккал — её удобно учитывать в рационе для похудения. Важен общий энергетический баланс за день.|Mit %s kcal pro Portion lässt sie sich im Abnehmplan berücksichtigen; die gesamte Energiebilanz zählt.",
        "maintain" to "Its %s kcal provide energy after activity; include the portion in your maintenance intake.|其%s千卡补充活动后能量，请纳入维持体重的全天摄入。|Sus %s kcal aportan energía tras la actividad; inclúyelas en tu ingesta de mantenimiento.|توفر %s سعرة طاقة بعد النشاط؛ أدرج الحصة ضمن غذاء الحفاظ على الوزن.|As %s kcal fornecem energia após a atividade; inclua no consumo de manutenção.|Energi %s kkal mengisi kebutuhan setelah aktivitas; masukkan ke asupan pemeliharaan.|Ses %s kcal apportent de l’énergie après l’activité, dans votre apport de maintien.|%s kcalで活動後のエネルギーを補給し、体調維持の食事に組み込めます。|Эта порция даёт %s ккал для восполнения энергии после активности и поддержания формы в рамках дневного рациона.|Ihre %s kcal liefern Energie nach Aktivität; in die Erhaltungszufuhr einplanen."
    ).mapValues { it.value.split('|') }

    /**
     * Returns one translation by splitting position: indexOf gives -1 for a language not in
     * MealStrings.languages, and coerceAtLeast(0) turns that into column 0, the first translation
     * in each row, rather than an index error. An unknown key makes getValue throw
     * NoSuchElementException instead of returning null, so every key passed here must exist in
     * rows.
     */
    fun text(key: String, language: String): String =
        rows.getValue(key)[MealStrings.languages.indexOf(language).coerceAtLeast(0)]

    /**
     * Builds the template for the key and language, then fills its only %s with an already
     * formatted number. The parameter is named grams but also carries kcal for the gain, lose and
     * maintain rows.
     */
    private fun purposeSentence(language: String, key: String, grams: Double): String =
        String.format(
            text(key, language),
            NumberFormat.getNumberInstance(Locale.forLanguageTag(language)).apply {
                // Rounds to at most one decimal, and a whole value shows no decimals: 30.0 becomes
                // "30" and 12.46 becomes "12.5". The decimal separator follows the language, so
                // 12.46 becomes "12,5" for "de".
                maximumFractionDigits = 1
                // Turns off thousands separators, so 2150.0 kcal prints as "2150" and not "2,150".
                // This keeps the separator from clashing with the decimal mark in the sentence.
                isGroupingUsed = false
            }.format(grams),
        )

    /**
     * Collects between one and three sentences and joins them with single spaces into one
     * paragraph. The order is carbohydrate, then protein, then energy, so the goal-based kcal
     * sentence always comes last after a workout.
     */
    fun purpose(meal: PublishedMeals.Recipe, request: MealEligibility.Request, language: String): String = buildList {
        // Before a workout only the carbohydrate "fuel" sentence is used, whatever the goal or
        // effort. Protein and kcal are not mentioned.
        if (request.phase == MealEligibility.Phase.BEFORE) add(purposeSentence(language, "fuel", meal.carbs))
        else {
            // The carbohydrate remark after a workout appears only when the workout was demanding.
            // A light session skips straight to the protein and kcal checks.
            if (request.demanding) {
                // 30 g is the cut-off: carbs of 30.0 give "recoveryCarbs", while 29.9 gives
                // "lowCarbs", which warns that the dish is not the main refill.
                add(purposeSentence(language, if (meal.carbs >= 30.0) "recoveryCarbs" else "lowCarbs", meal.carbs))
            }
            // Protein is discussed after a demanding workout or when the goal is "gain", even
            // after a light session. For "lose" or "maintain" with a light session this sentence
            // is left out.
            if (request.demanding || request.goal == "gain") {
                // 15 g is the cut-off between the encouraging "protein" row and the "lowProtein"
                // caution. For example, protein of 14.9 prints as "14.9" in the lowProtein text.
                add(purposeSentence(language, if (meal.protein >= 15.0) "protein" else "lowProtein", meal.protein))
            }
            // Always added after a workout. "gain" and "lose" have their own rows, and any other
            // goal text, including an empty string, falls back to "maintain". For example, a
            // demanding request with goal "lose", carbs 45, protein 12 and kcal 520 gives
            // recoveryCarbs(45), lowProtein(12) and lose(520): three sentences.
            add(purposeSentence(language, when (request.goal) { "gain" -> "gain"; "lose" -> "lose"; else -> "maintain" }, meal.kcal))
        }
    }.joinToString(" ")
}
