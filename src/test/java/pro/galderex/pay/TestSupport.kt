/*
 * Helpers shared by the Robolectric tests: the running MainApplication, MainActivity launched to
 * resumed, native modules looked up by name, and a Promise that records how a module settled it.
 * call hands a fresh Settled to the method, then blocks up to five seconds and throws if the
 * promise was neither resolved nor rejected.
 */
package pro.galderex.pay

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** Launches MainActivity to resumed, as the launcher does. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** A native module as JavaScript reaches it: by name, through the running host. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> module(name: String): T = app.reactHost.currentReactContext.getNativeModule(name) as T

/** The promise the bridge hands to a module, settled once. */
class Settled : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        done.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    /**
     * Keeps only the code and drops the message and throwable; a later settle overwrites earlier
     * values, since the latch is already at zero.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        done.countDown()
    }

    fun await() = apply { check(done.await(5, TimeUnit.SECONDS)) }
}

fun call(method: (Promise) -> Unit) = Settled().also(method).await()
