/*
 * Runs the cache's event channel in REST mode against an embedded broker and a local Jolokia
 * agent, in both synchronous and asynchronous form. Each test configures the factory with
 * restConfiguration and opens a plain JMS session as the other JVM. Events are read back by
 * parsing each message's JSON text into a CacheEvent. The tests check the outgoing remove and
 * flush events, an incoming event from the other side, duplicate-free concurrent sends, and
 * configurations that cannot work. The broker and agent are shared by all tests in the class and
 * stopped once at the end.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.ConfigurationException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerService;
import org.jolokia.jvmagent.JolokiaServer;
import org.jolokia.jvmagent.JolokiaServerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Broadcasts through a Jolokia agent in front of an embedded broker's MBeans; a plain JMS
 * subscriber and publisher stand in for the other JVM.
 */
class ActiveMQRestTest {

  /**
   * Shared with ActiveMQRestAuthenticationTest, so both tests read the same topic.
   */
  static final String TOPIC = "cache.rest";

  private static BrokerService broker;

  private static JolokiaServer jolokia;

  @BeforeAll
  static void startBrokerAndJolokia() throws Exception {
    broker = JMSSynchronisationTest.startBroker(0, "localhost");
    jolokia = startJolokia();
  }

  @AfterAll
  static void stop() throws Exception {
    jolokia.stop();
    broker.stop();
  }

  /**
   * Port 0 lets the agent take any free port, which jolokia.getUrl() then reports. The user and
   * password here are what the ActiveMQRestClientUser and ActiveMQRestClientSecret attributes must
   * match.
   */
  static JolokiaServer startJolokia() throws Exception {
    JolokiaServer server = new JolokiaServer(new JolokiaServerConfig(
        Map.of("host", "127.0.0.1", "port", "0", "user", "cache", "password", "secret")), false);
    server.start();
    return server;
  }

  /**
   * Builds the JMS configuration for the broker and TOPIC and adds the REST attributes. These
   * switch the route on, point it at the agent's URL, give the user and the chosen secret, and
   * pick the async mode.
   */
  static String restConfiguration(BrokerService broker, JolokiaServer jolokia, String secret, boolean async)
      throws Exception {
    String url = jolokia.getUrl().replace("127.0.0.1", "localhost");
    return JMSSynchronisationTest.jmsConfiguration(JMSSynchronisationTest.url(broker),
        TOPIC, "UseActiveMQRest=\"true\" ActiveMQRestURL=\"" + url + "\" ActiveMQRestClientUser=\"cache\""
            + " ActiveMQRestClientSecret=\"" + secret + "\" ActiveMQRestAsync=\"" + async + "\"");
  }

  /** The next event of the region; the caches of an earlier configuration broadcast flushes too. */
  static CacheEvent next(MessageConsumer subscriber, String region) throws Exception {
    // If no message comes within ten seconds, receive returns null and getText throws. The test
    // then fails instead of waiting forever.
    CacheEvent event;
    do {
      event = ActiveMQRestApiClient.OBJECT_MAPPER.registerModule(CacheEventDeserializableModule.getInstance())
          .readValue(((TextMessage) subscriber.receive(10000)).getText(), CacheEvent.class);
    } while (!region.equals(event.getRegionPath()));
    return event;
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void eventsAreBroadcastThroughTheRestApi(boolean async) throws Exception {
    TestConfigs.configure(restConfiguration(broker, jolokia, "secret", async));
    assertTrue(TestConfigs.await(CacheFactory.getInstance().getEventChannel()::isServiceValid));
    Session other = JMSSynchronisationTest.otherJvm(JMSSynchronisationTest.url(broker));
    Topic topic = other.createTopic(TOPIC);
    MessageConsumer subscriber = other.createConsumer(topic);
    MessageProducer publisher = other.createProducer(topic);

    // Each async value gets its own region, so next cannot pick up events from the other run's
    // region.
    String region = "/rest/" + async;
    Cache cache = CacheFactory.getInstance().getCache(region);
    cache.put("k", "v");
    cache.remove("k");
    // The first event of the region after put and remove is the remove, with key k and type 1. So
    // the put itself sends no event.
    CacheEvent removed = next(subscriber, region);
    assertEquals("k", removed.getKey());
    assertEquals(1, removed.getEventType());
    cache.flush();
    CacheEvent flushed = next(subscriber, region);
    assertEquals(0, flushed.getEventType());

    // another JVM's REST broadcast arrives as a TextMessage, and the connector applies it
    cache.put("other", "v");
    // The other side publishes a type 1 event as JSON text for the key other. The cache must then
    // drop that key, which it had just stored.
    publisher.send(other.createTextMessage(
        ActiveMQRestApiClient.OBJECT_MAPPER.writeValueAsString(new CacheEvent(region, "other", 1))));
    // Delivery of the incoming message is asynchronous, so the test polls until the key is gone
    // rather than checking once.
    assertTrue(TestConfigs.await(() -> cache.get("other") == null));
  }

  @Test
  void concurrentRestBroadcastsSendEachEventOnce() throws Exception {
    TestConfigs.configure(restConfiguration(broker, jolokia, "secret", true));
    Session other = JMSSynchronisationTest.otherJvm(JMSSynchronisationTest.url(broker));
    MessageConsumer subscriber = other.createConsumer(other.createTopic(TOPIC));
    // the connectors of two configurations in one JVM share the one REST client
    TestConfigs.broadcastFromTwoThreads("/rest/concurrent",
        event -> ActiveMQRestApiClient.getInstance().broadcastThroughActiveMQRestApi(event, true));
    Set<Serializable> keys = new HashSet<>();
    for (int i = 0; i < 400; i++) {
      keys.add(next(subscriber, "/rest/concurrent").getKey());
    }
    // Reading 400 events and finding 400 distinct keys shows that none came twice among them. If
    // fewer arrive, next fails on its timeout.
    assertEquals(400, keys.size());
  }

  @Test
  void restWithoutAUsableUrlIsAConfigurationError() throws Exception {
    // A REST setup with no ActiveMQRestURL, and one whose URL is the bare word nowhere, must both
    // be rejected while configuring.
    String url = JMSSynchronisationTest.url(broker);
    assertThrows(ConfigurationException.class, () -> TestConfigs.configure(
        JMSSynchronisationTest.jmsConfiguration(url, TOPIC, "UseActiveMQRest=\"true\"")));
    assertThrows(ConfigurationException.class, () -> TestConfigs.configure(
        JMSSynchronisationTest.jmsConfiguration(url, TOPIC, "UseActiveMQRest=\"true\" ActiveMQRestURL=\"nowhere\"")));
  }
}
