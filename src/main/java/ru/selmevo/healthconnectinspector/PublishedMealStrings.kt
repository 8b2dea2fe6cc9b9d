/*
 * Looks up translated labels and notices for meal and recipe screens by a string key and a
 * language code. Each entry is written as one pipe-separated line of translations and is split
 * into a list once, when the object is first used. text then turns the language into a position by
 * asking MealStrings.languages for its index. The segments in every row therefore have to follow
 * the order of that shared language list. Adding a language means adding a segment to every row at
 * that same position.
 */
package ru.selmevo.healthconnectinspector

/**
 * Holds no mutable state. The map is built once, when the object is initialized, and after that it
 * is only read.
 */
object PublishedMealStrings {
    /**
     * Keys are the names that callers pass to text. Values are split on '|', so no translation may
     * contain a pipe itself. A stray pipe would create an extra segment and shift every later
     * language in that row by one place. text would then return the neighbouring language's
     * wording without raising any error.
     */
    val rows: Map<String, List<String>> = mapOf(
        "chooseMeal" to "Choose meal type|选择餐别|Elige la comida|اختر الوجبة|Escolha a refeição|Pilih waktu makan|Choisir le repas|食事を選択|Выберите приём пищи|Mahlzeit wählen",
        "heading" to "Published recipes|已发布食谱|Recetas publicadas|وصفات منشورة|Receitas publicadas|Resep terbitan|Recettes publiées|公開レシピ|Рецепты с источниками|Veröffentlichte Rezepte",
        "source" to "Recipe and photo at source (English)|原文食谱和照片（英语）|Receta y foto originales (inglés)|الوصفة والصورة الأصلية (بالإنجليزية)|Receita e foto originais (inglês)|Resep dan foto asli (Inggris)|Recette et photo originales (anglais)|原文レシピと写真（英語）|Рецепт и фото у автора (английский)|Originalrezept und Foto (Englisch)",
        "portion" to "Publisher serving (original wording)|原作者份量（原文）|Ración del autor (texto original)|حصة الناشر (النص الأصلي)|Porção do autor (texto original)|Porsi penerbit (teks asli)|Portion de l’auteur (texte original)|原作者の1人分（原文）|Порция издателя (исходное обозначение)|Portion des Autors (Originaltext)",
        "notice" to "Publisher estimates, not a daily calorie prescription. The portion is unchanged. Suitability and tolerance vary; check ingredients and allergens at source.|数值为原作者估算，非每日热量处方。份量未改变。适合程度和耐受性因人而异，请查阅原文成分与过敏原。|Estimaciones del autor, no una pauta calórica diaria. Ración sin modificar. Comprueba ingredientes y alérgenos.|تقديرات الناشر وليست وصفة سعرات يومية. الحصة لم تتغير. تحقق من المكونات ومسببات الحساسية.|Estimativas do autor, não uma prescrição diária. Porção inalterada. Confira ingredientes e alérgenos.|Perkiraan penerbit, bukan resep kalori harian. Porsi tidak diubah. Periksa bahan dan alergen.|Estimations de l’auteur, pas une prescription calorique quotidienne. Portion inchangée. Vérifiez ingrédients et allergènes.|数値は原作者の推定値で、1日の摂取量の指示ではありません。分量は変更していません。材料とアレルゲンを確認してください。|Оценка издателя, не норма калорий на день. Порция не изменена. Переносимость индивидуальна; проверьте состав и аллергены у автора.|Schätzwerte des Autors, keine tägliche Kalorienvorgabe. Portion unverändert. Zutaten und Allergene prüfen.",
        "after" to "After training|训练后|Después de entrenar|بعد التدريب|Após o treino|Setelah latihan|Après l’entraînement|運動後|После тренировки|Nach dem Training",
        "before3" to "3 hours before training|训练前3小时|3 horas antes|قبل التدريب بثلاث ساعات|3 horas antes|3 jam sebelum latihan|3 heures avant|運動3時間前|За 3 часа до тренировки|3 Stunden vorher",
        "before1" to "Snack 1 hour before|训练前1小时加餐|Tentempié 1 hora antes|وجبة خفيفة قبل ساعة|Lanche 1 hora antes|Camilan 1 jam sebelumnya|Collation 1 heure avant|1時間前の軽食|Перекус за 1 час до|Snack 1 Stunde vorher",
        "unknown" to "Workout time is missing; timed advice is unavailable.|缺少训练时间，无法提供定时建议。|Falta la hora del entrenamiento.|وقت التدريب غير محدد.|Horário do treino não informado.|Waktu latihan belum tersedia.|Heure d’entraînement manquante.|運動時刻が不明です。|Нет времени тренировки: рекомендации по времени недоступны.|Trainingszeit fehlt; keine zeitliche Empfehlung.",
        "breakfast" to "Breakfast|早餐|Desayuno|الفطور|Café da manhã|Sarapan|Petit-déjeuner|朝食|Завтрак|Frühstück",
        "lunch" to "Lunch|午餐|Almuerzo|الغداء|Almoço|Makan siang|Déjeuner|昼食|Обед|Mittagessen",
        "dinner" to "Dinner|晚餐|Cena|العشاء|Jantar|Makan malam|Dîner|夕食|Ужин|Abendessen",
        "snack" to "Snack / light portion|加餐/小份|Tentempié / ración ligera|وجبة خفيفة|Lanche / porção leve|Camilan / porsi ringan|Collation / petite portion|軽食|Перекус / небольшая порция|Snack / kleine Portion",
        "region" to "Menu region|菜单地区|Región del menú|منطقة القائمة|Região do menu|Wilayah menu|Région du menu|メニューの地域|Регион меню|Menüregion",
        "empty" to "No source recipes match these filters. Change meal type or region; exclusions remain in effect.|没有匹配的食谱。可更改餐别或地区，排除项仍有效。|No hay recetas compatibles. Cambia la comida o región; se respetan las exclusiones.|لا توجد وصفات مطابقة. غيّر الوجبة أو المنطقة؛ تبقى الاستبعادات.|Sem receitas compatíveis. Altere refeição ou região; exclusões continuam válidas.|Tidak ada resep sesuai. Ubah waktu makan atau wilayah; pengecualian tetap berlaku.|Aucune recette compatible. Changez de repas ou région ; exclusions conservées.|条件に合うレシピがありません。食事や地域を変更できます。除外は維持されます。|Нет рецептов под эти условия. Можно изменить приём пищи или регион; исключённые блюда не возвращаются.|Keine passenden Rezepte. Mahlzeit oder Region ändern; Ausschlüsse bleiben bestehen.",
        "nutrition" to "kcal · protein / fat / carbohydrate, g|千卡 · 蛋白质/脂肪/碳水，克|kcal · proteínas / grasas / carbohidratos, g|سعرة · بروتين / دهون / كربوهيدرات، غ|kcal · proteínas / gorduras / carboidratos, g|kkal · protein / lemak / karbohidrat, g|kcal · protéines / lipides / glucides, g|kcal · たんぱく質/脂質/炭水化物、g|ккал · белки / жиры / углеводы, г|kcal · Protein / Fett / Kohlenhydrate, g",
    ).mapValues { it.value.split('|') }

    /**
     * An unknown key makes getValue throw NoSuchElementException. An unknown language makes
     * indexOf return -1, and coerceAtLeast turns that into 0, so the first segment is used. For
     * example, text("lunch", code not in the list) returns "Lunch". A language whose index lies
     * past the end of a row's segment list makes the list lookup throw IndexOutOfBoundsException
     * instead.
     */
    fun text(key: String, language: String): String =
        rows.getValue(key)[MealStrings.languages.indexOf(language).coerceAtLeast(0)]
}
