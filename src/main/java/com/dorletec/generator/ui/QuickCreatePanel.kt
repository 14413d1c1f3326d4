/*
 * Builds a full-screen overlay inside the activity's content view the first time it is shown or
 * restored. The user picks one of three sources, enters a URL or has the host pick a file, and
 * types a name; the values then go to the host to build or to open the full form. Text watchers on
 * the URL and name fields drive a delayed background title fetch and the package preview. The
 * nameFromSite and settingName flags let only filled-in site names keep their marker. While the
 * panel is visible, a coroutine polls the host every 600 ms for the picked file name, because the
 * host keeps that result.
 */
package com.dorletec.generator.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.R
import app.core.SimpleHttp
import com.dorletec.generator.WebPageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 快速创建面板：全屏覆盖层。
 * 选择来源（在线网址 / 离线压缩包 / 粘贴源码），填写名称后用默认配置直接构建，
 * 或通过「更多选项」交给完整表单。挑选文件的结果由宿主保存。
 */
class QuickCreatePanel(private val activity: AppCompatActivity, private val host: Host) {

  /** 挑选结果及操作由宿主做。 */
  interface Host {
    /** 用默认配置直接构建。 */
    fun create(source: String, url: String, name: String)
    /** 交给完整表单，带上已填内容。 */
    fun moreOptions(source: String, url: String, name: String)
    /** 根据名称推算包名（用于预览）。 */
    fun packageFor(name: String): String
    /** 挑选离线压缩包。 */
    fun pickZip()
    /** 挑选单个 HTML 文件。 */
    fun pickHtml()
    /** 该来源（`"offline"` / `"html"`）已挑选文件的名称；未挑选时为 null。 */
    fun pickedName(source: String): String?
  }

  /**
   * Lazy, so PushWizardUi is only constructed when build first uses it.
   */
  private val ui by lazy { PushWizardUi(activity) }
  /**
   * Stays null until build runs; show and restore call build only while this is null, so the views
   * are created once.
   */
  private var root: FrameLayout? = null
  /**
   * Keyed by the SOURCE_* constants; insertion order is url, offline, html, and selectSource
   * restyles every entry.
   */
  private val chips = LinkedHashMap<String, TextView>()
  private var urlBox: View? = null
  private var fileBox: View? = null
  private var fileButton: TextView? = null
  private var fileStatus: TextView? = null
  private var etUrl: EditText? = null
  private var etName: EditText? = null
  private var pkgNote: TextView? = null
  private var error: TextView? = null
  private var nameNote: TextView? = null
  /**
   * Holds one of the SOURCE_* values; the file picker, submit, more options, save and refreshFile
   * all read it.
   */
  private var source = SOURCE_URL
  /** 识别网站名称的任务。 */
  private var titleJob: Job? = null
  /** 名称是否来自网站识别。 */
  private var nameFromSite = false
  /**
   * True only while code itself writes etName, so onNameChanged does not treat the change as
   * manual input and does not clear nameFromSite.
   */
  private var settingName = false
  /** 面板可见时轮询挑选结果的任务。 */
  private var pollJob: Job? = null

  /** 系统返回键：结束 Activity。 */
  private val back = object : OnBackPressedCallback(false) {
    // Created disabled; show enables it and hide disables it, so back finishes the activity only
    // while the panel is visible.
    override fun handleOnBackPressed() { activity.finish() }
  }

