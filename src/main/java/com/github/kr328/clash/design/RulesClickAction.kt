package com.github.kr328.clash.design

import com.github.kr328.clash.design.preference.ClickablePreference

// classId 0 wires the "add custom" entry, any other value the "add app" entry
class RulesClickAction(private val design: RulesDesign, private val classId: Int) : (ClickablePreference) -> Unit {

	override fun invoke(p1: ClickablePreference) {
		var it = p1
		when(classId) {
			0 -> {
					// Ids are swapped because RulesRunAction maps 1 to add custom and 0 to add
					// app.
					it.clicked(RulesRunAction(design, 1))
				}
			else -> {
					it.clicked(RulesRunAction(design, 0))
				}
		}
	}

}
