package ru.solsalin.messenger

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.solsalin.protocol.Clubs

// Formats one moderation log entry: time, moderator, action, target and,
// for mutes and bans, how long the restriction lasts.
private fun logLine(clubs: Clubs, c: Clubs.Club, e: JsonObject): String {
    // A missing key, a non-primitive value or JSON null all read as an empty string, so every
    // field below falls back to "".
    fun f(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""

    val act = f(e, "act")
    val name =
        when (act) {
            "unmute" -> {
                "снято молчание"
            }
            "ban" -> {
                "бан"
            }
            "kick" -> {
                "исключение"
            }
            "mute" -> {
                "молчание"
            }
            "unban" -> {
                "снят бан"
            }
            else -> {
                // Unknown actions are shown as their raw code.
                f(e, "act")
            }
        }

    // A missing or non-numeric end time means no duration is shown.
    var mm = f(e, "until").toDoubleOrNull()
    var left: String = ""
    if (mm != null) {
        // Only mutes and bans with a non-negative end time show a duration.
        if (!(mm >= 0.0 && f(e, "act") in setOf<String>("mute",
            "ban",
            ))) {
            mm = null
        }

        left =
            if (mm != null) {
                // Leading spaces and dashes are stripped so the duration reads cleanly after ", ".
                // A null result shows no duration.
                clubs.whenText(mm)?.trimStart(' ',
                    '—',
                    ' ')
                    ?: ""
            } else {
                ""
            }
    }

    var whenStr: String = ""
    val ts = f(e, "ts").toDoubleOrNull()
    if (ts != null) {
        // The timestamp is in seconds and is scaled to milliseconds, keeping fractions (1.5 → 1500
        // ms). It is shown in the device's default time zone.
        whenStr = SimpleDateFormat("d.MM HH:mm", Locale("ru")).format(Date((ts * 1000.0).toLong()))
    }

    // Without a timestamp, the line starts with the two separating spaces.
    return "$whenStr  ${clubs.displayName(c,
        f(e, "by"))}: $name — ${clubs.displayName(c,
        f(e, "who"))}${if (left.isNotEmpty()) ", $left" else ""}"
}

private fun setFriendPickerText(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setCreateClubText(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setCreateClubSelection(value: MutableState<Set<String>>, v: Set<String>) {
    value.value = v
}

private fun setCreateClubName(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText41(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText42(value: MutableState<String>, v: String) {
    value.value = v
}

internal fun setSettingsText6(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText9(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText15(value: MutableState<String>, v: String) {
    value.value = v
}

internal fun setSettingsPair18(value: MutableState<Pair<String, String>?>, v: Pair<String, String>?) {
    value.value = v
}

internal fun setSettingsAsk(value: MutableState<ClubSettingsScreenAsk?>, v: ClubSettingsScreenAsk?) {
    value.value = v
}

internal fun setSettingsPick(value: MutableState<ClubSettingsScreenPick?>, v: ClubSettingsScreenPick?) {
    value.value = v
}

internal fun setSettingsText30(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsSet35(value: MutableState<Set<String>>, v: Set<String>) {
    value.value = v
}
