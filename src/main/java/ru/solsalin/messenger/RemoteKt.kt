/*
 * Builds the Compose screens of the remote-control tab: a main screen with the computer's status,
 * a question card and feature tiles, plus power, screen-view and automation sub-screens chosen by
 * a string held in LinaTabScreen. What each screen shows is read during composition from the
 * Remote object's state, pcs, info, talk and thinking values, with the JSON in info read through
 * the small helpers s and plural. Commands sent with Remote.ask by the power buttons, the volume
 * slider and the protocol run buttons are started through Lina.instance.background, and their
 * replies are written back into Compose state inside Lina.instance.onMain. Power and protocol runs
 * keep their progress in MutableState objects passed down to plain functions and small callable
 * classes, so the background work can update the screen after the call returns.
 */
@file:JvmName("RemoteKt")

package ru.solsalin.messenger

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableFloatState
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Returns the text of a primitive value, or an empty string when the key is missing or holds an
 * object or array; a JSON null is a JsonPrimitive in kotlinx.serialization, so it yields its
 * content rather than the empty string.
 */
internal fun JsonObject.s(k: String): String =
    (this[k] as? JsonPrimitive)?.content ?: ""

/**
 * Picks one of three Russian word forms from the last one and two digits: 21 gives one (m10 1,
 * m100 21), 11 gives many (m100 is 11), 23 gives few, 13 and 112 give many (m100 13 and 12), and 0
 * or 25 give many.
 */
internal fun plural(n: Int, one: String, few: String, many: String): String {
    // Kotlin's remainder keeps the sign, so a negative n such as -1 gives m10 = -1 and falls
    // through to many.
    val m10 = n % 10; val m100 = n % 100
    // The teen cases 11 and 12..14 are excluded so that 111 or 113 fall to many instead of one or
    // few.
    return when {
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && (m100 !in 12..14) -> few
        else -> many
    }
}

/** Lina-tab entry point: main remote screen or one of its sub-screens. */
@Composable
fun LinaTabScreen() {
    // Lina.instance is read once per composition and used only to start the refresh below.
    val app = Lina.instance
    // Keyed on Unit, the refresh runs once each time this tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.background { Remote.refresh() } }
    // An empty string means the main remote screen; "power", "screen" and "protocols" select a
    // sub-screen, and any other value falls back to the main screen.
    var subScreen by remember { mutableStateOf("") }
    // Enabled only while a sub-screen is open, so system back returns to the main remote screen
    // there and is left to outer handlers on the main screen.
    BackHandler(enabled = subScreen.isNotEmpty()) { subScreen = "" }
    // Each sub-screen gets a callback that clears subScreen, and RemoteMain gets one that stores
    // the section name passed to it.
    when (subScreen) {
        "power"     -> PowerScreen { subScreen = "" }
        "screen"    -> {
            // Runs each time the screen branch enters composition; with no current computer
            // nothing is asked and ScreenView is still shown.
            LaunchedEffect(Unit) { Remote.pc?.let { PcScreen.ask(it.dpub) } }
            ScreenView { subScreen = "" }
        }
        "protocols" -> ProtocolsScreen { subScreen = "" }
        else        -> RemoteMain { subScreen = it }
    }
}

