/*
 * Stand-in for the runtime-permission helper's annotation under the package name the app imports
 * (tool.easypermissions), because no package registry serves that package. It marks methods that
 * tool.easypermissions.EasyPermissions runs again once the request is granted.
 */
package tool.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method without parameters to run when every permission of request code value() is
 * granted. The method may be private.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
