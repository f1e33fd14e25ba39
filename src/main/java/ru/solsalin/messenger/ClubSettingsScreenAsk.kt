/*
 * Holds the title, body, button label and deferred job for a confirmation dialog.
 */
package ru.solsalin.messenger

// Необратимое подтверждаем диалогом с описанием.
data class ClubSettingsScreenAsk(
    val title: String,
    val text: String,
    val button: String,
    val job: () -> Unit,
) {
    override fun toString(): String = "Ask(title=$title, text=$text, button=$button, job=$job)"
}
