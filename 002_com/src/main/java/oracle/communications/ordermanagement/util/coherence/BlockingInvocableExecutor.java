package oracle.communications.ordermanagement.util.coherence;

import com.tangosol.net.InvocationObserver;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The BlockingInvocableExecutor, as its name suggests, will block until a result is returned.  InvocationServices do not
 * block but rather return the result asychronously.
 * 
 * This Executor does not log Throwables thrown by the Invocable but LOGs any InterruptedExceptions. The Throwable is encapsulated
 * inside the returned InvocableResult for interpretation by client applications.
 * 
 * Typical usage:  
 * 
 * BlockingInvocableExecutor&lt;MyResultType&gt; be = new BlockingInvocableExecutor&lt;MyResultType&gt;();
 * be.execute(invocationService, invocableInstance...)
 * 
 * The value in the InvocableResult may be null if the member left the cluster during the Invocable's execution.
 *
 * @param <V> Type defining result type
 */
public class BlockingInvocableExecutor<V>
{
    /**
     * Each execute call creates its own queue and Observer, so one instance can be reused across
     * calls.
     */
    private static final Log LOG = LogFactory.getLog(BlockingInvocableExecutor.class);

    public BlockingInvocableExecutor()
    {
    }

    /**
     * Executes the given Invocable on the InvocationService and member specified.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run.
     * @param member the Member on which to run the Invocable.  Specifying null results in the Invocable running on all Members of the
     * InvocationService.
     * @return the first InvocableResult
     */
    public InvocableResult<V> execute(InvocationService is,
                                      AbstractTypeSafeInvocable<V> invocable, 
                                      Member member)
    {
        //create the set from the member
        Set<Member> members = null;
        // A null member leaves members null, which runs on every service member.
        if (member != null)
        {
            members = new HashSet<Member>(1);
            members.add(member);
        }
        //execute the Invocable normally
        Map<Member, InvocableResult<V>> results = execute(is, invocable, members);
        //return the Result if it's not null
        if (MapUtils.isNotEmpty(results))
        {
            // With several members the returned entry is whichever the map iterates first.
            return results.values().iterator().next();
        }
        //result was null, return empty InvocableResult
        return new InvocableResult<V>((V)null);
    }

    private Map<Member, InvocableResult<V>> createInterruptedResults(Set<Member> members, InterruptedException x)
    {
        // members.size() is read before the emptiness check, so a null set throws here.
        Map<Member, InvocableResult<V>> results = new HashMap<Member, InvocableResult<V>>(members.size());
        if (CollectionUtils.isNotEmpty(members))
        {
            for (Member member : members)
            {
                results.put(member, new InvocableResult<V>(x));
            }
        }
        return results;
    }

    /**
     * Executes the given Invocable on all Members of the InvocationService.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run.
     * @return a Map of InvocableResults
     */
    public Map<Member, InvocableResult<V>> execute(InvocationService is,
                                    AbstractTypeSafeInvocable<V> invocable)
    {
        return execute(is, invocable, (Set<Member>)null);
    }

    /**
     * Executes the given Invocable on the InvocationService and member specified.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run.
     * @param members the Members on which to run the Invocable.  Specifying null results in the Invocable running on all Members of the
     * InvocationService.
     * @return a Map of InvocableResults
     */
    public Map<Member, InvocableResult<V>> execute(InvocationService is,
                                                   AbstractTypeSafeInvocable<V> invocable, 
                                                   Set<Member> members)
    {
        BlockingQueue<Map<Member, InvocableResult<V>>> resultQueue = doExecute(is, invocable, members);
        Map<Member, InvocableResult<V>> results = null;
        try
        {
            // Blocks with no time limit until invocationCompleted puts the map on the queue.
            results = resultQueue.take();
        }
        catch (InterruptedException e)
        {
            LOG.warn(e.getMessage(), e);
            //Return an Interrupted result.
            results = createInterruptedResults(CollectionUtils.isNotEmpty(members) ? members : is.getInfo().getServiceMembers(), e);
        }
        return results;
    }

    /**
     * Executes the given Invocable on the InvocationService and member specified.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run.
     * @param member the Member on which to run the Invocable.  Specifying null results in the Invocable running on all Members of the
     * InvocationService.
     * @param timeout the maximum time to wait. Zero and negative values will cause this method to return immediately.
     * @param timeUnit the time unit of the timeout argument.
     * @return the first InvocableResult
     */
    public InvocableResult<V> execute(InvocationService is,
                                      AbstractTypeSafeInvocable<V> invocable, 
                                      Member member, long timeout, TimeUnit timeUnit) throws InterruptedException
    {
        //create the set from the member
        Set<Member> members = null;
        if (member != null)
        {
            members = new HashSet<Member>(1);
            members.add(member);
        }
        //execute the Invocable normally
        Map<Member, InvocableResult<V>> results = execute(is, invocable, members, timeout, timeUnit);
        //return the Result if it's not null
        if (MapUtils.isNotEmpty(results))
        {
            // Also reached when the timed wait returned null, so a timeout looks like a null
            // value.
            return results.values().iterator().next();
        }
        //result was null, return empty InvocableResult
        return new InvocableResult<V>((V)null);
    }

