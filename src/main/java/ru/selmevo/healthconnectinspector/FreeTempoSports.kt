/*
 * Holds a fixed catalogue of sports for free workouts and looks one up by its type key.
 * FreeTempoWorkoutStore accepts a type only if find returns a Sport for it, and that Sport also
 * supplies the Russian title. Lookup scans the list in order, so the first entry with an equal key
 * wins.
 */
package ru.selmevo.healthconnectinspector

/** Sports selectable for a free workout, with Russian and English names and a speed limit in km/h. */
object FreeTempoSports {
    /**
     * type is the exact key that is stored and matched by find. limitKmh is the upper speed bound
     * for the sport, for example 30.0 for running and 120.0 for alpine skiing.
     */
    data class Sport(
        val type: String,
        val ru: String,
        val en: String,
        val limitKmh: Double,
    )

    /**
     * Keys must stay unique, because find stops at the first match and a later entry with the same
     * type would never be returned. If a key is renamed, stored free workouts that use the old key
     * fail to resolve, and restore then gives null.
     */
    val all = listOf(
        Sport("running", "Бег", "Running", 30.0),
        Sport("walking", "Ходьба", "Walking", 30.0),
        Sport("track running", "Бег на стадионе", "Track running", 30.0),
        Sport("trail running", "Трейлраннинг", "Trail running", 30.0),
        Sport("ultra running", "Ультрамарафон", "Ultra running", 30.0),
        Sport("hiking", "Пеший туризм", "Hiking", 30.0),
        Sport("cycling", "Велосипед", "Cycling", 100.0),
        Sport("mountain biking", "Горный велосипед", "Mountain biking", 100.0),
        Sport("gravel cycling", "Гравийный велосипед", "Gravel cycling", 100.0),
        Sport("emtb", "Электровелосипед", "E-MTB", 100.0),
        Sport("cyclocross", "Циклокросс", "Cyclocross", 100.0),
        Sport("bike commute", "Велопоездка", "Bike commute", 100.0),
        Sport("bike touring", "Велотуризм", "Bike touring", 100.0),
        Sport("cross country classic skiing", "Лыжи — классический ход", "Classic skiing", 50.0),
        Sport("cross country skate skiing", "Лыжи — коньковый ход", "Skate skiing", 50.0),
        Sport("alpine skiing", "Горные лыжи", "Alpine skiing", 120.0),
        Sport("snowboarding", "Сноуборд", "Snowboarding", 100.0),
        Sport("backcountry skiing", "Ски-тур", "Ski touring", 100.0),
        Sport("backcountry snowboard", "Сплитборд", "Splitboarding", 100.0),
        Sport("snowshoeing", "Снегоступы", "Snowshoeing", 30.0),
        Sport("ice skating", "Коньки", "Ice skating", 60.0),
        Sport("inline skating", "Ролики", "Inline skating", 60.0),
        Sport("open water swimming", "Плавание в открытой воде", "Open-water swimming", 15.0),
        Sport("rowing", "Гребля", "Rowing", 40.0),
        Sport("kayaking", "Каяк / каноэ", "Kayaking / canoeing", 40.0),
        Sport("sup", "Сапбординг", "SUP", 30.0),
        Sport("surfing", "Сёрфинг", "Surfing", 70.0),
        Sport("wakeboarding", "Вейкбординг", "Wakeboarding", 70.0),
        Sport("sailing", "Парусный спорт", "Sailing", 100.0),
        Sport("sailing race", "Регата", "Sailing race", 100.0),
        Sport("windsurfing", "Виндсёрфинг", "Windsurfing", 100.0),
        Sport("kitesurfing", "Кайтсёрфинг", "Kitesurfing", 100.0),
        Sport("swimrun", "Свимран", "Swimrun", 30.0),
        Sport("triathlon", "Триатлон", "Triathlon", 100.0),
        Sport("obstacle racing", "Бег с препятствиями", "Obstacle racing", 30.0),
        Sport("expedition", "Экспедиция", "Expedition", 30.0),
        Sport("navigation", "Навигация", "Navigation", 30.0),
        Sport("tracking", "Отслеживание маршрута", "Route tracking", 30.0),
        Sport("handcycling", "Ручной велосипед", "Handcycling", 100.0),
        Sport("wheelchair activity", "Кресло-коляска", "Wheelchair activity", 60.0),
        Sport("snorkeling", "Сноркелинг", "Snorkeling", 15.0),
    )

    /**
     * Matching is exact and case-sensitive, so "Running" returns null, as does any unknown or
     * empty type.
     */
    fun find(type: String) = all.firstOrNull { it.type == type }
}
