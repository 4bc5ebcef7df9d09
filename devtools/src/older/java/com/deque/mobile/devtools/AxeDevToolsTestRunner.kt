/*
 * Chooses how the test run authenticates from its instrumentation arguments. An API key is
 * required, and the server URL falls back to a built-in default when none is given. A project id
 * given together with the key selects a project-scoped network handler.
 */
package com.deque.mobile.devtools

import com.deque.axe.android.AxeNetworkHandler

/**
 * Test runner that authenticates with the axe backend using the instrumentation arguments.
 */
open class AxeDevToolsTestRunner : AxeTestRunnerBase() {
    override fun configureAuthentication(axe: AxeDevTools) {
        val axeNetworkHandler = AxeNetworkHandler()

        val apiKey = axeArguments.getString("axeMobileApiKey")
        val projectId = axeArguments.getString("axeProjectId")
        val isCloudDevice = !apiKey.isNullOrEmpty()

        val serverUrl =
            axeArguments.getString("axeServerUrl") ?: "https://service.example"

        // A key of "k" with no project id takes this branch and authenticates with the key alone,
        // while a run with no key at all throws.
        if (!isCloudDevice || projectId.isNullOrEmpty()) {
            if (apiKey.isNullOrEmpty()) {
                throw IllegalArgumentException(
                    "AxeDevToolsTestRunner requires authentication credentials. Pass 'axeMobileApiKey' as instrumentation arguments."
                )
            }

            // Authenticate with apiKey only
            axeNetworkHandler.authenticate(apiKey, serverUrl)
        } else {
            // Authenticate with the project
            AxeNetworkHandler(projectId).authenticate(apiKey, serverUrl)
        }
    }
}
