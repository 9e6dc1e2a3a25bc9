/*
 * Drives the EJB interceptors through TestInvocation against small beans: the access log with its
 * correlation ID and response-time queue, bean validation of arguments, the container
 * interceptor's running counts and busy check, and the response time statistics. Log output is
 * caught by an in-memory log4j appender, and messages go through an in-VM ActiveMQ broker.
 * Interceptor statistics are static and shared across tests, so assertions on totals compare
 * against earlier values or use bean classes no other test calls.
 */
package se.brarafen.utils.interceptors;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.xml.ws.WebServiceContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;
import org.jboss.ejb3.BaseSessionContext;
import org.jboss.ejb3.Container;
import org.jboss.ejb3.Pool;
import org.junit.Test;

import se.brarafen.exceptions.BusyException;
import se.brarafen.service.commonlogservice.util.ResponseTimeValueObject;
import se.brarafen.utils.TestSoapContext;
import se.brarafen.utils.annotations.ValidationBean;
import se.brarafen.utils.interceptors.exception.BeanValidationException;
import se.brarafen.utils.ws.WebServiceBaseClass;

public class InterceptorsTest {

    static WebServiceContext webServiceContext(String... soapHeaders) throws Exception {
        final TestSoapContext context = TestSoapContext.request(soapHeaders);
        // Only getMessageContext answers, with the SOAP context holding the given headers; every
        // other method of the proxy returns null.
        return (WebServiceContext) Proxy.newProxyInstance(InterceptorsTest.class.getClassLoader(),
            new Class<?>[] { WebServiceContext.class }, (proxy, method, args) -> method.getName().equals("getMessageContext") ? context : null);
    }

    public static class Bean {
        @Resource
        WebServiceContext context;
        /**
         * Records the correlation ID found in the logging MDC at call time, so a test can check
         * what was set during the call.
         */
        List<Object> seen = new ArrayList<Object>();
        /**
         * An optional hook run inside the call, used to sleep or to read counters while the call
         * is still running.
         */
        Runnable during;

        public String work(String input) {
            seen.add(MDC.get("CorrelationID"));
            if (during != null) {
                during.run();
            }
            return input + "!";
        }

        public String boom(String input) {
            throw new IllegalStateException("boom " + input);
        }
    }

    public static class WsBean extends WebServiceBaseClass {
        public String work(String input) {
            // String.valueOf turns an absent value into "null", so the expected "No CorrelationID"
            // shows a value was set during the call.
            return String.valueOf(MDC.get("CorrelationID"));
        }
    }

    public static class Captured extends AppenderSkeleton {
        public final List<String> messages = new ArrayList<String>();

