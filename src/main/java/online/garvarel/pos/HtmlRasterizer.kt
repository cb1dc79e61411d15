package online.garvarel.pos

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Rasterizes HTML into a Bitmap of the printer width.
 *
 * The HTML is rendered in a WebView and drawn onto a Bitmap. The width is
 * fixed; the height is measured after the page has loaded, falling back to
 * contentHeight * density when the measured height is empty.
 *
 * When started from an Activity, the WebView is added off-screen to the
 * content view while rendering; afterwards it is removed and destroyed.
 */
object HtmlRasterizer {

    private fun cleanup(root: ViewGroup?, wv: WebView) {
        try { root?.removeView(wv) } catch (_: Throwable) {}
        try { wv.destroy() } catch (_: Throwable) {}
    }

    fun render(
        ctx: Context,
        html: String,
        widthDots: Int,
        onReady: (Bitmap?) -> Unit
    ) {
        val page = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=$widthDots">
            <style>
              html,body{margin:0;padding:0;background:#fff;color:#000;width:${widthDots}px}
              *{box-sizing:border-box}
              img{max-width:100%}
            </style></head><body>$html</body></html>
        """.trimIndent()

        val wv = WebView(ctx)
        wv.settings.javaScriptEnabled = true
        wv.settings.useWideViewPort = false
        wv.settings.loadWithOverviewMode = false
        wv.settings.textZoom = 100
        wv.settings.minimumFontSize = 1
        wv.settings.minimumLogicalFontSize = 1
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val root: ViewGroup? = (ctx as? Activity)
            ?.findViewById(android.R.id.content)
        var done = false

        fun capture(view: WebView) {
            if (done) return
            done = true
            try {
                // 1. Measure the height at the target width.
                val wSpec = View.MeasureSpec.makeMeasureSpec(widthDots, View.MeasureSpec.EXACTLY)
                val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                view.measure(wSpec, hSpec)
                var h = view.measuredHeight
                // No measured height: derive it from the content height (dp -> px).
                if (h < 1) {
                    val density = ctx.resources.displayMetrics.density
                    h = (view.contentHeight * density).toInt()
                }
                h = h.coerceIn(1, 40000)
                view.layout(0, 0, widthDots, h)
                // 2. Draw onto a white W x H bitmap.
                val bmp = Bitmap.createBitmap(widthDots, h, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                c.drawColor(Color.WHITE)
                view.draw(c)
                cleanup(root, wv)
                onReady(trimBottom(bmp))
            } catch (t: Throwable) {
                cleanup(root, wv)
                // On any failure, hand back no bitmap: there is nothing to print.
                onReady(null)
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.postDelayed({ capture(view) }, 1200)
            }
        }

        // Attach the WebView off-screen so it gets laid out.
        if (root != null) {
            wv.layoutParams = ViewGroup.LayoutParams(widthDots, ViewGroup.LayoutParams.WRAP_CONTENT)
            wv.translationX = -100000f
            try { root.addView(wv) } catch (_: Throwable) {}
        }
        // Fallback capture if the page never reports finished.
        wv.postDelayed({ if (!done) capture(wv) }, 9000)

        wv.loadDataWithBaseURL("https://pos.example/", page, "text/html", "UTF-8", null)
    }

    /**
     * Trims the empty white area below the content: everything more than
     * 16 rows below the last row with a dark pixel is cropped.
     */
    private fun trimBottom(bmp: Bitmap): Bitmap {
        return try {
            val w = bmp.width
            val h = bmp.height
            if (w <= 0 || h <= 0) return bmp
            val rowBuf = IntArray(w)
            var lastDark = -1
            for (y in h - 1 downTo 0) {
                bmp.getPixels(rowBuf, 0, w, 0, y, w, 1)
                var dark = false
                for (x in 0 until w) {
                    val c = rowBuf[x]
                    if (Color.alpha(c) < 128) continue
                    if (Color.red(c) + Color.green(c) + Color.blue(c) < 690) {
                        dark = true; break
                    }
                }
                if (dark) { lastDark = y; break }
            }
            // Nothing dark - do not crop.
            if (lastDark < 0) return bmp
            val newH = (lastDark + 16).coerceAtMost(h)
            if (newH >= h) bmp else Bitmap.createBitmap(bmp, 0, 0, w, newH)
        } catch (_: Throwable) {
            bmp
        }
    }
}
