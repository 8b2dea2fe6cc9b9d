/*
 * Turns free-form activity labels in English and Russian into one of a fixed set of sport kinds.
 * Every alias and every incoming label goes through the same normalize step, so case, punctuation,
 * camelCase joins and ё versus е do not affect matching. Lookup runs in two stages. First, exact
 * compares the whole label, with all spaces removed, against the alias table. If that fails, kind
 * scans for the longest alias that appears as whole words inside the label. compactAliases and
 * phrases are built from aliases during initialization, so they must stay declared after it;
 * bestType and isSpatial build on kind.
 */
package ru.selmevo.healthconnectinspector

import java.util.Locale

object SportTypeCatalog {
    /**
     * ALL and OTHER are not sports. kind() returns ALL only through an exact alias such as "all
     * sports", because phrases leaves it out. OTHER is both an alias target and the result kind()
     * gives when nothing matches.
     */
    enum class Kind {
        ALL,
        OTHER,
        RUN,
        WALK,
        STAIRS,
        TRACK_RUN,
        TREADMILL,
        TRAIL_RUN,
        ULTRA_RUN,
        VIRTUAL_RUN,
        HIKE,
        EXPEDITION,
        NAVIGATION,
        TRACKING,
        OBSTACLE,
        TRIATHLON,
        CYCLING,
        MTB,
        GRAVEL,
        EMTB,
        CYCLOCROSS,
        INDOOR_BIKE,
        BIKE_COMMUTE,
        BIKE_TOUR,
        MOTOCROSS,
        POOL_SWIM,
        OPEN_SWIM,
        SCUBA,
        APNEA,
        SUP,
        KAYAK,
        ROW,
        INDOOR_ROW,
        WAKEBOARD,
        SURF,
        SAIL,
        SAIL_RACE,
        BOAT,
        SWIMRUN,
        SKI,
        XC_CLASSIC,
        XC_SKATE,
        SNOWBOARD,
        BACKCOUNTRY_SKI,
        BACKCOUNTRY_SNOWBOARD,
        SNOWSHOE,
        ICE_SKATE,
        ROLLER,
        STRENGTH,
        YOGA,
        PILATES,
        BREATHWORK,
        CARDIO,
        ELLIPTICAL,
        HIIT,
        STAIR_STEPPER,
        GOLF,
        FISH,
        HORSEBACK,
        JUMPMASTER,
        BOULDERING,
        INDOOR_CLIMB,
        CLIMB,
        RACKET,
        PADEL,
        PICKLEBALL,
        TENNIS,
        BADMINTON,
        WINDSURF,
        KITESURF,
        SPEARFISH,
        PUSHUP,
        BALL,
        BASKETBALL,
        VOLLEYBALL,
        BOXING,
        DANCE,
        HANDCYCLE,
        WHEELCHAIR,
        SNORKEL,
    }

