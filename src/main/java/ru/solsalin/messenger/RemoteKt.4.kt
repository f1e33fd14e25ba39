package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Tile(icon: ImageVector, title: String, sub: String, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Padding comes after clickable, so the padded area also takes taps. A disabled tile ignores
    // taps and only dims the icon and title.
    Column(
        modifier.heightIn(min = 112.dp).neu(RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // No content description, because the title text next to the icon carries the meaning.
        Icon(icon, null, Modifier.size(24.dp), tint = if (enabled) LinaColors.peach else LinaColors.textFaint)
        Text(title, color = if (enabled) LinaColors.text else LinaColors.textDim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(sub, color = LinaColors.textFaint, fontSize = 12.sp, lineHeight = 15.sp)
    }
}

@Composable
private fun VolumeRow(start: Int) {
    // Keyed on start, so a new start value discards any local drag position. The Slider uses its
    // default 0..1 range, so start 35 becomes 0.35.
    val vol = remember(start) { mutableFloatStateOf(start / 100f) }
    Row(
        Modifier.fillMaxWidth().neu(RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LinaIcons.volume, null, Modifier.size(20.dp), tint = LinaColors.textDim)
        Text("Громкость", Modifier.padding(start = 10.dp).width(84.dp), fontSize = 14.sp)
        // toInt truncates rather than rounds: a final position of 0.357 sends 35.
        Slider(
            value = vol.floatValue, onValueChange = { vol.floatValue = it },
            onValueChangeFinished = {
                // Громкость отправляется только по окончании перетаскивания.
                val pct = (vol.floatValue * 100).toInt()
                Lina.getInstance().background { Remote.ask("volume", mapOf("percent" to pct)) }
            },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = LinaColors.peach,
                inactiveTrackColor = Color.White.copy(alpha = .10f),
            ),
        )
        // Uses the same truncation as the value sent, so the label always shows the percent that
        // will be sent.
        Text("${(vol.floatValue * 100).toInt()}%", Modifier.width(40.dp), color = LinaColors.textDim, fontSize = 13.sp, textAlign = TextAlign.End)
    }
}
