/*
 * Keeps one shared server client that the first connect call builds and later calls reuse until
 * disconnect clears it. Each connect variant chooses an auth source and hands it to
 * initializeClient. That method builds an API-key client, a token client from a fetched access
 * token, or a tokenless client aimed at localhost. It then runs a blocking health check and, only
 * if that reports UP, a blocking user lookup that sets userAuthenticated.
 */
package com.deque.mobile.devtools.utils

import android.util.Log
import com.deque.mobile.auth.AccessToken
import com.deque.mobile.auth.ApiKey
import com.deque.mobile.auth.AuthSource
import com.deque.mobile.devtools.AccessTokenClient
import com.deque.mobile.devtools.ApiKeyClient
import com.deque.mobile.devtools.AxeDevToolsClient
import kotlinx.coroutines.runBlocking
import retrofit2.HttpException

object ServerConnection {

    /**
     * Set by the first connect call even when the health check then fails, and reset to null only
     * by disconnect.
     */
    internal var axeDevToolsClient: AxeDevToolsClient? = null
    /**
     * Written only after a passing health check, and disconnect leaves it unchanged.
     */
    internal var userAuthenticated = false

    private fun initializeClient(authSource: AuthSource?, dbUrl: String) {
        // While a client exists, every connect call is a no-op, so switching servers requires
        // disconnect first.
        if (axeDevToolsClient == null) {
            if (authSource is ApiKey) {
                axeDevToolsClient = ApiKeyClient(apiKey = authSource, dbUrl = dbUrl)
            } else if (authSource is AccessToken) {
                // Blocks the calling thread until the token fetch returns.
                val token = runBlocking {
                    authSource.fetch()
                }
                axeDevToolsClient = AccessTokenClient(_accessToken = token, dbUrl = dbUrl)
            } else {
                // Without an auth source the client talks to the local desktop app on the given port
                axeDevToolsClient = AccessTokenClient(_accessToken = null, dbUrl = "http://localhost:$dbUrl")
            }

            if (!isServerUp()) {
                // A null source means the local desktop path, so the log message names the desktop
                // app rather than the dashboard.
                if (authSource == null) {
                    Log.e(
                        "Axe DevTools Android",
                        "Could not connect to the Desktop app, please restart it " +
                                "and wait until it's running."
                    )
                } else {
                    Log.e(
                        "Axe DevTools Android",
                        "Could not connect to the Dashboard, please run the app " +
                                "again."
                    )
                }
            } else {
                runBlocking {
                    userAuthenticated = isUserAuthenticated()
                }
            }
        }
    }

    private fun isServerUp(): Boolean {
        // A null client yields a null result, which ends as an empty status and false.
        val result = runBlocking { axeDevToolsClient?.getHealthCheck() }
        val healthCheckStatus: String = result?.onFailure {
            // A 401 is detected only by searching the exception message text.
            if (it is HttpException && it.message?.contains("401") == true) {
                Log.e(
                    "Axe DevTools Android",
                    it.message + " User is not authenticated! Please use valid api key or credentials " +
                            "before connecting."
                )
            } else {
                Log.e("Axe DevTools Android", "Network Error", it)
            }
        }?.getOrNull()?.status?.code ?: ""
        // A failed call, a missing body or any status code other than UP all give false.
        return healthCheckStatus == "UP"
    }

    internal suspend fun isUserAuthenticated(): Boolean {
        if (axeDevToolsClient == null) {
            Log.e("Axe DevTools Android", "Network Client is not initialized! Try connecting again.")
            return false
        } else {
            val userInfo = axeDevToolsClient?.getUserInfo()?.onFailure {
                Log.e(
                    "Axe DevTools Android",
                    it.message + " User is not authenticated! Please use valid api key or credentials " +
                            "before connecting."
                )
            }?.getOrNull()
            // A missing user or a blank user id counts as not authenticated.
            return userInfo?.userId?.isNotBlank() ?: false
        }
    }

    fun connect(
        username: String,
        password: String,
        serverConfig: ConnectionConfig = ConnectionConfig.DEFAULT_CONNECTION_CONFIG
    ) {
        initializeClient(
            AccessToken(
                username,
                password,
                serverConfig.authUrl,
                serverConfig.realm
            ), serverConfig.dbUrl
        )
    }

    fun connect(
        apiKey: String,
        serverConfig: ConnectionConfig = ConnectionConfig.DEFAULT_CONNECTION_CONFIG
    ) {
        initializeClient(ApiKey(apiKey), serverConfig.dbUrl)
    }

    fun connectLocally(
        port: String,
    ) {
        // The port is passed in the dbUrl slot, and initializeClient prefixes it with the
        // localhost scheme and host.
        initializeClient(null, port)
    }

    fun disconnect() {
        // A later connect rebuilds the client and recomputes userAuthenticated only if its health
        // check passes.
        axeDevToolsClient = null
    }
}