    /**
     * Keys are stored already normalized, so every lookup must normalize its input the same way.
     * If two lists normalized to the same key, the later put would replace the earlier one, as
     * with any map put. Iteration follows insertion order, and phrases relies on that order to
     * break ties between aliases of equal length. Spellings with ё collapse to the same key as
     * their е form.
     */
    internal val aliases: Map<String, Kind> = buildMap {
        // This local overload takes a list. The inner put call, given a String and a Kind,
        // resolves to the map's own put rather than to this helper.
        fun put(texts: List<String>, kind: Kind) {
            texts.forEach { put(normalize(it), kind) }
        }

        put(listOf("all", "all sports", "все виды спорта", "все"), Kind.ALL)
        put(listOf("other", "unknown", "workout", "другое", "тренировка"), Kind.OTHER)

        put(listOf("run", "running", "бег", "street running", "interval", "intervals", "интервалы", "интервальный бег", "беговые интервалы", "tempo"), Kind.RUN)
        put(listOf("walk", "walking", "ходьба"), Kind.WALK)
        put(listOf("floor climbing", "stair climbing", "stairs", "проход этажей", "прохождение этажей", "подъем по лестнице", "подъём по лестнице"), Kind.STAIRS)
        put(listOf("track run", "track running", "indoor track", "indoor running", "бег на стадионе"), Kind.TRACK_RUN)
        put(listOf("treadmill", "treadmill running", "беговая дорожка", "беговой тренажер"), Kind.TREADMILL)
        put(listOf("trail run", "trail running", "трейл", "трейлраннинг"), Kind.TRAIL_RUN)
        put(listOf("ultra run", "ultra running", "ультрамарафон"), Kind.ULTRA_RUN)
        put(listOf("virtual run", "virtual running", "виртуальный бег"), Kind.VIRTUAL_RUN)
        put(listOf("hike", "hiking", "поход", "пеший туризм", "хайкинг"), Kind.HIKE)
        put(listOf("expedition", "экспедиция", "mountaineering"), Kind.EXPEDITION)
        put(listOf("navigate", "navigation", "навигация"), Kind.NAVIGATION)
        put(listOf("track me", "tracking", "отслеживание"), Kind.TRACKING)
        put(listOf("obstacle racing", "obstacle run", "полоса препятствий", "бег с препятствиями"), Kind.OBSTACLE)
        put(listOf("triathlon", "триатлон", "multisport"), Kind.TRIATHLON)

        put(listOf("cycling", "ride", "bike", "biking", "road bike", "road biking", "велосипед", "велоспорт", "велотренировка"), Kind.CYCLING)
        put(listOf("mountain bike", "mountain biking", "mountain bike ride", "mtb", "горный велосипед"), Kind.MTB)
        put(listOf("gravel bike", "gravel cycling", "gravel ride", "гравийный велосипед"), Kind.GRAVEL)
        put(listOf("emtb", "e mtb", "e mountain bike", "e mountain bike ride", "e bike ride", "ebike ride", "ebiking", "электровелосипед"), Kind.EMTB)
        put(listOf("cyclocross", "cyclecross", "циклокросс"), Kind.CYCLOCROSS)
        put(listOf("bike indoor", "indoor cycling", "indoor bike", "virtual ride", "spinning", "велостанок", "велотренажер", "велотренажёр"), Kind.INDOOR_BIKE)
        put(listOf("bike commute", "bike commuting", "commuting", "велопоездка"), Kind.BIKE_COMMUTE)
        put(listOf("bike tour", "bike touring", "велотуризм"), Kind.BIKE_TOUR)
        put(listOf("motocross", "motorcycling", "мотоцикл", "мотокросс"), Kind.MOTOCROSS)

        put(listOf("pool swim", "pool swimming", "lap swimming", "плавание в бассейне", "бассейн"), Kind.POOL_SWIM)
        put(listOf("open water", "open water swimming", "open water swim", "swim", "swimming", "открытая вода", "плавание"), Kind.OPEN_SWIM)
        put(listOf("scuba", "scuba diving", "scuba dive", "diving", "dive", "дайвинг", "погружение с аквалангом", "подводное плавание"), Kind.SCUBA)
        put(listOf("apnea", "apnoea", "free diving", "freediving", "free dive", "фридайвинг", "апноэ", "apnea diving"), Kind.APNEA)
        put(listOf("stand up paddleboarding", "stand up paddling", "standuppaddling", "paddleboarding", "paddleboard", "sup", "паддлбординг", "сап", "сапбординг"), Kind.SUP)
        put(listOf("kayak", "kayaking", "canoe", "canoeing", "каяк", "каякинг", "каноэ"), Kind.KAYAK)
        put(listOf("row", "rowing", "гребля", "академическая гребля"), Kind.ROW)
        put(listOf("row indoor", "indoor rowing", "rowing machine", "гребной тренажер", "гребной тренажёр"), Kind.INDOOR_ROW)
        put(listOf("wakeboard", "wakeboarding", "вейкбординг"), Kind.WAKEBOARD)
        put(listOf("surf", "surfing", "серфинг", "сёрфинг"), Kind.SURF)
        put(listOf("sail", "sailing", "парусный спорт"), Kind.SAIL)
        put(listOf("sail race", "sailing race", "регата"), Kind.SAIL_RACE)
        put(listOf("boat", "boating", "power boating", "катер", "лодка", "моторная лодка"), Kind.BOAT)
        put(listOf("swimrun", "swim run", "свимран"), Kind.SWIMRUN)

        put(listOf("ski", "skiing", "alpine ski", "alpine skiing", "горные лыжи"), Kind.SKI)
        put(listOf("cross country skiing", "cross country classic skiing", "nordic ski", "nordic skiing", "лыжные гонки классическим ходом", "классические лыжи", "лыжи"), Kind.XC_CLASSIC)
        put(listOf("skate skiing", "cross country skate skiing", "лыжные гонки коньковым ходом", "коньковые лыжи"), Kind.XC_SKATE)
        put(listOf("snowboard", "snowboarding", "сноуборд"), Kind.SNOWBOARD)
        put(listOf("backcountry ski", "backcountry skiing", "ski touring", "skitour", "ски тур"), Kind.BACKCOUNTRY_SKI)
        put(listOf("backcountry snowboard", "backcountry snowboarding", "splitboard", "splitboarding"), Kind.BACKCOUNTRY_SNOWBOARD)
        put(listOf("snowshoe", "snowshoeing", "снегоступы"), Kind.SNOWSHOE)
        put(listOf("ice skate", "ice skating", "коньки", "катание на коньках"), Kind.ICE_SKATE)
        put(listOf("roller", "inline skating", "roller skating", "ролики", "роликовые коньки"), Kind.ROLLER)

        put(listOf("strength", "strength training", "weight training", "weightlifting", "силовая тренировка", "силовая"), Kind.STRENGTH)
        put(listOf("yoga", "йога"), Kind.YOGA)
        put(listOf("pilates", "пилатес"), Kind.PILATES)
        put(listOf("breathwork", "breathing", "дыхательная практика", "дыхание"), Kind.BREATHWORK)
        put(listOf("cardio", "кардио", "кардиотренировка", "fitness", "фитнес"), Kind.CARDIO)
        put(listOf("elliptical", "elliptical trainer", "эллипс", "эллиптический тренажер"), Kind.ELLIPTICAL)
        put(listOf("hiit", "high intensity interval training", "jump rope", "скакалка"), Kind.HIIT)
        put(listOf("stair stepper", "stair stepper machine", "stairmaster", "степпер"), Kind.STAIR_STEPPER)
        put(listOf("golf", "гольф"), Kind.GOLF)
        put(listOf("fish", "fishing", "рыбалка"), Kind.FISH)
        put(listOf("horseback", "horseback riding", "horse riding", "верховая езда"), Kind.HORSEBACK)
        put(listOf("jumpmaster", "skydiving", "parachuting", "парашют"), Kind.JUMPMASTER)
        put(listOf("bouldering", "боулдеринг"), Kind.BOULDERING)
        put(listOf("climb indoor", "indoor climbing", "скалодром"), Kind.INDOOR_CLIMB)
        put(listOf("climb", "climbing", "rock climbing", "скалолазание"), Kind.CLIMB)

        put(listOf("racket", "racket sport", "ракеточный спорт", "squash"), Kind.RACKET)
        put(listOf("padel", "падел"), Kind.PADEL)
        put(listOf("pickleball", "пиклбол"), Kind.PICKLEBALL)
        put(listOf("tennis", "теннис"), Kind.TENNIS)
        put(listOf("badminton", "бадминтон"), Kind.BADMINTON)
        put(listOf("windsurf", "windsurfing", "wind surfing", "виндсерфинг", "виндсёрфинг"), Kind.WINDSURF)
        put(listOf("kitesurf", "kitesurfing", "kite surfing", "кайтсерфинг", "кайтсёрфинг"), Kind.KITESURF)
        put(listOf("spearfishing", "spear fishing", "подводная охота"), Kind.SPEARFISH)
        put(listOf("push up", "push ups", "pushup", "pushups", "отжимания"), Kind.PUSHUP)
        put(listOf("football", "soccer", "футбол"), Kind.BALL)
        put(listOf("basketball", "баскетбол"), Kind.BASKETBALL)
        put(listOf("volleyball", "волейбол"), Kind.VOLLEYBALL)
        put(listOf("boxing", "martial arts", "бокс", "единоборства"), Kind.BOXING)
        put(listOf("dance", "dancing", "танцы"), Kind.DANCE)
        put(listOf("handcycle", "handcycling", "ручной велосипед"), Kind.HANDCYCLE)
        put(listOf("wheelchair", "wheelchair activity", "кресло коляска"), Kind.WHEELCHAIR)
        put(listOf("snorkeling", "snorkelling", "сноркелинг", "снорклинг"), Kind.SNORKEL)
    }

