// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play services analytics,
// served by no registry here): builds the parameters of a screen view hit ("&t" = "screenview").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
