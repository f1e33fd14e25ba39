package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.solsalin.protocol.Clubs

@Composable
private fun clubSettingsItem(
    editable: Boolean,
    activity: MainActivity,
    lina: Lina,
    clubs: Clubs,
    clubId: String,
    errorState: MutableState<String?>,
    club: Clubs.Club,
    nameState: MutableState<String>,
    item: LazyItemScope
) {
    item.run {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.clickable(enabled = editable) {
                                activity.pickImage { uri ->
                                    runClubAction(lina, errorState) { clubs.setAvatar(clubId, clubAvatar(uri)) }
                                }
                            }
                        ) { ClubAvatar(club.name, 64, club.avatar) }
                        // weight(1f) gives the column the width left beside the 64 avatar.
                        Column(Modifier.padding(start = 14.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (editable) {
                                // Every edit is cut to its first 48 characters, so pasted longer
                                // text is shortened before it reaches the state.
                                GlassField(
                                    nameState.value,
                                    { nameState.value = it.take(48) },
                                    "Название",
                                    Modifier.fillMaxWidth()
                                )
                                // The save button appears only when the trimmed input differs from
                                // the current club name and is not blank. Whitespace-only edits or
                                // re-entering the same name show nothing.
                                if (nameState.value.trim() != club.name && nameState.value.isNotBlank()) {
                                    TextButton(onClick = { runClubAction(lina, errorState) { clubs.renameClub(clubId, nameState.value) } }) {
                                        Text("Сохранить")
                                    }
                                }
                            } else {
                                Text(club.name, style = MaterialTheme.typography.titleMedium)
                            }
                            if (editable) {
                                Text(
                                    "Аватарка — нажмите на круг",
                                    color = LinaColors.textFaint,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                    // Any non-null error is shown under the row. The same state is handed to every
                    // runClubAction call here.
                    errorState.value?.let { Text(it, color = LinaColors.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}
