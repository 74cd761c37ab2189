/*
 * Tests how StoragePaths picks and remembers the storage folder. The chosen path is cached in a
 * static field, and forgetCachedPath clears it by reflection before and after each test. Clearing
 * it in the middle of a test acts like an app restart, so init must then read the choice back from
 * what setStoragePath persisted. When the chosen folder is missing, the tests expect a null path,
 * files going to the default folder in the meantime, and a dialog whose positive button switches
 * back to the default.
 */
package app.map.data

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoragePathsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        forgetCachedPath()
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // The AppCompat AlertDialog shown in the last test needs an AppCompat theme on its
        // activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
    }

    @After
    fun tearDown() = forgetCachedPath()

    /** The path is cached in a static field; a new start of the app begins without it. */
    private fun forgetCachedPath() {
        // Passing null as the receiver works because storagePath is a static field.
        StoragePaths::class.java.getDeclaredField("storagePath").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun defaultStorageIsTheExternalFilesDirWithItsFolders() {
        val default = activity.getExternalFilesDir(null)!!.absolutePath
        assertEquals(default, StoragePaths.getStoragePath(activity))
        val exportDir = StoragePaths.getExportDir(activity)
        assertEquals(File(default, "exported").path, exportDir.path)
        // getExportDir creates the folder, not only its path.
        assertTrue(exportDir.isDirectory)
        assertTrue(StoragePaths.mapDir(activity).isDirectory)
    }

    @Test
    fun chosenStorageIsUsedAfterARestart() {
        val chosen = File(activity.filesDir, "chosen").apply { mkdirs() }
        StoragePaths.setStoragePath(activity, chosen.absolutePath)
        forgetCachedPath()
        StoragePaths.init(activity)
        // After init the cached path is returned even without a context.
        assertEquals(chosen.absolutePath, StoragePaths.getStoragePath(null))
        assertEquals(File(chosen, "imported").path, StoragePaths.getImportDir(activity).path)
    }

    @Test
    fun missingChosenStorageAsksAndFallsBackToTheDefault() {
        // The folder "gone" is never created, so the stored choice points at nothing.
        StoragePaths.setStoragePath(activity, File(activity.filesDir, "gone").absolutePath)
        forgetCachedPath()
        StoragePaths.init(activity)
        assertNull(StoragePaths.getStoragePath(activity))
        // Until the user answers, files go to the default folder.
        assertEquals(File(activity.getExternalFilesDir(null), "exported").path, StoragePaths.getExportDir(activity).path)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the path is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getExternalFilesDir(null)!!.absolutePath, StoragePaths.getStoragePath(activity))
    }
}
