// Robolectric shadow for Health Connect, a device service: HealthConnectClient.getOrCreate returns
// the in-memory stand-in and getSdkStatus reports it available. Apply with
// @Config(shadows = [ShadowHealthConnectClient::class]).
package stubs.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HealthConnectClient.Companion::class, isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = InMemoryHealthConnect.current

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = InMemoryHealthConnect.current

    @Implementation
    fun getSdkStatus(context: Context): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE
}
