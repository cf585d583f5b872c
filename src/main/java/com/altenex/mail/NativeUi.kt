/*
 * Holds the app's shared palette and the builder functions that every native screen uses to make
 * styled Android views in code. Sizes are passed in dp and turned into pixels by `dp`. Shapes come
 * from `rounded`, `gradient`, `oval` and `selectableBackground`, and the higher-level builders
 * (headers, fields, buttons, chips, cards) combine them. The inset helpers set padding once from
 * resource dimensions, then replace it with real window insets when the system dispatches them.
 * `appScaffold` places a screen's content above `appBottomNav`, which swaps root screens through
 * `MainActivity.showRoot`.
 */
package com.altenex.mail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.comparisons.maxOf

object NativeUi {
    /**
     * Colours are packed ARGB ints from `Color.rgb`, so they are fully opaque and can be passed
     * directly wherever an `Int` colour is expected.
     */
    val blue = Color.rgb(47, 104, 235)
    val deepBlue = Color.rgb(36, 88, 213)
    val dark = Color.rgb(31, 45, 69)
    val muted = Color.rgb(132, 145, 164)
    val surface = Color.rgb(245, 247, 251)
    val border = Color.rgb(224, 232, 243)
    val fieldSurface = Color.rgb(248, 250, 255)
    val softBlue = Color.rgb(234, 241, 255)

    /**
     * Identifies which bottom-navigation tab is highlighted; `appBottomNav` compares each item's
     * tab to the active one.
     */
    enum class AppTab { MAIL, CONTACTS, DRIVE, ACCOUNT }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 21dp at density
     * 2.625 gives 55.125, which becomes 55px, and 0 always gives 0.
     */
    fun Context.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The extension above compiles to a JVM method `dp(Context, int)`, so this overload needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("dpOf")
    fun dp(context: Context, value: Int): Int = context.dp(value)

    /**
     * `getIdentifier` returns 0 when the platform has no such dimen, and then a 24dp estimate is
     * used. This value is only a first guess until real insets arrive.
     */
    fun Context.statusBarInsetPx(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else dp(24)
    }

    /**
     * Uses the same lookup-or-24dp fallback as the status bar.
     */
    fun Context.navigationBarInsetPx(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else dp(24)
    }

