/*
 * Draws an on-screen keyboard made entirely of focusable views, built for D-pad navigation; each
 * key's click calls onText, onDelete or onNext. Three flags (uppercase, persian, symbols) choose
 * the layout. Every toggle flips a flag and calls rebuild, which discards all views and recreates
 * the key rows, the control row and the focus links between them. Keys on the outer edges send
 * focus to the views returned by upperTarget and leftTarget, and leftTarget is linked back into
 * the first letter key. key builds each button and restyles it whenever it gains or loses focus.
 */
package com.daldeno.nativescreen.account

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts

@SuppressLint("ViewConstructor")
class AccountKeyboardView(
    context: Context,
    private val onText: (String) -> Unit,
    private val onDelete: () -> Unit,
    private val onNext: () -> Unit,
    private val upperTarget: () -> View,
    private val leftTarget: () -> View,
    private val primaryIcon: Int = R.drawable.ic_keyboard_next
) : LinearLayout(context) {
    private var uppercase = false
    private var persian = false
    private var symbols = false
    private var actionTitle = "بعدی"
    /**
     * The label TextView inside the primary control. It is replaced on each rebuild, so
     * setActionTitle can change the visible title without rebuilding.
     */
    private var actionKey: TextView? = null
    /**
     * Views of the first row, kept so refreshInputTarget can relink their up focus.
     */
    private var topKeys: List<View> = emptyList()
    private val accent = Color.rgb(255, 191, 63)
    /**
     * First key of the first row after the digits. It stays null only until the rebuild in init
     * finishes.
     */
    private var entry: View? = null

    init {
        orientation = VERTICAL
        layoutDirection = LAYOUT_DIRECTION_LTR
        clipChildren = false
        clipToPadding = false
        setPadding(0, 0, 0, dp(4))
        rebuild()
    }

    /**
     * Returns the key that outside views should focus to enter the keyboard, or the keyboard
     * itself if no key exists yet.
     */
    fun entryView() = entry ?: this
    /**
     * Stores the title so later rebuilds keep it, and updates the live key. The label's
     * grandparent is the key's FrameLayout, which carries the spoken description.
     */
    fun setActionTitle(value: String) {
        actionTitle = value
        actionKey?.text = value
        (actionKey?.parent?.parent as? View)?.contentDescription = value
    }

    /**
     * upperTarget is called again here, so when the view above the keyboard changes, the digit
     * row's up links follow it without a rebuild.
     */
    fun refreshInputTarget() { topKeys.forEach { it.nextFocusUpId = upperTarget().id } }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * restore is the label of the control that triggered the rebuild. Once the new views exist,
     * focus goes back to the control with that label, so a toggle does not lose focus.
     */
    private fun rebuild(restore: String? = null) {
        removeAllViews()
        val rows = when {
            symbols -> listOf("1 2 3 4 5 6 7 8 9 0", "! # $ % ^ & * ( ) +", "- = / : ; ' \" ? @ _", "[ ] { } < > , . \\ |")
            persian -> listOf("1 2 3 4 5 6 7 8 9 0", "ض ص ث ق ف غ ع ه خ ح ج چ", "ش س ی ب ل ا ت ن م ک گ", "ظ ط ز ر ذ د پ و ژ")
            else -> listOf("1 2 3 4 5 6 7 8 9 0", "q w e r t y u i o p", "a s d f g h j k l", "z x c v b n m @ . _")
        }
        val grid = mutableListOf<List<View>>()
        val controlsByLabel = mutableMapOf<String, View>()
        rows.forEachIndexed { rowIndex, value ->
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                clipChildren = false
                clipToPadding = false
                gravity = android.view.Gravity.CENTER
                layoutDirection = LAYOUT_DIRECTION_LTR
            }
            // With shift on, Persian letters found in the map switch to their listed alternates
            // and the rest stay as they are. Latin letters are uppercased, and symbols never
            // change.
            val keys = value.split(" ").map { label ->
                val keyLabel = if (uppercase && persian && !symbols) mapOf(
                    "ا" to "آ", "و" to "ؤ", "ی" to "ئ", "ه" to "ۀ", "چ" to "ء"
                )[label] ?: label else if (uppercase && !symbols) label.uppercase() else label
                // The digit row uses the shorter height and CenteredDigitLabel. The click sends
                // the shown label, so shift affects the typed text.
                key(keyLabel, number = rowIndex == 0, action = { onText(keyLabel) }).also { view ->
                    row.addView(view, LayoutParams(0, if (rowIndex == 0) dp(27) else dp(40), 1f).apply {
                        leftMargin = dp(3); rightMargin = dp(3)
                    })
                    // A later view with the same label overwrites an earlier one in this map.
                    controlsByLabel[keyLabel] = view
                }
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(7)
                // Only the English a–l row has exactly nine keys at index 2; the Persian row has
                // eleven and the symbol row ten. So only that row is indented and sits staggered.
                if (rowIndex == 2 && keys.size == 9) { leftMargin = dp(18); rightMargin = dp(18) }
            })
            grid.add(keys)
        }
        val controls = LinearLayout(context).apply {
            orientation = HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        val controlViews = mutableListOf<View>()
        // Adds one control-row key and records it both for focus linking and by label. For the
        // primary key, it also keeps its label view in actionKey.
        fun control(label: String, weight: Float = 1f, primary: Boolean = false, icon: Int? = null, iconOnly: Boolean = false, active: Boolean = false, action: () -> Unit) {
            controls.addView(key(label, primary = primary, icon = icon, iconOnly = iconOnly, active = active, action = action), LayoutParams(0, dp(40), weight).apply {
                leftMargin = dp(3); rightMargin = dp(3)
            })
            controlViews += controls.getChildAt(controls.childCount - 1)
            controlsByLabel[label] = controls.getChildAt(controls.childCount - 1)
            if (primary) actionKey = controlsByLabel[label]?.findViewWithTag("key_label")
        }
        control("حروف بزرگ", 1f, icon = R.drawable.ic_keyboard_shift, iconOnly = true, active = uppercase) {
            uppercase = !uppercase; rebuild("حروف بزرگ")
        }
        // Each toggle passes the label its control will carry after the flip, which is the label
        // the rebuilt row uses, so focus lands on the same button.
        control(if (symbols) "ABC" else "#+=") { symbols = !symbols; rebuild(if (symbols) "ABC" else "#+=") }
        // Switching language also leaves symbol mode.
        control(if (persian) "EN" else "فا") { persian = !persian; symbols = false; rebuild(if (persian) "EN" else "فا") }
        control("فاصله", 1.6f, icon = R.drawable.ic_keyboard_space, iconOnly = true) { onText(" ") }
        control("پاک کردن حرف قبلی", icon = R.drawable.ic_keyboard_backspace, iconOnly = true, action = onDelete)
        control(actionTitle, 2f, primary = true, icon = primaryIcon, action = onNext)
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        grid.add(controlViews)
        // Focus links work as follows. Left falls through to leftTarget at the start of a row.
        // Right and down stay on the key itself at the right edge and in the bottom row. Up from
        // the digit row goes to upperTarget.
        grid.forEachIndexed { rowIndex, keys ->
            keys.forEachIndexed { index, view ->
                view.nextFocusLeftId = keys.getOrNull(index - 1)?.id ?: leftTarget().id
                view.nextFocusRightId = keys.getOrNull(index + 1)?.id ?: view.id
                view.nextFocusUpId = if (rowIndex == 0) upperTarget().id else {
                    val above = grid[rowIndex - 1]
                    // Keys map by relative position across rows of different lengths. Going up
                    // from the a–l row (9 keys) to the q–p row (10 keys), index 8 gives 8.5 / 9 ×
                    // 10 = 9.44, which becomes 9. coerceIn keeps the result inside the row.
                    above[((index + .5f) / keys.size * above.size).toInt().coerceIn(above.indices)].id
                }
                view.nextFocusDownId = if (rowIndex == grid.lastIndex) view.id else {
                    val below = grid[rowIndex + 1]
                    // The same mapping applies downward. From the 10-key bottom letter row to the
                    // 6 controls, index 9 gives 9.5 / 10 × 6 = 5.7, which becomes 5, the action
                    // key.
                    below[((index + .5f) / keys.size * below.size).toInt().coerceIn(below.indices)].id
                }
            }
        }
        topKeys = grid.first()
        entry = grid[1].first()
        // Moving right from the left neighbour enters the keyboard at the first letter key. Ids
        // come from generateViewId, so this link is set again on every rebuild.
        leftTarget().nextFocusRightId = entry!!.id
        if (restore != null) controlsByLabel[restore]?.requestFocus()
    }

    /**
     * Builds one key as a focusable FrameLayout holding an optional icon and a label. Only the
     * outer view is exposed to accessibility, with the label as its description.
     */
    private fun key(label: String, number: Boolean = false, primary: Boolean = false, icon: Int? = null, iconOnly: Boolean = false, active: Boolean = false, action: () -> Unit): View {
        val text = if (number) CenteredDigitLabel(context) else TextView(context)
        text.tag = "key_label"
        text.text = label
        text.gravity = android.view.Gravity.CENTER
        // Labels longer than two characters get the smallest size, digits the middle size and
        // short labels the largest.
        text.textSize = if (label.length > 2) 12f else if (number) 14f else 17f
        // Any character in the Arabic Unicode block selects the Arabic-script font; a null font
        // result keeps the current typeface.
        val arabic = label.any { it.code in 0x0600..0x06FF }
        text.typeface = (if (arabic) NativeFonts.medium(text.context) else NativeFonts.latinMedium(text.context)) ?: text.typeface
        text.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val imageView = icon?.let {
            ImageView(context).apply {
                // mutate gives this icon its own drawable state, so the colour filter set in style
                // does not spread to other uses of the same resource.
                setImageDrawable(AppCompatResources.getDrawable(context, it)?.mutate())
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
        fun style(layout: FrameLayout, focused: Boolean) {
            // Icon-only keys and the language and symbol toggles count as special keys.
            val specialKey = iconOnly || label in listOf("فا", "EN", "#+=", "ABC")
            // Precedence runs focused, primary, active, digit, special, plain. A focused key
            // always gets dark text and the light-amber gradient, whatever its kind.
            val color = when {
                focused -> Color.rgb(25, 26, 27)
                primary -> Color.rgb(25, 26, 27)
                active -> accent
                number -> Color.rgb(190, 194, 197)
                specialKey -> Color.rgb(229, 232, 234)
                else -> Color.rgb(36, 38, 40)
            }
            text.setTextColor(color); imageView?.setColorFilter(color)
            layout.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(if (focused) Color.rgb(255, 212, 123) else if (primary) Color.rgb(255, 191, 63) else if (active) Color.rgb(67, 59, 44) else if (number) Color.rgb(43, 45, 47) else if (specialKey) Color.rgb(52, 54, 56) else Color.rgb(227, 229, 231), if (focused) Color.rgb(255, 191, 63) else if (primary) Color.rgb(243, 180, 51) else if (active) Color.rgb(57, 50, 36) else if (number) Color.rgb(43, 45, 47) else if (specialKey) Color.rgb(52, 54, 56) else Color.rgb(227, 229, 231))
            ).apply { cornerRadius = dp(if (primary) 9 else 7).toFloat(); setStroke(dp(if (focused) 2 else 1), if (focused) Color.rgb(255, 240, 207) else if (primary) Color.rgb(255, 212, 123) else if (active) accent else if (number) Color.rgb(51, 53, 55) else if (specialKey) Color.rgb(61, 63, 65) else Color.rgb(236, 237, 239)) }
            // Higher elevation plus a one-dp upward shift make the focused key look raised.
            layout.elevation = dp(if (focused) 3 else 1).toFloat()
            layout.translationY = if (focused) -dp(1).toFloat() else 0f
        }
        val content = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutDirection = LAYOUT_DIRECTION_LTR
            gravity = android.view.Gravity.CENTER
            imageView?.let {
                addView(it, LayoutParams(dp(19), dp(19)).apply {
                    if (!iconOnly) rightMargin = dp(7)
                })
            }
            if (!iconOnly) addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        val view = FrameLayout(context).apply {
            id = View.generateViewId()
            contentDescription = label
            isFocusable = true; isFocusableInTouchMode = true
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
            setOnClickListener { action() }
            // Restyling runs on every focus change; the call below sets the unfocused look at
            // creation.
            onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> style(this, hasFocus) }
        }
        style(view, false)
        return view
    }

    // Shifts the drawing so the glyph ink, not the font box, is vertically centered
    private class CenteredDigitLabel(context: Context) : AppCompatTextView(context) {
        private val inkBounds = Rect()

        init { includeFontPadding = false }

        override fun onDraw(canvas: Canvas) {
            paint.getTextBounds(text.toString(), 0, text.length, inkBounds)
            // Text bounds are relative to the baseline, so this is the y of the ink centre. For
            // example, baseline 24 with bounds top −14 and bottom 0 gives 17, so in a 36 px view
            // the canvas shifts 1 px down.
            val visualCenter = baseline + (inkBounds.top + inkBounds.bottom) / 2f
            val save = canvas.save()
            canvas.translate(0f, height / 2f - visualCenter)
            super.onDraw(canvas)
            canvas.restoreToCount(save)
        }
    }
}
