/*
 * Checks the update server for a signed release descriptor, downloads the release's APK and hands
 * it to the system package installer, with a Compose banner that drives the steps. A background
 * task run through work verifies the descriptor with the bundled key, publishes the result in the
 * observable fields, and install then downloads the file, resumable, checks its SHA-256 and
 * commits an installer session. The busy, error, available and confirm fields are shared Compose
 * state that UpdateBanner reads. Timestamps, the dismissed release code and any server override
 * live in the "updates" preferences.
 */
package ru.solsalin.messenger

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Timer
import java.util.TimerTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.solsalin.protocol.PyJson
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

/** Checks the update server for a release descriptor, verifies its
 *  signature against the bundled release key *before* any of it is
 *  believed, then downloads the APK, checks it against the signed
 *  digest and hands it to the system installer. */
object Updates {
    /** The update server, with `android/` (latest.json, APKs) beneath it:
     *  the override from [overrideUrl] if one is kept, else [DEFAULT_URL]. */
    val baseUrl: String get() = prefs.getString("url", null) ?: DEFAULT_URL

    /**
     * A release counts as dismissed while the stored code is at least its own: after later on code
     * 42, release 42 stays hidden but 43 shows again.
     */
    fun dismissed(r: Release) = prefs.getLong("later", 0) >= r.code

    fun later(r: Release) { prefs.edit().putLong("later", r.code).apply() }

    /** At most once an hour; the time of the last check is kept in prefs. */
    fun checkIfDue() {
        // With no stored time the difference is the whole epoch, so the first call always checks.
        if (System.currentTimeMillis() - prefs.getLong("checked", 0) > EVERY_MS) check()
    }

    /** onDone runs on the main thread once the check is done and
     *  [available] has been updated. */
    fun check(onDone: (() -> Unit)? = null) = work("проверяю") {
        // A 404 means the server has no descriptor, which is reported as "no update" rather than
        // as an error.
        val body = get("${baseUrl}android/latest.json", missingOk = true)
        if (body == null) {
            // The time is stamped here and after a verified descriptor, but not when an exception
            // aborts the task, so a failed check is retried on the next checkIfDue.
            prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
            Lina.instance.onMain {
                available = null
                lastChecked = System.currentTimeMillis()
                onDone?.invoke()
            }
            return@work
        }

        // A body that is not a JSON object fails the cast, and work reports that exception.
        val obj = json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonObject
        // The signature covers the descriptor *without* itself.
        val sig = obj["подпись"]?.jsonPrimitive?.content ?: throw Exception("описание пришло без подписи")
        val unsigned = JsonObject(obj - "подпись")
        // The key is stored as hex text; trim drops a trailing newline before decoding.
        val pub = Lina.instance.assets.open("release-key.pub").use { it.readBytes() }.let { hexToBytes(String(it).trim()) }
        val ok = Lina.instance.na.verify(
            hexToBytes(sig),
            PyJson.dumps(unsigned).toByteArray(),
            pub,
        )
        // Nothing from the descriptor is read before this point, so a failed check leaves
        // available unchanged.
        if (!ok) throw Exception("обновление не прошло проверку подлинности — ставить его нельзя")

        // Fields come only from the verified copy; any missing required key throws, and notes
        // defaults to empty.
        val rel = Release(
            code = unsigned.long("code"), name = unsigned.str("name"),
            apk = unsigned.str("apk"), sha256 = unsigned.str("sha256"),
            size = unsigned.long("size"),
            notes = (unsigned["notes"] as? JsonPrimitive)?.content ?: "",
        )

        prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
        Lina.instance.onMain {
            // A descriptor we can read that isn't newer is not an
            // update — and isn't an error either.
            available = rel.takeIf { it.code > BuildConfig.VERSION_CODE }
            lastChecked = System.currentTimeMillis()
            onDone?.invoke()
        }
    }

    /**
     * A key that is absent or not a primitive both throw the same "missing" message.
     */
    private fun JsonObject.str(k: String) =
        (this[k] as? JsonPrimitive)?.content ?: throw Exception("в описании нет «$k»")
    /**
     * A value that does not parse as a number is treated as missing.
     */
    private fun JsonObject.long(k: String) =
        (this[k] as? JsonPrimitive)?.longOrNull ?: throw Exception("в описании нет «$k»")

