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
 * Class to provide a mechanism to invoke an Invocable on a new thread within coherence and wait for it to complete.
 *   Ownership of this object needs to be local, since queue of completed invocables could potentially build up if this class
 *   if referenced for the lifetime of the server and consumers of the queue are not keeping up
 */
public class BlockingInvocableExecutor < V >
{
	
	private final static Log LOG = LogFactory.getLog( BlockingInvocableExecutor.class );
    /**
     * Invoke the specified invocable on a single member and return the invocable result
     *
     * @param is         The invocation serviced to be used for the invocation
     * @param invocable  The invocable to be executed
     * @param member     The member to execute on or function based Id to invoke with
     * @return A single invocableResult for that member or function based id
     */
    public InvocableResult< V > execute( InvocationService is, AbstractTypeSafeInvocable< V > invocable, Member member )
    {
        Set< Member > members = null;
        if ( member != null )
        {
            // Add 1 just to keep map from resizing when only 1 entry is added
            members = new HashSet< Member >( 1 );
            members.add( member );
        }

        Map< Member, InvocableResult< V > > results = execute( is, invocable, members );

        if ( MapUtils.isNotEmpty( results ) )
        {
            // With one target the map holds at most one entry; with a null member every service
            // member ran and an arbitrary one of their results is returned.
            return results.values().iterator().next();
        }

        // An empty or null map yields a result with a null value rather than null itself, so
        // callers need not null-check.
        return new InvocableResult< V >( ( V ) null );
    }
	
	/**
	 * Creates separate InvocableResults with the passed exception on them for each corresponding member
	 * in the set. Used to create return map in case of interruption of the calling thread.
	 * 
	 * @param members		Members to create result for
	 * @param x				exception
	 * @return new map of memebers and InvocableResult with exception inside
	 */
	private Map<Member, InvocableResult< V >> createInterruptedResults(Set<Member> members, InterruptedException x )
	{
		// members must be non-null here, since size() is called before the emptiness check.
		Map<Member, InvocableResult< V >> results = new HashMap<Member, InvocableResult< V >>( members.size() );
		if( CollectionUtils.isNotEmpty(members))
		{
			for( Member member: members )
			{
				results.put(member, new InvocableResult<V>(x) );
			}
		}
		return results;
	}

    /**
     * Invocable the specified invocable on a all members and return collection of results
     *
     * @param is         The invocation serviced to be used for the invocation
     * @param invocable  The invocable to be executed
     * @return A collection containing a result for each coherence member
     */
    public Map< Member, InvocableResult< V > > execute( InvocationService is, AbstractTypeSafeInvocable< V > invocable )
    {
        return execute( is, invocable, ( Set< Member > ) null );
    }

    /**
     * Invocable the specified invocable on a set of members and return collection of results
     *
     * @param is         The invocation serviced to be used for the invocation
     * @param invocable  The invocable to be executed
     * @param members    The set of members or function based Ids to invoke with
     * @return A collection containing a result for each member specified
     */
    public Map< Member, InvocableResult< V > > execute( InvocationService is, AbstractTypeSafeInvocable< V > invocable, final Set< Member > members )

    {
        BlockingQueue< Map< Member, InvocableResult< V > > > resultQueue = doExecute( is, invocable, members );

        Map< Member, InvocableResult< V > > results;
        try
        {
            // Blocks with no time limit until invocationCompleted posts the map; a service that
            // never completes the invocation leaves this thread waiting.
            results = resultQueue.take();
        } catch ( InterruptedException e )
        {
        	LOG.warn(e.getMessage(), e);
            // With no members given, the result map lists every current service member, each
            // holding the interrupt exception.
            results = createInterruptedResults( CollectionUtils.isNotEmpty(members) ? members : is.getInfo().getServiceMembers(), e );
        }
        return results;
    }

