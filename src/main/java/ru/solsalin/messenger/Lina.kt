package ru.solsalin.messenger

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.solsalin.protocol.B64
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.Relay

// Сквозное состояние приложения: здесь живут identity, стор, релейный клиент и поток событий.
class Lina : Application() {
    val na by lazy { AndroidSodium() }
    val accounts by lazy { AccountStore(this) }

    private val meState = mutableStateOf<Identity?>(null)
    private fun setMe(identity: Identity?) { meState.value = identity }
    // Читая me в композиции, учитываешь рекомпозицию на смену аккаунта.
    val me: Identity? get() = meState.value
    var account: AccountStore.Account? = null
        private set
    var db: SqliteStorage? = null
        private set
    var messenger: Messenger? = null
        private set

    // События наружу — UI подписывается экранами.
    private val _events = MutableSharedFlow<Pair<String, JsonObject>>(extraBufferCapacity = 64)
    val events: SharedFlow<Pair<String, JsonObject>> = _events

    // Состояние линка устройства: none, registered или то, что ответил релей.
    private val _deviceState = MutableStateFlow("none")
    val deviceState: StateFlow<String> = _deviceState

    // "Окно приложения на экране" — для рантайм-решения про уведомления: свёрнутое окно → в статус-бар.
    @Volatile
    var windowVisible = false

