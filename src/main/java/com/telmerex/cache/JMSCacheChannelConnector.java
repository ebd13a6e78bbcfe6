/*
 * Connects a cache channel to a JMS topic so cache events published on one node reach the listener
 * on the others. configure reads JNDI properties, topic and factory names, a strategy name and
 * optional ActiveMQ REST settings, then builds one JMSClient: a JMS 1.0 topic-API client, a JMS
 * 1.1 generic-API client, or a JMS 1.1 client that polls on its own thread. broadcastEvent and
 * validate connect the client lazily whenever isValid is false. Incoming messages reach
 * handleJmsMessage, and read or connection errors clear isValid and notify the
 * CacheChannelEventListener, so the next broadcast or validate reconnects. configure must run
 * before any other call because client stays null until then, and once close runs, broadcastEvent
 * and validate throw IllegalStateException.
 */
package com.telmerex.cache;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CacheChannelConnector backed by a JMS Topic.
 *
 * <p>
 * This connector supports configuration of the JMS specific properties Topic, JndiContext properties and
 * the TopicConnectionFactory.
 * </p>
 *
 */
public class JMSCacheChannelConnector implements CacheChannelConnector
{
	private static final Logger LOG = LoggerFactory.getLogger(JMSCacheChannelConnector.class);

	private static final String CONFIG_SECTION_CUSTOM_JNDI_CONTEXT = "JndiContext";

    private static final String CONFIG_JMS_TOPIC = "Topic";
    private static final String CONFIG_JMS_TOPIC_FACTORY = "TopicConnectionFactory";

	private static final String CONFIG_JMS_STRATEGY = "Strategy";

	private static final String CONFIG_USE_ACTIVEMQ_REST = "UseActiveMQRest";

	private static final String CONFIG_ACTIVEMQ_REST_CLIENT = "ActiveMQRestClientUser";

	private static final String CONFIG_ACTIVEMQ_REST_CLIENT_SECRET = "ActiveMQRestClientSecret";

	private static final String CONFIG_ACTIVEMQ_REST_ASYNC = "ActiveMQRestAsync";

	private static final String CONFIG_ACTIVEMQ_REST_URL = "ActiveMQRestURL";

	/**
	 * MessageFormat pattern filled in configure: {0} gets the host part of the REST URL, {1} the
	 * literal "Topic" and {2} the configured topic name, so a URL with host h and topic T yields
	 * brokerName=h,destinationType=Topic,destinationName=T.
	 */
	static final String ACTIVEMQ_MBEAN_DEF =
			"org.apache.activemq:type=Broker,brokerName={0},destinationType={1},destinationName={2}";

	/**
	 * Strategy names matched case-sensitively by the switch in configure; the MDB variants build
	 * clients that register no listeners on the connection.
	 */
	private static final String STRATEGY_ASYNC_JMS10 = "AsyncJMS10";
	private static final String STRATEGY_ASYNC_JMS11 = "AsyncJMS11";
	private static final String STRATEGY_ASYNC_JMS10_MDB = "AsyncJMS10MDB";
	private static final String STRATEGY_ASYNC_JMS11_MDB = "AsyncJMS11MDB";
	private static final String STRATEGY_SYNC_JMS11 = "SyncJMS11";

	private static final String DEFAULT_JMS_TOPIC = "SDLTelmerexCacheChannel";
	private static final String DEFAULT_JMS_TOPIC_FACTORY = "TopicConnectionFactory";
	private static final String DEFAULT_JMS_STRATEGY = "AsyncJMS11";

	/**
	 * Upper bound on how long restartPollerThread waits for a previous poller to finish before
	 * starting a new one.
	 */
	private static final int LISTENER_JOIN_TIMEOUT_MILLIS = 5000;
	/**
	 * Each receive call blocks at most this long, so a poller rechecks whether it still owns the
	 * loop at least once per second.
	 */
	private static final int RECEIVE_TIMEOUT_MILLIS = 1000;

	/**
	 * Both flags are volatile because JMS callback threads and the poller thread read and write
	 * them outside the synchronized methods; isClosed is set once by close and never reset.
	 */
	private volatile boolean isClosed = false;
	/**
	 * True only between a successful connect in validate and the next reported failure.
	 */
	private volatile boolean isValid = false;

	private JMSClient client;

	public JMSClient getClient()
	{
		return client;
	}