/** Главная пульта: шапка, состояние ПК и плитки разделов. */
@Composable
private fun RemoteMain(open: (String) -> Unit) {
    // Kept as a MutableState object rather than only a delegate so PcList can close the dialog by
    // writing to it directly.
    val showPcs = remember { mutableStateOf(false) }
    var choosePc by showPcs
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        RemoteHeader("Лина", statusLine()) {
            // смена ПК — только когда их больше одного
            if (Remote.pcs.size > 1) {
                Text(
                    "Сменить",
                    Modifier.clip(RoundedCornerShape(10.dp)).clickable { choosePc = true }.padding(10.dp),
                    color = LinaColors.accent,
                    fontSize = 13.sp
                )
            }
        }
        // Two states get a fixed offline card; every other state value, including a computer that
        // is found, shows the working section list.
        when (Remote.state) {
            "нет_пк" -> Offline(
                "Пульт управляет Линой на вашем компьютере.",
                "Подключите компьютер к этому аккаунту: на компьютере «Профиль → Подключить новое устройство», здесь — сканировать QR."
            )
            "молчит" -> Offline(
                "Лина на компьютере выключена или не в сети.",
                "Пульт оживёт сам, когда она запустится. Напоминания звенят и без компьютера — они на телефоне.",
                true
            )
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Spacer(Modifier.height(4.dp))
                AskCard()
                // info is read once here so the tile checks below all see the same snapshot of the
                // computer's data.
                val info = Remote.info
                // модули, которые есть на компьютере
                val can = (info?.get("can") as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
                // Example: three entries give "3 протокола с компьютера" through plural.
                val protocols = (info?.get("protocols") as? JsonArray)?.size ?: 0
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The tile's enabled flag and subtitle both depend on pc.protocols being in
                    // can, so a missing module shows a disabled tile with an explanatory subtitle.
                    Tile(
                        LinaIcons.play,
                        "Автоматизация",
                        if ("pc.protocols" in can)
                            "$protocols ${plural(protocols, "протокол", "протокола", "протоколов")} с компьютера"
                        else "нет модуля на компьютере",
                        Modifier.weight(1f),
                        "pc.protocols" in can
                    ) { open("protocols") }
                    // Power shares the pc.control check with the volume row below.
                    Tile(
                        LinaIcons.power,
                        "Питание",
                        "выключить, перезагрузить, сон",
                        Modifier.weight(1f),
                        "pc.control" in can
                    ) { open("power") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile(
                        LinaIcons.monitor,
                        "Экран компьютера",
                        if ("pc.screen" in can) "смотреть и управлять, телефон лёжа"
                        else "нет модуля на компьютере",
                        Modifier.weight(1f),
                        "pc.screen" in can
                    ) { open("screen") }
                    // Always disabled, with an empty click handler.
                    Tile(
                        LinaIcons.music,
                        "Музыка",
                        "плеер Лины — позже",
                        Modifier.weight(1f),
                        false
                    ) { }
                }
                // The slider starts at 50 when info has no volume or the value is not an integer.
                if ("pc.control" in can) {
                    VolumeRow((info?.get("volume") as? JsonPrimitive)?.intOrNull ?: 50)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The dialog has an empty confirm button; it closes either by dismissal or when PcList sets
    // showPcs to false after a choice.
    if (choosePc) {
        AlertDialog(
            onDismissRequest = { choosePc = false },
            confirmButton = { },
            title = { Text("Выберите компьютер") },
            text = {
                PcList(showPcs)
            }
        )
    }
}

@Composable
private fun PowerScreen(onBack: () -> Unit) {
    // Null when no confirmation is open; otherwise the key "off" or "restart" awaiting
    // confirmation.
    var actionWord by remember { mutableStateOf<String?>(null) }
    // The reply text and the cancel-button flag are held as MutableState objects so powerRunStart
    // can update them after the background call finishes.
    val resultState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf(false) }
    var result by resultState
    var confirmShown by confirmState
    val name = Remote.pc?.name ?: "компьютер"

    // Sends a power command to the PC in the background and shows its reply.
    // A failure (timeout, no computer, refusal) is shown as the result text.
    fun run(what: String) {
        // Delegates to powerRunStart with the screen's two state objects, so the reply lands in
        // result and confirmShown.
        powerRunStart(resultState, confirmState, what)
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RemoteHeader("Питание", "компьютер «$name»", onBack)
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Sleep runs at once; restart and off only set actionWord, which opens the
            // confirmation dialog below.
            for ((key, label) in listOf("sleep" to "Сон", "restart" to "Перезагрузить", "off" to "Выключить")) {
                val color = if (key == "off") LinaColors.danger else LinaColors.text
                // The click lambda is remembered per key so each row keeps the same handler across
                // recompositions.
                Text(label,
                    modifier = Modifier.fillMaxWidth().neu()
                        .clickable(onClick = remember(key) { { if (key == "sleep") { run(key) } else { actionWord = key } } })
                        .padding(18.dp),
                    color = color, fontWeight = FontWeight.SemiBold)
            }
            // Any reply text, including an error message, is shown under the buttons.
            if (result.isNotEmpty()) {
                Text(result, modifier = Modifier.padding(top = 4.dp), color = LinaColors.textDim)
            }
            // Shown after a successful off or restart; pressing it sends "cancel" and hides the
            // button at once, and powerRunDone keeps it hidden because cancel never counts as
            // done.
            if (confirmShown) {
                GhostButton("Отменить",
                    remember { { run("cancel"); confirmShown = false } },
                    Modifier.fillMaxWidth())
            }
        }
    }
    // Copied to a local so the null check allows it to be used as a non-null String.
    val action = actionWord
    if (action != null) {
        // Only "off" and "restart" reach here, so every non-off action gets the restart wording.
        val off = action == "off"
        DangerDialog(
            if (off) "Выключить компьютер?" else "Перезагрузить компьютер?",
            "«$name» ${if (off) "выключится" else "перезагрузится"} через 30 секунд. Windows покажет на его экране предупреждение, а здесь будет кнопка «Отменить». Несохранённое в программах пропадёт.",
            if (off) "Выключить" else "Перезагрузить",
            remember(action) {
                {
                    // This path calls Remote.ask directly instead of through powerRunTask, and it
                    // sets confirmShown to true whatever the reply text says.
                    val text = Remote.ask("power", mapOf("what" to action)).s("text")
                    Lina.instance.onMain { result = text; confirmShown = true }
                }
            },
            remember { { actionWord = null } },
        )
    }
}

@Composable
private fun RemoteHeader(title: String, sub: String, back: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A screen with a back callback gets a back button; one without it gets the round status
        // indicator instead.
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
            // Warm peach gradient when the state is "есть", grey otherwise.
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Brush.radialGradient(
                    if (on) listOf(LinaColors.peachGlow, LinaColors.peach, LinaColors.peachDeep)
                    else listOf(Color(0xFF6F7889), Color(0xFF3A4150)))
                )
            )
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) takes the remaining width, which pushes the trailing slot to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(sub, color = LinaColors.textFaint, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The empty default draws nothing; RemoteMain uses this slot for the computer-switch link.
        trailing()
    }
}

