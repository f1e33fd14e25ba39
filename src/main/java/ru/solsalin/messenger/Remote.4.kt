package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PowerScreen(onBack: () -> Unit) {
    // Holds "restart" or "off" while the confirmation dialog is open; null means no dialog.
    var actionWord by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf("") }
    var confirmShown by remember { mutableStateOf(false) }
    val name = Remote.pc?.name ?: "компьютер"

    // Sends a power command to the PC in the background and shows its reply.
    fun run(what: String) {
        Thread {
            val text = Remote.ask("power", mapOf("what" to what)).s("text")
            // State is written on the main thread. Any reply through run, including to "cancel",
            // hides the cancel button.
            Lina.instance.onMain { result = text; confirmShown = false }
        }.start()
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RemoteHeader("Питание", "компьютер «$name»", onBack)
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Sleep runs at once; restart and off first set actionWord so the dialog asks for
            // confirmation.
            for ((key, label) in listOf("sleep" to "Сон", "restart" to "Перезагрузить", "off" to "Выключить")) {
                val color = if (key == "off") LinaColors.danger else LinaColors.text
                Text(label,
                    modifier = Modifier.fillMaxWidth().neu()
                        .clickable(onClick = remember(key) { { if (key == "sleep") { run(key) } else { actionWord = key } } })
                        .padding(18.dp),
                    color = color, fontWeight = FontWeight.SemiBold)
            }
            if (result.isNotEmpty()) {
                Text(result, modifier = Modifier.padding(top = 4.dp), color = LinaColors.textDim)
            }
            // Stays visible until a later run call replies, even if that reply is an error text.
            if (confirmShown) {
                GhostButton("Отменить",
                    remember { { run("cancel"); confirmShown = false } },
                    Modifier.fillMaxWidth())
            }
        }
    }
    // Copied to a local so the delegated state can be smart-cast to non-null.
    val action = actionWord
    if (action != null) {
        val off = action == "off"
        DangerDialog(
            if (off) "Выключить компьютер?" else "Перезагрузить компьютер?",
            "«$name» ${if (off) "выключится" else "перезагрузится"} через 30 секунд. Windows покажет на его экране предупреждение, а здесь будет кнопка «Отменить». Несохранённое в программах пропадёт.",
            if (off) "Выключить" else "Перезагрузить",
            remember(action) {
                {
                    // Only the restart and off replies set confirmShown, so "Отменить" appears
                    // only for these delayed actions.
                    val text = Remote.ask("power", mapOf("what" to action)).s("text")
                    Lina.instance.onMain { result = text; confirmShown = true }
                }
            },
            remember { { actionWord = null } },
        )
    }
}