	/**
	 * No-op listener used whenever none is set, so listener is never null and callbacks need no
	 * null checks.
	 */
	private static CacheChannelEventListener emptyListener = new CacheChannelEventListener()
	{
		public void handleDisconnect()
		{
		}

		public void handleConnect()
		{
		}

		public void handleRemoteEvent(CacheEvent event)
		{
		}
	};

	/**
	 * Method references are bound once per instance and handed to client.connect on every
	 * reconnect.
	 */
	private MessageListener jmsTopicListener = this::handleJmsMessage;

	private ExceptionListener jmsExceptionListener = this::handleJmsException;

	private CacheChannelEventListener listener = emptyListener;

	/**
	 * Must complete without exception before broadcastEvent, validate or close are used, since it
	 * is the only place client is assigned.
	 */
	public void configure(Configuration configuration) throws ConfigurationException
	{
		// Stays null when there is no JndiContext section; the clients then create a default
		// InitialContext from the environment.
		Properties jndiContextProperties = null;
		if(configuration.hasChild(CONFIG_SECTION_CUSTOM_JNDI_CONTEXT))
		{
			Configuration jndiConfig = configuration.getChild(CONFIG_SECTION_CUSTOM_JNDI_CONTEXT);
			jndiContextProperties = new Properties();
			List<Configuration> configs = jndiConfig.getChildrenByName("Property");
			for(Configuration config : configs)
			{
				String propertyKey = config.getAttribute("Name");
				String propertyValue = config.getAttribute("Value");

				// Each Property child contributes one Name/Value pair; a repeated Name overwrites
				// the earlier value.
				jndiContextProperties.setProperty(propertyKey, propertyValue);
				LOG.debug("JMS Connector JNDI Property '" + propertyKey + "' set with value '" + propertyValue + "'");
			}
		}
		String topicName = configuration.getAttribute(CONFIG_JMS_TOPIC, DEFAULT_JMS_TOPIC);
		String topicConnectionFactoryName = configuration.getAttribute(CONFIG_JMS_TOPIC_FACTORY, DEFAULT_JMS_TOPIC_FACTORY);
		LOG.debug("JMS Connector TopicConnectionFactory name is " + topicConnectionFactoryName + " topic is " + topicName);
		String strategy = configuration.getAttribute(CONFIG_JMS_STRATEGY, DEFAULT_JMS_STRATEGY);
		LOG.debug("JMS strategy is " + strategy);

		// Boolean.valueOf is true only for "true" in any case; every other value, including the
		// default, gives false.
		boolean useActiveMQRest = Boolean.valueOf(configuration.getAttribute(CONFIG_USE_ACTIVEMQ_REST, "false"));
		LOG.debug("Use ActiveMQ Rest API: " + useActiveMQRest);
		boolean	useActiveMQRestAsync = false;
		if (useActiveMQRest) {
			String activeMQRestClientUsername = configuration.getAttribute(CONFIG_ACTIVEMQ_REST_CLIENT, "admin");
			String activeMQRestClientPassword = configuration.getAttribute(CONFIG_ACTIVEMQ_REST_CLIENT_SECRET, "admin");
			// Only read when REST is enabled; a value that cannot be parsed as a URL aborts
			// configuration with ConfigurationException.
			String activeMQRestURL = configuration.getAttribute(CONFIG_ACTIVEMQ_REST_URL);

			//Use async option to run the broadcast asynchronously
			useActiveMQRestAsync = Boolean.valueOf(configuration.getAttribute(CONFIG_ACTIVEMQ_REST_ASYNC, "false"));

			String hostName;
			try {
				hostName = new URL(activeMQRestURL).getHost();
			} catch (MalformedURLException e) {
				LOG.error("Wrong 'URL':" + activeMQRestURL + " for the ActiveMQ JMS API", e);
				throw new ConfigurationException("Wrong 'URL':" + activeMQRestURL + " for the ActiveMQ JMS API");
			}
			String activeMQRestMBean = MessageFormat.format(ACTIVEMQ_MBEAN_DEF, hostName, "Topic", topicName);
			// Initializes the shared REST client that JMS10Approach and JMS11Approach later reach
			// through getInstance when publishing.
			ActiveMQRestApiClient.init(activeMQRestClientUsername, activeMQRestClientPassword, activeMQRestMBean,
					activeMQRestURL);
		}

		// A strategy not equal to one of the five names, for example "asyncjms11", reaches default
		// and fails configuration.
		switch(strategy)
		{
			case STRATEGY_ASYNC_JMS11:
			case STRATEGY_ASYNC_JMS11_MDB:
			{
				// The MDB flag is the negation of an exact match on the plain name: AsyncJMS11
				// gives false, AsyncJMS11MDB gives true.
				this.client = new JMS11Approach(jndiContextProperties, topicConnectionFactoryName, topicName, !STRATEGY_ASYNC_JMS11.equals(strategy), useActiveMQRest, useActiveMQRestAsync);
				break;
			}
			case STRATEGY_SYNC_JMS11:
			{
				// The synchronous client takes no MDB flag; it always subscribes because it
				// delivers messages from its own polling thread.
				this.client = new SynchronousJMS11Approach(jndiContextProperties, topicConnectionFactoryName, topicName, useActiveMQRest, useActiveMQRestAsync);
				break;
			}
			case STRATEGY_ASYNC_JMS10:
			case STRATEGY_ASYNC_JMS10_MDB:
			{
				this.client = new JMS10Approach(jndiContextProperties, topicConnectionFactoryName, topicName, !STRATEGY_ASYNC_JMS10.equals(strategy), useActiveMQRest, useActiveMQRestAsync);
				break;
			}
			default:
			{
				throw new ConfigurationException("Unknown 'Strategy':" + strategy + " for the JMS Connector");
			}
		}
	}

