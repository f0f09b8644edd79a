package com.daldeno.nativescreen.purchase

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.daldeno.AppState
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.TvSessionInvalidation
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.net.FkApiClient
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The purchase screen: the plans of GET /subscribers as tickets and the user's subscription state;
 * a chosen plan shows the QR of its pay address, which is paid on the phone. Signed out it offers the
 * account screen; a session the server no longer knows signs out and calls onAuthExpired.
 */
class PurchaseScreenView(
    context: Context,
    private val apiBase: String,
    private val onOpenAccount: () -> Unit,
    private val onAuthExpired: () -> Unit,
) : FrameLayout(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val gold = 0xFFFFC64B.toInt(); private val white = 0xFFF0F0ED.toInt(); private val muted = 0xFF969894.toInt()
    private val status = label("", 13f, muted)
    private val topMessage = label("", 12f, gold)
    private val tickets = LinearLayout(context)
    private val qrPanel = LinearLayout(context)
    private val qr = ImageView(context)
    private val qrTitle = label("", 20f, white)
    private val qrPrice = label("", 15f, gold)
    private val qrHint = label("", 12f, muted).apply { maxLines = 3 }
    private val otherPlan = button("انتخاب اشتراک دیگر")
    private val stateText = label("", 15f, white).apply { gravity = Gravity.CENTER; maxLines = 3 }
    private val stateButton = button("")
    private val statePanel = LinearLayout(context)
    private var chosen: View? = null
    private var loading = false
    private var session = AppState.session ?: SessionStore.load(context).also { AppState.session = it }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_canvas))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = LAYOUT_DIRECTION_RTL; setPadding(dp(32), dp(28), dp(32 + 72), dp(28))
            addView(label("خرید اشتراک", 25f, white), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(42)))
            addView(status, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
            addView(topMessage, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
            tickets.layoutDirection = LAYOUT_DIRECTION_RTL
            addView(tickets, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(250)).apply { topMargin = dp(24) })
            qrPanel.apply {
                gravity = Gravity.CENTER_VERTICAL; isVisible = false
                qr.setBackgroundColor(Color.WHITE)
                addView(qr, LinearLayout.LayoutParams(dp(230), dp(230)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(qrTitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
                    addView(qrPrice, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(30)))
                    addView(qrHint, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
                    addView(otherPlan, LinearLayout.LayoutParams(dp(200), dp(40)).apply { topMargin = dp(18) })
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(28) })
            }
            addView(qrPanel, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) })
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        statePanel.apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isVisible = false
            addView(stateText, LinearLayout.LayoutParams(dp(460), LayoutParams.WRAP_CONTENT))
            addView(stateButton, LinearLayout.LayoutParams(dp(200), dp(40)).apply { topMargin = dp(14) })
        }
        addView(statePanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { rightMargin = dp(72) })
        otherPlan.setOnClickListener { handleBackPressed() }
        start()
    }

    private fun start() {
        qrPanel.isVisible = false
        tickets.isVisible = true
        session?.let(::load) ?: signedOut("برای خرید اشتراک ابتدا وارد حساب خود شوید")
    }

    /** A tab shown again follows a sign-in or sign-out made on the account screen; a load in flight settles it itself. */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val current = AppState.session ?: SessionStore.load(context)
        if (visibility != VISIBLE || loading || current == session) return
        session = current
        start()
    }

    /** Back from the QR returns to the plans; otherwise it is left to the activity. */
    fun handleBackPressed(): Boolean {
        if (!qrPanel.isVisible) return false
        qrPanel.isVisible = false
        tickets.isVisible = true
        chosen?.requestFocus()
        return true
    }

    private fun load(session: Session) {
        loading = true
        tickets.removeAllViews()
        showState("در حال دریافت اشتراک‌ها…", null, null)
        executor.execute {
            val result = runCatching {
                val raw = try {
                    FkApiClient.signedRequest(apiBase, "/subscribers", "GET", headers = mapOf("x-fk-user-id" to session.userId.toString(), "x-fk-session" to session.sessionToken))
                } catch (error: FkApiClient.ApiException) {
                    TvSessionInvalidation.onAccountResponse(error.code, error.body, session)
                    throw error
                }
                PurchaseParser.parse(raw) ?: throw IllegalStateException("خطا در دریافت اشتراک‌ها")
            }
            mainHandler.post {
                loading = false
                result.onSuccess(::bind).onFailure { error ->
                    if (AppState.session != session) {
                        this.session = null
                        onAuthExpired()
                        signedOut("نشست شما منقضی شده است؛ دوباره وارد شوید")
                    } else {
                        showState(UserVisibleError.fromThrowable(error, "خطا در دریافت اشتراک‌ها"), "تلاش دوباره") { load(session) }
                    }
                }
            }
        }
    }

    private fun bind(response: SubscribersResponse) {
        statePanel.isVisible = false
        status.text = response.days?.takeIf { it > 0 }?.let { "$it روز از اشتراک شما باقی مانده است" } ?: "اشتراک فعالی ندارید"
        topMessage.text = response.topMessage.orEmpty()
        tickets.removeAllViews()
        response.plans.forEach { plan ->
            tickets.addView(ticket(plan, response.payUrl), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { if (tickets.childCount > 0) marginStart = dp(16) })
        }
        if (response.plans.isEmpty()) showState("اشتراکی برای خرید نیست", null, null)
        tickets.getChildAt(0)?.requestFocus()
    }

    private fun ticket(plan: SubscriptionPlan, payUrl: String): View {
        val discounted = plan.discountPrice in 1 until plan.price
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true
            contentDescription = plan.name
            setPadding(dp(18), dp(18), dp(18), dp(14))
            addView(label(plan.name, 19f, white), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(34)))
            addView(label("${plan.durationDays} روز", 12f, muted), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(22)))
            addView(View(context), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            if (discounted) addView(label(price(plan.price), 11f, muted).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(22)))
            addView(label(price(if (discounted) plan.discountPrice else plan.price), 17f, gold), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(30)))
            background = TicketBackground(resources.displayMetrics.density, false)
            setOnFocusChangeListener { view, focused -> view.background = TicketBackground(resources.displayMetrics.density, focused) }
            setOnClickListener { view ->
                chosen = view
                val address = if (payUrl.isBlank()) "" else Uri.parse(payUrl).buildUpon().appendQueryParameter("plan", plan.id.toString()).build().toString()
                val bitmap = QrUtils.createQrBitmap(address, dp(230))
                qr.setImageBitmap(bitmap)
                qrTitle.text = "پرداخت اشتراک ${plan.name}"
                qrPrice.text = price(if (discounted) plan.discountPrice else plan.price)
                qrHint.text = if (bitmap == null) "نشانی پرداخت در دسترس نیست" else "کد را با دوربین گوشی اسکن کنید و پرداخت را در گوشی کامل کنید؛ اشتراک پس از پرداخت فعال می‌شود."
                tickets.isVisible = false
                qrPanel.isVisible = true
                otherPlan.requestFocus()
            }
        }
    }

    private fun signedOut(message: String) = showState(message, "ورود به حساب") { onOpenAccount() }

    private fun showState(message: String, action: String?, onClick: (() -> Unit)?) {
        stateText.text = message
        stateButton.text = action.orEmpty()
        stateButton.isVisible = action != null
        stateButton.setOnClickListener { onClick?.invoke() }
        statePanel.isVisible = true
        if (action != null) stateButton.requestFocus()
    }

    override fun onDetachedFromWindow() {
        executor.shutdownNow()
        super.onDetachedFromWindow()
    }

    private fun price(value: Long) = String.format(Locale.US, "%,d تومان", value)
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float, color: Int) = TextView(context).apply { this.text = text; textSize = size; setTextColor(color); typeface = NativeFonts.medium(context) ?: typeface; gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; layoutDirection = LAYOUT_DIRECTION_RTL }
    private fun button(title: String) = label(title, 13f, white).apply {
        id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true; gravity = Gravity.CENTER
        background = surface(0xFF202121.toInt())
        setOnFocusChangeListener { _, focused -> background = surface(if (focused) gold else 0xFF202121.toInt()); setTextColor(if (focused) 0xFF17130B.toInt() else white) }
    }
    private fun surface(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat() }
}
