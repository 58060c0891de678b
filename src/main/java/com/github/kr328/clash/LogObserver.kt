/*
 * Receives log messages from the Clash service and acts on them only while Clash is running. A TCP
 * or UDP dial error launches dialFailureNotifier on the activity and stops there. Otherwise, when
 * SmartAccel is enabled, a proxied connection line is parsed for its host and port. A domain on
 * port 443 that no learned entry covers is added once to the shared SmartAccel.queued set and
 * offered to SmartAccel.candidates.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.remote.ILogObserver
import com.github.kr328.clash.util.SmartAccel
import kotlinx.coroutines.launch

class LogObserver(
    private val mainActivity: MainActivity,
    private val design: MainDesign
) : ILogObserver {
    override fun newItem(message: LogMessage) {
        // 只在 clash 运行时处理日志。
        if (!Remote.broadcasts.clashRunning) return
        // 拨号失败检测 + SmartAccel 学习。
        message.message.let { msg ->
            // Dial failure detection
            val msgLower = msg.lowercase()
            // The check runs on lowercased text, so a line needs "error:" plus a tcp or udp dial
            // marker, and must contain neither "dial reject" nor "dial pass".
            val isDialFailure = (msgLower.contains("error:") &&
                (msgLower.contains("[tcp] dial") || msgLower.contains("[udp] dial")) &&
                !msgLower.contains("dial reject") &&
                !msgLower.contains("dial pass"))
            if (isDialFailure) {
                mainActivity.launch { dialFailureNotifier(mainActivity, design) }
                return
            }
            // SmartAccel learning: extract target host:port from connection log
            // Match format: "--> host:port using <proxy>"
            if (!mainActivity.uiStore.smartAccelEnabled) return
            val arrowIdx = msg.indexOf(" --> ")
            if (arrowIdx < 0) return
            val usingIdx = msg.indexOf(" using ", arrowIdx)
            if (usingIdx < 0) return
            // 7 is the length of " using ", so for "... using Proxy-A" proxyAfter is "Proxy-A".
            val proxyAfter = msg.substring(usingIdx + 7).trim()
            if (proxyAfter.equals("DIRECT", ignoreCase = true) || proxyAfter.equals("REJECT", ignoreCase = true)) return
            val matchIdx = msg.indexOf(" match ", arrowIdx)
            // The target stops at " match " only if it appears before " using ", so "a -->
            // x.com:443 match R using P" gives "x.com:443".
            val targetEnd = if (matchIdx in 0..usingIdx) matchIdx else usingIdx
            val target = msg.substring(arrowIdx + 5, targetEnd).trim()
            // Splitting at the last colon keeps the port even when the host itself has colons; a
            // missing colon or an empty host stops here.
            val colonIdx = target.lastIndexOf(':')
            if (colonIdx <= 0) return
            val host = target.substring(0, colonIdx)
            val port = target.substring(colonIdx + 1)
            if (port != "443") return
            val isDomain = host.isNotEmpty() && !host.contains(':') && run {
                val parts = host.split(".")
                val isPureIp = parts.size == 4 && parts.all { p -> p.toIntOrNull()?.let { it in 0..255 } == true }
                !isPureIp && host.contains(".")
            }
            if (!isDomain) return
            // Already in learned store? Don't re-enqueue.
            val learned = SmartAccel.learned(mainActivity)
            // A learned "example.com" covers "cdn.example.com" but not "badexample.com".
            val domainMatch = learned.any { ld -> host == ld || host.endsWith(".$ld") }
            if (domainMatch) return
            // The set holds at most 200 hosts, and add returns false for duplicates, so each host
            // is offered to candidates only once.
            if (SmartAccel.queued.size < 200 &&
                SmartAccel.queued.add(host)) {
                SmartAccel.candidates.offer(host)
            }
        }
    }
}
