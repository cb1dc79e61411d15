/*
 * Stand-in for the device's built-in printer service (IWoyouService): it prints nothing and
 * records, in order, what it is asked, and answers getPrinterModal with the model it is made with.
 */
package online.garvarel.pos.standin

import android.graphics.Bitmap
import java.util.concurrent.CopyOnWriteArrayList
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class InnerPrinterStandIn(private val model: String) : IWoyouService.Stub() {
    /** "init", "align N", "text T", "bitmap WxH", "raw [b, ...]", "wrap N". */
    val calls = CopyOnWriteArrayList<String>()

    override fun printerInit(callback: ICallback?) { calls.add("init") }
    override fun setAlignment(alignment: Int, callback: ICallback?) { calls.add("align $alignment") }
    override fun printText(text: String, callback: ICallback?) { calls.add("text $text") }
    override fun printBitmap(bitmap: Bitmap, callback: ICallback?) { calls.add("bitmap ${bitmap.width}x${bitmap.height}") }
    override fun sendRAWData(data: ByteArray, callback: ICallback?) { calls.add("raw ${data.contentToString()}") }
    override fun lineWrap(lines: Int, callback: ICallback?) { calls.add("wrap $lines") }
    override fun getPrinterModal(): String = model
}