/**
 * Maps the connection state to the header subtitle; "молчит" and any unknown state use the last
 * branch.
 */
private fun statusLine(): String {
    // With no current computer the name is empty, so those messages show empty quotes.
    val pcName = Remote.pc?.name ?: ""
    return when (Remote.state) {
        "есть" -> "Компьютер «$pcName» в сети"
        "ищу" -> "Ищу компьютер…"
        "нет_пк" -> "Компьютер не подключён"
        else -> "«$pcName» не отвечает"
    }
}

// список компьютеров: выбор компьютера закрывает список
@Composable
private fun PcList(showPcs: MutableState<Boolean>) {
    Column {
        // A computer that is not online gets the suffix but can still be chosen.
        for (pc in Remote.pcs) {
            Text(
                pc.name + (if (pc.online) "" else " · не в сети"),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // The choice is passed to Remote first, then the dialog is closed by
                        // clearing the shared flag.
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
        Icon(LinaIcons.monitor, null, Modifier.size(44.dp), tint = LinaColors.textFaint)
        Text(
            title, Modifier.padding(top = 12.dp), fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
        )
        Text(
            text, Modifier.padding(top = 8.dp), color = LinaColors.textDim, fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // Only the silent-computer card offers a retry, which starts a background refresh; the
        // card changes only when Remote's state does.
        if (retry) {
            GhostButton(
                "Проверить снова",
                { Lina.instance.background { Remote.refresh() } },
                Modifier.padding(top = 14.dp)
            )
        }
    }
}

// Card with the latest dialogue lines and a field for asking a new question.
@Composable
private fun AskCard() {
    // The draft question, kept per composition of this card and cleared after sending.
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
        // Shown while Remote reports a pending answer; the send button below is disabled for the
        // same time.
        if (Remote.thinking) {
            Text("Лина думает…", fontSize = 13.sp, color = LinaColors.textFaint)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Wraps up to four lines and takes the width left beside the send button.
            GlassField(text, { text = it }, "Спросить Лину…", Modifier.weight(1f), singleLine = false, maxLines = 4)
            // Inside the talk loop above, text names the reply text from each pair, not this draft
            // field.
            Box(
                Modifier.size(48.dp).ember(RoundedCornerShape(16.dp))
                    .clickable(enabled = text.isNotBlank() && !Remote.thinking) {
                        // The field is cleared right after handing the text to Remote.say.
                        Remote.say(text); text = ""
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(LinaIcons.send, "Отправить", Modifier.size(20.dp), tint = Color.White) }
        }
    }
}

/**
 * enabled gates both the click and the colors, so a disabled tile looks dim and ignores taps.
 */
@Composable
private fun Tile(icon: ImageVector, title: String, sub: String, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        modifier.heightIn(min = 112.dp).neu(RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = if (enabled) LinaColors.peach else LinaColors.textFaint)
        Text(title, color = if (enabled) LinaColors.text else LinaColors.textDim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(sub, color = LinaColors.textFaint, fontSize = 12.sp, lineHeight = 15.sp)
    }
}

@Composable
private fun VolumeRow(start: Int) {
    // Keyed on start, so a new volume from the computer resets the slider; the slider's range is 0
    // to 1.
    val vol = remember(start) { mutableFloatStateOf(start / 100f) }
    Row(
        Modifier.fillMaxWidth().neu(RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LinaIcons.volume, null, Modifier.size(20.dp), tint = LinaColors.textDim)
        Text("Громкость", Modifier.padding(start = 10.dp).width(84.dp), fontSize = 14.sp)
        // The slider state is updated on every move, while the command waits for the drag to
        // finish.
        Slider(
            value = vol.floatValue, onValueChange = { vol.floatValue = it },
            onValueChangeFinished = {
                // Громкость отправляется только по окончании перетаскивания.
                val pct = (vol.floatValue * 100).toInt()
                Lina.instance.background { Remote.ask("volume", mapOf("percent" to pct)) }
            },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = LinaColors.peach,
                inactiveTrackColor = Color.White.copy(alpha = .10f),
            ),
        )
        // Truncates like the sent value, so 0.736 shows and sends 73%.
        Text("${(vol.floatValue * 100).toInt()}%", Modifier.width(40.dp), color = LinaColors.textDim, fontSize = 13.sp, textAlign = TextAlign.End)
    }
}

// Список протоколов компьютера из последнего info: шапка, пояснение и
// строка на каждый протокол (ключ строки — его id).
@Composable
private fun ProtocolsScreen(back: () -> Unit) {
    // Entries in protocols that are not JSON objects are dropped; missing data gives an empty
    // list.
    val protocols = (Remote.info?.get("protocols") as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        ?: emptyList()
    // Holds the id of the protocol being run, empty when none is running.
    val running = remember { mutableStateOf("") }
    // Holds only the latest (id, text) result, so running another protocol replaces the previous
    // one's result line.
    val result = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The row renderer is rebuilt each composition from the current list and the two shared
    // states.
    val row = ProtocolsItemContent(protocols, result, running)
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        RemoteHeader("Автоматизация", "протоколы с «${Remote.pc?.name ?: ""}»", back)
        Text(
            "Протоколы — действия на компьютере под одним именем. Нажали ▶ — компьютер выполнит, итог придёт сюда.",
            modifier = Modifier
                .padding(16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.04f))
                .padding(12.dp),
            color = LinaColors.textDim,
            fontSize = 13.sp
        )
        // The empty-list message is shown above the list, which then has no items.
        if (protocols.isEmpty()) {
            Text(
                "Протоколов на компьютере пока нет — их заводят в окне «Автоматизация» на компьютере.",
                Modifier.padding(horizontal = 20.dp),
                color = LinaColors.textDim
            )
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each row is keyed by its id; LazyColumn requires keys to be unique, so ids must
            // differ, and two entries without an id would both key as an empty string.
            items(protocols.size,
                key = ProtocolsItemKeyFunction({ (it as JsonObject).s("id") }, protocols),
                contentType = ProtocolsItemContentTypeFunction(ProtocolsItemNullContentType, protocols)) { i ->
                row(this, i)
            }
        }
    }
}

private fun powerText(s: MutableState<String>) = s.value

private fun powerMessage(s: MutableState<String>) = s.value

private fun powerFlag(s: MutableState<Boolean>) = s.value

private fun setPowerFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/** Отправляет команду питания в фоне; ответ показывается на главном потоке. */
private fun powerRunStart(text: MutableState<String>, done: MutableState<Boolean>, what: String) {
    // Only starts the work; powerRunTask runs on the background and reports back on the main
    // thread.
    Lina.instance.background { powerRunTask(what, text, done) }
}

/**
 * Sends a power command and turns any exception into its message or a fallback, so the screen
 * always gets some text.
 */
fun powerRunTask(what: String, text: MutableState<String>, done: MutableState<Boolean>) {
    val msg = try {
        val data = Remote.ask("power", mapOf("what" to what))
        data.s("text")
    } catch (e: Exception) {
        e.message ?: "Не вышло."
    }
    // The reply is copied into a val before being captured by the main-thread lambda.
    val finalMsg = msg
    Lina.instance.onMain { powerRunDone(finalMsg, what, text, done) }
}

/**
 * Writes the reply and decides whether the cancel button should appear.
 */
private fun powerRunDone(finalMsg: String, what: String, text: MutableState<String>, done: MutableState<Boolean>) {
    setPowerMessage(text, finalMsg)
    // Выкл/перезагрузка считаются выполненными, если ответ не начинается с «Не».
    setPowerFlag(done, listOf("off", "restart").contains(what) && !finalMsg.startsWith("Не"))
}

private fun powerScreenDone(text: MutableState<String>, done: MutableState<Boolean>, answer: String) {
    setPowerMessage(text, answer)
    setPowerFlag(done, true)
}

private fun setLinaTabState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setAskState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setVolumeState(s: MutableFloatState, v: Float) {
    s.floatValue = v
}

fun setProtocolsState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setPowerText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setPowerMessage(s: MutableState<String>, v: String) {
    s.value = v
}

/**
 * Renders one protocol row for the lazy list; the states are shared by all rows, so one run
 * affects every row's button.
 */
private class ProtocolsItemContent(
    private val items: List<JsonObject>,
    private val result: MutableState<Pair<String, String>?>,
    // id of the protocol being run, empty when idle
    private val running: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The protocol's id is read with s, so a missing id becomes an empty string.
        val p = items[i]; val id = p.s("id")
        Row(Modifier.fillMaxWidth().neu().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.s("name"), fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        // Priority is a running label, then this protocol's last result, then its
                        // phrases, then its step count.
                        running.value == id -> "выполняется…"
                        // The let yields the result text only when the stored id matches this row,
                        // so another protocol's result is not shown here.
                        result.value?.let { if (it.first == id) it.second else null } != null -> result.value!!.second
                        else -> (p["phrases"] as? JsonArray)?.joinToString(", ") { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() }
                            ?: "${((p["steps"] as? JsonPrimitive)?.intOrNull ?: 0)} ${plural(((p["steps"] as? JsonPrimitive)?.intOrNull ?: 0), "шаг","шага","шагов")}"
                    },
                    fontSize = 12.sp, color = LinaColors.textFaint, maxLines = 2,
                )
            }
            // The handler is remembered per id; it clears the previous result before starting the
            // run.
            val click = remember(id) {
                {
                    result.value = null
                    ProtocolsRunAction(id, running, result)()
                }
            }
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(LinaColors.peach.copy(alpha = 0.14f))
                    .border(1.dp, LinaColors.peach.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                    .clickable(enabled = running.value.isEmpty(), onClick = click),
                contentAlignment = Alignment.Center,
            ) { Icon(LinaIcons.play, contentDescription = "Запустить ${p.s("name")}", modifier = Modifier.size(18.dp), tint = LinaColors.peach) }
        }
    }
}

