@file:JvmName("RemoteKt")

package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// список компьютеров: выбор компьютера закрывает список
@Composable
private fun PcList(showPcs: MutableState<Boolean>) {
    Column {
        for (pc in Remote.pcs) {
            // online computers show just the name; offline ones get the " · не в сети" suffix
            Text(
                pc.name + (if (pc.online) "" else " · не в сети"),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // the pick is handed to Remote before the list closes, so one tap both
                        // chooses the computer and hides the list
                        Remote.choose(pc)
                        showPcs.value = false
                    }
                    .padding(12.dp)
            )
        }
    }
}

@Composable
private fun Offline(title: String, text: String, retry: Boolean = false) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp).neu(RoundedCornerShape(22.dp)).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(LinaIcons.Monitor, null, Modifier.size(44.dp), tint = LinaColors.TextFaint)
        Text(
            title, Modifier.padding(top = 12.dp), fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
        )
        Text(
            text, Modifier.padding(top = 8.dp), color = LinaColors.TextDim, fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // retry defaults to false, so the check-again button appears only when a caller asks for
        // it
        if (retry) {
            GhostButton(
                "Проверить снова",
                { Lina.instance.background { Remote.refresh() } },
                Modifier.padding(top = 14.dp)
            )
        }
    }
}
