/*
 * Compose screens for getting onto an account on this phone: a start menu that switches between
 * creating a new key, restoring one from the 12-word phrase and pairing with a computer, plus a
 * gate shown while the phone waits for approval from the account's other devices. WelcomeScreen
 * holds a single Step state, and each sub-screen gets a back lambda that only resets it to Start.
 * Account work goes through Lina.instance: createAccount, background, onMain, relay requests on
 * messenger and nudge. Pairing runs one background loop that passes its results to Compose state
 * through onMain, and reads two AtomicReferences that the UI writes.
 */
package ru.solsalin.messenger

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.solsalin.protocol.Mnemonic
import ru.solsalin.protocol.Pairing

/**
 * Private, so only code in this file can use these values.
 */
private enum class Step { Start, Create, Words, Pair }

@Composable
fun WelcomeScreen(activity: MainActivity) {
    // Kept with remember, so the chosen step lasts only while WelcomeScreen stays in composition,
    // and a fresh composition starts again at Start.
    var state by remember { mutableStateOf(Step.Start) }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Lina", style = MaterialTheme.typography.headlineLarge, color = LinaColors.peachGlow)
        // Each sub-screen emits its children straight into this Column, so the 14.dp spacing
        // applies between their own texts and buttons as well.
        when (state) {
            Step.Start -> {
                Text(
                    "Переписка, которую не читает никто, кроме вас и собеседника. " +
                        "Ни номера телефона, ни почты не нужно.",
                    color = LinaColors.textDim,
                )
                Spacer(Modifier.height(8.dp))
                LinaButton(
                    "Подключиться к своему компьютеру",
                    { state = Step.Pair },
                    Modifier.fillMaxWidth(),
                )
                GhostButton("Создать аккаунт", { state = Step.Create }, Modifier.fillMaxWidth())
                GhostButton("Войти по 12 словам", { state = Step.Words }, Modifier.fillMaxWidth())
            }
            // Leaving a branch drops its remembered state, so after going back the sub-screen
            // opens empty again, for example with a blank name or phrase.
            Step.Create -> CreateAccount(back = { state = Step.Start })
            Step.Words -> RestoreByWords(back = { state = Step.Start })
            Step.Pair -> PairAsNewDevice(activity, back = { state = Step.Start })
        }
    }
}

/**
 * New account: 16 random bytes become the 12-word recovery phrase, which is shown once before
 * the account is created.
 */
@Composable
private fun CreateAccount(back: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Null means the name form is shown. Once set, the screen switches to the phrase view, which
    // has no back button.
    var entropy by remember { mutableStateOf<ByteArray?>(null) }

    // Read into a local val so the smart cast to a non-null ByteArray works; a delegated var
    // cannot be smart-cast.
    val shown = entropy
    if (shown == null) {
        Text(
            "Аккаунт — это ключ на вашем телефоне, а не запись на сервере.",
            color = LinaColors.textDim,
        )
        // Each change is cut to its first 48 characters, so pasting a longer text keeps only that
        // prefix.
        GlassField(
            name,
            { name = it.take(48) },
            "Как вас зовут",
            Modifier.fillMaxWidth(),
        )
        // Enabled only for a non-blank name. A name of only spaces keeps it disabled.
        LinaButton(
            "Создать",
            { entropy = Lina.instance.na.random(16) },
            Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
        )
        TextButton(onClick = back) { Text("Назад", color = LinaColors.textDim) }
    } else {
        Text("12 слов — запасной ключ", style = MaterialTheme.typography.titleMedium)
        Text(
            "Запишите эти 12 слов на бумагу. Это единственный способ вернуть " +
                "аккаунт, если потеряете доступ.",
        )
        // The phrase is recomputed from the same bytes on every recomposition, so the words stay
        // the same for as long as entropy is held.
        PhraseWords(Mnemonic.toPhrase(shown))
        Text(
            "Слова показываются один раз. Никому их не показывайте: кто знает " +
                "слова, тот владеет аккаунтом.",
            color = LinaColors.warn,
        )
        // The name is trimmed, so "  Anna " is stored as "Anna". createAccount gets exactly the
        // bytes whose words were shown above.
        LinaButton(
            "Я записал — продолжить",
            { Lina.instance.createAccount(name.trim(), shown) },
            Modifier.fillMaxWidth(),
        )
    }
}