	/**
	 * Synchronized with validate and close so connect and cleanup never interleave with a publish;
	 * a failing validate propagates its CacheException and nothing is sent.
	 */
	public synchronized void broadcastEvent(CacheEvent event) throws CacheException
	{
		verifyOpenState();
		if(!isValid)
		{
			validate();
		}

		try
		{
			this.client.broadcastEvent(event);
		}
		catch(JMSException ex)
		{
			// Marks the connection invalid and notifies a disconnect before rethrowing, so the
			// next call goes through validate and reconnects.
			handleJmsException(ex);
			throw new CacheException("Unable to broadcast event", ex);
		}
	}

	/**
	 * Contract for the strategies: connect builds all resources, broadcastEvent is only valid
	 * after a successful connect, and cleanupIgnoringErrors releases whatever exists and may be
	 * called repeatedly.
	 */
	protected static interface JMSClient
	{
		void connect(MessageListener messageListener, ExceptionListener exceptionListener) throws JMSException, NamingException;

		void broadcastEvent(final CacheEvent event) throws JMSException;

		void cleanupIgnoringErrors();
	}

	private void verifyOpenState()
	{
		if(isClosed)
		{
			throw new IllegalStateException("Method was called on closed instance");
		}
	}

	/**
	 * Does nothing while already valid; otherwise it rebuilds the connection from scratch.
	 */
	public synchronized void validate() throws CacheException
	{
		verifyOpenState();
		if(!isValid)
		{
			try
			{
				// Discards any half-built resources from an earlier failed or broken connection
				// before creating new ones.
				this.client.cleanupIgnoringErrors();
				this.client.connect(jmsTopicListener, jmsExceptionListener);
				// Set only after connect returns, so handleConnect fires solely on a successful
				// transition and a failure leaves isValid false with resources released.
				isValid = true;
				listener.handleConnect();
			}
			catch(JMSException ex)
			{
				this.client.cleanupIgnoringErrors();
				throw new CacheException("JMS Exception occurred. Attempting setting up JMS connectivity later", ex);
			}
			catch(NamingException ex)
			{
				this.client.cleanupIgnoringErrors();
				throw new CacheException("Unable to initialize JMS CacheChannelConnector", ex);
			}
		}
	}

	/**
	 * fireDisconnect runs before isClosed is set because it does nothing once the instance is
	 * closed; a second close skips the notification and cleanup finds nothing left.
	 */
	public synchronized void close()
	{
		fireDisconnect();
		isClosed = true;
		this.client.cleanupIgnoringErrors();
	}

	public void setListener(CacheChannelEventListener listener)
	{
		// Passing null restores the no-op listener.
		this.listener = listener != null ? listener : emptyListener;
	}

