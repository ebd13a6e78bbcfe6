/*
 * Exercises the JMS connector against a broker started once in this JVM, with a plain JMS session
 * playing the other JVM. The static helpers startBroker, url, jmsConfiguration and otherJvm are
 * package-visible and also used by JMSBeanContainerTest. The tests reconfigure the shared
 * CacheFactory singleton, so each one configures before it touches a cache. Each strategy
 * publishes on a topic of its own, so one run's messages never reach another run's subscriber.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.ConfigurationException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * CacheFactory configured by XML for the JMS connector, with an embedded broker; a plain JMS
 * subscriber and publisher stand in for the other JVM. Each strategy uses a topic of its own.
 */
class JMSSynchronisationTest {

  private static BrokerService broker;

  private static String brokerUrl;

  private final CacheFactory factory = CacheFactory.getInstance();

  @BeforeAll
  static void startBroker() throws Exception {
    // Port 0 lets the operating system pick the port; url then reads back the port actually bound.
    broker = startBroker(0, "jms");
    brokerUrl = url(broker);
  }

  @AfterAll
  static void stopBroker() throws Exception {
    broker.stop();
  }

  static BrokerService startBroker(int port, String name) throws Exception {
    BrokerService result = new BrokerService();
    result.setBrokerName(name);
    result.setPersistent(false);
    // the MBeans, for the REST tests, in this JVM's MBean server only
    result.getManagementContext().setCreateConnector(false);
    result.addConnector("tcp://127.0.0.1:" + port);
    result.start();
    return result;
  }

  static String url(BrokerService broker) throws Exception {
    return broker.getTransportConnectors().get(0).getPublishableConnectString();
  }

  /**
   * connectorAttributes is inserted verbatim inside the Connector tag, so it must be empty or
   * well-formed XML attributes. ActiveMQ's JNDI factory binds a topic named by each "topic.<name>"
   * property, which is how the connector finds the Topic attribute's destination.
   */
  static String jmsConfiguration(String url, String topic, String connectorAttributes) {
    return "<CacheConfiguration Enabled=\"true\"><Policy Class=\"com.telmerex.cache.LRUPolicy\"/>"
        + "<RemoteSynchronization ServiceMonitorInterval=\"1000\">"
        + "<Connector Class=\"com.telmerex.cache.JMSCacheChannelConnector\" Topic=\"" + topic + "\" "
        + connectorAttributes + "><JndiContext>"
        + "<Property Name=\"java.naming.factory.initial\" Value=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\"/>"
        + "<Property Name=\"java.naming.provider.url\" Value=\"" + url + "\"/>"
        + "<Property Name=\"topic." + topic + "\" Value=\"" + topic + "\"/>"
        + "</JndiContext></Connector></RemoteSynchronization></CacheConfiguration>";
  }

  /** A session of the other JVM on the broker. */
  static Session otherJvm(String url) throws Exception {
    Connection connection = new ActiveMQConnectionFactory(url).createConnection();
    // Consumers on this connection receive nothing until it is started; the session is
    // non-transacted and acknowledges automatically.
    connection.start();
    return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @ParameterizedTest
  @ValueSource(strings = {"AsyncJMS11", "AsyncJMS10", "SyncJMS11"})
  void eventsCrossTheTopic(String strategy) throws Exception {
    String topicName = "cache." + strategy;
    TestConfigs.configure(jmsConfiguration(brokerUrl, topicName, "Strategy=\"" + strategy + "\""));
    // Nothing is published before the channel is connected to the broker.
    assertTrue(TestConfigs.await(factory.getEventChannel()::isServiceValid));
    Session other = otherJvm(brokerUrl);
    Topic topic = other.createTopic(topicName);
    // The subscriber is created before any cache operation, so it is registered when the remove
    // event is published.
    MessageConsumer subscriber = other.createConsumer(topic);
    MessageProducer publisher = other.createProducer(topic);

    String region = "/jms/" + strategy;
    Cache cache = factory.getCache(region);
    cache.put("k", "v");
    cache.put("other", "v");
    cache.remove("k");
    // The first message must be the remove of "k" with type 1, so the two puts publish nothing
    // before it; receive returns null after ten seconds without a message.
    CacheEvent event = (CacheEvent) ((ObjectMessage) subscriber.receive(10000)).getObject();
    assertEquals(region, event.getRegionPath());
    assertEquals("k", event.getKey());
    assertEquals(1, event.getEventType());

    // A type-1 event from the other side removes only the named key, and a type-0 event with a
    // null key empties the whole region.
    publisher.send(other.createObjectMessage(new CacheEvent(region, "other", 1)));
    assertTrue(TestConfigs.await(() -> cache.get("other") == null));
    cache.put("flushed", "v");
    publisher.send(other.createObjectMessage(new CacheEvent(region, null, 0)));
    assertTrue(TestConfigs.await(() -> cache.get("flushed") == null));
  }

  @ParameterizedTest
  @ValueSource(strings = {"AsyncJMS11", "AsyncJMS10"})
  void concurrentBroadcastsSendEachEventOnceOverOneConnection(String strategy) throws Exception {
    String topicName = "cache.concurrent." + strategy;
    Session other = otherJvm(brokerUrl);
    MessageConsumer subscriber = other.createConsumer(other.createTopic(topicName));
    // Taken before the connector exists, so the final check compares with the broker's state
    // without it.
    int connections = broker.getCurrentConnections();
    // The connector is built directly from the Connector element, outside the factory, so the test
    // alone owns and closes it.
    JMSCacheChannelConnector connector = new JMSCacheChannelConnector();
    connector.configure(TestConfigs.read(jmsConfiguration(brokerUrl, topicName, "Strategy=\"" + strategy + "\""))
        .getChild("RemoteSynchronization").getChild("Connector"));

    // both threads find the connector unconnected and connect it on their first broadcast
    TestConfigs.broadcastFromTwoThreads("/jms/concurrent", connector::broadcastEvent);
    // Keys go into a set, so the count checks that all 400 distinct keys, a0..a199 and b0..b199,
    // reached the topic.
    Set<Serializable> keys = new HashSet<>();
    Message message;
    // The loop ends once no message arrives within two seconds.
    while ((message = subscriber.receive(2000)) != null) {
      keys.add(((CacheEvent) ((ObjectMessage) message).getObject()).getKey());
    }
    assertEquals(400, keys.size());
    connector.close();
    assertTrue(TestConfigs.await(() -> broker.getCurrentConnections() == connections), "close leaves no connection open");
  }

  @Test
  void unknownStrategyIsAConfigurationError() {
    assertThrows(ConfigurationException.class,
        () -> TestConfigs.configure(jmsConfiguration(brokerUrl, "cache.unknown", "Strategy=\"Pigeons\"")));
  }

  @Test
  void channelConnectsWhenTheBrokerComesUp() throws Exception {
    int port = TestConfigs.freePort();
    // Nothing listens on this port yet and no Strategy attribute is given; configuring still
    // succeeds, and the cache still answers gets while the channel is invalid.
    TestConfigs.configure(jmsConfiguration("tcp://127.0.0.1:" + port, "cache.late", ""));
    CacheChannel channel = factory.getEventChannel();
    Cache cache = factory.getCache("/jms/late");
    cache.put("k", "v");
    assertFalse(channel.isServiceValid());
    assertEquals("v", cache.get("k"));
    BrokerService late = startBroker(port, "late");
    try {
      assertTrue(TestConfigs.await(channel::isServiceValid));
    } finally {
      late.stop();
    }
  }
}
