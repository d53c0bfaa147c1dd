package ui.dialog

/** One choice of an [AlertPopup]: its label and what selecting it does (true when handled). */
open class MenuEntry(val label: String = "") {
    open fun onSelected(): Boolean = false
}
