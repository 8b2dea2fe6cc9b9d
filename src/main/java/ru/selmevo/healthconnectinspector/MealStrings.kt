/*
 * Supplies the localized text for the post-workout meal screen in ten languages: headings, cooking
 * instructions, reasons tied to training type and goal, ingredient names, feedback buttons and
 * notices. Each row is one string whose '|'-separated parts line up with the codes in languages,
 * and every row is split into a list when the object is first used. text turns a key and a
 * language code into one translated string, falling back to the first column for unknown codes.
 * recipeTitle calls text for each ingredient key of a recipe and, when a matching row exists, puts
 * a translated preparation label in front.
 */
package ru.selmevo.healthconnectinspector

/**
 * Holds one immutable table, built when the object is first accessed. The literal rows here are
 * merged with DiscoveryMealStrings.rows and then MealCookingStrings.rows using Map plus. When the
 * same key appears in more than one source, the later map's value replaces the earlier one, so
 * MealCookingStrings wins over both others. After merging, every value is split on '|' once, so
 * lookups never split again. A translation that contains a literal '|' would add an extra part and
 * shift every later column one language to the right. Translations must therefore never use that
 * character.
 */
object MealStrings {

    /**
     * Gives the column order of every row, including rows merged in from the other string objects.
     * A code's position here is the index text reads, so en is column 0, ru column 8 and de column
     * 9. Index 0 is also the fallback for any code not in this list, which makes English the
     * default. Adding a language means appending its code here and adding one more '|' part to
     * every row in all merged sources. A row with fewer parts than this list has entries makes
     * text throw IndexOutOfBoundsException for the missing languages.
     */
    val languages = listOf("en", "zh", "es", "ar", "pt", "id", "fr", "ja", "ru", "de")

