package ru.solsalin.messenger

import android.graphics.Bitmap

/** Кандидат: ключ, имя, ник и миниатюра. */
private data class Candidate(val key: String, val name: String, val nick: String, val thumb: Bitmap?)
