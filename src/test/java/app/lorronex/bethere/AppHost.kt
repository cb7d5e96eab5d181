package app.lorronex.bethere

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does: the manifest's launcher activity, then each activity it starts. */
object AppHost {
    val controllers = mutableListOf<ActivityController<out Activity>>()

    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idleUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) idle(20)
        return done()
    }

    /** As [idleUntil], with the clock moving too: Picasso hands its results over after a 200 ms delay. */
    fun idleUntilWithClock(ms: Long = 5000, done: () -> Boolean) =
        idleUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /** The launcher activity, resumed; then follows the activities it starts. Returns the one on top. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    /** Ends every activity started so far, as a cleared task or the end of the process does. */
    fun closeAll() {
        controllers.reversed().forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() }.onFailure { println("closeAll: $it") } }
        controllers.clear()
    }

    fun start(intent: Intent): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeAll()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        idle()
        return follow(controller.get())
    }

    /** [from] has finished: Android hands its result to [to], the activity that started it for a result. */
    fun result(from: Activity, to: Activity): Activity {
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        idle()
        return follow(to)
    }

    /** Starts what [from] asked Android to start, as long as it asks. */
    fun follow(from: Activity): Activity {
        var top = from
        while (true) {
            val next = shadowOf(top).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return top
            if (next.component == null) return top
            top = start(next)
        }
    }
}
