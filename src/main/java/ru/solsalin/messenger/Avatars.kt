package ru.solsalin.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Аватарки: своя (WebP 256 px и миниатюра 64 px) и подписчиков хранятся на диске, декод
 *  кэшируется. [tick] меняется при любой правке — Compose от него перерисовывает. */
object Avatars {
    val tick = mutableIntStateOf(0)

    /**
     * mkdirs runs on every access, so writes never fail because the folder is gone.
     */
    private val dir get() = File(Lina.instance.filesDir, "avatars").apply { mkdirs() }
    private fun ownFull() = File(dir, "me.webp")
    private fun ownThumb() = File(dir, "me_thumb.webp")
    private fun friendFile(pub: String) = File(dir, "$pub.webp")

    // Файл подписчика должен лежать прямо в папке аватарок.
    private fun inDir(f: File): Boolean = f.canonicalFile.parentFile == dir.canonicalFile

    // Кэш декодированных аватарок: pubkey → bitmap (null — картинки нет).
    // changed() сбрасывает его целиком.
    private val cache = HashMap<String, ImageBitmap?>()

    // Проверка «уже спросили» живёт только в памяти: перезапуск — повод переспросить.
    private var asked = false

    fun refresh() {
        changed()
    }

    private fun changed() {
        synchronized(cache) { cache.clear() }
        Lina.instance.onMain { tick.intValue++ }
    }

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Аватарка по pubkey (свой или подписчика), null — нет. Кэш на pubkey, сброс в changed(). */
    fun image(pub: String): ImageBitmap? = synchronized(cache) {
        // Only a found picture returns early; a stored null means another disk and clubs lookup on
        // the next call.
        cache[pub]?.let { return it }
        val me = Lina.instance.me
        val f = when {
            // Our own pubkey maps to the full 256 px file, not the thumbnail.
            me != null && pub == me.pub -> ownFull()
            else -> friendFile(pub)
        }
        var decoded: ImageBitmap? = null
        if (f.isFile) {
            decoded = BitmapFactory.decodeFile(f.path)?.asImageBitmap()
        } else {
            // На диске нет — берём байты аватарки у клубов.
            val fromDb = Lina.instance.messenger?.clubs?.face(pub)
            if (fromDb != null) {
                decoded = BitmapFactory.decodeByteArray(fromDb, 0, fromDb.size)?.asImageBitmap()
            }
        }
        cache[pub] = decoded
        decoded
    }

    /** Свои полные байты WebP для отправки. */
    fun ownBytes(): ByteArray? = ownFull().takeIf { it.isFile }?.readBytes()
    fun ownThumbBytes(): ByteArray? = ownThumb().takeIf { it.isFile }?.readBytes()

