@file:JvmName("RemoteKt")

package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RemoteHeader(title: String, sub: String, back: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // a back action replaces the status indicator, so a header shows one or the other, never
        // both.
        if (back != null) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Color.White.copy(0.06f))
                    .clickable(onClick = back),
                contentAlignment = Alignment.Center
            ) { Icon(LinaIcons.left, "Назад", Modifier.size(20.dp), tint = LinaColors.textDim) }
            Spacer(Modifier.width(10.dp))
        } else {
            // round indicator, warm gradient while the computer is online
            val on = Remote.state == "есть"
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Brush.radialGradient(
                    if (on) listOf(LinaColors.peachGlow, LinaColors.peach, LinaColors.peachDeep)
                    else listOf(Color(0xFF6F7889), Color(0xFF3A4150)))
                )
            )
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) takes the leftover width, which keeps trailing() pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(sub, color = LinaColors.textFaint, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/**
 * maps Remote.state to the header subtitle. Any state other than the three listed falls to "not
 * responding". pcName is empty when Remote.pc is null, so the quotes then enclose nothing.
 */
private fun statusLine(): String {
    val pcName = Remote.pc?.name ?: ""
    return when (Remote.state) {
        "есть" -> "Компьютер «$pcName» в сети"
        "ищу" -> "Ищу компьютер…"
        "нет_пк" -> "Компьютер не подключён"
        else -> "«$pcName» не отвечает"
    }
}
