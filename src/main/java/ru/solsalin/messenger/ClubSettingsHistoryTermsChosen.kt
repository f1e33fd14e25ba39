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
     * The term label is ignored here; only the seconds count reaches historyTermsTask, and no
     * confirm dialog comes in between.
     */
    override fun invoke(
        ignored: String,
        sec: Long,
    ) {
        // The history task is handed to app.background instead of running on the calling thread.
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
