/*
 * Runs history resending for a chosen term. The picker callback hands a task to app.background,
 * and that task computes a cutoff time and asks clubs.sendHistory to resend to the member.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsHistoryTermsChosen(
    private val app: Lina,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val who: String,
    private val infoState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) : (String, Long) -> Unit {
    /**
     * The term label is ignored, and only sec decides the cutoff.
     */
    override fun invoke(
        ignored: String,
        sec: Long,
    ) {
        app.background(
            historyTermsTask(
                clubs,
                cid,
                member,
                sec,
                app,
                who,
                infoState,
                errorState,
            ),
        )
    }
}

/**
 * Досылка истории участнику: за последние sec секунд, а 0 — всю переписку. Сколько сообщений ушло,
 * показывается в infoState, ошибка — в errorState.
 */
internal fun historyTermsTask(
    clubs: Clubs,
    cid: String,
    member: Clubs.Member,
    sec: Long,
    app: Lina,
    who: String,
    infoState: MutableState<String?>,
    errorState: MutableState<String?>,
): () -> Unit = {
    app.clubSettingsActResult({
        // The cutoff is in Unix seconds. With sec = 3600 and a current time of 1000000.0, since is
        // 996400.0, while sec = 0 gives 0.0, which means all history.
        val since = if (sec == 0L) 0.0 else System.currentTimeMillis() / 1000.0 - sec
        val sent = clubs.sendHistory(cid, member.pubkey, since = since)
        app.onMain { infoState.value = "$who: дослано сообщений — $sent" }
    }, errorState)
}
