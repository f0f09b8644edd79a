/*
 * A right-to-left account screen built entirely in code, with a settings panel of option buttons
 * and a live subtitle preview on one side, and a subscription card, profile fields, a notice row
 * and a logout action on the other. The host pushes state in through bindSettings and bindUser,
 * and user actions go back out only through the constructor callbacks. Option buttons therefore
 * never change the settings themselves; they request a change and then wait for the next
 * bindSettings to restyle. D-pad focus paths across the option rows and the side actions are set
 * by wireFocus. bindUser calls wireFocus again because the notice row can appear or disappear.
 * showModal keeps at most one dialog in visibleDialog and returns focus to the previously focused
 * view when that dialog closes.
 */
package com.daldeno.nativescreen.account

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.daldeno.R
import com.daldeno.SilentTvDialog
import com.daldeno.nativescreen.NativeFonts
import kotlin.math.min

/** Native account dashboard with immediate playback controls and focus paths. */
class AccountDashboardView(
    context: Context,
    private val onSetting: (key: String, value: String) -> Unit,
    private val onPurchase: () -> Unit,
    private val onLogout: () -> Unit,
    private val onMenu: () -> Unit,
) : LinearLayout(context) {
    /**
     * Pairs each option button with the setting key and value it stands for, so that style can
     * compare it with the current settings.
     */
    private data class Choice(val key: String, val value: String, val button: TextView)
    private val gold = 0xFFFFC64B.toInt(); private val white = 0xFFF0F0ED.toInt(); private val muted = 0xFF969894.toInt()
    private val heading = label("حساب من", 25f, white)
    private val identity = label("", 12f, muted)
    private val subscription = label("", 27f, white); private val expiry = label("", 11f, muted); private val profile = LinearLayout(context)
    private val saveState = label("", 10f, muted); private val sample = label("این‌جا، داستان ادامه دارد.", 18f, Color.WHITE)
    private val notice = action("پیام‌های حساب", R.drawable.ic_account_bell, false); private val renew = action("تمدید اشتراک", R.drawable.ic_menu_purchase_pro, true); private val logout = action("خروج از حساب", R.drawable.ic_logout, false)
    /**
     * options collects every option button from all rows, and messages holds the trimmed text of
     * active notices. settings starts from the normalized null playset until bindSettings runs,
     * and busy makes option clicks do nothing.
     */
    private val options = mutableListOf<Choice>(); private var messages = emptyList<String>(); private var settings = AccountPlayset.normalizePlayset(null); private var busy = false; private var visibleDialog: Dialog? = null
    /**
     * Holds one list of buttons per addChoices call, in call order: quality, subtitle size,
     * subtitle colour, subtitle background. wireFocus reads indexes 1 and 2 directly, so this
     * order matters.
     */
    private val groups = mutableListOf<List<TextView>>()
    /**
     * Converts dp to pixels, truncating the result; at density 1.5, dp(7) gives 10.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Focus only changes the fill and adds an outline; the text style of the notice row stays as
     * set in init.
     */
    private fun styleNotice(view: TextView, focused: Boolean) {
        view.background = surface(
            if (focused) 0xFF24221C.toInt() else 0xFF151616.toInt(),
            12,
            if (focused) 0xFF9E824C.toInt() else 0
        )
    }

    /**
     * Builds one of two dialog layouts. With no confirm, it is an information dialog with a bell
     * icon and a 170dp scroll area. With confirm, it has no icon, a 65dp text area and a second
     * button that runs confirm.
     */
    private fun showModal(title: String, message: String, confirm: (() -> Unit)? = null) {
        // Closing any earlier dialog first keeps visibleDialog pointing at a single window; that
        // dialog's own dismiss listener clears the field and restores focus.
        visibleDialog?.dismiss()
        // Captured before the dialog takes focus, so the dismiss listener can send focus back to
        // the control that opened it.
        val restoreFocus = findFocus()
        val dialog = SilentTvDialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            background = surface(0xFF1B1C1B.toInt(), 16)
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (confirm == null) {
                val iconBox = FrameLayout(context).apply { background = surface(0xFF302A1C.toInt(), 12) }
                iconBox.addView(
                    icon(R.drawable.ic_account_bell, gold),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
                )
                addView(iconBox, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) })
            }
            addView(label(title, 20f, white), LinearLayout.LayoutParams(0, dp(44), 1f))
        }
        panel.addView(header)
        // In information mode a non-empty messages list replaces the message argument, so each
        // notice gets its own block. The argument is shown only when there are no messages, or in
        // confirm mode.
        val messageItems = if (confirm == null) messages.ifEmpty { listOf(message) } else listOf(message)
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A 1dp divider goes before every item except the first.
        messageItems.forEachIndexed { index, item ->
            if (index > 0) body.addView(
                View(context).apply { setBackgroundColor(0xFF34352F.toInt()) },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10); bottomMargin = dp(10) }
            )
            body.addView(label(item, 14f, 0xFFD4D6D0.toInt()).apply {
                maxLines = Int.MAX_VALUE; gravity = Gravity.TOP or Gravity.RIGHT
                typeface = NativeFonts.regular(context) ?: typeface
                setLineSpacing(dp(4).toFloat(), 1f)
                setPadding(0, dp(8), 0, dp(8))
            })
        }
        // Fixed-height scroll area for the message body.
        val scroll = ScrollView(context).apply {
            addView(body); isFocusable = true; isVerticalScrollBarEnabled = true
        }
        // The body height is fixed, so long text scrolls instead of growing the dialog; the scroll
        // view is focusable so the D-pad can reach it.
        panel.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(if (confirm == null) 170 else 65)).apply {
            topMargin = dp(if (confirm == null) 14 else 0)
        })

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.RIGHT
        }
        // The close button takes the primary style only in confirm mode, and its icon is stripped
        // right after creation.
        val close = action(
            if (confirm == null) "بستن" else "انصراف",
            R.drawable.ic_keyboard_next,
            primary = confirm != null
        ).apply {
            setCompoundDrawables(null, null, null, null)
            setOnClickListener { dialog.dismiss() }
        }
        buttons.addView(close, LinearLayout.LayoutParams(dp(120), dp(40)))
        if (confirm != null) {
            val logoutButton = action("خروج", R.drawable.ic_logout, false).apply {
                setTextColor(0xFFEAB5AC.toInt())
                // Closes the dialog before invoking confirm, so the caller's logout work runs with
                // the dialog already closing.
                setOnClickListener { dialog.dismiss(); confirm() }
            }
            buttons.addView(logoutButton, LinearLayout.LayoutParams(dp(120), dp(40)).apply { marginStart = dp(10) })
            // In a right-to-left row the logout button sits to the left of close, so LEFT and
            // RIGHT move between the two.
            close.nextFocusLeftId = logoutButton.id
            logoutButton.nextFocusRightId = close.id
        }
        panel.addView(buttons, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(18) })
        dialog.setContentView(panel)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.65f)
        // Clears the tracked dialog and returns focus to the view captured before the dialog
        // opened, if there was one.
        dialog.setOnDismissListener {
            visibleDialog = null
            restoreFocus?.requestFocus()
        }
        visibleDialog = dialog
        dialog.show()
        // The width is applied after show, giving a fixed 480dp window whose height wraps its
        // content.
        dialog.window?.setLayout(dp(480), WindowManager.LayoutParams.WRAP_CONTENT)
        // Close or cancel gets initial focus, so a stray confirm press does not trigger logout.
        close.requestFocus()
    }

    /**
     * Dismissing here keeps the dialog from outliving the view it belongs to.
     */
    override fun onDetachedFromWindow() {
        visibleDialog?.dismiss(); super.onDetachedFromWindow()
    }

    init {
        // Builds a header row, then a row with two columns: the settings panel at weight 1.65 and
        // the account column at weight 1.
        orientation = VERTICAL; layoutDirection = LAYOUT_DIRECTION_RTL; setPadding(dp(32), dp(28), dp(32), dp(28))
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_canvas))
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply { orientation = VERTICAL; addView(heading); addView(identity, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(25))) }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(64)))
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            isBaselineAligned = false
            addView(LinearLayout(context).apply {
                orientation = VERTICAL; setPadding(dp(20), dp(14), dp(20), dp(14)); background = surface(0xFF161717.toInt(), 18)
                addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; addView(label("تنظیمات تماشا", 17f, white), LinearLayout.LayoutParams(0, dp(30), 1f)); addView(saveState, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(30))) })
                // The order of these four calls fixes the row indexes in groups that wireFocus
                // depends on.
                addChoices(this, "کیفیت پیش‌فرض", "quality", AccountPlayset.PLAY_QUALITIES.map { it.label to it.value.toString() })
                addChoices(this, "اندازهٔ زیرنویس", "size_subtitle", AccountPlayset.SUB_SIZES.map { it.label to it.value })
                addChoices(this, "رنگ زیرنویس", "color_subtitle", AccountPlayset.SUB_COLORS.map { it.label to it.value })
                addChoices(this, "زمینهٔ زیرنویس", "bg_subtitle", AccountPlayset.SUB_BACKGROUNDS.map { it.label to it.value })
                val preview = FrameLayout(context).apply {
                    background = GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(0xFF37352F.toInt(), 0xFF101111.toInt())
                    ).apply { cornerRadius = dp(10).toFloat() }
                    addView(label("پیش‌نمایش زیرنویس", 9f, 0xFFB0AEA6.toInt()), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(22), Gravity.TOP).apply { rightMargin = dp(12); topMargin = dp(4) })
                    sample.gravity = Gravity.CENTER; sample.setPadding(dp(10), dp(1), dp(10), dp(1))
                    addView(sample, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = dp(12) })
                }
                // With zero height and weight 1, the preview takes whatever vertical space the
                // option rows leave.
                addView(preview, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
            }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.65f).apply { marginEnd = dp(20) })

            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL; setPadding(dp(18), dp(12), dp(18), dp(12)); background = surface(0xFF211D14.toInt(), 16)
                    addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; addView(icon(R.drawable.ic_menu_purchase_pro, gold), LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(8) }); addView(label("اشتراک فیلمکیو", 13f, gold)) })
                    addView(subscription, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(42)))
                    addView(expiry, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(20)))
                    addView(renew, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36)).apply { topMargin = dp(8) })
                })
                profile.orientation = VERTICAL
                // Starts empty; bindUser rebuilds its contents on every call.
                addView(profile, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12); bottomMargin = dp(10) })
                // The notice row shows up to three lines of the first message, and its background
                // tracks focus through styleNotice.
                notice.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL; notice.textSize = 11f; notice.maxLines = 3; notice.typeface = NativeFonts.regular(context) ?: notice.typeface; notice.setPadding(dp(16), dp(8), dp(16), dp(8)); styleNotice(notice, false); notice.setOnFocusChangeListener { _, f -> styleNotice(notice, f) }
                addView(notice, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(78)).apply { bottomMargin = dp(12) })
                addView(logout, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
            }, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(16) })
        renew.setOnClickListener { onPurchase() }
        // Logout always goes through a confirmation dialog; onLogout runs only from its confirm
        // button.
        logout.setOnClickListener { showModal("خروج از حساب؟", "برای استفاده از اشتراک باید دوباره وارد شوی.") { onLogout() } }
        notice.setOnClickListener {
            // When there are no messages this passes a placeholder text, but an empty messages
            // list also hides this row.
            showModal("اطلاعیه‌ها", messages.ifEmpty { listOf("پیام تازه‌ای برای نمایش نیست.") }.joinToString("\n\n"))
        }
        // Runs before any bindUser, while the notice row is still visible, so renew's down path
        // initially points at the notice.
        wireFocus()
    }

    /**
     * Adds one titled row of equal-width buttons for a setting key and records the row in groups
     * and every button in options.
     */
    private fun addChoices(parent: LinearLayout, title: String, key: String, values: List<Pair<String, String>>) {
        parent.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(label(title, 11f, 0xFFB5B7B4.toInt()), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            val rowButtons = ArrayList<TextView>(values.size)
            values.forEach { (text, optionValue) ->
                val button = label(text, if (key == "quality") 15f else 11f, white).apply {
                    id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true
                    // A click only asks the host to change the setting; the highlight moves when
                    // bindSettings delivers the new state.
                    gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(dp(3), 0, dp(3), 0); setOnClickListener { if (!busy) onSetting(key, optionValue) }
                    if (key == "color_subtitle") {
                        // Small colour swatch next to the label.
                        val swatch = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // The option value is parsed as a colour string to paint the swatch,
                            // so the label and its colour come from the same value.
                            setColor(Color.parseColor(optionValue))
                            setBounds(0, 0, dp(7), dp(7))
                        }
                        setCompoundDrawables(null, null, swatch, null)
                        compoundDrawablePadding = dp(6)
                        setPadding(dp(12), 0, dp(12), 0)
                    }
                }
                val choice = Choice(key, optionValue, button)
                // Restyles on every focus change, so the fill and outline follow focus as well as
                // selection.
                options.add(choice); button.setOnFocusChangeListener { _, _ -> style(choice) }
                // Every button gets weight 1, so the buttons in a row share the width equally,
                // with 6dp gaps after the first.
                row.addView(button, LinearLayout.LayoutParams(0, dp(33), 1f).apply { if (row.childCount > 0) marginStart = dp(6) })
                rowButtons.add(button)
            }
            groups.add(rowButtons)
            addView(row)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(65)))
    }

    /**
     * Maps a key to the current value as a string; any key other than the first three falls
     * through to the background setting.
     */
    private fun value(key: String) = when (key) { "quality" -> settings.quality.toString(); "size_subtitle" -> settings.sizeSubtitle; "color_subtitle" -> settings.colorSubtitle; else -> settings.bgSubtitle }
    private fun style(choice: Choice) {
        // Matching ignores case, so a stored value of #ffffff selects an option whose value is
        // #FFFFFF. The selected fill wins over the focus fill, while focus always adds the gold
        // outline.
        val selected = value(choice.key).equals(choice.value, true); val focused = choice.button.hasFocus(); choice.button.background = surface(when { selected -> 0xFF383020.toInt(); focused -> 0xFF343535.toInt(); else -> 0xFF232525.toInt() }, 7, if (focused) gold else 0)
        choice.button.setTextColor(if (selected) gold else white); choice.button.isSelected = selected
        // While loading or saving, unselected options fade to 60% opacity, hinting that clicks are
        // ignored.
        choice.button.contentDescription = choice.button.text.toString() + if (selected) "، انتخاب‌شده" else ""; choice.button.alpha = if (busy && !selected) 0.6f else 1f
    }

    /**
     * Stores the state, sets busy from either flag, restyles every option and redraws the preview
     * sample.
     */
    fun bindSettings(state: PlaySetState, loading: Boolean, saving: Boolean) {
        settings = state; busy = loading || saving; saveState.text = when { loading -> "در حال دریافت"; saving -> "در حال ذخیره"; else -> "" }
        options.forEach(::style)
        // For example, a size of 48 gives 20sp and 30 gives 14sp; any value not listed, including
        // an empty one, gives 17sp.
        sample.textSize = when (state.sizeSubtitle) { "48" -> 20f; "58" -> 23f; "30" -> 14f; else -> 17f }
        // A colour that fails to parse falls back to white instead of throwing.
        sample.setTextColor(runCatching { Color.parseColor(state.colorSubtitle) }.getOrDefault(Color.WHITE))
        // A background of none is transparent; values starting with rgba get half-transparent
        // black, and every other value gets opaque black.
        sample.background = surface(when { state.bgSubtitle == "none" -> 0; state.bgSubtitle.startsWith("rgba") -> 0x80000000.toInt(); else -> 0xFF000000.toInt() }, 3)
    }
    fun bindUser(user: UserData?, loading: Boolean) {
        // Prefers a non-blank display name, then a non-blank user name; with neither, the heading
        // keeps its default text.
        val name = user?.displayName?.takeIf(String::isNotBlank) ?: user?.userName?.takeIf(String::isNotBlank)
        heading.text = name?.let { "سلام، $it" } ?: "حساب من"
        identity.text = "حساب و تنظیمات تماشا"
        val active = user?.subscriberStatus == true
        // For an active subscription, a days-left value of 12 shows a countdown. A value of 0, a
        // non-numeric value or a missing one shows the generic active label.
        subscription.text = when { user == null && loading -> "در حال دریافت…"; user == null -> "اطلاعات در دسترس نیست"; active -> user.expaireDayLeft?.toIntOrNull()?.takeIf { it > 0 }?.let { "$it روز باقی‌مانده" } ?: "اشتراک فعال"; else -> "بدون اشتراک فعال" }
        // The date line is shown only for an active user with a non-blank expiry date. It stays
        // empty with no user, and otherwise shows a prompt.
        subscription.textSize = if (user == null) 16f else 23f; expiry.text = if (active && !user?.expaireDate.isNullOrBlank()) "اعتبار تا ${user?.expaireDate}" else if (user == null) "" else "برای تماشای فیلم و سریال"
        renew.text = if (active) "تمدید اشتراک" else "انتخاب اشتراک"
        // Keeps only notices whose status is true and whose trimmed text is non-blank.
        messages = user?.notifItems.orEmpty().filter(NotifItem::status).mapNotNull { it.value?.trim()?.takeIf(String::isNotBlank) }
        notice.isVisible = messages.isNotEmpty()
        notice.text = messages.firstOrNull().orEmpty().replace("\n", " ")
        // The notice visibility may have just changed, so the focus paths through the side column
        // are rebuilt.
        notice.contentDescription = "اطلاعیه‌های فیلمکیو، مشاهدهٔ متن کامل"; wireFocus()
        // Cleared first so repeated binds do not stack duplicate rows; blank values show a dash.
        profile.removeAllViews()
        listOf("نام کاربری" to user?.userName, "ایمیل" to user?.email).forEach { (caption, value) ->
            profile.addView(label(caption, 10f, muted), LayoutParams(LayoutParams.MATCH_PARENT, dp(19)))
            profile.addView(label(value?.takeIf(String::isNotBlank) ?: "—", 13f, white).apply { typeface = NativeFonts.latinRegular(context) ?: typeface; textDirection = TEXT_DIRECTION_FIRST_STRONG; contentDescription = "$caption: ${value.orEmpty()}" }, LayoutParams(LayoutParams.MATCH_PARENT, dp(23)).apply { bottomMargin = dp(2) })
        }
    }
    /**
     * Starts focus on the quality button matching the current setting, or else on the first button
     * of the first row, which exists once init has run.
     */
    fun entryView(): View = options.firstOrNull { it.key == "quality" && it.value == settings.quality.toString() }?.button ?: groups.first().first()

    /**
     * Treats groups as a grid. UP and DOWN keep the column, clamped to the target row's last
     * index, so column 3 moving to a row of two buttons lands on index 1. The top and bottom rows
     * point at themselves.
     */
    private fun wireFocus() {
        groups.forEachIndexed { row, buttons -> buttons.forEachIndexed { col, button ->
            button.nextFocusUpId = if (row == 0) button.id else groups[row - 1][min(col, groups[row - 1].lastIndex)].id
            button.nextFocusDownId = if (row == groups.lastIndex) button.id else groups[row + 1][min(col, groups[row + 1].lastIndex)].id
            // In right-to-left order LEFT moves to the next index; from the last button it jumps
            // across to the renew button.
            button.nextFocusLeftId = buttons.getOrNull(col + 1)?.id ?: renew.id
            // RIGHT moves to the previous index; the first button points at itself, and its key
            // listener opens the menu instead.
            button.nextFocusRightId = buttons.getOrNull(col - 1)?.id ?: button.id
            // RIGHT on the first option of a row opens the menu.
            if (col == 0) button.setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) { onMenu(); true } else false }
        } }
        // The notice row moves right into the colour row.
        notice.nextFocusUpId = renew.id; notice.nextFocusDownId = logout.id; notice.nextFocusRightId = groups[2].last().id
        // The renew button moves right into the size row and down to the notice row only while
        // that row is visible.
        renew.nextFocusUpId = renew.id; renew.nextFocusDownId = if (notice.isVisible) notice.id else logout.id; renew.nextFocusRightId = groups[1].last().id
        // UP from logout skips a hidden notice row and goes to renew.
        logout.nextFocusUpId = if (notice.isVisible) notice.id else renew.id; logout.nextFocusRightId = groups.last().last().id
    }

    private fun label(text: String, size: Float, color: Int) = TextView(context).apply { this.text = text; textSize = size; setTextColor(color); typeface = NativeFonts.medium(context) ?: typeface; gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; layoutDirection = LAYOUT_DIRECTION_RTL }
    private fun icon(res: Int, tint: Int) = ImageView(context).apply { setImageResource(res); setColorFilter(tint) }
    /**
     * Builds a focusable action button with a tinted 17dp icon on its right, which is its start
     * side in this layout. Primary buttons get dark text and a gold fill.
     */
    private fun action(title: String, res: Int, primary: Boolean) = label(title, 12f, if (primary) 0xFF17130B.toInt() else white).apply { id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true; gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0); setCompoundDrawables(null, null, context.getDrawable(res)?.mutate()?.also { it.setTint(if (primary) 0xFF17130B.toInt() else muted); it.setBounds(0, 0, dp(17), dp(17)) }, null); compoundDrawablePadding = dp(8); paintAction(this, primary, false); setOnFocusChangeListener { _, focused -> paintAction(this, primary, focused) } }
    private fun paintAction(view: TextView, primary: Boolean, focused: Boolean) { view.background = surface(if (primary) gold else if (focused) 0xFF333330.toInt() else 0xFF202121.toInt(), 8, if (focused) 0xFFFFE3A1.toInt() else 0) }
    /**
     * Builds a rounded fill with the radius given in dp; a non-zero stroke colour adds a 2dp
     * outline.
     */
    private fun surface(color: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != 0) setStroke(dp(2), stroke) }
}
