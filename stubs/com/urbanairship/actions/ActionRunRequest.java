// Stand-in for com.urbanairship.actions.ActionRunRequest (Urban Airship Android SDK, served by no
// registry here): runs the two actions the app uses, "add_tags_action" and "remove_tags_action",
// on the shared push manager's tag set, with the value given as the tag.
package com.urbanairship.actions;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Set;

public class ActionRunRequest {

    private final String mActionName;
    private Object mValue;

    private ActionRunRequest(String actionName) {
        mActionName = actionName;
    }

    public static ActionRunRequest createRequest(String actionName) {
        return new ActionRunRequest(actionName);
    }

    public ActionRunRequest setSituation(Situation situation) {
        return this;
    }

    public ActionRunRequest setValue(Object value) {
        mValue = value;
        return this;
    }

    public void run() {
        PushManager pushManager = UAirship.shared().getPushManager();
        Set<String> tags = pushManager.getTags();
        if ("add_tags_action".equals(mActionName)) {
            tags.add((String) mValue);
        } else if ("remove_tags_action".equals(mActionName)) {
            tags.remove(mValue);
        }
        pushManager.setTags(tags);
    }
}