    // Each entry holds one translation per language, separated by '|' in the order of languages.
    val rows = (mapOf(
        "heading" to "Food after training|训练后饮食|Comida después de entrenar|الطعام بعد التمرين|Alimentação após o treino|Makanan setelah latihan|Repas après l’entraînement|運動後の食事|Питание после тренировки|Essen nach dem Training",
        "choice" to "Choose one option|选择一个方案|Elige una opción|اختر خيارًا واحدًا|Escolha uma opção|Pilih satu pilihan|Choisissez une option|どちらか一つを選択|Выберите один вариант|Eine Alternative wählen",
        "portion" to "Example portion (ready-to-eat weight)|示例份量（熟食重量）|Ración orientativa (peso preparado)|حصة تقريبية (الوزن بعد التحضير)|Porção sugerida (peso pronto)|Contoh porsi (berat siap makan)|Portion indicative (poids préparé)|分量の目安（調理後の重量）|Пример порции (вес готовых продуктов)|Beispielportion (verzehrfertiges Gewicht)",
        "why" to "Why this option|选择理由|Por qué esta opción|لماذا هذا الخيار|Por que esta opção|Alasan pilihan ini|Pourquoi ce choix|選んだ理由|Почему это блюдо|Warum dieses Gericht",
        "bowl" to "Cook the ingredients, then combine with vegetables. Cook meat, fish and eggs thoroughly.|煮熟食材后搭配蔬菜，肉、鱼和蛋须熟透。|Cocina los ingredientes y acompaña con verduras. Cocina bien carne, pescado y huevos.|اطه المكونات ثم أضف الخضروات. اطه اللحم والسمك والبيض جيدًا.|Cozinhe os ingredientes e sirva com legumes. Cozinhe bem carnes, peixes e ovos.|Masak bahan lalu sajikan dengan sayuran. Matangkan daging, ikan, dan telur.|Cuisez les ingrédients et servez avec les légumes. Cuisez bien viande, poisson et œufs.|食材を調理して野菜と合わせます。肉・魚・卵には十分火を通してください。|Приготовьте продукты и подайте с овощами. Мясо, рыбу и яйца полностью доведите до готовности.|Zutaten zubereiten und mit Gemüse servieren. Fleisch, Fisch und Eier gut durchgaren.",
        "cold" to "Serve the prepared cereal or bread with the dairy food and fruit. Cookies are an alternative carbohydrate source, not a complete recovery meal on their own.|将熟谷物或面包搭配奶制品和水果。饼干仅是碳水来源，不能单独替代恢复餐。|Sirve cereal preparado o pan con lácteos y fruta. Las galletas solas no son una comida completa.|قدّم الحبوب الجاهزة أو الخبز مع منتجات الألبان والفاكهة. البسكويت وحده ليس وجبة متكاملة.|Sirva cereal preparado ou pão com laticínios e fruta. Biscoitos sozinhos não são uma refeição completa.|Sajikan sereal matang atau roti dengan susu olahan dan buah. Biskuit saja bukan makanan pemulihan lengkap.|Servez les céréales préparées ou le pain avec le laitage et les fruits. Les biscuits seuls ne constituent pas un repas complet.|調理済みの穀物やパンに乳製品と果物を添えます。クッキーだけでは十分な回復食になりません。|Подайте готовую кашу, хлеб или печенье с молочным продуктом и фруктами. Печенье даёт углеводы, но само по себе не заменяет полноценный приём пищи.|Zubereitetes Getreide, Brot oder Kekse mit Milchprodukt und Obst servieren. Kekse allein sind keine vollständige Regenerationsmahlzeit.",
        "strength" to "Protein supports muscle repair; carbohydrates replenish fuel after strength work.|蛋白质支持肌肉修复，碳水补充力量训练后的能量。|Las proteínas apoyan la reparación muscular y los carbohidratos reponen energía.|البروتين يدعم ترميم العضلات والكربوهيدرات تعوض الطاقة بعد تمارين القوة.|Proteínas apoiam a recuperação muscular; carboidratos repõem energia.|Protein mendukung pemulihan otot; karbohidrat mengisi energi setelah latihan kekuatan.|Les protéines soutiennent la réparation musculaire et les glucides reconstituent l’énergie.|たんぱく質は筋肉の修復を助け、炭水化物は筋力運動後のエネルギーを補います。|Белок поддерживает восстановление мышц, углеводы восполняют энергию после силовой нагрузки.|Protein unterstützt die Muskelregeneration, Kohlenhydrate füllen die Energiespeicher nach Krafttraining.",
        "endurance" to "A larger carbohydrate portion supports refuelling after a long or intense session; protein supports recovery.|较多碳水帮助长时间或高强度训练后补充能量，蛋白质支持恢复。|Más carbohidratos ayudan tras una sesión larga o intensa; las proteínas apoyan la recuperación.|حصة كربوهيدرات أكبر تعوض الطاقة بعد جلسة طويلة أو شديدة والبروتين يدعم التعافي.|Uma porção maior de carboidratos repõe energia após treino longo ou intenso; proteínas apoiam a recuperação.|Porsi karbohidrat lebih besar mengisi energi setelah latihan lama atau intens; protein membantu pemulihan.|Une portion accrue de glucides aide après une séance longue ou intense, les protéines soutiennent la récupération.|長時間・高強度の運動後は炭水化物を多めにし、たんぱく質で回復を支えます。|После длительной или интенсивной тренировки порция углеводов увеличена для восполнения энергии; белок поддерживает восстановление.|Nach langem oder intensivem Training unterstützt eine größere Kohlenhydratportion das Auffüllen der Speicher; Protein hilft bei der Erholung.",
        "recovery" to "Protein and carbohydrates support recovery. After a light session, your usual balanced meal may be enough.|蛋白质和碳水支持恢复；轻运动后正常均衡饮食可能已足够。|Proteínas y carbohidratos apoyan la recuperación. Tras actividad ligera puede bastar tu comida habitual.|البروتين والكربوهيدرات يدعمان التعافي. بعد نشاط خفيف قد تكفي وجبتك المعتادة المتوازنة.|Proteínas e carboidratos apoiam a recuperação. Após atividade leve, a refeição habitual pode bastar.|Protein dan karbohidrat membantu pemulihan. Setelah latihan ringan, makanan seimbang biasa mungkin cukup.|Protéines et glucides soutiennent la récupération. Après une séance légère, le repas habituel peut suffire.|たんぱく質と炭水化物で回復を支えます。軽い運動後は普段のバランスのよい食事で十分な場合があります。|Белок и углеводы поддерживают восстановление. После лёгкой нагрузки обычного сбалансированного приёма пищи может быть достаточно.|Protein und Kohlenhydrate unterstützen die Erholung. Nach leichter Bewegung reicht oft die normale ausgewogene Mahlzeit.",
        "lose" to "Weight-loss goal: a moderate starch portion without removing recovery food.|减脂目标：适量主食，不省略恢复所需食物。|Objetivo de pérdida de peso: porción moderada de almidón sin omitir alimentos de recuperación.|هدف إنقاص الوزن: حصة نشويات معتدلة دون إهمال غذاء التعافي.|Emagrecimento: porção moderada de amido sem eliminar alimentos de recuperação.|Tujuan turun berat badan: porsi pati sedang tanpa menghilangkan makanan pemulihan.|Perte de poids : portion modérée de féculents sans supprimer les aliments de récupération.|減量目標：回復に必要な食事は抜かず、主食の量を控えめにします。|Цель похудения: умеренная порция гарнира без отказа от питания для восстановления.|Abnehmziel: moderate Stärkeportion, ohne die Erholungsmahlzeit wegzulassen.",
        "gain" to "Mass-gain goal: a larger food portion. Progress depends on total daily intake and training, not one dish.|增肌目标：份量稍大。效果取决于全天饮食和训练，而非一道菜。|Objetivo de masa: ración mayor. El progreso depende del día completo y del entrenamiento.|هدف زيادة الكتلة: حصة أكبر. التقدم يعتمد على غذاء اليوم كله والتدريب وليس طبقًا واحدًا.|Ganho de massa: porção maior. O progresso depende da alimentação diária e do treino.|Tujuan tambah massa: porsi lebih besar. Hasil bergantung pada asupan harian dan latihan.|Prise de masse : portion accrue. Les progrès dépendent de l’alimentation quotidienne et de l’entraînement.|増量目標：分量を増やします。成果は一皿ではなく、一日の食事と運動全体で決まります。|Цель набора массы: порция увеличена. Результат зависит от питания за весь день и тренировок, а не от одного блюда.|Masseaufbau: größere Portion. Entscheidend sind die gesamte Tagesernährung und das Training, nicht ein Gericht.",
        "maintain" to "Maintenance goal: a balanced meal within your usual daily intake.|保持目标：在日常摄入内安排均衡饮食。|Mantenimiento: comida equilibrada dentro de tu ingesta habitual.|هدف الحفاظ: وجبة متوازنة ضمن غذائك اليومي المعتاد.|Manutenção: refeição equilibrada dentro da ingestão habitual.|Pemeliharaan: makanan seimbang dalam asupan harian biasa.|Maintien : repas équilibré dans l’alimentation habituelle.|維持目標：普段の一日の食事の中でバランスを整えます。|Цель поддержания формы: сбалансированный приём пищи в рамках обычного дневного питания.|Erhaltung: ausgewogene Mahlzeit im Rahmen der üblichen Tagesernährung.",
        "notice" to "Approximate adult portions, not an extra mandatory meal. Adjust for appetite and daily intake. Check allergies and product labels; diet type does not cover allergies or medical restrictions.|成人参考份量，不是必须加餐。按食欲和全天饮食调整。检查过敏原及标签，饮食类型不涵盖医疗限制。|Porciones orientativas para adultos, no una comida extra obligatoria. Ajusta al apetito y al día. Revisa alergias y etiquetas; el tipo de dieta no cubre restricciones médicas.|حصص تقريبية للبالغين وليست وجبة إضافية إلزامية. عدّل حسب الشهية وغذاء اليوم. تحقق من الحساسية والملصقات؛ نوع الغذاء لا يغطي القيود الطبية.|Porções aproximadas para adultos, não uma refeição extra obrigatória. Ajuste ao apetite e ao dia. Confira alergias e rótulos; o tipo de dieta não cobre restrições médicas.|Porsi perkiraan dewasa, bukan makanan tambahan wajib. Sesuaikan selera dan asupan harian. Periksa alergi dan label; jenis diet tidak mencakup batasan medis.|Portions indicatives pour adultes, pas de repas supplémentaire obligatoire. Adaptez à l’appétit et à la journée. Vérifiez allergies et étiquettes ; le régime ne couvre pas les restrictions médicales.|成人向けの目安で、追加の食事を強制するものではありません。食欲と一日の食事量に合わせて調整し、アレルギーや表示を確認してください。食事タイプは医療上の制限を考慮しません。|Ориентировочные порции для взрослых, не обязательная дополнительная еда. Учитывайте аппетит и питание за день. Проверьте аллергии и состав продуктов: тип рациона не учитывает медицинские ограничения.|Ungefähre Erwachsenenportionen, keine Pflicht zur Zusatzmahlzeit. An Appetit und Tageszufuhr anpassen. Allergien und Zutaten prüfen; die Ernährungsform berücksichtigt keine medizinischen Einschränkungen.",
        "tofu" to "Tofu|豆腐|Tofu|توفو|Tofu|Tahu|Tofu|豆腐|Тофу|Tofu",
        "tempeh" to "Tempeh|天贝|Tempeh|تمبيه|Tempeh|Tempe|Tempeh|テンペ|Темпе|Tempeh",
        "lentils" to "Cooked lentils|熟扁豆|Lentejas cocidas|عدس مطبوخ|Lentilhas cozidas|Lentil matang|Lentilles cuites|調理済みレンズ豆|Чечевица варёная|Gekochte Linsen",
        "chickpeas" to "Cooked chickpeas|熟鹰嘴豆|Garbanzos cocidos|حمص مطبوخ|Grão-de-bico cozido|Kacang arab matang|Pois chiches cuits|調理済みひよこ豆|Нут варёный|Gekochte Kichererbsen",
        "beans" to "Cooked beans|熟豆类|Alubias cocidas|فاصوليا مطبوخة|Feijão cozido|Kacang matang|Haricots cuits|調理済み豆|Фасоль варёная|Gekochte Bohnen",
        "rice" to "Cooked rice|熟米饭|Arroz cocido|أرز مطبوخ|Arroz cozido|Nasi|Riz cuit|ご飯|Рис варёный|Gekochter Reis",
        "buckwheat" to "Cooked buckwheat|熟荞麦|Trigo sarraceno cocido|حنطة سوداء مطبوخة|Trigo-sarraceno cozido|Soba matang|Sarrasin cuit|調理済みそばの実|Гречка варёная|Gekochter Buchweizen",
        "potato" to "Cooked potatoes|熟土豆|Patatas cocidas|بطاطس مطبوخة|Batatas cozidas|Kentang matang|Pommes de terre cuites|調理済みじゃがいも|Картофель готовый|Gegarte Kartoffeln",
        "pasta" to "Cooked egg-free pasta|熟无蛋意面|Pasta cocida sin huevo|معكرونة مطبوخة دون بيض|Massa cozida sem ovos|Pasta matang tanpa telur|Pâtes cuites sans œufs|卵不使用の調理済みパスタ|Макароны готовые без яиц|Gekochte Nudeln ohne Ei",
        "vegetables" to "Vegetables|蔬菜|Verduras|خضروات|Legumes|Sayuran|Légumes|野菜|Овощи|Gemüse",
        "berries" to "Berries|浆果|Frutos rojos|توت|Frutas vermelhas|Buah beri|Fruits rouges|ベリー|Ягоды|Beeren",
        "banana" to "Banana|香蕉|Plátano|موز|Banana|Pisang|Banane|バナナ|Банан|Banane",
        "yogurt" to "Plain Greek yogurt|原味希腊酸奶|Yogur griego natural|زبادي يوناني سادة|Iogurte grego natural|Yoghurt Yunani tawar|Yaourt grec nature|無糖ギリシャヨーグルト|Греческий йогурт без сахара|Natur-Griechischer Joghurt",
        "curd" to "Cottage cheese|茅屋奶酪|Queso cottage|جبن قريش|Queijo cottage|Keju cottage|Fromage cottage|カッテージチーズ|Творог|Hüttenkäse",
        "eggs" to "Cooked eggs (without shell)|熟鸡蛋（去壳）|Huevos cocidos sin cáscara|بيض مطبوخ دون قشر|Ovos cozidos sem casca|Telur matang tanpa cangkang|Œufs cuits sans coquille|調理済み卵（殻なし）|Яйца готовые без скорлупы|Gegarte Eier ohne Schale",
        "porridge" to "Oatmeal cooked in water|水煮燕麦粥|Avena cocida en agua|شوفان مطبوخ بالماء|Aveia cozida em água|Bubur oat dengan air|Flocons d’avoine cuits à l’eau|水で煮たオートミール|Овсяная каша на воде|Haferbrei mit Wasser",
        "bread" to "Wholegrain bread|全麦面包|Pan integral|خبز كامل الحبوب|Pão integral|Roti gandum utuh|Pain complet|全粒粉パン|Цельнозерновой хлеб|Vollkornbrot",
        "cookies" to "Oat cookies|燕麦饼干|Galletas de avena|بسكويت الشوفان|Biscoitos de aveia|Biskuit oat|Biscuits à l’avoine|オートミールクッキー|Овсяное печенье|Haferkekse",
        "fish" to "Cooked fish fillet|熟鱼片|Filete de pescado cocido|فيليه سمك مطبوخ|Filé de peixe cozido|Filet ikan matang|Filet de poisson cuit|調理済み魚の切り身|Рыбное филе готовое|Gegartes Fischfilet",
        "chicken" to "Cooked chicken breast|熟鸡胸肉|Pechuga de pollo cocida|صدر دجاج مطبوخ|Peito de frango cozido|Dada ayam matang|Blanc de poulet cuit|調理済み鶏むね肉|Куриная грудка готовая|Gegarte Hähnchenbrust",
        "grams" to "g|克|g|غ|g|g|g|g|г|g",
        "like" to "Like|喜欢|Me gusta|أعجبني|Gostei|Suka|J’aime|好き|Нравится|Gefällt mir",
        "dislike" to "Dislike|不喜欢|No me gusta|لم يعجبني|Não gostei|Tidak suka|Je n’aime pas|苦手|Не нравится|Gefällt mir nicht",
        "excluded" to "Excluded dishes|已排除菜品|Platos excluidos|الأطباق المستبعدة|Pratos excluídos|Hidangan dikecualikan|Plats exclus|除外した料理|Исключённые блюда|Ausgeschlossene Gerichte",
        "restore" to "Tap a dish to restore it|点击菜品恢复|Toca un plato para restaurarlo|اضغط على طبق لاستعادته|Toque em um prato para restaurar|Ketuk hidangan untuk memulihkan|Touchez un plat pour le rétablir|料理をタップして戻す|Нажмите на блюдо, чтобы вернуть его|Gericht antippen, um es wieder zuzulassen",
        "empty" to "No suitable dishes remain. Restore an excluded dish.|没有合适菜品，请恢复已排除的菜品。|No quedan platos adecuados. Restaura uno excluido.|لم تبق أطباق مناسبة. أعد طبقًا مستبعدًا.|Não restam pratos adequados. Restaure um prato excluído.|Tidak ada hidangan sesuai. Pulihkan hidangan yang dikecualikan.|Aucun plat adapté ne reste. Rétablissez un plat exclu.|適した料理がありません。除外した料理を戻してください。|Подходящих блюд не осталось. Верните одно из исключённых.|Keine passenden Gerichte übrig. Ein ausgeschlossenes Gericht wieder zulassen.",
        "removed" to "Dish excluded|菜品已排除|Plato excluido|تم استبعاد الطبق|Prato excluído|Hidangan dikecualikan|Plat exclu|料理を除外しました|Блюдо исключено|Gericht ausgeschlossen",
        "undo" to "Undo|撤销|Deshacer|تراجع|Desfazer|Urungkan|Annuler|元に戻す|Отменить|Rückgängig",
        "close" to "Close|关闭|Cerrar|إغلاق|Fechar|Tutup|Fermer|閉じる|Закрыть|Schließen",
        "local_feedback" to "Ratings are saved for this account on this phone.|评价保存在此手机上的当前账户。|Valoraciones guardadas para esta cuenta en este teléfono.|تُحفظ التقييمات لهذا الحساب على هذا الهاتف.|Avaliações salvas para esta conta neste telefone.|Penilaian tersimpan untuk akun ini di ponsel ini.|Avis enregistrés pour ce compte sur ce téléphone.|評価はこの端末のこのアカウントに保存されます。|Оценки сохраняются для этого аккаунта на этом телефоне.|Bewertungen werden für dieses Konto auf diesem Telefon gespeichert.",
        "quinoa" to "Cooked quinoa|熟藜麦|Quinoa cocida|كينوا مطبوخة|Quinoa cozida|Quinoa matang|Quinoa cuit|調理済みキヌア|Киноа варёная|Gekochte Quinoa",
        "bulgur" to "Cooked bulgur|熟布格麦|Bulgur cocido|برغل مطبوخ|Bulgur cozido|Bulgur matang|Boulgour cuit|調理済みブルグル|Булгур варёный|Gekochter Bulgur",
        "couscous" to "Cooked couscous|熟库斯库斯|Cuscús cocido|كسكس مطبوخ|Cuscuz cozido|Kuskus matang|Couscous cuit|調理済みクスクス|Кускус готовый|Gegarter Couscous",
        "sweetpotato" to "Cooked sweet potato|熟红薯|Boniato cocido|بطاطا حلوة مطبوخة|Batata-doce cozida|Ubi matang|Patate douce cuite|調理済みさつまいも|Батат готовый|Gegarte Süßkartoffel",
        "polenta" to "Polenta cooked in water|水煮玉米粥|Polenta cocida en agua|عصيدة ذرة بالماء|Polenta em água|Polenta dengan air|Polenta cuite à l’eau|水で煮たポレンタ|Полента на воде|Polenta mit Wasser",
        "noodles" to "Cooked egg-free noodles|熟无蛋面条|Fideos cocidos sin huevo|نودلز مطبوخة دون بيض|Macarrão cozido sem ovos|Mi matang tanpa telur|Nouilles cuites sans œufs|卵不使用の調理済み麺|Лапша готовая без яиц|Gekochte Nudeln ohne Ei",
        "edamame" to "Cooked shelled edamame|熟去壳毛豆|Edamame cocido sin vaina|إدامامي مطبوخ مقشر|Edamame cozido sem vagem|Edamame matang kupas|Edamame cuit écossé|調理済み枝豆（さやなし）|Эдамаме готовые без стручков|Gegarte Edamame ohne Schoten",
        "broccoli" to "Cooked broccoli|熟西兰花|Brócoli cocido|بروكلي مطبوخ|Brócolis cozido|Brokoli matang|Brocoli cuit|調理済みブロッコリー|Брокколи готовая|Gegarter Brokkoli",
        "carrots" to "Cooked carrots|熟胡萝卜|Zanahorias cocidas|جزر مطبوخ|Cenoura cozida|Wortel matang|Carottes cuites|調理済み人参|Морковь готовая|Gegarte Karotten",
        "tomato" to "Tomatoes|番茄|Tomates|طماطم|Tomates|Tomat|Tomates|トマト|Помидоры|Tomaten",
        "apple" to "Apple|苹果|Manzana|تفاح|Maçã|Apel|Pomme|りんご|Яблоко|Apfel",
        "pear" to "Pear|梨|Pera|كمثرى|Pera|Pir|Poire|梨|Груша|Birne",
        "salmon" to "Cooked salmon|熟三文鱼|Salmón cocido|سلمون مطبوخ|Salmão cozido|Salmon matang|Saumon cuit|調理済み鮭|Лосось готовый|Gegarter Lachs",
        "shrimp" to "Cooked peeled shrimp|熟去壳虾|Gambas cocidas peladas|روبيان مطبوخ مقشر|Camarão cozido descascado|Udang matang kupas|Crevettes cuites décortiquées|調理済みむきえび|Креветки готовые очищенные|Gegarte geschälte Garnelen",
        "turkey" to "Cooked turkey fillet|熟火鸡肉|Filete de pavo cocido|فيليه ديك رومي مطبوخ|Filé de peru cozido|Filet kalkun matang|Filet de dinde cuit|調理済み七面鳥|Филе индейки готовое|Gegartes Putenfilet",
        "bake" to "Bake the protein food and vegetables until fully cooked. Prepare the starch separately and serve together.|将蛋白质食材和蔬菜烤熟，主食另行煮好后搭配。|Hornea la proteína y las verduras hasta cocinarlas bien. Prepara la guarnición aparte.|اخبز مصدر البروتين والخضروات حتى تنضج تمامًا. حضّر النشويات منفصلة.|Asse a fonte de proteína e os legumes até cozinhar bem. Prepare o acompanhamento à parte.|Panggang sumber protein dan sayuran hingga matang. Masak sumber karbohidrat terpisah.|Cuisez au four la protéine et les légumes à cœur. Préparez le féculent séparément.|主菜と野菜を十分に焼き、主食を別に調理して添えます。|Запеките белковый продукт и овощи до полной готовности. Гарнир приготовьте отдельно и подайте вместе.|Proteinquelle und Gemüse vollständig durchgaren. Stärkehaltige Beilage separat zubereiten.",
        "salad" to "Fully cook ingredients that require cooking, then combine with the prepared grain and vegetables as a warm salad.|需要加热的食材须熟透，再与熟谷物和蔬菜拌成温沙拉。|Cocina bien los ingredientes que lo requieran y mezcla con el cereal y las verduras para una ensalada templada.|اطه المكونات التي تحتاج للطهي جيدًا ثم اخلطها مع الحبوب والخضروات لسلطة دافئة.|Cozinhe bem os ingredientes necessários e misture com os grãos e legumes para uma salada morna.|Matangkan bahan yang perlu dimasak lalu campur dengan biji-bijian dan sayuran sebagai salad hangat.|Cuisez à cœur les ingrédients nécessaires, puis mélangez avec les céréales et légumes en salade tiède.|加熱が必要な食材は十分調理し、穀物と野菜を合わせて温かいサラダにします。|Продукты, требующие варки или жарки, полностью приготовьте. Смешайте с готовой крупой и овощами — получится тёплый салат.|Erforderliche Zutaten vollständig garen und mit Getreide und Gemüse als warmen Salat mischen.",
        "stew" to "Simmer the protein food with the vegetables and a little water until fully cooked. Serve over the cooked starch.|蛋白质食材与蔬菜加少量水炖熟，配熟主食。|Guisa la proteína con verduras y un poco de agua hasta que esté bien cocida. Sirve con la guarnición.|اطه مصدر البروتين مع الخضروات وقليل من الماء حتى ينضج وقدم مع النشويات.|Ensope a proteína com legumes e um pouco de água até cozinhar bem. Sirva com o acompanhamento.|Rebus sumber protein dengan sayuran dan sedikit air hingga matang. Sajikan dengan sumber karbohidrat.|Faites mijoter la protéine avec les légumes et un peu d’eau jusqu’à cuisson complète. Servez avec le féculent.|主菜と野菜を少量の水で十分煮込み、調理済みの主食に添えます。|Потушите белковый продукт с овощами и небольшим количеством воды до полной готовности. Подайте с готовым гарниром.|Proteinquelle mit Gemüse und etwas Wasser vollständig gar schmoren. Mit der Beilage servieren.",
        "stir" to "Cook the protein food and vegetables thoroughly in a pan. Add the cooked rice, noodles or other starch and warm together.|在锅中将蛋白质食材和蔬菜做熟，加入熟米饭或面条等主食一起加热。|Cocina bien la proteína y las verduras en sartén. Añade arroz, fideos u otra guarnición ya cocida.|اطه مصدر البروتين والخضروات جيدًا في مقلاة ثم أضف الأرز أو النودلز المطبوخة وسخنها معًا.|Cozinhe bem a proteína e os legumes na frigideira. Junte arroz, massa ou outro acompanhamento já cozido.|Masak sumber protein dan sayuran hingga matang di wajan. Tambahkan nasi atau mi matang dan hangatkan.|Cuisez bien la protéine et les légumes à la poêle. Ajoutez le riz, les nouilles ou un autre féculent cuit.|フライパンで主菜と野菜を十分加熱し、調理済みのご飯や麺を加えて温めます。|Полностью приготовьте белковый продукт и овощи на сковороде. Добавьте готовый рис, лапшу или другой гарнир и прогрейте вместе.|Proteinquelle und Gemüse in der Pfanne durchgaren. Gekochten Reis, Nudeln oder andere Beilage zugeben und erwärmen.",
        "toast" to "Toast the bread and top with fully cooked protein food and sliced tomato.|烤面包，放上完全熟透的蛋白质食材及番茄片。|Tuesta el pan y añade la proteína bien cocinada y tomate en rodajas.|حمّص الخبز وأضف مصدر البروتين المطبوخ تمامًا وشرائح الطماطم.|Torre o pão e cubra com a proteína bem cozida e tomate fatiado.|Panggang roti lalu tambahkan protein matang dan irisan tomat.|Grillez le pain, puis ajoutez la protéine bien cuite et les tomates en tranches.|パンを焼き、十分調理した主菜とトマトをのせます。|Подсушите хлеб, положите сверху полностью готовый белковый продукт и ломтики помидора.|Brot toasten und mit vollständig gegarter Proteinquelle und Tomatenscheiben belegen.",
    ) + DiscoveryMealStrings.rows + MealCookingStrings.rows)
        .mapValues { (_, value) -> value.split('|') }