// Runs a protocol in the background and publishes its text result on the main thread.
private class ProtocolsRunAction(
    private val id: String, private val running: MutableState<String>, private val result: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Set before the background call so all run buttons disable at once.
        running.value = id
        Lina.instance.background {
            val r = try {
                // Passes 120L as the third argument to Remote.ask; an exception becomes its
                // message or a fallback text.
                Remote.ask("run", mapOf("pid" to id), 120L).s("text")
            } catch (e: Exception) {
                e.message ?: "Не вышло."
            }
            // Result and the cleared running flag are written together on the main thread.
            Lina.instance.onMain { result.value = id to r; running.value = "" }
        }
    }
}

// Maps a lazy list index to the key of the item at that index.
class ProtocolsItemKeyFunction(
    private val key: (Any?) -> Any, private val items: List<JsonObject>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the list changes size without the lazy list being
     * rebuilt.
     */
    override fun invoke(i: Int): Any = key(items[i])
}

// Maps a lazy list index to the content type of the item at that index.
class ProtocolsItemContentTypeFunction(
    private val contentType: (Any?) -> Any?, private val items: List<JsonObject>,
) : (Int) -> Any? {
    /**
     * With ProtocolsItemNullContentType every row reports the same null content type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}

// Default content type for lazy list items: always null.
object ProtocolsItemNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
