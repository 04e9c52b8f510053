/*
 * Builds an internal event request from a class name at run time: the class is loaded through the
 * calling thread's context class loader and created through its (int, String) constructor with the
 * client type and user ID. Any failure is logged and rethrown as InternalEventException.
 */
package oracle.communications.ordermanagement.handler.internalevent;

import oracle.communications.ordermanagement.internalevent.InternalEventException;
import oracle.communications.ordermanagement.internalevent.InternalEventRequestProvider;
import oracle.communications.ordermanagement.request.InternalEventRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerInternalEventRequestProvider implements InternalEventRequestProvider
{
    private static final  Log LOG = LogFactory.getLog( AppServerInternalEventRequestProvider.class );
    
    @Override
    public InternalEventRequest newInternalEventRequest( final String requestImplName, final int clientType, final String userID ) throws InternalEventException
    {
        try
        {
            //load the request implementation through the current thread's context classloader
            final Class requestImplClass = Thread.currentThread().getContextClassLoader().loadClass( requestImplName );
            
            // The class must have a public constructor taking exactly (int, String) and must
            // implement InternalEventRequest; otherwise reflection or the cast fails here.
            return ( InternalEventRequest )requestImplClass.getConstructor( int.class, String.class ).newInstance( clientType, userID );
        }
        catch( Exception x )
        {
            // A missing class, a missing constructor, an exception thrown by the constructor or a
            // failed cast all end here, logged and wrapped with the cause kept.
            LOG.error( x.getLocalizedMessage(), x );
            throw new InternalEventException( x.getLocalizedMessage( ), x );
        }
    }
}
