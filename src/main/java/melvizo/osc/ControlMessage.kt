/*
 * Carries a Where origin and a Result, plus optional supplement text.
 */
package melvizo.osc

data class ControlMessage(val from: Where, val result: Result, val supplement: String? = null)
