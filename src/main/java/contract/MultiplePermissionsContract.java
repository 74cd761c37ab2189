/*
 * Contract for requesting several runtime permissions at once, producing a map from permission
 * name to whether it was granted. getSynchronousResult answers without launching when every
 * permission is already held. createIntent builds the request intent for the other cases.
 * parseResult turns the returned name and grant arrays into the map.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MultiplePermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the permission array under the permissions extra of the request action; parseResult
         * reads the same extra key back.
         */
        public final Intent buildRequestIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return putExtra;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.buildRequestIntent(input);
    }

    /**
     * Returns a Result only when no request is needed: an empty map for empty input, or every
     * permission mapped to true when all are held. Any denied permission gives null. After the
     * first denial the && short-circuits, so checkSelfPermission is not called for the remaining
     * names. The LinkedHashMap keeps input order, and duplicate names collapse into one entry.
     */
    public ActivityResultContract.Result<Map<String, Boolean>> checkPermissions(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length == 0) {
            return new ActivityResultContract.Result<>(Collections.emptyMap());
        }
        boolean allGranted = true;
        for (String permission : input) {
            allGranted = allGranted && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!allGranted) {
            return null;
        }
        LinkedHashMap<String, Boolean> granted = new LinkedHashMap<>();
        for (String permission : input) {
            granted.put(permission, Boolean.TRUE);
        }
        return new ActivityResultContract.Result<>(granted);
    }

    public ActivityResultContract.Result<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        return checkPermissions(context, input);
    }

    /**
     * A result code other than RESULT_OK, null data or a missing array gives an empty map.
     * Otherwise each grant code becomes a boolean and is paired with a name by position. zip stops
     * at the shorter list, and toMap keeps the last value for a repeated name. For example, names
     * [CAMERA, READ_CONTACTS] with codes [0, -1] give {CAMERA=true, READ_CONTACTS=false}.
     */
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return Collections.emptyMap();
        }
        List<Boolean> grants = new ArrayList<>(intArrayExtra.length);
        for (int grantResult : intArrayExtra) {
            grants.add(grantResult == PackageManager.PERMISSION_GRANTED);
        }
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(stringArrayExtra), grants));
    }
}