	/**
	 * Runs on the provider's delivery thread or on the poller thread, outside any lock.
	 * ObjectMessage carries an event published through JMS, while TextMessage carries JSON sent
	 * through the REST path and is read with the shared OBJECT_MAPPER. Events arriving after close
	 * are dropped, and read failures clear isValid and notify a disconnect without releasing
	 * resources; reconnection waits for the next validate or broadcastEvent.
	 */
	protected void handleJmsMessage(Message msg)
	{
		if (msg instanceof ObjectMessage) {
			try {
				Object payload = ((ObjectMessage) msg).getObject();
				if (payload instanceof CacheEvent) {
					if (!isClosed) {
						LOG.debug("Processing event " + payload);
						this.listener.handleRemoteEvent((CacheEvent) payload);
					}
				} else {
					// A payload of another type is logged and dropped without affecting the
					// connection state.
					LOG.warn("Ignoring unexpected message payload received on topic, payload type " + (payload != null? payload.getClass().getName() : "null"));
				}
			} catch (JMSException ex) {
				LOG.error("JMS Exception occurred during reception of event. Attempting setting up JMS connectivity again", ex);
				isValid = false;
				fireDisconnect();
			}
		} else if (msg instanceof TextMessage) {
			try {
				String textMessage = ((TextMessage)msg).getText();
				LOG.debug("Start reading activeMQ Rest API data {}", textMessage);
				CacheEvent payload = ActiveMQRestApiClient.OBJECT_MAPPER
						.registerModule(CacheEventDeserializableModule.getInstance())
						.readValue(textMessage, CacheEvent.class);
				// Null when the mapper produces no object from the text; it is logged and dropped
				// like an unexpected payload.
				if (payload != null) {
					if (!isClosed) {
						this.listener.handleRemoteEvent(payload);
					}
				} else {
					LOG.warn("Ignoring unexpected message payload received on topic when calling activeMQ Rest API");
				}

			} catch (JMSException ex) {
				LOG.error("JMS Exception occurred during reception of event. Attempting setting up JMS connectivity again", ex);
				isValid = false;
				fireDisconnect();
			} catch (IOException ex) {
				LOG.error("IO Exception occurred during reception of event. Attempting setting up JMS connectivity again", ex);
				isValid = false;
				fireDisconnect();
			}
		} else {
			LOG.warn("Ignoring unexpected message type received on topic, message type " + (msg != null? msg.getClass().getName() : "null"));
		}
	}


	/**
	 * Logs only while open, and notifies only on the valid-to-invalid transition, so a burst of
	 * errors produces a single handleDisconnect.
	 */
	private void handleJmsException(JMSException exception)
	{
		if (!isClosed) {
			LOG.error("JMS Exception occurred. Attempting setting up JMS connectivity again", exception);
		}
		if(isValid)
		{
			isValid = false;
			fireDisconnect();
		}
	}

	private void fireDisconnect()
	{
		if (!isClosed) {
			this.listener.handleDisconnect();
		}
	}

	/**
	 * Uses the JMS 1.0 topic-specific API. Every resource field is null before connect and set
	 * back to null by cleanupIgnoringErrors.
	 */
	protected static class JMS10Approach implements JMSClient
	{
		private TopicConnection topicConnection = null;
		private TopicPublisher topicPublisher = null;
		private TopicSubscriber topicSubscriber = null;
		private TopicSession topicSubscriberSession = null;
		private TopicSession topicPublisherSession = null;
		private ObjectMessage publicationMessage = null;

		private Properties jndiProperties;
		private String topicConnectionFactoryName;
		private String topicName;
		private boolean isMDBMode;
		private boolean useActiveMQRest;
		private boolean useActiveMQRestAsync;

		public Properties getJndiProperties()
		{
			return jndiProperties;
		}

		public boolean isMDBMode()
		{
			return isMDBMode;
		}

		public JMS10Approach(Properties jndiProperties, String factoryName, String topicName, boolean isMDBMode, boolean useActiveMQRest, boolean useActiveMQRestAsync)
		{
			this.jndiProperties = jndiProperties;
			this.topicConnectionFactoryName = factoryName;
			this.topicName = topicName;
			this.isMDBMode = isMDBMode;
			this.useActiveMQRest = useActiveMQRest;
			this.useActiveMQRestAsync = useActiveMQRestAsync;
		}

		@SuppressWarnings("squid:S2199")
		public void connect(MessageListener messageListener, ExceptionListener exceptionListener) throws JMSException, NamingException
		{
			// The context is closed right after the two lookups; the factory and topic obtained
			// from it remain in use.
			Context jndiContext = jndiProperties != null? new InitialContext(jndiProperties) : new InitialContext();
			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);
			Topic topic = (Topic) jndiContext.lookup(topicName);
			jndiContext.close();