    /**
     * Executes the given Invocable on the InvocationService and member specified.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run.
     * @param members the Members on which to run the Invocable.  Specifying null results in the Invocable running on all Members of the
     * InvocationService.
     * @param timeout the maximum time to wait. Zero and negative values will cause this method to return immediately.
     * @param timeUnit the time unit of the timeout argument.
     * @return a Map of InvocableResults
     */
    public Map<Member, InvocableResult<V>> execute(InvocationService is, AbstractTypeSafeInvocable<V> invocable, 
                                                   Set<Member> members, long timeout, TimeUnit timeUnit) throws InterruptedException
    {
        BlockingQueue<Map<Member, InvocableResult<V>>> resultQueue = doExecute(is, invocable, members);
        // Returns null on timeout; the invocation keeps running and its later result is dropped
        // with the queue.
        return resultQueue.poll(timeout, timeUnit);
    }

    /**
     * This Observer collects the InvocableResults from the InvocationService Members asynchronously.
     *
     */
    class Observer implements InvocationObserver
    {
        /**
         * The queue passed by doExecute; it has capacity 1 and only this observer adds to it.
         */
        Collection<Map<Member, InvocableResult<V>>> allResults;
        final Map<Member, InvocableResult<V>> results;

        /**
         * Constructs a new instance of this class.
         *
         * @param allResults   the result of whole invocation
         * @param numberOfExpectedResults the number of expected results as defined by InvocationService cluster members
         */
        public Observer(Collection<Map<Member, InvocableResult<V>>> allResults, int numberOfExpectedResults)
        {
            this.allResults = allResults;
            //concurrent since memberFailed may be called on threads other than this Invocable's running thread
            this.results = new ConcurrentHashMap<Member, InvocableResult<V>>(numberOfExpectedResults);
        }

        /**
         * signal the completion of the whole invocation
         */
        public void invocationCompleted()
        {
            // add on a full ArrayBlockingQueue throws; each queue gets exactly one observer, so
            // one add is expected.
            allResults.add(this.results);
        }

        /**
         * signal the completion of a member
         *
         * @param member  associated member
         * @param response the member result
         */
        public void memberCompleted(Member member, Object response)
        {
            if (response instanceof Throwable)
            {
                // A Throwable returned as the response, e.g. via setThrowable, is stored as an
                // error rather than a value.
                this.results.put(member, new InvocableResult<V>((Throwable)response));
            }
            else
            {
                // Unchecked cast; a wrong response type fails only when the caller reads the
                // value.
                this.results.put(member, new InvocableResult<V>((V)response));
            }
        }

        /**
         * notify that a member threw a runtime exception
         *
         * @param member  associated member
         * @param throwable the exception thrown by the member
         */
        public void memberFailed(Member member, Throwable throwable)
        {
            this.results.put(member, new InvocableResult<V>(throwable));
        }

        /**
         * notification of a member leaving in the middle of an invocation
         *
         * @param member  associated member
         */
        public void memberLeft(Member member)
        {
            //put a result into the map, this may be overwritten if a result for this member comes in later
            this.results.put(member, new InvocableResult<V>((V)null));
        }
    }

    /**
     * Submits the Invocable to the InvocationService without waiting for the result.
     * 
     * @param is the InvocationService
     * @param invocable the Invocable to run
     * @param members the Member(s) on which the Invocable should be run
     * 
     * @return a BlockingQueue containing the Result Map.
     */
    protected final BlockingQueue<Map<Member, InvocableResult<V>>> doExecute(InvocationService is, AbstractTypeSafeInvocable<V> invocable, 
                                    Set<Member> members)
    {
        //Use a queue with capacity > 0 so we can asynchronously put a result into the queue
        BlockingQueue<Map<Member, InvocableResult<V>>> resultQueue = new ArrayBlockingQueue<Map<Member, InvocableResult<V>>>(1);
        // The expected count only sizes the map; with all members it is 0 and the map grows as
        // results arrive.
        is.execute(invocable, members, new Observer(resultQueue, CollectionUtils.isNotEmpty(members) ? members.size() : 0));
        return resultQueue;
    }
}
