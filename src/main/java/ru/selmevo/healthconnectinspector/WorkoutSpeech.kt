/*
 * Builds spoken workout announcements from stage names, instruction text, times and distances.
 * Most public functions come in pairs: the String-language overload looks the language up in the
 * words table and, when it is absent (Russian, English or any other unlisted code), hands off to
 * the Boolean isRussian overload, so unlisted languages get English. Table languages say numbers
 * as digits, while the Boolean path spells them out through number() and picks Russian noun forms
 * through form(). stage() pulls a pace out of the instruction with pace(), which turns it into a
 * target-pace phrase via targetPace(), and announcement() then joins the shortened name, that
 * phrase and the remaining time or distance.
 */
package ru.selmevo.healthconnectinspector

/**
 * Pure text functions for workout voice announcements.
 *
 * Languages with a [Words] table get numerals as digits; Russian and English spell numbers out.
 */
object WorkoutSpeech {

    /**
     * Russian and English go to the spelling overload, which applies the same 0..99_999 check;
     * every other language gets plain digits, e.g. 42 becomes "42".
     */
    fun number(n: Int, language: String): String {
        if (language == "ru") return number(n, true)
        if (language == "en") return number(n, false)
        require(n in 0..99_999)
        return n.toString()
    }

    /**
     * Only exactly 1 takes the singular, so 0 gives "0 minutes" and 21 gives "21 minutes".
     */
    private fun quantity(n: Int, one: String, many: String): String =
        "$n ${if (n == 1) one else many}"

    /** Localised spoken duration in minutes and seconds. */
    fun duration(seconds: Int, language: String): String {
        // Russian, English and unlisted codes have no table entry and fall back to spelled-out
        // words; an unlisted code is treated as English because it is not "ru".
        val units = words[language] ?: return duration(seconds, language == "ru")
        val m = seconds / 60
        val s = seconds % 60
        val parts = mutableListOf<String>()
        if (m > 0) parts.add(quantity(m, units.minute, units.minutes))
        // Seconds are skipped when they are zero unless there are no minutes, so 125 gives "2
        // minutes 5 seconds", 120 gives "2 minutes" and 0 gives "0 seconds".
        if (s > 0 || m == 0) parts.add(quantity(s, units.second, units.seconds))
        return parts.joinToString(" ")
    }

    /** Localised target pace: the midpoint of [min] and [max] seconds per kilometre. */
    fun targetPace(min: Int, max: Int, language: String): String {
        val units = words[language] ?: return targetPace(min, max, language == "ru")
        // The midpoint rounds half up: 330 and 345 give (330 + 345 + 1) / 2 = 338, which reads in
        // German as "Tempo: 5 Minuten 38 Sekunden / Kilometer."
        return "${units.pace}: ${duration((min + max + 1) / 2, language)} / ${units.kilometre}."
    }

    /** One live telemetry field, e.g. "Current pace: six minutes four seconds per kilometre." */
    fun currentPace(seconds: Int, language: String): String {
        // The upper bound keeps seconds / 60 at or below 99_999, the largest number the spelling
        // path accepts.
        require(seconds in 1 until 6_000_000)
        val (label, unit) =
            when (language) {
                "ru" -> "Текущий темп" to "на километр"
                "de" -> "Aktuelles Tempo" to "pro Kilometer"
                "fr" -> "Allure actuelle" to "par kilomètre"
                "es" -> "Ritmo actual" to "por kilómetro"
                "pt" -> "Ritmo atual" to "por quilômetro"
                "id" -> "Pace saat ini" to "per kilometer"
                "zh" -> "现在的配速" to "每公里"
                "ja" -> "現在のペース" to "毎キロメートル"
                "ar" -> "الوتيرة الحالية" to "لكل كيلومتر"
                else -> "Current pace" to "per kilometre"
            }
        // For "en", 364 traces to 6 minutes and 4 seconds, giving "Current pace: six minutes four
        // seconds per kilometre."
        return "$label: ${duration(seconds, language)} $unit."
    }

    /** Localised distance remaining in the current stage, rounded to 100 metres from 100 metres up. */
    fun remainingDistance(meters: Int, language: String): String {
        val units =
            words[language]
                ?: return remainingDistance(meters, language == "ru")
        // Clamping first means negative input is read as 0 and anything above 99_999 as 99_999.
        val bounded = meters.coerceIn(0, 99_999)
        // Below 100 metres the value stays exact; from 100 up it is rounded to the nearest 100,
        // with ties going to the even hundred, so 1234 gives 1200, 150 gives 200 and 250 gives
        // 200.
        val roundedMeters =
            if (bounded >= 100) kotlin.math.round(bounded / 100.0).toInt() * 100 else bounded
        val km = roundedMeters / 1_000
        val m = roundedMeters % 1_000
        val parts = mutableListOf<String>()
        if (km > 0) parts.add(quantity(km, units.kilometre, units.kilometres))
        if (m > 0 || km == 0) parts.add(quantity(m, units.metre, units.metres))
        val todo = parts.joinToString(" ")
        // The "about" word is added only when rounding changed the value, so 1200 is announced
        // plainly and 1234 is marked as approximate.
        val roughly = if (roundedMeters != bounded) "${units.about} " else ""
        return "${units.remaining} $roughly$todo."
    }

