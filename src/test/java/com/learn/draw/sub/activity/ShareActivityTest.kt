/*
 * Seeds one saved work with a line image and a single red stroke, then opens the share screen
 * through a TransmitActivity the way the works list does, and checks replay, gallery saving, image
 * sharing and video sharing. Every test calls start, which relays the host's launch intent into a
 * fresh ShareActivity. Pool-thread work is awaited with waitFor, which alternates real sleeps with
 * main-looper idling so background results can post back. sharedImage drives a share button
 * through to the chooser intent and decodes the newest cached PNG, which the watermark test then
 * reads pixel by pixel.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.ixtafen.billing.BillingManager
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.App
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.dialog.GenerateVideoDialog
import com.learn.draw.sub.dialog.ShareChooseDialog
import com.learn.draw.sub.dialog.ShareResultDialog
import com.learn.draw.sub.export.SubscriptionPlans
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The share screen of a saved work, opened as the works list opens it ("wid", flag 128). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {
    private lateinit var app: App
    /**
     * Id of the work saved in seed; start sends it as "wid".
     */
    private var workId = 0L
    /**
     * Side of the seeded line bitmap in pixels; the watermark test also indexes the shared image
     * with it, so that image is expected to be size by size.
     */
    private val size = ViewSize.getViewWidth()

    @Before
    fun seed() {
        app = App.instance
        // FileProvider keeps its roots in a static cache; each test has a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A drawing as DrawActivity leaves it: the line layer (a closed frame, also the region
        // map) and one red stroke across the middle.
        val lines = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The frame sits 100 px inside each edge with an 8 px stroke in the default black, so
        // pixel (100, size/2) lies on its left side, which the watermark test reads as black.
        Canvas(lines).drawRect(100f, 100f, size - 100f, size - 100f, Paint().apply { style = Paint.Style.STROKE; strokeWidth = 8f })
        val linePath = File(app.filesDir, "line.png").apply { FileOutputStream(this).use { lines.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // 41 points from x 200 to 800 at mid-height, 16 ms apart, so the stroke spans 640 ms of
        // replay.
        val stroke = ArrayList((0..40).map { Point(200f + it * 15, size / 2f, it * 16L) })
        workId = WorkRepository().saveWork(Work().apply {
            // The video test relies on this value as the exported file's name, 1234567.mp4.
            updateTime = 1234567L
            secondImage = linePath.absolutePath
            setData(arrayListOf(Action(stroke, Color.RED, 20, PenEnum.Line.clsName, false, 1f, false)))
            setChartletData(ArrayList())
        })
    }

    /**
     * The host only builds the intent: its "wid" extra and flag 128 travel inside it, and the
     * share screen is then built from that intent directly.
     */
    private fun start(): ShareActivity {
        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        host.addSendLongExtra("wid", workId)
        host.addSendFlag(128)
        host.launchActivity(ShareActivity::class.java)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).clearNextStartedActivities()
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }

    /** Idles the main looper until [done], while pool threads work. */
    private fun waitFor(done: () -> Boolean) {
        var tries = 0
        while (!done()) {
            // Fails after 1000 rounds, which is about 20 s of real sleep with 50 ms of looper time
            // per round.
            assertTrue("timed out", ++tries < 1000)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun sharedImage(activity: ShareActivity, type: Int): Bitmap {
        // Type 2 picks the Instagram button; any other value picks the generic share.
        activity.findViewById<View>(if (type == 2) R.id.share_instagram else R.id.share_more).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.getString(R.string.authorities), uri.authority)
        // Only the Instagram share pins the send intent to a package; the generic share leaves it
        // open.
        if (type == 2) assertEquals("com.instagram.android", send.getPackage())
        // The newest file is chosen by name, so names must sort in creation order; the URI's last
        // segment must match it, tying the shared stream to that file.
        val file = File(app.cacheDir, "images").listFiles()!!.maxByOrNull { it.name }!!
        assertEquals(file.name, uri.lastPathSegment)
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    @Test
    fun replaysTheWorkAndSavesItToTheGallery() {
        val activity = start()
        val playView = activity.findViewById<View>(R.id.play_view)
        // The replay thread draws the red stroke into the play view.
        waitFor {
            // Renders the play view afresh each round, then counts columns in the middle half
            // where any of three rows around mid-height is clearly red (red minus green above 20);
            // more than a quarter of the width means the stroke was drawn.
            val shot = Bitmap.createBitmap(playView.width, playView.height, Bitmap.Config.ARGB_8888)
            playView.draw(Canvas(shot))
            (shot.width / 4 until shot.width * 3 / 4).count { x ->
                (-1..1).any { Color.red(shot.getPixel(x, shot.height / 2 + it)) - Color.green(shot.getPixel(x, shot.height / 2 + it)) > 20 }
            } > shot.width / 4
        }
        activity.findViewById<View>(R.id.share_download).performClick()
        waitFor { ShadowDialog.getLatestDialog() is ShareResultDialog }
        // The gallery save shows as the resolver's last insert into the images collection, with a
        // relative path ending in DrawAI.
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).endsWith("DrawAI"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mask).visibility)
    }

    @Test
    fun sharedImageCarriesTheWatermarkOnlyForNonVipUsers() {
        val activity = start()
        val mark = BitmapFactory.decodeResource(app.resources, R.drawable.ic_watermaker)
        val pad = app.resources.getDimensionPixelSize(R.dimen.dimen_6dp)
        // x and y are the centre of a mark drawn pad pixels from the bottom-right corner of the
        // image.
        val x = size - pad - mark.width / 2
        val y = size - pad - mark.height / 2
        val free = sharedImage(activity, 3)
        assertEquals(Color.BLACK, free.getPixel(100, size / 2))
        // Without a subscription that point is not white, so the mark was drawn there.
        assertNotEquals(Color.WHITE, free.getPixel(x, y))

        // A subscription, as the store reports it when billing starts.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, SubscriptionPlans.yearlyPlan.sku)
        BillingManager.init(app, SubscriptionPlans.plans, true, null)
        // Idling the looper lets the billing callbacks run, so the VIP state is set before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertTrue(BillingManager.isVipEnabled())
            val vip = sharedImage(activity, 3)
            assertEquals(Color.WHITE, vip.getPixel(x, y))
        } finally {
            BillingClient.clearTestPurchases()
            BillingManager.getInstance()!!.queryPurchases(BillingClient.ProductType.SUBS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(BillingManager.isVipEnabled())
    }

    @Test
    fun instagramShareNeedsTheApp() {
        val activity = start()
        activity.findViewById<View>(R.id.share_instagram).performClick()
        // With no handler for image/png, the image is still written to the cache, then a toast
        // shows and no chooser starts.
        waitFor { File(app.cacheDir, "images").list()?.isNotEmpty() == true }
        waitFor { org.robolectric.shadows.ShadowToast.getLatestToast() != null }
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registering an Instagram activity for image/png sends lets the same button reach the
        // chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/png"),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.instagram.android"; name = "com.instagram.share.ShareHandler" }
            })
        sharedImage(activity, 2)
    }

    /** With an H.264 encoder the user picks video; an export that fails leaves no file behind. */
    @Test
    fun failedVideoExportLeavesNoFile() {
        // Adds a 720 by 720 AVC encoder that takes surface input to Robolectric's codec list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 720))
                .setIsEncoder(true).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val activity = start()
        activity.findViewById<View>(R.id.share_more).performClick()
        val choose = ShadowDialog.getLatestDialog() as ShareChooseDialog
        choose.findViewById<View>(R.id.video).performClick()
        val progress = ShadowDialog.getLatestDialog() as GenerateVideoDialog
        // Robolectric's codec has no input surface, so the encoder fails on the first frame.
        waitFor { !progress.isShowing }
        // The video folder is empty after the failure, so no partial output is left there.
        assertEquals(0, File(app.cacheDir, "video").list()!!.size)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A video already exported for this work is shared at once.
        File(app.cacheDir, "video/1234567.mp4").writeBytes(byteArrayOf(1, 2, 3))
        activity.findViewById<View>(R.id.share_more).performClick()
        (ShadowDialog.getLatestDialog() as ShareChooseDialog).findViewById<View>(R.id.video).performClick()
        // Three bytes are enough because the existing file is shared as it is, so its content is
        // never read here.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
    }
}
