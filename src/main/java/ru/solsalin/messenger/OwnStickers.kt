package ru.solsalin.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Свои стикеры: паки лежат в `filesDir/stickers`, каждый — папка с `pak.json`
 * и файлами `{номер}.webp`. Папка `saved` («Сохранённые») — авто-пак.
 */
object OwnStickers {
    /** Предел паков на телефоне. */
    const val PACKS = 5
    /** Предел своих стикеров во всех паках вместе. */
    const val STICKERS = 50
    /** Предел стикеров в одном паке. */
    const val IN_PACK = 30

    private const val SAVED = "saved"

    /** Потолок веса одного стикера, байт. */
    private const val STATIC_LIMIT = 34 * 1024

    private fun root(ctx: Context): File = File(ctx.filesDir, "stickers").apply { mkdirs() }

    data class Pack(val id: String, val name: String, val numbers: List<Int>)

    /** Паки по времени создания. Папку с битым `pak.json` пропускаем. */
    fun list(ctx: Context): List<Pack> =
        (root(ctx).listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { dir ->
                try {
                    val obj = Json.parseToJsonElement(File(dir, "pak.json").readText()).jsonObject
                    Triple(
                        Pack(
                            id = dir.name,
                            name = obj["имя"]?.jsonPrimitive?.content ?: "Пак",
                            numbers = (obj["стикеры"] as? JsonArray ?: JsonArray(emptyList())).map {
                                // An entry with no numeric "номер" throws, and the whole folder is
                                // then skipped. Numbers without a matching file are dropped.
                                it.jsonObject["номер"]!!.jsonPrimitive.content.toInt()
                            }.filter { File(dir, "$it.webp").isFile },
                        ),
                        obj["создан"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                        dir,
                    )
                } catch (e: Exception) {
                    null
                }
            }
            .sortedBy { it.second }
            .map { it.first }

    fun bytes(ctx: Context, pack: String, n: Int): ByteArray =
        File(File(root(ctx), pack), "$n.webp").readBytes()

    private fun count(ctx: Context): Int = list(ctx).sumOf { it.numbers.size }

    private fun write(
        dir: File, name: String, numbers: List<Pair<Int, Int>>, created: Long,
    ) {
        // Пишем через .part и переименовываем, чтобы не оставить недописанный pak.json.
        val meta = File(dir, "pak.json.part")
        meta.writeText(buildJsonObject {
            put("имя", name)
            put("создан", created)
            put("стикеры", buildJsonArray {
                for ((n, bytes) in numbers) add(buildJsonObject {
                    put("номер", n)
                    put("имя", "")
                    put("вес", bytes)
                })
            })
        }.toString())
        // The folder is listed only once pak.json exists, and pak.json appears only after its full
        // text is written.
        meta.renameTo(File(dir, "pak.json"))
    }

    // ——— приём паков друзей ———

    data class Added(val name: String, val stickers: Int, val flattened: Int)

    class Refused(msg: String) : Exception(msg)

    /**
     * Читает текущую запись архива, но не больше [limit] байт;
     * если запись длиннее, возвращает null.
     */
    private fun readUpTo(z: ZipInputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val r = z.read(buf)
            if (r < 0) return out.toByteArray()
            // The check runs before the write, so the buffer never holds more than limit bytes. An
            // entry of exactly limit bytes is still returned.
            if (out.size() + r > limit) return null
            out.write(buf, 0, r)
        }
    }

    private fun animated(b: ByteArray): Boolean {
        // Анимированный webp: RIFF-контейнер с кадрами ANMF в первых 4 КБ.
        val s = String(b, 0, minOf(b.size, 4096), Charsets.ISO_8859_1)
        // ISO_8859_1 maps each byte to one char, so the ASCII tags are found byte for byte. Only
        // the first 4096 bytes are searched.
        return s.startsWith("RIFF") && s.contains("ANMF")
    }

    /**
     * Приводит картинку к потолку веса. Лёгкая статичная остаётся как есть,
     * иначе картинка пережимается в webp (анимированная — в один кадр), пока
     * не влезет. Второе значение — была ли картинка анимированной.
     */
    @Throws(Refused::class)
    private fun fit(b: ByteArray): Pair<ByteArray, Boolean> {
        val flat = animated(b)
        // An animated image is re-encoded even when it is under the cap, so it is stored as a
        // single still frame.
        if (!flat && b.size <= STATIC_LIMIT) return b to false

        val src = BitmapFactory.decodeByteArray(b, 0, b.size)
            ?: throw Refused("картинка не открылась")
        // Сначала уменьшаем сторону, на каждой стороне качество снижаем понемногу.
        for (side in listOf(256, 176, 128)) {
            // Each side is scaled from the original src, and division is integer. For example,
            // 512x300 at side 256 becomes 256x150. An image already within the side is used
            // unchanged.
            val bmp = if (maxOf(src.width, src.height) > side) Bitmap.createScaledBitmap(
                src, src.width * side / maxOf(src.width, src.height),
                src.height * side / maxOf(src.width, src.height), true,
            ) else src
            // With three sides and three qualities, there are at most nine encodes before the
            // sticker is refused.
            for (q in listOf(85, 70, 55)) {
                val out = ByteArrayOutputStream()
                bmp.compress(
                    if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
                    else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP, q, out,
                )
                // STATIC_LIMIT is 34 * 1024 = 34816 bytes.
                if (out.size() <= STATIC_LIMIT) return out.toByteArray() to flat
            }
        }
        throw Refused("стикер не ужался")
    }

    /**
     * Принимает zip с паком друга: `pak.json` плюс `{номер}.webp`.
     */
    @Throws(IOException::class, Refused::class)
    fun importPack(ctx: Context, archive: File): Added {
        val have = list(ctx)
        if (have.size >= PACKS) throw Refused(
            "Паков уже $PACKS — это предел на телефоне. " +
            "Удалите лишний (долгое нажатие на имя пака в панели стикеров), " +
            "и пак друга встанет на его место.",
        )
        var room = STICKERS - have.sumOf { it.numbers.size }
        if (room <= 0) throw Refused(
            "Своих стикеров уже $STICKERS — это предел. " +
            "Освободите место, и пак друга встанет.",
        )

        // Сначала собираем стикеры в память, папку создаём, только если что-то нашлось.
        var name = "Пак от друга"
        val stickers = ArrayList<Pair<ByteArray, Boolean>>() // (webp, был анимированным?)
        ZipInputStream(archive.inputStream().buffered()).use { z ->
            var entry = z.nextEntry
            while (entry != null) {
                when {
                    // An oversized or unparsable pak.json keeps the default name. A parsed name is
                    // cut to 40 chars.
                    entry.name == "pak.json" -> try {
                        val text = readUpTo(z, 256 * 1024)
                        if (text != null) name = Json.parseToJsonElement(text.decodeToString())
                            .jsonObject["имя"]?.jsonPrimitive?.content?.take(40) ?: name
                    } catch (e: Exception) {
                    }
                    // Once min(IN_PACK, room) stickers are taken, further webp entries are
                    // skipped, but the loop keeps going so a pak.json later in the archive is
                    // still read.
                    entry.name.matches(Regex("\\d+\\.webp")) &&
                        stickers.size < minOf(IN_PACK, room) -> {
                        // Слишком тяжёлые файлы не берём.
                        val raw = readUpTo(z, 256 * 1024)
                        // A sticker that fails to decode or shrink is dropped, and the rest of the
                        // pack is still imported.
                        if (raw != null) try {
                            stickers += fit(raw)
                        } catch (e: Exception) {
                        }
                    }
                }
                entry = z.nextEntry
            }
        }
        if (stickers.isEmpty()) throw Refused("В этом паке не нашлось ни одной картинки.")

        // The folder id is the first 12 hex chars of a random UUID.
        val dir = File(root(ctx), UUID.randomUUID().toString().replace("-", "").take(12))
        dir.mkdirs()
        // Нумерация подряд с единицы.
        stickers.forEachIndexed { i, (bytes, _) -> File(dir, "${i + 1}.webp").writeBytes(bytes) }
        // Numbers match the file names 1..N written above, and the weight is each file's byte
        // size.
        write(dir, name, stickers.mapIndexed { i, (b, _) -> i + 1 to b.size }, System.currentTimeMillis() / 1000)
        room = stickers.size // сколько влезло, а не сколько прислали
        // The third value counts the stickers that were animated before fit.
        return Added(name, room, stickers.count { it.second })
    }

    /**
     * Добавляет стикер в «Сохранённые» — авто-пак в папке `saved`.
     */
    @Throws(Refused::class)
    fun addOne(ctx: Context, sticker: ByteArray): Added {
        val packs = list(ctx)
        var saved = packs.find { it.id == SAVED }
        when {
            // A new «Сохранённые» pack counts against PACKS only when the saved folder is not
            // listed yet.
            saved == null && packs.size >= PACKS -> throw Refused(
                "Паков уже $PACKS — это предел на телефоне. " +
                "Удалите лишний, и «Сохранённые» встанут.",
            )
            packs.sumOf { it.numbers.size } >= STICKERS -> throw Refused(
                "Своих стикеров уже $STICKERS — это предел.",
            )
            (saved?.numbers?.size ?: 0) >= IN_PACK -> throw Refused(
                "В «Сохранённых» уже $IN_PACK — это предел пака.",
            )
        }
        // Каждый сохраняемый стикер проходит общий потолок веса.
        val (stored, flattened) = fit(sticker)

        val dir = File(root(ctx), SAVED)
        dir.mkdirs()
        // Одинаковый стикер дважды не храним.
        if (saved != null && saved.numbers.any { File(dir, "$it.webp").readBytes().contentEquals(stored) })
            throw Refused("Этот стикер уже в «Сохранённых».")

        // Numbers only grow and gaps are not reused. For example, 1, 2, 5 gives 6.
        val n = (saved?.numbers?.maxOrNull() ?: 0) + 1
        File(dir, "$n.webp").writeBytes(stored)
        val all = (saved?.numbers ?: emptyList()) + n
        write(
            dir, "Сохранённые",
            all.map { it to File(dir, "$it.webp").length().toInt() },
            // Дата создания сохраняется, чтобы пак остался на своём месте в списке.
            created = saved?.let { createdOf(dir) } ?: (System.currentTimeMillis() / 1000),
        )
        return Added("Сохранённые", 1, if (flattened) 1 else 0)
    }

    private fun createdOf(dir: File): Long = (try {
        Json.parseToJsonElement(File(dir, "pak.json").readText())
            .jsonObject["создан"]?.jsonPrimitive?.content?.toLongOrNull()
    } catch (e: Exception) {
        null
    }) ?: 0L

    fun delete(ctx: Context, pack: String) {
        // Deletion happens only when the parent of the resolved path is the stickers folder. An id
        // like "a/b" has another parent and is ignored.
        File(root(ctx), pack).takeIf { it.parentFile == root(ctx) }?.deleteRecursively()
    }
}
