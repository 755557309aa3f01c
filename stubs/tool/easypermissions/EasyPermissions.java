/*
 * Stand-in for the runtime-permission helper under the package name the app imports
 * (tool.easypermissions), because no package registry serves that package. It hands the work on to
 * the served library pub.devrel:easypermissions, and runs the methods carrying this package's
 * @AfterPermissionGranted (the library only runs those carrying its own annotation).
 */
package tool.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Checks and requests runtime permissions, and reports the results to PermissionCallbacks
 * receivers.
 */
public class EasyPermissions {

    private static final String TAG = "EasyPermissions";

    /**
     * Told which permissions of a request were granted and which denied. The library calls these
     * on the receivers given to onRequestPermissionsResult.
     */
    public interface PermissionCallbacks extends pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * Requests perms, first showing rationale when Android says it should be explained. The
     * result arrives in host.onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        pub.devrel.easypermissions.EasyPermissions.requestPermissions(host, rationale, requestCode, perms);
    }

    /**
     * Reports the result to the receivers' PermissionCallbacks and, when every permission was
     * granted, runs their methods annotated @AfterPermissionGranted(requestCode).
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, receivers);

        // An empty result means the request was cancelled: nothing was granted.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        for (Object receiver : receivers) {
            runAnnotatedMethods(receiver, requestCode);
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Class<?> clazz = receiver.getClass();
        while (clazz != null) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation != null && annotation.value() == requestCode
                        && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Log.e(TAG, "runAnnotatedMethods: " + method.getName(), e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}