/** Restore: the 12 words are turned back into the key the account was created from. */
@Composable
private fun RestoreByWords(back: () -> Unit) {
    var phrase by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text(
        "Двенадцать слов, записанных при создании аккаунта.",
        color = LinaColors.textDim,
    )
    // Every edit clears the previous error, so a failure message stays visible only until the
    // phrase is changed.
    GlassField(
        phrase, { phrase = it; error = null },
        "слово слово слово …", Modifier.fillMaxWidth(), false, 3,
    )
    error?.let { Text(it, color = LinaColors.danger) }
    LinaButton(
        "Войти",
        {
            try {
                // If toEntropy throws, createAccount is skipped and no device request is queued;
                // the exception's message becomes the error text.
                Lina.instance.createAccount("", Mnemonic.toEntropy(phrase))
                // Новое устройство сразу просит вход: прежние устройства аккаунта увидят «Впустить?».
                val lina = Lina.instance
                // messenger and relay are null-safe calls, so if either is null the request is
                // skipped, but nudge still runs.
                lina.background {
                    lina.messenger?.relay?.request("POST", "/devices/request", buildJsonObject {
                        // Build.MODEL is a Java platform string, so the elvis gives "Phone" if it
                        // is null.
                        put("name", JsonPrimitive(Build.MODEL ?: "Phone")); put("kind", JsonPrimitive("phone"))
                    })
                    lina.nudge()
                }
            } catch (e: Exception) {
                error = e.message
            }
        },
        Modifier.fillMaxWidth(),
        enabled = phrase.isNotBlank(),
    )
    TextButton(onClick = back) { Text("Назад", color = LinaColors.textDim) }
}

/**
 * Linking this phone to an account open on a computer: either the code shown here is entered
 * there, or the QR from the computer's screen is scanned here.
 */
@Composable
private fun PairAsNewDevice(activity: MainActivity, back: () -> Unit) {
    val lina = Lina.instance
    // Compose state below is written from the background loop only through lina.onMain. The loop
    // itself reads only handoff, scanned and running.
    var waiting by remember { mutableStateOf<PairingFlow.Waiting?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("Готовлю код…") }
    var qrImage by remember { mutableStateOf<Bitmap?>(null) }

    // Background work: first this phone's code and its QR, then a scanned code if one comes,
    // then polling until the computer answers. It stops once the screen is left.
    val handoff = remember { AtomicReference<PairingFlow.Waiting?>(null) }
    // Works as a one-slot mailbox: the scan callback puts a cleaned code here and the loop takes
    // it with getAndSet(null), so each code is used once. A second scan before pickup overwrites
    // the first.
    val scanned = remember { AtomicReference<String?>(null) }
    DisposableEffect(Unit) {
        // Captured by both the loop and onDispose. The loop checks it only at the top of each
        // pass, so a poll or sleep already under way finishes first.
        var running = true
        lina.background {
            try {
                // The loop below starts only after this try has finished, successfully or not.
                val flow = PairingFlow.begin(lina)
                // The QR holds "lina-pair:" followed by the code, at 600 by 600 pixels. The scan
                // handler strips the same prefix.
                val image = BarcodeEncoder().encodeBitmap(
                    "lina-pair:" + flow.code, BarcodeFormat.QR_CODE, 600, 600,
                )
                // Stores this flow only if handoff is still null, so it never replaces a flow that
                // is already there.
                handoff.compareAndSet(null, flow)
                lina.onMain {
                    // After a scan, the phone's own code and QR are no longer shown, even if they
                    // become ready later.
                    if (!scanning) {
                        waiting = flow
                        qrImage = image
                        message = "Ждём подтверждения на компьютере…"
                    }
                }
            } catch (e: Exception) {
                // On failure handoff stays null, so the loop waits one second per pass until a
                // scanned code arrives.
                lina.onMain { if (!scanning) message = e.message ?: "не вышло" }
            }
            while (running) {
                scanned.getAndSet(null)?.let { text ->
                    try {
                        // Replaces whatever flow was in handoff, so from then on polling follows
                        // the scanned code.
                        handoff.set(PairingFlow.begin(lina, given = text))
                        lina.onMain { message = "Код с экрана принят. Теперь на компьютере появится «Подключить …?» — нажмите «Подключить»." }
                    } catch (e: Exception) {
                        lina.onMain { message = e.message ?: "не вышло" }
                    }
                }
                val waitingOn = handoff.get()
                // Nothing to poll yet, so it waits one second and checks the mailbox again.
                if (waitingOn == null) {
                    Thread.sleep(1000)
                    continue
                }
                // A poll error ends the whole background task. After that, scans still update the
                // screen but are no longer processed.
                val finished = try {
                    PairingFlow.poll(lina, waitingOn)
                } catch (e: Exception) {
                    lina.onMain { message = e.message ?: "не вышло" }
                    return@background
                }
                // Compared with true explicitly, so both false and null keep polling every 2.5
                // seconds.
                if (finished == true) return@background
                Thread.sleep(2500)
            }
        }
        // Runs when this screen leaves composition, for example after Back resets the step.
        onDispose { running = false }
    }

    LinaButton(
        "Сканировать QR с экрана компьютера",
        { activity.scanQr("Наведите на QR-код в окне «Подключить новое устройство» на компьютере") {
            // substringAfter returns the whole text when the prefix is missing, so a bare code is
            // also accepted. It must still clean to exactly Pairing.LENGTH characters.
            val text = it.substringAfter("lina-pair:")
            val code = Pairing.clean(text)
            if (code.length != Pairing.LENGTH) {
                message = "Это не QR подключения: на компьютере откройте Мой профиль → Мои устройства → Подключить новое устройство"
            } else {
                // Nothing sets scanning back to false here, so the phone's own code stays hidden
                // for the rest of this screen's life.
                scanning = true
                waiting = null
                qrImage = null
                message = "Соединяюсь с компьютером…"
                scanned.set(code)
            }
        } },
        Modifier.fillMaxWidth(),
    )
    if (!scanning) {
        Text(
            "Или на компьютере: Мой профиль → Мои устройства → Подключить новое устройство " +
                "— и введите там этот код.",
            color = LinaColors.textDim,
        )
        // The code is shown through Pairing.display rather than raw, in large monospace type for
        // copying by eye.
        waiting?.let {
            Text(
                Pairing.display(it.code),
                modifier = Modifier.fillMaxWidth(),
                color = LinaColors.text,
                fontSize = 30.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 3.sp,
                textAlign = TextAlign.Center,
            )
        }
        qrImage?.let {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "QR-код",
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(10.dp)),
                )
            }
        }
    }
    // The status line is shown in both modes, before and after a scan.
    Text(message, color = LinaColors.textFaint)
    TextButton(onClick = back) { Text("Назад", color = LinaColors.textDim) }
}

