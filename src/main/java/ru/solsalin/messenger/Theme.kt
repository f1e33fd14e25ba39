/*
 * Builds the app's dark visual language for Compose: variable-weight font families, a fixed color
 * palette, a MaterialTheme wrapper, and reusable background, modifier and component pieces made
 * from them. LinaFrame stacks an opaque fill, AuroraBackground and a bordered content box;
 * AuroraBackground waits for its measured size, then asks aurora for a half-resolution bitmap once
 * per size and stretches it to fill. The Modifier extensions supply fills and borders, and
 * LinaButton, GhostButton and GlassField choose among them by enabled or focus state. LinaColors,
 * Montserrat and Inter are shared read-only top-level values used across the composables.
 */
package ru.solsalin.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random

/** Montserrat (заголовки) и Inter (тело) — переменные шрифты из ресурсов. */
val Montserrat = FontFamily(listOf(400, 500, 600, 700, 800).map { variable(R.font.montserrat, it) })
/**
 * Inter registers weights 400–700 only, while Montserrat also has 800; both build their fonts
 * through the helper below, one Font per listed weight.
 */
val Inter = FontFamily(listOf(400, 500, 600, 700).map { variable(R.font.inter, it) })
/**
 * Registers one resource under FontWeight(w) and also sets the variable font's standard weight
 * axis to the same w, so a single font file is drawn at each requested weight.
 */
@OptIn(ExperimentalTextApi::class)
private fun variable(res: Int, w: Int) = Font(
    res, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/** Палитра: тёмно-синяя база, персиковый и тёплый акценты, неоновая синяя кромка. */
object LinaColors {
    // Colors are ARGB literals; all are fully opaque except bubbleOutBorder, whose 0x66 alpha
    // makes it about 40% opaque peach.
    val background = Color(0xFF0B0F16)
    val surface = Color(0xFF151C28)
    val surfaceHigh = Color(0xFF1E2738)
    val surfaceDeep = Color(0xFF080B11)
    val text = Color(0xFFECEFF4)
    val textDim = Color(0xFF9AA4B5)
    val textFaint = Color(0xFF636D7D)
    val peach = Color(0xFFF2A27E)
    val peachGlow = Color(0xFFF6B892)
    val peachDeep = Color(0xFFC97A58)
    val accent = Color(0xFFFF9F7A)
    val warn = Color(0xFFF2C14E)
    val danger = Color(0xFFE5534B)
    val ok = Color(0xFF4CC38A)
    val ember = Color(0xFFD9825E)
    val emberDeep = Color(0xFFA8553A)
    val navyNeon = Color(0xFF5B8CFF)
    val navy0 = Color(0xFF141E30)
    val bubbleOut = Color(0xFF33241F)
    val bubbleIn = Color(0xFF182131)
    val bubbleOutBorder = Color(0x66F2A27E)
}

/** Корень дизайн-системы: тёмная схема, персиковый акцент. */
@Composable
fun LinaTheme(content: @Composable () -> Unit) {
    // bodyMedium and bodySmall copy this style and change only the size to 14 and 12 sp, so all
    // three body styles keep the 21 sp line height.
    val body = TextStyle(fontFamily = Inter, fontSize = 15.sp, lineHeight = 21.sp)
    // Roles not set here keep the library's dark defaults; surfaceContainerHigh is given the same
    // color as surface.
    val scheme = darkColorScheme(
        primary = LinaColors.peach,
        onPrimary = LinaColors.background,
        background = LinaColors.background,
        onBackground = LinaColors.text,
        surface = LinaColors.surface,
        onSurface = LinaColors.text,
        surfaceVariant = LinaColors.surfaceHigh,
        onSurfaceVariant = LinaColors.textDim,
        error = LinaColors.danger,
        surfaceContainerHigh = LinaColors.surface,
    )
    // Headline, title and labelLarge styles use Montserrat and the body styles use Inter;
    // typography slots not listed keep Material's defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            headlineLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight(800), fontFamily = Montserrat),
            headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight(700), fontFamily = Montserrat),
            titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight(700), fontFamily = Montserrat),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight(600), fontFamily = Montserrat),
            bodyLarge = body,
            bodyMedium = body.copy(fontSize = 14.sp),
            bodySmall = body.copy(fontSize = 12.sp),
            labelLarge = TextStyle(fontSize = 12.sp, fontWeight = FontWeight(600), fontFamily = Montserrat, letterSpacing = 1.sp),
        ),
        content = content,
    )
}