    /**
     * This is the same table keyed with spaces removed, so "trail run", "trailrun" and "TrailRun"
     * all meet at "trailrun". When aliases with different spacing collapse to one key, associate
     * keeps the last one; pairs like "pushup" and "push up" already share a kind.
     */
    private val compactAliases = aliases.entries.associate { (label, kind) -> label.replace(" ", "") to kind }

    // Longest phrases first, so the most specific match wins in kind().
    private val phrases = aliases.entries
        .filter { it.value != Kind.ALL && it.value != Kind.OTHER }
        .sortedByDescending { it.key.length }

    /**
     * Matches the whole label only. "Treadmill_Running" normalizes to "treadmill running", becomes
     * "treadmillrunning" and maps to TREADMILL, while "Morning run" becomes "morningrun" and
     * returns null. This is the only lookup stage that can yield ALL.
     */
    fun exact(raw: String): Kind? = compactAliases[normalize(raw).replace(" ", "")]

    /**
     * Always returns a kind, never null. An exact hit wins outright; otherwise the longest
     * whole-word alias found in the label decides, and OTHER is the fallback.
     */
    fun kind(raw: String): Kind {
        exact(raw)?.let { return it }
        val normalized = normalize(raw)
        // Padding with spaces lets the word-boundary test below match aliases at the very start or
        // end of the label. It also stops "row" from matching inside "arrow" and "run" inside
        // "rerun".
        val haystack = " $normalized "
        // Because phrases is sorted longest first, "Morning trail run" tests " trail run " before
        // " run " and returns TRAIL_RUN. For "Walk then bike", "walk" and "bike" have equal
        // length, and the stable sort keeps insertion order, so WALK wins over CYCLING.
        return phrases.firstOrNull { haystack.contains(" ${it.key} ") }?.value ?: Kind.OTHER
    }

