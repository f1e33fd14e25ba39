package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
private fun ChannelRow(
    label: String,
    admin: Boolean,
    rename: () -> Unit,
    delete: (() -> Unit)?,
    readonly: Boolean? = null,
    setReadonly: (Boolean) -> Unit = {},
) {
    var menu by remember { mutableStateOf(false) }
    // Clickable only for admins, so for everyone else the menu never opens.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = admin) { menu = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Single ellipsized line, weighted to take the remaining row width.
        Text(label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        Box {
            DropdownMenu(menu, { menu = false }) {
                // Each item closes the menu before running its action.
                DropdownMenuItem(text = { Text(lStr("act_rename_qmark")) }, onClick = { menu = false; rename() })
                // Null readonly hides this toggle. The label names the mode a tap switches to, and
                // the tap passes the negation of the current value.
                if (readonly != null) DropdownMenuItem(
                    text = { Text(if (readonly) "Писать могут все" else "Пишут только админы") },
                    onClick = { menu = false; setReadonly(!readonly) },
                )
                // Null delete leaves this item out.
                if (delete != null) DropdownMenuItem(text = { Text(lStr("act_delete_qmark")) }, onClick = { menu = false; delete() })
            }
        }
    }
}

// Reads a field as a string; empty when it is missing or not a primitive.
private fun JsonObject.optStr(k: String): String = (this[k] as? JsonPrimitive)?.content ?: ""
