/*
 * Checks whether on-screen text contrasts enough with its background by sampling colours from a
 * screenshot. setup must run first, because it stores the screenshot and device that every later
 * step needs. collectProps then writes visibility, child and text flags into the props and, for
 * visible leaf views with text, adds detected colours, a confidence label and a contrast ratio.
 * isApplicable reads those same flags again, and runRule turns the stored confidence and ratio
 * into PASS, FAIL or INCOMPLETE. Each text block listed in mlKitIdentifiedTextAndBoundsInScreen is
 * measured on its own; when that list is empty, the whole view bounds are sampled instead.
 */
package com.deque.mobile.devtools.rules

import android.annotation.SuppressLint
import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeDevice
import com.deque.axe.android.AxeRuleViewHierarchy
import com.deque.axe.android.AxeView
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.colorcontrast.ColorContrastHelper
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps

public class ColorContrast(
    standard: String?,
    impact: Int,
    summary: String?,
    experimental: Boolean
) : AxeRuleViewHierarchy(
    standard,
    impact,
    summary,
    experimental
) {

    /**
     * Default settings rate the rule as serious and mark it experimental.
     */
    constructor() : this(
        "WCAG 2.0",
        AxeImpact.SERIOUS.value,
        "Text adequately contrasts with its background.",
        true
    )

    /**
     * Both fields stay null until setup runs, and collectProps and isApplicable return early while
     * either one is null.
     */
    private var axeBitMap: AxeImage? = null
    private var axeDevice: AxeDevice? = null

    /**
     * The non-null Boolean casts throw if collectProps has not written these keys, so this must
     * only run on props that collectProps filled.
     */
    private fun isNotVisibleOnScreen(axeProps: AxeProps): Boolean {
        val isOffScreen = axeProps.get("isOffScreen") as Boolean
        val isVisibleToUser = axeProps.get("isVisibleToUser") as Boolean
        return isOffScreen || !isVisibleToUser
    }

    /**
     * The text keys are checked only for presence, which works because collectProps leaves a key
     * out when its text is empty instead of storing an empty value.
     */
    private fun isAnyTextNotDetected(axeProps: AxeProps): Boolean {
        val isVisibleTextNotDetected = !axeProps.containsKey("Visible Text")
        val isHintTextNotDetected = !axeProps.containsKey("Hint Text")
        val isMlTextNotDetected = !(axeProps.get("hasMlText") as Boolean)

        return isVisibleTextNotDetected && isHintTextNotDetected && isMlTextNotDetected
    }

    /**
     * With mlBasedCalculation, each detected block gets its own colour analysis inside its
     * rectangle; otherwise the view's screen bounds are analysed once. Either way, the results go
     * into axeProps under the keys that runRule reads.
     */
    private fun calculateContrast(axeProps: AxeProps, axeView: AxeView, mlBasedCalculation: Boolean) {
        if (mlBasedCalculation) {
            val mlConfidences: MutableList<String> = mutableListOf()
            val mlContrasts: MutableList<Double> = mutableListOf()
            val textCount = axeView.mlKitIdentifiedTextAndBoundsInScreen.size
            var counter = 0

            axeView.mlKitIdentifiedTextAndBoundsInScreen.forEach {
                counter++
                val colorHelper = ColorContrastHelper(axeBitMap!!, it.axeRect)
                colorHelper.gatherMlTextColorData()
                val resultsMap = colorHelper.colorAnalyzerOnMlText()
                val mostLikelyBackgroundColor = resultsMap.mostLikelyBackgroundColor
                val mostLikelyTextColor = resultsMap.mostLikelyTextColor
                val confidence = resultsMap.confidence
                val calculatedContrast: Number? = if (mostLikelyBackgroundColor == null || mostLikelyTextColor == null) {
                    null
                } else {
                    mostLikelyBackgroundColor.contrast(mostLikelyTextColor)
                }
                // Keys get a numbered suffix only when several text blocks were detected
                val sequence = if (textCount == 1) "" else " $counter"

                axeProps["ML Calculated Text BoundsInScreen$sequence"] = it.axeRect.toString()
                axeProps["ML Calculated Text$sequence"] = it.text
                axeProps["Background Color$sequence"] = mostLikelyBackgroundColor
                axeProps["Foreground Color$sequence"] = mostLikelyTextColor
                axeProps["Confidence in Color Detection$sequence"] = confidence
                axeProps["Color Contrast Ratio$sequence"] = calculatedContrast

                // Values for averaging are gathered only when there are several blocks. A null
                // contrast is skipped but its confidence is still added, so the two lists can
                // differ in length.
                if (textCount > 1) {
                    if (calculatedContrast != null) {
                        mlContrasts.add(calculatedContrast.toDouble())
                    }
                    mlConfidences.add(confidence)
                }
            }
            // With one block, the unsuffixed keys were already written directly. With two blocks
            // rated 3.0/High and 6.0/Low, the unsuffixed ratio becomes 4.5 and the confidence
            // becomes Mid.
            if (mlContrasts.size > 1 || mlConfidences.size > 1) {
                axeProps["Confidence in Color Detection"] = calculateConfidenceAverage(mlConfidences)
                axeProps["Color Contrast Ratio"] = calculateColorContrastAverage(mlContrasts)
            }
        } else {
            val text = axeView.text
            val hintText = axeView.hintText

            if (((text.isNullOrEmpty() && hintText.isNullOrEmpty()))) {
                return
            }

            val colorHelper = ColorContrastHelper(
                axeBitMap!!,
                axeView.boundsInScreen
            )
            colorHelper.gatherColorData()
            val resultsMap = colorHelper.colorAnalyzer()
            val mostLikelyBackgroundColor = resultsMap.mostLikelyBackgroundColor
            val mostLikelyTextColor = resultsMap.mostLikelyTextColor
            val confidence = resultsMap.confidence

            axeProps["Background Color"] = mostLikelyBackgroundColor
            axeProps["Foreground Color"] = mostLikelyTextColor
            axeProps["Confidence in Color Detection"] = confidence

            // The ratio is stored only when both colours were found; without it, runRule reports
            // INCOMPLETE.
            if (mostLikelyBackgroundColor != null && mostLikelyTextColor != null) {
                axeProps["Color Contrast Ratio"] = mostLikelyBackgroundColor.contrast(mostLikelyTextColor)
            }
        }
    }

    /**
     * Maps each label to 0–3, takes the integer mean and maps it back. For example, Low, Mid, Mid
     * gives 5 / 3 = 1, which is Low. Any label outside the four makes the !! throw.
     */
    private fun calculateConfidenceAverage(mlConfidences: MutableList<String>): String {
        val confidenceCodes = mapOf("None" to 0, "Low" to 1, "Mid" to 2, "High" to 3)

        val mlConfidenceCodes = mlConfidences.map{confidenceCodes[it]!!}
        val confidenceAverage: Int = mlConfidenceCodes.sum() / mlConfidences.size

        return when {
            confidenceAverage < 1 -> {
                "None"
            }
            confidenceAverage < 2 -> {
                "Low"
            }
            confidenceAverage < 3 -> {
                "Mid"
            }
            else -> {
                "High"
            }
        }
    }

    /**
     * Plain arithmetic mean: 3.0 and 6.0 give 4.5.
     */
    private fun calculateColorContrastAverage(mlContrasts: MutableList<Double>): Double {
        return mlContrasts.sum() / mlContrasts.size
    }

    /**
     * A null context leaves both fields null, so collectProps returns early and isApplicable
     * returns false.
     */
    override fun setup(axeContext: AxeContext?, axeProps: AxeProps?) {
        axeBitMap = axeContext?.screenshot
        axeDevice = axeContext?.axeDevice
    }

    @SuppressLint("MissingSuperCall")
    override fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {
        if (axeProps == null || axeDevice == null || axeBitMap == null || axeView == null) {
            return
        }

        axeProps["ignoredRulesList"] = axeView.ignoreRules

        val isOffScreen = axeView.isOffScreen(axeDevice!!.screenHeight, axeDevice!!.screenWidth)
        val hasMlText = axeView.mlKitIdentifiedTextAndBoundsInScreen.isNotEmpty()

        val hasChildren = axeView.children.isNotEmpty()
        val viewId = if(axeView.viewIdResourceName.isNullOrEmpty()) {
            "No ID Available"
        } else {
            axeView.viewIdResourceName
        }

        axeProps["viewId"] = viewId
        axeProps["isOffScreen"] = isOffScreen
        axeProps["isVisibleToUser"] = axeView.isVisibleToUser
        axeProps["hasChildren"] = hasChildren
        axeProps["hasMlText"] = hasMlText

        // At most one of the two keys is set, and visible text takes precedence over hint text.
        if (!axeView.text.isNullOrEmpty()) {
            axeProps["Visible Text"] = axeView.text
        } else if (!axeView.hintText.isNullOrEmpty()) {
            axeProps["Hint Text"] = axeView.hintText
        }

        // These are the same three conditions that isApplicable tests, so contrast is computed
        // only for views the rule will actually judge.
        if (isNotVisibleOnScreen(axeProps) || hasChildren || isAnyTextNotDetected(axeProps)) {
            return
        } else {
            calculateContrast(axeProps, axeView, hasMlText)
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null || axeBitMap == null || axeDevice == null) {
            return false
        }

        // Throws if collectProps never stored hasChildren for these props.
        val hasChildren = axeProps.get("hasChildren") as Boolean
        return (
                axeBitMap != null &&
                        axeDevice != null &&
                        !isNotVisibleOnScreen(axeProps) &&
                        !hasChildren &&
                        !isAnyTextNotDetected(axeProps)
                )
    }

    /**
     * A non-empty result from super ends the check. A missing confidence, or one labelled None or
     * Low, gives INCOMPLETE before the ratio is looked at.
     */
    override fun runRule(axeProps: AxeProps?): String {
        val result = super.runRule(axeProps)
        if (result.isNotEmpty()) {
            return result
        }

        if (axeProps == null) { return "INCOMPLETE" }

        val contrastColorDetectionConfidence = axeProps.get("Confidence in Color Detection") as String?
        if (contrastColorDetectionConfidence != null) {
            if (contrastColorDetectionConfidence.contains("None") ||
                contrastColorDetectionConfidence.contains("Low")
            ) {
                return "INCOMPLETE"
            }
        } else {
            return "INCOMPLETE"
        }

        val colorContrast = axeProps.get("Color Contrast Ratio") as Double?

        if (colorContrast == null) {
            return "INCOMPLETE"
        } else {
            // A ratio below 3 fails, one from 3 up to 4.5 is INCOMPLETE and one of 4.5 or more
            // passes; for example, 4.0 gives INCOMPLETE.
            if (colorContrast < 3) {
                return "FAIL"
            }
            if (colorContrast < 4.5) {
                return "INCOMPLETE"
            }
        }
        return "PASS"
    }
}
