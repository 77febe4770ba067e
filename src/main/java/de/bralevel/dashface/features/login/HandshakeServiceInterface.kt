/*
 * Retrofit POST endpoints for the login handshake, resolved against the base URL of the Retrofit
 * instance that creates them.
 */
package de.bralevel.dashface.features.login

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface HandshakeServiceInterface {

    @POST("loginhandshake")
    @Headers("Content-Type:application/json")
    suspend fun loginHandshake(): LoginHandshakeResult

    /**
     * Posts the access token; the reply describes the validated login.
     */
    @POST("handshakewithtoken")
    @Headers("Content-Type:application/json")
    suspend fun handshakeWithToken(@Body info: HandshakeWithTokenBody): ValidateLoginResult
}