/** Каркас окна: аврора-фон + неоновая внутренняя рамка. */
@Composable
fun LinaFrame(content: @Composable BoxScope.() -> Unit) {
    // Alpha is scaled by 0.45, so opaque stops end at 0.45 and transparent stops stay at 0;
    // without start and end offsets the gradient runs diagonally from the top-left corner across
    // the drawn area.
    val frame = Brush.linearGradient(
        listOf(LinaColors.navyNeon, Color.Transparent, LinaColors.peach, Color.Transparent, LinaColors.ember)
            .map { it.copy(alpha = it.alpha * 0.45f) },
    )
    // Drawing order inside the outer box is the opaque background, then the aurora bitmap, then
    // the bordered box holding the content on top.
    Box(Modifier.fillMaxSize().background(LinaColors.background)) {
        AuroraBackground()
        Box(Modifier.fillMaxSize().border(BorderStroke(1.5.dp, frame))) {
            content()
        }
    }
}

/** Статичный аврора-фон: тёмная база с радиальными всполохами, растянутая на весь экран. */
@Composable
fun AuroraBackground() {
    // Битмап рисуется заново только при смене размера, а не каждый кадр.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Before the first layout size is IntSize.Zero, so field is null and nothing is drawn; only
    // width is checked, so a zero height still reaches aurora, which clamps it to one pixel.
    val field = remember(size) { if (size.width > 0) aurora(size.width, size.height) else null }
    // Writing size here changes the remember key above, which makes the next composition build a
    // new bitmap for the new size.
    Box(Modifier.fillMaxSize().onSizeChanged { size = it }) {
        field?.let {
            // FillBounds stretches the half-size bitmap to the box without keeping aspect, which
            // is close to exact because aurora halves both sides.
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        }
    }
}

/** Красит аврору один раз: тёмная база с четырьмя размытыми всполохами, затем тонкое зерно
 *  (дизеринг), чтобы медленные градиенты не полосились на 8-битных экранах.
 *  Рисуется в половине разрешения и растягивается при выводе. */
