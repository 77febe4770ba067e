/*
 * Builds the shared OkHttp client and the Retrofit instances used for web service calls. The
 * client's interceptor adds an OpenID Connect bearer token to each request when that is the last
 * known login method. It reads the stored auth state and asks AppAuth for fresh tokens, blocking
 * the request thread until the callback answers. It then saves the state and adds the header
 * through configureSSOAuthorization. Retrofit instances differ only by base URL and share the one
 * client.
 */
package de.bralevel.dashface.network

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.features.login.LoginMethodHelper
import de.bralevel.dashface.models.CoreModel
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NetworkInterfaceInstance {
    companion object {
        /**
         * Built once when the companion is initialised; every Retrofit instance from
         * getRetrofitInstance uses it and so passes through its interceptor.
         */
        val client: OkHttpClient = OkHttpClient.Builder().apply {
            addSSOAuthorizationInterceptor(this)
        }.build()

        fun getRetrofitInstance(serviceBaseUrl: String): Retrofit = Retrofit.Builder()
                .baseUrl(serviceBaseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        /**
         * Configures the Authorization-Header in case an access token is available.
         */
        @JvmStatic
        fun configureSSOAuthorization(builder: Request.Builder, authState: AuthState): Request.Builder {
            // Without an access token the builder is returned unchanged, so the request goes out
            // with no Authorization header.
            authState.accessToken?.let {
                builder.addHeader("Authorization", "Bearer ${authState.accessToken}")
            }
            return builder
        }


        /**
         * Adds an Authorization-Header based on the login method.
         * If SSO is active, the access token is being refreshed if needed.
         */
        @JvmStatic
        fun addSSOAuthorizationInterceptor(builder: OkHttpClient.Builder) {
            builder.addInterceptor { chain ->
                val ongoingRequest = chain.request()
                val request = ongoingRequest.newBuilder()
                if (DashfaceApplication.getInstance().settings.lastKnownLoginMethod == LoginMethodHelper.LoginMethod.OPENIDCONNECT) {
                    val openIdAuthState = DashfaceApplication.getInstance().settings.openIdAuthState
                    if (openIdAuthState != null) {
                        val authService = AuthorizationService(CoreModel.getInstance().currentContext)
                        // Blocks the OkHttp thread until the callback resumes the continuation, so
                        // the header is set on the builder before chain.proceed runs.
                        runBlocking {
                            suspendCoroutine<Unit> { continuation ->
                                openIdAuthState.performActionWithFreshTokens(
                                        authService) { _, _, ex ->
                                    if (ex != null) {
                                        // On a token error no header is added, and the request
                                        // still proceeds without authorization.
                                        continuation.resume(Unit)
                                    } else {
                                        // The state is saved because performActionWithFreshTokens
                                        // may have refreshed the tokens it holds.
                                        DashfaceApplication.getInstance().settings.saveOpenIdAuthState(openIdAuthState)
                                        configureSSOAuthorization(request, openIdAuthState)
                                        continuation.resume(Unit)
                                    }
                                }
                            }
                        }
                        authService.dispose()
                    }
                }
                chain.proceed(request.build())
            }
        }
    }
}
