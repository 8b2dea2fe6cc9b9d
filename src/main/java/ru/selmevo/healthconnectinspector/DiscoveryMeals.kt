/*
 * Holds a fixed catalogue of sixty meal entries, each built as a WorkoutMeals.Recipe from six
 * strings, and exposes them as one read-only list. The entries form six blocks of ten, one block
 * per dish style named in the sixth argument: curry, soup, pilaf, patties, gratin and stuffed.
 * Nothing here filters, ranks or changes the entries. Any selection logic lives with the callers,
 * which read the list in the order written.
 */
package ru.selmevo.healthconnectinspector

/**
 * As a Kotlin object, this is a single instance created on first access, and that creation is
 * thread-safe. The list below is therefore built once and shared by every caller. Being internal,
 * it is visible only inside this module. Adding, removing or reordering an entry changes what
 * every reader sees, including any code that relies on a position or on the list size of sixty.
 */
internal object DiscoveryMeals {

    /**
     * Each entry's first argument is an identifier made of the sixth, second and third arguments
     * joined by underscores. For example, "pilaf_salmon_rice" pairs salmon and rice in the pilaf
     * style. No two entries share that identifier, and new entries should keep both the pattern
     * and that uniqueness. The fifth argument groups the second: tofu, chickpeas, lentils, beans,
     * tempeh and edamame map to plant, eggs to egg, fish, shrimp and salmon to fish, chicken and
     * turkey to meat, and curd to dairy. Every stuffed entry uses peppers as its fourth argument.
     */
    val recipes: List<WorkoutMeals.Recipe> = listOf(
        // Curry
        WorkoutMeals.Recipe("curry_tofu_rice", "tofu", "rice", "tomato", "plant", "curry"),
        WorkoutMeals.Recipe("curry_chickpeas_quinoa", "chickpeas", "quinoa", "carrots", "plant", "curry"),
        WorkoutMeals.Recipe("curry_lentils_rice", "lentils", "rice", "broccoli", "plant", "curry"),
        WorkoutMeals.Recipe("curry_beans_couscous", "beans", "couscous", "tomato", "plant", "curry"),
        WorkoutMeals.Recipe("curry_tempeh_sweetpotato", "tempeh", "sweetpotato", "carrots", "plant", "curry"),
        WorkoutMeals.Recipe("curry_edamame_rice", "edamame", "rice", "tomato", "plant", "curry"),
        WorkoutMeals.Recipe("curry_eggs_rice", "eggs", "rice", "tomato", "egg", "curry"),
        WorkoutMeals.Recipe("curry_fish_rice", "fish", "rice", "carrots", "fish", "curry"),
        WorkoutMeals.Recipe("curry_shrimp_rice", "shrimp", "rice", "carrots", "fish", "curry"),
        WorkoutMeals.Recipe("curry_chicken_rice", "chicken", "rice", "tomato", "meat", "curry"),
        // Soups
        WorkoutMeals.Recipe("soup_lentils_pasta", "lentils", "pasta", "carrots", "plant", "soup"),
        WorkoutMeals.Recipe("soup_beans_potato", "beans", "potato", "tomato", "plant", "soup"),
        WorkoutMeals.Recipe("soup_chickpeas_noodles", "chickpeas", "noodles", "broccoli", "plant", "soup"),
        WorkoutMeals.Recipe("soup_tofu_noodles", "tofu", "noodles", "broccoli", "plant", "soup"),
        WorkoutMeals.Recipe("soup_edamame_potato", "edamame", "potato", "carrots", "plant", "soup"),
        WorkoutMeals.Recipe("soup_tempeh_noodles", "tempeh", "noodles", "tomato", "plant", "soup"),
        WorkoutMeals.Recipe("soup_eggs_noodles", "eggs", "noodles", "carrots", "egg", "soup"),
        WorkoutMeals.Recipe("soup_fish_potato", "fish", "potato", "carrots", "fish", "soup"),
        WorkoutMeals.Recipe("soup_chicken_noodles", "chicken", "noodles", "carrots", "meat", "soup"),
        WorkoutMeals.Recipe("soup_turkey_rice", "turkey", "rice", "tomato", "meat", "soup"),
        // Pilaf
        WorkoutMeals.Recipe("pilaf_lentils_rice", "lentils", "rice", "carrots", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_chickpeas_bulgur", "chickpeas", "bulgur", "carrots", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_beans_bulgur", "beans", "bulgur", "tomato", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_edamame_quinoa", "edamame", "quinoa", "broccoli", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_tofu_bulgur", "tofu", "bulgur", "carrots", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_tempeh_quinoa", "tempeh", "quinoa", "tomato", "plant", "pilaf"),
        WorkoutMeals.Recipe("pilaf_salmon_rice", "salmon", "rice", "carrots", "fish", "pilaf"),
        WorkoutMeals.Recipe("pilaf_shrimp_bulgur", "shrimp", "bulgur", "tomato", "fish", "pilaf"),
        WorkoutMeals.Recipe("pilaf_chicken_couscous", "chicken", "couscous", "carrots", "meat", "pilaf"),
        WorkoutMeals.Recipe("pilaf_turkey_quinoa", "turkey", "quinoa", "carrots", "meat", "pilaf"),
        // Patties
        WorkoutMeals.Recipe("patties_chickpeas_buckwheat", "chickpeas", "buckwheat", "tomato", "plant", "patties"),
        WorkoutMeals.Recipe("patties_lentils_couscous", "lentils", "couscous", "broccoli", "plant", "patties"),
        WorkoutMeals.Recipe("patties_beans_rice", "beans", "rice", "carrots", "plant", "patties"),
        WorkoutMeals.Recipe("patties_tofu_potato", "tofu", "potato", "tomato", "plant", "patties"),
        WorkoutMeals.Recipe("patties_tempeh_polenta", "tempeh", "polenta", "broccoli", "plant", "patties"),
        WorkoutMeals.Recipe("patties_edamame_sweetpotato", "edamame", "sweetpotato", "tomato", "plant", "patties"),
        WorkoutMeals.Recipe("patties_fish_quinoa", "fish", "quinoa", "broccoli", "fish", "patties"),
        WorkoutMeals.Recipe("patties_salmon_couscous", "salmon", "couscous", "tomato", "fish", "patties"),
        WorkoutMeals.Recipe("patties_chicken_polenta", "chicken", "polenta", "carrots", "meat", "patties"),
        WorkoutMeals.Recipe("patties_turkey_bulgur", "turkey", "bulgur", "broccoli", "meat", "patties"),
        // Gratins
        WorkoutMeals.Recipe("gratin_tofu_pasta", "tofu", "pasta", "tomato", "plant", "gratin"),
        WorkoutMeals.Recipe("gratin_lentils_polenta", "lentils", "polenta", "broccoli", "plant", "gratin"),
        WorkoutMeals.Recipe("gratin_chickpeas_pasta", "chickpeas", "pasta", "carrots", "plant", "gratin"),
        WorkoutMeals.Recipe("gratin_beans_sweetpotato", "beans", "sweetpotato", "broccoli", "plant", "gratin"),
        WorkoutMeals.Recipe("gratin_tempeh_buckwheat", "tempeh", "buckwheat", "tomato", "plant", "gratin"),
        WorkoutMeals.Recipe("gratin_curd_pasta", "curd", "pasta", "tomato", "dairy", "gratin"),
        WorkoutMeals.Recipe("gratin_curd_potato", "curd", "potato", "broccoli", "dairy", "gratin"),
        WorkoutMeals.Recipe("gratin_eggs_pasta", "eggs", "pasta", "broccoli", "egg", "gratin"),
        WorkoutMeals.Recipe("gratin_salmon_pasta", "salmon", "pasta", "broccoli", "fish", "gratin"),
        WorkoutMeals.Recipe("gratin_turkey_polenta", "turkey", "polenta", "tomato", "meat", "gratin"),
        // Stuffed
        WorkoutMeals.Recipe("stuffed_lentils_rice", "lentils", "rice", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_chickpeas_bulgur", "chickpeas", "bulgur", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_beans_quinoa", "beans", "quinoa", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_tofu_couscous", "tofu", "couscous", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_edamame_buckwheat", "edamame", "buckwheat", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_tempeh_rice", "tempeh", "rice", "peppers", "plant", "stuffed"),
        WorkoutMeals.Recipe("stuffed_curd_bulgur", "curd", "bulgur", "peppers", "dairy", "stuffed"),
        WorkoutMeals.Recipe("stuffed_eggs_rice", "eggs", "rice", "peppers", "egg", "stuffed"),
        WorkoutMeals.Recipe("stuffed_fish_quinoa", "fish", "quinoa", "peppers", "fish", "stuffed"),
        WorkoutMeals.Recipe("stuffed_turkey_rice", "turkey", "rice", "peppers", "meat", "stuffed")
    )
}
