/*
 * The episode list of a series: a row of seasons over a grid of that season's episodes, each
 * marked seen or unseen. The seasons come from the title's playonline data (loaded with GET
 * /single when the caller has none); an episode starts the player through onPlayEpisode.
 */
package com.daldeno.nativescreen.episodes

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.account.AccountParser.flag
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Episode buttons are 160 dp wide with a 10 dp gap. showSeason divides the usable width by their
 * sum to get the grid's column count.
 */
private const val EP_BTN_W_DP = 160
private const val EP_GAP_DP = 10
private const val EP_SIDE_PAD_DP = 16

/**
 * Stacks the page, a centred message and the loader in one frame. On creation it either binds the
 * seasons parsed from the caller's data right away or fetches them with load(). Taps go to
 * onPlayEpisode as season number and part.
 */
class SeriesEpisodesScreenView(
  context: Context,
  private val postId: Long,
  private val title: String?,
  subscriberStatus: String?,
  playonlineJson: String?,
  private val initialSeason: Int,
  private val initialPart: Int,
  private val onPlayEpisode: (Int, Int) -> Unit,
) : FrameLayout(context) {

  /**
   * part and number come from the JSON or fall back to the item's 1-based position.
   */
  private class Episode(val part: Int, val title: String, val seen: Boolean)
  private class Season(val number: Int, val name: String, val episodes: List<Episode>)

  private val gold = 0xFFFFC64B.toInt()
  private val white = 0xFFF0F0ED.toInt()
  private val dark = 0xFF17130B.toInt()

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds what bind last received. Season and part lookups below search only this list.
   */
  private var seasons: List<Season> = emptyList()
  /**
   * Number of the season whose episodes are in the grid, or -1 until showSeason first runs.
   */
  private var shownSeason = -1
  /** Season and part of the episode that last had focus. */
  private var lastFocus: Pair<Int, Int>? = null

  /**
   * Right-to-left layout, so the first season tab and the first episode sit at the right edge.
   */
  private val seasonRow = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    layoutDirection = View.LAYOUT_DIRECTION_RTL
  }
  private val grid = GridLayout(context).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL }
  /**
   * Drawn over the page and shown only for an empty season list or a failed load.
   */
  private val message = label("", 15f, white).apply { gravity = Gravity.CENTER; visibility = View.GONE }
  private val loadingView: View

  init {
    setBackgroundColor(0xFF0B0B0B.toInt())
    layoutDirection = View.LAYOUT_DIRECTION_RTL
    val page = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPaddingRelative(dp(96), dp(28), dp(EP_SIDE_PAD_DP), dp(28))
    }
    page.addView(label(title ?: "قسمت‌ها", 22f, white).apply { typeface = NativeFonts.bold(context) ?: typeface })
    page.addView(HorizontalScrollView(context).apply {
      isHorizontalScrollBarEnabled = false
      addView(seasonRow)
    }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16); bottomMargin = dp(12) })
    page.addView(ScrollView(context).apply {
      isVerticalScrollBarEnabled = false
      addView(grid)
    }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    loadingView = NativeBrandLoader.create(context, NativeBrandLoader.largeLoaderWidthPx(context), NativeBrandLoader.largeLoaderHeightPx(context))
    addView(loadingView, LayoutParams(NativeBrandLoader.largeLoaderWidthPx(context), NativeBrandLoader.largeLoaderHeightPx(context)).apply { gravity = Gravity.CENTER })
    // parseSeasons returns an empty list for null, blank or unparseable data, and for seasons
    // without episodes, so each of these cases triggers a network load.
    val given = parseSeasons(playonlineJson)
    if (given.isNotEmpty()) bind(given) else load()
  }

  /** Focuses the episode that last had focus, or the one the screen opened on. */
  fun restoreLastFocus() {
    // With no focus recorded yet, the initial choice from focusInitial is used.
    val (season, part) = lastFocus ?: return focusInitial()
    // The focused episode may belong to another season than the one shown, so the grid is rebuilt
    // first. If that part no longer exists, focusInitial is used.
    if (season != shownSeason) showSeason(season)
    episodeButton(part)?.requestFocus() ?: focusInitial()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Posted so that attachment completes first. Focus is taken only when nothing inside the view
    // already has it.
    post { if (!hasFocus()) restoreLastFocus() }
  }

  /** The title's own data, when the caller gave no seasons. */
  private fun load() {
    // A session is used only if its user id is positive and its token is not blank. Otherwise the
    // request goes out without session headers.
    val session = (AppState.session ?: SessionStore.load(context))?.takeIf { it.userId > 0L && it.sessionToken.isNotBlank() }
    val apiBase = AppState.apiBase.orEmpty()
    // The request runs off the main thread. Both the result and any error are posted back through
    // mainHandler, because the views are changed only on the main thread.
    Executors.newSingleThreadExecutor().execute {
      // Network and parsing errors, malformed JSON included, end in the failure branch. A response
      // with no result.playonline parses to an empty list, which bind shows as the no-episodes
      // message rather than as an error.
      val result = runCatching {
        val json = FkApiClient.signedRequest(apiBase, "/single", "GET", mapOf("postID" to postId.toString()), session?.let(::headers))
        parseSeasons(JSONObject(json).optJSONObject("result")?.opt("playonline")?.toString())
      }
      mainHandler.post {
        result.onSuccess(::bind).onFailure { e ->
          loadingView.visibility = View.GONE
          message.text = UserVisibleError.fromThrowable(e, "خطا در دریافت قسمت‌ها")
          message.visibility = View.VISIBLE
        }
      }
    }
  }

  private fun headers(s: Session) = mapOf("x-fk-user-id" to s.userId.toString(), "x-fk-session" to s.sessionToken)

  /** Seasons as an array, or under "seasons" of an object; seasons without episodes are left out. */
  private fun parseSeasons(json: String?): List<Season> {
    if (json.isNullOrBlank()) return emptyList()
    // The data is tried as a top-level array first, then as an object holding a "seasons" array.
    // For example, {"seasons":[...]} fails the first parse and passes the second. An object
    // without "seasons" gives an empty list.
    val array = runCatching { JSONArray(json) }.getOrNull()
      ?: runCatching { JSONObject(json).optJSONArray("seasons") }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
      val s = array.optJSONObject(i) ?: return@mapNotNull null
      // A missing "season" takes the entry's 1-based position, so the third entry becomes season
      // 3. Parts fall back the same way.
      val number = s.optInt("season", i + 1)
      val eps = s.optJSONArray("episodes") ?: return@mapNotNull null
      val episodes = (0 until eps.length()).mapNotNull { j ->
        val e = eps.optJSONObject(j) ?: return@mapNotNull null
        Episode(e.optInt("part", j + 1), e.optString("title"), flag(e.opt("seen")))
      }
      // Seasons that end up with no episode objects are dropped. A blank name becomes a label
      // built from the season number.
      Season(number, s.optString("name").ifBlank { "فصل $number" }, episodes).takeIf { episodes.isNotEmpty() }
    }
  }

  /**
   * The loader is hidden in both outcomes. With seasons, one tab is built per season and then
   * focus is placed.
   */
  private fun bind(list: List<Season>) {
    loadingView.visibility = View.GONE
    seasons = list
    if (list.isEmpty()) {
      message.text = "قسمتی برای این سریال نیست"
      message.visibility = View.VISIBLE
      return
    }
    // Cleared so that a later bind does not duplicate the tabs.
    seasonRow.removeAllViews()
    list.forEach { season ->
      seasonRow.addView(button(season.name, 0) { showSeason(season.number); episodeButton(-1)?.requestFocus() }.apply {
        // showSeason matches this tag to mark the selected tab.
        tag = "season:${season.number}"
      }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)).apply { marginEnd = dp(EP_GAP_DP) })
    }
    focusInitial()
  }

  /** The given season and part; without them the season of the last seen episode and its next one. */
  private fun focusInitial() {
    if (seasons.isEmpty()) return
    // The last season in list order that has at least one seen episode.
    val lastSeen = seasons.lastOrNull { s -> s.episodes.any { it.seen } }
    // Example: initialSeason -1 and seasons 1 and 2, with seen episodes only in season 1, picks
    // season 1. In it, initialPart -1 matches nothing, so the first unseen episode is chosen, or
    // else the first one. first() always finds an element, because parseSeasons keeps only seasons
    // with episodes.
    val season = seasons.firstOrNull { it.number == initialSeason } ?: lastSeen ?: seasons.first()
    val part = season.episodes.firstOrNull { it.part == initialPart }?.part
      ?: season.episodes.firstOrNull { !it.seen }?.part ?: season.episodes.first().part
    showSeason(season.number)
    episodeButton(part)?.requestFocus()
  }

  private fun showSeason(number: Int) {
    // An unknown season number leaves the tabs and the grid unchanged.
    val season = seasons.firstOrNull { it.number == number } ?: return
    shownSeason = number
    for (i in 0 until seasonRow.childCount) seasonRow.getChildAt(i).let { tab ->
      tab.isSelected = tab.tag == "season:$number"
      // Calling each tab's focus listener from button() repaints it. The gold outline for the
      // selected tab is drawn only when paint runs, so isSelected must be set first.
      tab.onFocusChangeListener.onFocusChange(tab, tab.hasFocus())
    }
    grid.removeAllViews()
    // Example: at density 2 on a 1920 px wide display, usable is 1920 - 224 = 1696 and each column
    // takes 340, so the grid gets 4 columns. coerceAtLeast keeps at least 1.
    val usable = resources.displayMetrics.widthPixels - dp(96 + EP_SIDE_PAD_DP)
    grid.columnCount = (usable / dp(EP_BTN_W_DP + EP_GAP_DP)).coerceAtLeast(1)
    season.episodes.forEach { ep ->
      val text = "قسمت ${ep.part}" + if (ep.title.isNotBlank()) "\n${ep.title}" else ""
      grid.addView(button(text, if (ep.seen) R.drawable.ic_episode_seen else R.drawable.ic_episode_unseen) {
        onPlayEpisode(number, ep.part)
      }.apply {
        tag = "part:${ep.part}"
        contentDescription = "${season.name} قسمت ${ep.part}" + if (ep.seen) " (دیده‌شده)" else ""
        // Setting a new listener replaces the painting one from button(), so that listener is kept
        // and called first. Focus then also records season and part for restoreLastFocus.
        val focusPaint = onFocusChangeListener
        setOnFocusChangeListener { v, focused ->
          focusPaint.onFocusChange(v, focused)
          if (focused) lastFocus = number to ep.part
        }
      }, GridLayout.LayoutParams().apply {
        width = dp(EP_BTN_W_DP)
        height = dp(64)
        setMargins(0, 0, dp(EP_GAP_DP), dp(EP_GAP_DP))
      })
    }
  }

  /** The shown season's button for [part], or its first for -1. */
  private fun episodeButton(part: Int): View? =
    if (part < 0) grid.getChildAt(0) else (0 until grid.childCount).map(grid::getChildAt).firstOrNull { it.tag == "part:$part" }

  /** A D-pad button; the focused one is gold, a selected season is outlined. */
  private fun button(text: String, iconRes: Int, onClick: () -> Unit): TextView = label(text, 13f, white).apply {
    gravity = Gravity.CENTER
    setPadding(dp(14), dp(4), dp(14), dp(4))
    isFocusable = true
    isClickable = true
    compoundDrawablePadding = dp(8)
    // mutate keeps the bounds set here from changing other users of the same drawable resource.
    if (iconRes != 0) context.getDrawable(iconRes)?.mutate()?.let { icon ->
      icon.setBounds(0, 0, dp(18), dp(18))
      setCompoundDrawablesRelative(icon, null, null, null)
    }
    setOnClickListener { onClick() }
    // Builds a fresh background on each call. The outline appears only on a selected, unfocused
    // button.
    val paint = { focused: Boolean ->
      setTextColor(if (focused) dark else white)
      background = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(if (focused) gold else 0xFF202121.toInt())
        if (isSelected && !focused) setStroke(dp(2), gold)
      }
    }
    setOnFocusChangeListener { _, focused -> paint(focused) }
    // Paints the unfocused look before the button is ever focused.
    paint(false)
  }

  private fun label(text: String, size: Float, color: Int) = TextView(context).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    typeface = NativeFonts.medium(context) ?: typeface
  }

  /**
   * The result is truncated: 10 dp is 15 px at density 1.5 but 13 px at 1.33.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
