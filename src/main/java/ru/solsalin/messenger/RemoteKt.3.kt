package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card with the latest dialogue lines and a field for asking a new question.
@Composable
private fun AskCard() {
    // Draft question, kept across recompositions. Inside the dialogue loop, the destructured line
    // text shadows this name.
    var text by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().neu(RoundedCornerShape(20.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // последние реплики диалога
        Remote.talk.takeLast(4).forEach { (fromUser, text) ->
            Text(
                text,
                fontSize = 14.sp,
                modifier = Modifier.align(if (fromUser) Alignment.End else Alignment.Start)
                    .clip(bubbleShape(fromUser)).background(
                        if (fromUser) LinaColors.bubbleOut else Color.White.copy(0.06f)
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        // The same flag disables the send button below.
        if (Remote.thinking) {
            Text("Лина думает…", fontSize = 13.sp, color = LinaColors.textFaint)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Takes all width left beside the 48dp button, growing up to 4 lines.
            GlassField(text, { text = it }, "Спросить Лину…", Modifier.weight(1f), singleLine = false, maxLines = 4)
            Box(
                Modifier.size(48.dp).ember(RoundedCornerShape(16.dp))
                    .clickable(enabled = text.isNotBlank() && !Remote.thinking) {
                        // Send is enabled only for non-blank input while no answer is pending, so
                        // a second question can't be sent before the reply arrives. The field is
                        // cleared only after the text is passed to say.
                        Remote.say(text); text = ""
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(LinaIcons.send, "Отправить", Modifier.size(20.dp), tint = Color.White) }
        }
    }
}
