/*
 * Stand-in for com.gprinter.command.GpCom of the Gprinter printer SDK, because that SDK is not
 * served by any registry. Only what the app uses: the result codes of the print service (callers
 * map the service's int result to a code by its ordinal) and their text.
 */
package com.gprinter.command;

public class GpCom {

    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        DEVICE_ALREADY_OPEN,
        PORT_IS_NOT_OPEN
    }

    public static String getErrorText(ERROR_CODE code) {
        switch (code) {
            case SUCCESS:
                return "Success";
            case DEVICE_ALREADY_OPEN:
                return "Device already open";
            case PORT_IS_NOT_OPEN:
                return "Port is not open";
            default:
                return "Failed";
        }
    }
}