        protected void append(LoggingEvent event) {
            // Stores level and message as one string such as "INFO ...", which the assertions
            // match by prefix.
            messages.add(event.getLevel() + " " + event.getMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    @Test
    public void accessLogPutsCorrelationIdInTheMdcAndLogsInputAndOutput() throws Exception {
        Logger access = Logger.getLogger("ACCESS");
        Captured captured = new Captured();
        access.addAppender(captured);
        access.setLevel(Level.INFO);
        try {
            // The SOAP header CorrelationId with value corr-1 is expected in the MDC under
            // CorrelationID during the call and cleared afterwards.
            Bean bean = TestInvocation.inject(new Bean(), webServiceContext("CorrelationId", "corr-1"));
            assertEquals("in!", TestInvocation.call(bean, "work", new Object[] { "in" }, new AccessLogInterceptor()));
            assertEquals(Arrays.asList("corr-1"), bean.seen);
            assertNull(MDC.get("CorrelationID"));
            String className = Bean.class.getCanonicalName();
            // The first log line is the input, prefixed with the class and method name; the second
            // holds the output and response time.
            assertTrue(captured.messages.get(0), captured.messages.get(0).startsWith("INFO " + className + ".work"));
            assertTrue(captured.messages.get(0), captured.messages.get(0).contains("input:") && captured.messages.get(0).contains("in"));
            assertTrue(captured.messages.get(1), captured.messages.get(1).contains("output:") && captured.messages.get(1).contains("in!")
                && captured.messages.get(1).contains("Response time = "));

            WsBean wsBean = TestInvocation.inject(new WsBean(), webServiceContext());
            assertEquals("No CorrelationID", TestInvocation.call(wsBean, "work", new Object[] { "x" }, new AccessLogInterceptor()));

            try {
                // The bean's own exception passes through unchanged while an ERROR line is logged.
                TestInvocation.call(bean, "boom", new Object[] { "now" }, new AccessLogInterceptor());
                fail();
            } catch (IllegalStateException e) {
                assertEquals("boom now", e.getMessage());
            }
            assertTrue(captured.messages.toString(), captured.messages.contains("ERROR " + className + ".boom: Got severe error during invocation."));

            // With no injected context the interceptor still runs and puts "No CorrelationID" in
            // the MDC.
            Bean noContext = new Bean();
            assertEquals("y!", TestInvocation.call(noContext, "work", new Object[] { "y" }, new AccessLogInterceptor()));
            assertEquals(Arrays.asList("No CorrelationID"), noContext.seen);
        } finally {
            access.removeAppender(captured);
            // A null level makes the logger inherit again, so later tests are not affected.
            access.setLevel(null);
        }
    }

    @Test
    public void accessLogAtTracePutsTheResponseTimeOnTheQueue() throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://interceptors?broker.persistent=false");
        // ActiveMQ refuses to deserialize ObjectMessage payload classes unless allowed, and the
        // test reads a ResponseTimeValueObject back.
        factory.setTrustAllPackages(true);
        ActiveMQQueue queue = new ActiveMQQueue("clsQueue");
        Connection connection = factory.createConnection();
        // The test expects TRACE level to make the interceptor send the response time to the queue
        // as well as log it.
        Logger.getLogger("ACCESS").setLevel(Level.TRACE);
        try {
            connection.start();
            MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
            AccessLogInterceptor interceptor = TestInvocation.inject(new AccessLogInterceptor(), factory, queue);
            Bean bean = TestInvocation.inject(new Bean(), webServiceContext());
            // Sleeping 30 ms inside the call makes the reported response time at least 30.
            bean.during = () -> sleep(30);
            TestInvocation.call(bean, "work", new Object[] { "t" }, interceptor);

            // Waits up to five seconds; the message is expected to be non-persistent.
            ObjectMessage message = (ObjectMessage) consumer.receive(5000);
            assertEquals(DeliveryMode.NON_PERSISTENT, message.getJMSDeliveryMode());
            ResponseTimeValueObject value = (ResponseTimeValueObject) message.getObject();
            assertEquals(Bean.class.getCanonicalName(), value.getClassName());
            assertEquals("work", value.getMethodName());
            assertTrue(value.getResponseTime() >= 30);
        } finally {
            Logger.getLogger("ACCESS").setLevel(null);
            connection.close();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the lambdas using this need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Name must be non-null and code at most three characters; a null code passes the length rule.
     */
    @ValidationBean
    public static class Person {
        @NotNull
        private String name;
        @Length(max = 3)
        private String code;

        Person(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }

    /** Not a validation bean itself, but reached through its getter. */
    public static class Plain {
        private Person person;
        /**
         * Plain has no ValidationBean mark, so this one-character limit is never applied to its
         * longer value; its Person is still reached through getPerson.
         */
        @Length(max = 1)
        private String ignored = "not checked";

        Plain(Person person) {
            this.person = person;
        }

        public Person getPerson() {
            return person;
        }
    }

    public static class Registry {
        int calls;

        public void take(Person person, List<Person> list, java.util.Map<String, Person> map, Person[] array, Plain plain) {
            // Counts only calls that got past validation.
            calls++;
        }
    }

    @Test
    public void beanValidationGathersEveryInvalidValueBeforeTheCall() throws Exception {
        Registry registry = new Registry();
        Person valid = new Person("Ann", "abc");
        TestInvocation.call(registry, "take", new Object[] { valid, Arrays.asList(valid), Collections.singletonMap("k", valid),
            new Person[] { valid }, new Plain(valid) }, new BeanValidationInterceptor());
        // Null arguments, and a Plain holding no Person, pass validation.
        TestInvocation.call(registry, "take", new Object[] { null, null, null, null, new Plain(null) }, new BeanValidationInterceptor());
        assertEquals(2, registry.calls);

        try {
            // Five violations in five places: code "long" is 4 long, the listed Person lacks a
            // name, "toolong" is 7 long, the array's Person lacks a name while its null code
            // passes, and the Person behind Plain lacks a name.
            TestInvocation.call(registry, "take", new Object[] { new Person("A", "long"), Arrays.asList(valid, new Person(null, "a")),
                Collections.singletonMap("k", new Person("B", "toolong")), new Person[] { new Person(null, null) },
                new Plain(new Person(null, "x")) }, new BeanValidationInterceptor());
            fail();
        } catch (BeanValidationException e) {
            assertEquals(5, e.getValidationMessages().size());
            List<String> lines = Arrays.asList(e.toString().split("\n"));
            Collections.sort(lines);
            assertEquals(5, lines.size());
            // Sorted, the two code lines come first and the three name lines follow, so the first
            // line starts with code and the third with name.
            assertTrue(lines.toString(), lines.get(0).startsWith("code: ") && lines.get(2).startsWith("name: "));
        }
        // The call count is still 2, so the method never ran.
        assertEquals(2, registry.calls);
    }

    public static class Pooled extends Bean {
    }

    @Test
    public void containerInterceptorCountsRunningCallsAndGuardsThePool() throws Exception {
        final Pooled bean = new Pooled();
        final long[] during = new long[3];
        // Reads the counters while the call is still running, when this call is the only one
        // active.
        bean.during = () -> {
            during[0] = ContainerInterceptor.getTotalNrOfRunningBeanInstances();
            during[1] = ContainerInterceptor.getNrOfRunningBeanInstances(Pooled.class);
            during[2] = ContainerInterceptor.getMaxConcurrentNrOfRunningBeanInstances(Pooled.class).getNrOfInstances();
        };
        // This pool setup lets the call through, while the next one, differing only in its middle
        // value, is refused with a message reporting 4 available beans.
        ContainerInterceptor interceptor = TestInvocation.inject(new ContainerInterceptor(),
            new BaseSessionContext(new Container("PooledBean", new Pool(10, 5, 10))));
        assertEquals("a!", TestInvocation.call(bean, "work", new Object[] { "a" }, interceptor));
        assertArrayEquals(new long[] { 1, 1, 1 }, during);
        assertEquals(0, ContainerInterceptor.getTotalNrOfRunningBeanInstances());
        assertEquals(0, ContainerInterceptor.getNrOfRunningBeanInstances(Pooled.class));
        InstanceInfo peak = ContainerInterceptor.getMaxConcurrentNrOfRunningBeanInstances(Pooled.class);
        assertEquals(1, peak.getNrOfInstances());
        assertNotNull(peak.getTime());
        // The total peak is at least 1 rather than exactly 1 because the counters are static and
        // other tests may have raised it.
        assertTrue(ContainerInterceptor.getMaxTotalConcurrentNrOfRunningBeanInstances().getNrOfInstances() >= 1);

        ContainerInterceptor busy = TestInvocation.inject(new ContainerInterceptor(),
            new BaseSessionContext(new Container("PooledBean", new Pool(10, 4, 10))));
        try {
            TestInvocation.call(bean, "work", new Object[] { "b" }, busy);
            fail();
        } catch (BusyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nr. of beans available = 4"));
        }
        // The refused call never reached the bean, and the running count for the class is back to
        // 0.
        assertEquals(1, bean.seen.size());
        assertEquals(0, ContainerInterceptor.getNrOfRunningBeanInstances(Pooled.class));

        // A SessionContext that is not a BaseSessionContext, whose methods all return null, still
        // lets the call through.
        ContainerInterceptor otherContext = TestInvocation.inject(new ContainerInterceptor(),
            (javax.ejb.SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { javax.ejb.SessionContext.class }, (proxy, method, args) -> null));
        assertEquals("c!", TestInvocation.call(bean, "work", new Object[] { "c" }, otherContext));
    }

    public static class Timed extends Bean {
    }

    @Test
    public void responseTimeInterceptorCountsReturnedAndThrownCalls() throws Exception {
        // Timed is used by no other test, so its statistics start empty and the count of three is
        // exact.
        assertNull(ResponseTimeInterceptor.getResponseTimeInfoForCurrentBeanClass(Timed.class));
        long totalBefore = ResponseTimeInterceptor.getTotalResponseTimeInfo().getNrOfCalls();
        Timed bean = new Timed();
        TestInvocation.call(bean, "work", new Object[] { "a" }, new ResponseTimeInterceptor());
        bean.during = () -> sleep(50);
        TestInvocation.call(bean, "work", new Object[] { "b" }, new ResponseTimeInterceptor());
        try {
            // A call that throws is counted too, giving three calls in all.
            TestInvocation.call(bean, "boom", new Object[] { "c" }, new ResponseTimeInterceptor());
            fail();
        } catch (IllegalStateException expected) {
        }
        ResponseTimeInfo info = ResponseTimeInterceptor.getResponseTimeInfoForCurrentBeanClass(Timed.class);
        assertEquals(3, info.getNrOfCalls());
        // The 50 ms sleep in the second call sets the maximum, and the sum includes it.
        assertTrue(info.getMaxResponseTime() >= 50);
        assertTrue(info.getSumResponseTimes() >= info.getMaxResponseTime());
        assertEquals("work", info.getMethod());
        assertNotNull(info.getTimeMaxResponseTime());
        // The global total grows by the same three calls, compared against the value read first
        // since other tests add to it.
        assertEquals(totalBefore + 3, ResponseTimeInterceptor.getTotalResponseTimeInfo().getNrOfCalls());
    }
}
