/*
 * Runs the cache's JMS synchronisation inside an embedded EJB container, where OpenEJB's ActiveMQ
 * resource adapter starts the broker and delivers topic messages to JMSBean, with the connector
 * set to the "AsyncJMS11MDB" strategy. startContainer configures the CacheFactory, builds the
 * container, waits until the broker shows a consumer on the topic and the event channel reports
 * valid, and only then opens the session standing in for another JVM. Both tests share that static
 * session.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JMSBean deployed by its ejb-jar.xml in embedded OpenEJB, whose ActiveMQ resource adapter starts
 * the broker; CacheFactory is configured for the JMS connector in an MDB strategy.
 */
class JMSBeanContainerTest {

  private static final String TOPIC = "SDLTelmerexCacheChannel";

  private static EJBContainer container;

  private static String brokerUrl;

  private static Session other;

  @BeforeAll
  static void startContainer() throws Exception {
    brokerUrl = "tcp://127.0.0.1:" + TestConfigs.freePort();
    // The cache gets the same broker URL and topic that the adapter uses; the strategy is passed
    // in as a raw connector attribute.
    TestConfigs.configure(JMSSynchronisationTest.jmsConfiguration(brokerUrl, TOPIC, "Strategy=\"AsyncJMS11MDB\""));

    Properties properties = new Properties();
    properties.put("amq", "new://Resource?type=ActiveMQResourceAdapter");
    // The embedded broker is named "container" because hasConsumer looks it up under that name; it
    // runs without JMX or persistence.
    properties.put("amq.BrokerXmlConfig", "broker:(" + brokerUrl + ")?brokerName=container&useJmx=false&persistent=false");
    properties.put("amq.ServerUrl", brokerUrl);
    // An MDB container bound to the "amq" adapter, so message-driven beans receive from this
    // broker.
    properties.put("mdbs", "new://Container?type=MESSAGE");
    properties.put("mdbs.ResourceAdapter", "amq");
    container = EJBContainer.createEJBContainer(properties);

    // A consumer on the topic is the only visible sign that JMSBean was deployed and subscribed;
    // await polls for up to ten seconds.
    assertTrue(TestConfigs.await(() -> hasConsumer()), "the adapter subscribes JMSBean");
    assertTrue(TestConfigs.await(CacheFactory.getInstance().getEventChannel()::isServiceValid));
    other = JMSSynchronisationTest.otherJvm(brokerUrl);
  }

  private static boolean hasConsumer() {
    try {
      // Any failure, including a broker not yet registered, counts as "no consumer" so that await
      // keeps polling instead of aborting.
      return !BrokerRegistry.getInstance().lookup("container").getDestination(new ActiveMQTopic(TOPIC))
          .getConsumers().isEmpty();
    } catch (Exception e) {
      return false;
    }
  }

  @AfterAll
  static void stopContainer() {
    container.close();
  }

  @Test
  void jmsBeanAppliesEventsFromTheTopic() throws Exception {
    Cache cache = CacheFactory.getInstance().getCache("/mdb/in");
    cache.put("k", "v");
    cache.put("flushed", "v");
    MessageProducer publisher = other.createProducer(other.createTopic(TOPIC));
    // The string message goes first, so the later CacheEvent is applied only if the bean keeps
    // consuming after a message that is not a cache event.
    publisher.send(other.createObjectMessage("not a cache event"));
    publisher.send(other.createObjectMessage(new CacheEvent("/mdb/in", "k", 1)));
    assertTrue(TestConfigs.await(() -> cache.get("k") == null));
    assertEquals("v", cache.get("flushed"));
    publisher.send(other.createObjectMessage(new CacheEvent("/mdb/in", null, 0)));
    assertTrue(TestConfigs.await(() -> cache.get("flushed") == null));
  }

  @Test
  void removeStillPublishesOnTheTopic() throws Exception {
    Topic topic = other.createTopic(TOPIC);
    // The non-durable subscriber must exist before the remove, or the published event would not be
    // delivered to it.
    MessageConsumer subscriber = other.createConsumer(topic);
    Cache cache = CacheFactory.getInstance().getCache("/mdb/out");
    cache.put("k", "v");
    cache.remove("k");
    CacheEvent event = (CacheEvent) ((ObjectMessage) subscriber.receive(10000)).getObject();
    assertEquals("/mdb/out", event.getRegionPath());
    assertEquals("k", event.getKey());
  }
}
