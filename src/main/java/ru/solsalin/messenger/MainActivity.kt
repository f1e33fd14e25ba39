/*
 * Hosts the messenger's Compose UI and connects it to Android intents, permissions, the file
 * picker, the save dialog, the clipboard, sharing and QR scanning. Launch and new intents write
 * pending requests (peer, tab, answering a call) into fields that Root reads once and then clears.
 * Each activity-result launcher has one callback field, set just before launch and read in the
 * result handler, so only one request of each kind is pending at a time. Root collects app events,
 * bumps a tick on each one so screens reread the database, and picks a screen from deviceState and
 * its own navigation state.
 */
package ru.solsalin.messenger

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.solsalin.protocol.ProtocolException

/**
 * A single activity for the whole app; screens are Compose states inside Root, not separate
 * activities.
 */
class MainActivity : ComponentActivity() {

    /// Переписка, которую надо открыть по intent'у (extra «peer»).
    private val openPeer = mutableStateOf<String?>(null)

    /// Раздел, который надо открыть по intent'у (extra «tab») — сейчас
    /// обрабатываются только напоминания.
    private val openTab = mutableStateOf<String?>(null)
    /**
     * Read from the shared Lina instance on every access rather than cached in a field.
     */
    private val app: Lina get() = Lina.instance

