package ru.solsalin.messenger

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Значки-заглушки: по одной простой сплошной фигуре на значок (сетка 24×24), цвет задаёт tint.

private fun icon(name: String, side: Float = 24f, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, side.dp, side.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathFillType = PathFillType.NonZero, pathBuilder = shape)
        .build()

/** Многоугольник по парам координат. */
private fun PathBuilder.poly(vararg xy: Float) {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

private fun PathBuilder.rect(l: Float, t: Float, r: Float, b: Float) = poly(l, t, r, t, r, b, l, b)

/** Круг; обход против часовой (`cw = false`) вырезает дыру в фигуре под ним. */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float, cw: Boolean = true) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, true, cw, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, cw, -2 * r, 0f)
    close()
}

object LinaIcons {
    /** Колокол. */
    val alarm = icon("alarm") { poly(12f, 3f, 17f, 7f, 18f, 16f, 20f, 18f, 4f, 18f, 6f, 16f, 7f, 7f); circle(12f, 20.5f, 1.5f) }
    /** Треугольник вправо. */
    val play = icon("play") { poly(7f, 4f, 20f, 12f, 7f, 20f) }
    /** Две полосы. */
    val pause = icon("pause") { rect(6f, 4f, 10f, 20f); rect(14f, 4f, 18f, 20f) }
    /** Двусторонняя горизонтальная стрелка. */
    val flip = icon("flip") { poly(2f, 12f, 8f, 6f, 8f, 10f, 16f, 10f, 16f, 6f, 22f, 12f, 16f, 18f, 16f, 14f, 8f, 14f, 8f, 18f) }
    /** Круг. */
    val phone = icon("phone") { circle(12f, 12f, 8f) }
    /** Горизонтальная плашка (положить трубку). */
    val phoneOff = icon("phoneOff") { rect(3f, 9f, 21f, 15f) }
    /** Вертикальная капсула на подставке. */
    val mic = icon("mic") { rect(9f, 3f, 15f, 15f); rect(11f, 15f, 13f, 19f); rect(7f, 19f, 17f, 21f) }
    /** Косая черта. */
    val micOff = icon("micOff") { poly(4f, 6f, 6f, 4f, 20f, 18f, 18f, 20f) }
    /** Камера: корпус и раструб. */
    val video = icon("video") { poly(3f, 6f, 15f, 6f, 15f, 10f, 21f, 6f, 21f, 18f, 15f, 14f, 15f, 18f, 3f, 18f) }
    /** Громкоговоритель. */
    val volume = icon("volume") { poly(3f, 9f, 8f, 9f, 14f, 4f, 14f, 20f, 8f, 15f, 3f, 15f) }
    /** Три горизонтальные полосы разной длины. */
    val sliders = icon("sliders") { rect(3f, 5f, 21f, 7f); rect(3f, 11f, 15f, 13f); rect(3f, 17f, 18f, 19f) }
    /** Угол влево. */
    val left = icon("left") { poly(15f, 4f, 17f, 6f, 11f, 12f, 17f, 18f, 15f, 20f, 7f, 12f) }
    /** Стрелка вправо с хвостом. */
    val send = icon("send") { poly(3f, 4f, 21f, 12f, 3f, 20f, 6f, 12f) }
    /** Кольцо. */
    val power = icon("power") { circle(12f, 12f, 9f); circle(12f, 12f, 6f, cw = false) }
    /** Экран на ножке. */
    val monitor = icon("monitor") { rect(2f, 4f, 22f, 16f); rect(11f, 16f, 13f, 19f); rect(7f, 19f, 17f, 21f) }
    /** Нота. */
    val music = icon("music") { circle(8f, 17f, 4f); rect(10f, 3f, 12f, 17f); poly(12f, 3f, 19f, 6f, 19f, 9f, 12f, 6f) }
}

object Glyphs {
    /** Стрелка «назад» на 32 dp. */
    val back32 = icon("back32", 32f) { poly(4f, 12f, 11f, 5f, 11f, 10f, 20f, 10f, 20f, 14f, 11f, 14f, 11f, 19f) }
}
