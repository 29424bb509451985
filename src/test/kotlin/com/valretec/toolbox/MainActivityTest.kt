/*
 * Drives MainActivity against a server started fresh for each test. It checks the screen built
 * from Prefs, the first-open registration and sync, a refused sync, the overlay-permission round
 * trip, and the intents sent to OverlayService. Each test writes Prefs before openMain, because
 * the screen reads them when it opens. tearDown destroys any service created by
 * openWithRunningOverlay, then closes the server.
 */
package com.valretec.toolbox

import android.Manifest
import android.app.Activity
import android.provider.Settings
import android.view.KeyEvent
import com.valretec.toolbox.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubserver.ToolboxServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: ToolboxServer
    private lateinit var prefs: Prefs
    /**
     * Set only by openWithRunningOverlay; otherwise null, and tearDown skips it.
     */
    private var service: ServiceController<OverlayService>? = null

    @Before
    fun setUp() {
        server = startServer()
        prefs = Prefs(app)
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    /** A registered device's main screen while OverlayService runs. */
    private fun openWithRunningOverlay(): ActivityMainBinding {
        // Only create() is run, which is enough for OverlayService.isRunning() to be true. It runs
        // before openMain so the screen sees a running overlay when it opens.
        service = Robolectric.buildService(OverlayService::class.java).create()
        prefs.apiToken = "stored"
        return openMain().second
    }

    @Test
    fun opensWithWhatPrefsHold() {
        prefs.apiToken = "stored"
        val main = openMain().second
        assertEquals("分组：全部分组 · 暂无话术（请确认后台已添加并启用话术）", main.tvScriptInfo.text.toString())
        assertTrue(main.btnStartOverlay.isEnabled)
        assertFalse(main.btnStopOverlay.isEnabled)
        assertEquals("100%", main.tvAlphaValue.text.toString())
        assertEquals("300dp", main.tvWidthValue.text.toString())
        assertEquals("14sp", main.tvTextSizeValue.text.toString())
        // Progress and label pairs shown here: 50 for 100% opacity, 60 for 300dp, 2 for 14sp.
        assertEquals(listOf(50, 60, 2), listOf(main.seekAlpha, main.seekWidth, main.seekTextSize).map { it.progress })
        assertTrue(main.switchAutoMinimize.isChecked)
    }

    @Test
    fun firstOpenRegistersAndSyncs() {
        val main = openMain().second
        // The sync finishes off the test thread, so the test waits until the status leaves the
        // syncing text.
        waitUntil { main.tvStatus.text != "正在同步…" }
        // The server's sample data gives 4 scripts that split into 6 copyable lines.
        assertEquals("已同步 4 条话术，6 行可复制", main.tvStatus.text.toString())
        assertEquals("分组：全部分组 · 4 条话术，6 行", main.tvScriptInfo.text.toString())
        assertTrue(prefs.apiToken.isNotBlank())
    }

    @Test
    fun refusedSyncShowsTheServersMessage() {
        // A token the server does not know, so it refuses the sync and its message appears in both
        // the status and the toast.
        prefs.apiToken = "unknown"
        val main = openMain().second
        main.btnSync.performClick()
        waitUntil { main.tvStatus.text != "正在同步…" }
        assertEquals("同步失败：设备未注册或令牌无效", main.tvStatus.text.toString())
        assertEquals("同步失败：设备未注册或令牌无效", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun overlayPermissionButtonOpensSettingsAndShowsTheGrant() {
        prefs.apiToken = "stored"
        val (activity, main) = openMain()
        assertEquals("悬浮窗权限", main.btnOverlayPermission.text.toString())
        main.btnOverlayPermission.performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        // The package URI opens this app's own overlay-permission page.
        assertEquals("package:com.valretec.toolbox", asked.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // The result code is CANCELED, yet the check mark appears, so the label follows the actual
        // grant and not the result code.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
        assertEquals("悬浮窗权限 ✓", main.btnOverlayPermission.text.toString())
    }

    @Test
    fun startNeedsOverlayPermissionThenATokenThenStartsOverlayService() {
        // Notification permission is granted up front, so the only conditions under test are the
        // overlay permission and the token.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.apiToken = "stored"
        val (activity, main) = openMain()
        // The token is cleared after opening, so the screen opens normally but the start button
        // then finds no token.
        prefs.apiToken = ""
        main.btnStartOverlay.performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
        assertEquals("请先同步话术", ShadowToast.getTextOfLatestToast())
        // Without a token no service is started, even though the overlay permission was just
        // granted.
        assertNull(shadowOf(app).nextStartedService)

        prefs.apiToken = "stored"
        main.btnStartOverlay.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("悬浮窗已启动", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopButtonStopsTheRunningOverlay() {
        val main = openWithRunningOverlay()
        assertTrue(main.btnStopOverlay.isEnabled)
        assertFalse(main.btnStartOverlay.isEnabled)
        main.btnStopOverlay.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun opacitySliderSavesAndSendsSetAlpha() {
        val main = openWithRunningOverlay()
        // Progress 30 shows as 80% and is stored as 0.8.
        main.seekAlpha.progress = 30
        assertEquals(0.8f, prefs.overlayAlpha, 0.001f)
        assertEquals("80%", main.tvAlphaValue.text.toString())
        assertEquals("com.valretec.toolbox.SET_ALPHA", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun widthTextSizeAndSwitchSaveAndSendUpdateSettings() {
        val main = openWithRunningOverlay()
        // The key presses move the seek bars one step each, the same way a user would.
        val right = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        main.seekWidth.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right)
        assertEquals(301, prefs.overlayWidthDp)
        assertEquals("301dp", main.tvWidthValue.text.toString())
        assertEquals("com.valretec.toolbox.UPDATE_SETTINGS", shadowOf(app).nextStartedService.action)

        main.seekTextSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right)
        assertEquals(15, prefs.overlayTextSp)
        assertEquals("15sp", main.tvTextSizeValue.text.toString())
        assertEquals("com.valretec.toolbox.UPDATE_SETTINGS", shadowOf(app).nextStartedService.action)

        // The switch also sends UPDATE_SETTINGS, not just the sliders.
        main.switchAutoMinimize.isChecked = false
        assertFalse(prefs.autoMinimizeOnCopy)
        assertEquals("com.valretec.toolbox.UPDATE_SETTINGS", shadowOf(app).nextStartedService.action)
    }
}
