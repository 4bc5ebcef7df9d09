// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.accessibilitynodeutils

enum class AndroidElementRole {
    NONE, TEXT_ENTRY_KEY, TALKBACK_EDIT_TEXT_OVERLAY, IMAGE_BUTTON, IMAGE, TOAST, SWITCH, TOGGLE_BUTTON,
    RADIO_BUTTON, CHECK_BOX, BUTTON, CHECKED_TEXT_VIEW, EDIT_TEXT, SEEK_CONTROL, PROGRESS_BAR, KEYBOARD_KEY,
    WEB_VIEW, ACTION_BAR_TAB, TAB_BAR, HORIZONTAL_SCROLL_VIEW, SCROLL_VIEW, PAGER, NUMBER_PICKER,
    DROP_DOWN_LIST, DRAWER_LAYOUT, SLIDING_DRAWER, DATE_PICKER, TIME_PICKER, GRID, LIST, VIEW_GROUP,
    DATE_PICKER_DIALOG, TIME_PICKER_DIALOG, ALERT_DIALOG, AXE_TEXT_ONLY_ELEMENT, BUTTON_WRAPPER
}

enum class AxeAction {
    ACCESSIBILITY_FOCUSABLE, CLICK, LONG_CLICK, SCROLL_FORWARD, SCROLL_BACKWARD, SCROLL_RIGHT, SCROLL_LEFT,
    SCROLL_UP, SCROLL_DOWN, SET_PROGRESS, ACTION_FOCUS, CUSTOM_ACTION
}

/** Role descriptions that Compose semantics give to nodes. */
object ComposeSemanticsRole {
    const val button = "Button"
    const val checkbox = "Checkbox"
    const val switch = "Switch"
    const val radioButton = "RadioButton"
    const val tab = "Tab"
    const val image = "Image"
    const val dropdownList = "DropdownList"
    const val editText = "EditText"
    const val textView = "androidx.compose.ui.text.TextLayoutResult"
}
