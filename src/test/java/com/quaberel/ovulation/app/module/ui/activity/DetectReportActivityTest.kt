/*
 * Runs DetectReportActivity against a local BackendServer on port 8001, started and stopped around
 * each test. start puts the original and centre pictures into BitmapCache before building the
 * activity, which reads them from there and begins the upload in setup; the Rect and the type
 * travel in the intent. The upload answers on the main looper from background threads, so
 * awaitUpload alternates sleeping with idling for up to 10 s. A finished upload shows
 * DetectConfirmFragment, and its buttons decide how the activity finishes.
 */
package com.quaberel.ovulation.app.module.ui.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.quaberel.backend.BackendServer
import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.cache.BitmapCache
import com.quaberel.ovulation.app.module.common.ApiException
import com.quaberel.ovulation.app.module.ui.fragment.DetectConfirmFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetectReportActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() = BackendServer.start(8001)

    @After
    fun stopBackend() = BackendServer.stop()

    /**
     * By default the original is 200x100 and the centre 50x30. Passing null leaves that cache slot
     * empty.
     */
    private fun start(org: Bitmap? = picture(200, 100), center: Bitmap? = picture(50, 30)): DetectReportActivity {
        BitmapCache.orgBitmap = org
        BitmapCache.centerBitmap = center
        val intent = DetectReportActivity.createIntent(context, Rect(10, 10, 60, 40), 2)
        return Robolectric.buildActivity(DetectReportActivity::class.java, intent).setup().get()
    }

    private fun picture(w: Int, h: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /** The upload runs on background threads and answers on the main looper. */
    private fun awaitUpload(done: () -> Boolean) {
        // Uses the wall clock, since the upload runs on real threads.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // Checks one last time, so a timeout fails with a message.
        assertTrue("upload did not end", done())
    }

    private fun confirmPage(activity: DetectReportActivity): View {
        // One more idle after the fragment appears lets its view finish setting up. single() also
        // requires it to be the only fragment.
        awaitUpload { activity.supportFragmentManager.fragments.any { it is DetectConfirmFragment } }
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.fragments.single().requireView()
    }

    @Test
    fun uploadsShowsConfirmPageAndNextReturnsResult() {
        val activity = start()
        val page = confirmPage(activity)
        val paper = page.findViewById<ImageView>(R.id.ivTestPaper).drawable as BitmapDrawable
        // The page shows the cached bitmap object itself.
        assertSame(BitmapCache.orgBitmap, paper.bitmap)
        val strip = page.findViewById<ImageView>(R.id.ivDetectAreaResult)
        assertEquals(View.VISIBLE, strip.visibility)
        // 50 px is the centre picture's width and also the width of Rect(10, 10, 60, 40).
        assertEquals(50, (strip.drawable as BitmapDrawable).bitmap.width)

        // The page's view is recreated, as after a detach and attach: the new view is set up too.
        val fragment = activity.supportFragmentManager.fragments.single()
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        fragment.requireView().findViewById<View>(R.id.btnNext).performClick()
        // Next finishes with RESULT_OK and an intent holding the type given to createIntent and
        // the server's DetectResultData.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(2, data.getIntExtra("type", 0))
        val result = data.getSerializableExtra("result") as DetectResultData
        assertEquals(0, result.result)
        assertEquals("pt_auto", result.product)
        assertTrue(result.resultUrl!!.startsWith("http://api.example:8001/images/"))
    }

    @Test
    fun reDetectBackAndMissingPictureFinishWithResultZero() {
        val reDetect = start()
        confirmPage(reDetect).findViewById<View>(R.id.btnReDetect).performClick()
        val back = start().apply { onBackPressed() }
        // Without an original picture, the activity finishes as soon as it is set up.
        val missing = start(org = null)
        for (activity in listOf(reDetect, back, missing)) {
            assertTrue(activity.isFinishing)
            // Re-detect, back and the missing picture all end with result code 0 and no data.
            assertEquals(0, shadowOf(activity).resultCode)
            assertNull(shadowOf(activity).resultIntent)
        }
    }

    @Test
    fun failedUploadFinishesWithErrorAndIllegalTypeIsRefused() {
        // The centre picture is written to /dev/null, so the upload carries an empty centerFile.
        val center = File(context.cacheDir, "pic_center.jpg").toPath()
        Files.deleteIfExists(center)
        // Reads of the link see an empty file.
        Files.createSymbolicLink(center, Paths.get("/dev/null"))
        val activity = start()
        awaitUpload { activity.isFinishing }
        assertEquals(0, shadowOf(activity).resultCode)
        // A failed upload also uses result code 0, but adds an "error" extra with the server's
        // code and message.
        val error = shadowOf(activity).resultIntent.getSerializableExtra("error") as ApiException
        assertEquals("1", error.code)
        assertEquals("centerFile missing", error.message)

        // Types 0 and 4 fall outside what createIntent accepts, while 2 passes, as start shows.
        for (type in listOf(0, 4)) {
            assertThrows(IllegalArgumentException::class.java) {
                DetectReportActivity.createIntent(context, Rect(), type)
            }
        }
    }
}