			topicConnection = topicConnectionFactory.createTopicConnection();
			// In MDB mode neither the exception listener nor a subscriber is set up; messages then
			// come from the container-managed bean instead.
			if (!isMDBMode) {
				try {
					// Failure here is only logged, so the connection still starts and publishing
					// keeps working.
					topicConnection.setExceptionListener(exceptionListener);
				} catch (JMSException e) {
					LOG.warn("setExceptionListener failed. Most likely due to container restrictions. In these environments the MDB " + JMSBean.class.getName() + " must be setup instead", e);
				}
			}
			topicConnection.start();
			if (!isMDBMode) {
				try {
					this.topicSubscriberSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
					// No selector, and noLocal is true, so this node does not receive its own
					// publications; JMS11Approach passes false instead.
					topicSubscriber = topicSubscriberSession.createSubscriber(topic, null, true);
					topicSubscriber.setMessageListener(messageListener);
				} catch (JMSException e) {
					LOG.warn("setMessageListener failed. Most likely due to container restrictions. In these environments the MDB " + JMSBean.class.getName() + " must be setup instead", e);
				}
			}
			// With REST publishing no publisher session is created and publicationMessage stays
			// null; broadcastEvent then never touches them.
			if (!useActiveMQRest) {
				topicPublisherSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				topicPublisher = topicPublisherSession.createPublisher(topic);
				// One ObjectMessage is reused for every publish, with setObject replacing its body
				// each time; the outer synchronized broadcastEvent keeps publishes from
				// overlapping.
				publicationMessage = topicPublisherSession.createObjectMessage();
			}
		}

		public void broadcastEvent(final CacheEvent event) throws JMSException
		{
			if (useActiveMQRest) {
				ActiveMQRestApiClient.getInstance().broadcastThroughActiveMQRestApi(event, useActiveMQRestAsync);
			} else {
				publicationMessage.setObject(event);
				topicPublisher.publish(publicationMessage);
			}
		}

