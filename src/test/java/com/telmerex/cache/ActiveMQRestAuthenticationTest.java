/*
 * Checks that a remove broadcast through the Jolokia REST route with the wrong password never
 * reaches the topic. The agent started by ActiveMQRestTest accepts only the user cache with the
 * password secret. Configuring the client with wrong makes every send refused, so a plain JMS
 * subscriber on the same topic gets nothing within three seconds.
 */
package com.telmerex.cache;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.jolokia.jvmagent.JolokiaServer;
import org.junit.jupiter.api.Test;

class ActiveMQRestAuthenticationTest {

  @Test
  void wrongSecretDeliversNothing() throws Exception {
    BrokerService broker = JMSSynchronisationTest.startBroker(0, "localhost");
    JolokiaServer jolokia = ActiveMQRestTest.startJolokia();
    try {
      TestConfigs.configure(ActiveMQRestTest.restConfiguration(broker, jolokia, "wrong", false));
      // Waiting until the channel reports valid first means the silence comes from the refused
      // REST calls, not from a channel that was not yet ready.
      assertTrue(TestConfigs.await(CacheFactory.getInstance().getEventChannel()::isServiceValid));
      Session other = JMSSynchronisationTest.otherJvm(JMSSynchronisationTest.url(broker));
      MessageConsumer subscriber = other.createConsumer(other.createTopic(ActiveMQRestTest.TOPIC));

      Cache cache = CacheFactory.getInstance().getCache("/rest/unauthorised");
      cache.put("k", "v");
      cache.remove("k");
      // the channel keeps the event and retries, each time refused
      assertNull(subscriber.receive(3000));
    } finally {
      jolokia.stop();
      broker.stop();
    }
  }
}