    /** Hand the APK to the system installer. Without the permission to
     *  install apps, the settings screen for it is opened instead. */
    fun install(ctx: Context) {
        // Without a known release there is nothing to install.
        val rel = available ?: return
        val pm = ctx.packageManager
        if (!pm.canRequestPackageInstalls()) {
            // NEW_TASK lets this start from a non-Activity context; busy is left empty so the user
            // can simply tap again.
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            error = "Разрешите Lina устанавливать приложения и нажмите «Обновить» ещё раз"
            return
        }

        work("качаю") {
            // Naming the file by release code lets a partial download of the same release resume,
            // while a newer release starts a fresh file.
            val apk = File(ctx.cacheDir, "update-${rel.code}.apk")
            download("$baseUrl${rel.apk}", apk, rel.size)

            // The APK is never trusted by where it came from, only by
            // what it hashes to — and that hash arrived inside a
            // signed descriptor.
            val digest = MessageDigest.getInstance("SHA-256")
            apk.inputStream().use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // The digest is rendered as lower-case hex and compared as a string, so the
            // descriptor's sha256 must be lower-case too.
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (got != rel.sha256) {
                // Deleting the bad file makes the next attempt download from zero instead of
                // resuming corrupt bytes.
                apk.delete()
                throw Exception("файл обновления скачался испорченным — попробуйте ещё раз")
            }

            // The watchdog tests for this exact label, and because it differs from "качаю" the
            // final clear in work leaves it in place until finished runs.
            Lina.instance.onMain { busy = "ставлю" }
            val installer = pm.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            // setRequireUserAction exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) {
                params.setRequireUserAction(
                    if (askAlways) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                )
            }
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own broadcast intent.
            val sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                session.openWrite("lina.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync flushes the written bytes to the session before commit.
                    session.fsync(out)
                }
                session.commit(
                    PendingIntent.getBroadcast(
                        ctx, sid, Intent(ctx, UpdateReceiver::class.java),
                        // Mutable: the installer fills its status
                        // extras into this intent.
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ).intentSender
                )
            }

