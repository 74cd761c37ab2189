/*
 * Checks MultiplePermissionsContract under Robolectric for two location permissions: whether it
 * answers at once without a request, and how it turns a returned intent into a map from permission
 * to granted.
 */
package contract

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiplePermissionsContractTest {
    private val permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    private val contract = MultiplePermissionsContract()

    @Test
    fun answersAtOnceOnlyWhenAllAreGranted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Granting only one of the two must still give null, not a partial map.
        assertNull(contract.getSynchronousResult(app, permissions))
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to true),
            contract.getSynchronousResult(app, permissions)!!.value)
    }

    @Test
    fun parsesGrantedAndDeniedFromTheResult() {
        val app = RuntimeEnvironment.getApplication()
        // The grant results follow the order of permissions, so 0 pairs with fine location and -1
        // with coarse.
        val result = Intent(contract.createIntent(app, permissions)).putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(0, -1))
        assertEquals(mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to false),
            contract.parseResult(Activity.RESULT_OK, result))
        // The same intent with RESULT_CANCELED must give an empty map, whatever its extras hold.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, result))
    }
}
