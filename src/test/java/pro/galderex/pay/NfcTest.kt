/*
 * Robolectric tests of NFC card emulation: the NfcCard module's support check and activation, how
 * emulation follows MainActivity's lifecycle, and how NdefHostApduService answers a reader's
 * commands. APDUs go straight to the service's processCommandApdu, and readNdefMessage plays a
 * reader's whole select-and-read sequence, returning the message bytes without status words. NFC
 * hardware and host card emulation are switched on before each test.
 */
package pro.galderex.pay

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.reactnativestructurederrormarker.NfcCardState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.shadows.ShadowNfcAdapter
import pro.galderex.pay.nfc.NdefHostApduService
import pro.galderex.pay.nfc.NfcCardModule

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own launched screen,
     * module lookup and service.
     */
    private val screen = launch()
    private val nfc = module<NfcCardModule>("NfcCard")
    private val service = Robolectric.buildService(NdefHostApduService::class.java).create().get()

    @Before
    fun nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        adapter.setEnabled(true)
    }

    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(app))

    /**
     * Takes ints so that values above 0x7F can be written plainly.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun apdu(vararg values: Int) = service.processCommandApdu(bytes(*values), null)

    private val ok = bytes(0x90, 0x00)
    private val fileNotFound = bytes(0x6A, 0x82)

    /**
     * The offset is split into high and low bytes, followed by the length wanted; offset 300 is
     * sent as 0x01, 0x2C.
     */
    private fun read(offset: Int, length: Int) = apdu(0x00, 0xB0, offset shr 8, offset and 0xFF, length)

    /** A reader's exchange: the NDEF application, its capability container, then the NDEF file. */
    private fun readNdefMessage(): ByteArray {
        assertArrayEquals(ok, apdu(0x00, 0xA4, 0x04, 0x00, 0x07, 0xD2, 0x76, 0x00, 0x00, 0x85, 0x01, 0x01, 0x00))
        assertArrayEquals(ok, apdu(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x03))
        // The capability container is read but not checked here; serviceRules checks its bytes.
        read(0, 0x0F)
        assertArrayEquals(ok, apdu(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x04))
        // The file starts with the message length as two big-endian bytes; 0x00, 0x17 gives 23.
        val nlen = read(0, 2).let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) }
        // A length of zero means no message; otherwise the two status bytes after the data are cut
        // off.
        return if (nlen == 0) ByteArray(0) else read(2, nlen).copyOfRange(0, nlen)
    }

    /**
     * A single short record of type U: header byte, type length 1, payload length, the type, the
     * prefix code, then the rest of the URI.
     */
    private fun uriRecord(code: Int, rest: String) = bytes(0xD1, 0x01, 1 + rest.length, 'U'.code, code) + rest.toByteArray()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun isSupported() {
        assertEquals(true, call { nfc.isSupported(it) }.value)
        adapter.setEnabled(false)
        assertEquals(false, call { nfc.isSupported(it) }.value)
        adapter.setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        assertEquals(false, call { nfc.isSupported(it) }.value)
    }

    @Test
    fun activateAndDeactivate() {
        // Activation takes effect only after the main looper runs, so each step is followed by
        // idle().
        nfc.activate("https://www.galderex.pro/pay/42")
        idle()
        assertArrayEquals(uriRecord(0x02, "galderex.pro/pay/42"), readNdefMessage())
        // While emulation is active, this app's service is the preferred one for the resumed
        // activity.
        assertEquals(ComponentName(screen.get(), NdefHostApduService::class.java), ShadowCardEmulation.getPreferredService())

        nfc.deactivate()
        idle()
        // After deactivation a reader finds an NDEF file whose length is zero.
        assertArrayEquals(ByteArray(0), readNdefMessage())
        assertNull(ShadowCardEmulation.getPreferredService())
    }

    @Test
    fun followsTheScreen() {
        val url = "http://galderex.pro"
        nfc.activate(url)
        // Pausing serves nothing; resuming brings back the URL given to activate.
        screen.pause()
        assertEquals("", NfcCardState.currentUrl())
        screen.resume()
        assertEquals(url, NfcCardState.currentUrl())
        nfc.deactivate()
        // After deactivate, a resume does not bring the URL back.
        screen.pause().resume()
        assertEquals("", NfcCardState.currentUrl())

        nfc.activate(url)
        // Destroying the screen forgets the URL, so even switching the flag back on serves
        // nothing.
        screen.pause().stop().destroy()
        NfcCardState.setEnabled(true)
        assertEquals("", NfcCardState.currentUrl())
    }

    @Test
    fun serviceRules() {
        // Nothing is selected yet, so a read finds no file.
        assertArrayEquals(fileNotFound, read(0, 2))
        assertArrayEquals(fileNotFound, apdu(0x00, 0xA4, 0x04, 0x00, 0x02, 0xA0, 0x00))
        assertArrayEquals(fileNotFound, apdu(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x05))
        // Unsupported instructions and commands too short to hold their data both answer 6D 00.
        assertArrayEquals(bytes(0x6D, 0x00), apdu(0x00, 0xD6, 0x00, 0x00))
        assertArrayEquals(bytes(0x6D, 0x00), apdu(0x00, 0xA4, 0x04))

        // Selecting the capability container works without selecting the application first.
        apdu(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x03)
        assertArrayEquals(
            bytes(0x00, 0x0F, 0x20, 0x00, 0xF6, 0x00, 0xF6, 0x04, 0x06, 0xE1, 0x04, 0x04, 0x00, 0x00, 0xFF, 0x90, 0x00),
            read(0, 0x0F),
        )
        // A read that runs past the end is cut short: offset 13 asking for 5 bytes gets the last
        // 2, then 90 00.
        assertArrayEquals(bytes(0x00, 0xFF, 0x90, 0x00), read(13, 5))
        // Offset 15 is the end itself, so the answer is no data, just 90 00.
        assertArrayEquals(ok, read(15, 1))
        // Starting beyond the end answers 6B 00.
        assertArrayEquals(bytes(0x6B, 0x00), read(16, 1))
        // Losing the reader clears the selection, so reads fail again until a new select.
        service.onDeactivated(0)
        assertArrayEquals(fileNotFound, read(0, 2))

        val path = "x".repeat(300)
        val record = NdefHostApduService.buildNdefRecord("https://$path")
        assertArrayEquals(bytes(0xC1, 0x01, 0x00, 0x00, 0x01, 0x2D, 'U'.code, 0x04), record.copyOfRange(0, 8))
        assertEquals(path, String(record, 8, 300))
    }
}
