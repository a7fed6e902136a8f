// Stand-in for com.urbanairship.util.UAStringUtil (Urban Airship Android SDK, served by no registry
// here).
package com.urbanairship.util;

public class UAStringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
