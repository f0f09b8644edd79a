package com.daldeno.nativescreen.purchase

/** پاسخ لیست اشتراک‌ها. */
data class SubscribersResponse(
    val plans: List<SubscriptionPlan>,
    val payUrl: String,
    val days: Int?,
    val topMessage: String?,
)
