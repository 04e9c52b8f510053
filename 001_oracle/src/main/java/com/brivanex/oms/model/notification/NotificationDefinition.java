package com.brivanex.oms.model.notification;

import com.brivanex.oms.model.MnemonicEntitySupport;

import java.util.Date;

/**
 * Scheduling and status data for one notification, held alongside its mnemonic, description and
 * cartridge ID from the superclass.
 */
public class NotificationDefinition extends MnemonicEntitySupport {

    private long ruleId;
    private long priority;
    private String interval;
    private String author;
    private Date lastStart;
    private Date lastFinish;
    private Date nextStart;
    /**
     * Defaults to enabled, but both constructors overwrite it with the passed status, so a null
     * status leaves the definition reported as not enabled.
     */
    private String status = "ENABLED";
    private String loopText;
    private String loopSource;
    private String type;
    private long wkgpViewId;

    public NotificationDefinition(
            long ID, String mnemonic, String description
            , long ruleId, long pri
            , String inter, String au
            , Date ls, Date lf
            , Date ns, String st
            , String lt, String lsrc
            , String type
            , long cartridgeID
            ) {

        // The status default above is assigned before this body runs, so the explicit assignment
        // below wins even when it is null.
        super(ID, mnemonic, description, cartridgeID);

        this.ruleId = ruleId;
        this.priority = pri;
        this.interval = inter;
        this.author = au;
        this.lastStart = ls;
        this.lastFinish = lf;
        this.nextStart = ns;
        this.status = st;
        this.loopText = lt;
        this.loopSource = lsrc;
        this.type = type;

    }

    /**
     * Same as the shorter constructor but also records the workgroup view ID, which otherwise
     * stays zero.
     */
    public NotificationDefinition(
            long ID, String mnemonic, String description
            , long ruleId, long pri
            , String inter, String au
            , Date ls, Date lf
            , Date ns, String st
            , String lt, String lsrc
            , String type
            , long cartridgeID
            , long wkgpViewId
            ) {

    	// Delegates first so every shared field is set before the workgroup view ID.
    	this(ID, mnemonic, description, ruleId, pri, inter, au, ls, lf, ns, st, lt, lsrc, type, cartridgeID);
    	this.wkgpViewId = wkgpViewId;
    }


    /**
     * Any ID is accepted.
     */
    @Override
    protected void checkIDIsValid(long id) throws IllegalArgumentException {
    }

    /**
     * @return the ruleId
     */
    public long getRuleId() {
        return ruleId;
    }

    /**
     * @return the priority
     */
    public long getPriority() {
        return priority;
    }

    /**
     * @return the interval
     */
    public String getInterval() {
        return interval;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @return the lastStart
     */
    public Date getLastStart() {
        return lastStart;
    }

    /**
     * @return the lastFinish
     */
    public Date getLastFinish() {
        return lastFinish;
    }

    /**
     * @return the nextStart
     */
    public Date getNextStart() {
        return nextStart;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the loopText
     */
    public String getLoopText() {
        return loopText;
    }

    /**
     * @return the loopSource
     */
    public String getLoopSource() {
        return loopSource;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param newRuleId the ruleId to set
     */
    public void setRuleId(long newRuleId) {
        this.ruleId = newRuleId;
    }

    /**
     * @param newPriority the priority to set
     */
    public void setPriority(long newPriority) {
        this.priority = newPriority;
    }

    /**
     * @param newInterval the interval to set
     */
    public void setInterval(String newInterval) {
        this.interval = newInterval;
    }

    /**
     * @param newAuthor the author to set
     */
    public void setAuthor(String newAuthor) {
        this.author = newAuthor;
    }

    /**
     * @param newLastStart the lastStart to set
     */
    public void setLastStart(Date newLastStart) {
        this.lastStart = newLastStart;
    }

    /**
     * @param newLastFinish the lastFinish to set
     */
    public void setLastFinish(Date newLastFinish) {
        this.lastFinish = newLastFinish;
    }

    /**
     * @param newNextStart the nextStart to set
     */
    public void setNextStart(Date newNextStart) {
        this.nextStart = newNextStart;
    }

    /**
     * @param newStatus the status to set
     */
    public void setStatus(String newStatus) {
        this.status = newStatus;
    }

    /**
     * @param newLoopText the loopText to set
     */
    public void setLoopText(String newLoopText) {
        this.loopText = newLoopText;
    }

    /**
     * @param newLoopSource the loopSource to set
     */
    public void setLoopSource(String newLoopSource) {
        this.loopSource = newLoopSource;
    }

    /**
     * @param newType the type to set
     */
    public void setType(String newType) {
        this.type = newType;
    }

    public long getWorkgroupViewID() {

    	return wkgpViewId;
    }

    public void setWorkgroupViewID(long wkgpViewId) {

    	this.wkgpViewId = wkgpViewId;
    }

    /**
     * Exact, case-sensitive match on ENABLED; any other value, including null or lowercase, counts
     * as disabled.
     */
    public boolean isEnabled() {

    	return "ENABLED".equals(this.status);
    }

    @Override
    public String toString() {

		// A null last start, last finish or next start is printed as null, because each date is
		// concatenated directly.
		return  " id: "+this.getID()
		+" mnemonic: "+this.getMnemonic()
		+" dsc: "+this.getDescription()
		+"ruleID: "+this.getRuleId()
		+"priority: "  +this.getPriority()
		+"interID: "    +this.getInterval()
		+"aut: "  +this.getAuthor()
		+"lastdata: "  +this.getLastStart()
		+"lastFinish: "    +this.getLastFinish()
		+"nextStart: "   +this.getNextStart()
		+"status: "   +this.getStatus()
		+"loopTxt: "   +this.getLoopText()
		+"loopsrc: " +this.getLoopSource()
		+"type: "    +this.getType()
		+"cartridgeID: "   +this.getCartridgeID()
		+"wkgpViewId:" + this.getWorkgroupViewID()
		+"enabled:"  +this.isEnabled()
		;
    }

}