    /** Extracts the target pace from an instruction text; null when there is none. */
    fun pace(text: String, language: String): String? {
        // Russian and English use the Boolean overload, which also understands descriptive paces;
        // other languages accept only numeric paces.
        if (language == "ru" || language == "en") return pace(text, language == "ru")
        // Matches one- or two-digit minutes with exactly two-digit seconds, an optional hyphen or
        // en-dash range and a "/km" suffix, such as "6:00/km" or "5:30 – 5:45 / km".
        val match =
            Regex(
                """(\d{1,2}):(\d{2})(?:\s*[-–]\s*(\d{1,2}):(\d{2}))?\s*/\s*km""",
                RegexOption.IGNORE_CASE,
            ).find(text) ?: return null
        val min = parsePace(match, 1, 2)
        // A single pace becomes a range whose two ends are the same value, so the midpoint is that
        // pace.
        val max = if (match.groupValues[3].isNotEmpty()) parsePace(match, 3, 4) else min
        return targetPace(min, max, language)
    }

    /**
     * Converts one minutes:seconds pair into total seconds; "5:30" gives 330. The seconds are not
     * range-checked, so "5:75" gives 375.
     */
    private fun parsePace(result: MatchResult, firstGroup: Int, secondGroup: Int): Int {
        val minutes = result.groupValues[firstGroup].toInt()
        val seconds = result.groupValues[secondGroup].toInt()
        return minutes * 60 + seconds
    }

