package com.github.kr328.clash.design

import com.github.kr328.clash.design.preference.ClickablePreference

// action 0 wires the "add custom" entry, any other value the "add app" entry
class RulesClickAction(private val design: RulesDesign, private val action: Int) : (ClickablePreference) -> Unit {

	override fun invoke(preference: ClickablePreference) {
		when(action) {
			0 -> {
					// Actions are swapped because RulesRunAction maps 1 to add custom and 0 to add
					// app.
					preference.clicked(RulesRunAction(design, 1))
				}
			else -> {
					preference.clicked(RulesRunAction(design, 0))
				}
		}
	}

}
