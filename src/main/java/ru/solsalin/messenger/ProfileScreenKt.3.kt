package ru.solsalin.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import ru.solsalin.protocol.Relay

// Directory publish and unpublish actions and their state helpers.
private fun nicknameOf(state: MutableState<String>): String = state.value

private fun statusOf(state: MutableState<String>): String = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun hintOf(state: MutableState<String>): String = state.value

// Опубликовать в справочник: отправить карточку на реле.

private fun publishClick(
    lina: Lina,
    busy: MutableState<Boolean>,
    scope: RowScope,
    directoryRelay: Relay,
    nick: MutableState<String>,
    searchResult: MutableState<String>,
    status: MutableState<String>,
) {
    setBusy(busy, true)
    lina.background {
        val db = lina.db
        // A missing or non-numeric stored version counts as 0, so the first publish sends version
        // 1.
        val current = db?.setting("profile_version")?.toIntOrNull() ?: 0
        val version = current + 1
        val reply =
            runCatching {
                directoryRelay.publishCard(
                    nicknameOf(nick),
                    db?.setting("display_name") ?: "",
                    "",
                    version,
                )
            }
        lina.onMain {
            setBusy(busy, false)
            val sent = reply.getOrNull()
            // Success needs both a call that did not throw and a reply marked ok.
            if (reply.isSuccess && sent != null && sent.ok) {
                // The version is saved only after the relay accepts the card, so a failed publish
                // sends the same number again next time.
                db?.setSetting("profile_version", version.toString())
                db?.setSetting("nickname", nicknameOf(nick))
                setResultName(searchResult, nicknameOf(nick))
                setStatusMessage(status, "Готово: вас найдут по @${nicknameOf(nick)}")
            } else {
                // The relay's own error comes first, then the exception message, then the generic
                // text.
                val why = sent?.error ?: reply.exceptionOrNull()?.message ?: "не вышло"
                setStatusMessage(status, why)
            }
        }
    }
}

private fun unpublishClick(
    lina: Lina,
    busy: MutableState<Boolean>,
    scope: RowScope,
    directoryRelay: Relay,
    searchResult: MutableState<String>,
    status: MutableState<String>,
) {
    setBusy(busy, true)
    lina.background {
        val reply = runCatching { directoryRelay.unpublishCard().ok }
        // A thrown call counts as a failure.
        val ok = reply.getOrDefault(false)
        lina.onMain {
            setBusy(busy, false)
            val message =
                if (ok) {
                    // The shown search result is cleared only after a confirmed unpublish.
                    setResultName(searchResult, "")
                    "Вас больше нет в справочнике"
                } else {
                    "не вышло"
                }
            setStatusMessage(status, message)
        }
    }
}
