/*
 * Runs OverlayService the way MainActivity starts it and checks the floating window through its
 * view binding. It covers tabs and lines from the sample data, copy with auto-minimize, a group
 * switch and a failed one, minimize and drag, close, and settings intents. setUp syncs first,
 * grants both permissions, clicks start, builds the service from the intent it captured, and finds
 * the window root among the window manager's views. The service is built by Robolectric, so later
 * intents from MainActivity reach it only through deliverSentIntent.
 */
package com.valretec.toolbox

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.valretec.toolbox.databinding.ActivityMainBinding
import com.valretec.toolbox.databinding.OverlayFloatBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import stubserver.ToolboxServer

/** The overlay as MainActivity starts it, after the first-open sync against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private lateinit var server: ToolboxServer
    private lateinit var prefs: Prefs
    private lateinit var main: ActivityMainBinding
    private lateinit var controller: ServiceController<OverlayService>
    private lateinit var overlay: OverlayFloatBinding
    private lateinit var windowManager: WindowManager

    @Before
    fun setUp() {
        server = startServer()
        prefs = Prefs(app)
        main = openMain().second
        // The sync must finish before the service starts, so that its first render has scripts to
        // draw.
        waitUntil { main.tvStatus.text != "正在同步…" }
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.btnStartOverlay.performClick()
        // The captured start intent has no action, so onStartCommand takes the plain-start path
        // and shows the window.
        controller = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The service adds its window last, so the last view held by the window manager is the
        // overlay's root.
        overlay = OverlayFloatBinding.bind(windowViews().last())
        // Tabs arrive asynchronously from loadGroups; waiting here lets every test see them.
        waitUntil { overlay.groupContainer.childCount > 0 }
    }

    @After
    fun tearDown() {
        controller.destroy()
        server.close()
    }

    private fun windowViews() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /**
     * Reads the window parameters from the root, where updateViewLayout leaves the latest values.
     */
    private val params get() = overlay.root.layoutParams as WindowManager.LayoutParams

    private fun texts(layout: LinearLayout) = (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }

    /**
     * Returns the first child with that text. For text shown twice, such as a title and a row that
     * match, this is the earlier one, the title.
     */
    private fun child(layout: LinearLayout, text: String) = (0 until layout.childCount).map { layout.getChildAt(it) }
        .first { (it as TextView).text.toString() == text }

    /**
     * Identifies the drawable by the resource id it was created from.
     */
    private fun backgroundOf(view: View) = shadowOf(view.background).createdFromResId

    /** Hands the intent that MainActivity sent last to the running service. */
    private fun deliverSentIntent() {
        // startId 2 follows the 1 used in setUp.
        controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun showsGroupTabsAndLinesAndMarksTheCurrentScript() {
        assertTrue(OverlayService.isRunning())
        assertEquals("话术悬浮窗运行中", shadowOf(shadowOf(controller.get()).lastForegroundNotification).contentTitle)
        assertEquals("全部分组 · 4 条话术，6 行", overlay.tvGroupInfo.text.toString())
        // Each tab is a group name with its script count, and the first tab is the current group.
        assertEquals(listOf("全部分组(4)", "售前咨询(2)", "售后服务(2)", "新人培训(0)"), texts(overlay.groupContainer))
        assertEquals(R.drawable.group_tab_selected, backgroundOf(overlay.groupContainer.getChildAt(0)))
        assertEquals(
            listOf("开场问候", "您好，欢迎咨询！", "请问有什么可以帮您？", "价格说明", "这款目前活动价 199 元。", "下单即送运费险。",
                "退换货", "七天无理由退换，请保持商品完好。", "感谢语", "感谢语"),
            texts(overlay.scriptListContainer)
        )
        assertEquals(R.drawable.chip_script_selected, backgroundOf(child(overlay.scriptListContainer, "开场问候")))

        // Clicking the third script's title stores index 2 and redraws, so the selected style
        // moves from the first title to this one.
        child(overlay.scriptListContainer, "退换货").performClick()
        assertEquals(2, prefs.currentScriptIndex)
        assertEquals(R.drawable.chip_script_selected, backgroundOf(child(overlay.scriptListContainer, "退换货")))
        assertEquals(R.drawable.chip_script_normal, backgroundOf(child(overlay.scriptListContainer, "开场问候")))
    }

    @Test
    fun tapCopiesTheLineAndMinimizesOnlyWhenSwitchedOn() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val row = child(overlay.scriptListContainer, "请问有什么可以帮您？")
        row.performClick()
        assertEquals("请问有什么可以帮您？", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ime_row_copied, backgroundOf(row))
        // The mini panel shows because the auto-minimize switch is on by default.
        assertEquals(View.VISIBLE, overlay.panelMini.visibility)

        overlay.panelMini.performClick()
        // This writes Prefs directly, and copyLine reads the setting at copy time, so no intent
        // has to be delivered.
        main.switchAutoMinimize.isChecked = false
        child(overlay.scriptListContainer, "下单即送运费险。").performClick()
        assertEquals("下单即送运费险。", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(View.VISIBLE, overlay.panelExpanded.visibility)
    }

    @Test
    fun tabSwitchesTheGroupAndReplacesTheLines() {
        child(overlay.groupContainer, "售后服务(2)").performClick()
        assertEquals("正在切换分组…", ShadowToast.getTextOfLatestToast())
        // The second toast appears only after the server answers, so the test waits for it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "分组已切换" }
        assertEquals("售后服务 · 2 条话术，2 行", overlay.tvGroupInfo.text.toString())
        // The tab labels keep their counts, because only the current group id changes.
        assertEquals(listOf("退换货", "七天无理由退换，请保持商品完好。", "感谢语", "感谢语"), texts(overlay.scriptListContainer))
        assertEquals(R.drawable.group_tab_selected, backgroundOf(child(overlay.groupContainer, "售后服务(2)")))
        assertEquals(R.drawable.group_tab_normal, backgroundOf(child(overlay.groupContainer, "全部分组(4)")))

        child(overlay.groupContainer, "新人培训(0)").performClick()
        waitUntil { overlay.tvGroupInfo.text.startsWith("新人培训") }
        // A group with no scripts leaves only the empty-list message.
        assertEquals(listOf("暂无话术，请先在主界面同步"), texts(overlay.scriptListContainer))
    }

    @Test
    fun failedSwitchShowsTheErrorAndKeepsTheGroup() {
        // With the server closed, setGroup fails, and the exception's own message becomes the
        // toast.
        server.close()
        child(overlay.groupContainer, "售后服务(2)").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != "正在切换分组…" }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"))
        assertEquals("全部分组 · 4 条话术，6 行", overlay.tvGroupInfo.text.toString())
        assertEquals(R.drawable.group_tab_selected, backgroundOf(overlay.groupContainer.getChildAt(0)))
    }

    @Test
    fun minimizeAndExpand() {
        overlay.btnMinimize.performClick()
        assertEquals(View.GONE, overlay.panelExpanded.visibility)
        assertEquals(View.VISIBLE, overlay.panelMini.visibility)
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width)
        assertTrue(prefs.overlayMinimized)

        // The tap goes through touch events rather than performClick, to exercise DragListener's
        // no-move path.
        touch(overlay.panelMini, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(overlay.panelMini, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(View.VISIBLE, overlay.panelExpanded.visibility)
        assertEquals(View.GONE, overlay.panelMini.visibility)
        // 300dp shows as 300 pixels, so a pixel equals a dp in this environment.
        assertEquals(300, params.width)
        assertFalse(prefs.overlayMinimized)
    }

    @Test
    fun draggingTheHandleMovesTheWindow() {
        val (x, y) = params.x to params.y
        touch(overlay.dragHandle, MotionEvent.ACTION_DOWN, 10f, 10f)
        // The move is well past the touch slop, so it counts as a drag.
        touch(overlay.dragHandle, MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(overlay.dragHandle, MotionEvent.ACTION_UP, 110f, 60f)
        assertEquals(x + 100 to y + 50, params.x to params.y)
    }

    @Test
    fun closeAsksAndConfirmedStopsTheService() {
        overlay.btnClose.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("关闭悬浮窗？", shadowOf(dialog).message)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // stopSelf only marks the service as stopped here; the test must call destroy itself to
        // run onDestroy.
        waitUntil { shadowOf(controller.get()).isStoppedBySelf }

        controller.destroy()
        assertFalse(OverlayService.isRunning())
        assertFalse(overlay.root in windowViews())
    }

    @Test
    fun setAlphaUpdateSettingsAndRefreshChangeWhatShows() {
        main.seekAlpha.progress = 30
        deliverSentIntent()
        assertEquals(0.8f, params.alpha, 0.001f)

        main.seekTextSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        deliverSentIntent()
        // Child 1 is the first copyable row, since child 0 is its title. textSize is in pixels,
        // which matches 15sp here because a pixel equals a dp.
        assertEquals(15f, (overlay.scriptListContainer.getChildAt(1) as TextView).textSize, 0.01f)
        main.seekWidth.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        deliverSentIntent()
        assertEquals(301, params.width)
        // 260 is the smaller of the rows' measured height and the maximum height then in Prefs.
        assertEquals(260, overlay.scriptScroll.layoutParams.height)
        prefs.overlayMaxHeightDp = 160
        // The maximum is changed in Prefs without an intent; this toggle then sends
        // UPDATE_SETTINGS, so render picks up the new 160.
        main.switchAutoMinimize.isChecked = false
        deliverSentIntent()
        assertEquals(160, overlay.scriptScroll.layoutParams.height)

        // The device's group changes on the server; a sync then sends REFRESH.
        ApiClient(prefs).setGroup(1)
        // A second client sharing the same Prefs moves the device to group 1 on the server, so the
        // next sync returns that group's scripts.
        main.btnSync.performClick()
        waitUntil { main.tvStatus.text == "已同步 2 条话术，4 行可复制" }
        deliverSentIntent()
        assertEquals("售前咨询 · 2 条话术，4 行", overlay.tvGroupInfo.text.toString())
    }

    @Test
    fun heartbeatReachesTheServer() {
        // The heartbeat runs once at service creation, so the server soon records this device as
        // seen.
        waitUntil { server.lastSeen(prefs.deviceId) > 0 }
    }
}