    /**
     * Builds the displayed dish name in the requested language from the recipe's three ingredient
     * keys and its preparation key. Each of protein, starch and side must be a key present in
     * rows, because each is resolved through text, which throws on a missing key. The preparation,
     * by contrast, does not need a title row. For protein tofu, starch rice, side vegetables and
     * language de, the ingredient part is Tofu + Gekochter Reis + Gemüse. If the preparation has
     * no title row, that string is the whole result.
     */
    fun recipeTitle(recipe: WorkoutMeals.Recipe, language: String): String {
        // joinToString applies text to each key in the fixed order protein, starch, side and puts
        // ' + ' between the results. The title therefore always lists three names, even when two
        // keys are equal, since nothing removes duplicates. A failure on any single key stops the
        // whole title from being built. An unknown language code makes every part come from the
        // English column. In ru, the same tofu, rice and vegetables recipe gives Тофу + Рис
        // варёный + Овощи, and in en it gives Tofu + Cooked rice + Vegetables.
        val data = listOf(recipe.protein, recipe.starch, recipe.side).joinToString(" + ") {
            text(it, language)
        }
        // Derives the key of an optional preparation label by appending _title to the recipe's
        // preparation value. A value of stew is therefore looked up as stew_title and not as stew.
        // The plain key and the suffixed key are separate rows of the same merged table, so the
        // label text and any row stored under the plain key never collide. The suffix is fixed, so
        // any title row added to one of the merged sources must use exactly this spelling to be
        // picked up.
        val method = recipe.preparation + "_title"
        // Tests the key first because text uses getValue, which throws NoSuchElementException for
        // an absent key. This keeps the label optional while the ingredients stay mandatory. When
        // the row exists, the result is the translated label, a colon and a space, then the
        // ingredient list, for example Label: Tofu + Gekochter Reis + Gemüse. Otherwise the
        // ingredient list is returned unchanged. The check only tests that the key exists, so a
        // present title row still needs a part in the requested language's column.
        return if (rows.containsKey(method)) text(method, language) + ": " + data else data
    }