/**
 * This phone is not yet approved for the account: ask another device to let it in, or log in
 * with the 12 words without the other devices.
 */
@Composable
fun DeviceGateScreen(state: String) {
    // state chooses the warning line: "pending", "reset" or "denied". Any other value gives an
    // empty line.
    val lina = Lina.instance
    var confirmReset by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        LinaTitle("Lina")
        Text("Этот телефон ещё не подключён", style = MaterialTheme.typography.titleLarge)
        Text(
            "Аккаунт открыт, но на сервере этот телефон пока не числится среди ваших " +
                "устройств. Подтвердите вход на другом своём устройстве — там появится " +
                "окно «Впустить?».",
            color = LinaColors.textDim,
        )
        Text(
            when (state) {
                "pending" -> "Ждём: подтвердите вход на другом своём устройстве."
                "reset" -> "Вход по 12 словам ждёт: другие устройства недавно были в сети " +
                    "и могут его отменить."
                "denied" -> "На другом устройстве вход отклонили."
                else -> ""
            },
            color = LinaColors.warn,
        )
        // With state "pending" the label reads as a repeat request; any other state shows the
        // first-request label.
        LinaButton(
            if (state == "pending") "Попросить ещё раз" else "Попросить вход",
            {
                // The same request RestoreByWords sends after a restore, with the same name and
                // kind fields.
                lina.background {
                    lina.messenger?.relay?.request(
                        "POST",
                        "/devices/request",
                        buildJsonObject {
                            put("name", JsonPrimitive(Build.MODEL ?: "Phone"))
                            put("kind", JsonPrimitive("phone"))
                        },
                    )
                    lina.nudge()
                }
            },
            Modifier.fillMaxWidth(),
        )
        GhostButton(
            "Других устройств нет — войти по 12 словам",
            { confirmReset = true },
            Modifier.fillMaxWidth(),
        )
        TextButton(onClick = { lina.logout() }) { Text("Выйти", color = LinaColors.textDim) }
    }

    // Drawn outside the Column. Set by the ghost button and cleared only by dismiss.
    if (confirmReset) {
        // action calls the reset request and nudge directly, not through lina.background as the
        // request button does.
        DangerDialog(
            title = "Войти без других устройств?",
            text = "Все ваши прежние устройства будут отключены, этот телефон станет " +
                "единственным. Если какое-то из них недавно было в сети, вход вступит " +
                "через двое суток — чтобы вы успели отменить, если это не вы.",
            button = "Войти",
            action = {
                lina.messenger?.relay?.request(
                    "POST",
                    "/devices/reset",
                    buildJsonObject {
                        put("name", JsonPrimitive(Build.MODEL ?: "Phone"))
                        put("kind", JsonPrimitive("phone"))
                    },
                )
                lina.nudge()
            },
            dismiss = { confirmReset = false },
        )
    }
}

/** The words of the phrase, numbered, in two columns. */
@Composable
fun PhraseWords(phrase: String) {
    // The split runs on whitespace runs after trimming, so extra spaces make no empty words. An
    // empty phrase still gives one empty word.
    val words = phrase.trim().split(Regex("\\s+"))
    // Rounds up: 12 words give 6 per column, and 11 words give 6 on the left and 5 on the right.
    val half = (words.size + 1) / 2
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        for (col in 0 until 2) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Column 0 covers indices 0 to half−1 and column 1 covers half to the end, capped
                // by minOf. Numbers continue across columns, so 12 words show 1–6 on the left and
                // 7–12 on the right.
                for (i in col * half until minOf(words.size, (col + 1) * half)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // Numbers are right-aligned in a fixed 26.dp box, so one- and two-digit
                        // numbers line up against their words.
                        Text(
                            "${i + 1}",
                            modifier = Modifier.width(26.dp),
                            color = LinaColors.textFaint,
                            fontSize = 15.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.End,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            words[i],
                            color = LinaColors.text,
                            fontSize = 17.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
