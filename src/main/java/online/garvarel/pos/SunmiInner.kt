/*
 * Wraps the device's built-in printer service behind blocking calls that return an empty string on
 * success or an error message on failure. bind only requests an asynchronous connection; the conn
 * callbacks store the service in svc and wake any thread waiting on lock. await binds if needed
 * and then waits for that wakeup. Each print call refuses the main thread because await can block
 * for about eight seconds, then sends init, the job and a three-line feed, in that order.
 */
package online.garvarel.pos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.Looper

import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * طباعة «داخلية» عبر خدمة الطابعة المدمجة (IWoyouService).
 * يتولّى ربط الخدمة وانتظار الربط ومنع النداء من الخيط الرئيس،
 * ويعيد "" عند النجاح أو نصّ الخطأ عند الفشل.
 */
object SunmiInner {
    private const val PKG = "woyou.aidlservice.jiuiv5"
    private const val ACT = "woyou.aidlservice.jiuiv5.IWoyouService"
    const val DOTS_58 = 384

    @Volatile private var svc: IWoyouService? = null
    @Volatile private var binding = false
    private val lock = Object()

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            synchronized(lock) {
                // A failed conversion leaves svc null, so waiting threads time out instead of
                // using a broken proxy; binding is cleared in either case so a later bind can try
                // again.
                svc = try { IWoyouService.Stub.asInterface(b) } catch (_: Throwable) { null }
                binding = false
                lock.notifyAll()
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(lock) { svc = null; binding = false; lock.notifyAll() }
        }
    }

    /** هل خدمة الطابعة الداخلية مثبّتة على هذا الجهاز؟ */
    fun available(ctx: Context): Boolean = try {
        val q = Intent(ACT).setPackage(PKG)
        ctx.packageManager.queryIntentServices(q, 0).isNotEmpty()
    } catch (_: Throwable) { false }

    /** إقلاع الخدمة والربط — لا-حاجب. */
    fun bind(ctx: Context) {
        synchronized(lock) {
            // A repeat call while a connection is pending or already held does nothing, so at most
            // one bind request is outstanding.
            if (svc != null || binding) return
            binding = true
            try {
                val i = Intent(ACT).setPackage(PKG)
                val ok = ctx.applicationContext.bindService(i, conn, Context.BIND_AUTO_CREATE)
                // When bindService returns false no callback will arrive, so binding is reset here
                // or every later bind would return early.
                if (!ok) binding = false
            } catch (_: Throwable) { binding = false }
        }
    }

    /** ينتظر الربط حتى ~8ث؛ يعيد null إن لم تستجب الخدمة. */
    private fun await(ctx: Context): IWoyouService? {
        svc?.let { return it }
        bind(ctx)
        synchronized(lock) {
            var waited = 0L
            // Waits in 400 ms slices, up to 20 of them (8000 ms). A wakeup that still leaves svc
            // null just counts as another slice, and an interrupt stops waiting and returns
            // whatever svc holds.
            while (svc == null && waited < 8000) {
                try { lock.wait(400); waited += 400 } catch (_: InterruptedException) { break }
            }
            return svc
        }
    }

    /**
     * myLooper is null on a plain worker thread, which counts as not the main thread.
     */
    private fun onMain(): Boolean =
        Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()

    /**
     * Example: a RemoteException with a null message becomes "RemoteException: ?".
     */
    private fun fail(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message ?: "?"}"

    /** يرسل بايتات خام إلى الطابعة الداخلية. "" = نجاح. */
    fun sendRaw(ctx: Context, bytes: ByteArray): String {
        if (onMain()) return "نداء من الخيط الرئيسيّ — ممنوع"
        if (bytes.isEmpty()) return "بيانات فارغة"
        val s = await(ctx) ?: return "خدمة الطابعة المدمجة لم تستجب"
        return try {
            s.printerInit(null)
            s.sendRAWData(bytes, null)
            s.lineWrap(3, null)
            ""
        } catch (t: Throwable) { fail(t) }
    }

    /** يطبع صورة. "" = نجاح. */
    fun printBitmap(ctx: Context, bmp: Bitmap): String {
        if (onMain()) return "نداء من الخيط الرئيسيّ — ممنوع"
        val s = await(ctx) ?: return "خدمة الطابعة المدمجة لم تستجب"
        return try {
            s.printerInit(null)
            s.printBitmap(bmp, null)
            s.lineWrap(3, null)
            ""
        } catch (t: Throwable) { fail(t) }
    }

    /** صفحة اختبار بسيطة. "" = نجاح. */
    fun printTest(ctx: Context): String {
        if (onMain()) return "نداء من الخيط الرئيسيّ — ممنوع"
        val s = await(ctx) ?: return "خدمة الطابعة المدمجة لم تستجب"
        return try {
            s.printerInit(null)
            s.setAlignment(1, null)
            s.printText("*** GARVAREL ***\n", null)
            s.printText("INNER PRINTER OK\n", null)
            s.printText("1234567890\n", null)
            s.lineWrap(3, null)
            ""
        } catch (t: Throwable) { fail(t) }
    }

    /** نموذج الطابعة الداخلية (printerModal). "" عند التعذّر. */
    fun modal(ctx: Context): String {
        // A main-thread call, an unresponsive service and a failed query all return "", the same
        // value as an empty model name.
        if (onMain()) return ""
        val s = await(ctx) ?: return ""
        return try { s.printerModal ?: "" } catch (_: Throwable) { "" }
    }
}
