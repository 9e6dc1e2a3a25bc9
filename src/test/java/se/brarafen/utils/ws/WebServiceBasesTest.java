/*
 * Checks, over real SOAP calls, the monitoring operations that Shop and LogShop inherit and the
 * job status operations of JobEndpoint. Each test publishes one endpoint through publish, which
 * keeps it in the endpoint field so that stop can shut it down after the test, and gets a typed
 * client from the published WSDL. The first two tests run hello twice through TestInvocation with
 * interceptors, then read the resulting figures with assertFigures and the version log line with
 * versionLoggedUnder. The third runs the Quartz job once by hand before asking JobEndpoint about
 * its trigger and running the job again.
 */
package se.brarafen.utils.ws;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Date;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.ejb3.BaseSessionContext;
import org.jboss.ejb3.Container;
import org.jboss.ejb3.Pool;
import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;

import se.brarafen.service.commonlogservice.CommonLogServiceStandIn;
import se.brarafen.utils.interceptors.AccessLogInterceptor;
import se.brarafen.utils.interceptors.ContainerInterceptor;
import se.brarafen.utils.interceptors.InstanceInfo;
import se.brarafen.utils.interceptors.InterceptorsTest.Captured;
import se.brarafen.utils.interceptors.MaximumResponseTimeInfo;
import se.brarafen.utils.interceptors.ResponseTimeInterceptor;
import se.brarafen.utils.interceptors.TestInvocation;
import se.brarafen.utils.job.JobFrameworkTest;
import se.brarafen.utils.job.ws.JobWS;

public class WebServiceBasesTest {
    /**
     * JAX-WS derives the namespace of Shop and LogShop from the package se.brarafen.utils.ws,
     * which gives this value, so the client interfaces and the QName built in publish must use
     * exactly this string.
     */
    static final String NAMESPACE = "http://ws.utils.brarafen.se/";

    /**
     * The port type name Base matches BaseClient's, so one client interface fits both Shop and
     * LogShop.
     */
    @WebService(name = "Base")
    public static class Shop extends WebServiceBase {
        public String hello(String name) throws InterruptedException {
            // The 20 ms sleep makes each call take a measurable time, which assertFigures checks
            // against its lower bounds of 0.02.
            Thread.sleep(20);
            return "hi " + name;
        }
    }

    @WebService(name = "Base")
    public static class LogShop extends WebServiceBaseClass {
        public String hello(String name) throws InterruptedException {
            Thread.sleep(20);
            return "hi " + name;
        }
    }

    /** The SOAP client's view of both endpoints; the figures of LogShop come as subclasses of these types. */
    @WebService(name = "Base", targetNamespace = NAMESPACE)
    public interface BaseClient {
        String getVersion();

        Long systemGetTotalNrOfRunningBeanInstances();

        InstanceInfo systemGetMaxConcurrentNrOfRunningBeanInstances();

        Long systemGetNrOfRunningBeanInstances();

        MaximumResponseTimeInfo systemGetMaxResponseTime();

        MaximumResponseTimeInfo systemGetTotalMaxResponseTime();

        Double systemGetAverageResponseTime();

        Double systemGetAvgNrOfCallsPerMinute();
    }

    @WebService(name = "Jobs")
    public static class JobEndpoint extends JobWS {
        public JobEndpoint() {
            // Shares the manager of JobFrameworkTest.QuartzJob, so the endpoint reports the run
            // that jobWsAnswersStatusAndRunsTheJob executes before publishing.
            setJobManager(JobFrameworkTest.QuartzJob.MANAGER);
        }
    }

    @WebService(name = "Jobs", targetNamespace = NAMESPACE)
    public interface JobClient {
        String getCurrentCronExpression();

        Date getLastFireTimeDate();

        Date getNextFireTimeDate();

        Boolean isLastFireTimeOkExecution();

        Boolean doJob();
    }

    /**
     * JUnit makes a new test instance per test, so this is null until publish runs; a test that
     * fails before publish also gets a NullPointerException from stop.
     */
    private Endpoint endpoint;

    @After
    public void stop() {
        endpoint.stop();
    }

