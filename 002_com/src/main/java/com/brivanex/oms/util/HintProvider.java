package com.brivanex.oms.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to provide and hold details of all of the hints for a worklist,query or
 * notification list.
 */
public class HintProvider {


    /**
     * Worklist hint
     */
    private static final String WORKLIST_HINT = "WL";
    /**
     * Query list hint
     */
    private static final String QUERYLIST_HINT = "QL";
    /**
     * Notification list hint
     */
    private static final String NOTIFICATIONLIST_HINT = "NL";

    // This Map holds a key/value pair of an individual hint and the
    // corresponding hint Object
    private final Map hints = new HashMap(3);

    /**
     * Construct HintProvider
     */
    public HintProvider() {
        super();
    }

    /**
     * Add a Hint
     *
     * @param hint to add
     */
    public void addHint(Hint hint) {
        // Hints are keyed by type, so a second hint of the same type replaces the first. A null
        // hint throws NullPointerException.
        hints.put(hint.getType(), hint);
    }

    /**
     * Return if a WorkList hint exists
     *
     * @return
     */
    public boolean hasWorkListHint() {
        // True only when a hint of type "WL" was added through addHint.
        return (hints.containsKey(this.WORKLIST_HINT));
    }

    /**
     * Return if a Notification hint exists
     *
     * @return
     */
    public boolean hasNotificationListHint() {
            // True only when a hint of type "NL" was added.
            return (hints.containsKey(this.NOTIFICATIONLIST_HINT));            
    }

    /**
     * Return if a Query list hint exists
     *
     * @return
     */
    public boolean hasQueryListHint() {
        // True only when a hint of type "QL" was added.
        return (hints.containsKey(this.QUERYLIST_HINT));
    }

    /**
     * Get a hint by type
     *
     * @param requestType
     * @return
     */
    private Hint getHint(String requestType) {
        Hint returnHint = null;

        // Returns null when no hint of requestType was added, so callers must check the has*
        // method or handle null.
        if (hints.containsKey(requestType)) {
            returnHint = (Hint) hints.get(requestType);
        }
        return returnHint;
    }

    /**
     * Provide the QueryList Hint if one exists
     *
     * @return
     */
    public Hint getQueryListHint() {
        // Null when no "QL" hint exists.
        return this.getHint(this.QUERYLIST_HINT);
    }

    /**
     * Provide the WorkList Hint if one exists
     *
     * @return
     */
    public Hint getWorkListHint() {
        return this.getHint(this.WORKLIST_HINT);
    }

    /**
     * Provide the NotificationList Hint if one exists
     *
     * @return
     */
    public Hint getNotificationListHint() {
        return this.getHint(this.NOTIFICATIONLIST_HINT);
    }
}
