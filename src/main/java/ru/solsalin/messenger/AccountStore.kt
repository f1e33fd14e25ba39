package ru.solsalin.messenger

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.solsalin.protocol.B64

/** Аккаунт этого устройства в личных файлах приложения: энтропия ключа, seed устройства, имя и релей. */
class AccountStore(context: Context) {
    data class Account(val entropy: ByteArray, val deviceSeed: ByteArray, val displayName: String, val relay: String)

    private val file = File(context.filesDir, "account.json")

    fun load(): Account? {
        if (!file.isFile) return null
        val o = Json.parseToJsonElement(file.readText()).jsonObject
        fun s(k: String) = o[k]?.jsonPrimitive?.content ?: ""
        return Account(B64.fromStd(s("entropy")), B64.fromStd(s("device_seed")), s("display_name"), s("relay"))
    }

    fun save(a: Account) {
        val o = JsonObject(mapOf(
            "entropy" to JsonPrimitive(B64.std(a.entropy)),
            "device_seed" to JsonPrimitive(B64.std(a.deviceSeed)),
            "display_name" to JsonPrimitive(a.displayName),
            "relay" to JsonPrimitive(a.relay),
        ))
        // Пишем во временный файл и переименовываем: оборванная запись не портит прежний аккаунт.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(o.toString())
        if (!tmp.renameTo(file)) error("аккаунт не сохранился")
    }

    fun forget() {
        file.delete()
    }
}