    private <T> T publish(Object implementor, String serviceName, Class<T> client) throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again so that the endpoint
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        String address = "http://127.0.0.1:" + socket.getLocalPort() + "/" + serviceName;
        socket.close();
        endpoint = Endpoint.publish(address, implementor);
        // JAX-WS names the service after the implementation class plus Service, so serviceName
        // must be that name, for example ShopService for Shop.
        return Service.create(new URL(address + "?wsdl"), new QName(NAMESPACE, serviceName)).getPort(client);
    }

    private static String versionLoggedUnder(Logger logger, BaseClient client, String version) {
        Captured captured = new Captured();
        logger.addAppender(captured);
        // INFO lets the logger pass INFO messages whatever level the configuration sets;
        // setLevel(null) in finally makes it inherit its parent's level again.
        logger.setLevel(Level.INFO);
        try {
            assertEquals(version, client.getVersion());
            // Only the first captured message is returned; if getVersion logs nothing, get(0)
            // throws IndexOutOfBoundsException.
            return captured.messages.get(0);
        } finally {
            logger.removeAppender(captured);
            logger.setLevel(null);
        }
    }

    /**
     * Expects exactly the two sequential 20 ms hello calls: hello as the slowest method, a total
     * maximum at least the class maximum, no instances running afterwards and a peak of one
     * concurrent instance.
     */
    private static void assertFigures(BaseClient client) {
        MaximumResponseTimeInfo max = client.systemGetMaxResponseTime();
        assertEquals("hello", max.getMethod());
        assertTrue(max.getMaxResponseTime() >= 0.02 && max.getMaxResponseTime() < 10);
        assertNotNull(max.getTimeMaxResponseTime());
        assertTrue(client.systemGetAverageResponseTime() >= 0.02);
        assertTrue(client.systemGetAvgNrOfCallsPerMinute() > 0);
        assertTrue(client.systemGetTotalMaxResponseTime().getMaxResponseTime() >= max.getMaxResponseTime());
        assertEquals(Long.valueOf(0), client.systemGetNrOfRunningBeanInstances());
        assertEquals(Long.valueOf(0), client.systemGetTotalNrOfRunningBeanInstances());
        assertEquals(1, client.systemGetMaxConcurrentNrOfRunningBeanInstances().getNrOfInstances());
    }

    private static ContainerInterceptor containerInterceptor() throws Exception {
        // A new interceptor for each call, given a session context whose Container is named Shop
        // and has a Pool of sizes 10, 10 and 10.
        return TestInvocation.inject(new ContainerInterceptor(), new BaseSessionContext(new Container("Shop", new Pool(10, 10, 10))));
    }

    @Test
    public void webServiceBaseReportsTheInterceptorsFiguresToASoapClient() throws Exception {
        Shop shop = new Shop();
        BaseClient client = publish(shop, "ShopService", BaseClient.class);
        // Before any hello call the endpoint reports a zero maximum, no method and no average.
        assertEquals(0.0, client.systemGetMaxResponseTime().getMaxResponseTime(), 0);
        assertNull(client.systemGetMaxResponseTime().getMethod());
        assertNull(client.systemGetAverageResponseTime());

        for (String name : new String[] { "a", "b" }) {
            // Calls hello on the object directly, not over SOAP; the client below sees these calls
            // only through the figures that the interceptors record.
            assertEquals("hi " + name, TestInvocation.call(shop, "hello", new Object[] { name }, new ResponseTimeInterceptor(),
                containerInterceptor()));
        }
        assertFigures(client);
        String logged = versionLoggedUnder(Logger.getLogger(Shop.class), client, "2009-12-18, kl 15:00");
        assertTrue(logged, logged.contains("requestHeaders") && logged.contains("User-Agent")
            && logged.endsWith("getVersion: output:2009-12-18, kl 15:00."));
    }

    @Test
    public void webServiceBaseClassReportsWhatTheCommonLogServiceGathered() throws Exception {
        // The vm URL starts an embedded, non-persistent ActiveMQ broker in this JVM; trusting all
        // packages lets the broker's consumer deserialize the ObjectMessages that carry the
        // response time objects.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://commonlog?broker.persistent=false");
        factory.setTrustAllPackages(true);
        ActiveMQQueue queue = new ActiveMQQueue("clsQueue");
        CommonLogServiceStandIn service = new CommonLogServiceStandIn(factory, queue);
        Logger.getLogger("ACCESS").setLevel(Level.TRACE);
        try {
            LogShop shop = TestInvocation.inject(new LogShop(), service);
            BaseClient client = publish(shop, "LogShopService", BaseClient.class);
            assertNull(client.systemGetMaxResponseTime().getMethod());
            assertNull(client.systemGetAverageResponseTime());

            for (String name : new String[] { "a", "b" }) {
                TestInvocation.call(shop, "hello", new Object[] { name },
                    TestInvocation.inject(new AccessLogInterceptor(), factory, queue), containerInterceptor());
            }
            // Messages reach the service asynchronously, so this polls up to 50 times 100 ms,
            // about 5 seconds, until figures for LogShop's canonical name appear; the loop itself
            // never fails, assertFigures does.
            for (int i = 0; i < 50 && service.getResponseTimeInfoForCurrentBeanClass(LogShop.class.getCanonicalName()) == null; i++) {
                Thread.sleep(100);
            }
            assertFigures(client);
            String logged = versionLoggedUnder(Logger.getLogger("SYSTEM"), client, "2009-10-08, kl 11:00");
            assertTrue(logged, logged.endsWith("getVersion: output:2009-10-08, kl 11:00."));
        } finally {
            Logger.getLogger("ACCESS").setLevel(null);
            // Closing the JMS connection stops the listener started in the service's constructor.
            service.close();
        }
    }

    @Test
    public void jobWsAnswersStatusAndRunsTheJob() throws Exception {
        JobFrameworkTest.Task.mode = "ok";
        CronTrigger trigger = new CronTrigger("ws", "group", "0 0 6 * * ?");
        // With a null calendar this sets the trigger's first fire time, the next 06:00; without it
        // getNextFireTime is null and the comparison below could not hold.
        trigger.computeFirstFireTime(null);
        Date now = new Date();
        // Runs the job once by hand with a context fired now, so that the shared manager has a
        // last fire time and outcome for the endpoint to report.
        new JobFrameworkTest.QuartzJob().execute(new JobExecutionContext(null,
            new TriggerFiredBundle(new JobDetail("ws", "group", JobFrameworkTest.QuartzJob.class), trigger, null, false, now, now, null, null), null));

        JobClient client = publish(new JobEndpoint(), "JobEndpointService", JobClient.class);
        assertEquals("0 0 6 * * ?", client.getCurrentCronExpression());
        assertEquals(Boolean.TRUE, client.isLastFireTimeOkExecution());
        assertNotNull(client.getLastFireTimeDate());
        assertEquals(trigger.getNextFireTime(), client.getNextFireTimeDate());
        // doJob must run the task before it returns, as the count has to rise by exactly one by
        // then.
        int runs = JobFrameworkTest.Task.runs;
        assertEquals(Boolean.TRUE, client.doJob());
        assertEquals(runs + 1, JobFrameworkTest.Task.runs);
    }
}