private fun aurora(w: Int, h: Int): Bitmap {
    // Half resolution scaled back up: one quarter of the pixel work.
    val sw = maxOf(1, w / 2)
    // Example: a 1080×2400 box gives a 540×1200 bitmap; a 1-pixel side gives 0 after halving and
    // is raised to 1.
    val sh = maxOf(1, h / 2)
    val bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // This one Paint is reused for the base and for every orb; each step replaces its shader
    // before drawing.
    val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    // База: тёмно-синий вертикальный градиент, темнеющий к низу.
    p.shader = LinearGradient(
        0f, 0f, 0f, sh.toFloat(),
        intArrayOf(0xFF101827.toInt(), 0xFF0A0E15.toInt(), 0xFF090C12.toInt()),
        null, Shader.TileMode.CLAMP,
    )
    // The base covers the whole bitmap, so every pixel is opaque before the orbs blend on top.
    canvas.drawRect(0f, 0f, sw.toFloat(), sh.toFloat(), p)

    // Всполохи: цвет, непрозрачность, центр (доли ширины/высоты) и радиус (доля большей стороны).
    fun orb(color: Int, a: Float, cx: Float, cy: Float, g: Float) {
        // Any alpha bits in the color are dropped and replaced by a × 255 scaled per stop; for a =
        // 0.55, al = 140 and the five stops get alphas 140, 100, 53, 16 and 0.
        val c = color and 0xFFFFFF
        val al = (a * 255).toInt()
        val stops = floatArrayOf(0f, 0.25f, 0.50f, 0.75f, 1f)
        val levels = floatArrayOf(1f, 0.72f, 0.38f, 0.12f, 0f)
        // Radius is g times the larger side, e.g. 0.70 × 1200 = 840 px on a 540×1200 bitmap; CLAMP
        // repeats the last stop, whose alpha is 0, so the full-rect draw only tints inside the
        // radius.
        p.shader = RadialGradient(
            sw * cx, sh * cy, maxOf(sw, sh) * g,
            IntArray(5) { (((al * levels[it]).toInt() shl 24) or c) },
            stops, Shader.TileMode.CLAMP,
        )
        // Each orb blends over everything drawn before it, so later calls sit on top and the call
        // order changes the result.
        canvas.drawRect(0f, 0f, sw.toFloat(), sh.toFloat(), p)
    }
    // Arguments are RGB color, peak opacity, center as fractions of width and height, and radius
    // as a fraction of the larger side.
    orb(0x35577D, 0.55f, 0.02f, 0.02f, 0.70f) // синий, левый-верхний, очень большой
    orb(0xF6B892, 0.14f, 0.95f, 0.10f, 0.50f) // тёплое свечение, правый-верхний
    orb(0xD9825E, 0.14f, 0.95f, 0.98f, 0.60f) // тёплое свечение, правый-нижний
    orb(0x141E30, 0.60f, 0.10f, 0.85f, 0.55f) // тёмно-синий, левый-нижний

    // Дизеринг: пиксельный шум относительно нуля в обе стороны снимает полосы градиентов
    // на 8-битных дисплеях.
    val px = IntArray(sw * sh)
    // Pixels are read back into one int array, row by row with stride sw, so the noise can be
    // applied in a single pass.
    bmp.getPixels(px, 0, sw, 0, 0, sw, sh)
    // A fixed seed makes java.util.Random yield the same sequence, so a given size always gets the
    // same grain pattern.
    val rnd = Random(7)
    for (i in px.indices) {
        // nextInt(5) − 2 gives −2..2; the same offset goes to all three channels, shifting
        // brightness and not hue. Example: a channel of 1 with n = −2 becomes −1 and is clamped to
        // 0.
        val n = rnd.nextInt(5) - 2
        val c = px[i]
        val r = (((c shr 16) and 0xFF) + n).coerceIn(0, 255)
        val g = (((c shr 8) and 0xFF) + n).coerceIn(0, 255)
        val b = ((c and 0xFF) + n).coerceIn(0, 255)
        // Alpha is forced to 0xFF, which matches the base layer having already made every pixel
        // opaque.
        px[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
    bmp.setPixels(px, 0, sw, 0, 0, sw, sh)
    return bmp
}

/** Матовое стекло: лёгкая полупрозрачная заливка и светлая градиентная рамка. `strength` масштабирует непрозрачность. */
fun Modifier.glass(shape: Shape = RoundedCornerShape(18.dp), strength: Float = 1f): Modifier = this
    .clip(shape)
    .background(Brush.linearGradient(listOf(
        Color.White.copy(alpha = 0.10f * strength),
        Color.White.copy(alpha = 0.03f * strength),
    )))
    .border(
        1.dp,
        Brush.verticalGradient(listOf(
            Color.White.copy(alpha = 0.26f * strength),
            Color.White.copy(alpha = 0.05f * strength),
        )),
        shape,
    )

/** Персиковый display-заголовок. */
@Composable
fun LinaTitle(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses locale-independent rules; the title is drawn at 0.7 alpha of
    // peachGlow with wide 6 sp letter spacing.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = LinaColors.peachGlow.copy(alpha = 0.7f),
        fontSize = 12.sp,
        fontWeight = FontWeight(800),
        fontFamily = Montserrat,
        letterSpacing = 6.sp,
    )
}

/** Маленький кикер секции — мелкие заглавные. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Same uppercase treatment as LinaTitle, but smaller, in the dim text color and with tighter
    // spacing.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = LinaColors.textDim,
        fontSize = 11.sp,
        fontWeight = FontWeight(600),
        fontFamily = Montserrat,
        letterSpacing = 1.5.sp,
    )
}

/** Основная pill-заливка: тёплый градиент ember→emberDeep со светлым верхним краем. */
fun Modifier.ember(shape: Shape = RoundedCornerShape(50)): Modifier = this
    .shadow(10.dp, shape, ambientColor = LinaColors.emberDeep, spotColor = LinaColors.emberDeep)
    .clip(shape)
    .background(Brush.linearGradient(listOf(LinaColors.ember, LinaColors.emberDeep)))
    .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0.08f))), shape)