    /** Поставить свою из выбранной картинки: поворот по EXIF, квадратная вырезка по центру,
     *  WebP 256 px и миниатюра 64 px; затем сохранить и анонсировать. */
    fun setOwnFromUri(uri: Uri) {
        val ctx = Lina.instance
        val raw = ctx.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Картинка не открылась")
        // Ориентацию из EXIF читаем отдельным потоком.
        val bitmap = Attachments.upright(raw, Attachments.orientation { ctx.contentResolver.openInputStream(uri) })
            ?: throw IllegalStateException("Картинка не открылась")
        // A 400×300 picture gives side 300, offsets 50 and 0, so the middle 300×300 is kept.
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - side) / 2,
            (bitmap.height - side) / 2,
            side,
            side,
        )
        val full = encode(square, 256, 88)
        val thumb = encode(square, 64, 80)
        setOwn(full, thumb, announce = true)
    }

    /** Квадрат size×size в WebP с заданным качеством. */
    private fun encode(b: Bitmap, size: Int, quality: Int): ByteArray {
        val scaled = Bitmap.createScaledBitmap(b, size, size, true)
        val out = ByteArrayOutputStream()
        // WEBP_LOSSY exists only from API 30; older devices use the deprecated WEBP format.
        val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
        else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        scaled.compress(format, quality, out)
        return out.toByteArray()
    }

    /** Сохранить свою: на диск + (опц.) запись профиля и анонс с версией. */
    fun setOwn(full: ByteArray, thumb: ByteArray, announce: Boolean) {
        ownFull().writeBytes(full)
        // An empty thumbnail leaves the previous thumbnail file in place; applyOwn passes empty
        // when none was sent.
        if (thumb.isNotEmpty()) ownThumb().writeBytes(thumb)
        // The cache is cleared before announcing, so the redraw reads the new file.
        changed()
        if (announce) tellOwn()
    }

    fun dropOwn(announce: Boolean) {
        ownFull().delete()
        ownThumb().delete()
        changed()
        if (announce) tellOwn()
    }

    /**
     * Without a database this returns 0 and stores nothing; otherwise the first call gives 1.
     */
    private fun bumpVersion(): Int {
        val db = Lina.instance.db ?: return 0
        val v = (db.setting("profile_version")?.toIntOrNull() ?: 0) + 1
        db.setSetting("profile_version", v.toString())
        return v
    }

    /** Запись профиля с новой версией, анонс версии и обновление аватарок клубов. */
    private fun tellOwn() {
        val m = Lina.instance.messenger ?: return
        // Bumped once, so the profile record and the announce carry the same version.
        val v = bumpVersion()
        m.sync("profile", ownFields() + mapOf("version" to v))
        m.announceProfile(v)
        m.clubs?.facesByVersion()
    }

    /** Собственные поля профиля для анонса и записи (имя не трогаем). */
    private fun ownFields(): Map<String, Any?> = mapOf(
        "avatar" to (ownBytes()?.b64() ?: ""),
        "avatar_thumb" to (ownThumbBytes()?.b64() ?: ""),
    )

    private fun ByteArray.b64() = Base64.encodeToString(this, Base64.NO_WRAP)

    /** Принять свою аватарку, присланную другим устройством. Пустой avatar — удалить свою. */
    fun applyOwn(p: JsonObject) {
        val raw = (p["avatar"] as? JsonPrimitive)?.content ?: return
        // announce = false: a change received from another device raises no version and sends no
        // announce.
        if (raw.isEmpty()) { dropOwn(announce = false); return }
        val full = Base64.decode(raw, Base64.DEFAULT)
        // Anything over 512 KiB is ignored without touching the current avatar.
        if (full.size > 524288) return
        val thumb = (p["avatar_thumb"] as? JsonPrimitive)?.content.orEmpty()
            .let { if (it.isEmpty()) ByteArray(0) else Base64.decode(it, Base64.DEFAULT) }
        setOwn(full, thumb, announce = false)
    }

    /** Ответ на «profile_ask»: шлём свой профиль с аватаркой и именем, не повышая версию. */
    fun answerAsk() {
        val m = Lina.instance.messenger ?: return
        // Nothing is sent while we have no avatar of our own.
        if (ownBytes() == null) return
        val db = Lina.instance.db ?: return
        val fields = ownFields()
        val version = db.setting("profile_version")?.toIntOrNull() ?: 0
        m.sync("profile", fields + mapOf("display_name" to db.setting("display_name"), "version" to version))
    }

    /** Если своей аватарки нет, а устройств не меньше двух, — один раз за процесс
     *  спросить её у других устройств. */
    fun askIfMissing() {
        val m = Lina.instance.messenger ?: return
        // asked is set before sending, so at most one ask goes out per process.
        if (asked || ownBytes() != null || m.deviceCount < 2) return
        asked = true
        m.sync("profile_ask", emptyMap())
    }

    /** SHA-256 файла аватарки подписчика, null — файла нет. */
    fun friendSha(pub: String): String? =
        friendFile(pub).takeIf { it.isFile }?.readBytes()?.let(::sha256)

    fun saveFriend(pub: String, bytes: ByteArray) {
        val f = friendFile(pub)
        // A pubkey containing path separators or ".." resolves outside the folder and is rejected.
        if (!inDir(f)) return
        f.writeBytes(bytes); changed()
    }

    /** Сохранить присланную копию аватарки подписчика на диск и отметить её версию. */
    fun applyFriendCopy(p: JsonObject) {
        val pub = (p["pubkey"] as? JsonPrimitive)?.content ?: return
        // The pubkey is checked before decoding, so a bad key never costs a base64 decode.
        if (!inDir(friendFile(pub))) return
        // Битая base64-строка — просто выходим.
        val bytes = try { Base64.decode((p["avatar"] as? JsonPrimitive)?.content.orEmpty(), Base64.DEFAULT) }
        catch (e: Exception) { return }
        // An empty or over 512 KiB picture is dropped before anything is saved or marked.
        if (bytes.isEmpty() || bytes.size > 524288) return
        saveFriend(pub, bytes)
        (p["version"] as? JsonPrimitive)?.content?.toIntOrNull()?.let { markSynced(pub, it) }
        // Сообщаем, что профиль подписчика обновился.
        Lina.instance.post("friend.profile", mapOf("pubkey" to pub))
    }

    fun dropFriend(pub: String) {
        val f = friendFile(pub)
        // The cache is reset only when a file was actually deleted.
        if (inDir(f) && f.delete()) changed()
    }

    /** Последняя сохранённая версия профиля подписчика. */
    fun syncedVersion(pub: String): Int? =
        Lina.instance.db?.setting("pv:$pub")?.toIntOrNull()

    fun markSynced(pub: String, version: Int) {
        Lina.instance.db?.setSetting("pv:$pub", version.toString())
    }
}

/** Круглая аватарка: картинка из [Avatars.image] по seed (pubkey), иначе инициалы на цветном круге;
 *  `online` — зелёная метка в углу. size — в dp. */
@Composable
fun Avatar(name: String, online: Boolean = false, size: Int = 40, seed: String = name, modifier: Modifier = Modifier) {
    val tick = Avatars.tick.intValue
    val image = remember(seed, tick) { Avatars.image(seed) }
    Box(modifier.size(size.dp)) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(avatarTints[Math.floorMod(seed.hashCode(), avatarTints.size)]),
            contentAlignment = Alignment.Center,
        ) {
            if (image != null) Image(image, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(initials(name), color = Color.White, fontSize = (size * 0.38f).sp, fontWeight = FontWeight(700), fontFamily = Montserrat)
        }
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size((size / 4).coerceAtLeast(8).dp).clip(CircleShape)
                .background(LinaColors.ok).border(2.dp, LinaColors.background, CircleShape),
        )
    }
}

private val avatarTints = listOf(
    Color(0xFFC97A58), Color(0xFF35577D), Color(0xFF5B8C6E), Color(0xFF8A5B9C), Color(0xFFB0894A), Color(0xFF4F7C9E),
)

/** Первые буквы двух первых слов имени. */
private fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }
