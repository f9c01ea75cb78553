/*
 * Robolectric tests start MainActivity through its launcher intent, fill its two text fields and
 * click buttons found by their visible label. They check four behaviours: the fields load from the
 * "LastNotification" preferences, and notifying posts notification 1 on the "fix clock" channel
 * and saves the text. The site button opens a view intent, and typed text survives recreation.
 * Every test uses the application's preferences, so values written before launch() are what the
 * activity reads when it is created.
 */
package ch.syreno.fixsamoclocknoti

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE; the name must match the file the activity reads and writes.
     */
    private val prefs = app.getSharedPreferences("LastNotification", 0)

    /**
     * setup() runs create, start and resume, so fields are filled before a test reads them.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

    /**
     * Order is title then content; type and texts both depend on it.
     */
    private fun MainActivity.fields() = listOf(R.id.edtTitle, R.id.edtContent).map { findViewById<EditText>(it)!! }
    private fun MainActivity.texts() = fields().map { it.text.toString() }
    private fun MainActivity.type(title: String, content: String) =
            fields().zip(listOf(title, content)).forEach { (field, text) -> field.setText(text) }

    /**
     * The button is found by its label text, and single() throws unless exactly one view shows
     * that text.
     */
    private fun MainActivity.tap(word: Int) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, getText(word), View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    @Test
    fun opensWithTheLastNotificationText() {
        // With nothing saved, both fields start as empty strings, not null.
        assertEquals(listOf("", ""), launch().get().texts())
        prefs.edit().putString("Title", "Hi").putString("Content", "There").commit()
        assertEquals(listOf("Hi", "There"), launch().get().texts())
    }

    @Test
    fun postsAndReplacesTheNotificationThenSavesTheText() {
        val activity = launch().get()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(notifications)
        activity.tap(R.string.notify)
        // Notifying with empty fields still posts id 1, with empty text.
        assertEquals("", manager.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        activity.type("Title", "Text")
        activity.tap(R.string.notify)

        val channel = notifications.getNotificationChannel("fix clock")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)
        assertEquals("Show notification to force clock to one line", channel.description)
        // After two taps only one notification exists, so the second post replaced the first under
        // the same id.
        val posted = manager.allNotifications.single()
        assertEquals(posted, manager.getNotification(1))
        assertEquals("fix clock", posted.channelId)
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.mipmap.ic_launcher_trans, posted.smallIcon.resId)
        assertEquals(Notification.VISIBILITY_PUBLIC, posted.visibility)
        assertEquals(Notification.PRIORITY_MAX, posted.priority)
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        assertEquals(listOf("Title", "Text"), listOf(prefs.getString("Title", null), prefs.getString("Content", null)))
    }

    @Test
    fun opensTheSiteInABrowser() {
        val activity = launch().get()
        activity.tap(R.string.site)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(activity.getString(R.string.site_url), started.dataString)
    }

    @Test
    fun keepsTypedTextOverTheSavedTextAcrossRecreation() {
        prefs.edit().putString("Title", "Saved").putString("Content", "Saved").commit()
        val controller = launch()
        controller.get().type("Typed title", "Typed text")
        // After recreation the typed text must win over the saved "Saved" values.
        assertEquals(listOf("Typed title", "Typed text"), controller.recreate().get().texts())
    }
}
