/*
 * Chooses the quickest DNS-over-HTTPS server from a fixed list by probing all of them at once and
 * keeping the smallest round-trip time. pickFastest takes the probe as a parameter, and probeHttp
 * is the probe it is meant to receive. probeHttp builds a wire-format A query for a fixed domain,
 * sends it as a base64url GET parameter, and times the exchange. The reply counts only if
 * parseAnswers finds at least one A record that isPublicIp accepts. parseAnswers relies on
 * skipName to step over names, whether or not they are compressed.
 */
package com.github.kr328.clash.util

import java.io.ByteArrayOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object DnsCandidates {

    /**
     * doh is the endpoint URL handed to the probe, and label is carried along unchanged.
     */
    data class Option(val label: String, val doh: String)

    /**
     * minByOrNull keeps the first minimum, so on equal times the entry listed earlier wins.
     */
    val ALL = listOf(
        Option("223.5.5.5",      "https://223.5.5.5/dns-query"),
        Option("223.6.6.6",      "https://223.6.6.6/dns-query"),
        Option("1.1.1.1",        "https://1.1.1.1/dns-query"),
        Option("1.0.0.1",        "https://1.0.0.1/dns-query"),
        Option("8.8.8.8",        "https://8.8.8.8/dns-query"),
        Option("8.8.4.4",        "https://8.8.4.4/dns-query"),
        Option("9.9.9.9",        "https://9.9.9.9/dns-query"),
        Option("149.112.112.112", "https://149.112.112.112/dns-query"),
    )

    /**
     * A null from the probe drops that option, so a result of null means every probe failed. If a
     * probe throws, coroutineScope cancels the other probes and rethrows. Example: times of 120,
     * null and 80 select the option that took 80.
     */
    suspend fun pickFastest(probe: suspend (String) -> Long?): Option? = coroutineScope {
        ALL.map { opt ->
            async { opt to probe(opt.doh) }
        }.awaitAll()
            .mapNotNull { (opt, ms) -> ms?.let { opt to it } }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * Fires a real DNS wire-format query over HTTPS GET (application/dns-message)
     * and measures end-to-end round-trip time. Returns null if the server fails,
     * times out, returns an empty answer set, or only returns private/RFC1918
     * addresses.
     */
    suspend fun probeHttp(doh: String): Long? = withContext(Dispatchers.IO) {
        val domain = "www.apple.com"
        val qtype  = 1   // A record
        val build = {
            // DNS query wire format
            val buf = ByteArrayOutputStream()
            val id = (Math.random() * 0xFFFF).toInt()
            buf.write(id ushr 8); buf.write(id and 0xFF)   // ID
            buf.write(0x01); buf.write(0x00)               // RD=1
            buf.write(0x00); buf.write(0x01)               // QDCOUNT=1
            buf.write(0x00); buf.write(0x00)               // ANCOUNT
            buf.write(0x00); buf.write(0x00)               // NSCOUNT
            buf.write(0x00); buf.write(0x00)               // ARCOUNT
            domain.split(".").forEach { label ->
                val b = label.toByteArray(Charsets.US_ASCII)
                // Each label is written as one length byte followed by its ASCII bytes, so "www"
                // becomes 3 followed by three bytes.
                buf.write(b.size); buf.write(b)
            }
            buf.write(0x00)                                 // end labels
            buf.write(qtype ushr 8); buf.write(qtype and 0xFF)
            buf.write(0x00); buf.write(0x01)               // QCLASS = IN
            buf.toByteArray()
        }
        // URL-safe base64 with no padding and no line breaks, so the query can go straight into
        // the dns parameter.
        val b64 = android.util.Base64.encodeToString(
            build(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING
        )
        // The clock starts before the connection opens, so the measured time covers connecting,
        // TLS, the request and the read.
        val start = System.currentTimeMillis()
        try {
            val conn = (URL("$doh?dns=$b64").openConnection() as HttpsURLConnection).apply {
                requestMethod = "GET"
                // Connect and read are each limited to 4000 ms. A timeout throws and ends up in
                // the catch below as null.
                connectTimeout = 4000
                readTimeout = 4000
                setRequestProperty("Accept", "application/dns-message")
            }
            try {
                // A non-200 status gives null, and the finally block still disconnects.
                if (conn.responseCode != HttpsURLConnection.HTTP_OK) return@withContext null
                val input  = conn.inputStream
                // available() is only an estimate, so the buffer starts at 8192 bytes or more.
                val output = ByteArrayOutputStream(maxOf(8192, input.available()))
                input.copyTo(output)
                val msg = output.toByteArray()
                // Parse answers and validate they contain at least one public A record
                val answers = parseAnswers(msg)
                // takeIf turns a false result into null. The elapsed time is read after parsing,
                // so it also includes the parse.
                answers.any { isPublicIp(it) }.takeIf { it }?.let { System.currentTimeMillis() - start }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Any exception here, including a failed cast or an I/O error, becomes null, so
            // pickFastest simply skips that server.
            null
        }
    }

    // Walk wire-format response and return all A-record RDATA values as strings.
    private fun parseAnswers(msg: ByteArray): List<String> {
        // The DNS header is 12 bytes, and anything shorter gives no answers.
        if (msg.size < 12) return emptyList()
        // Reads a big-endian 16-bit value. Masking with 0xFF stops negative bytes from
        // sign-extending.
        fun u16(off: Int) = ((msg[off].toInt() and 0xFF) shl 8) or (msg[off + 1].toInt() and 0xFF)
        var pos = 12
        val qCount = u16(4)
        val aCount = u16(6)
        // Each question is a name followed by a 2-byte type and a 2-byte class, which is why 4 is
        // added after skipName.
        repeat(qCount) { pos = skipName(msg, pos) + 4 }
        val results = mutableListOf<String>()
        repeat(aCount) {
            // The fixed part of each record after its name is type, class, TTL and RDLENGTH, 10
            // bytes in all. A reply cut short returns whatever has been collected so far.
            if (pos + 10 > msg.size) return results
            pos = skipName(msg, pos)
            if (pos + 10 > msg.size) return results
            val type = u16(pos)
            val rdLen = u16(pos + 8)
            pos += 10
            // Only type 1 records with 4 data bytes are kept. Other records, such as a CNAME ahead
            // of the A record, are passed over by the rdLen step below.
            if (type == 1 && rdLen == 4 && pos + 4 <= msg.size) {
                val a = msg[pos].toInt() and 0xFF
                val b = msg[pos + 1].toInt() and 0xFF
                val c = msg[pos + 2].toInt() and 0xFF
                val d = msg[pos + 3].toInt() and 0xFF
                results.add("$a.$b.$c.$d")
            }
            pos += rdLen
        }
        return results
    }

    // Skips a (possibly compressed) domain name and returns the offset after it.
    private fun skipName(msg: ByteArray, start: Int): Int {
        var p = start
        while (p < msg.size) {
            val len = msg[p].toInt() and 0xFF
            // A zero length byte ends the name, and the next field starts just after it.
            if (len == 0) return p + 1
            // Top two bits set marks a 2-byte pointer, which ends the name at this point.
            if (len and 0xC0 == 0xC0) return p + 2
            // An ordinary label is skipped together with its length byte, so "www" moves p forward
            // by 4.
            p += 1 + len
        }
        // Running off the end returns an offset at or past the size, and the callers' bounds
        // checks then stop the walk.
        return p
    }

    // Rejects private, loopback, link-local, shared and multicast/reserved IPv4 ranges.
    private fun isPublicIp(ip: String): Boolean {
        // Parts that are not numbers are dropped, so the size check rejects them.
        val p = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (p.size != 4) return false
        return when {
            p[0] == 0          -> false  // 0.0.0.0/8
            p[0] == 127        -> false  // loopback
            p[0] == 10         -> false  // 10.0.0.0/8
            p[0] == 172 && p[1] in 16..31  -> false  // 172.16.0.0/12
            p[0] == 192 && p[1] == 168     -> false  // 192.168.0.0/16
            p[0] == 169 && p[1] == 254     -> false  // 169.254.0.0/16 link-local
            p[0] == 100 && p[1] in 64..127 -> false  // 100.64.0.0/10 shared/CGNAT
            p[0] >= 224        -> false  // multicast/reserved 224.0.0.0+
            else               -> true
        }
    }
}
