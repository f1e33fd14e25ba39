package ru.solsalin.protocol

import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class Clubs {
    companion object {
        // ---------- файлы / каналы / комнаты ----------

        val FILE_KINDS = setOf("image", "video", "audio", "voice", "file")

        val HISTORY_KINDS = setOf("text", "стикер")

        /** Тип вложения по MIME. */
        fun kindOf(mime: String): String = when {
            // Matching is case-sensitive and by prefix only, so "IMAGE/PNG" or "text/plain" falls
            // through to "file".
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            else -> "file"
        }

        /** Сделать имя файла безопасным для ФС. */
        fun safeFileName(raw: String): String =
            raw.trim().replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "_")
                .trimStart('.', ' ').take(120).ifEmpty { "file" }

        /**
         * Не перезаписать существующий файл: «имя (2).ext» и т.п.
         */
        fun uniqueFile(dir: File, name: String): File {
            // The directory is created first so the existence checks below look in a real
            // directory.
            dir.mkdirs()
            val first = File(dir, name); if (!first.exists()) return first
            val dot = name.lastIndexOf('.')
            // The dot must be past position 0, so ".bashrc" keeps its whole name as the base, and
            // "a.tar.gz" splits at the last dot, giving "a.tar (1).gz".
            val (base, ext) = if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
            // Tries "(1)" through "(999)" in order and returns the first name not on disk, so
            // earlier gaps are filled first.
            for (i in 1 until 1000) {
                val f = File(dir, "$base ($i)$ext"); if (!f.exists()) return f
            }
            // практически недостижимо: тысяча «(n)» уже занято. last-resort — без перебора.
            return File(dir, "$base (${System.currentTimeMillis()})$ext")
        }

        /** Имя комнаты канала: хэш секрета клуба и канала. */
        @Throws(NoSuchAlgorithmException::class)
        fun roomName(secret: String, ch: String): String =
            sha256Hex("lina-komnata\n$secret\n$ch".toByteArray())

        /** Ключ комнаты канала: хэш секрета клуба и канала (отдельный домен). */
        @Throws(NoSuchAlgorithmException::class)
        fun roomKey(secret: String, ch: String): String =
            sha256Hex("lina-klyuch\n$secret\n$ch".toByteArray())

        /**
         * Returns 64 lowercase hex characters, two per byte; "%02x" formats a negative byte
         * unsigned, so -1 becomes "ff".
         */
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Hex(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /**
         * A random UUID without dashes, always 32 hex characters.
         */
        private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

        /** Является ли собеседник клубом. */
        fun isClub(peer: String): Boolean = peer.startsWith("club-")
    }

    /** Клуб. */
    data class Club(
        val id: String,
        val name: String,
        val avatar: String,
        val owner: String,
        val version: Long,
        val fingerprint: String,
        val state: String,
        val invitedBy: String,
        val channels: List<JsonObject>,
        val secret: String,
        val mutes: Map<String, Double>,
        val bans: Map<String, Double>,
        val modlog: JsonArray,
        val general: String,
        val members: List<Member>,
    ) {
        /** Роль участника в этом клубе ("" если не в составе). */
        fun roleOf(pubkey: String): String = members.firstOrNull { it.pubkey == pubkey }?.role ?: ""
    }

    data class Member(
        val pubkey: String,
        val role: String,
        val name: String,
        val nickname: String,
        val addedAt: Double,
        val away: Boolean,
    )

    data class RoomPass(val url: String, val token: String, val key: String)
}
