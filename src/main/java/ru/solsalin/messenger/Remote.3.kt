package ru.solsalin.messenger

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Привязанный ПК: ключ и топик. */
data class PcModel(val key: String, val topic: String?)

/** Состояние удалённого управления на уровне приложения. */
object Remote {
    var connected by mutableStateOf(false)
    var state by mutableStateOf("нет") // включён / молчит / нет_пк
    var info by mutableStateOf<JsonObject?>(null)
    /** Разрешённые сервером протоколы, по моделям ("окно"/"экран" → …). */
    var protocolsByKind by mutableStateOf<Map<String, List<String>>>(emptyMap())

    /** Сколько ПК сейчас онлайн — и локально, и в журнале пульта. */
    val onlineCount: Int get() = pcs.count { pcAlive(it) }

    /** Инициатор действия: ПК меняет состояние → какой из пультов показать
     *  в экране «выполняется» — по нему же и «Оставить как есть» вернётся. */
    var lastAction by mutableStateOf<Pair<String, String>?>(null) // (кому, действие)

    /** Последний выбранный в пульте ПК — чтобы ничего не спрашивать. */
    var prefPc by mutableStateOf<String?>(null)
    /** Возврат в «Экран» после вложенных экранов (автоматизация и прочие). */
    var returnToScreen by mutableStateOf(false)
    /** Последнее действие по эффективности — стартовая вкладка живёт здесь
     *  и переживает пересоздание пультов ботом (лестница/разлогин). */
    var prefMode by mutableStateOf(0)

    /** Все привязанные ПК; pcKey — выбранный. Для старых данных (один pcKey)
     *  список строится при разборе профиля. */
    var pcKeys by mutableStateOf<List<String>>(emptyList())
    var pcTopics by mutableStateOf<List<String>>(emptyList())
    var pcKey by mutableStateOf<String?>(null)
    var lan by mutableStateOf<LanSession?>(null)
    /** Идёт выбор ПК (иконка на главной) — открывает «компьютеры». */
    var pickingPc by mutableStateOf(false)
    /**
     * Keys and topics are paired by index. A key without a topic gets null, and extra topics are
     * ignored.
     */
    val pcs: List<PcModel> get() = pcKeys.mapIndexed { i, k -> PcModel(k, pcTopics.getOrNull(i)) }

    /** ПК онлайн: свежий ответ по локалке для кошачьих всегда достаточен;
     *  профильный онлайн — для всех. */
    fun pcAlive(pc: PcModel): Boolean {
        // Keys are compared with colons removed, so "AA:BB" and "AABB" count as the same PC, both
        // in the LAN map and in the profile online list.
        val id = pc.key.replace(":", "")
        val l = EventBus.pcLan[id]?.online == true &&
            System.currentTimeMillis() - EventBus.pcLanAt < 15000
        // Profile presence is enough anywhere. The LAN flag is only used while inKittenSpace is
        // true.
        return EventBus.onlinePcs.any { it.replace(":", "") == id } ||
            (KittenSpace.inKittenSpace && l)
    }
    /** Чьи ники спрятаны (пусто — все видны, режим по умолчанию). */
    var nicksVisible by mutableStateOf<Set<String>>(emptySet())

    fun setRemote(kind: String, data: JsonElement) {
        EventBus.lan = null // пультовое — значит, канал не локальный
        when (kind) {
            "remote.state" -> {
                // The payload is accepted either wrapped in "data" or flat. A missing "state"
                // falls back to "нет".
                val inner = data.jsonObject["data"] ?: data
                state = inner.jsonObject["state"]?.jsonPrimitive?.content ?: "нет"
                info = inner.jsonObject["info"] as? JsonObject
                // ПК ответил — пульт уже не ждёт; состояние про тот ПК,
                // который инициировал действие.
                EventBus.pcLoading = null
                val by = inner.jsonObject["by"]?.jsonPrimitive?.content
                // lastAction is cleared whenever "by" is absent or the PC reports "нет_пк", so a
                // stale initiator never outlives a new state.
                lastAction = if (by != null && state != "нет_пк") by to state else null
            }
            "remote.offline" -> {
                // Offline notices for other PCs are ignored. If the message has no "pc" and no PC
                // is selected, both sides are null and the state is reset anyway.
                if (data.jsonObject["pc"]?.jsonPrimitive?.content == pcKey) {
                    state = "нет"
                    lastAction = null
                }
            }
            // автонастройки: сервер шлёт имена протоколов по моделям
            // ("окно"/"экран") — используем как список разрешённых
            "remote.ready" -> {
                val o = data.jsonObject
                // A missing, non-array or empty list falls back to the built-in protocols for that
                // kind, so neither kind ever ends up empty.
                protocolsByKind = mapOf(
                    "окно" to (o["window"] as? JsonArray)?.map { it.jsonPrimitive.content }
                        .orEmpty().ifEmpty { Protocols.windowFallback },
                    "экран" to (o["screen"] as? JsonArray)?.map { it.jsonPrimitive.content }
                        .orEmpty().ifEmpty { Protocols.screenFallback }
                )
            }
            // новый мост на телефоне (родной messenger.lina) — разрешают
            // спрашивать разрешения и поднимать отдельные окна-экраны
            "bridge.ready" -> {
                val a = data.jsonObject["apps"] as? JsonArray
                // The bridge counts only if an app named exactly "messenger.lina" is listed. A
                // missing "apps" field gives false.
                EventBus.hasBridge = a?.any { it.jsonObject["name"]?.jsonPrimitive?.content == "messenger.lina" } == true
                // This is a counter rather than a flag, so every notice changes the value even
                // when hasBridge stays the same.
                EventBus.depsChanged++ // живёт ли мост на рабочем — окружения перечитать
            }
            "bridge.progress" -> EventBus.bridgeProgress = data.jsonObject["text"]?.jsonPrimitive?.contentOrNull
            "bridge.minimal" -> {
                EventBus.hasBridge = false
                EventBus.bridgeProgress = null
            }
        }
    }

    /**
     * With no live connection, the remote is ready only with a non-empty token and some target: a
     * LAN session, a stored key list or a selected key.
     */
    val ready: Boolean
        get() = connected || (Lina.getInstance().token.isNotEmpty() &&
                (lan != null || pcKeys.isNotEmpty() || pcKey != null))
}

/** Окно «Удалённое управление». */
@Composable
fun RemoteScreen(onOpenSettings: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    var section by rememberSaveable { mutableStateOf<String?>(null) }
    // кот ушёл — а ПК воткнулся в розетку: сам открываем выбор
    LaunchedEffect(Remote.onlineCount, KittenSpace.onKittenWiFi, section) {
        // Because section is a key, going back to the main page re-runs this check and may reopen
        // the picker while the conditions still hold.
        if (section == null && Remote.onlineCount > 0 &&
            !KittenSpace.onKittenWiFi && KittenSpace.pcs.isEmpty()) section = "pc"
    }
    // подхватили ПК БЕЗ QR — видно и нужно переключиться на кошачью сеть
    LaunchedEffect(Remote.onlineCount) {
        // This runs again each time the online count changes, including a drop to zero, but only
        // checks when at least one PC is online.
        if (Remote.onlineCount > 0) KittenSpace.checkNow(Lina.getInstance())
    }
    // пока управление открыто — пульт онлайн, в любом разделе
    DisposableEffect(Unit) {
        // Presence is sent once, on entering, and only inside the kitten space. Nothing is sent on
        // leaving.
        if (KittenSpace.inKittenSpace) Lina.getInstance().sendTo("кошачьепространство", "presence", "{\"v\":1}")
        onDispose { }
    }
    // назад из секции — на главную; с главной — выход из пульта
    fun backFromRemote() {
        if (section != null) { section = null; return }
        onBack()
    }
    // This handler is registered later, so it takes priority over the one above. Back first closes
    // a section, then leaves the remote.
    BackHandler { backFromRemote() }
    when (section) {
        // Unknown section values render nothing.
        null -> RemoteMain { section = it }
        "pc" -> PickPc { section = null }
        "protocols" -> ProtocolsSection { section = null }
        "screen" -> ScreenSection { section = null }
        "power" -> ControlSection { section = null }
        "automation" -> AutomationSection { section = null }
        "keyboard" -> KeyboardSection { section = null }
        "flash" -> FlashSection { section = null }
    }
}

/** Главная пульта: шапка, состояние ПК и плитки разделов. */
@Composable
private fun RemoteMain(open: (String) -> Unit) {
    Lina.getInstance()
    var choosePc by remember { mutableStateOf(false) }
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
                val info = Remote.info
                // модули, которые есть на компьютере
                val can = (info?.get("can") as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
                // The count is the length of the "protocols" array, or 0 when it is absent.
                val protocols = (info?.get("protocols") as? JsonArray)?.size ?: 0
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile(
                        LinaIcons.Play,
                        "Автоматизация",
                        if ("pc.protocols" in can)
                            "$protocols ${plural(protocols, "протокол", "протокола", "протоколов")} с компьютера"
                        else "нет модуля на компьютере",
                        Modifier.weight(1f),
                        "pc.protocols" in can
                    ) { open("protocols") }
                    Tile(
                        LinaIcons.Power,
                        "Питание",
                        "выключить, перезагрузить, сон",
                        Modifier.weight(1f),
                        "pc.control" in can
                    ) { open("power") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile(
                        LinaIcons.Monitor,
                        "Экран компьютера",
                        if ("pc.screen" in can) "смотреть и управлять, телефон лёжа"
                        else "нет модуля на компьютере",
                        Modifier.weight(1f),
                        "pc.screen" in can
                    ) { open("screen") }
                    // The music tile is always disabled and its click does nothing.
                    Tile(
                        LinaIcons.Music,
                        "Музыка",
                        "плеер Лины — позже",
                        Modifier.weight(1f),
                        false
                    ) { }
                }
                if ("pc.control" in can) {
                    // A missing or non-integer volume shows as 50.
                    VolumeRow((info?.get("volume") as? JsonPrimitive)?.intOrNull ?: 50)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    if (choosePc) {
        AlertDialog(
            onDismissRequest = { choosePc = false },
            confirmButton = { },
            title = { Text("Выберите компьютер") },
            text = {
                Column {
                    // Items show the topic when there is one, otherwise the raw key.
                    Remote.pcs.forEach { pc ->
                        Text(
                            pc.topic ?: pc.key,
                            Modifier.clickable {
                                Remote.pcKey = pc.key
                                choosePc = false
                            }.padding(10.dp)
                        )
                    }
                }
            }
        )
    }
}