/** Неоморфная плашка: мягкая тень, тёмная градиентная заливка и едва заметный светлый верхний край. */
fun Modifier.neu(shape: Shape = RoundedCornerShape(18.dp)): Modifier = this
    .shadow(6.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
    .clip(shape)
    .background(Brush.linearGradient(listOf(Color(0xFF1A2231), Color(0xFF111723))))
    .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.07f), Color.Transparent)), shape)

/** Утопленное поле: тёмная подложка с внутренней тенью сверху; в фокусе рамка персиковая. */
fun Modifier.inset(shape: Shape = RoundedCornerShape(18.dp), focused: Boolean = false): Modifier = this
    .clip(shape)
    .background(LinaColors.surfaceDeep)
    .background(
        Brush.verticalGradient(
            0.0f to Color.Black.copy(alpha = 0.45f),
            0.25f to Color.Transparent,
        )
    )
    .border(
        1.dp,
        if (focused) SolidColor(LinaColors.peach.copy(alpha = 0.45f))
        else Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.White.copy(alpha = 0.05f))),
        shape,
    )

/**
 * Enabled buttons get the ember fill with white text; disabled ones get glass at 0.6 strength with
 * faint text, and clickable(enabled = false) ignores taps. The caller's modifier comes first and
 * the padding last, so the fill and the click area include the padding.
 */
@Composable
fun LinaButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier
            .then(if (enabled) Modifier.ember() else Modifier.glass(shape, 0.6f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.White else LinaColors.textFaint,
            fontSize = 14.sp, fontWeight = FontWeight(600), fontFamily = Montserrat)
    }
}

/** Прозрачная кнопка с тонкой рамкой. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Strength 1.6 raises the glass fill to 0.16/0.048 alpha and its border to 0.416/0.08, so the
    // outline reads on dark backgrounds; this button has no disabled state.
    val shape = RoundedCornerShape(50)
    Box(
        modifier
            .glass(shape, 1.6f)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = LinaColors.text, fontSize = 14.sp, fontWeight = FontWeight(600), fontFamily = Montserrat)
    }
}

/** Стеклянное поле ввода с плейсхолдером. `secret` скрывает ввод, `show` задаёт своё преобразование текста. */
@Composable
fun GlassField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 6,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    secret: Boolean = false,
    show: VisualTransformation? = null,
    readOnly: Boolean = false,
    // Заменяет стиль текста целиком.
    textStyle: TextStyle? = null,
) {
    // The remembered source is shared with BasicTextField so its focus events reach
    // collectIsFocusedAsState, which switches the inset border to peach while focused.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(18.dp)
    // Padding comes after inset, so the dark backing and border enclose the padded text. A
    // non-null show wins over secret: secret = true with show = VisualTransformation.None displays
    // plain text. When singleLine is false and maxLines is not passed, the field grows to six
    // lines.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .inset(shape, focused)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        textStyle = textStyle ?: TextStyle(color = LinaColors.text, fontSize = 15.sp, fontFamily = Inter),
        readOnly = readOnly,
        keyboardOptions = keyboard,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        interactionSource = interaction,
        visualTransformation = show
            ?: if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(LinaColors.peachGlow),
        decorationBox = { inner ->
            Box {
                // The placeholder appears only while value is empty and always uses its own fixed
                // style, even when textStyle is passed.
                if (value.isEmpty()) {
                    Text(placeholder, color = LinaColors.textDim, fontSize = 15.sp, fontFamily = Inter)
                }
                // inner() is drawn after the placeholder in the same Box, so the cursor and typed
                // text sit over it.
                inner()
            }
        },
    )
}

/** Форма «хвостика» пузыря: у своих сообщений острый нижний правый угол, у чужих — нижний левый. */
fun bubbleShape(mine: Boolean): RoundedCornerShape = if (mine)
    /**
     * The start and end corners follow layout direction, so in right-to-left layouts the sharp 4
     * dp corner moves to the other side.
     */
    RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 4.dp, bottomStart = 14.dp)
else
    RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 4.dp)