            // If the installer hasn't answered within three minutes,
            // give up and say so instead of spinning forever.
            watchdog?.cancel()
            // A daemon timer does not keep the process alive; any earlier watchdog was cancelled
            // just above so only one runs.
            watchdog = Timer("lina-update-watch", true).apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        Lina.instance.onMain {
                            // A pending confirmation means the installer did answer, so the
                            // watchdog leaves that state alone.
                            if (busy == "ставлю" && confirm == null)
                                finished("Android не ответил на установку. Нажмите «Обновить» ещё раз; если не поможет — поставьте Lina с сайта поверх этой, переписка сохранится.")
                        }
                    }
                }, 180_000)
            }
        }
    }

    private var watchdog: Timer? = null

    /**
     * Resets every install-related field; the watchdog is cancelled first so it cannot fire after
     * the state was cleared.
     */
    internal fun finished(message: String) {
        watchdog?.cancel(); watchdog = null
        confirm = null
        Notifications.cancelUpdate(Lina.instance)
        busy = ""
        error = message
    }

    /** Opens the installer's confirmation screen the system asked for. */
    fun showConfirm(ctx: Context) {
        // If starting the activity throws, confirm is kept, so the confirm button stays and can be
        // tried again.
        val intent = confirm ?: return
        try {
            ctx.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Notifications.cancelUpdate(ctx)
        } catch (e: Exception) {
            error = "Окно установки не открылось: ${e.message}"
        }
    }

    /** Keeps another update server in prefs (runs and tests point it at this machine);
     *  null removes the override, so [DEFAULT_URL] applies again. */
    fun overrideUrl(url: String?) {
        val e = prefs.edit()
        // A trailing slash is added because baseUrl is concatenated directly with "android/…" and
        // the APK path.
        if (url == null) e.remove("url") else e.putString("url", if (url.endsWith("/")) url else "$url/")
        e.apply()
    }

    private fun work(what: String, task: () -> Unit) {
        // A second request while one runs is ignored silently, not queued.
        if (busy.isNotEmpty()) return
        busy = what
        error = ""
        Thread({
            try {
                task()
            } catch (e: Exception) {
                Lina.instance.onMain {
                    busy = ""
                    error = e.message ?: "не вышло"
                }
            }
            // busy is cleared only if it still holds the starting label, so progress text and the
            // installing label set by install survive the task's end.
            Lina.instance.onMain { if (busy == what || busy == "проверяю") busy = "" }
        }, "lina-update").start()
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The read timeout applies to each blocking read, not to the whole transfer.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "Lina-Android/3.3.18")
        }

    private fun get(url: String, missingOk: Boolean = false): ByteArray? {
        val conn = open(url)
        try {
            if (missingOk && conn.responseCode == 404) return null
            // This non-IO exception is not caught below and keeps its status message.
            if (conn.responseCode != 200) throw Exception("сервер обновлений ответил ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            throw Exception("до сервера обновлений не достучаться")
        } finally {
            conn.disconnect()
        }
    }

    /** Resumes if the file is there and shorter than expected. */
    private fun download(url: String, dst: File, size: Long) {
        // Only a file shorter than the expected size is resumed, e.g. 20 MB of 50 MB gives offset
        // 20 MB; a missing file, or one of full or greater length, is deleted and fetched from
        // zero.
        val offset = if (dst.exists() && dst.length() < size) dst.length() else { dst.delete(); 0L }
        if (offset == size) return
        val conn = open(url)
        // The Range header must be set before responseCode sends the request.
        if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")
        try {
            // If the server ignores Range and answers 200, the file is reopened without append,
            // which truncates it, and counting restarts at zero.
            val resuming = offset > 0 && conn.responseCode == 206
            if (conn.responseCode != 200 && conn.responseCode != 206)
                throw Exception("сервер обновлений ответил ${conn.responseCode}")
            var done = if (resuming) offset else 0L

            conn.inputStream.use { input ->
                FileOutputStream(dst, resuming).use { out ->
                    val buf = ByteArray(65536)
                    var last = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // For example 5,242,880 of 10,485,760 bytes gives 50; a post to the main
                        // thread happens only when the whole percentage changes.
                        val pct = (100 * done / size).toInt()
                        if (pct != last) {
                            last = pct
                            Lina.instance.onMain { busy = "качаю $pct %" }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A half file is kept on purpose — the next tap resumes it.
            throw Exception("связь оборвалась — нажмите «Обновить» ещё раз, скачается с места")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0aff" gives 10 and -1; a non-hex pair
     * throws.
     */
    private fun hexToBytes(h: String): ByteArray =
        h.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Once an hour. */
    private const val EVERY_MS = 60 * 60 * 1000L

    /** The update server. */
    const val DEFAULT_URL = "https://updates.example/"

    /**
     * Set only on the main thread after a finished check, whether or not an update was found.
     */
    var lastChecked by mutableStateOf(0L)
        private set

    var busy by mutableStateOf("") ; private set
    var error by mutableStateOf("") ; private set
    /**
     * Holds a release only when its code is above the running VERSION_CODE.
     */
    var available by mutableStateOf<Release?>(null) ; private set

    /** The installer's confirmation intent, waiting for the user. */
    var confirm by mutableStateOf<Intent?>(null) ; internal set

    /** Ask the user even where Android 12+ could install without asking. */
    var askAlways: Boolean = false

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The preferences are looked up on each access; the keys used are url, later and checked.
     */
    private val prefs get() = Lina.instance.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /**
     * size is the byte count used both to resume and to compute progress; apk is a path relative
     * to baseUrl.
     */
    data class Release(
        val code: Long, val name: String, val apk: String,
        val sha256: String, val size: Long, val notes: String,
    )
}

/**
 * Shows the available release with its size and notes, and either the confirm button, the current
 * step, or the update and later buttons.
 */
@Composable
fun UpdateBanner() {
    val info = Updates.available ?: return
    // Отложенный выпуск не показываем, пока не идёт установка.
    val later = remember(info.code) { mutableStateOf(Updates.dismissed(info)) }
    if (later.value && Updates.busy.isEmpty()) return
    val ctx = LocalContext.current

    Column(modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth()
        .glass(RoundedCornerShape(18.dp), 1.3f).padding(14.dp)) {
        Text("Вышла Lina ${info.name}", fontFamily = Montserrat, fontWeight = FontWeight.SemiBold)
        // Size in MiB rounded to whole numbers, e.g. 15,728,640 bytes shows as 15.
        val mb = "%.0f МБ".format(info.size / 1_048_576.0)
        val meta = if (info.notes.isBlank()) mb else "${info.notes} · $mb"
        Text(meta, color = LinaColors.textDim, fontSize = 13.sp,
            modifier = androidx.compose.ui.Modifier.padding(top = 2.dp))
        if (Updates.error.isNotEmpty()) {
            Text(Updates.error, color = LinaColors.warn, fontSize = 12.sp,
                modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
        Row(modifier = androidx.compose.ui.Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            val confirm = Updates.confirm
            // A pending installer confirmation takes priority over the busy text, which takes
            // priority over the two buttons.
            if (confirm != null) {
                LinaButton("Подтвердить установку", onClick = { Updates.showConfirm(ctx) },
                    modifier = androidx.compose.ui.Modifier.weight(1f))
            } else if (Updates.busy.isNotEmpty()) {
                // The step label is shown capitalised with an ellipsis, e.g. "качаю 42 %" becomes
                // "Качаю 42 %…".
                Text("${Updates.busy.replaceFirstChar { ch -> ch.uppercase() }}…",
                    color = LinaColors.peach,
                    modifier = androidx.compose.ui.Modifier.padding(vertical = 13.dp))
            } else {
                LinaButton("Обновить", onClick = { Updates.install(ctx) },
                    modifier = androidx.compose.ui.Modifier.weight(1f))
                // Setting the local flag hides the banner at once, without waiting for the stored
                // value to be read again.
                GhostButton("Потом", onClick = {
                    Updates.later(info); later.value = true
                }, modifier = androidx.compose.ui.Modifier.weight(1f))
            }
        }
    }
}
