// Stand-in for com.urbanairship.actions.Situation (Urban Airship Android SDK, served by no registry
// here): how an action was started.
package com.urbanairship.actions;

public enum Situation {
    MANUAL_INVOCATION
}
