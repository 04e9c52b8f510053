package com.brivanex.oms.amendorder;

/**
 * A branch root to be undone in amend order processing, with flags telling
 * whether it will roll forward and whether the root is in the branch.
 */
public class UndoBranchRoot {

    /**
     * Boxed once in the constructor, so getHistID never returns null.
     */
    private Long histID;
    private boolean willRollForward;
    private boolean rootInBranch;

    /**
     * All fields are set only here, so an instance cannot change after construction.
     */
    public UndoBranchRoot(long histID, boolean willRollForward, boolean rootInBranch) {
        setHistID(new Long(histID));
        setWillRollForward(willRollForward);
        setRootInBranch(rootInBranch);
    }

    private void setHistID(Long histID) {
        this.histID = histID;
    }

    public Long getHistID() {
        return histID;
    }

    private void setWillRollForward(boolean willRollForward) {
        this.willRollForward = willRollForward;
    }

    public boolean willRollForward() {
        return willRollForward;
    }

    private void setRootInBranch(boolean rootInBranch) {
        this.rootInBranch = rootInBranch;
    }

    public boolean isRootInBranch() {
        return rootInBranch;
    }
}
