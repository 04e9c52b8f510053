package oracle.communications.ordermanagement.notification;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.OrderViewTemplate;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.handler.order.NotificationOrderNodeSQLData;

/**
 * The two methods are meant to run in sequence. The records built by getDataChangeNotification are
 * the input to fireDataChangeNotification.
 */
public interface DataChangeNotificationManager {

  /**
   * This method is responsible to iterate through the list of node that has
   * been updated, created and/or deleted and prepare a list of records with all
   * data necessary to be stored in the database.
   * 
   * @param orderId
   *          is the identifier of the order.
   * @param template
   *          is the template of the order.
   * @param updateNodes
   *          is the collection of updated nodes.
   * @param deleteNodes
   *          is the collection of nodes that were deleted.
   * @param createNodes
   *          is the collection of nodes that have been created.
   * @param md
   *          is the metadata.
   * @return The list of records for the orderDataNotification table.
   * @throws OMSException
   */
  public List<NotificationOrderNodeSQLData> getDataChangeNotification(
    final long orderId,
    final OrderViewTemplate template,
    final Collection<UpdateNodeSQLData> updateNodes,
    final Collection<DeleteNodeSQLData> deleteNodes,
    final Collection<CreateNodeSQLData> createNodes,
    final MetaData md) throws OMSException;

  /**
   * Stores the list of changes in the order into the orderDataNotification
   * table as a list of rows and fires the notification to registered
   * listeners.
   * 
   * @param orderId
   *          is the identifier of the order.
   * @param version
   *          is the version number of the order changes.
   * @param template
   *          is the template view of the order.
   * @param nodes
   *          is the list of node modified.
   * @param eventDispatcher
   *          is the event dispatcher.
   * @param md
   *          is the metadata.
   * @throws OMSException
   */
  public void fireDataChangeNotification(
    final long orderId,
    final long version,
    final OrderViewTemplate template,
    final List<NotificationOrderNodeSQLData> nodes,
    EventDispatcherLocal eventDispatcher,
    final MetaData md)
    throws OMSException;

}
