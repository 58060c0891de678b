/*
 * Treats the design's Start request as a toggle. If there is no job or the last one has finished,
 * it launches runTests and stores the job. Otherwise it cancels the running job, clears testJob so
 * the next Start begins a new run, resets the UI to idle with a cancelled status and clears the
 * service's latency counting snapshot.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.NodeTestDesign
import com.github.kr328.clash.util.withClash

import io.flyer.client.R

import kotlinx.coroutines.launch

private fun NodeTestActivity.handleRequest(req: NodeTestDesign.Request, design: NodeTestDesign) {
    when (req) {
        NodeTestDesign.Request.Start -> {
            val cur = testJob
            if (cur == null || !cur.isActive) {
                testJob = launch { runTests(design) }
            } else {
                cur.cancel()
                testJob = null
                launch {
                    design.setTestRunning(false, getString(R.string.node_test_idle))
                    design.setStatus(R.string.node_test_cancelled)
                    withClash { clearLatencyCountingSnapshot() }
                }
            }
        }
    }
}