    /**
     * Invocable the specified invocable on a single member and return the invocable result
     *
     * @param is         The invocation serviced to be used for the invocation
     * @param invocable  The invocable to be executed
     * @param member     The member to execute on or function based Id to invoke with
     * @param timeout    The maximum time to wait for execution to complete
     * @param timeUnit   The unit of the timeout
     * @return A single invocableResult for that member
     * @throws InterruptedException if interrupted while waiting
     */
    public InvocableResult< V > execute( InvocationService is, AbstractTypeSafeInvocable< V > invocable, Member member, long timeout, TimeUnit timeUnit ) throws InterruptedException
    {
        Set< Member > members = null;
        if ( member != null )
        {
            // Add 1 just to keep map from resizing when only 1 entry is added
            members = new HashSet< Member >( 1 );
            members.add( member );
        }

        Map< Member, InvocableResult< V > > results = execute( is, invocable, members, timeout, timeUnit );

        if ( MapUtils.isNotEmpty( results ) )
        {
            return results.values().iterator().next();
        }

        return new InvocableResult< V >( ( V ) null );
    }

    /**
     * Invocable the specified invocable on a set of members and return collection of InvocableResults
     *
     * @param is         The invocation serviced to be used for the invocation
     * @param invocable  The invocable to be executed
     * @param members    The set of members or function based Ids to invoke with
     * @param timeout    The maximum time to wait for execution to complete
     * @param timeUnit   The unit of the timeout
     * @return A collection containing a result for each member specified, or null if the timeout elapsed
     * @throws InterruptedException if interrupted while waiting
     */
    public Map< Member, InvocableResult< V > > execute( InvocationService is, AbstractTypeSafeInvocable< V > invocable, final Set< Member > members, long timeout, TimeUnit timeUnit ) throws InterruptedException
    {
        BlockingQueue< Map< Member, InvocableResult< V > > > resultQueue = doExecute( is, invocable, members );

        // Returns null if the timeout elapses first; the invocation keeps running and its map is
        // later added to a queue nobody reads.
        Map< Member, InvocableResult< V > > results = resultQueue.poll( timeout, timeUnit );

        return results;
    }


    /**
     * Actually perform the execution on the specified
     *
     * @param is        The invocation serviced to be used for the invocation
     * @param invocable The invocable to be executed
     * @param members   The set of members or function based Ids to invoke with
     * @return The BlockingQeue
     */
    protected final BlockingQueue< Map< Member, InvocableResult< V > > > doExecute( InvocationService is, AbstractTypeSafeInvocable< V > invocable, final Set< Member > members )
    {

        // Capacity 1 is enough because the observer adds exactly one map, in invocationCompleted,
        // for each call.
        BlockingQueue< Map< Member, InvocableResult< V > > > resultQueue = new ArrayBlockingQueue< Map< Member, InvocableResult< V > > >( 1 );

        // A null member set is passed through as-is, which the invocation service takes as every
        // service member; the observer is then sized with an expected count of 0, which only
        // affects initial map capacity.
        is.execute( invocable, members, new Observer( resultQueue, CollectionUtils.isNotEmpty(members) ? members.size():0 ) );

        return resultQueue;
    }

    /**
     * Collects per-member outcomes into a concurrent map because the service can report members
     * from different threads, then hands the whole map over once.
     */
    class Observer implements InvocationObserver {
        final Map< Member, InvocableResult< V > > results;
        Collection< Map< Member, InvocableResult< V > > > allResults;

        public Observer( Collection< Map< Member, InvocableResult< V > > > allResults, int numberOfExpectedResults )
        {
            this.allResults = allResults;

            // Set the capacity to the number expected to avoid resizing the list
            this.results = new ConcurrentHashMap< Member, InvocableResult< V > >( numberOfExpectedResults );
        }

        public void invocationCompleted()
        {
            // Adds the same map instance the callbacks wrote into; any callback arriving
            // afterwards still mutates what the caller received.
            allResults.add( results );
        }

        @SuppressWarnings("unchecked")
        public void memberCompleted( Member member, Object result )
        {
            // A Throwable returned as a normal result is stored as a failure rather than as a
            // value of type V.
            if( result instanceof Throwable )
            {
                results.put( member, new InvocableResult< V >( ( Throwable ) result ) );
            }
            else
            {
                results.put( member, new InvocableResult< V >( ( V ) result ) );
            }
        }

        public void memberFailed( Member member, Throwable throwable )
        {
            results.put( member, new InvocableResult< V >( throwable ) );
        }

        public void memberLeft( Member member )
        {
            // A member that left is recorded with a null value, not an exception, so callers
            // cannot tell it from a null result by the exception alone.
            results.put( member, new InvocableResult< V >( ( V ) null ) );
        }
    }
}
