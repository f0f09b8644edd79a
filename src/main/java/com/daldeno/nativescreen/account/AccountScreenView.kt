package com.daldeno.nativescreen.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import com.daldeno.AccountUserData
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.TvSessionInvalidation
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.purchase.QrUtils
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The account screen. Signed out it offers two tabs: the user name and password typed on
 * AccountKeyboardView, and easy login, a code and its QR that is polled until the phone confirms it
 * or it expires. Signed in it shows AccountDashboardView. Requests run on one background thread and
 * their results are posted back to the main thread.
 */
class AccountScreenView(context: Context) : FrameLayout(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val apiBase = AppState.apiBase.orEmpty()
    private val gold = 0xFFFFC64B.toInt(); private val white = 0xFFF0F0ED.toInt(); private val muted = 0xFF969894.toInt()
    private val login = LinearLayout(context)
    private val passwordTab = tab("نام کاربری و رمز عبور")
    private val easyTab = tab("ورود آسان با QR")
    private val userField = field(); private val passField = field()
    private val message = label("", 12f, 0xFFEAB5AC.toInt()).apply { maxLines = 3 }
    private val submit = button("ورود به حساب")
    private val keyboard = AccountKeyboardView(context, SetupLoginInsertCredential(this), SetupLoginDeleteCredential(this), SetupLoginAdvance(this), { passField }, { submit })
    private val passwordPane = LinearLayout(context); private val easyPane = LinearLayout(context)
    private val qr = ImageView(context)
    private val code = label("", 30f, white).apply { typeface = NativeFonts.latinBold(context) ?: typeface; textDirection = TEXT_DIRECTION_LTR }
    private val easyStatus = label("", 12f, muted).apply { maxLines = 3 }
    private val newCode = button("دریافت کد تازه")
    private val userName = StringBuilder(); private val password = StringBuilder()
    private var editingPassword = false
    private var signingIn = false
    /** Bumped to drop the results of an easy-login code that is no longer shown. */
    private var easyRun = 0
    private var session: Session? = null
    private var dashboard: AccountDashboardView? = null
    private var settings = AccountPlayset.normalizePlayset(null)
    private val host get() = context as? MainActivity
    /** The collapsed side menu covers the right edge (RTL start). */
    private val menuGutter = dp(72)
    private val expired = "نشست شما منقضی شده است؛ دوباره وارد شوید"

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_canvas))
        login.apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = LAYOUT_DIRECTION_RTL; setPadding(dp(32), dp(24), dp(32) + menuGutter, dp(20))
            addView(label("ورود به حساب", 25f, white), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
            addView(label("برای اشتراک و تنظیمات تماشا وارد حساب خود شوید", 12f, muted), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(22)))
            addView(LinearLayout(context).apply {
                addView(passwordTab, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)))
                addView(easyTab, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)).apply { marginStart = dp(8) })
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            addView(FrameLayout(context).apply { addView(passwordPane); addView(easyPane) }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        }
        passwordPane.apply {
            orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(userField, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(38)))
                addView(passField, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(38)).apply { topMargin = dp(8) })
                addView(keyboard, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
            }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.8f))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(message, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(submit, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(12) })
            }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(20); topMargin = dp(46) })
        }
        easyPane.apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP; isVisible = false
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("۱. دوربین گوشی را روی QR بگیرید یا کد را در برنامهٔ گوشی وارد کنید.\n۲. ورود را در گوشی تأیید کنید؛ این صفحه خودش وارد می‌شود.", 13f, white).apply { maxLines = 4 }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(code, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(56)).apply { topMargin = dp(16) })
                addView(easyStatus, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(newCode, LinearLayout.LayoutParams(dp(180), dp(40)).apply { topMargin = dp(14) })
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            qr.setBackgroundColor(Color.WHITE); qr.setPadding(dp(6), dp(6), dp(6), dp(6))
            addView(qr, LinearLayout.LayoutParams(dp(210), dp(210)).apply { marginStart = dp(24) })
        }
        addView(login, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        passwordTab.setOnClickListener { showTab(easy = false) }
        easyTab.setOnClickListener { showTab(easy = true) }
        userField.setOnClickListener { keyboard.entryView().requestFocus() }
        passField.setOnClickListener { keyboard.entryView().requestFocus() }
        userField.setOnFocusChangeListener { _, focused -> if (focused) selectField(password = false) }
        passField.setOnFocusChangeListener { _, focused -> if (focused) selectField(password = true) }
        userField.nextFocusUpId = passwordTab.id; userField.nextFocusDownId = passField.id; passField.nextFocusUpId = userField.id
        submit.setOnClickListener { signIn() }
        newCode.setOnClickListener { startEasyLogin() }
        selectField(password = false)
        styleTabs(easy = false)
        session = AppState.session ?: SessionStore.load(context).also { AppState.session = it }
        session?.let(::showDashboard)
    }

    fun requestInitialFocus() {
        when {
            dashboard != null -> dashboard?.entryView()?.requestFocus()
            easyPane.isVisible -> easyTab.requestFocus()
            else -> keyboard.entryView().requestFocus()
        }
    }

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** The keyboard's action key: from the user name on to the password, from the password the sign-in. */
    fun advanceLogin() {
        if (editingPassword) signIn() else selectField(password = true)
    }

    fun deleteCredentialCharacter() {
        val target = if (editingPassword) password else userName
        if (target.isNotEmpty()) target.setLength(target.length - 1)
        showFields()
    }

    fun insertCredentialText(text: String) {
        (if (editingPassword) password else userName).append(text)
        message.text = ""
        showFields()
    }

    private fun selectField(password: Boolean) {
        editingPassword = password
        keyboard.setActionTitle(if (password) "ورود" else "بعدی")
        showFields()
    }

    private fun showFields() {
        fun paint(view: TextView, value: String, hint: String, active: Boolean) {
            view.text = value.ifEmpty { hint }
            view.setTextColor(if (value.isEmpty()) muted else white)
            view.background = surface(if (active) 0xFF24221C.toInt() else 0xFF161717.toInt(), 8, if (active) gold else 0)
        }
        paint(userField, userName.toString(), "نام کاربری", !editingPassword)
        paint(passField, "•".repeat(password.length), "رمز عبور", editingPassword)
    }

    private fun signIn() {
        val name = userName.toString().trim()
        when {
            name.isEmpty() -> { message.text = "نام کاربری را وارد کنید"; selectField(password = false); return }
            password.isEmpty() -> { message.text = "رمز عبور را وارد کنید"; selectField(password = true); return }
            signingIn -> return
        }
        signingIn = true
        message.text = "در حال ورود…"
        val body = JSONObject().put("username", name).put("password", password.toString()).toString()
        background({
            FkApiClient.signedRequest(apiBase, "/login", "POST", jsonBody = body).let {
                AccountParser.parseSession(it) ?: throw IllegalStateException("ورود انجام نشد")
            }
        }, { signed ->
            signingIn = false
            signedIn(signed)
        }, { error ->
            signingIn = false
            message.text = UserVisibleError.fromThrowable(error, "ورود انجام نشد")
        })
    }

    private fun showTab(easy: Boolean) {
        passwordPane.isVisible = !easy
        easyPane.isVisible = easy
        styleTabs(easy)
        if (easy) startEasyLogin() else easyRun++
    }

    private fun styleTabs(easy: Boolean) {
        listOf(passwordTab to !easy, easyTab to easy).forEach { (tab, selected) ->
            val focused = tab.hasFocus()
            tab.setTextColor(if (selected) gold else if (focused) white else muted)
            tab.background = LoginTabsLayerDrawable(this, arrayOf(
                surface(if (focused) 0xFF333330.toInt() else 0, 8),
                GradientDrawable().apply { setColor(if (selected) gold else 0) },
            ))
        }
        val down = if (!easy) userField.id else if (newCode.isVisible) newCode.id else NO_ID
        passwordTab.nextFocusDownId = down; easyTab.nextFocusDownId = down
    }

    /** Asks for a new code, shows it and its QR, and polls it every two seconds. */
    private fun startEasyLogin() {
        val run = ++easyRun
        code.text = ""; qr.setImageBitmap(null); newCode.isVisible = false
        easyStatus.text = "در حال دریافت کد…"
        styleTabs(easy = true)
        background({ JSONObject(FkApiClient.signedRequest(apiBase, "/easyLoginStart", "POST")) }, { reply ->
            if (run != easyRun) return@background
            val value = reply.optString("code")
            code.text = value
            qr.setImageBitmap(QrUtils.createQrBitmap(reply.optString("url"), dp(198)))
            easyStatus.text = "در انتظار تأیید در گوشی…"
            pollEasyLogin(run, value)
        }, { error -> if (run == easyRun) easyStopped(UserVisibleError.fromThrowable(error, "دریافت کد انجام نشد")) })
    }

    private fun pollEasyLogin(run: Int, value: String) {
        mainHandler.postDelayed({
            if (run != easyRun) return@postDelayed
            background({
                AccountParser.parseEasyLoginCheck(FkApiClient.signedRequest(apiBase, "/easyLoginCheck", "GET", mapOf("code" to value)))
            }, { result ->
                if (run != easyRun) return@background
                val signed = result.session
                when {
                    result.ok && signed != null -> { easyRun++; signedIn(signed) }
                    result.ok && result.status != "expired" -> pollEasyLogin(run, value)
                    else -> easyStopped(UserVisibleError.sanitize(result.message, "کد منقضی شد؛ کد تازه بگیرید"))
                }
            }, { error -> if (run == easyRun) easyStopped(UserVisibleError.fromThrowable(error, "بررسی کد انجام نشد")) })
        }, 2_000L)
    }

    private fun easyStopped(text: String) {
        easyRun++
        qr.setImageBitmap(null)
        easyStatus.text = text
        newCode.isVisible = true
        styleTabs(easy = true)
        if (easyTab.hasFocus() || findFocus() == null) newCode.requestFocus()
    }

    private fun signedIn(signed: Session) {
        SessionStore.save(context, signed)
        AppState.session = signed
        session = signed
        userName.setLength(0); password.setLength(0); message.text = ""
        selectField(password = false)
        showDashboard(signed)
        host?.refreshAccountMenu()
        requestInitialFocus()
    }

    private fun showDashboard(signed: Session) {
        val view = AccountDashboardView(context, ::saveSetting, { host?.openPurchase() }, ::logout, { host?.openMenuFromContent() })
        dashboard?.let(::removeView)
        dashboard = view
        login.isVisible = false
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { rightMargin = menuGutter })
        view.bindUser(null, loading = true)
        view.bindSettings(settings, loading = true, saving = false)
        background({ AccountParser.parseUser(AccountUserData.read(apiBase, signed)).data }, { user ->
            if (dashboard === view) view.bindUser(user, loading = false)
        }, { if (dashboard === view) sessionFailed(signed) { view.bindUser(null, loading = false) } })
        background({ accountRequest(signed, "/playSettings", "GET") }, { reply ->
            settings = AccountPlayset.normalizePlayset(JSONObject(reply).optJSONObject("data"))
            if (dashboard === view) view.bindSettings(settings, loading = false, saving = false)
        }, { if (dashboard === view) sessionFailed(signed) { view.bindSettings(settings, loading = false, saving = false) } })
    }

    private fun saveSetting(key: String, value: String) {
        val signed = session ?: return
        val view = dashboard ?: return
        view.bindSettings(settings, loading = false, saving = true)
        background({ accountRequest(signed, "/savePlaySettings", "POST", JSONObject().put(key, value).toString()) }, { reply ->
            settings = AccountPlayset.normalizePlayset(JSONObject(reply).optJSONObject("data"))
            if (dashboard === view) view.bindSettings(settings, loading = false, saving = false)
        }, { if (dashboard === view) sessionFailed(signed) { view.bindSettings(settings, loading = false, saving = false) } })
    }

    private fun logout() {
        val signed = session ?: return
        executor.execute { runCatching { accountRequest(signed, "/logout", "POST") } }
        SessionStore.clear(context)
        if (AppState.session == signed) AppState.session = null
        showLogin(null)
    }

    /** A request whose session the server no longer knows has signed the viewer out: back to the sign-in. */
    private fun sessionFailed(signed: Session, otherwise: () -> Unit) {
        if (AppState.session == signed) otherwise() else if (session == signed) showLogin(expired)
    }

    private fun showLogin(text: String?) {
        session = null
        settings = AccountPlayset.normalizePlayset(null)
        dashboard?.let(::removeView)
        dashboard = null
        login.isVisible = true
        message.text = text.orEmpty()
        showTab(easy = false)
        host?.refreshAccountMenu()
        requestInitialFocus()
    }

    private fun accountRequest(signed: Session, path: String, method: String, body: String? = null): String = try {
        FkApiClient.signedRequest(apiBase, path, method, headers = mapOf("x-fk-user-id" to signed.userId.toString(), "x-fk-session" to signed.sessionToken), jsonBody = body)
    } catch (error: FkApiClient.ApiException) {
        TvSessionInvalidation.onAccountResponse(error.code, error.body, signed)
        throw error
    }

    private fun <T> background(work: () -> T, done: (T) -> Unit, failed: (Throwable) -> Unit) {
        executor.execute {
            val result = runCatching(work)
            mainHandler.post { result.fold(done, failed) }
        }
    }

    /** A tab shown again follows a sign-in made elsewhere, or a session found expired elsewhere (the purchase screen). */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val current = AppState.session ?: SessionStore.load(context)
        if (visibility != VISIBLE || current == session) return
        if (current == null) showLogin(expired) else { session = current; showDashboard(current) }
    }

    override fun onDetachedFromWindow() {
        easyRun++
        executor.shutdownNow()
        super.onDetachedFromWindow()
    }

    private fun label(text: String, size: Float, color: Int) = TextView(context).apply { this.text = text; textSize = size; setTextColor(color); typeface = NativeFonts.medium(context) ?: typeface; gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; layoutDirection = LAYOUT_DIRECTION_RTL }
    private fun focusable(view: TextView) = view.apply { id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true }
    private fun tab(title: String) = focusable(label(title, 14f, muted)).apply { gravity = Gravity.CENTER; setPadding(dp(18), 0, dp(18), 0); setOnFocusChangeListener { _, _ -> styleTabs(easyPane.isVisible) } }
    private fun field() = focusable(label("", 15f, white)).apply { setPadding(dp(14), 0, dp(14), 0); typeface = NativeFonts.latinMedium(context) ?: typeface; textDirection = TEXT_DIRECTION_FIRST_STRONG }
    private fun button(title: String) = focusable(label(title, 13f, white)).apply {
        gravity = Gravity.CENTER
        background = surface(0xFF202121.toInt(), 8)
        setOnFocusChangeListener { _, focused -> background = surface(if (focused) gold else 0xFF202121.toInt(), 8); setTextColor(if (focused) 0xFF17130B.toInt() else white) }
    }
    private fun surface(color: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != 0) setStroke(dp(2), stroke) }
}
