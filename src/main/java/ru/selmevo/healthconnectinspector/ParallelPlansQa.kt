/*
 * Supplies three fixed TrainingPlanChoice entries. The getter calls listOf on every read, so each
 * caller receives a new list.
 */
package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.TrainingPlanChoice

internal object ParallelPlansQa {
    /**
     * The entries differ in their last two arguments: 24 with null, 24 with "calendar", and 0 with
     * "sequential", the last also having a null second date.
     */
    val plans: List<TrainingPlanChoice>
        get() = listOf(
            TrainingPlanChoice(900_001, "Подготовка к полумарафону", "tempo", "Темповой план: лёгкие пробежки и интервалы.", "Полумарафон", "2026-10-07", "2026-12-07", 24, null),
            TrainingPlanChoice(900_002, "Крепкие плечи", "strength", "Укрепление плечевого пояса.", "Сила плеч", "2026-10-07", "2026-12-02", 24, "calendar"),
            TrainingPlanChoice(900_003, "Сильные ноги и устойчивый корпус", "strength", "Занятия по порядку без расписания.", "Сила ног и корпуса", "2026-10-07", null, 0, "sequential"),
        )
}
