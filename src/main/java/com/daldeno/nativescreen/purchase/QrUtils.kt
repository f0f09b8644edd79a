/*
 * Renders text as a square QR bitmap: ZXing encodes the content into a bit matrix at the requested
 * pixel size with medium error correction and a one-module margin, and each set module becomes an
 * opaque dark pixel, each clear one a light pixel.
 */
package com.daldeno.nativescreen.purchase

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** ساختن بیت‌مپ QR سیاه/سفید؛ در صورت خطا null برمی‌گرداند. */
object QrUtils {
    fun createQrBitmap(content: String, sizePx: Int): Bitmap? {
        // Blank content or a non-positive size, and any exception thrown while encoding, yield
        // null.
        if (content.isBlank() || sizePx <= 0) return null
        return try {
            val hints = hashMapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val w = matrix.width
            val h = matrix.height
            // Pixels are filled row by row, matching the row-major layout createBitmap expects.
            val pixels = IntArray(w * h)
            var idx = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    pixels[idx++] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            null
        }
    }
}
