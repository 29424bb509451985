/*
 * Main screen for the script toolbox: it registers the device and syncs scripts through ApiClient,
 * stores them with ScriptRepository, and starts or stops OverlayService. Prefs is built once in
 * onCreate and shared by the API client, the repository and every control on this screen, so each
 * slider or switch writes its value there first. When OverlayService.isRunning() reports true,
 * changes are also pushed to the service as intents with an action string. Starting the overlay
 * checks the overlay permission, then a stored token, then notification permission on Android 13+,
 * and pendingStartOverlay carries the start request across the system permission screens.
 */
package com.valretec.toolbox

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valretec.toolbox.databinding.ActivityMainBinding
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient
    private lateinit var repository: ScriptRepository
    /**
     * Set only by startOverlay when a permission is missing, so that a permission result can
     * resume the start. The launchers clear it when they start the service or give up.
     */
    private var pendingStartOverlay = false
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updateUi()
        // The settings screen returns no usable result, so the permission is checked again here,
        // and the start goes on through startOverlay's remaining checks.
        if (pendingStartOverlay && Settings.canDrawOverlays(this)) {
            pendingStartOverlay = false
            startOverlay()
        }
    }
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        updateUi()
        if (pendingStartOverlay) {
            // Only startOverlay launches this request, and only on Android 13 and later, so a
            // denial there cancels the start. A grant starts the service directly without running
            // startOverlay's earlier checks again.
            if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pendingStartOverlay = false
                toast("需要通知权限才能保持悬浮窗运行")
            } else {
                pendingStartOverlay = false
                launchOverlayService()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)
        api = ApiClient(prefs)
        repository = ScriptRepository(prefs)

        setupAlphaSeekBar()
        setupOverlaySettings()

        binding.btnSync.setOnClickListener { connectAndSync() }
        binding.btnOverlayPermission.setOnClickListener { requestOverlayPermission() }
        binding.btnStartOverlay.setOnClickListener { startOverlay() }
        binding.btnStopOverlay.setOnClickListener { stopOverlay() }

        updateUi()

        // 首次打开自动尝试同步
        lifecycleScope.launch {
            if (prefs.apiToken.isBlank()) {
                connectAndSync(showToast = false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    private fun setupOverlaySettings() {
        binding.switchAutoMinimize.isChecked = prefs.autoMinimizeOnCopy
        binding.switchAutoMinimize.setOnCheckedChangeListener { _, checked ->
            prefs.autoMinimizeOnCopy = checked
            notifyOverlaySettingsChanged()
        }

        // 宽度 240–380dp，步进 1dp
        binding.seekWidth.progress = (prefs.overlayWidthDp - 240).coerceIn(0, 140)
        binding.tvWidthValue.text = "${prefs.overlayWidthDp}dp"
        binding.seekWidth.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val dp = 240 + progress
                prefs.overlayWidthDp = dp
                binding.tvWidthValue.text = "${dp}dp"
                // Prefs and the label follow every change, but only a change made by the user is
                // pushed to a running overlay.
                if (fromUser) notifyOverlaySettingsChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 字号 12–18sp，步进 1sp
        binding.seekTextSize.progress = (prefs.overlayTextSp - 12).coerceIn(0, 6)
        binding.tvTextSizeValue.text = "${prefs.overlayTextSp}sp"
        binding.seekTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val sp = 12 + progress
                prefs.overlayTextSp = sp
                binding.tvTextSizeValue.text = "${sp}sp"
                if (fromUser) notifyOverlaySettingsChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Nothing is sent when the overlay is stopped, because the service reads Prefs again when it
     * starts. A running service receives the intent through its start command.
     */
    private fun notifyOverlaySettingsChanged() {
        if (OverlayService.isRunning()) {
            val intent = Intent(this, OverlayService::class.java).apply {
                action = "com.valretec.toolbox.UPDATE_SETTINGS"
            }
            startService(intent)
        }
    }

    private fun setupAlphaSeekBar() {
        // 50%–100%
        val progress = ((prefs.overlayAlpha - 0.5f) / 0.5f * 50f).roundToInt().coerceIn(0, 50)
        binding.seekAlpha.progress = progress
        binding.tvAlphaValue.text = "${(prefs.overlayAlpha * 100).roundToInt()}%"

        binding.seekAlpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val alpha = 0.5f + (progress / 50f) * 0.5f
                prefs.overlayAlpha = alpha
                binding.tvAlphaValue.text = "${(alpha * 100).roundToInt()}%"
                // There is no fromUser check here, so any progress change, not only a drag, is
                // sent to a running overlay.
                if (OverlayService.isRunning()) {
                    val intent = Intent(this@MainActivity, OverlayService::class.java).apply {
                        action = "com.valretec.toolbox.SET_ALPHA"
                    }
                    startService(intent)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Registration runs only while no token is stored, and its token is saved before sync runs. If
     * sync then fails, the next call skips registration. Network calls run on the IO dispatcher,
     * and the repository save and UI updates run back on the main thread.
     */
    private fun connectAndSync(showToast: Boolean = true) {
        setStatus("正在同步…")
        lifecycleScope.launch {
            try {
                val deviceId = prefs.ensureDeviceId(this@MainActivity)
                val deviceName = Build.MODEL ?: "Android"
                withContext(Dispatchers.IO) {
                    if (prefs.apiToken.isBlank()) {
                        val reg = api.register(deviceId, deviceName)
                        prefs.apiToken = reg.apiToken
                        reg.groupName?.let { prefs.groupName = it }
                        prefs.groupId = reg.groupId
                    }
                }
                val result = withContext(Dispatchers.IO) { api.sync() }
                // The returned flag decides the message. A reset comes first, then a non-blank
                // server message, then the script and line counts, and otherwise the empty-group
                // text.
                val reset = repository.saveFromSync(result)
                val lineCount = ScriptLineBuilder.fromScripts(result.scripts).size
                val msg = when {
                    reset -> getString(R.string.script_reset_toast)
                    !result.message.isNullOrBlank() -> result.message
                    result.scripts.isNotEmpty() -> "已同步 ${result.scriptCount} 条话术，$lineCount 行可复制"
                    else -> "同步完成，当前分组暂无话术"
                }
                setStatus(msg)
                updateUi()
                if (showToast) toast(msg)
                // A running overlay is told to refresh so that it picks up the scripts just saved.
                if (OverlayService.isRunning()) {
                    val intent = Intent(this@MainActivity, OverlayService::class.java).apply {
                        action = "com.valretec.toolbox.REFRESH"
                    }
                    startService(intent)
                }
            } catch (e: Exception) {
                setStatus("同步失败：${e.message}")
                if (showToast) toast("同步失败：${e.message}")
            }
        }
    }

    /**
     * Opens the system overlay settings page for this package. On return,
     * overlayPermissionLauncher refreshes the UI and may resume a pending start.
     */
    private fun requestOverlayPermission() {
        if (Settings.canDrawOverlays(this)) {
            toast("已有悬浮窗权限")
            return
        }
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        overlayPermissionLauncher.launch(intent)
    }

    /**
     * The checks run in a fixed order, and each early return either asks for a permission with
     * pendingStartOverlay set or stops with a toast. Only when every check passes does the service
     * start here.
     */
    private fun startOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            toast("请先授予悬浮窗权限")
            pendingStartOverlay = true
            requestOverlayPermission()
            return
        }
        if (prefs.apiToken.isBlank()) {
            toast("请先同步话术")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingStartOverlay = true
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        launchOverlayService()
    }

    private fun launchOverlayService() {
        try {
            val intent = Intent(this, OverlayService::class.java)
            // A foreground start is used so the service may run while the screen is in the
            // background. Any exception thrown by the start is reported in both a toast and the
            // status line.
            ContextCompat.startForegroundService(this, intent)
            toast("悬浮窗已启动")
            updateUi()
        } catch (e: Exception) {
            toast("启动失败：${e.message}")
            setStatus("悬浮窗启动失败：${e.message}")
        }
    }

    private fun stopOverlay() {
        stopService(Intent(this, OverlayService::class.java))
        toast("悬浮窗已关闭")
        updateUi()
    }

    /**
     * Called on create, on resume, after sync, after permission results and after start or stop.
     * It rebuilds the group label, the script counts, the start/stop button states and the
     * permission button text from current state.
     */
    private fun updateUi() {
        // A blank group name is shown as the all-groups label.
        val group = prefs.groupName.ifBlank { "全部分组" }
        val lineCount = repository.lineCount()
        // A count of zero shows a hint instead of the counts, even when the repository holds
        // scripts that produce no copyable lines.
        binding.tvScriptInfo.text = if (lineCount == 0) {
            "分组：$group · 暂无话术（请确认后台已添加并启用话术）"
        } else {
            "分组：$group · ${repository.scripts.size} 条话术，$lineCount 行"
        }
        binding.btnStartOverlay.isEnabled = !OverlayService.isRunning()
        binding.btnStopOverlay.isEnabled = OverlayService.isRunning()
        binding.btnOverlayPermission.text =
            if (Settings.canDrawOverlays(this)) "悬浮窗权限 ✓" else "悬浮窗权限"
    }

    private fun setStatus(msg: String) {
        binding.tvStatus.text = msg
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
