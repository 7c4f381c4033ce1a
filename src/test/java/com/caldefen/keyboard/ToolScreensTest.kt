package com.caldefen.keyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The clipboard, OCR and voice history screens, each started as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private var server: LocalAiServer? = null
    private val hits get() = server!!.requests.size

    /** The test's AI server on 127.0.0.1 answering [reply]; it points the proxy URL setting at itself and sets an API key. */
    private fun serve(reply: String) { server = LocalAiServer { LocalAiServer.text(reply) } }

    @After
    fun stop() { server?.stop() }

    private fun await(job: Job?) {
        assertNotNull(job)
        val end = System.currentTimeMillis() + 10_000
        while (!job!!.isCompleted && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(job.isCompleted)
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun find(root: View, label: String): List<View> =
        ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    @Test
    fun clipboardListsPinnedFirstAndDeletes() {
        val store = ClipboardStore(ctx)
        store.addCopy("pinned note", pinned = true)
        store.addCopy("plain text")
        val a = Robolectric.buildActivity(ClipboardActivity::class.java).setup().get()
        val shown = texts(a.list)
        assertTrue(shown.indexOf("pinned note") in 0 until shown.indexOf("plain text"))
        find(a.list.getChildAt(1), "حذف").single().performClick()
        assertEquals(listOf("pinned note"), store.getAll().map { it.text })
        assertFalse(texts(a.list).contains("plain text"))
    }

    /** Picks an image through the gallery button and the content resolver, as the user does. */
    private fun ocrWithPickedImage(): OcrActivity {
        val a = Robolectric.buildActivity(OcrActivity::class.java).setup().get()
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test.images/sign.png")
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        (find(a.window.decorView, "گالری").single() as Button).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertNotNull(a.cropView.getCroppedBitmap())
        return a
    }

    @Test
    fun ocrExtractsBehindTheGateAndInsertsAsPending() {
        serve("EXIT خروج")
        val a = ocrWithPickedImage()
        await(a.runOcr())
        assertEquals("EXIT خروج", a.resultInput.text.toString())
        (find(a.window.decorView, "درج در کادر متن").single() as Button).performClick()
        assertEquals("EXIT خروج", PrefsManager(ctx).getPendingOcrText())
        assertTrue(a.isFinishing)
    }

    @Test
    fun cropDragStopsAtASecondFingerAndACornerDragWorksAfterAZoomReset() {
        val a = ocrWithPickedImage()
        val v = a.cropView
        val w = v.width.toFloat()
        val h = v.height.toFloat()
        var now = SystemClock.uptimeMillis()
        // One touch event; xy holds x, y of each finger down.
        fun send(action: Int, vararg xy: Float) {
            val n = xy.size / 2
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
            now += 100
            v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        fun display(zoom: Float) = CropMath.computeDisplayRect(CropMath.computeBaseRect(w, h, 200, 100), zoom, 0f, 0f, w, h)
        fun size() = v.getCroppedBitmap()!!.let { it.width to it.height }
        fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
            send(MotionEvent.ACTION_DOWN, fromX, fromY)
            send(MotionEvent.ACTION_MOVE, toX, toY)
            send(MotionEvent.ACTION_UP, toX, toY)
        }

        // The bottom-right corner is held, a second finger lands beside it, the first moves on
        // and the second lifts: the rest of that gesture leaves the crop as it was.
        val d = display(1f)
        val brX = d.left + 0.92f * d.width()
        val brY = d.top + 0.92f * d.height()
        send(MotionEvent.ACTION_DOWN, brX, brY)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), brX, brY, brX - 8, brY)
        send(MotionEvent.ACTION_MOVE, brX - 60, brY - 30, brX - 8, brY)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), brX - 60, brY - 30, brX - 8, brY)
        send(MotionEvent.ACTION_MOVE, brX - 70, brY - 35)
        send(MotionEvent.ACTION_UP, brX - 70, brY - 35)
        assertEquals(168 to 84, size())

        // Zoomed in 2.4x by a double tap, the crop shrinks to its smallest in the top-left
        // corner; after the zoom reset a corner drag still works.
        send(MotionEvent.ACTION_DOWN, w / 2, h / 2)
        send(MotionEvent.ACTION_UP, w / 2, h / 2)
        send(MotionEvent.ACTION_DOWN, w / 2, h / 2)
        send(MotionEvent.ACTION_UP, w / 2, h / 2)
        val z = display(2.4f)
        val minPx = 36 * v.resources.displayMetrics.density
        val minW = minPx / z.width()
        val minH = minPx / z.height()
        drag(z.left + 0.92f * z.width(), z.top + 0.92f * z.height(), z.left - 50, z.top - 50)
        drag(z.left + 0.08f * z.width(), z.top + 0.08f * z.height(), z.left - 50, z.top - 50)
        drag(z.left + (0.08f + minW) * z.width(), z.top + (0.08f + minH) * z.height(), z.left - 50, z.top - 50)
        val small = size()
        assertTrue(small.toString(), small.first < 200 * minPx / d.width())
        (find(a.window.decorView, "بازنشانی زوم").single() as Button).performClick()
        drag(d.left, d.top, d.left + 40, d.top + 20)
        assertEquals(small, size())
        drag(d.left + small.first / 200f * d.width(), d.top + small.second / 100f * d.height(), d.right, d.bottom)
        assertEquals(200 to 100, size())
    }

    @Test
    fun ocrGateAndMissingKey() {
        serve("unused")
        PrefsManager(ctx).setApiKey("")
        val a = ocrWithPickedImage()
        // A free plan: the extract button stops at the gate and sends nothing.
        (find(a.window.decorView, "استخراج متن").first { it is Button }).performClick()
        assertTrue(a.statusText.text.contains("پلاس"))
        // Behind the gate, an empty key gives the code's own message, still without a request.
        await(a.runOcr())
        assertEquals("کلید API در تنظیمات وارد نشده است.", a.statusText.text.toString())
        assertEquals(0, hits)
    }

    @Test
    fun voiceHistoryListsAndRetriesFailed() {
        serve("retried text")
        val store = VoiceRecordingStore(ctx)
        val wav = ByteArray(2000) { (it % 50).toByte() }
        val done = store.createPending(wav, 1500, AiVoiceMode.STANDARD)
        store.markSuccess(done.id, "first transcript", keepAudio = true)
        val kept = store.getAll().first { it.id == done.id }
        val failed = store.createPending(wav, 2500, AiVoiceMode.STANDARD)
        store.markFailed(failed.id, "network down")
        val a = Robolectric.buildActivity(VoiceHistoryActivity::class.java).setup().get()
        val shown = texts(a.list)
        assertTrue(shown.containsAll(listOf("first transcript", "network down", "انجام شد", "ناموفق")))
        await(a.retry(store.getAll().first { it.id == failed.id }, AiVoiceMode.FORMAL))
        val entry = store.getAll().first { it.id == failed.id }
        assertEquals(VoiceRecordStatus.DONE, entry.status)
        assertEquals("retried text", entry.transcript)
        assertTrue(texts(a.list).contains("retried text"))
        // Clearing the completed ones also deletes the audio that was kept for one.
        assertNotNull(store.getAudioFile(kept))
        find(a.window.decorView, "پاک‌کردن انجام‌شده‌ها").single().performClick()
        assertTrue(store.getAll().isEmpty())
        assertEquals(null, store.getAudioFile(kept))
    }
}
