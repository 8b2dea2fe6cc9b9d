/*
 * Holds a bilingual (Russian and English) catalog of bodyweight exercise guides and finds where
 * those exercises are named in free text. The full list is the eight core entries followed by the
 * ProductionExerciseCatalog movements that do not repeat them. Each entry's alias fragment is
 * wrapped once, lazily, in a regex that must not touch a letter or digit on either side. mentions
 * collects every match of every entry, keeps the longest non-overlapping ones, drops matches whose
 * surrounding clause names a variant the guide does not describe, and returns the rest in text
 * order.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.max
import kotlin.math.min

/**
 * Stateless apart from the lazily built pattern list, which is computed on first use of mentions
 * and then reused.
 */
object ExerciseCatalog {
    /**
     * Source reference shared by two core entries, sit_to_stand and calf_raise.
     */
    private const val NHS = "https://www.nhs.uk/live-well/exercise/strength-exercises/"
    /**
     * Source reference shared by two core entries, glute_bridge and plank.
     */
    private const val MAYO = "https://www.mayoclinic.org/healthy-lifestyle/fitness/in-depth/core-strength/art-20546851"

    /**
     * The hand-written entries. Their aliases are raw regex fragments placed inside a
     * non-capturing group, so they must be valid regex. Russian stems use [а-яё]* to accept any
     * inflected ending. Being in this list also subjects a match to the unsupported-variant check
     * in mentions. The list comes first in entries, and the length sort there is stable, so on
     * equal-length ties these entries keep precedence.
     */
    val coreEntries: List<ExerciseGuideEntry> = listOf(
        ExerciseGuideEntry(
            id = "squat",
            aliases = "bodyweight squats?|squats?|приседани[а-яё]*|присед[а-яё]*",
            ru = ExerciseCopy(
                title = "Приседание без веса",
                steps = listOf(
                    "Встаньте, расставив стопы примерно на ширину плеч. Пятки остаются на полу.",
                    "Отведите таз назад и согните колени в направлении носков. Опускайтесь только до удобной глубины.",
                    "Надавите стопами на пол и спокойно выпрямитесь."
                ),
                avoid = "Не сводите колени внутрь и не падайте вниз рывком.",
                easier = "Приседайте неглубоко, держась за устойчивую опору."
            ),
            en = ExerciseCopy(
                title = "Bodyweight squat",
                steps = listOf(
                    "Stand with feet about shoulder-width apart. Keep your heels down.",
                    "Move your hips back and bend your knees in line with your toes. Use a comfortable depth.",
                    "Press through your feet and stand up smoothly."
                ),
                avoid = "Avoid knees collapsing inward or dropping suddenly.",
                easier = "Use a shallow range and a stable support."
            ),
            source = "https://www.acefitness.org/resources/everyone/exercise-library/135/bodyweight-squat/"
        ),
        ExerciseGuideEntry(
            id = "sit_to_stand",
            aliases = "sit[- ]to[- ]stand|chair stands?|вставани[а-яё]* со стула|подъ[её]м[а-яё]* со стула",
            ru = ExerciseCopy(
                title = "Вставание со стула",
                steps = listOf(
                    "Сядьте ближе к краю устойчивого стула без колёс. Стопы поставьте под коленями.",
                    "Слегка наклонитесь вперёд и встаньте.",
                    "Медленно сядьте обратно, не падая на сиденье."
                ),
                avoid = "Стул не должен скользить.",
                easier = "Помогайте себе руками, если нужно."
            ),
            en = ExerciseCopy(
                title = "Sit to stand",
                steps = listOf(
                    "Sit near the edge of a stable, non-wheeled chair. Place your feet beneath your knees.",
                    "Lean forward slightly and stand.",
                    "Sit down slowly rather than dropping onto the seat."
                ),
                avoid = "The chair must not slide.",
                easier = "Use your hands for assistance if needed."
            ),
            source = NHS
        ),
        ExerciseGuideEntry(
            id = "calf_raise",
            aliases = "calf raises?|heel raises?|подъ[её]м[а-яё]* на носки",
            ru = ExerciseCopy(
                title = "Подъём на носки",
                steps = listOf(
                    "Встаньте у устойчивой опоры и придерживайтесь рукой.",
                    "Плавно поднимите пятки, опираясь на переднюю часть стоп.",
                    "Медленно опустите пятки."
                ),
                avoid = "Не пружиньте и не заваливайте стопы вбок.",
                easier = "Поднимайте пятки невысоко."
            ),
            en = ExerciseCopy(
                title = "Calf raise",
                steps = listOf(
                    "Stand beside a stable support and hold it.",
                    "Lift your heels smoothly, keeping your forefeet on the floor.",
                    "Lower your heels slowly."
                ),
                avoid = "Do not bounce or roll your ankles sideways.",
                easier = "Use a smaller lift."
            ),
            source = NHS
        ),
        ExerciseGuideEntry(
            id = "wall_pushup",
            aliases = "wall (?:push[- ]?ups?|press[- ]?ups?)|отжимани[а-яё]* от стены",
            ru = ExerciseCopy(
                title = "Отжимание от стены",
                steps = listOf(
                    "Поставьте ладони на стену примерно на уровне груди. Отступите на удобное расстояние.",
                    "Согните локти, приближая к стене всё тело одной линией.",
                    "Оттолкнитесь ладонями и вернитесь."
                ),
                avoid = "Не прогибайте поясницу.",
                easier = "Встаньте ближе к стене."
            ),
            en = ExerciseCopy(
                title = "Wall push-up",
                steps = listOf(
                    "Place your palms on a wall around chest height. Step back comfortably.",
                    "Bend your elbows, bringing your body toward the wall as one unit.",
                    "Press through your palms to return."
                ),
                avoid = "Do not sag through your lower back.",
                easier = "Stand closer to the wall."
            ),
            source = "https://www.cuh.nhs.uk/patient-information/home-exercise-programme/"
        ),
        ExerciseGuideEntry(
            id = "pushup",
            aliases = "push[- ]?ups?|press[- ]?ups?|отжимани[а-яё]*(?: от пола)?",
            ru = ExerciseCopy(
                title = "Отжимание от пола",
                steps = listOf(
                    "Упритесь ладонями и носками в пол. Ладони чуть шире плеч, живот слегка напряжён.",
                    "Согните локти и опустите грудь, сохраняя прямую линию от головы до пяток.",
                    "Выпрямите руки и поднимите всё тело одновременно."
                ),
                avoid = "Не опускайте таз отдельно от груди и не разводите локти строго в стороны.",
                easier = "Начните с отжиманий от стены: это другой вариант, показанный в отдельной карточке."
            ),
            en = ExerciseCopy(
                title = "Floor push-up",
                steps = listOf(
                    "Support yourself on palms and toes. Hands slightly wider than shoulders; gently brace your abdomen.",
                    "Bend your elbows and lower your chest, keeping a straight head-to-heel line.",
                    "Straighten your arms, raising your whole body together."
                ),
                avoid = "Avoid sagging hips or elbows flared straight sideways.",
                easier = "Try wall push-ups instead; see their separate guide."
            ),
            source = "https://www.nasm.org/resource-center/exercise-library/push-up"
        ),
        ExerciseGuideEntry(
            id = "glute_bridge",
            aliases = "glute bridges?|gluteal bridges?|ягодичн[а-яё]* мост[а-яё]*",
            ru = ExerciseCopy(
                title = "Ягодичный мост",
                steps = listOf(
                    "Лягте на спину, согнув ноги. Стопы на полу, руки рядом с телом.",
                    "Поднимите таз до линии плечи–таз–колени, не выгибая поясницу.",
                    "Плавно верните таз на пол."
                ),
                avoid = "Не поднимайтесь на шею и не задерживайте дыхание.",
                easier = "Поднимайте таз ниже."
            ),
            en = ExerciseCopy(
                title = "Glute bridge",
                steps = listOf(
                    "Lie on your back with bent knees, feet flat and arms beside you.",
                    "Lift your hips into a shoulder–hip–knee line without arching your back.",
                    "Lower your hips smoothly."
                ),
                avoid = "Do not roll onto your neck or hold your breath.",
                easier = "Use a lower lift."
            ),
            source = MAYO
        ),
        ExerciseGuideEntry(
            id = "plank",
            aliases = "forearm planks?|front planks?|planks?|планк[а-яё]*(?: на предплечьях)?",
            ru = ExerciseCopy(
                title = "Планка на предплечьях",
                steps = listOf(
                    "Поставьте локти под плечами, вытяните ноги и упритесь носками.",
                    "Удерживайте тело ровно, спокойно дыша. Смотрите в пол.",
                    "Завершите удержание, опустив колени."
                ),
                avoid = "Не провисайте поясницей. Это удержание: не качайте таз вверх-вниз.",
                easier = "Опустите колени на пол и сократите время."
            ),
            en = ExerciseCopy(
                title = "Forearm plank",
                steps = listOf(
                    "Place elbows beneath shoulders, extend your legs and support yourself on your toes.",
                    "Hold your body aligned and breathe normally, looking down.",
                    "Lower your knees to finish."
                ),
                avoid = "Avoid a sagging back. This is a hold, not repeated hip lifts.",
                easier = "Rest your knees down and shorten the hold."
            ),
            source = MAYO
        ),
        ExerciseGuideEntry(
            id = "bird_dog",
            aliases = "bird[-–—‑ ]dogs?|bird dogs?|птица[-–—‑ ]собака|птиц[а-яё]*[-–—‑ ]собак[а-яё]*",
            ru = ExerciseCopy(
                title = "«Птица-собака» — рука и противоположная нога",
                steps = listOf(
                    "Встаньте на четвереньки: ладони под плечами, колени под тазом.",
                    "Вытяните одну руку вперёд и противоположную ногу назад примерно до уровня спины.",
                    "Вернитесь и поменяйте стороны."
                ),
                avoid = "Не разворачивайте таз и не задирайте голову.",
                easier = "Сначала поднимайте только руку или только ногу."
            ),
            en = ExerciseCopy(
                title = "Bird dog — opposite arm and leg",
                steps = listOf(
                    "Start on hands and knees: hands below shoulders, knees below hips.",
                    "Reach one arm forward and the opposite leg back, roughly level with your back.",
                    "Return and switch sides."
                ),
                avoid = "Avoid rotating your hips or lifting your chin.",
                easier = "Begin with only an arm or only a leg."
            ),
            source = "https://www.nasm.org/resource-center/exercise-library/bird-dog"
        )
    )

