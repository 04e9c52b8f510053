/*
 * Keeps cartridge deployment requests in Coherence caches so that they can be found two ways: by
 * cartridge name plus version, which maps to a session ID, and by session ID, which maps to the
 * request itself. Cartridge objects live apart from these, in a per-process LocalCache under a
 * four-part key, and the getters put them back onto each request they return. Every mutator locks
 * the name/version key in the first cache, reads the cached request, changes it, and puts it back
 * with the request's time-to-live, so updates to one cartridge run one at a time. A replicated
 * status map keeps the final state after a request is removed, and a single-entry cache holds the
 * session ID counter. CachedLogBuffer feeds captured log text into the cached request's log,
 * throttled to about once a second; refresh, run at class load, must have run before any other
 * call.
 */
package com.brivanex.oms.cartridgemgmt.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.cartridgemgmt.DeployCartridgeRequest;
import com.brivanex.oms.logging.ThreadLogAppender;
import com.brivanex.oms.model.MetaDataManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.LocalCache;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.sce.cartridgemanagement.ws.sdk.CartridgeDAO;
import oracle.communications.sce.cartridgemanagement.ws.sdk.CartridgeKey;
import oracle.communications.sce.cartridgemanagement.ws.sdk.DeploymentCommandStateType;
import oracle.communications.sce.cartridgemanagement.ws.sdk.PropertyType;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DeployCartridgeCache {

    /**
     * Log buffer whose text is appended to the cached request's log when logUpdated finds an
     * update due, and unconditionally on close; the buffer is emptied only after a successful
     * write to the cache.
     */
    private static class CachedLogBuffer extends ThreadLogAppender.LogBuffer {

        /**
         * Time in epoch milliseconds after which buffered text may be flushed; each flush resets
         * it to now plus 1000.
         */
        private long nextUpdate;
        private final CartridgeKey key;

        public CachedLogBuffer(final CartridgeKey key) {

            // Name, version and session ID are all needed to build the lock key and the session
            // lookup in updateCachedDeploymentLog; the cartridge type is not used here.
            assert (key != null);
            assert (key.getCartridgeName() != null);
            assert (key.getVersionId() != null);
            assert (key.getSessionId() != null);

            this.key = key;
            // Starts the throttle clock, so the first flush is not due until a second has passed
            // unless an immediate update is signalled.
            scheduleNextCacheUpdate();
        }

        @Override
        protected final void logUpdated() {
            // Checked on every log update; most updates only add to the buffer, and the cache
            // write happens at most about once a second.
            if (isUpdateDue()) {
                updateCachedDeploymentLog();
            }
        }

        @Override
        protected final void close() {
            // Flushes without the timing check so the last text is not held back; if the request
            // is no longer cached, nothing is written.
            updateCachedDeploymentLog();
        }

        /**
         * Empties the buffer because its text has just been appended to the cached log, then sets
         * the next due time. Example: a flush at 5000 ms sets nextUpdate to 6000.
         */
        private void scheduleNextCacheUpdate() {
            if (length() > 0)
                getBuffer().delete(0, length());
            nextUpdate = 1000L + System.currentTimeMillis();
        }

        /**
         * An empty buffer is never due, even when immediateUpdate() is set; otherwise a flush is
         * due once the second has passed or an immediate update was requested.
         */
        private boolean isUpdateDue() {
            return length() > 0 && // avoid too many updates if no log messages coming
                    (System.currentTimeMillis() > nextUpdate ||
                            immediateUpdate());
        }

        private final void updateCachedDeploymentLog() {

            // The session ID selects the request; name and version form the same lock key that
            // every other mutator of this request takes.
            final String sessionId = key.getSessionId();
            final MultiKey mkey = new MultiKey(key.getCartridgeName(), key.getVersionId());

            ((NamedCache) nsvBaseddeployCartridgeRequests).lock(mkey, -1L);
            try {
                // The instance read here is changed and then put back; the put is what makes the
                // new log visible through the cache.
                DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
                if (tmpReq != null) {
                    StringBuffer buf = tmpReq.getLog();
                    // The first flush creates the log from the buffer; later flushes append to the
                    // existing log.
                    tmpReq.setLog(buf == null ? new StringBuffer(getBuffer()) : buf.append(getBuffer()));
                    // The time-to-live is held in minutes and converted to milliseconds, e.g. 30
                    // gives 1,800,000; rewriting the entry also renews its expiry.
                    final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                    ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
                    // Reached only when the request was found, so text captured for a request that
                    // is missing stays buffered and the due time is not reset.
                    scheduleNextCacheUpdate();
                }
            } finally {
                ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(mkey);
            }
        }
    }

    private static final Log log = LogFactory.getLog(DeployCartridgeCache.class);

    /**
     * Milliseconds in one minute; it multiplies every time-to-live held in minutes.
     */
    private static final int MINUTE = 60 * 1000;
    
    /*
     * near cache will be created only in cluster mode. otherwise, cache prefix
     * is name prefix
     */
    private static final String CACHE_PREFIX = BusinessRequestBalancer.instance().isCluster() ? "near-"
            : "osm-local-simple-expiry-";
    /**
     * Decided once at class load from the cluster mode; in cluster mode the status map uses a
     * different prefix from the other caches, and outside it all four share the local prefix.
     */
    private static final String REPLICATED_CACHE_PREFIX = BusinessRequestBalancer.instance().isCluster() ? "repl-"
            : "osm-local-simple-expiry-";
    
    /**
     * The name is built by concatenating the Class object itself, so it holds its toString form,
     * while the status map name uses getName(); changing either form changes which cache the name
     * resolves to.
     */
    private static final String NS_V_BASED_DEPLOY_CARTRIDGE_REQUESTS = CACHE_PREFIX + DeployCartridgeCache.class
            + "-nsvBaseddeployCartridgeRequests";
    /**
     * Maps cartridge name plus version to the session ID of the request last added for it. Locks
     * on its keys serialize every update path in this class, including those that only touch the
     * session cache.
     */
    private static Map<MultiKey, String> nsvBaseddeployCartridgeRequests;

    private static final String SESSIONID_BASED_DEPLOY_CARTRIDGE_REQUESTS = CACHE_PREFIX + DeployCartridgeCache.class
            + "-sessioIDBaseddeployCartridgeRequests";
    /**
     * Session ID to request, holding the state flags, failure, and log written by the mutators and
     * the log buffer.
     */
    private static Map<String, DeployCartridgeRequest> sessioIDBaseddeployCartridgeRequests;

    private static final String SESSIONID_BASED_DEPLOY_CARTRIDGE_STATUS = REPLICATED_CACHE_PREFIX
            + DeployCartridgeCache.class.getName() + "-sessioIDBaseddeployStatusMap";
    /**
     * Session ID to final deployment state, written by remove so the outcome is still readable
     * after the request entries are gone.
     */
    private static NamedCache sessioIDBaseddeployStatusMap;

    private static final String REQUEST_NEXT_SESSIONID = CACHE_PREFIX + DeployCartridgeCache.class
            + "-requestNextSessionID";
    /**
     * Holds only the NEXT_SESSIONID entry, the next value generateSessionID will hand out.
     */
    private static Map<String, Long> requestNextSessioID;
    
    private static final String NEXT_SESSIONID = "nextSessionID";
    /**
     * First session ID issued when no counter is stored yet.
     */
    private static final long NEXT_SESSION_ID = 1000L;
    
    /**
     * Cartridge objects kept in this process only, under the key built by cartridgeKey2MultiKey; a
     * lookup on another cluster member or after expiry gives a null cartridge.
     */
    private static Map<MultiKey, CartridgeDAO> keyedLocalDeployCartridges;

    private static final String DeployCartridgeLocalCacheSizeParam = DeployCartridgeCache.class.getName()
            + ".DeployCartridgeLocalCacheSize";
    
    /**
     * Maximum entries for the local cartridge cache, read from the metadata parameter named above,
     * defaulting to 1000.
     */
    private static final int DefaultDeployCartridgeLocalCacheSize = MetaDataManager.getMetaData().getParameterAsInt(
            DeployCartridgeLocalCacheSizeParam, 1000);

    private static final int DEFAULT_MAP_SIZE = DefaultDeployCartridgeLocalCacheSize;
    
    /**
     * Default expiry in milliseconds, used for the local cartridge cache as a whole; per-entry
     * puts override it with the request's own time-to-live.
     */
    private static final int DEFAULT_TIMEOUT = DeployCartridgeRequest.DefaultDeployCartridgeRequestTimeToLiveMinutes
            * MINUTE;
    
    private static final int DEFAULT_FLUSH_DELAY = DEFAULT_TIMEOUT;

    static {
        // Runs once at class load so that every cache field is set before any static method is
        // used.
        refresh();
    }

    private DeployCartridgeCache() {
    }

    /**
     * Acquires the four named caches again; the local cartridge cache is created only on the first
     * call and emptied on every call, so cartridges stored before a refresh can no longer be
     * reattached.
     */
    public static void refresh() {

        nsvBaseddeployCartridgeRequests = CacheFactory.getCache(NS_V_BASED_DEPLOY_CARTRIDGE_REQUESTS);
        sessioIDBaseddeployCartridgeRequests = CacheFactory.getCache(SESSIONID_BASED_DEPLOY_CARTRIDGE_REQUESTS);
        requestNextSessioID = CacheFactory.getCache(REQUEST_NEXT_SESSIONID);
        sessioIDBaseddeployStatusMap = CacheFactory.getCache(SESSIONID_BASED_DEPLOY_CARTRIDGE_STATUS);
        if (keyedLocalDeployCartridges == null) {
            keyedLocalDeployCartridges = new LocalCache(DEFAULT_MAP_SIZE, DEFAULT_TIMEOUT);
            ((LocalCache) keyedLocalDeployCartridges).setEvictionType(0);
        }
        keyedLocalDeployCartridges.clear();
    }

    /**
     * Releases the named caches and empties the local cache; refresh must run again before further
     * use, because the fields still point at released caches.
     */
    public static void release() {
        ((NamedCache) nsvBaseddeployCartridgeRequests).release();
        ((NamedCache) sessioIDBaseddeployCartridgeRequests).release();
        sessioIDBaseddeployStatusMap.release();
        keyedLocalDeployCartridges.clear();
        ((NamedCache) requestNextSessioID).release();
    }
    
    /**
     * The lock on the counter key makes the read and increment atomic across callers. Example:
     * with no counter stored it returns "1000" and stores 1001; the next call returns "1001".
     */
    public static String generateSessionID() {
        Long nextId = null;
        ((NamedCache) requestNextSessioID).lock(NEXT_SESSIONID, -1L);
        try {
            nextId = getRequestNextSessionId();
            if (nextId == null){
                nextId = NEXT_SESSION_ID;
            }
            setRequestNextSessionId(nextId + 1L);
        }finally{
            ((NamedCache) requestNextSessioID).unlock(NEXT_SESSIONID);
        }
        return Long.toString(nextId);
    }

    /**
     * 
     * It is to create deploy cartridge request
     * 
     * @param cartridge
     * @param environmentProperties
     * @return
     * @throws IOException
     * @throws OMSException
     */
    public static DeployCartridgeRequest createDeployCartridgeRequest(CartridgeDAO cartridge,
            Collection<PropertyType> environmentProperties) throws IOException, OMSException {

        // The request is built from the cartridge and properties and then published to all three
        // caches by add before it is returned.
        DeployCartridgeRequest req = new DeployCartridgeRequest(cartridge, environmentProperties);
        add(req);
        return req;
    }

    /**
     * 
     * It is the way to get deploy request from nameSpace and version
     * 
     * @param ns
     * @param version
     * @return
     */
    public static DeployCartridgeRequest get(String ns, String version) {

        // Both lookups run under the name/version lock so the session ID read cannot be paired
        // with a request that add or remove is replacing at the same time.
        final MultiKey key = new MultiKey(ns, version);
        DeployCartridgeRequest ret = null;

        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // get session ID from namsSpace&version based cache
            final String reqSessionId = nsvBaseddeployCartridgeRequests.get(key);
            DeployCartridgeRequest tmp = sessioIDBaseddeployCartridgeRequests.get(reqSessionId);
            if (tmp != null) {
                // A copy is returned so that changes made by the caller do not reach the cache;
                // the cartridge is reattached from the local cache and may be null.
                ret = tmp.copyMe();
                ret.setCartridge(keyedLocalDeployCartridges.get(cartridgeKey2MultiKey(ret
                        .getCartridgeKey())));
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }
        return ret;
    }

    /**
     * Unlike the name/version lookup this takes no lock; it still returns a copy with the
     * cartridge reattached.
     */
    public static DeployCartridgeRequest get(String requestID) {

        DeployCartridgeRequest ret = null;
        DeployCartridgeRequest tmp = sessioIDBaseddeployCartridgeRequests.get(requestID);
        if (tmp != null) {
            ret = tmp.copyMe();
            ret.setCartridge(keyedLocalDeployCartridges.get(cartridgeKey2MultiKey(ret.getCartridgeKey())));
        }
        return ret;
    }

    /**
     * Returns the instance read from the cache, not a copy; the mutators change it and put it back
     * while holding the name/version lock.
     */
    public static DeployCartridgeRequest getWithoutCopy(String requestID) {

        DeployCartridgeRequest ret = sessioIDBaseddeployCartridgeRequests.get(requestID);
        if (ret != null) {
            ret.setCartridge(keyedLocalDeployCartridges.get(cartridgeKey2MultiKey(ret.getCartridgeKey())));
        }
        return ret;
    }

    public static boolean isCartridgeDeployInProgress(String ns, String version) {

        DeployCartridgeRequest req = get(ns, version);
        // Only the running state counts as in progress; a missing request or any other state
        // returns false.
        if (req != null && req.getState().equals(DeploymentCommandStateType.running)) {
            return true;
        }
        return false;
    }

    /**
     * Session ID and type are part of the key, so two requests for the same name and version keep
     * separate cartridge entries.
     */
    private static MultiKey cartridgeKey2MultiKey(final CartridgeKey ckey) {
        return new MultiKey(ckey.getCartridgeName(), ckey.getVersionId(), ckey.getSessionId(), ckey.getCartridgeType());
    }

    /**
     * Adds the deploy cartridge request to the caches
     * 
     * @param request
     */
    public static void add(DeployCartridgeRequest request) {

        // All three writes share one time-to-live and happen under the lock. A second add for the
        // same name and version replaces the session ID mapping, leaving the earlier request
        // reachable only by its own session ID.
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        final String reqSessionId = request.getSessionID();
        // Example: a time-to-live of 10 minutes gives 600,000 ms for each of the three entries.
        final long timeout = MINUTE * request.getDeployCartridgeRequestTimeToLiveMinutes();

        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            ((NamedCache) nsvBaseddeployCartridgeRequests).put(key, reqSessionId, timeout);
            ((LocalCache) keyedLocalDeployCartridges).put(cartridgeKey2MultiKey(request.getCartridgeKey()),
                    request.getCartridge(), timeout);
            ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(reqSessionId, request, timeout);
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }
    }

    /**
     * Drops the cartridge from the local cache and closes its attachment's input stream; an
     * IOException is only logged, and the attachment is cleared either way.
     */
    private static void removeCartridge(final CartridgeKey key) {

        CartridgeDAO cartridge = keyedLocalDeployCartridges.remove(cartridgeKey2MultiKey(key));
        if (cartridge != null) {
            try {
                if (cartridge.getAttachment() != null) {
                    cartridge.getAttachment().getDataSource().getInputStream().close();
                }
            } catch (IOException e) {
                log.warn("Fail to release cartridge resources due to ", e);
            } finally {
                if (cartridge.getAttachment() != null) {
                    cartridge.setAttachment(null);
                }
            }
        }
    }

    private static void updateDeployStatusMap(final String sessionId, final DeploymentCommandStateType deployStatus,
            final long timeout) {
        // Expiry is passed per entry, so each final state lasts for its request's time-to-live.
        sessioIDBaseddeployStatusMap.put(sessionId, deployStatus, timeout);
    }

    /**
     * Returns the cache itself rather than a copy, so callers see later puts and expiries.
     */
    public static Map<String, DeploymentCommandStateType> getDeployStatusMap() {
        return sessioIDBaseddeployStatusMap;
    }

    /**
     * Removes the deploy cartridge request from the caches
     * 
     * @param request
     */
    public static void remove(DeployCartridgeRequest request) {

        final String sessionId = request.getSessionID();
        final String cartridgeName = request.getCartridgeName();
        final String cartridgeVer = request.getCartridgeVersion();
        if (log.isDebugEnabled()) {
            log.debug("deploy request removed from cache:" + sessionId);
        }

        // The final state is recorded before the entries are removed, so it stays readable once
        // the request is gone.
        updateDeployStatusMap(sessionId, request.getState(), MINUTE * request.getDeployCartridgeRequestTimeToLiveMinutes()); 

        MultiKey key = new MultiKey(cartridgeName, cartridgeVer);
        String reqSessionId = null;
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // Cartridge, session entry and name/version mapping are removed under one lock so that
            // a concurrent get sees either all of them or none.
            removeCartridge(request.getCartridgeKey());
            DeployCartridgeRequest req = sessioIDBaseddeployCartridgeRequests.remove(sessionId);
            if (log.isDebugEnabled()) {
                log.debug("deploy request removed from sessioIDBaseddeployCartridgeRequests cache:" + sessionId);
            }
            reqSessionId = nsvBaseddeployCartridgeRequests.remove(key);
            if (log.isDebugEnabled()) {
                log.debug("deploy request removed from nsvBaseddeployCartridgeRequests cache:" + key);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }
        // Compares the session ID that was mapped to this name and version with the request's own.
        // Example: removing session "1002" while the mapping held "1005" logs the error; so does a
        // mapping that had already expired, giving null.
        if ((sessionId != null && !sessionId.equals(reqSessionId))
                || (reqSessionId != null && !reqSessionId.equals(sessionId))) {
            log.error("data inconsistency exists in cache for cartridge [" + cartridgeName + ":" + cartridgeVer + "]");
        }
    }

    /**
     * This is set failed exception
     * 
     * @param request
     */
    public static void setFailureException(DeployCartridgeRequest request, Exception deploymentException) {
        // Same pattern as the other setters: under the name/version lock, set the value on the
        // caller's object, then on the cached request, and put that back to publish it and renew
        // its expiry.
        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // The caller's object is updated even when the request is no longer cached.
            request.setFailureException(deploymentException);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setFailureException(deploymentException);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }
    }

    /**
     * This is set the state
     * 
     * @param request
     */
    public static void setState(DeployCartridgeRequest request, DeploymentCommandStateType state) {
        // Follows the same lock, set, and put-back steps as setFailureException, so the state
        // change becomes visible to isCartridgeDeployInProgress through the cache.
        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            request.setState(state);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setState(state);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }
    }

    /**
     * Install the handler which will capture and cache the deployment log
     * 
     * @param key
     */
    public static void activateDeploymentLog(final CartridgeKey key) {
        // Hands a new buffer for this key to ThreadLogAppender.start; from then on its flushes go
        // to the request with the key's session ID.
        final CachedLogBuffer buffer = new CachedLogBuffer(key);
        ThreadLogAppender.start(buffer);
    }

    /**
     * Stop the handler if any active
     */
    public static void deactivateDeploymentLog() {
        // Stops log capture through ThreadLogAppender.stop, which is expected to reach the
        // buffer's close and so its final flush.
        ThreadLogAppender.stop();
    }

    /**
     * This can be called from whatever thread. It is just sending a signal to
     * the log buffer managing thread.
     */
    public static void setImmediateUpdateOnDeployemntLog() {
        // Only raises the immediate-update signal; the flush still happens in the buffer's own
        // logUpdated and only once it holds text.
        ThreadLogAppender.setImmediateUpdate();
    }

    /**
     * This is get the deploy reqeust's Log
     * 
     * @param ckey
     */
    public static String getDeploymentLog(final CartridgeKey ckey) {
        // Returns the request's progressing log, or null when the request is not cached; reading
        // also rewrites the entry, which renews its expiry.
        String ret = null;
        if (log.isDebugEnabled()) {
            log.debug("deploy request's Log updated in cache:" + ckey.getSessionId() + " starting...");
        }

        final String sessionId = ckey.getSessionId();
        final MultiKey mkey = new MultiKey(ckey.getCartridgeName(), ckey.getVersionId());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(mkey, -1L);
        try {
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                // set the data to return
                ret = tmpReq.getProgressingLog();
                // update timeout to keep it alive
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(mkey);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's Log updated in cache:" + ckey.getSessionId() + " finished");
        }
        return ret;
    }

    /**
     * This is set the cancelRunningDeployment
     * 
     * @param request
     */
    public static void setCancelRunningDeployment(DeployCartridgeRequest request, boolean cancelRunningDeployment) {
        // The debug lines before and after bracket the whole locked update.
        if (log.isDebugEnabled()) {
            log.debug("deploy request's CancelRunningDeployment updated in cache:" + request.getSessionID()
                    + " starting...");
        }

        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // Applied to the caller's object first so it matches the cache even if the cached
            // entry has expired.
            request.setCancelRunningDeployment(cancelRunningDeployment);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setCancelRunningDeployment(cancelRunningDeployment);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's CancelRunningDeployment updated in cache:" + request.getSessionID()
                    + " finished");
        }
    }

    /**
     * This is set the runningDeploymentCancelled
     * 
     * @param request
     */
    public static void setRunningDeploymentCancelled(DeployCartridgeRequest request,
            boolean runningDeploymentCancelled) {
        if (log.isDebugEnabled()) {
            log.debug("deploy request's RunningDeploymentCancelled updated in cache:" + request.getSessionID()
                    + " starting...");
        }

        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // The flag is written to both objects under the same lock as every other field, so it
            // cannot overwrite a concurrent state or log update.
            request.setRunningDeploymentCancelled(runningDeploymentCancelled);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setRunningDeploymentCancelled(runningDeploymentCancelled);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's RunningDeploymentCancelled updated in cache:" + request.getSessionID()
                    + " finished");
        }
    }

    /**
     * This is set the systemConfigurationDeploymentComplete
     * 
     * @param request
     */
    public static void setSystemConfigurationDeploymentComplete(DeployCartridgeRequest request, boolean isComplete) {
        if (log.isDebugEnabled()) {
            log.debug("deploy request's SystemConfigurationDeploymentComplete updated in cache:"
                    + request.getSessionID() + " starting...");
        }

        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // Same lock, set, and put-back sequence; the put-back also renews the request's
            // expiry.
            request.setSystemConfigurationDeploymentComplete(isComplete);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setSystemConfigurationDeploymentComplete(isComplete);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's SystemConfigurationDeploymentComplete updated in cache:"
                    + request.getSessionID() + " finished");
        }
    }

    /**
     * This is set the pluginDeploymentComplete
     * 
     * @param request
     */
    public static void setPluginDeploymentComplete(DeployCartridgeRequest request, boolean isComplete) {
        if (log.isDebugEnabled()) {
            log.debug("deploy request's PluginDeploymentComplete updated in cache:" + request.getSessionID()
                    + " starting...");
        }

        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // The setter name is spelled as it stands on the request class, both here and on the
            // cached copy.
            request.setPluginDeployemntComplete(isComplete);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setPluginDeployemntComplete(isComplete);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's PluginDeploymentComplete updated in cache:" + request.getSessionID()
                    + " finished");
        }
    }

    /**
     * This is set the modelDeploymentComplete
     * 
     * @param request
     */
    public static void setModelDeploymentComplete(DeployCartridgeRequest request, boolean isComplete) {
        if (log.isDebugEnabled()) {
            log.debug("deploy request's ModelDeploymentComplete updated in cache:" + request.getSessionID()
                    + " starting...");
        }

        final String sessionId = request.getSessionID();
        final MultiKey key = new MultiKey(request.getCartridgeName(), request.getCartridgeVersion());
        ((NamedCache) nsvBaseddeployCartridgeRequests).lock(key, -1L);
        try {
            // As in the other setters, nothing is written to the cache when the session ID no
            // longer resolves to a request.
            request.setModelDeployemntComplete(isComplete);
            DeployCartridgeRequest tmpReq = getWithoutCopy(sessionId);
            if (tmpReq != null) {
                tmpReq.setModelDeployemntComplete(isComplete);
                final long timeout = MINUTE * tmpReq.getDeployCartridgeRequestTimeToLiveMinutes();
                ((NamedCache) sessioIDBaseddeployCartridgeRequests).put(sessionId, tmpReq, timeout);
            }
        } finally {
            ((NamedCache) nsvBaseddeployCartridgeRequests).unlock(key);
        }

        if (log.isDebugEnabled()) {
            log.debug("deploy request's ModelDeploymentComplete updated in cache:" + request.getSessionID()
                    + " finished");
        }
    }

    public static Collection<DeployCartridgeRequest> getCartridgeRequests() {
        // Wrapped as unmodifiable so callers cannot remove requests through it; removal goes
        // through remove, which also clears the other caches.
        return Collections.unmodifiableCollection(sessioIDBaseddeployCartridgeRequests.values());
    }
    
    
    /**
     * Reads the counter without taking the lock; generateSessionID holds the lock around its own
     * read and write.
     */
    public static Long getRequestNextSessionId() {
        return requestNextSessioID.get(NEXT_SESSIONID);
    }

    /**
     * An expiry of -1 means the counter entry never expires.
     */
    public static void setRequestNextSessionId(Long nextSessionId) {
        ((NamedCache) requestNextSessioID).put(NEXT_SESSIONID, nextSessionId, -1L);
    }
}