    /**
     * Returns true only for kinds listed in this fixed set. ALL, OTHER, TREADMILL, INDOOR_BIKE,
     * POOL_SWIM, STRENGTH, YOGA and every other unlisted kind return false. The set is built anew
     * on each call.
     */
    fun isSpatial(kind: Kind): Boolean = kind in setOf(
        Kind.RUN,
        Kind.WALK,
        Kind.TRACK_RUN,
        Kind.TRAIL_RUN,
        Kind.ULTRA_RUN,
        Kind.HIKE,
        Kind.EXPEDITION,
        Kind.NAVIGATION,
        Kind.TRACKING,
        Kind.OBSTACLE,
        Kind.TRIATHLON,
        Kind.CYCLING,
        Kind.MTB,
        Kind.GRAVEL,
        Kind.EMTB,
        Kind.CYCLOCROSS,
        Kind.BIKE_COMMUTE,
        Kind.BIKE_TOUR,
        Kind.OPEN_SWIM,
        Kind.SUP,
        Kind.KAYAK,
        Kind.ROW,
        Kind.WAKEBOARD,
        Kind.SURF,
        Kind.SAIL,
        Kind.SAIL_RACE,
        Kind.SWIMRUN,
        Kind.SKI,
        Kind.XC_CLASSIC,
        Kind.XC_SKATE,
        Kind.SNOWBOARD,
        Kind.BACKCOUNTRY_SKI,
        Kind.BACKCOUNTRY_SNOWBOARD,
        Kind.SNOWSHOE,
        Kind.ICE_SKATE,
        Kind.ROLLER,
        Kind.WINDSURF,
        Kind.KITESURF,
        Kind.HANDCYCLE,
        Kind.WHEELCHAIR,
        Kind.SNORKEL,
    )

    /**
     * Returns the original label text, not a Kind. It prefers the first candidate that kind() maps
     * to a specific sport, so ["Workout", "Running"] yields "Running". If none qualifies, it takes
     * the first non-blank candidate even when that maps to OTHER or ALL, so ["", "all"] yields
     * "all". An empty or all-blank list yields an empty string.
     */
    fun bestType(candidates: List<String>): String {
        return candidates.firstOrNull { kind(it) != Kind.OTHER && kind(it) != Kind.ALL } ?: candidates.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    /**
     * The steps run in this order for a reason. The camelCase split must come before lowercasing,
     * so "MountainBike" becomes "mountain bike"; the split only sees ASCII letters, so Cyrillic
     * camelCase stays joined. ё is folded after lowercasing, so Ё is covered too. Each run of
     * characters that are neither letters nor digits becomes one space, so "E-MTB" turns into "e
     * mtb".
     */
    private fun normalize(value: String): String {
        return value
            .replace(Regex("([a-z])([A-Z])"), "$1 $2")
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }
}