    /**
     * One daemon thread runs connect attempts, timers and every background task in order. A
     * Thread.sleep(1500) in one task delays everything queued behind it.
     */
    private val bg = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "lina-link").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private var backoff = 2L

    override fun onCreate() {
        super.onCreate()
        // instance is assigned before open() so code reached from it can use Lina.instance.
        instance = this
        // Compose-состояние аватарок и напоминаний — здесь, на главном потоке, а не в фоне при первом
        // обращении (open() может идти в фоне, из PairingFlow).
        Avatars.refresh()
        Reminders.version
        accounts.load()?.let { open(it) }
        // Сеть появилась — пинок переподключения.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() { override fun onAvailable(network: Network) = nudge() },
        )
    }

    // Открыть сессию аккаунта: собрать identity, БД, мессенджер, события, связать, поднять линк.
    fun open(a: AccountStore.Account) {
        account = a
        val id = Identity(a.entropy, na)
        setMe(id)
        // The old database is closed before the new one replaces it when switching accounts.
        db?.close()
        // Each identity gets its own directory, named by the first 16 characters of its public
        // key, so accounts never share a database.
        val store = SqliteStorage(this, File(filesDir, id.pub.take(16) + "/messenger.db"))
        store.allOffline()
        // Имя из онбординга: если свой хранимый профиль пуст, зеркалим введённое туда.
        if (a.displayName.isNotEmpty() && store.setting("display_name").isEmpty()) {
            store.setSetting("display_name", a.displayName)
        }
        db = store
        val relay = Relay(a.relay, id, DeviceKey(a.deviceSeed, na), Build.MODEL ?: "Phone", "phone")
        // The previous session is disconnected so two relay links never run at once.
        messenger?.disconnect()
        messenger = Messenger(id, store, relay, na, store.sql, ::onEvent).also {
            it.clubs?.downloads = { Attachments.downloads(this) }
            it.relayFiles?.backups = { File(filesDir, "backups") }
        }
        Direct.init(this)
        messenger?.onSignal = Direct::onSignal
        // Своя аватарка-превью для клубов — base64 без переносов строк, пусто если её нет.
        messenger?.clubs?.myFace = setMyFace@{
            val all = Avatars.ownThumbBytes() ?: return@setMyFace ""
            Base64.encodeToString(all, Base64.NO_WRAP) ?: ""
        }
        messenger?.onClubSignal = { from, data -> Rooms.onSignal(from, data) }
        PcScreen.init()
        _deviceState.value = "registered"
        Reminders.reschedule(this)
        startService()
        bg.execute { connect() }
    }

    // Локальное событие из произвольных полей: значения превращаются в JSON-примитивы.
    fun post(topic: String, fields: Map<String, Any?>) {
        val payload: JsonObject = buildJsonObject {
            // Numbers and booleans keep their JSON type. Everything else, enums included, becomes
            // a string.
            for ((k, v) in fields) put(k, when (v) {
                null -> JsonNull
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            })
        }
        onEvent(topic, payload)
    }

    private fun onEvent(topic: String, p: JsonObject) {
        when (topic) {
            "device.state" -> {
                // A missing or non-primitive state reads as "none", and any state other than
                // registered triggers a reconnect.
                _deviceState.value = p["state"]?.let { (it as? JsonPrimitive)?.content } ?: "none"
                if (_deviceState.value != "registered") scheduleReconnect()
            }
            "relay.connected" -> {
                // A successful connection restores the shortest retry delay.
                backoff = 2L
                // После подключения, выждав паузу, перепросить недостающие фото, превью клубов и напоминалки.
                background { Thread.sleep(1500); Avatars.askIfMissing(); messenger?.clubs?.facesByVersion(); Reminders.askAllOnce() }
            }
            "relay.disconnected" -> scheduleReconnect()
            "message.received" -> {
                // Свёрнуто — показываем уведомление в статус-баре.
                if (!windowVisible) Notifications.message(this, p)
            }
            "messages.read" -> p["pubkey"]?.let { (it as? JsonPrimitive)?.content }?.let {
                Notifications.read(this, it)
            }
            "remote.reply" -> Remote.onReply(p)
            "own.avatar_ask" -> background { Avatars.answerAsk() }
            "own.avatar" -> background { Avatars.applyOwn(p) }
            "friend.avatar_copy" -> background { Avatars.applyFriendCopy(p) }
            "own.reminders" -> background { Reminders.applyCopy(p) }
            "club.face" -> Avatars.refresh()
            "devices.changed" -> background {
                Thread.sleep(1500); Avatars.askIfMissing(); Reminders.askAllOnce()
            }
            // Контакт пришёл в сеть → возобновить прямую связь и при необходимости синхронизировать профиль.
            "friend.presence" -> {
                // Matches both a JSON boolean true and the string "true".
                if ((p["online"] as? JsonPrimitive)?.content == "true") {
                    (p["pubkey"] as? JsonPrimitive)?.content?.let {
                        Direct.resume(it); Direct.syncProfileIfNeeded(it)
                    }
                }
            }
        }
        // Every topic is forwarded to subscribers, handled ones included. With no subscriber the
        // event is dropped, and once 64 are buffered, tryEmit drops the new one.
        _events.tryEmit(topic to p)
    }

    private fun connect() {
        val m = messenger ?: return
        // Пока устройство не зарегистрировано, сначала спрашиваем его состояние у релея;
        // ошибка запроса оставляет прежнее состояние, и через 5 секунд пробуем снова.
        if (_deviceState.value != "registered") {
            // If the query throws, st keeps the current state, so the check below fails again and
            // a retry is scheduled.
            val st = try { m.stateAtRelay() } catch (_: Exception) { _deviceState.value }
            // "free" считается зарегистрированным состоянием.
            _deviceState.value = if (st == "free") "registered" else st
            if (_deviceState.value != "registered") { scheduleReconnect(5L); return }
        }
        try { m.connect() } catch (_: Exception) { scheduleReconnect() }
    }

    private fun scheduleReconnect(seconds: Long = backoff) {
        // Doubles the delay for the next failure, capped at 60. The wait used now is the old
        // value, so successive delays run 2, 4, 8, 16, 32, 60, 60 seconds. A 5-second override
        // still doubles the stored backoff.
        backoff = min(backoff * 2, 60L)
        // Skipped when a connection came up in the meantime, for example after nudge().
        bg.schedule({ if (messenger?.connected != true) connect() }, seconds, TimeUnit.SECONDS)
    }

    // Пинок переподключения (когда сеть появилась): сбросить бэкофф и переподключиться сразу.
    fun nudge() {
        backoff = 2L
        bg.execute { if (messenger?.connected != true) connect() }
    }

    // Фоновая работа — с перехватом ошибок в ui.error.
    fun background(task: () -> Unit) = bg.execute {
        try { task() } catch (e: Exception) {
            _events.tryEmit("ui.error" to buildJsonObject { put("text", JsonPrimitive(e.message ?: "ошибка")) })
        }
    }

    // Задача из фона в UI-поток.
    fun onMain(task: () -> Unit): Boolean = main.post { task() }

    // Релей для нового аккаунта: настройка relay_url (её кладёт MainActivity из extra), иначе основной.
    val relayUrl: String
        get() = getSharedPreferences("lina", MODE_PRIVATE).getString("relay_url", null) ?: "https://relay.example"

    // Создать аккаунт (онбординг / импорт) и поднять сессию.
    fun createAccount(name: String, entropy: ByteArray = na.random(16)): AccountStore.Account {
        // The default entropy is 16 random bytes, and the device seed is a fresh 32 random bytes
        // per account.
        val a = AccountStore.Account(entropy, na.random(32), name, relayUrl)
        accounts.save(a); open(a); return a
    }

    fun logout() {
        // Leaving rooms is posted to the UI thread. Everything else here runs on the caller's
        // thread.
        onMain { Rooms.leave() }
        // База закрывается на потоке почты, когда он доделает начатое, — закрытая под ним, она роняла приложение.
        val store = db; db = null
        messenger?.stop { store?.close() } ?: store?.close()
        messenger?.disconnect(); messenger = null
        db?.close(); db = null
        setMe(null); account = null
        accounts.forget()
        // With state back at none, the next connect asks the relay for the device state first.
        _deviceState.value = "none"
        Reminders.reschedule(this)
        stopService(Intent(this, LinaService::class.java))
    }

    // Фоновая служба для линка. Запуск из фона может быть запрещён системой — тогда ошибку ловим и пишем в лог.
    fun startService() {
        try { startForegroundService(Intent(this, LinaService::class.java)) }
        catch (e: IllegalStateException) { Log.w("Lina", "служба не поднялась из фона: ${e.message}") }
    }

    companion object {
        lateinit var instance: Lina; private set
        fun deviceSeedB64(a: AccountStore.Account): String = B64.std(a.deviceSeed)
    }
}