    /**
     * Each pickImage call replaces this, so only the latest caller gets the result; a cancelled
     * pick returns a null uri and calls nothing.
     */
    private var onPicked: ((Uri) -> Unit)? = null
    private val picker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { onPicked?.invoke(it) }
    }

    /**
     * The answer is ignored; asking is enough, and notifications work or not depending on the
     * user's choice.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /// Разрешение на запись во внешнее хранилище; после согласия вложения
    /// пересматриваются.
    private val askStorage =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Only a grant triggers reconsideration; a refusal leaves attachments as they are.
            if (it) Attachments.reconsider()
        }

    fun requestStorage() {
        askStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Pending input for saver, filled by saveFile just before the dialog opens.
     */
    private var toSave: File? = null
    private var onSaved: ((Boolean) -> Unit)? = null

    /// Сохранить уже скачанный файл на устройство — системной «сохранить как».
    private val saver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val src = toSave
        // The pending file and callback are taken and cleared first, so a later saveFile cannot
        // reuse or overwrite them.
        val then = onSaved
        toSave = null
        onSaved = null
        // If the user cancels the dialog, the callback is dropped without being called, so callers
        // get no false result.
        if (uri == null || src == null) return@registerForActivityResult
        // Копирование — в отдельном потоке, не в главном.
        Thread(null, {
            // Any failure, including a null output stream (the !! throws), becomes ok = false; the
            // copy uses a 1 MiB buffer.
            val ok = runCatching {
                contentResolver.openOutputStream(uri)!!.use { out ->
                    src.inputStream().use { it.copyTo(out, bufferSize = 1 shl 20) }
                }
            }.isSuccess
            // Колбэк — только в главном потоке: он может трогать Compose-состояние.
            app.onMain { then?.invoke(ok) }
        }, "lina-save").apply { isDaemon = true }.start()
    }

    /// Сохранить файл через системный диалог; then получает, удалось ли.
    fun saveFile(file: File, then: (Boolean) -> Unit) {
        toSave = file
        onSaved = then
        // The file's own name is offered as the suggested document title.
        saver.launch(file.name)
    }

    /**
     * Shows a long toast with the result of the save.
     */
    fun saveCopy(file: File) = saveFile(file) { ok ->
        Toast.makeText(
            this,
            if (ok) "«${file.name}» сохранён" else "Не сохранилось",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Limits the system picker to images; the chosen uri goes to then.
     */
    fun pickImage(then: (Uri) -> Unit) {
        onPicked = then
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars use the dark style, and the content is drawn under them.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        // Extras запуска: какую переписку или раздел открыть.
        openPeer.value = intent?.getStringExtra("peer")
        openTab.value = intent?.getStringExtra("tab")
        // Подмена адреса обновлений; значение не с http снимает подмену.
        if (intent?.hasExtra("updates_url") == true) {
            Updates.overrideUrl(
                intent.getStringExtra("updates_url")?.takeIf { it.startsWith("http") },
            )
        }
        // Просьба сразу ответить на входящий звонок.
        if (intent?.getBooleanExtra("answer", false) == true) Calls.answerRequested = true

        // POST_NOTIFICATIONS exists only from API 33, so older systems skip the request; on newer
        // ones it runs on every onCreate.
        if (Build.VERSION.SDK_INT >= 33) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)

        // Разрешение на запись спрашиваем только один раз.
        val prefs = getSharedPreferences("lina", MODE_PRIVATE)
        // Релей для новых аккаунтов (запуск на стенде); значение не с http снимает подмену.
        if (intent?.hasExtra("relay_url") == true) {
            val url = intent.getStringExtra("relay_url")?.takeIf { it.startsWith("http") }
            // Same rule as updates_url: a valid URL is stored for new accounts, anything else
            // removes the stored key.
            prefs.edit().apply { if (url == null) remove("relay_url") else putString("relay_url", url) }.apply()
        }
        if (Attachments.needsStoragePermission(this) && !prefs.getBoolean("storage_asked", false)) {
            // The flag is written before the dialog opens, so even a dismissed dialog is never
            // shown again.
            prefs.edit().putBoolean("storage_asked", true).apply()
            requestStorage()
        }
        // The whole UI is Root inside the app theme, a surface with the app colours and LinaFrame.
        setContent {
            LinaTheme {
                Surface(color = LinaColors.background, contentColor = LinaColors.text) {
                    LinaFrame {
                        Root()
                    }
                }
            }
        }
    }

    // Новый intent, когда активити уже запущена.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only extras that are present overwrite the pending requests; unlike onCreate,
        // updates_url and relay_url are not read here.
        intent.getStringExtra("peer")?.let { openPeer.value = it }
        intent.getStringExtra("tab")?.let { openTab.value = it }
        if (intent.getBooleanExtra("answer", false)) Calls.answerRequested = true
    }

    override fun onStart() {
        super.onStart()
        // Lets the rest of the app know the window is in front, then wakes it and checks for
        // updates.
        app.windowVisible = true
        app.nudge()
        Updates.checkIfDue()
        // A pending update confirmation is shown again each time the activity becomes visible.
        if (Updates.confirm != null) Updates.showConfirm(this)
        // Есть аккаунт, а служба не запущена — поднять её.
        if (app.messenger != null && !LinaService.running) app.startService()
    }

    override fun onStop() {
        // Cleared before super.onStop so the flag is already false when stopping continues.
        app.windowVisible = false
        super.onStop()
    }

    // MARK: - QR

    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { onScanned?.invoke(it) }
    }

    // Кому отдать результат текущего сканирования.
    private var onScanned: ((String) -> Unit)? = null

    /// Готовый результат сканирования: если задан, камера не открывается,
    /// а текст сразу уходит получателю.
    private var fakeScan: String? = null

    fun scanQr(
        prompt: String = "Наведите на QR-код с экрана нового устройства",
        then: (String) -> Unit,
    ) {
        // A preset result is used once and cleared, so the next call opens the camera.
        fakeScan?.let { fakeScan = null; then(it); return }
        onScanned = then
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(prompt)
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }

    fun copy(text: String) {
        val cm = getSystemService(ClipboardManager::class.java)
        // The clip is labelled "Lina ID"; the text is whatever the caller passes.
        cm.setPrimaryClip(ClipData.newPlainText("Lina ID", text))
    }

    fun share(text: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text),
                "Отправить Lina ID",
            ),
        )
    }

    @Composable
    private fun Root() {
        // Device registration state; it decides below between the welcome, gate and main screens.
        val state by app.deviceState.collectAsState()
        // Пульс событий: при каждом tick экраны перечитывают состояние из базы.
        var tick by remember { mutableIntStateOf(0) }
        var error by remember { mutableStateOf<String?>(null) }
        var request by remember { mutableStateOf<Pair<String, String>?>(null) } // pub, name

        LaunchedEffect(Unit) {
            // Every event bumps tick, including kinds not handled here, so all screens refresh on
            // any event.
            app.events.collect { (kind, ev) ->
                tick++
                when (kind) {
                    "ui.error" -> error = (ev["text"] as? JsonPrimitive)?.content
                    "devices.changed" -> {
                        // Новое устройство просит впустить его в аккаунт.
                        val op = ev["op"] as? JsonPrimitive
                        if (op?.content == "device_request") {
                            // A missing dpub gives an empty key, which is still passed to approve
                            // if confirmed.
                            val pub = (ev["dpub"] as? JsonPrimitive)?.content ?: ""
                            val name = (ev["name"] as? JsonPrimitive)?.content ?: "Устройство"
                            // A newer request replaces one still on screen; only one dialog is
                            // shown at a time.
                            request = pub to name
                        }
                    }
                }
            }
        }
        // Открыть переписку, запрошенную intent'ом, и сбросить запрос.
        var screen by remember { mutableStateOf<Screen>(Screen.Chats) }
        // Keyed on the request value; clearing it to null restarts the effect, which then does
        // nothing.
        LaunchedEffect(openPeer.value) {
            openPeer.value?.let { screen = Screen.Chat(it); openPeer.value = null }
        }
        // Переход в напоминания по intent'у — один раз на запрос.
        LaunchedEffect(openTab.value) {
            // Any other tab value stays set and is neither acted on nor cleared.
            if (openTab.value == "reminders") {
                screen = Screen.Reminders
                openTab.value = null
            }
        }
        // Жест «назад» возвращает к списку чатов, а не закрывает приложение.
        BackHandler(
            enabled = screen != Screen.Chats && state == "registered",
        ) { screen = Screen.Chats }

        when {
            // Без своего аккаунта — экран входа.
            app.me == null -> WelcomeScreen(this)
            // Checked in order: no own identity or state "none" shows the welcome screen, any
            // other state except "registered" shows the device gate.
            state == "none" -> WelcomeScreen(this)
            state != "registered" -> DeviceGateScreen(state)
            else -> Column(Modifier.fillMaxSize()) {
                // Вкладка текущего экрана; null — панель вкладок не нужна.
                val tab = screen.tab
                // The screen takes all height the tab bar leaves free.
                Box(
                    Modifier.weight(1f).then(
                        // При панели вкладок отступ навигационной панели забирает она.
                        if (tab != null) {
                            Modifier.consumeWindowInsets(WindowInsets.navigationBars)
                        } else {
                            Modifier
                        },
                    ),
                ) {
                    when (val s = screen) {
                        Screen.Chats -> ChatsScreen(tick) { screen = Screen.Chat(it) }
                        is Screen.Chat -> ChatScreen(
                            s.peer, tick,
                            { screen = Screen.Chat(it) },
                            { screen = Screen.ClubSettings(it) },
                            { screen = Screen.Chats },
                        )
                        is Screen.ClubSettings -> ClubSettingsScreen(s.cid, tick) {
                            // Назад в клуб, если всё ещё в нём состоим, иначе к списку.
                            screen = if (app.messenger?.clubs?.club(s.cid)?.state == "member")
                                // Leaving settings of a club we are no longer a member of, or one
                                // that no longer exists, goes back to the chat list.
                                Screen.Chat(s.cid) else Screen.Chats
                        }
                        Screen.Profile -> ProfileScreen(
                            this@MainActivity,
                            tick,
                        ) { screen = Screen.Chats }
                        Screen.Reminders -> RemindersScreen()
                        Screen.LinaTab -> LinaTabScreen()
                    }
                }
                // Пока открыт экран ПК, панель вкладок не рисуется.
                if (tab != null && !PcScreen.открыт) {
                    // Sum of unread counts over all chats; with no database it is 0.
                    val unread = remember(tick) { app.db?.unreadCounts()?.values?.sum() ?: 0 }
                    // Пересчитывается и при изменении напоминаний.
                    val soon = remember(tick, Reminders.version) { reminderSoon() }
                    // Each tab maps to one fixed top screen, so switching tabs drops any open
                    // chat.
                    TabBar(tab, unread, soon) { t ->
                        screen = when (t) {
                            Tab.CHATS -> Screen.Chats
                            Tab.REMINDERS -> Screen.Reminders
                            Tab.LINA -> Screen.LinaTab
                            Tab.PROFILE -> Screen.Profile
                        }
                    }
                }
            }
        }

        // Asks for confirmation before a new device gets the account; declining only clears the
        // request.
        request?.let { (pub, name) ->
            DangerDialog(
                "Впустить «$name»?",
                "Устройство «$name» получит ваш аккаунт: друзей, переписку и клубы, " +
                    "и сможет писать от вашего имени. Впускайте, только если это ваше " +
                    "устройство и вы сами только что на нём вошли.",
                "Впустить",
                { approve(pub) },
                { request = null },
            )
        }

        // The ui.error text is shown until the user closes the dialog, which clears it.
        error?.let { text -> InfoDialog("Не вышло", text) { error = null } }
        // Окно звонка — поверх любого экрана.
        CallOverlay()
        // Room and call messages are cleared on the shared objects when their dialogs close.
        Rooms.lastError?.let { msg -> InfoDialog("Голосовая комната", msg) { Rooms.lastError = null } }
        Calls.lastEnd?.let { msg -> InfoDialog("Звонок", msg) { Calls.lastEnd = null } }
        // Поверх экрана блокировки — пока идёт звонок; включать экран — только
        // на входящий.
        val ringing = Calls.current?.stage == "ringing"
        // Runs again whenever ringing starts or stops or a call appears or ends.
        LaunchedEffect(ringing, Calls.current != null) {
            if (Build.VERSION.SDK_INT >= 27) {
                // Both calls need API 27; the activity shows over the lock screen during any call
                // but turns the screen on only while ringing.
                setShowWhenLocked(ringing || Calls.current != null)
                setTurnScreenOn(ringing)
            }
        }
    }

    private fun approve(devicePub: String) {
        // Without a messenger or relay nothing is sent.
        val r = app.messenger?.relay ?: return
        val reply = r.request("POST", "/devices/approve", buildJsonObject { put("dpub", JsonPrimitive(devicePub)) })
        // A failed reply becomes an exception carrying the relay's error text; a "limit:" prefix
        // is cut off and spaces trimmed, for example "limit: too many" becomes "too many".
        if (!reply.ok) throw ProtocolException(reply.error.removePrefix("limit:").trim())
    }
}
