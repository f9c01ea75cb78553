/*
 * Lets the user type a title and text, posts them as one notification, and keeps the text across
 * restarts and configuration changes. At creation the last saved text is loaded from shared
 * preferences. The button handler creates the channel, builds and posts the notification, then
 * saves the text. Instance-state saving and restoring carries unsaved edits across rotation, and
 * tapping the notification reopens this activity.
 */
package ch.syreno.fixsamoclocknoti

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText

class MainActivity : AppCompatActivity() {
    /**
     * Lazy lookup resolves each view on first access, so neither field may be read before
     * setContentView has inflated the layout.
     */
    private val notTitle by lazy { findViewById<View>(R.id.edtTitle) as EditText }
    private val notContent by lazy { findViewById<View>(R.id.edtContent) as EditText }
    private val notiChannelID = "fix clock"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs after setContentView because the lazy views need the layout; onRestoreInstanceState
        // runs later and overwrites these values with any unsaved edits.
        loadtext()
    }

    //Handel the editText when conf Change
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            outState.run {
                putString("title", notTitle.text.toString())
                putString("content", notContent.text.toString())
            }
        }
        catch (e: Exception) {
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        try {
            notTitle.setText(savedInstanceState.getString("title"))
            notContent.setText(savedInstanceState.getString("content"))
        }
        catch (e: Exception) {
        }
    }

    fun bClick(v: View){
        try {
            initChannels(this)
            val notificationManager = NotificationManagerCompat.from(this)
            // The fixed id 1 makes each tap replace the previous notification rather than add
            // another.
            notificationManager.notify(1, createNotification())
            // Placed after notify, so the text is stored only when posting raised no exception.
            saveText()
        }
        catch (e: Exception) {}
    }

    private fun createNotification() : Notification {
        val builder = NotificationCompat.Builder(this,notiChannelID)
                .setContentTitle(notTitle.text.toString())
                .setContentText(notContent.text.toString())
                .setSmallIcon(R.mipmap.ic_launcher_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val resultIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent
        // rather than creating new ones.
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(resultPendingIntent)

        return builder.build()
    }

    fun initChannels(context: Context) {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(notiChannelID,
                "fix clock", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Show notification to force clock to one line"
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.importance = NotificationManager.IMPORTANCE_HIGH
        // Runs on every tap; creating a channel whose id already exists does not add a duplicate.
        notificationManager.createNotificationChannel(channel)
    }

    fun goSimpleApps(v: View){
        val link = getText(R.string.site_url).toString()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        startActivity(intent)
    }

    // Saves the notification text to shared preferences
    private fun saveText() {
        val sp = getSharedPreferences("LastNotification", Context.MODE_PRIVATE)
        val ed = sp.edit()
        ed.putString("Title", notTitle.text.toString())
        ed.putString("Content", notContent.text.toString())
        // commit writes synchronously and blocks the calling UI thread until the write finishes.
        ed.commit()
    }

    // loads the text from shared preferences. Defaults to empty strings
    private fun loadtext() {
        val sp = getSharedPreferences("LastNotification", Context.MODE_PRIVATE)
        // Keys must match those in saveText; on first launch both fields get empty text.
        notTitle.setText(sp.getString("Title", ""))
        notContent.setText(sp.getString("Content", ""))
    }
}