    /**
     * Joins the short stage name, the pace and either [distanceMeters] or the duration.
     */
    fun announcement(
        name: String,
        pace: String?,
        seconds: Int,
        language: String,
        distanceMeters: Int? = null,
    ): String {
        // Unlisted languages, Russian and English are passed to the spelled-out overload together
        // with the distance.
        val units = words[language] ?: return announcement(
            name, pace, seconds, language == "ru",
            distanceMeters,
        )
        // A given distance is used as is, without the rounding done in remainingDistance; without
        // one, the stage's seconds are read as a duration.
        val remaining = if (distanceMeters != null) {
            quantity(distanceMeters, units.metre, units.metres)
        } else {
            duration(seconds, language)
        }
        // The pace is dropped when it is null or blank, and its trailing dots are cut so that
        // joining with ". " and the final "." never yields "..".
        return listOfNotNull(
            shortName(name),
            pace?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() },
            remaining,
        ).joinToString(". ") + "."
    }

    /** Complete spoken stage announcement. */
    fun stage(name: String, instruction: String, seconds: Int, language: String): String =
        announcement(name, pace(instruction, language), seconds, language)

    /**
     * The constructor arguments in the words table are positional, so each entry must follow this
     * field order.
     */
    private data class Words(
        val minute: String,
        val minutes: String,
        val second: String,
        val seconds: String,
        val metre: String,
        val metres: String,
        val kilometre: String,
        val kilometres: String,
        val pace: String,
        val remaining: String,
        val about: String,
    )

    /**
     * Only these eight language codes use digits; any code missing here, "ru" and "en" among them,
     * takes the spelled-out path.
     */
    private val words =
        mapOf(
            "de" to Words(
                "Minute", "Minuten", "Sekunde", "Sekunden", "Meter", "Meter", "Kilometer",
                "Kilometer", "Tempo", "In diesem Abschnitt verbleiben", "Ungefähr",
            ),
            "fr" to Words(
                "minute", "minutes", "seconde", "secondes", "mètre", "mètres", "kilomètre",
                "kilomètres", "Allure",
                "Distance restante dans cette étape :", "Environ",
            ),
            "es" to Words(
                "minuto", "minutos", "segundo", "segundos", "metro", "metros", "kilómetro",
                "kilómetros", "Ritmo",
                "Distancia restante en esta etapa:", "Aproximadamente",
            ),
            "pt" to Words(
                "minuto", "minutos", "segundo", "segundos", "metro", "metros", "quilômetro",
                "quilômetros", "Ritmo",
                "Distância restante nesta etapa:", "Aproximadamente",
            ),
            "id" to Words(
                "menit", "menit", "detik", "detik", "meter", "meter", "kilometer", "kilometer",
                "Pace", "Jarak tersisa pada tahap ini:", "Sekitar",
            ),
            "zh" to Words(
                "分钟", "分钟", "秒", "秒", "米", "米", "公里", "公里", "配速",
                "本阶段剩余距离：", "大约",
            ),
            "ja" to Words(
                "分", "分", "秒", "秒", "メートル", "メートル", "キロメートル", "キロメートル",
                "ペース", "この区間の残り距離：", "約",
            ),
            "ar" to Words(
                "دقيقة", "دقيقة", "ثانية", "ثانية", "متر", "متر", "كيلومتر", "كيلومتر", "الوتيرة",
                "المسافة المتبقية في هذه المرحلة:", "حوالي",
            ),
        )

    /** Spells [n] out in Russian or English; [feminine] picks the Russian feminine forms of one and two. */
    fun number(n: Int, isRussian: Boolean, feminine: Boolean = false): String {
        // Every recursive call below also passes through this check, so the limit applies to each
        // part as well as to the whole number.
        require(n in 0..99_999)
        if (!isRussian) {
            val en = "zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen".split(" ")
            if (n < 20) return en[n]
            if (n < 100) {
                // The first two slots are never reached, because this branch only sees values from
                // 20 to 99.
                val tens = listOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")[n / 10]
                return tens + if (n % 10 != 0) " ${en[n % 10]}" else ""
            }
            if (n < 1_000) return "${en[n / 100]} hundred" + if (n % 100 != 0) " ${number(n % 100, false)}" else ""
            // The words have no hyphens and no "and": 21_005 becomes "twenty one thousand five"
            // and 305 becomes "three hundred five".
            return "${number(n / 1_000, false)} thousand" + if (n % 1_000 != 0) " ${number(n % 1_000, false)}" else ""
        }

        val basic =
            ("ноль один два три четыре пять шесть семь восемь девять десять одиннадцать двенадцать " +
                "тринадцать четырнадцать пятнадцать шестнадцать семнадцать восемнадцать девятнадцать").split(" ")
        // The feminine option changes only 1 and 2, giving "одна" and "две" for feminine nouns
        // such as минута and тысяча.
        if (n < 20) return if (feminine && n == 1) "одна" else if (feminine && n == 2) "две" else basic[n]
        if (n < 100) {
            val tens = listOf(
                "", "", "двадцать",
                "тридцать", "сорок", "пятьдесят",
                "шестьдесят", "семьдесят", "восемьдесят", "девяносто",
            )[n / 10]
            // The feminine flag is passed down to the units digit, so feminine 21 gives "двадцать
            // одна".
            return tens + if (n % 10 != 0) " ${number(n % 10, true, feminine)}" else ""
        }
        if (n < 1_000) {
            val hundreds = listOf(
                "", "сто", "двести", "триста",
                "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот",
            )[n / 100]
            return hundreds + if (n % 100 != 0) " ${number(n % 100, true, feminine)}" else ""
        }
        val thousands = n / 1_000
        // The count of thousands is always spelled feminine and matched to its noun: 2000 gives
        // "две тысячи", 21_000 "двадцать одна тысяча", 5000 "пять тысяч".
        return "${number(thousands, true, true)} ${form(thousands, "тысяча", "тысячи", "тысяч")}" +
            if (n % 1_000 != 0) " ${number(n % 1_000, true, feminine)}" else ""
    }

    /**
     * Picks a Russian plural by the last digits: 11 to 14 take many (112 gives many), then an
     * ending of 1 takes one (21), an ending of 2 to 4 takes few (33), and every other ending takes
     * many.
     */
    private fun form(n: Int, one: String, few: String, many: String): String =
        when {
            n % 100 in 11..14 -> many
            n % 10 == 1 -> one
            n % 10 in 2..4 -> few
            else -> many
        }

    /**
     * Rounds and marks the distance the same way as the table version, but spells the numbers in
     * their masculine form to match километр and метр.
     */
    fun remainingDistance(meters: Int, isRussian: Boolean): String {
        val bounded = meters.coerceIn(0, 99_999)
        val roundedMeters =
            if (bounded >= 100) kotlin.math.round(bounded / 100.0).toInt() * 100 else bounded
        val km = roundedMeters / 1_000
        val m = roundedMeters % 1_000
        val parts = mutableListOf<String>()
        if (km > 0) {
            parts += number(km, isRussian) + " " + (if (isRussian) form(km, "километр", "километра", "километров") else if (km == 1) "kilometre" else "kilometres")
        }
        if (m > 0 || km == 0) {
            parts += number(m, isRussian) + " " + (if (isRussian) form(m, "метр", "метра", "метров") else if (m == 1) "metre" else "metres")
        }
        val todo = parts.joinToString(" ")
        val approx = roundedMeters != bounded
        // For 1234 this gives "About one kilometre two hundred metres remaining in this stage." in
        // English, or the Russian sentence with "примерно".
        return if (isRussian) {
            "До конца задания осталось ${if (approx) "примерно " else ""}$todo."
        } else {
            "${if (approx) "About " else ""}$todo remaining in this stage."
        }
    }

    /**
     * The seconds must not be negative, and the minutes must not go above 99_999, because number()
     * rejects any value outside 0..99_999.
     */
    fun duration(seconds: Int, isRussian: Boolean): String {
        val parts = mutableListOf<String>()
        val minutes = seconds / 60
        val rest = seconds % 60
        // Minutes and seconds are spelled feminine for their Russian nouns, so 62 becomes "одна
        // минута две секунды".
        if (minutes > 0) {
            parts +=
                number(minutes, isRussian, true) + " " +
                    if (isRussian) {
                        form(minutes, "минута", "минуты", "минут")
                    } else if (minutes == 1) {
                        "minute"
                    } else {
                        "minutes"
                    }
        }
        if (rest > 0 || minutes == 0) {
            parts +=
                number(rest, isRussian, true) + " " +
                    if (isRussian) {
                        form(rest, "секунда", "секунды", "секунд")
                    } else if (rest == 1) {
                        "second"
                    } else {
                        "seconds"
                    }
        }
        return parts.joinToString(" ")
    }

    fun targetPace(min: Int, max: Int, isRussian: Boolean): String {
        // Like the table version this is the midpoint rounded up, but it is read in clock style:
        // minutes, then seconds, with "zero" before a single-digit seconds value, so 305 gives
        // "Pace five zero five."
        val average = (min + max + 1) / 2
        val target = average % 60
        return (if (isRussian) "Темп " else "Pace ") +
            number(average / 60, isRussian) + " " +
            (if (target < 10) (if (isRussian) "ноль " else "zero ") else "") +
            number(target, isRussian) + "."
    }

    /**
     * Removes a parenthesised pace tag such as "(5:30-5:45 /km)" or "(6/km)", along with the other
     * parenthesised pattern in the regex, and then trims, so "Tempo run (5:30-5:45 /km)" becomes
     * "Tempo run".
     */
    fun shortName(name: String): String =
        name.replace(Regex("""\((\d+(?::\d+)?(?:[-–]\d+(?::\d+)?)?\s*/\s*km|k.t.a.)\)""", RegexOption.IGNORE_CASE), "").trim()

    fun pace(text: String, isRussian: Boolean): String? {
        // The "/km" pattern is tried first, so a km pace wins over an earlier "/kt" one, which the
        // second pattern only picks up when there is no km match at all.
        val match =
            Regex("""(\d+):(\d\d)(?:\s*[-–]\s*(\d+):(\d\d))?\s*/\s*km""", RegexOption.IGNORE_CASE)
                .find(text)
                ?: Regex("""(\d+):(\d\d)(?:\s*[-–]\s*(\d+):(\d\d))?\s*/\s*(?:kt|km)""", RegexOption.IGNORE_CASE)
                    .find(text)
            ?: return Regex(
                """(?:в |at (?:a )?)(?:л[её]гком|разговорном|комфортном|спокойном|быстром|easy|conversational|comfortable|steady|fast)\s+(?:темпе|pace)""",
                RegexOption.IGNORE_CASE,
            ).find(text)?.value
        // Unlike the table version, the minutes here may have any number of digits.
        val min = parsePaceAlt(match, 1, 2)
        val max = if (match.groupValues[3].isNotEmpty()) parsePaceAlt(match, 3, 4) else min
        return targetPace(min, max, isRussian)
    }

    private fun parsePaceAlt(result: MatchResult, firstGroup: Int, secondGroup: Int): Int {
        val minutes = result.groupValues[firstGroup].toInt()
        val seconds = result.groupValues[secondGroup].toInt()
        return minutes * 60 + seconds
    }

    /** Complete spoken stage announcement. */
    fun stage(name: String, instruction: String, seconds: Int, isRussian: Boolean): String =
        announcement(name, pace(instruction, isRussian), seconds, isRussian)

    /**
     * The distance is spelled out and not rounded, so it must be within 0..99_999 or number()
     * throws.
     */
    fun announcement(
        name: String,
        pace: String?,
        seconds: Int,
        isRussian: Boolean,
        distanceMeters: Int? = null,
    ): String {
        val remaining = if (distanceMeters != null) {
            "${number(distanceMeters, isRussian)} ${if (isRussian) "метров" else "metres"}"
        } else {
            duration(seconds, isRussian)
        }
        return listOfNotNull(
            shortName(name),
            pace?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() },
            remaining,
        ).joinToString(". ") + "."
    }
}
