/*
 * Reads the API key, project ID, server or account URL and upload flag from the instrumentation
 * arguments, resolves the server URL, then authenticates an AxeNetworkHandler for the project. An
 * API key is always required, and a project ID is required when uploads are on and an account URL
 * was given. Each rule it breaks throws IllegalArgumentException.
 */
package com.deque.mobile.devtools

import com.deque.axe.android.AxeNetworkHandler
import com.deque.mobile.devtools.productinterfaces.DevToolsAutoScan

/**
 * A test runner that configures Axe authentication from the instrumentation arguments.
 */
@Suppress("unused")
open class AxeDevToolsTestRunner : AxeBaseTestRunner() {

    override fun configureAuthentication(axeAutoScan: DevToolsAutoScan) {
        val apiKey: String? = axeArguments.getString("axeMobileApiKey")
        val projectId: String? = axeArguments.getString("axeProjectId")

        // Support both axeServerUrl and axeAccountUrl
        var axeServerUrl: String? = axeArguments.getString("axeServerUrl")
        val axeAccountUrl: String? = axeArguments.getString("axeAccountUrl")
        val axeUploadResultsRaw: String? = axeArguments.getString("axeUploadResults")
        // Parsing ignores case, so "FALSE" gives false, while a missing value or one such as "yes"
        // that is neither true nor false falls back to true.
        val axeUploadResults: Boolean = axeUploadResultsRaw?.lowercase()?.toBooleanStrictOrNull() ?: true

        // Precedence: axeAccountUrl > axeServerUrl > default
        if (!axeAccountUrl.isNullOrBlank()) {
            // When both URLs are set, the account URL wins; a blank account URL falls back to
            // axeServerUrl, and if neither is set the default is used.
            axeServerUrl = axeAccountUrl
        } else if (axeServerUrl.isNullOrBlank()) {
            axeServerUrl = "https://account.example"
        }

        // If both API key and projectId are provided, authenticate with the project
        if (!apiKey.isNullOrEmpty() && !projectId.isNullOrEmpty()) {
            val networkHandler = AxeNetworkHandler(projectId)
            networkHandler.authenticate(apiKey, axeServerUrl)

        } else if (!apiKey.isNullOrEmpty()) {
            // This check needs an account URL, so a key with only axeServerUrl and no project ID
            // still authenticates with uploads on.
            if (axeUploadResults && !axeAccountUrl.isNullOrBlank() && projectId.isNullOrBlank()) {
                throw IllegalArgumentException(
                    "Uploading results requires a 'projectId'. Please provide your project ID from Axe Developer Hub, or turn off result uploading to scan locally."
                )
            }
            // projectId is null or blank in this branch, so the handler always gets an empty
            // project ID.
            val customProjectId: String = if (projectId.isNullOrBlank()) "" else projectId
            val networkHandler = AxeNetworkHandler(customProjectId)
            networkHandler.authenticate(apiKey, axeServerUrl)

        } else {
            throw IllegalArgumentException(
                "AxeDevToolsTestRunner requires authentication credentials. " +
                "Pass 'axeMobileApiKey' as instrumentation arguments."
            )
        }

    }

}