  /** 只在文本改变后回调的 TextWatcher。 */
  private fun after(block: () -> Unit) = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = block()
  }

  private fun build() {
    // Registered with the activity as lifecycle owner, which removes it when the activity is
    // destroyed.
    activity.onBackPressedDispatcher.addCallback(activity, back)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val frame = FrameLayout(activity).apply {
      // Clickable so touches on empty space are not passed to views underneath the overlay.
      isClickable = true
      setBackgroundColor(ui.cSurface)
      // Pads the frame by the system window insets so content stays clear of the system bars; the
      // insets are returned unconsumed. requestApplyInsets after attaching triggers the first
      // pass.
      setOnApplyWindowInsetsListener { v, insets ->
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
          insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
      }
    }
    val page = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(28))
    }
    // isFillViewport stretches the page to the full height when its content is shorter than the
    // screen.
    frame.addView(ScrollView(activity).apply { isFillViewport = true; addView(page) },
      FrameLayout.LayoutParams(-1, -1))

    // 顶：返回 + 标题。
    page.addView(LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      addView(TextView(activity).apply {
        text = "\u2190"; textSize = 24f; setTextColor(ui.cInk)
        gravity = android.view.Gravity.CENTER
        contentDescription = activity.getString(R.string.back)
        isClickable = true; isFocusable = true
        setOnClickListener { activity.finish() }
      }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
      addView(TextView(activity).apply {
        text = activity.getString(R.string.quick_create_title); textSize = 24f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTextColor(ui.cInk); setPadding(ui.dp(8), 0, 0, 0)
      })
    })
    page.addView(TextView(activity).apply {
      text = activity.getString(R.string.quick_create_intro); textSize = 14f
      setTextColor(ui.cMuted); setPadding(ui.dp(4), ui.dp(8), 0, ui.dp(12))
    })

    // 组：构建类型 + 链接 / 挑选面板 + 名称 / 包名。
    val card = ui.card().also { page.addView(it) }
    card.addView(ui.label(activity.getString(R.string.quick_create_source)))
    card.addView(LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      listOf(SOURCE_URL to R.string.quick_create_source_url,
             SOURCE_ZIP to R.string.quick_create_source_zip,
             SOURCE_HTML to R.string.quick_create_source_html).forEachIndexed { i, (key, resId) ->
        addView(TextView(activity).apply {
          text = activity.getString(resId); textSize = 14f; gravity = android.view.Gravity.CENTER
          minHeight = ui.dp(48); setPadding(ui.dp(6), 0, ui.dp(6), 0)
          isClickable = true; isFocusable = true
          setOnClickListener { selectSource(key) }
          // Chips must be registered here before build ends with selectSource, which styles them.
          chips[key] = this
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          // Margin only before the second and third chips, so gaps appear between chips but not at
          // the edges; each chip has weight 1 and gets an equal width.
          if (i > 0) marginStart = ui.dp(8)
        })
      }
    })
    // 网址输入：变动后识别网站名称。
    urlBox = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(ui.label(activity.getString(R.string.quick_create_url)))
      etUrl = ui.field(activity.getString(R.string.quick_create_url_hint)).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        maxLines = 1
        addTextChangedListener(after { onUrlChanged() })
      }.also { addView(it) }
    }.also { card.addView(it) }
    // 离线压缩包 / 粘贴源码：点按交给宿主挑选文件。
    fileBox = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL; visibility = View.GONE
      addView(ui.label(activity.getString(R.string.quick_create_file)))
      // The picked file is not returned to this click; refreshFile later reads it from the host,
      // through polling or a source switch.
      fileButton = ui.pickerPill("") {
        error?.visibility = View.GONE
        if (source == SOURCE_ZIP) host.pickZip() else host.pickHtml()
      }.also { addView(it) }
      fileStatus = ui.note("").also { addView(it) }
    }.also { card.addView(it) }
    card.addView(ui.label(activity.getString(R.string.quick_create_name)))
    etName = ui.field(activity.getString(R.string.quick_create_name_hint)).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
      maxLines = 1
      // 手动输入名称后不再用网站名称覆盖。
      addTextChangedListener(after { onNameChanged() })
    }.also { card.addView(it) }
    // Visible only while the current name came from a site title.
    nameNote = ui.note(activity.getString(R.string.quick_create_name_from_site)).apply { visibility = View.GONE }
      .also { card.addView(it) }
    pkgNote = ui.note("").apply { visibility = View.GONE }.also { card.addView(it) }
    error = TextView(activity).apply {
      textSize = 14f; setTextColor(ui.cError); visibility = View.GONE
      setPadding(ui.dp(4), ui.dp(12), 0, 0)
    }.also { card.addView(it) }

    // 操作：快速构建 + 更多选项。
    page.addView(TextView(activity).apply {
      text = activity.getString(R.string.quick_create_defaults_note); textSize = 13f; setTextColor(ui.cMuted)
      setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(16))
    })
    page.addView(TextView(activity).apply {
      text = activity.getString(R.string.quick_create_build); textSize = 17f
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); setTextColor(ui.cOnPrimary)
      gravity = android.view.Gravity.CENTER; minHeight = ui.dp(56)
      background = GradientDrawable().apply { cornerRadius = ui.dp(28).toFloat(); setColor(ui.cPrimary) }
      isClickable = true; isFocusable = true; setOnClickListener { submit() }
    }, LinearLayout.LayoutParams(-1, -2))
    page.addView(ui.textAction(activity.getString(R.string.quick_create_more_options)) {
      // Passes the normalized URL and trimmed name without validation, unlike submit, so the full
      // form can receive empty values.
      host.moreOptions(source, WebPageUtils.normalizeUrl(text(etUrl)), text(etName))
    }.apply { gravity = android.view.Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply {
      topMargin = ui.dp(8)
    })

    // Attached only after every child view exists; root is set before selectSource applies chip
    // styles and box visibility for the current source.
    content.addView(frame, FrameLayout.LayoutParams(-1, -1))
    frame.requestApplyInsets()
    root = frame
    selectSource(source)
  }

  /** 网址改变：清除错误并稍后识别网站名称。 */
  private fun onUrlChanged() {
    error?.visibility = View.GONE
    fetchTitleSoon()
  }

  /** 名称改变：手动输入时取消网站名称标记，并刷新包名预览。 */
  private fun onNameChanged() {
    error?.visibility = View.GONE
    if (!settingName) { nameFromSite = false; nameNote?.visibility = View.GONE }
    refreshPackage()
  }

  /** 停顿 900ms 后在后台抓取网页识别网站名称；名称为空或来自网站时填入。 */
  private fun fetchTitleSoon() {
    // Each URL edit cancels the pending fetch and restarts the 900 ms delay, so only the last URL
    // typed during a pause is fetched.
    titleJob?.cancel()
    val target = WebPageUtils.normalizeUrl(text(etUrl))
    if (!Regex("^https?://[^/\\s]+\\.[^/\\s]+").containsMatchIn(target)) return
    val job = activity.lifecycleScope.launch {
      delay(900)
      val siteName = withContext(Dispatchers.IO) {
        runCatching {
          // Capped at 6 s and 400,000 body bytes; runCatching turns any thrown error into null,
          // which leaves the name untouched.
          val result = SimpleHttp.Client().get(target, timeoutMillis = 6000, maxBodyBytes = 400_000)
          // Only 2xx responses are decoded as UTF-8 and parsed; other codes yield null.
          if (result.code() in 200..299) WebPageUtils.extractSiteName(String(result.body(), Charsets.UTF_8)) else null
        }.getOrNull()
      }
      if (siteName == null) return@launch
      // A name typed by the user is never overwritten; an empty name or one previously filled from
      // a site is replaced.
      if (text(etName).isEmpty() || nameFromSite) {
        // The flag wraps setText so onNameChanged keeps the site marker; the cursor is then moved
        // to the end of the new text.
        settingName = true
        etName?.setText(siteName)
        etName?.setSelection(etName?.text?.length ?: 0)
        settingName = false
        nameFromSite = true
        nameNote?.visibility = View.VISIBLE
      }
    }
    titleJob = job
  }

  /** 显示宿主提供的已选文件名（null = 未挑选）。 */
  private fun refreshFile() {
    // The URL source never has a file; otherwise the host is asked on every call, which lets
    // polling pick up new results.
    val picked = if (source == SOURCE_URL) null else host.pickedName(source)
    fileStatus?.text = picked?.let { activity.getString(R.string.quick_create_picked, it) } ?: ""
    fileStatus?.visibility = if (picked != null) View.VISIBLE else View.GONE
  }

  /** 刷新包名预览（宿主推算）；名称为空时隐藏。 */
  private fun refreshPackage() {
    val name = text(etName)
    // Refreshed on every name change, so the host derives the package name once per edit.
    pkgNote?.text = if (name.isEmpty()) "" else activity.getString(R.string.quick_create_package, host.packageFor(name))
    pkgNote?.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
  }

  /** 切换来源并刷新各区块。 */
  private fun selectSource(key: String) {
    source = key
    // The selected chip gets a filled container background; the others are transparent with a 1 dp
    // outline.
    chips.forEach { (id, view) ->
      val selected = id == key
      view.setTextColor(if (selected) ui.cOnContainer else ui.cInk)
      view.typeface = if (selected) Typeface.create("sans-serif-medium", Typeface.BOLD) else Typeface.DEFAULT
      view.background = GradientDrawable().apply {
        cornerRadius = ui.dp(14).toFloat()
        if (selected) setColor(ui.cPrimaryContainer) else { setColor(Color.TRANSPARENT); setStroke(ui.dp(1), ui.cOutline) }
      }
      view.isSelected = selected
    }
    urlBox?.visibility = if (key == SOURCE_URL) View.VISIBLE else View.GONE
    fileBox?.visibility = if (key == SOURCE_URL) View.GONE else View.VISIBLE
    fileButton?.text = activity.getString(
      if (key == SOURCE_ZIP) R.string.quick_create_pick_zip else R.string.quick_create_pick_html,
    )
    // Switching source clears any error shown for the previous source's fields.
    error?.visibility = View.GONE
    refreshFile()
  }

  /** 面板可见时每 600ms 轮询挑选结果。 */
  private fun startPolling() {
    pollJob?.cancel()
    // Runs in the activity's lifecycleScope, so it also ends when the activity is destroyed;
    // isActive is checked before each refresh.
    pollJob = activity.lifecycleScope.launch {
      while (isActive) {
        refreshFile()
        delay(600)
      }
    }
  }

  /** 校验后用默认配置构建；缺少网址、文件或名称时显示错误。 */
  private fun submit() {
    val url = WebPageUtils.normalizeUrl(text(etUrl))
    val name = text(etName)
    // Checks run in order and the first failure wins: a URL source with an empty URL and an empty
    // name shows only the URL error.
    val problem = when {
      source == SOURCE_URL && url.isEmpty() -> R.string.quick_create_error_url
      // For a file source, only the host's picked name is checked; the URL field is ignored.
      source != SOURCE_URL && host.pickedName(source) == null -> R.string.quick_create_error_file
      name.isEmpty() -> R.string.quick_create_error_name
      else -> null
    }
    if (problem != null) { error?.text = activity.getString(problem); error?.visibility = View.VISIBLE; return }
    error?.visibility = View.GONE
    host.create(source, url, name)
  }

  /**
   * A missing field or null text yields an empty string; surrounding whitespace is trimmed.
   */
  private fun text(e: EditText?) = e?.text?.toString()?.trim().orEmpty()

  /** 隐藏面板并停止轮询。 */
  fun hide() {
    // Views stay attached and only become invisible, so a later show reuses them with their
    // contents.
    root?.visibility = View.GONE
    back.isEnabled = false
    pollJob?.cancel()
  }

  /**
   * False before build, because root is still null.
   */
  val isShowing: Boolean
    get() = root?.visibility == View.VISIBLE

  /** 恢复面板内容及可见性。 */
  fun restore(saved: Bundle) {
    // Views must exist before their values can be restored.
    if (root == null) build()
    // A missing source key falls back to the URL source; it is applied first so the correct box is
    // visible before the fields are filled.
    selectSource(saved.getString("qc_source") ?: SOURCE_URL)
    etUrl?.setText(saved.getString("qc_url").orEmpty())
    titleJob?.cancel()  // 取消恢复网址时触发的识别。
    // The flag keeps onNameChanged from resetting the marker; the saved marker is then applied
    // explicitly.
    settingName = true
    etName?.setText(saved.getString("qc_name").orEmpty())
    settingName = false
    nameFromSite = saved.getBoolean("qc_name_site")
    nameNote?.visibility = if (nameFromSite) View.VISIBLE else View.GONE
    // Calling show or hide also sets the back callback and starts or stops polling to match the
    // saved open state.
    if (saved.getBoolean(KEY_OPEN)) show() else hide()
  }

  /**
   * Writes the keys that restore reads; the URL and name are stored trimmed.
   */
  fun save(out: Bundle) {
    out.putBoolean(KEY_OPEN, isShowing)
    out.putString("qc_source", source)
    out.putString("qc_url", text(etUrl))
    out.putString("qc_name", text(etName))
    out.putBoolean("qc_name_site", nameFromSite)
  }

  /** 显示面板并开始轮询。 */
  fun show() {
    // Builds lazily, so show works whether or not restore ran first.
    if (root == null) build()
    root?.visibility = View.VISIBLE
    back.isEnabled = true
    startPolling()
  }

  companion object {
    /**
     * KEY_OPEN is public; the other bundle keys are literals shared only by save and restore.
     */
    const val KEY_OPEN = "qc_open"
    const val SOURCE_URL = "url"
    /**
     * These values are the source strings passed to Host methods, such as "offline" and "html" for
     * pickedName.
     */
    const val SOURCE_ZIP = "offline"
    const val SOURCE_HTML = "html"
  }
}
