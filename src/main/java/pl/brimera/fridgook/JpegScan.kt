/*
 * Encodes a bitmap to JPEG bytes by delegating to ImageUtil.jpeg.
 */
package pl.brimera.fridgook

import android.graphics.Bitmap

fun jpegScan(bmp: Bitmap): ByteArray = ImageUtil.jpeg(bmp)
