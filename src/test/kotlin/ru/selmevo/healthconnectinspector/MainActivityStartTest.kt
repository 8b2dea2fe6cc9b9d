package ru.selmevo.healthconnectinspector

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.selmevo.standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityStartTest {
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(app)
    }

    @Test
    fun signedOutUserSeesTheGate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authGate).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appContent).visibility)
    }
}
