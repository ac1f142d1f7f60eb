/*
 * Emulates a read-only NFC tag through host card emulation, serving a capability container and an
 * NDEF file that holds one URI record. A reader selects the application, then selects a file by
 * ID, then reads it with READ BINARY. selectedFileId and ndefFileData carry that selection between
 * APDUs and are reset on application select and on deactivation. The URI is taken from
 * NfcCardState when the NDEF file is selected.
 */
package pro.galderex.pay.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.reactnativestructurederrormarker.NfcCardState
import java.io.ByteArrayOutputStream

class NdefHostApduService : HostApduService() {

    companion object {
        private val STATUS_OK = byteArrayOf(0x90.toByte(), 0x00)
        private val STATUS_FILE_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val STATUS_WRONG_P1P2 = byteArrayOf(0x6B, 0x00)
        private val STATUS_INS_NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)

        private val NDEF_APPLICATION_ID = byteArrayOf(
            0xD2.toByte(), 0x76, 0x00, 0x00,
            0x85.toByte(), 0x01, 0x01
        )
        private val CC_FILE_ID = byteArrayOf(0xE1.toByte(), 0x03)
        private val NDEF_FILE_ID = byteArrayOf(0xE1.toByte(), 0x04)

        private val CAPABILITY_CONTAINER = byteArrayOf(
            0x00, 0x0F,                              // CCLEN = 15
            0x20,                                    // Mapping version 2.0
            0x00, 0xF6.toByte(),                     // MLe = 246
            0x00, 0xF6.toByte(),                     // MLc = 246
            0x04,                                    // T = NDEF File Control TLV
            0x06,                                    // L = 6
            0xE1.toByte(), 0x04,                     // NDEF File ID
            0x04, 0x00,                              // Max NDEF file size = 1024
            0x00,                                    // Read access: open
            0xFF.toByte()                            // Write access: none
        )

