package com.daldeno.nativescreen.purchase

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** پس‌زمینهٔ بلیت‌شکل (نیم‌دایره‌های طرفین + خط‌چین + شعاع ۱۵). */
class TicketBackground(
    private val density: Float,
    private val focused: Boolean,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = Path()
    private val holes = Path()

    override fun draw(canvas: Canvas) {
        val r = RectF(bounds)
        // Insetting by half the one-dp stroke keeps the outline inside the bounds instead of
        // clipped at the edges.
        r.inset(density / 2f, density / 2f)
        val perforationY = r.bottom - 82f * density
        outline.reset()
        outline.addRoundRect(r, 15f * density, 15f * density, Path.Direction.CW)
        holes.reset()
        holes.addCircle(r.left, perforationY, 7f * density, Path.Direction.CW)
        holes.addCircle(r.right, perforationY, 7f * density, Path.Direction.CW)
        // Subtracting circles centred on the edges leaves bites; at density 2 each is 14px deep
        // and 28px tall.
        outline.op(holes, Path.Op.DIFFERENCE)
        paint.style = Paint.Style.FILL
        paint.color = if (focused) 0xFF24241F.toInt() else 0xFF17191A.toInt()
        canvas.drawPath(outline, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = if (focused) 0xFF8D794C.toInt() else 0xFF343837.toInt()
        canvas.drawPath(outline, paint)
        paint.color = if (focused) 0xFF776641.toInt() else 0xFF414441.toInt()
        paint.pathEffect = DashPathEffect(floatArrayOf(3f * density, 4f * density), 0f)
        canvas.drawLine(r.left + 12f * density, perforationY, r.right - 12f * density, perforationY, paint)
        // The dash effect is cleared so the reused paint starts the next draw without it.
        paint.pathEffect = null
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