    /**
     * Only the top padding changes; left, right and bottom are read from the view each time
     * `apply` runs. The extra dp is converted once and added to whichever inset is applied.
     */
    fun applyTopInset(view: View, extraDp: Int = 0) {
        val extra = view.context.dp(extraDp)
        fun apply(inset: Int) = view.setPadding(view.paddingLeft, inset + extra, view.paddingRight, view.paddingBottom)
        // Applies the resource estimate straight away so the first layout is not drawn under the
        // status bar before insets are dispatched.
        apply(view.context.statusBarInsetPx())
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            apply(insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            // Returns the insets unconsumed so child views still receive them.
            insets
        }
        // Asks the system to dispatch insets, which makes the listener run and replace the
        // estimate.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Left and right padding are captured once here, so later changes to the view's side padding
     * are overwritten on the next inset pass.
     */
    fun applySystemBarInsets(view: View, extraTopDp: Int = 0, extraBottomDp: Int = 0) {
        val left = view.paddingLeft
        val right = view.paddingRight
        val extraTop = view.context.dp(extraTopDp)
        val extraBottom = view.context.dp(extraBottomDp)
        fun apply(top: Int, bottom: Int) = view.setPadding(left, top + extraTop, right, bottom + extraBottom)
        apply(view.context.statusBarInsetPx(), view.context.navigationBarInsetPx())
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
            val tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding is the largest of the bar, gesture, tappable and keyboard insets,
            // with a floor of 24dp. For example, at density 2.75 with a 0px nav bar and a 48px
            // gesture inset, the floor of 66px wins. When the keyboard is open, its height wins
            // instead.
            val safeBottom = maxOf(bars.bottom, gestures.bottom, tappable.bottom, ime.bottom, view.context.dp(24))
            apply(bars.top, safeBottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Builds a vertical `LinearLayout`. `spacing` is in dp and is written only when it is
     * positive.
     */
    fun column(context: Context, spacing: Int = 0): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (spacing > 0) dividerPadding = context.dp(spacing)
        }
    }

    /**
     * Children of this horizontal layout are centred vertically.
     */
    fun row(context: Context): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /**
     * Puts a 40dp back button in front of a title. The title has zero width and weight 1, so it
     * takes the rest of the row and is cut off with an ellipsis.
     */
    fun pageHeader(context: Context, title: String, onBack: () -> Unit): LinearLayout {
        return row(context).apply {
            addView(icon(context, R.drawable.ic_lucide_arrow_left, dark, 21).apply {
                // The transparent normal state keeps the icon bare, and a pale 10dp rounded square
                // shows only while it is pressed.
                background = selectableBackground(context, rounded(Color.TRANSPARENT, 0, context.dp(10)), Color.rgb(232, 238, 248), context.dp(10))
                setOnClickListener { onBack() }
                        }, LinearLayout.LayoutParams(context.dp(40), context.dp(40)).apply { marginEnd = context.dp(4) })
            addView(text(context, title, 20f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * `isFillViewport` stretches short content to the full height. The content is laid out full
     * width and at its own height so that it can scroll.
     */
    fun scroll(context: Context, content: View): ScrollView {
        return ScrollView(context).apply {
            isFillViewport = true
            setBackgroundColor(surface)
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * `size` is in sp, because `textSize` takes scaled pixels. Turning off font padding keeps text
     * heights in line with the fixed dp heights used by the callers.
     */
    fun text(context: Context, value: String, size: Float = 14f, bold: Boolean = false, color: Int = dark): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
        }
    }

    /**
     * A null or blank description hides the image from accessibility services, while a non-blank
     * one exposes it. The dp size is only a minimum, so layout params can make the view larger.
     */
    fun icon(context: Context, resource: Int, tint: Int = dark, sizeDp: Int = 20, description: String? = null): ImageView {
        return ImageView(context).apply {
            setImageResource(resource)
            setColorFilter(tint)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = description
            importantForAccessibility = if (description.isNullOrBlank()) {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            minimumWidth = context.dp(sizeDp)
            minimumHeight = context.dp(sizeDp)
        }
    }

    private fun tintedDrawable(context: Context, resource: Int, tint: Int, sizeDp: Int): Drawable? {
        // `mutate` gives this drawable its own state, so the tint does not carry over to other
        // drawables from the same resource. A null drawable skips the block and is returned as
        // null.
        return context.getDrawable(resource)?.mutate()?.also { drawable ->
            drawable.setTint(tint)
            val size = context.dp(sizeDp)
            // Explicit bounds are required because `setCompoundDrawablesRelative` draws at the
            // drawable's bounds and does not use its intrinsic size.
            drawable.setBounds(0, 0, size, size)
        }
    }

    /**
     * Returns the same field so the call can be nested inside `addView`.
     */
    fun addLeadingIcon(field: EditText, resource: Int, tint: Int = muted, sizeDp: Int = 18): EditText {
        field.setCompoundDrawablesRelative(tintedDrawable(field.context, resource, tint, sizeDp), null, null, null)
        field.compoundDrawablePadding = field.context.dp(9)
        return field
    }

    /**
     * Works on any `TextView`, including `Button`, and puts the icon at the start side, which is
     * the left in left-to-right layouts.
     */
    fun addButtonIcon(button: TextView, resource: Int, tint: Int, sizeDp: Int = 16): TextView {
        button.setCompoundDrawablesRelative(tintedDrawable(button.context, resource, tint, sizeDp), null, null, null)
        button.compoundDrawablePadding = button.context.dp(6)
        return button
    }

    fun iconLabel(context: Context, title: String, resource: Int, tint: Int, iconSizeDp: Int = 16, textSize: Float = 11f, bold: Boolean = true): TextView {
        return text(context, title, textSize, bold, tint).apply {
            setCompoundDrawablesRelative(tintedDrawable(context, resource, tint, iconSizeDp), null, null, null)
            // With a blank title the gap is 0, so the icon is not pushed off-centre by padding for
            // text that isn't there.
            compoundDrawablePadding = context.dp(if (title.isBlank()) 0 else 5)
        }
    }

    fun field(context: Context, hint: String, password: Boolean = false, multiline: Boolean = false): EditText {
        return EditText(context).apply {
            this.hint = hint
            textSize = 14f
            setTextColor(dark)
            setHintTextColor(muted)
            setPadding(context.dp(14), context.dp(2), context.dp(14), context.dp(2))
            // `when` checks `password` first, so a field flagged both password and multiline is a
            // single-line password field.
            inputType = when {
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                multiline -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                else -> InputType.TYPE_CLASS_TEXT
            }
            // A multiline field is at least 140dp tall and its text starts at the top, while a
            // single-line field is centred in 52dp.
            minHeight = context.dp(if (multiline) 140 else 52)
            gravity = if (multiline) Gravity.TOP else Gravity.CENTER_VERTICAL
            background = rounded(fieldSurface, Color.rgb(215, 224, 239), context.dp(11), context.dp(1))
        }
    }

    /**
     * A filled button gets a blue gradient, white text and 5dp elevation. An outlined button gets
     * a white background, a 1dp grey border and blue text.
     */
    fun button(context: Context, title: String, filled: Boolean = true, onClick: () -> Unit): Button {
        return Button(context).apply {
            text = title
            textSize = 14f
            isAllCaps = false
            includeFontPadding = false
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            setTextColor(if (filled) Color.WHITE else blue)
            background = if (filled) gradient(intArrayOf(blue, deepBlue), context.dp(12))
            else rounded(Color.WHITE, Color.rgb(217, 226, 239), context.dp(10), context.dp(1))
            setOnClickListener { onClick() }
            minHeight = context.dp(48)
            // A zero minimum width lets short titles shrink to their text plus 12dp padding on
            // each side.
            minWidth = 0
            setPadding(context.dp(12), 0, context.dp(12), 0)
            // Removing the state animator stops the platform's default press elevation animation
            // from overriding the elevation set here.
            stateListAnimator = null
            if (filled) elevation = context.dp(5).toFloat()
        }
    }

    /**
     * An 18dp icon inside 9dp of padding on every side, on a white rounded tile that darkens when
     * pressed.
     */
    fun iconChip(context: Context, resource: Int, onClick: () -> Unit): ImageView {
        return icon(context, resource, Color.rgb(47, 88, 180), 18).apply {
            setPadding(context.dp(9), context.dp(9), context.dp(9), context.dp(9))
            background = selectableBackground(context, rounded(Color.WHITE, Color.rgb(226, 233, 243), context.dp(11), context.dp(1)), Color.rgb(238, 243, 252), context.dp(11))
            elevation = context.dp(2).toFloat()
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * Shows a 34dp brand mark, then a title that fills the rest of the row, then an optional
     * action.
     */
    fun homeHeader(context: Context, title: String, actionTitle: String? = null, actionIcon: Int? = null, action: (() -> Unit)? = null): LinearLayout {
        return row(context).apply {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.splash_brand_mark)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                background = rounded(Color.WHITE, 0, context.dp(9))
            }, LinearLayout.LayoutParams(context.dp(34), context.dp(34)))
            addView(text(context, title, 20f, true, Color.rgb(19, 31, 53)).apply {
                maxLines = 1
                isSingleLine = true
                gravity = Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(0, context.dp(40), 1f).apply { marginStart = context.dp(9) })
            // The action is added only when there is a handler and something to show, either an
            // icon or a non-blank title.
            if (action != null && (actionIcon != null || !actionTitle.isNullOrBlank())) {
                // With an icon, `iconLabel` is used even if the title is empty. Without one, a
                // plain 11sp bold label is used.
                addView((if (actionIcon != null) iconLabel(context, actionTitle ?: "", actionIcon, blue) else text(context, actionTitle ?: "", 11f, true, blue)).apply {
                    gravity = Gravity.CENTER
                    // An icon-only action gets 9dp of side padding and a labelled one gets 10dp.
                    setPadding(context.dp(if (actionTitle.isNullOrBlank()) 9 else 10), 0, context.dp(if (actionTitle.isNullOrBlank()) 9 else 10), 0)
                    background = selectableBackground(context, rounded(softBlue, 0, context.dp(10)), Color.rgb(219, 231, 255), context.dp(10))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { action() }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.dp(34)))
            }
        }
    }

    /**
     * Builds four equal tabs. Each tab has zero width and weight 1, so they share the row evenly.
     */
    fun appBottomNav(activity: MainActivity, active: AppTab): LinearLayout {
        // The screen is a lambda, so a new screen instance is built only when its tab is tapped.
        data class Item(val tab: AppTab, val title: String, val icon: Int, val screen: () -> NativeScreen)
        val context = activity
        return row(context).apply {
            gravity = Gravity.CENTER
            setPadding(context.dp(5), context.dp(5), context.dp(5), context.dp(7))
            background = rounded(Color.WHITE, Color.rgb(222, 229, 239), 0, context.dp(1))
            elevation = context.dp(12).toFloat()
            listOf(
                Item(AppTab.MAIL, "邮件", R.drawable.ic_nav_mail) { MailScreen() },
                Item(AppTab.CONTACTS, "联系人", R.drawable.ic_nav_contacts) { ContactsScreen() },
                Item(AppTab.DRIVE, "网盘", R.drawable.ic_nav_drive) { DriveScreen() },
                Item(AppTab.ACCOUNT, "账号", R.drawable.ic_nav_account) { AccountScreen() }
            ).forEach { item ->
                val selected = item.tab == active
                val color = if (selected) blue else Color.rgb(137, 149, 169)
                val tabShape = rounded(if (selected) Color.rgb(238, 244, 255) else Color.TRANSPARENT, 0, context.dp(11))
                addView(column(context).apply {
                    gravity = Gravity.CENTER
                    background = tabShape
                    isClickable = true
                    isFocusable = true
                    contentDescription = item.title
                    // Tapping the tab that is already active does nothing, so the current root
                    // screen is not rebuilt.
                    setOnClickListener { if (!selected) activity.showRoot(item.screen()) }
                    addView(ImageView(context).apply {
                        setImageResource(item.icon)
                        if (selected) {
                            clearColorFilter()
                            alpha = 1f
                        } else {
                            // Inactive icons are turned to greyscale by setting saturation to 0
                            // and are drawn at 54% opacity. The active icon keeps its own colours.
                            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
                            alpha = 0.54f
                        }
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }, LinearLayout.LayoutParams(context.dp(23), context.dp(23)))
                    // The bold flag follows the selection, so only the active tab's label is bold.
                    addView(text(context, item.title, 10f, selected, color).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.dp(18)).apply {
                        topMargin = context.dp(1)
                    })
                }, LinearLayout.LayoutParams(0, context.dp(54), 1f).apply {
                    marginStart = context.dp(2)
                    marginEnd = context.dp(2)
                })
            }
        }
    }


    fun appScaffold(activity: MainActivity, content: View, active: AppTab): FrameLayout {
        val context = activity
        return FrameLayout(context).apply {
            setBackgroundColor(surface)
            // The 67dp bottom margin matches the navigation bar height below, so content ends
            // where the bar begins. The two numbers must change together.
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { bottomMargin = context.dp(67) })
            // `Gravity.BOTTOM` pins the bar to the bottom of the frame, on top of the content's
            // margin area.
            addView(appBottomNav(activity, active), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(67), Gravity.BOTTOM))
        }
    }

    /**
     * Uses the same blue gradient as a filled `button`, but as a compact single-line bold label.
     * The 17dp white icon is added only when a resource is given.
     */
    fun pillButton(context: Context, title: String, iconResource: Int? = null, onClick: () -> Unit): TextView {
        return text(context, title, 12f, true, Color.WHITE).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            setPadding(context.dp(12), 0, context.dp(12), 0)
            background = gradient(intArrayOf(blue, deepBlue), context.dp(11))
            elevation = context.dp(4).toFloat()
            isClickable = true
            isFocusable = true
            if (iconResource != null) {
                setCompoundDrawablesRelative(tintedDrawable(context, iconResource, Color.WHITE, 17), null, null, null)
                compoundDrawablePadding = context.dp(6)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * An active chip gets a bold label on a filled pale-blue background with no border. An
     * inactive chip gets a bordered white background.
     */
    fun outlineChip(context: Context, title: String, active: Boolean = false, onClick: (() -> Unit)? = null): TextView {
        return text(context, title, 12f, active, if (active) Color.rgb(36, 94, 219) else Color.rgb(66, 105, 189)).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            setPadding(context.dp(11), 0, context.dp(11), 0)
            background = if (active) rounded(Color.rgb(234, 241, 255), 0, context.dp(10)) else rounded(Color.WHITE, Color.rgb(220, 229, 243), context.dp(10), context.dp(1))
            // Without a handler the chip is left non-clickable and acts as a plain label.
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }
        }
    }

    /** A list's placeholder: a grey icon over a muted line, centred with 70dp above and below. */
    fun emptyState(context: Context, iconResource: Int, value: String): LinearLayout = column(context).apply {
        gravity = Gravity.CENTER
        setPadding(0, context.dp(70), 0, context.dp(70))
        addView(icon(context, iconResource, Color.rgb(151, 164, 184), 26), LinearLayout.LayoutParams(context.dp(30), context.dp(30)))
        // `margins` replaces the layout params with full-width `LinearLayout` params and an 8dp
        // top margin, so the centred gravity centres the text across the whole column.
        addView(text(context, value, 12f, color = muted).apply { gravity = Gravity.CENTER; margins(this, context, top = 8) })
    }

    /**
     * `padding` is in dp and is applied on all four sides inside a 19dp rounded, bordered
     * background.
     */
    fun card(context: Context, content: View, padding: Int = 14): FrameLayout = FrameLayout(context).apply {
        // Alpha 250 of 255 makes the fill almost opaque.
        background = rounded(Color.argb(250, 255, 255, 255), Color.rgb(207, 220, 244), context.dp(19), context.dp(1))
        setPadding(context.dp(padding), context.dp(padding), context.dp(padding), context.dp(padding))
        elevation = context.dp(8).toFloat()
        // With clipping off, content is not cut to the rounded corners.
        clipToOutline = false
        addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * `radius` and `strokeWidth` are already in pixels, and callers pass `dp` results. The stroke
     * is drawn only when its width is positive, so `stroke` is ignored at width 0.
     */
    fun rounded(fill: Int, stroke: Int, radius: Int, strokeWidth: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = radius.toFloat()
            if (strokeWidth > 0) setStroke(strokeWidth, stroke)
        }
    }

    /**
     * The default orientation runs the colours from the top-left corner to the bottom-right.
     */
    fun gradient(colors: IntArray, radius: Int, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR): GradientDrawable {
        return GradientDrawable(orientation, colors).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
        }
    }

    /**
     * A solid oval with no stroke. It becomes a circle when the view is square.
     */
    fun oval(fill: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
        }
    }

    /**
     * `StateListDrawable` uses the first state that matches, and the empty state matches
     * everything, so the pressed state must be added first. The pressed shape has no stroke,
     * because its width defaults to 0.
     */
    fun selectableBackground(context: Context, normal: GradientDrawable, pressedColor: Int, radius: Int): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), rounded(pressedColor, pressedColor, radius))
            addState(intArrayOf(), normal)
        }
    }

    fun tintCheckbox(button: CheckBox) {
        // The checked state is listed before the empty catch-all, so checked boxes are blue and
        // every other state is grey.
        button.buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(blue, Color.rgb(139, 152, 174))
        )
    }

    /**
     * The margins are in dp and converted here, while `width` and `height` are raw layout values
     * that default to match-parent by wrap-content. These are `LinearLayout` params, so they fit
     * views whose parent is a `LinearLayout`.
     */
    fun margins(view: View, context: Context, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        val params = LinearLayout.LayoutParams(width, height).apply {
            setMargins(context.dp(left), context.dp(top), context.dp(right), context.dp(bottom))
        }
        view.layoutParams = params
    }
}
