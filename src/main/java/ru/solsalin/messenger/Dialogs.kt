/*
 * Two Material 3 alert dialogs: one confirms and runs a caller's action, the other only shows
 * text. The confirming dialog keeps a busy flag and an error in remembered state, runs the action
 * off the main thread and applies the outcome back on the main thread.
 */
package ru.solsalin.messenger

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Диалоги: подтверждение опасного действия (с прогрессом выполнения) и
// информационное сообщение.

// Подтверждение опасного действия. action выполняется на фоновом потоке, диалог
// остаётся открытым/неактивным до результата: успех -> dismiss() и done(), ошибка -> inline.
@Composable
fun DangerDialog(title: String, text: String, button: String, action: () -> Unit,
                 dismiss: () -> Unit, done: () -> Unit = {}) {
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Outside taps and back presses do nothing while the action runs.
    val safeDismiss = remember(dismiss) { { if (!working) dismiss() } }
    val onOk = remember(action, dismiss, done) { {
        working = true
        error = null
        Lina.instance.background {
            // Any Exception becomes its message, or a fixed fallback text when the message is
            // null; a null failure means success.
            val failure: String? = try { action(); null } catch (e: Exception) { e.message ?: "ошибка" }
            Lina.instance.onMain {
                working = false
                // On success the dialog closes before done() runs; on failure it stays open with
                // its buttons enabled again.
                if (failure == null) { dismiss(); done() } else error = failure
            }
        }
        Unit
    } }

    AlertDialog(
        onDismissRequest = safeDismiss,
        confirmButton = {
            Button(onOk, enabled = !working,
                colors = ButtonDefaults.buttonColors(containerColor = LinaColors.danger)) {
                Text(button)
            }
        },
        dismissButton = { TextButton(dismiss, enabled = !working) { Text("Отмена") } },
        title = { Text(title) },
        text = { Text(if (error != null) text + "\n\n" + error else text) },
    )
}

// Информационное сообщение.
@Composable
fun InfoDialog(title: String, text: String, close: () -> Unit) {
    // A tap outside and the OK button both call close.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("OK") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}
