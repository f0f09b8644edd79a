/*
 * Turns a subscription-list JSON string into a SubscribersResponse, or null when the text is
 * blank, unparsable or not a JSON object. parse reads the top-level fields and hands the
 * "subscriptions" array to parsePlans, which builds one SubscriptionPlan per object entry; both
 * rely on toInt and toLong, so numeric fields may arrive as JSON numbers or numeric strings.
 */
package com.daldeno.nativescreen.purchase

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * پارس پاسخ JSON لیست اشتراک‌ها؛ عددها هم به صورت عدد و هم رشته پذیرفته می‌شوند
 * و آیتم‌های بدون شناسهٔ مثبت حذف می‌شوند.
 */
object PurchaseParser {

    fun parse(json: String?): SubscribersResponse? {
        if (json.isNullOrBlank()) return null
        // runCatching keeps malformed JSON from throwing, and a top-level array also ends in null
        // on the next line.
        val raw = runCatching { JSONTokener(json).nextValue() }.getOrNull()
        val root = raw as? JSONObject ?: return null
        val plans = parsePlans(root.optJSONArray("subscriptions"))
        val payUrl = root.optString("payurl", "")
        val days = toInt(root.opt("days"))
        val topMessage = root.opt("topmessage")?.toString()?.trim()?.takeIf { it.isNotBlank() }
        return SubscribersResponse(plans, payUrl, days, topMessage)
    }

    private fun parsePlans(arr: JSONArray?): List<SubscriptionPlan> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = ArrayList<SubscriptionPlan>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Uppercase "ID" wins over "id"; a missing, non-numeric, zero or negative id drops the
            // entry.
            val id = toLong(item.opt("ID")) ?: toLong(item.opt("id")) ?: 0L
            if (id <= 0L) continue
            out.add(
                SubscriptionPlan(
                    id = id,
                    name = item.optString("name", ""),
                    durationDays = toInt(item.opt("duration")) ?: 0,
                    price = toLong(item.opt("price")) ?: 0L,
                    discountPrice = toLong(item.opt("DiscountPrice"))
                        ?: toLong(item.opt("discountPrice")) ?: 0L,
                )
            )
        }
        return out
    }

    /**
     * A Number is truncated, so 12.9 becomes 12, while the string "12.9" gives null.
     */
    private fun toInt(v: Any?): Int? = when (v) {
        null -> null
        is Number -> v.toInt()
        is String -> v.toIntOrNull()
        else -> v.toString().toIntOrNull()
    }

    private fun toLong(v: Any?): Long? = when (v) {
        null -> null
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> v.toString().toLongOrNull()
    }
}
