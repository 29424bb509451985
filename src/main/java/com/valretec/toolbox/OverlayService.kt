/*
 * Runs a foreground service that shows a floating window over other apps, with group tabs and the
 * current group's scripts as copyable lines. onCreate builds Prefs, ApiClient and ScriptRepository
 * and starts a heartbeat loop. A plain start posts the notification and adds the window once.
 * Later intents re-read Prefs to redraw the contents, re-apply the window parameters, or both.
 * render draws lines from the repository, and renderGroups draws tabs from the payload that
 * loadGroups fetches; switchGroup feeds the server's answer to the repository and redraws. binding
 * and params are shared by rendering, updateWindow and DragListener, and every UI method returns
 * early while binding is null.
 */
package com.valretec.toolbox

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.IBinder
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.valretec.toolbox.databinding.OverlayFloatBinding
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The floating script window, drawn over other apps while this foreground service runs. A start
 * without an action shows it; MainActivity's SET_ALPHA, UPDATE_SETTINGS and REFRESH intents change
 * what an open window shows.
 */
class OverlayService : Service() {

    /**
     * These four are set in onCreate, which Android runs before any onStartCommand, so every later
     * method can read them.
     */
    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    private lateinit var repository: ScriptRepository
    private lateinit var windowManager: WindowManager
    /**
     * Created in showOverlay and then changed in place by updateWindow and DragListener; a change
     * takes effect only when it is passed to updateViewLayout. It is read only after binding is
     * found non-null, and showOverlay sets both.
     */
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Set when showOverlay inflates the window and cleared in onDestroy after removeView. Intents
     * that arrive while it is null redraw nothing.
     */
    private var binding: OverlayFloatBinding? = null
    /**
     * The group list last fetched from the server. It stays null until loadGroups succeeds, and
     * until then no tabs are drawn.
     */
    private var groups: GroupsPayload? = null
    /**
     * Uses the Main dispatcher so that coroutine results can touch views directly. SupervisorJob
     * keeps one failed job from cancelling the others, such as the heartbeat loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The service is only started, never bound; returning null refuses a bind.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // isRunning() reports this flag from creation onward, even before the first start command
        // is handled.
        running = true
        prefs = Prefs(this)
        api = ApiClient(prefs)
        repository = ScriptRepository(prefs)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // 心跳：启动时一次，之后每分钟一次，失败不影响悬浮窗
        scope.launch(Dispatchers.IO) {
            // The loop ends only when onDestroy cancels the scope; delay is where that
            // cancellation takes effect.
            while (true) {
                runCatching { api.heartbeat() }
                delay(60_000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // SET_ALPHA re-applies only the window parameters and REFRESH redraws only the contents.
        // UPDATE_SETTINGS does both, because width feeds both params and render's measuring, and
        // text size feeds the chips. If the window was never shown, these branches do nothing.
        when (intent?.action) {
            ACTION_SET_ALPHA -> updateWindow()
            ACTION_UPDATE_SETTINGS -> {
                render()
                updateWindow()
            }
            ACTION_REFRESH -> render()
            else -> {
                // Each plain start posts the notification under the same id, so a repeated start
                // replaces it instead of adding a second one.
                startForeground(NOTIFICATION_ID, buildNotification())
                // A repeated start keeps the window that is already shown.
                if (binding == null) showOverlay()
            }
        }
        // If the system kills the service it recreates it and calls this with a null intent, which
        // lands in the else branch and shows the window again.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Cancelling first stops the heartbeat and any pending group load or switch before the
        // view is taken away.
        scope.cancel()
        binding?.let { windowManager.removeView(it.root) }
        binding = null
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        // The channel must exist before a notification is posted under CHANNEL_ID. Creating it
        // again with the same id on every plain start is accepted by NotificationManager.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.overlay_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.overlay_channel_desc) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // An ongoing notification cannot be swiped away while the service stays in the foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.overlay_notification_title))
            .setContentText(getString(R.string.overlay_notification_text))
            .setOngoing(true)
            .build()
    }

    private fun showOverlay() {
        val b = OverlayFloatBinding.inflate(LayoutInflater.from(this))
        binding = b
        // TYPE_APPLICATION_OVERLAY draws above other apps. FLAG_NOT_FOCUSABLE leaves key input and
        // the keyboard with the app underneath, while touches still reach this window.
        params = WindowManager.LayoutParams(
            dp(prefs.overlayWidthDp),
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|START gravity, x and y are offsets from the top-left corner, which
            // DragListener changes directly. At density 2 the window starts 32px from the left and
            // 240px from the top.
            gravity = Gravity.TOP or Gravity.START
            x = dp(16)
            y = dp(120)
        }
        b.btnMinimize.setOnClickListener { setMinimized(true) }
        b.panelMini.setOnClickListener { setMinimized(false) }
        b.btnClose.setOnClickListener { confirmClose() }
        // One listener serves both views. Its state is reset on each ACTION_DOWN, so a gesture
        // never carries over to the next.
        val drag = DragListener()
        b.dragHandle.setOnTouchListener(drag)
        // DragListener consumes every event, so panelMini's click listener fires only through the
        // performClick it issues on an ACTION_UP that never moved.
        b.panelMini.setOnTouchListener(drag)
        // The view must be added before setMinimized runs, because updateWindow calls
        // updateViewLayout, which needs an attached view.
        windowManager.addView(b.root, params)
        setMinimized(prefs.overlayMinimized)
        // Lines appear at once from the locally stored scripts, while tabs appear only when the
        // asynchronous loadGroups finishes.
        render()
        loadGroups()
    }

    /** Applies the minimized state, width and opacity from Prefs to the window. */
    private fun updateWindow() {
        val b = binding ?: return
        // When minimized, the window wraps the small panel. Otherwise the width comes from Prefs,
        // for example 300dp at density 2 gives 600px.
        params.width = if (prefs.overlayMinimized) {
            WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            dp(prefs.overlayWidthDp)
        }
        params.alpha = prefs.overlayAlpha
        windowManager.updateViewLayout(b.root, params)
    }

