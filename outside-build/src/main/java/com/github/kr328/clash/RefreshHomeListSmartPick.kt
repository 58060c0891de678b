package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

/**
 * Refreshes the home list on [design] with smart pick enabled.
 */
internal suspend fun MainActivity.refreshHomeListSmartPick(design: MainDesign) {
    // Smart pick on; the picked-node refresh passes false instead.
    design.refreshHomeList(smartPick = true)
}
