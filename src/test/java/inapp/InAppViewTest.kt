/*
 * Shows one native pop-up over MainActivity on the default instance and inspects its views. The
 * pop-up has text, two images, a four-star rating, a button with a track action and a close
 * button. Clicking the button tracks both the click and the action's event, and the pop-up stays
 * open. The close button removes it, tracks a dismissal, and leaves no auto-dismiss 31 seconds
 * later. Events are read back from the DATAPOINTS table after settle() has let the instance's
 * queue and the main looper run.
 */
package inapp

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.config.DomainConfig
import app.core.InstanceRegistry
import backend.Backend
import backend.InAppBackend
import com.brinenix.MainActivity
import core.storage.StorageFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import storage.QueryParams
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InAppViewTest {
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply { initConfig.domain = DomainConfig(Backend.start()) }
    private val context = RuntimeEnvironment.getApplication() as Context

    private fun campaign(id: String, meta: String, payload: String) = Json.parseToJsonElement(
        """{"campaign_id":"$id","campaign_name":"Name $id","campaign_context":{"cid":"${id}_cid"}$meta,"payload":{$payload}}"""
            .replace("{pictures}", InAppPictures.base)
    ).jsonObject

    /**
     * Widget 6 has no content. dismiss_interval 30 is what the 31-second idle at the end goes
     * past.
     */
    private val native = campaign(
        "native", "",
        """"orientations":["PORTRAIT"],"dismiss_interval":30,"primary_container":{"style":{"width":80,"background":{"color":"#FFFFFF"},
        "border":{"color":"#1E88E5","width":2,"radius":8}},"widgets":[
        {"id":1,"type":"text","content":"Spring sale","style":{"width":70,"font":{"name":"inapp_serif","size":22,"color":"#212121"}}},
        {"id":2,"type":"image","content":"{pictures}banner.png","style":{"width":70,"height":20}},
        {"id":6,"type":"image","style":{"width":70,"height":5}},
        {"id":3,"type":"rating","style":{"width":60,"height":40,"number_of_stars":4,"color":"#FFB300"}},
        {"id":4,"type":"button","content":"Shop now","style":{"width":60,"height":10,"font":{"name":"inapp_serif","size":16,"color":"#FFFFFF"},
        "background":{"color":"#1E88E5"}},"actions":[{"type":"track","value":"sale_opened","attributes":{"source":"inapp"}}]},
        {"id":5,"type":"close_button"}]}"""
    )

    /** Waits until the instance's task queue and the main thread have run what was queued. */
    private fun settle() = repeat(3) {
        // Each of the three rounds waits for the instance's queue and then runs the main thread,
        // so work passed back and forth between them settles.
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.execute(Runnable { latch.countDown() })
        latch.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openApp(vararg campaigns: kotlinx.serialization.json.JsonObject): ActivityController<MainActivity> {
        // Keyed by the default instance's app id, which is what the backend reads from the App-Id
        // header.
        InAppBackend.campaigns[sdkInstance.initConfig.appId] = campaigns.toMutableList()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
        settle()
        return controller
    }

    /**
     * The in-app root is found by id 20000 anywhere under the decor view; null means nothing is
     * shown.
     */
    private fun Activity.inApp(id: Int = 20000): ViewGroup? = window.decorView.findViewById(id)

    /**
     * Depth-first walk: a matching view is listed before its own matches, and matches are also
     * searched inside it.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val child = getChildAt(it)
        (if (type.isInstance(child)) listOf(type.cast(child)) else emptyList()) + ((child as? ViewGroup)?.all(type) ?: emptyList())
    }

    /** The names of the events tracked, with their attributes, in order. */
    private fun tracked(): List<String> {
        // Settling first lets tracking that is still queued reach the database.
        settle()
        val cursor = StorageFactory.getInstanceComponents(context, sdkInstance).getDbAdapter()
            .query("DATAPOINTS", QueryParams(arrayOf("details"), null))!!
        // use closes the cursor. The sequence ends at the first null, when moveToNext() returns
        // false.
        return cursor.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }

    @Test
    fun aNativeInAppIsShownOnMainActivityItsButtonActsAndItsCloseButtonDismissesIt() {
        val activity = openApp(native).get()
        val inApp = activity.inApp()!!
        val texts = inApp.all(TextView::class.java)
        // Button extends TextView, so the button is excluded to reach the text widget.
        assertEquals("Spring sale", texts.first { it !is Button }.text.toString())
        val button = inApp.all(Button::class.java).single()
        assertEquals("Shop now", button.text.toString())
        // #FFFFFF with full alpha, read as a signed int.
        assertEquals(0xFFFFFFFF.toInt(), button.currentTextColor)
        // This requires at least one image view that shows a picture and has no content
        // description.
        assertNotNull(inApp.all(ImageView::class.java).first { it.drawable != null && it.contentDescription == null })
        assertEquals(4, inApp.all(RatingBar::class.java).single().numStars)

        button.performClick()
        // The click is tracked with the button's widget id, 4.
        assertTrue(tracked().any { "MOE_IN_APP_CLICKED" in it && "\"widget_id\":4" in it })
        assertTrue(tracked().any { "sale_opened" in it && "\"source\":\"inapp\"" in it })
        // The track action does not dismiss the pop-up.
        assertNotNull(activity.inApp())

        // The close button dismisses it, and its pending auto-dismiss goes with it
        (inApp.getChildAt(1) as ImageView).performClick()
        settle()
        assertNull(activity.inApp())
        assertTrue(tracked().any { "MOE_IN_APP_DISMISSED" in it && "native_cid" in it })
        // Moves the main clock 31 seconds, one past the 30-second dismiss_interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(tracked().none { "MOE_IN_APP_AUTO_DISMISS" in it })
    }
}
