/*
 * Integration tests for two utilities: JmsProducer sending to an in-VM ActiveMQ broker found
 * through JNDI, and JmxInvokerUtil reading, writing and invoking a standard MBean on the platform
 * MBean server. The JMS test listens with its own connection and checks each message's text,
 * payload, typed properties and delivery mode. It then checks that bad JNDI names surface as
 * JmsProducerException. The JMX test registers a Counter MBean for the length of the test and
 * unregisters it in a finally block.
 */
package se.brarafen.utils.jms;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import se.brarafen.utils.jmx.JmxInvokerUtil;

public class JmsAndJmxTest {

    @Test
    public void messagesReachAConsumerWithTypedPropertiesAndDeliveryMode() throws Exception {
        // Non-persistent in-VM broker. Trusting all packages lets this consumer deserialize
        // ObjectMessage payloads such as the Date sent below, which ActiveMQ otherwise refuses for
        // untrusted classes.
        ActiveMQConnectionFactory consumerFactory = new ActiveMQConnectionFactory("vm://jndi?broker.persistent=false");
        consumerFactory.setTrustAllPackages(true);
        Connection connection = consumerFactory.createConnection();
        try {
            // Without start the consumer receives nothing.
            connection.start();
            InitialContext jndi = new InitialContext();
            // Both names must resolve through the JNDI configuration on the test classpath; the
            // objects found serve the overloads that take a factory and destination instead of
            // names.
            ConnectionFactory factory = (ConnectionFactory) jndi.lookup("ConnectionFactory");
            Destination queue = (Destination) jndi.lookup("jms/testQueue");
            // The consumer exists before any send, so every message below waits on the queue for
            // it, in send order.
            MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);

            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            Object[] values = { "s", 1L, 2, 3.0, 4.0f, true, (byte) 5, (short) 6, Arrays.asList("a", "b") };
            for (Object value : values) {
                // Keys follow insertion order: "s" goes to p0, 1L to p1, 2 to p2, and so on up to
                // the list at p8.
                properties.put("p" + properties.size(), value);
            }
            JmsProducer.sendTextMessage("by name", "ConnectionFactory", "jms/testQueue", properties);
            // receive returns null after five seconds without a message, which then fails the
            // test.
            TextMessage text = (TextMessage) consumer.receive(5000);
            assertEquals("by name", text.getText());
            for (int i = 0; i < values.length; i++) {
                // assertEquals compares with equals, so each property must keep its Java type; the
                // Integer 2 read back as a Long would fail.
                assertEquals(values[i], text.getObjectProperty("p" + i));
            }
            JmsProducer.sendTextMessage("by object", factory, queue, null);
            assertEquals("by object", ((TextMessage) consumer.receive(5000)).getText());

            Date payload = new Date(42);
            // The three-argument overload is expected to send persistently by default.
            JmsProducer.sendMessage(payload, "ConnectionFactory", "jms/testQueue");
            Message persistent = consumer.receive(5000);
            assertEquals(payload, ((ObjectMessage) persistent).getObject());
            assertEquals(DeliveryMode.PERSISTENT, persistent.getJMSDeliveryMode());
            JmsProducer.sendMessage(payload, factory, queue, properties, DeliveryMode.NON_PERSISTENT);
            Message nonPersistent = consumer.receive(5000);
            assertEquals(DeliveryMode.NON_PERSISTENT, nonPersistent.getJMSDeliveryMode());
            // p2 was put as the Integer 2, so this checks that properties also travel with the
            // overload that takes an explicit delivery mode.
            assertEquals(2, nonPersistent.getObjectProperty("p2"));
        } finally {
            connection.close();
        }
        // The three pairs are an unknown factory, a queue where a factory is expected, and a
        // factory where a queue is expected. Each must fail in the lookup and come back wrapped.
        for (String[] names : new String[][] { { "NoSuchFactory", "jms/testQueue" }, { "jms/testQueue", "jms/testQueue" },
            { "ConnectionFactory", "ConnectionFactory" } }) {
            try {
                JmsProducer.sendMessage("x", names[0], names[1]);
                fail(Arrays.toString(names));
            } catch (JmsProducerException e) {
                assertTrue(e.getCause() instanceof ServiceLocatorException);
            }
        }
    }

    /**
     * Standard MBean naming: Counter implementing CounterMBean exposes Count as a read-write
     * attribute, and add and reset as its two operations.
     */
    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        int add(int amount);

        void reset();
    }

    public static class Counter implements CounterMBean {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int add(int amount) {
            return count += amount;
        }

        public void reset() {
            count = 0;
        }
    }

    @Test
    public void jmxInvokerReadsWritesAndInvokes() throws Exception {
        ObjectName name = new ObjectName("se.brarafen.test:type=Counter");
        // Registering a name already in use throws, so the finally block below unregisters it for
        // later tests in the same JVM.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), name);
        try {
            JmxInvokerUtil invoker = new JmxInvokerUtil(name.toString());
            assertEquals("Count", invoker.getMBeanInfo().getAttributes()[0].getName());
            assertEquals(2, invoker.getMBeanInfo().getOperations().length);
            invoker.setAttribute("Count", 5);
            assertEquals(5, invoker.getAttribute("Count"));
            // The signature names the primitive type int to match add(int); the 5 set above plus 3
            // gives 8.
            assertEquals(8, invoker.invoke("add", new Object[] { 3 }, new String[] { "int" }));
            invoker.invoke("reset");
            assertEquals(0, invoker.getAttribute("Count"));
            // Unknown attributes and operations are expected to come out of JmxInvokerUtil as
            // MBeanException.
            try {
                invoker.getAttribute("Missing");
                fail();
            } catch (MBeanException expected) {
            }
            try {
                invoker.invoke("missing");
                fail();
            } catch (MBeanException expected) {
            }
        } finally {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
        try {
            // An object name needs a domain and a colon, so this must fail in the constructor.
            new JmxInvokerUtil("no colon");
            fail();
        } catch (MalformedObjectNameException expected) {
        } catch (JMException other) {
            fail(other.toString());
        }
    }
}
