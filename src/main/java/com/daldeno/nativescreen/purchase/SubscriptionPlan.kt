package com.daldeno.nativescreen.purchase

/** یک پلن اشتراک. */
data class SubscriptionPlan(
    val id: Long,
    val name: String,
    val durationDays: Int,
    val price: Long,
    val discountPrice: Long,
)
