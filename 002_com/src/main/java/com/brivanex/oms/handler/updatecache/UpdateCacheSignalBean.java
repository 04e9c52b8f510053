package com.brivanex.oms.handler.updatecache;

import com.brivanex.oms.model.MetaDataManager;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message-driven bean on the internal signal topic: a RefreshServer signal (the SIGNAL property
 * that the Ant task OMSRefresh publishes) refreshes the metadata cache as UpdateCacheHandlerEJB
 * does, the items of its text (&lt;RefreshServer&gt;&lt;item&gt;...&lt;/item&gt;&lt;/RefreshServer&gt;)
 * or, for a signal without text, the whole cache. Other signals are left alone.
 */
@MessageDriven(mappedName = "mslv/oms/oms1/internal/jms/InternalSignalTopic",
    activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")
    })
public class UpdateCacheSignalBean implements MessageListener {

    // On a topic every subscriber gets its own copy, so each bean instance that subscribes
    // refreshes its own cache.
    private static final String SIGNAL_PROPERTY_NAME = "SIGNAL";
    private static final String UPDATE_CACHE_SIGNAL = "RefreshServer";
    private static final Log LOG = LogFactory.getLog(UpdateCacheSignalBean.class);

    @Override
    public void onMessage(Message message) {
        try {
            // The match is exact and case-sensitive. A missing property gives null, which never
            // matches.
            if (UPDATE_CACHE_SIGNAL.equals(message.getStringProperty(SIGNAL_PROPERTY_NAME))) {
                // Only a TextMessage carries the item list. Any other message type refreshes the
                // whole cache.
                if (message instanceof TextMessage) {
                    MetaDataManager.refreshItems(((TextMessage) message).getText());
                } else {
                    MetaDataManager.refresh();
                }
            }
        } catch (JMSException e) {
            LOG.error("Cannot read the signal " + message, e);
        }
    }
}
