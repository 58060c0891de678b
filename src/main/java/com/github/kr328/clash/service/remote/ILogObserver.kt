/*
 * A callback for engine log lines, one LogMessage per call.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.model.LogMessage

interface ILogObserver {
    fun newItem(message: LogMessage)
}
