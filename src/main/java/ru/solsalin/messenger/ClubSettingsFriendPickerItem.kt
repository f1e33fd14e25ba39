/*
 * Draws one friend row in a lazy-list picker, with a checkbox, an avatar and the name, and holds
 * no selection state of its own.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.solsalin.protocol.Friend

@Composable
fun LazyItemScope.ClubSettingsFriendPickerItem(
    friend: Friend,
    chosen: Set<String>,
    onToggle: (Friend) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(friend) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = chosen.contains(friend.pubkey),
            onCheckedChange = { onToggle(friend) },
            colors = CheckboxDefaults.colors(checkedColor = LinaColors.accent),
        )
        Avatar(name = friendName(friend), online = friend.online, size = 32, seed = friend.pubkey)
        Text(
            text = friendName(friend),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
