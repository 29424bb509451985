package com.valretec.toolbox

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import com.valretec.toolbox.databinding.ActivityMainBinding
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ToolboxServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** Points the app's server_url preference at [url]. */
fun pointAppAt(url: String) {
    app.getSharedPreferences("wenxin_toolbox_prefs", Context.MODE_PRIVATE).edit()
        .putString("server_url", url).commit()
}

/** Starts the server stand-in with its sample data and points the app at it. */
fun startServer(): ToolboxServer =
    ToolboxServer(File("stubs/server/sample.json")).also { pointAppAt(it.url) }

/** Opens MainActivity as Android starts it. */
fun openMain(): Pair<MainActivity, ActivityMainBinding> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    return activity to ActivityMainBinding.bind(root)
}

/** Runs the main looper until [done] holds, while the IO work goes on in its own threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
