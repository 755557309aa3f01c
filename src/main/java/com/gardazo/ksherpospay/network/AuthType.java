package com.gardazo.ksherpospay.network;

import com.gardazo.ksherpospay.Application;
import com.solviro.ksherboss.R;

/**
 * Kind of pre-auth operation: the freeze itself (AUTH), taking money from the hold (CAPTURE) or
 * giving the hold back (RELEASE). Each constant carries its lowercase value, which travels between
 * screens as the "auth_type" extra.
 */
public enum AuthType {

    AUTH("auth"), CAPTURE("capture"), RELEASE("release");

    private String name;

    AuthType(String type) {
        this.name = type;
    }

    /**
     * Matches the wire value ignoring case. Null, empty or unknown input returns AUTH, the type of
     * a plain freeze, never null.
     */
    public static AuthType from(String type) {
        if (CAPTURE.toString().equalsIgnoreCase(type)) {
            return CAPTURE;
        }

        if (RELEASE.toString().equalsIgnoreCase(type)) {
            return RELEASE;
        }

        return AUTH;
    }

    public String toDisplayString() {
        if (CAPTURE.toString().equals(name)) {
            return Application.getInstance().getString(R.string.pre_auth_type_capture);
        }

        if (RELEASE.toString().equals(name)) {
            return Application.getInstance().getString(R.string.pre_auth_release);
        }

        return Application.getInstance().getString(R.string.pre_auth_type_auth);
    }

    /**
     * Returns the wire value that from() and toDisplayString() compare against.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