    /**
     * Recomputed on every access, calling ProductionExerciseCatalog.all() each time. The first
     * filter drops production items whose id equals a core id. The second drops three ids that
     * equal no core id and would otherwise survive the first filter.
     */
    val entries: List<ExerciseGuideEntry>
        get() = coreEntries + ProductionExerciseCatalog.all()
            .filterNot { it.id in coreEntries.map(ExerciseGuideEntry::id) }
            .filterNot { it.id in setOf("push_up", "wall_push_up", "forearm_plank") }
            .map(CatalogMovement::guide)

    /**
     * by lazy snapshots entries at first use, so production entries added afterwards get no
     * pattern. Pattern order follows entries, with core entries first.
     */
    private val patterns: List<Pair<ExerciseGuideEntry, Regex>> by lazy {
        // The lookarounds reject a match that is glued to any letter or digit in any script, and
        // they apply to every alternative. For example, "planks?" matches "Plank" and "planks" but
        // nothing in "planking", because "plank" is followed by the letter "i".
        entries.map { entry ->
            entry to Regex(
                "(?<![\\p{L}\\p{N}])(?:${entry.aliases})(?![\\p{L}\\p{N}])",
                RegexOption.IGNORE_CASE
            )
        }
    }

    /**
     * The variant stems have no boundaries, so a stem counts even inside a longer word. mentions
     * applies this check only to core entries, never to production ones.
     */
    private val unsupported = Regex(
        "(?:side|reverse|single[- ]leg|jump|weighted|pistol|knee|incline|decline|" +
            "боков[а-яё]*|обратн[а-яё]*|прыж[а-яё]*|колен[а-яё]*|одной ног[а-яё]*|" +
            "гантел[а-яё]*|штанг[а-яё]*)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Start is inclusive and end is exclusive, from range.last + 1. Trace for "wall push-ups,
     * squats": the candidates are wall_pushup 0..13, pushup 5..13 and squat 15..21. After sorting
     * by length, wall_pushup is kept. pushup overlaps it and is skipped. squat is kept. The result
     * is wall_pushup, then squat.
     */
    fun mentions(text: String): List<ExerciseMention> =
        patterns.flatMap { (exercise, pattern) ->
            pattern.findAll(text).map { match ->
                ExerciseMention(match.range.first, match.range.last + 1, exercise)
            }
        }
            .sortedByDescending { it.end - it.start }
            // Longer matches win; a match is dropped when its clause context names a variant it does not describe.
            .fold(mutableListOf<ExerciseMention>()) { result, match ->
                if (result.none { match.start < it.end && match.end > it.start }) {
                    // These characters delimit the clause that a match is judged within.
                    val clauseBoundaryCharacters = charArrayOf(',', ';', '.', '\n')
                    // Positions in the prefix equal positions in text. When there is no boundary,
                    // indexOfLast gives -1, so start becomes 0, the beginning of the text.
                    val start = text.substring(0, match.start)
                        .indexOfLast { it in clauseBoundaryCharacters }
                        .let { it + 1 }
                    // This index is relative to match.end, not to the start of text.
                    val relativeEnd = text.substring(match.end)
                        .indexOfFirst { it in clauseBoundaryCharacters }
                    // -1 means no boundary follows the match, so the clause runs to the end of the
                    // text.
                    val end = if (relativeEnd < 0) text.length else match.end + relativeEnd
                    // The context window reaches at most 22 characters either side of the match
                    // and never crosses the clause boundary. So "jump squats" excludes squat, but
                    // in "squats, jump rope" the comma hides "jump".
                    val nearby = text.substring(
                        startIndex = max(start, match.start - 22),
                        endIndex = min(end, match.end + 22)
                    )
                    // && binds tighter than ||, so either branch alone excludes the match. The
                    // second branch catches wall push-ups that the wall_pushup alias misses: in
                    // "push-ups against the wall", "wall" falls within 22 characters after
                    // "push-ups", so no mention is produced instead of a floor push-up. Both Regex
                    // objects are used per candidate, and the wall one is compiled anew each time.
                    val excluded = match.exercise in coreEntries && unsupported.containsMatchIn(nearby) ||
                        match.exercise.id == "pushup" && Regex("(?:wall|стены)", RegexOption.IGNORE_CASE)
                            .containsMatchIn(nearby)
                    // An excluded match is not added, so it does not reserve its span; a shorter
                    // overlapping candidate later in the fold can still be accepted if it passes
                    // its own check.
                    if (!excluded) {
                        result += match
                    }
                }
                // The same mutable list is threaded through the fold and returned at the end, then
                // re-sorted by start position.
                result
            }
            .sortedBy { it.start }
}
