/*
 * Flags a clickable Compose element that sits inside a clickable parent when the other clickable
 * children of that parent are hidden from accessibility. collectProps looks at the view's merged
 * and unmerged parents, counts siblings and clickable siblings, and stores counts and flags in
 * AxeProps under ComposeProps keys and plain string keys. isApplicable requires a clickable
 * element with clickable siblings under a clickable parent, and runRule picks FAIL or PASS from
 * the sibling flag. Without a parent only isParentNull is written, so isApplicable returns false
 * before it reads any other key.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeNestedActiveControl : AxeDevToolsComposeRule(
    "WCAG 2.0",
    AxeImpact.CRITICAL.value,
    "Active Controls should not be nested together -- they need to be individually focusable by TalkBack.",
    true
) {
    /**
     * Returns true for an empty list, since the loop then finds no sibling that breaks the check.
     */
    @ExperimentalComposeUiApi
    private fun areAllClickableSiblingsNotImportantForAccessibility(unMergedClickableSiblings: List<SemanticsNode>): Boolean{
        for(siblings in unMergedClickableSiblings){
            // any sibling that is neither InvisibleToUser nor has an invisible text child fails the check
            if(!siblings.config.contains(SemanticsProperties.InvisibleToUser)
                && !containsChildWithTextAndInvisibleToUser(siblings)){
                return false
            }
        }
        return true;
    }

    /**
     * Looks one level below the node and is true when any direct child is both InvisibleToUser and
     * Text.
     */
    private fun containsChildWithTextAndInvisibleToUser(unmergedSemanticsNode: SemanticsNode): Boolean {
        if(unmergedSemanticsNode.children.isEmpty()){
            return false
        }
        for(child in unmergedSemanticsNode.children){
            if(childContainsTextAndInvisibleToUser(child)){
                return true
            }
        }
        return false
    }
    @ExperimentalComposeUiApi
    private fun childContainsTextAndInvisibleToUser(unmergedChild: SemanticsNode):
            Boolean{
        if (unmergedChild.config.contains(SemanticsProperties.InvisibleToUser)
            && unmergedChild.config.contains(SemanticsProperties.Text)){
            return true;
        }
        return false;
    }
    private fun getClickableSiblings(parentMergedSemanticsNode: SemanticsNode, id: String):List<SemanticsNode>{
        val clickableSiblings = mutableListOf<SemanticsNode>()
        for(node in parentMergedSemanticsNode.children){
            // The view is matched by comparing each node id, as text, with viewIdResourceName; a
            // child whose id string equals it is treated as the view itself and skipped.
            if(node.id.toString() != id && (node.config.contains(SemanticsActions.OnClick))){
                clickableSiblings.add(node)
            }
        }
        return clickableSiblings
    }
    /**
     * Filters children the same way as getClickableSiblings, but collectProps passes it the
     * unmerged parent, so the returned nodes carry unmerged configs for the visibility checks.
     */
    private fun getUnMergedClickableSiblings(parentMergedSemanticsNode: SemanticsNode, id: String):List<SemanticsNode>{
        val unmergedClickableSiblings = mutableListOf<SemanticsNode>()
        for(node in parentMergedSemanticsNode.children){
            if(node.id.toString() != id && (node.config.contains(SemanticsActions.OnClick))){
                unmergedClickableSiblings.add(node)
            }
        }
        return unmergedClickableSiblings
    }
    private fun isParentClickable(parentMergedSemanticsNode: SemanticsNode):Boolean{
        return parentMergedSemanticsNode.config.contains(SemanticsActions.OnClick)
    }
    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps){
        super.collectProps(axeDevToolsComposeView,axeProps)
        val parentMergedSemanticsNode = axeDevToolsComposeView.parent
        val parentUnMergedSemanticsNode = axeDevToolsComposeView.unMergedNodeParent
        if(parentMergedSemanticsNode == null) {
            axeProps.put("isParentNull", true)
            return
        }
        val mergedSemanticsNodeParent = parentMergedSemanticsNode as SemanticsNode
        val unmergedSemanticsNodeParent = parentUnMergedSemanticsNode as SemanticsNode
        // Example: a parent with three children gives 2, and a parent whose only child is this
        // view gives 0, which isApplicable treats as not applicable.
        val totalNumberOfSiblings = mergedSemanticsNodeParent.children.size - 1; // we want to know how many siblings other than itself
        val clickableSiblings = getClickableSiblings(mergedSemanticsNodeParent, axeDevToolsComposeView.viewIdResourceName)
        val unmergedClickableSiblings = getUnMergedClickableSiblings(
            unmergedSemanticsNodeParent,
            axeDevToolsComposeView.viewIdResourceName
        )
        axeProps[ComposeProps.IS_CLICKABLE] = axeDevToolsComposeView.isClickable
        axeProps.put("isImportantForAccessibility", axeDevToolsComposeView.isImportantForAccessibility)
        axeProps[ComposeProps.CONTAINS_CHILD_INVISIBLE_TO_USER] =
            containsChildWithTextAndInvisibleToUser(axeDevToolsComposeView.unmergedSemanticsNode)
        axeProps.put("isParentClickable", isParentClickable(mergedSemanticsNodeParent))
        axeProps.put("totalNumberOfSiblings", totalNumberOfSiblings)
        axeProps.put("numberOfClickableSiblings", clickableSiblings.size)
        // only want to get AreAllClickableSiblingsNotImportantForAccessibility when
        // there are sibling active controls
        if(!clickableSiblings.isEmpty()){
            axeProps.put("areAllClickableSiblingsNotImportantForAccessibility",
                areAllClickableSiblingsNotImportantForAccessibility(unmergedClickableSiblings))
        }
    }
    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null || axeProps.containsKey("isParentNull")) return false
        val isImportantForAccessibility = axeProps["isImportantForAccessibility"] as Boolean
        val containsChildInvisibleToUser = axeProps[ComposeProps.CONTAINS_CHILD_INVISIBLE_TO_USER] as Boolean
        // An element that is important for accessibility and has no hidden text child could be
        // hidden itself; the return below excludes such elements.
        val currViewCouldBeMarkedAsInvisible = isImportantForAccessibility &&
                !containsChildInvisibleToUser
        val isClickable = axeProps[ComposeProps.IS_CLICKABLE] as Boolean
        val numClickableSiblings = axeProps["numberOfClickableSiblings"] as Int
        val numAllSiblings = axeProps["totalNumberOfSiblings"] as Int
        val isParentClickable = axeProps["isParentClickable"] as Boolean
        // Example: a clickable, hidden element under a clickable card with two other children, one
        // of them clickable, is applicable; if the card is not clickable, it is not.
        return !currViewCouldBeMarkedAsInvisible && isClickable &&
                (numAllSiblings > 0 && numClickableSiblings > 0) &&
                isParentClickable
    }

    override fun runRule(axeProps: AxeProps?): String {
        val superString = super.runRule(axeProps)

        if (superString.length > 0) return superString

        // isApplicable needs at least one clickable sibling, which is the same case in which
        // collectProps stored this key.
        val isAllClickableSiblingsInvisible =
            axeProps?.get("areAllClickableSiblingsNotImportantForAccessibility") as Boolean

        val isClickable = axeProps!![ComposeProps.IS_CLICKABLE] as Boolean


        // FAIL when this element is clickable and every other clickable sibling is InvisibleToUser
        // or has a hidden text child; one sibling with neither gives PASS.
        return if (isAllClickableSiblingsInvisible && isClickable) {
            "FAIL"
        } else {
            "PASS"
        }
    }
}