    private fun setMinimized(minimized: Boolean) {
        val b = binding ?: return
        // Saved so that the next showOverlay opens in the same state.
        prefs.overlayMinimized = minimized
        b.panelExpanded.visibility = if (minimized) View.GONE else View.VISIBLE
        b.panelMini.visibility = if (minimized) View.VISIBLE else View.GONE
        updateWindow()
    }

    /** 重绘分组信息、分组标签和全部可复制行 */
    private fun render() {
        val b = binding ?: return
        // Lines are flattened from the scripts; each line keeps its script's id and title. For
        // example, 4 scripts can give 6 lines, shown as "· 4 条话术，6 行".
        val scripts = repository.scripts
        val lines = ScriptLineBuilder.fromScripts(scripts)
        val group = prefs.groupName.ifBlank { "全部分组" }
        b.tvGroupInfo.text = "$group · ${scripts.size} 条话术，${lines.size} 行"
        renderGroups()

        val list = b.scriptListContainer
        // Every render rebuilds all rows from scratch and re-attaches their listeners.
        list.removeAllViews()
        // An empty list gets a single message chip with background 0, which chip treats as no
        // background; the loop below then adds nothing.
        if (lines.isEmpty()) {
            list.add(chip(getString(R.string.no_scripts), 0, R.color.text_secondary), MATCH)
        }
        // When there is no current script this is null, and no title is drawn as selected.
        val currentId = repository.currentScript()?.id
        var lastScriptId: Int? = null
        for (line in lines) {
            // A title chip is added whenever a line's scriptId differs from the line before it, so
            // one script's lines must be adjacent. A script titled "感谢语" whose only line is also
            // "感谢语" shows that text twice, once as the title and once as the row.
            if (line.scriptId != lastScriptId) {
                lastScriptId = line.scriptId
                val selected = line.scriptId == currentId
                val title = chip(
                    line.scriptTitle.ifBlank { "未命名话术" },
                    if (selected) R.drawable.chip_script_selected else R.drawable.chip_script_normal,
                    if (selected) R.color.chip_text_selected else R.color.chip_text_normal
                )
                title.setTypeface(title.typeface, Typeface.BOLD)
                // Looked up once per render and captured by the click listener. For example,
                // clicking the third script's title stores index 2.
                val index = scripts.indexOfFirst { it.id == line.scriptId }
                title.setOnClickListener {
                    repository.setCurrentIndex(index)
                    render()
                }
                // Titles wrap their text, while copyable rows span the full width.
                list.add(title, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val row = chip(line.text, R.drawable.ime_row_bg, R.color.text_primary)
            row.setOnClickListener { copyLine(row, line) }
            list.add(row, MATCH)
        }

        // 正文区域不超过设置的最大高度
        list.measure(
            View.MeasureSpec.makeMeasureSpec(dp(prefs.overlayWidthDp), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Example: rows measuring 900px with a 260dp maximum at density 2 (520px) give a 520px
        // scroll area that scrolls; rows measuring 300px shrink it to 300px.
        b.scriptScroll.layoutParams.height = minOf(list.measuredHeight, dp(prefs.overlayMaxHeightDp))
        // Changing layoutParams.height in place does not trigger layout by itself.
        b.scriptScroll.requestLayout()
    }

    private fun renderGroups() {
        val b = binding ?: return
        b.groupContainer.removeAllViews()
        // Tabs are cleared before this check, so a null payload leaves the container empty.
        val payload = groups ?: return
        for (g in payload.groups) {
            // Example label: a group named 售前咨询 with 2 scripts shows as "售前咨询(2)".
            val selected = g.id == payload.currentGroupId
            val tab = chip(
                "${g.name}(${g.scriptCount})",
                if (selected) R.drawable.group_tab_selected else R.drawable.group_tab_normal,
                if (selected) R.color.chip_text_selected else R.color.chip_text_normal
            )
            tab.setOnClickListener { switchGroup(g) }
            b.groupContainer.add(tab, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun loadGroups() {
        scope.launch {
            try {
                // The fetch runs on IO and resumes on Main. Only the tabs are redrawn, because the
                // lines do not depend on the tab list.
                groups = withContext(Dispatchers.IO) { api.fetchGroups() }
                renderGroups()
            } catch (e: Exception) {
                toast(e.message ?: "分组加载失败")
            }
        }
    }

    private fun switchGroup(group: GroupDto) {
        toast(getString(R.string.group_switching))
        scope.launch {
            try {
                // If setGroup throws, none of the steps below run, so neither the repository nor
                // groups change.
                val result = withContext(Dispatchers.IO) { api.setGroup(group.id) }
                // The repository takes the new scripts before render reads them.
                repository.applyGroupResult(result)
                // Only currentGroupId is replaced; the tab counts stay as last loaded. If groups
                // is still null it stays null.
                groups = groups?.copy(currentGroupId = result.groupId)
                render()
                toast(result.message ?: getString(R.string.group_switched))
            } catch (e: Exception) {
                // 切换失败时保留原分组
                toast(e.message ?: "切换分组失败")
            }
        }
    }

    private fun copyLine(row: TextView, line: ScriptLine) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled with the script title and holds only this line's text.
        clipboard.setPrimaryClip(ClipData.newPlainText(line.scriptTitle, line.text))
        toast(getString(R.string.copy_success))
        // The copied background lasts until the next render rebuilds the rows.
        row.setBackgroundResource(R.drawable.ime_row_copied)
        if (prefs.autoMinimizeOnCopy) setMinimized(true)
    }

    private fun confirmClose() {
        // The negative button's null listener only dismisses the dialog. stopSelf does not remove
        // the window itself; that happens in onDestroy.
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.overlay_close_confirm)
            .setPositiveButton(R.string.overlay_close) { _, _ -> stopSelf() }
            .setNegativeButton(R.string.overlay_cancel, null)
            .create()
        // A service has no activity window, so the dialog is shown as an overlay too.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.show()
    }

    /** One text block of the overlay: a group tab, a script title or a copyable row. */
    private fun chip(text: String, background: Int, textColor: Int) = TextView(this).apply {
        this.text = text
        // 0 means no background, which the empty-list message uses.
        if (background != 0) setBackgroundResource(background)
        setTextColor(getColor(textColor))
        // Text size is read from Prefs on every render, so an UPDATE_SETTINGS redraw picks up a
        // new value.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.overlayTextSp.toFloat())
        setPadding(dp(10), dp(6), dp(10), dp(6))
    }

    /**
     * Adds a view with the given width, wrapped height and 2dp margins on every side.
     */
    private fun LinearLayout.add(view: View, width: Int) {
        addView(view, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(2), dp(2), dp(2), dp(2))
        })
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example, 16dp at density 2.625
     * becomes 42px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** Moves the window with the finger; a touch that does not move stays a tap. */
    private inner class DragListener : View.OnTouchListener {
        /**
         * The distance in pixels a finger must move before the touch counts as a drag.
         */
        private val slop = ViewConfiguration.get(this@OverlayService).scaledTouchSlop
        private var startX = 0
        private var startY = 0
        /**
         * Raw screen coordinates are used because the view moves along with the window, so
         * view-relative positions would shift during the drag.
         */
        private var downX = 0f
        private var downY = 0f
        private var moved = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once set, moved stays true until the next ACTION_DOWN, so returning within
                    // the slop keeps dragging. Example: down at (10,10) and move to (110,60) gives
                    // dx=100 and dy=50, which moves the window 100px right and 50px down.
                    if (abs(dx) > slop || abs(dy) > slop) moved = true
                    if (moved) {
                        params.x = startX + dx.roundToInt()
                        params.y = startY + dy.roundToInt()
                        binding?.let { windowManager.updateViewLayout(it.root, params) }
                    }
                }
                // A touch that never moved is handed to the view's click listener, so the mini
                // panel still expands on a tap.
                MotionEvent.ACTION_UP -> if (!moved) v.performClick()
            }
            // Returning true for ACTION_DOWN is what lets this listener receive the MOVE and UP
            // events that follow.
            return true
        }
    }

    companion object {
        /**
         * MainActivityTest checks that MainActivity sends these exact strings.
         */
        private const val ACTION_UPDATE_SETTINGS = "com.valretec.toolbox.UPDATE_SETTINGS"
        private const val ACTION_SET_ALPHA = "com.valretec.toolbox.SET_ALPHA"
        private const val ACTION_REFRESH = "com.valretec.toolbox.REFRESH"
        private const val CHANNEL_ID = "overlay"
        /**
         * startForeground rejects an id of 0.
         */
        private const val NOTIFICATION_ID = 1
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

        /**
         * Written on the main thread in onCreate and onDestroy and read through isRunning; the
         * annotation makes each read see the latest write.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }
}
