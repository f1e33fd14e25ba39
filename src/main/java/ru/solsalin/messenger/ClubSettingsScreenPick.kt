/*
 * Carries a titled list of labelled Long options and a callback for the chosen one.
 */
package ru.solsalin.messenger

// Выбор из списка вариантов.
data class ClubSettingsScreenPick(
    val title: String,
    val options: List<Pair<String, Long>>,
    val then: (String, Long) -> Unit,
) {
    override fun toString(): String = "Pick(title=$title, options=$options, then=$then)"
}