		/**
		 * Releases in order publisher, subscriber, sessions, then stops and closes the connection;
		 * each step swallows its error and nulls its field, so later steps still run and a repeat
		 * call does nothing.
		 */
		public void cleanupIgnoringErrors()
		{
			if(topicPublisher != null)
			{
				try
				{
					topicPublisher.close();
				}
				catch(JMSException ignore)
				{

				}
				topicPublisher = null;
			}
			if(topicSubscriber != null)
			{
				try
				{
					topicSubscriber.close();
				}
				catch(JMSException ignore)
				{

				}
				topicSubscriber = null;
			}
			if(topicPublisherSession != null)
			{
				try
				{
					topicPublisherSession.close();
				}
				catch(JMSException ignore)
				{

				}
				topicPublisherSession = null;
			}
			if(topicSubscriberSession != null)
			{
				try
				{
					topicSubscriberSession.close();
				}
				catch(JMSException ignore)
				{

				}
				topicSubscriberSession = null;
			}
			if(topicConnection != null)
			{
				try
				{
					topicConnection.stop();
				}
				catch(JMSException ignore)
				{
					// no relevant information here
				}
				try
				{
					topicConnection.close();
				}
				catch(JMSException ignore)
				{
					// no relevant information here
				}
				topicConnection = null;
			}
		}
	}

	/**
	 * Uses the JMS 1.1 generic Connection and Session API; its getters and setters let
	 * SynchronousJMS11Approach build the same resources itself and reuse this cleanup.
	 */
	protected static class JMS11Approach implements JMSClient
	{
		private Properties jndiProperties;
		private String topicConnectionFactoryName;
		private String topicName;
		private Connection connection;
		private Session publishSession;
		private Session subscriptionSession;
		private MessageConsumer consumer;
		private MessageProducer producer;
		private ObjectMessage publicationMessage;
		private Destination topic;
		private boolean isMDBMode;
		private boolean useActiveMQRest;
		private boolean useActiveMQRestAsync;

		public JMS11Approach(Properties jndiProperties, String factoryName, String topicName, boolean isMDBMode, boolean useActiveMQRest, boolean useActiveMQRestAsync)
		{
			this.jndiProperties = jndiProperties;
			this.topicConnectionFactoryName = factoryName;
			this.topicName = topicName;
			this.isMDBMode = isMDBMode;
			this.useActiveMQRest = useActiveMQRest;
			this.useActiveMQRestAsync = useActiveMQRestAsync;
		}

		public void connect(MessageListener messageListener, ExceptionListener exceptionListener) throws JMSException, NamingException
		{
			Context jndiContext = jndiProperties != null? new InitialContext(jndiProperties) : new InitialContext();
			ConnectionFactory factory = (ConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);
			topic = (Destination) jndiContext.lookup(topicName);
			jndiContext.close();

			connection = factory.createConnection();
			if (!isMDBMode) {
				try {
					connection.setExceptionListener(exceptionListener);
				} catch (JMSException e) {
					LOG.warn("setExceptionListener failed. Most likely due to container restrictions. In these environments the MDB " + JMSBean.class.getName() + " must be setup instead", e);
				}
			}
			connection.start();
			if (!isMDBMode) {
				try {
					subscriptionSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					// noLocal is false, so this node also receives the events it publishes.
					consumer = subscriptionSession.createConsumer(topic, null, false);
					consumer.setMessageListener(messageListener);
				} catch (JMSException e) {
					LOG.warn("setMessageListener failed. Most likely due to container restrictions. In these environments the " + JMSBean.class.getName() + " com.telmerex.cache.JMSBean must be setup instead", e);
				}
			}
			if (!useActiveMQRest) {
				publishSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				producer = publishSession.createProducer(topic);
				// NON_PERSISTENT delivery means the broker does not store events, so they can be
				// lost if the broker fails.
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				publicationMessage = publishSession.createObjectMessage();
			}
		}

		public void broadcastEvent(final CacheEvent event) throws JMSException
		{
			if (useActiveMQRest) {
				ActiveMQRestApiClient.getInstance().broadcastThroughActiveMQRestApi(event, useActiveMQRestAsync);
			} else {
				publicationMessage.setObject(event);
				producer.send(publicationMessage);
			}
		}

		public void cleanupIgnoringErrors()
		{
			if(producer != null)
			{
				try
				{
					producer.close();
				}
				catch(JMSException ignore)
				{

				}
				producer = null;
			}
			if(consumer != null)
			{
				try
				{
					consumer.close();
				}
				catch(JMSException ignore)
				{

				}
				consumer = null;
			}
			if(publishSession != null)
			{
				try
				{
					publishSession.close();
				}
				catch(JMSException ignore)
				{

				}
				publishSession = null;
			}
			if(subscriptionSession != null)
			{
				try
				{
					subscriptionSession.close();
				}
				catch(JMSException ignore)
				{

				}
				subscriptionSession = null;
			}
			if(connection != null)
			{
				try
				{
					connection.stop();
				}
				catch(JMSException ignore)
				{
					// no relevant information here
				}
				try
				{
					connection.close();
				}
				catch(JMSException ignore)
				{
					// no relevant information here
				}
				connection = null;
			}
		}

		public Properties getJndiProperties()
		{
			return jndiProperties;
		}

		public String getTopicConnectionFactoryName()
		{
			return topicConnectionFactoryName;
		}

		public String getTopicName()
		{
			return topicName;
		}

		public Connection getConnection()
		{
			return connection;
		}

		public Session getPublishSession()
		{
			return publishSession;
		}

		public Session getSubscriptionSession()
		{
			return subscriptionSession;
		}

		public MessageConsumer getConsumer()
		{
			return consumer;
		}

		public MessageProducer getProducer()
		{
			return producer;
		}

		public ObjectMessage getPublicationMessage()
		{
			return publicationMessage;
		}

		public Destination getTopic()
		{
			return topic;
		}

		public boolean isMDBMode()
		{
			return isMDBMode;
		}

		public boolean isUseActiveMQRest() {
			return useActiveMQRest;
		}

		public boolean isUseActiveMQRestAsync() {
			return useActiveMQRestAsync;
		}

	    /**
	     * Setters used by SynchronousJMS11Approach.connect to populate the fields that
	     * cleanupIgnoringErrors later closes.
	     */
	    public void setTopic(Destination topic) {
	        this.topic = topic;
	    }

	    public void setConnection(Connection connection) {
	        this.connection = connection;
	    }

	    public void setSubscriptionSession(Session subscriptionSession) {
	        this.subscriptionSession = subscriptionSession;
	    }

	    public void setConsumer(MessageConsumer consumer) {
	        this.consumer = consumer;
	    }

	    public void setPublishSession(Session publishSession) {
	        this.publishSession = publishSession;
	    }

	    public void setProducer(MessageProducer producer) {
	        this.producer = producer;
	    }

	    public void setPublicationMessage(ObjectMessage publicationMessage) {
	        this.publicationMessage = publicationMessage;
	    }
	}

	/**
	 * Receives messages by polling: no MessageListener is installed on the consumer, and a daemon
	 * thread calls receive in a loop and forwards each message.
	 */
	protected static class SynchronousJMS11Approach extends JMS11Approach
	{
		private volatile Thread listenerThread;

		public SynchronousJMS11Approach(Properties jndiProperties, String factoryName, String topicName, boolean useActiveMQRest, boolean useActiveMQRestAsync)
		{
			// MDB mode is fixed to false because the poller needs its own subscription.
			super(jndiProperties, factoryName, topicName, false, useActiveMQRest, useActiveMQRestAsync);
		}

		public void connect(MessageListener messageListener, ExceptionListener exceptionListener) throws JMSException, NamingException
		{
			Context jndiContext = getJndiProperties() != null? new InitialContext(getJndiProperties()) : new InitialContext();
			ConnectionFactory factory = (ConnectionFactory) jndiContext.lookup(getTopicConnectionFactoryName());
			setTopic((Destination) jndiContext.lookup(getTopicName()));
			jndiContext.close();

			setConnection(factory.createConnection());
			try {
				getConnection().setExceptionListener(exceptionListener);
			} catch (JMSException e) {
				LOG.warn("setExceptionListener failed. Most likely due to container restrictions. In these environments the MDB " + JMSBean.class.getName() + " must be setup instead", e);
			}
			getConnection().start();
			// The consumer gets no listener; restartPollerThread drains it instead.
			setSubscriptionSession(getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE));
			setConsumer(getSubscriptionSession().createConsumer(getTopic(), null, false));
			if (!isUseActiveMQRest()) {
				setPublishSession(getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE));
				setProducer(getPublishSession().createProducer(getTopic()));
				getProducer().setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				setPublicationMessage(getPublishSession().createObjectMessage());
			}
			// Started last so the consumer it polls already exists.
			restartPollerThread(messageListener, exceptionListener);
		}

		/**
		 * Ownership is tracked through listenerThread: a poller loops only while that field still
		 * refers to it, so clearing or replacing the field stops it within one receive timeout.
		 * Example: an old poller blocked in a 1000 ms receive exits after that receive returns,
		 * well within the 5000 ms join; if it takes longer the new thread starts anyway.
		 */
		private void restartPollerThread(MessageListener messageListener, ExceptionListener exceptionListener)
		{
			if(listenerThread != null && listenerThread.isAlive())
			{
				Thread wait = listenerThread;
				// Cleared before joining so the old loop sees it no longer owns the field and
				// exits.
				listenerThread = null;
				if(wait != null)
				{
					try
					{
						wait.join(LISTENER_JOIN_TIMEOUT_MILLIS);
					}
					catch(InterruptedException ignore)
					{

					}
				}
			}
			listenerThread = new Thread(() -> {
				try
				{
					while(listenerThread == Thread.currentThread())
					{
						Message msg;
						// receive returns null on timeout, sending the loop back to recheck
						// ownership.
						if((msg = getConsumer().receive(RECEIVE_TIMEOUT_MILLIS)) != null)
						{
							messageListener.onMessage(msg);
						}
					}
				}
				catch(JMSException ex)
				{
					// A JMS failure ends this poller and reports through the exception listener,
					// which marks the connector invalid; the next validate reconnects and starts a
					// fresh poller.
					exceptionListener.onException(ex);
				}
				catch (Exception ex) {
					// Any other exception, including one thrown by the message listener, is
					// wrapped so every failure takes the same exception-listener path.
					JMSException jmsException = new JMSException("General exception while receiving messages");
					jmsException.setLinkedException(ex);
					exceptionListener.onException(jmsException);
				}
			});
			// Daemon so a running poller does not keep the JVM alive.
			listenerThread.setDaemon(true);
			listenerThread.start();
		}

		public void cleanupIgnoringErrors()
		{
			super.cleanupIgnoringErrors();
			// Clearing the field after the JMS resources are closed makes the current poller leave
			// its loop at its next check.
			listenerThread = null;
		}
	}
}
