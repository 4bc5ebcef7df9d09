/*
 * Maps an accessibility node to an AndroidElementRole in two passes. The first pass checks node
 * flags and the node's runtime class, loaded through ClassLookup, against a fixed order of widget
 * types, range info, actions and collection info. The first matching branch wins, so subclasses
 * must be tested before their parents. Only when that pass yields NONE does a second pass look at
 * the Compose role description, then the class name, clickability, and TextView or Slider
 * ancestry. A last step turns a ViewGroup with the Compose tab role into a tab bar.
 */
package com.deque.mobile.devtools.internal

import android.app.ActionBar.Tab
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.inputmethodservice.Keyboard.Key
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.SlidingDrawer
import android.widget.Spinner
import android.widget.Switch
import android.widget.TabWidget
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.deque.axe.android.accessibilitynodeutils.AndroidElementRole
import com.deque.axe.android.accessibilitynodeutils.ComposeSemanticsRole
import com.google.android.material.slider.Slider

internal object ElementRoleResolver {
    /**
     * A null node, or a node without a class name, yields NONE from both passes.
     */
    fun resolveRole(compat: AccessibilityNodeInfoCompat?): AndroidElementRole {
        val className = compat?.className
        var role = if (compat == null || className == null) AndroidElementRole.NONE
        else {
            val c = ClassLookup.findClass(className)
            when {
                // Text entry keys take this role before any class check, whatever widget backs
                // them.
                compat.isTextEntryKey -> AndroidElementRole.TEXT_ENTRY_KEY
                // This is matched by a substring of the class name, so it works even when the
                // class cannot be loaded in this process.
                className.contains("TalkbackEditTextOverlay") -> AndroidElementRole.TALKBACK_EDIT_TEXT_OVERLAY
                // A class that cannot be loaded ends the first pass with NONE and skips the range,
                // action and collection checks below, so the second pass decides the role.
                c == null -> AndroidElementRole.NONE
                ClassLookup.isAssignable(c, ImageView::class.java) -> if (compat.isClickable) AndroidElementRole.IMAGE_BUTTON else AndroidElementRole.IMAGE
                // Toast is looked up by name; if it cannot be found, this branch is simply false.
                ClassLookup.findClass("android.widget.Toast")?.let { ClassLookup.isAssignable(c, it) } == true -> AndroidElementRole.TOAST
                // Switch, ToggleButton and RadioButton are CompoundButton subclasses, and
                // CompoundButton is a Button, so they are tested in this order ahead of their
                // broader parents.
                ClassLookup.isAssignable(c, Switch::class.java) -> AndroidElementRole.SWITCH
                ClassLookup.isAssignable(c, ToggleButton::class.java) -> AndroidElementRole.TOGGLE_BUTTON
                ClassLookup.isAssignable(c, RadioButton::class.java) -> AndroidElementRole.RADIO_BUTTON
                ClassLookup.isAssignable(c, CompoundButton::class.java) -> AndroidElementRole.CHECK_BOX
                ClassLookup.isAssignable(c, Button::class.java) -> AndroidElementRole.BUTTON
                ClassLookup.isAssignable(c, CheckedTextView::class.java) -> AndroidElementRole.CHECKED_TEXT_VIEW
                // An enabled but non-editable EditText gets NONE here and then goes through the
                // second pass, where, for example, a clickable one can become BUTTON_WRAPPER and
                // otherwise it counts as text through TextView.
                ClassLookup.isAssignable(c, EditText::class.java) -> if (compat.isEnabled && !compat.isEditable) AndroidElementRole.NONE else AndroidElementRole.EDIT_TEXT
                ClassLookup.isAssignable(c, SeekBar::class.java) -> AndroidElementRole.SEEK_CONTROL
                // A node whose range is non-empty and contains current is a seek control, whatever
                // its class, when it can also be set. For example, min 0, max 100, current 40 with
                // the set-progress action qualifies; without it, it is a progress bar below.
                compat.rangeInfo?.let {
                    it.max - it.min > 0 && it.current >= it.min && it.current <= it.max && NodeActions.hasAction(compat, android.R.id.accessibilityActionSetProgress)
                } == true -> AndroidElementRole.SEEK_CONTROL
                // Any node that offers the set-progress action is a seek control here, even when
                // its range is missing or not valid.
                NodeActions.hasAction(compat, android.R.id.accessibilityActionSetProgress) -> AndroidElementRole.SEEK_CONTROL
                ClassLookup.isAssignable(c, ProgressBar::class.java) -> AndroidElementRole.PROGRESS_BAR
                // A valid range without the set-progress action, for example min 0, max 100,
                // current 100, marks a progress bar even when the class is not a ProgressBar.
                compat.rangeInfo?.let {
                    val (max, min, current) = Triple(it.max, it.min, it.current)
                    max - min > 0 && current >= min && current <= max && !NodeActions.hasAction(compat, android.R.id.accessibilityActionSetProgress)
                } == true -> AndroidElementRole.PROGRESS_BAR
                ClassLookup.isAssignable(c, Key::class.java) -> AndroidElementRole.KEYBOARD_KEY
                ClassLookup.isAssignable(c, WebView::class.java) -> AndroidElementRole.WEB_VIEW
                ClassLookup.isAssignable(c, Tab::class.java) -> AndroidElementRole.ACTION_BAR_TAB
                ClassLookup.isAssignable(c, TabWidget::class.java) -> AndroidElementRole.TAB_BAR
                // A HorizontalScrollView that reports collection info is not a ScrollView
                // subclass, so it falls through to the paging and collection checks below. For
                // example, a one-row collection can end up as LIST.
                ClassLookup.isAssignable(c, HorizontalScrollView::class.java) && compat.collectionInfo == null -> AndroidElementRole.HORIZONTAL_SCROLL_VIEW
                ClassLookup.isAssignable(c, ScrollView::class.java) -> AndroidElementRole.SCROLL_VIEW
                ClassLookup.isAssignable(c, ViewPager::class.java) -> AndroidElementRole.PAGER
                ClassLookup.isAssignable(c, NumberPicker::class.java) -> AndroidElementRole.NUMBER_PICKER
                ClassLookup.isAssignable(c, Spinner::class.java) -> AndroidElementRole.DROP_DOWN_LIST
                ClassLookup.isAssignable(c, DrawerLayout::class.java) -> AndroidElementRole.DRAWER_LAYOUT
                // This second DrawerLayout check loads a class by name; if that class is absent,
                // the branch is false.
                ClassLookup.findClass("androidx.core.widget.DrawerLayout")?.let { ClassLookup.isAssignable(c, it) } == true -> AndroidElementRole.DRAWER_LAYOUT
                ClassLookup.isAssignable(c, SlidingDrawer::class.java) -> AndroidElementRole.SLIDING_DRAWER
                ClassLookup.isAssignable(c, DatePicker::class.java) -> AndroidElementRole.DATE_PICKER
                ClassLookup.isAssignable(c, TimePicker::class.java) -> AndroidElementRole.TIME_PICKER
                ClassLookup.isAssignable(c, GridView::class.java) -> AndroidElementRole.GRID
                ClassLookup.isAssignable(c, AbsListView::class.java) -> AndroidElementRole.LIST
                // Any one of the four paging actions marks a pager, but only for nodes whose class
                // matched nothing above.
                NodeActions.hasAction(compat, AccessibilityActionCompat.ACTION_PAGE_UP.id) ||
                        NodeActions.hasAction(compat, AccessibilityActionCompat.ACTION_PAGE_DOWN.id) ||
                        NodeActions.hasAction(compat, AccessibilityActionCompat.ACTION_PAGE_LEFT.id) ||
                        NodeActions.hasAction(compat, AccessibilityActionCompat.ACTION_PAGE_RIGHT.id) -> AndroidElementRole.PAGER
                // Both counts must exceed one for a grid: 3 rows by 2 columns is GRID, while 3
                // rows by 1 column is LIST.
                compat.collectionInfo != null -> if (compat.collectionInfo!!.rowCount > 1 && compat.collectionInfo!!.columnCount > 1) AndroidElementRole.GRID else AndroidElementRole.LIST
                ClassLookup.isAssignable(c, ViewGroup::class.java) -> AndroidElementRole.VIEW_GROUP
                // Dialog classes are not ViewGroup subclasses, so testing them after the ViewGroup
                // check does not hide them.
                ClassLookup.isAssignable(c, DatePickerDialog::class.java) -> AndroidElementRole.DATE_PICKER_DIALOG
                ClassLookup.isAssignable(c, TimePickerDialog::class.java) -> AndroidElementRole.TIME_PICKER_DIALOG
                ClassLookup.isAssignable(c, AlertDialog::class.java) -> AndroidElementRole.ALERT_DIALOG
                ClassLookup.isAssignable(c, androidx.appcompat.app.AlertDialog::class.java) -> AndroidElementRole.ALERT_DIALOG
                else -> AndroidElementRole.NONE
            }
        }

        if (role == AndroidElementRole.NONE) {
            val className = compat?.className
            role = if (compat == null || className == null) AndroidElementRole.NONE
            else {
                // If the class cannot be loaded, c is null and isAssignable returns false, so only
                // the role description, the class name and clickability can decide.
                val c = ClassLookup.findClass(className)
                when (compat.roleDescription) {
                    ComposeSemanticsRole.button -> AndroidElementRole.BUTTON
                    ComposeSemanticsRole.checkbox -> AndroidElementRole.CHECK_BOX
                    ComposeSemanticsRole.switch -> AndroidElementRole.SWITCH
                    ComposeSemanticsRole.radioButton -> AndroidElementRole.RADIO_BUTTON
                    ComposeSemanticsRole.tab -> AndroidElementRole.TAB_BAR
                    ComposeSemanticsRole.image -> if (compat.isClickable) AndroidElementRole.IMAGE_BUTTON else AndroidElementRole.IMAGE
                    ComposeSemanticsRole.dropdownList -> AndroidElementRole.DROP_DOWN_LIST
                    ComposeSemanticsRole.editText -> AndroidElementRole.EDIT_TEXT
                    else -> when {
                        // The exact text-view class name is tested before clickability, so a
                        // clickable node with that name still counts as text-only.
                        className == ComposeSemanticsRole.textView -> AndroidElementRole.AXE_TEXT_ONLY_ELEMENT
                        compat.isClickable -> AndroidElementRole.BUTTON_WRAPPER
                        ClassLookup.isAssignable(c, TextView::class.java) -> AndroidElementRole.AXE_TEXT_ONLY_ELEMENT
                        // A node that matches none of these gets null, which the elvis operator
                        // below turns back into NONE.
                        ClassLookup.isAssignable(c, Slider::class.java) -> AndroidElementRole.SEEK_CONTROL
                        else -> null
                    }
                }
            } ?: AndroidElementRole.NONE
        }

        // A ViewGroup carrying the Compose Tab role description is reported as a tab bar.
        val isComposeTabRow = role == AndroidElementRole.VIEW_GROUP && compat?.roleDescription == ComposeSemanticsRole.tab
        if (isComposeTabRow) role = AndroidElementRole.TAB_BAR

        return role
    }
}

/**
 * Lets callers write node.resolveRole() with the same two-pass logic.
 */
internal fun AccessibilityNodeInfoCompat.resolveRole(): AndroidElementRole = ElementRoleResolver.resolveRole(this)
