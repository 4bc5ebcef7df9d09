/*
 * Checks that clickable Compose buttons expose a name through text or a content description.
 * collectProps reads the role, state flags, text, description and clickability from the view's
 * merged semantics. It then scans child nodes to flag compound views, image children and hidden
 * text children. isApplicable keeps only clickable Button-role nodes with none of the compound,
 * toggleable, selectable, editable or image flags. runRule then fails a node whose text and
 * description are both null or empty, reading only the map collectProps filled.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeTextButtonName : AxeDevToolsComposeRule(
  "WCAG 2.1",
  AxeImpact.CRITICAL.value,
  "Buttons should have an associated Name",
  false,
) {

  private fun checkForCompoundViews(
    axeDevToolsComposeView: AxeDevToolsComposeView,
    axeProps: AxeProps,
  ) {
    // Any child of the merged node that carries Text semantics marks the button as compound.
    // isCompoundView tests only whether the key is present, not its value, so this key is only
    // ever set to true.
    for (unmergedChild in axeDevToolsComposeView.mergedSemanticsNode.children) {
      if (unmergedChild.config.contains(SemanticsProperties.Text)) {
        axeProps[ComposeProps.IS_COMPOUND_VIEW.name] = true
      }
    }
  }

  @ExperimentalComposeUiApi
  private fun checkForImageInChildrenAndInvisibleChildren(
    axeDevToolsComposeView: AxeDevToolsComposeView,
    axeProps: AxeProps,
  ) {
    // Scans the unmerged node's direct children. Each flag is set as soon as any child matches and
    // is never reset to false.
    for (unmergedChild in axeDevToolsComposeView.unmergedSemanticsNode.children) {
      if (childContainsTextAndInvisibleToUser(unmergedChild)) {
        axeProps[ComposeProps.CONTAINS_CHILD_INVISIBLE_TO_USER] = true
      }
      if (childContainsImage(unmergedChild)) {
        axeProps[ComposeProps.CONTAINS_IMAGE] = true
      }
    }
  }

  private fun childContainsImage(unmergedChild: SemanticsNode): Boolean {
    // The contains check runs first because toString of a null role would give "null". Roles are
    // compared by their string form.
    return unmergedChild.config.contains(SemanticsProperties.Role) &&
      unmergedChild.config.getOrNull(SemanticsProperties.Role).toString() ==
      Role.Image.toString()
  }

  @ExperimentalComposeUiApi
  private fun childContainsTextAndInvisibleToUser(unmergedChild: SemanticsNode): Boolean {
    if (unmergedChild.config
        .contains(SemanticsProperties.InvisibleToUser) &&
      unmergedChild.config.contains(SemanticsProperties.Text)
    ) {
      return true
    }
    return false
  }

  private fun isRoleButton(axeProps: AxeProps): Boolean {
    // The nullable cast makes a missing role yield false instead of throwing.
    return axeProps[ComposeProps.ROLE] as String? == Role.Button.toString()
  }

  private fun isClickable(axeProps: AxeProps): Boolean {
    return axeProps[ComposeProps.IS_CLICKABLE] as Boolean? == true
  }

  private fun isCompoundView(axeProps: AxeProps): Boolean {
    return axeProps.containsKey(ComposeProps.IS_COMPOUND_VIEW.name)
  }

  private fun isToggleableSelectableOrEditText(axeProps: AxeProps): Boolean {
    return axeProps[ComposeProps.IS_SELECTABLE.name] as Boolean? == true || axeProps[ComposeProps.IS_TOGGLEABLE.name] as Boolean? == true || axeProps[ComposeProps.IS_EDIT_TEXT.name] as Boolean? == true
  }

  private fun containsImage(axeProps: AxeProps): Boolean {
    return axeProps.containsKey(ComposeProps.CONTAINS_IMAGE.name)
  }

  @ExperimentalComposeUiApi
  override fun collectProps(
    axeDevToolsComposeView: AxeDevToolsComposeView,
    axeProps: AxeProps,
  ) {
    val mergedSemanticsNode = axeDevToolsComposeView.mergedSemanticsNode
    val config = mergedSemanticsNode.config
    axeProps[ComposeProps.ROLE] = getRole(axeDevToolsComposeView)
    axeProps[ComposeProps.IS_TOGGLEABLE] =
      config.contains(SemanticsProperties.ToggleableState)
    axeProps[ComposeProps.IS_SELECTABLE] =
      config.contains(SemanticsProperties.Selected)
    axeProps[ComposeProps.IS_EDIT_TEXT] =
      config.contains(SemanticsProperties.EditableText)
    axeProps[ComposeProps.CONTENT_DESCRIPTION] =
      axeDevToolsComposeView.contentDescription
    axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
    axeProps[ComposeProps.IS_CLICKABLE] = axeDevToolsComposeView.isClickable
    val aText = axeDevToolsComposeView.text
    // Children are scanned for text only when the view has no text of its own, so a button that
    // already holds text is never marked compound.
    if (aText == null) {
      checkForCompoundViews(axeDevToolsComposeView, axeProps)
    }
    checkForImageInChildrenAndInvisibleChildren(axeDevToolsComposeView, axeProps)
  }

  override fun isApplicable(axeProps: AxeProps?): Boolean {
    // A null map or a missing role entry makes the node not applicable before any cast runs.
    return if (axeProps == null || axeProps[ComposeProps.ROLE.name] == null) {
      false
    } else {
      isRoleButton(axeProps) && isClickable(axeProps) &&
        !isCompoundView(axeProps) &&
        !isToggleableSelectableOrEditText(
          axeProps,
        ) &&
        !containsImage(axeProps)
    }
  }

  override fun runRule(axeProps: AxeProps?): String {
    // Missing entries become "", so null and empty values are handled alike. Unlike
    // ComposeIconButtonName, whitespace-only text or description counts as a name and passes.
    val text = axeProps?.get(ComposeProps.TEXT) as String? ?: ""
    val contentDesc = axeProps?.get(ComposeProps.CONTENT_DESCRIPTION) as String? ?: ""
    return if (text.isEmpty() && contentDesc.isEmpty()) {
      "FAIL"
    } else {
      "PASS"
    }
  }
}
