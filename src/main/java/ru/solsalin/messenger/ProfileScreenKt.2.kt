package ru.solsalin.messenger

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Pairing

private fun readDevices(state: MutableState<List<Device>>) = state.value

private fun readString(state: MutableState<String>) = state.value

private fun readDevice(state: MutableState<Device?>) = state.value

private fun readGuest(state: MutableState<PairingFlow.Guest?>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun checkPairing(
    lina: Lina,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
    raw: String,
) = lina.background { runCheck(lina, raw, message, guest) }

private fun runCheck(
    lina: Lina,
    raw: String,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) {
    // Runs on the background thread. UI state is written only inside onMain. On failure the
    // exception text is shown and guest keeps its old value.
    val found = try {
        PairingFlow.check(lina, raw)
    } catch (e: Exception) {
        return lina.onMain {
            writeMessage(message, e.message)
        }
    }
    lina.onMain {
        writeGuest(guest, found)
    }
}

private fun pickAvatar(
    activity: MainActivity,
    lina: Lina,
    scope: RowScope,
    message: MutableState<String?>,
) = activity.pickImage { picked -> uploadAvatar(lina, scope, message, picked) }

private fun uploadAvatar(
    lina: Lina,
    scope: RowScope,
    message: MutableState<String?>,
    picked: Uri,
) = lina.background {
    setAvatar(scope, lina, picked, message)
}

private fun setAvatar(
    scope: RowScope,
    lina: Lina,
    picked: Uri,
    message: MutableState<String?>,
) {
    // runCatching catches any failure from the upload so the background task reports it instead of
    // throwing.
    val error = runCatching { Avatars.setOwnFromUri(picked) }.exceptionOrNull()
    // The message is written on the main thread because this function runs in the background.
    lina.onMain {
        val text = error?.message ?: "Аватарка обновлена — она появится и на других ваших устройствах"
        writeMessage(message, text)
    }
}

private fun copyLinaId(
    activity: MainActivity,
    identity: Identity,
    message: MutableState<String?>,
) {
    activity.copy(identity.linaId)
    writeMessage(message, "Lina ID скопирован")
}

private fun shareLinaId(
    activity: MainActivity,
    identity: Identity,
) = activity.share(identity.linaId)

private fun selectDevice(devices: Device, chosen: MutableState<Device?>) {
    writeDevice(chosen, devices)
}

private fun scanPairingQr(
    activity: MainActivity,
    lina: Lina,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) = activity.scanQr { checkPairing(lina, message, guest, it) }
@Composable
private fun CodeField(code: MutableState<String>) = GlassField(
    value = readString(code),
    onValueChange = remember {
        {
            // substringAfter returns the input unchanged when the prefix is missing, so a bare
            // code and a full "lina-pair:" string both work. take(12) caps the input at 12
            // characters, which is the length NextButton requires.
            writeCode(code, Pairing.clean(it.substringAfter("lina-pair:")).take(12))
        }
    },
    hint = "XXXX-XXXX-XXXX",
    modifier = Modifier.fillMaxWidth(),
    options = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
    visualTransformation = CodeDashes
)

@Composable
private fun NextButton(
    lina: Lina,
    checking: MutableState<Boolean>,
    code: MutableState<String>,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) = LinaButton(
    text = "Дальше",
    enabled = readString(code).length == 12,
    onClick = remember(lina) {
        {
            writeFlag(checking, false)
            checkPairing(lina, message, guest, readString(code))
        }
    }
)

@Composable
private fun CancelButton(checking: MutableState<Boolean>) = TextButton(onClick = remember {
    { writeFlag(checking, false) }
}, content = { Text("Отмена") })

@Composable
private fun PhraseColumn(identity: Identity) = Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(10.dp)
) {
            PhraseWords(identity.phrase)
            Text("Никому их не показывайте: кто знает слова, тот владеет аккаунтом.", color = LinaColors.warn)
        }

@Composable
private fun CloseButton(show: MutableState<Boolean>) = TextButton(onClick = remember {
    { writeFlag(show, false) }
}, content = { Text("Закрыть") })
