package com.github.kr328.clash.design

// action 0 runs the "add app" callback, any other value the "add custom" callback
class RulesRunAction(private val design: RulesDesign, private val action: Int) : () -> Unit {

	override fun invoke() {
		// Any non-zero action, including the 1 passed for custom, runs add custom.
		when(action) {
			0 -> design.onAddApp.invoke()
			else -> design.onAddCustom.invoke()
		}
	}

}