    /**
     * Serves as the single lookup point for translated strings in this object; recipeTitle relies
     * on it for every part of a title. It resolves the language code to a column index, then reads
     * that column from the row split at construction. Keys are matched exactly and
     * case-sensitively. An unknown key is not handled here and makes getValue throw
     * NoSuchElementException, so keys passed in must exist in the merged table. Each call scans
     * the languages list once and performs one map lookup.
     */
    fun text(key: String, language: String): String {
        // indexOf returns -1 for a code not in languages. takeIf turns that into null, so the
        // Elvis operator substitutes 0, the English column. Matching is exact, so a regional or
        // differently cased code such as en-US, pt-BR or RU also falls back to English rather than
        // to its base language. For example, ru gives 8 and de gives 9, while it gives 0 because
        // Italian is not in the list.
        val index = languages.indexOf(language).takeIf { it >= 0 } ?: 0
        // Reads the chosen column from the split row: text of grams in ru returns г from index 8,
        // and text of grams in it falls back to index 0 and returns g. The index is not checked
        // against the row's length. A row split into fewer parts than there are languages throws
        // IndexOutOfBoundsException for the later columns, while extra parts are simply ignored.
        // The returned string is exactly the text between separators, with no trimming, so any
        // spaces placed around '|' in a row would appear in the displayed text.
        return rows.getValue(key)[index]
    }
}
