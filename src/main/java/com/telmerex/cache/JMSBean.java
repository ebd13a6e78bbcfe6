/*
 * Message-driven bean that forwards cache events arriving over JMS to this JVM's cache event
 * channel. ejbCreate looks up the channel from the CacheFactory singleton and onMessage relies on
 * it, so messages are only handled after creation. Only ObjectMessage instances are read; other
 * message types are dropped without logging, and payloads that are not CacheEvent objects are
 * logged and skipped.
 */
package com.telmerex.cache;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSBean implements MessageDrivenBean, MessageListener {
    private static final Logger LOG = LoggerFactory.getLogger(JMSBean.class);
    private CacheChannel cacheChannel;

    public void setMessageDrivenContext(MessageDrivenContext messageDrivenContext)
            throws
            EJBException {
    }


    public void ejbCreate() {
        this.cacheChannel = CacheFactory.getInstance().getEventChannel();
    }

    public void ejbRemove()
            throws
            EJBException {
    }

    /**
     * Receives a message from JMS and passes it further for processing within
     * current JVM.
     *
     * @param message the message
     */
    public void onMessage(Message message) {
        if (message instanceof ObjectMessage) {
            try {
                // we may expect to receive only cache manager messages for our channel.
                Object payload = ((ObjectMessage) message).getObject();
                if (payload instanceof CacheEvent) {
                    cacheChannel.handleRemoteEvent((CacheEvent) payload);
                } else {
                    LOG.warn("Ignoring unexpected message payload received payload type " +
                            (payload == null
                                    ? "null"
                                    : payload.getClass().getName()));
                }
            } catch (JMSException ex) {
                // A failure to read the object payload is logged and swallowed, so onMessage
                // returns normally.
                LOG.error("JMS Exception occurred during processing of event.", ex);
            }
        }
    }
}
