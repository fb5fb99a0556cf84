package com.gf1997.driverapp

import android.content.ClipboardManager
import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Нативный мост к JS. Единственный метод — чтение буфера обмена (только чтение).
 * @JavascriptInterface доступно всему JS-коду в WebView.
 */
class WebAppInterface(private val ctx: Context) {

    /** Возвращает текущий primaryClip как строку, либо "" (пусто или ошибка). */
    @JavascriptInterface
    fun getClipboardText(): String {
        return runCatching {
            // The safe cast gives null instead of throwing, and that then returns "".
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = cm?.primaryClip ?: return@runCatching ""
            if (clip.itemCount == 0) return@runCatching ""
            // Only the first item is read. coerceToText turns URI or intent items into text, and a
            // null result becomes "".
            clip.getItemAt(0).coerceToText(ctx)?.toString().orEmpty()
        }.getOrDefault("")
    }
}