        fun buildNdefRecord(url: String): ByteArray {
            // URI identifier code byte (NFC Forum URI RTD)
            val prefixes = arrayOf("https://www.", "http://www.", "https://", "http://")
            val codes = byteArrayOf(0x02, 0x01, 0x04, 0x03)
            var uriCode: Byte = 0
            var payload = url

            for (i in prefixes.indices) {
                if (url.startsWith(prefixes[i])) {
                    uriCode = codes[i]
                    payload = url.substring(prefixes[i].length)
                    break
                }
            }

            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            val totalPayloadLen = 1 + payloadBytes.size // uriCode + uri

            // NDEF record header: MB|ME|SR|TNF=0x01 (NFC Forum RTD)
            val header = 0xD1 // 1101_0001
            val typeLen = 0x01
            val typeChar = 'U'.code

            val isShort = totalPayloadLen < 256
            val out = ByteArrayOutputStream()
            // Clearing bit 0x10 drops the short-record flag once the payload reaches 256 bytes,
            // which makes the length field four bytes.
            out.write(if (isShort) header else (header and 0xEF)) // SR bit
            out.write(typeLen)

            // write(Int) keeps only the low 8 bits, so each shifted write in the long branch emits
            // one byte of the length, most significant first.
            if (isShort) {
                out.write(totalPayloadLen)
            } else {
                // 4-byte payload length for long records
                out.write(totalPayloadLen shr 24)
                out.write(totalPayloadLen shr 16)
                out.write(totalPayloadLen shr 8)
                out.write(totalPayloadLen)
            }

            out.write(typeChar)
            out.write(uriCode.toInt())
            out.write(payloadBytes, 0, payloadBytes.size)

            return out.toByteArray()
        }
    }

    private var selectedFileId = 0 // 0=none, 1=CC, 2=NDEF
    private var ndefFileData: ByteArray? = null

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        // Anything shorter than the four header bytes is answered as an unsupported instruction;
        // the class byte is never checked.
        if (commandApdu == null || commandApdu.size < 4) return STATUS_INS_NOT_SUPPORTED

        val ins = commandApdu[1].toInt() and 0xFF
        val p1 = commandApdu[2].toInt() and 0xFF

        return when (ins) {
            0xA4 -> handleSelect(p1, commandApdu)
            0xB0 -> handleReadBinary(commandApdu)
            else -> STATUS_INS_NOT_SUPPORTED
        }
    }

    /**
     * An application SELECT (P1 0x04) with the expected ID clears the file selection and the
     * cached data. A file SELECT (P1 0x00) picks the capability container or the NDEF file, and
     * selecting the NDEF file snapshots the URL so that chunked reads see one consistent file.
     * Other P1 values and unknown IDs give STATUS_FILE_NOT_FOUND.
     */
    private fun handleSelect(p1: Int, apdu: ByteArray): ByteArray {
        val dataField = extractCommandData(apdu)

        return when (p1) {
            0x04 -> {
                // SELECT by DF name (Application ID)
                if (dataField.contentEquals(NDEF_APPLICATION_ID)) {
                    selectedFileId = 0
                    ndefFileData = null
                    STATUS_OK
                } else {
                    STATUS_FILE_NOT_FOUND
                }
            }
            0x00 -> {
                // SELECT EF by file ID
                when {
                    dataField.contentEquals(CC_FILE_ID) -> {
                        selectedFileId = 1
                        STATUS_OK
                    }
                    dataField.contentEquals(NDEF_FILE_ID) -> {
                        selectedFileId = 2
                        ndefFileData = buildNdefFileData()
                        STATUS_OK
                    }
                    else -> STATUS_FILE_NOT_FOUND
                }
            }
            else -> STATUS_FILE_NOT_FOUND
        }
    }

    private fun handleReadBinary(apdu: ByteArray): ByteArray {
        val fileData = when (selectedFileId) {
            1 -> CAPABILITY_CONTAINER
            2 -> ndefFileData ?: buildNdefFileData()
            else -> return STATUS_FILE_NOT_FOUND
        }

        // The offset is P1 and P2 read big-endian, so P1 0x00 with P2 0x10 means byte 16.
        val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        val requestedLength = if (apdu.size > 4) {
            apdu[4].toInt() and 0xFF
        } else {
            0
        }.let { if (it == 0) 256 else it }

        // An offset equal to the file size passes this check and returns only STATUS_OK with no
        // data.
        if (offset > fileData.size) return STATUS_WRONG_P1P2

        // A missing or zero Le byte becomes 256. With a 20-byte file, offset 15 and Le 10, end is
        // 20 and the reply is 5 data bytes plus STATUS_OK.
        val end = minOf(offset + requestedLength, fileData.size)
        val chunk = fileData.copyOfRange(offset, end)

        val response = ByteArray(chunk.size + 2)
        chunk.copyInto(response)
        STATUS_OK.copyInto(response, chunk.size)

        return response
    }

    private fun buildNdefFileData(): ByteArray {
        val url = NfcCardState.currentUrl()
        // An empty URL gives a file whose NLEN is zero, so a reader sees an empty message.
        if (url.isEmpty()) {
            // Return NLEN=0x0000 (empty NDEF message)
            return byteArrayOf(0x00, 0x00)
        }

        val ndefRecord = buildNdefRecord(url)

        // NDEF file format: 2-byte NLEN prefix + NDEF message
        val result = ByteArray(2 + ndefRecord.size)
        // NLEN is the record length as two big-endian bytes; a 16-byte record gives 0x00 0x10.
        result[0] = (ndefRecord.size shr 8).toByte()
        result[1] = (ndefRecord.size and 0xFF).toByte()
        ndefRecord.copyInto(result, 2)

        return result
    }

    /**
     * Reads Lc from byte 4 and returns the Lc bytes after it. A short or truncated APDU yields an
     * empty array, which matches no ID.
     */
    private fun extractCommandData(apdu: ByteArray): ByteArray {
        if (apdu.size < 5) return ByteArray(0)

        val lc = apdu[4].toInt() and 0xFF
        if (apdu.size < 5 + lc) return ByteArray(0)

        return apdu.copyOfRange(5, 5 + lc)
    }

    /**
     * A new reader session must SELECT again before it can read.
     */
    override fun onDeactivated(reason: Int) {
        selectedFileId = 0
        ndefFileData = null
    }
}
