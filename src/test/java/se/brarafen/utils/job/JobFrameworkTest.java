/*
 * Runs the job framework on a real Quartz scheduler. A cron trigger fires QuartzJob, which hands
 * each fire to a shared JobManager that runs Task and records fire times, success and the current
 * cron expression. The tests steer the worker threads through the static fields of Task and
 * QuartzJob and poll the manager with await. The second test calls
 * SchedulerUtils.updateCronExpression directly with hand-built execution contexts. It checks that
 * bad expressions and non-cron triggers leave the stored trigger alone.
 */
package se.brarafen.utils.job;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;

import se.brarafen.utils.SchedulerUtils;

public class JobFrameworkTest {

    /** The task: succeeds, fails or throws as the test says. */
    public static class Task implements DoJobI {
        /**
         * Static and volatile because the test thread writes them and scheduler threads read them.
         * Any mode other than ok or throw makes the task report failure.
         */
        public static volatile String mode = "ok";
        public static volatile int runs;

        public boolean doTheJob() {
            runs++;
            if (mode.equals("throw")) {
                throw new IllegalStateException("task failed");
            }
            return mode.equals("ok");
        }
    }

    public static class Manager extends JobManager {
        public Manager() {
            setJobData(new JobData());
            setDoJobI(new Task());
        }
    }

    /** The Quartz job class, as a user writes it. */
    public static class QuartzJob extends Job implements org.quartz.Job {
        /**
         * Quartz creates a new job instance for each fire, so the manager is static to keep its
         * recorded state across fires and visible to the test.
         */
        public static final Manager MANAGER = new Manager();
        /**
         * Read on every fire; null means keep the current expression.
         */
        static volatile String newCronExpression;

        public void execute(JobExecutionContext context) throws JobExecutionException {
            // Set on each fire because every fire runs on a fresh instance.
            setJobManager(MANAGER);
            execute(context, newCronExpression);
        }
    }

    private static Scheduler scheduler;

    @BeforeClass
    public static void startScheduler() throws Exception {
        Properties properties = new Properties();
        // An own instance name, an in-memory job store and two worker threads keep the scheduler
        // local to this test. skipUpdateCheck stops Quartz from checking for updates over the
        // network at startup.
        properties.setProperty("org.quartz.scheduler.instanceName", "JobFrameworkTest");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", "2");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.start();
    }

    @AfterClass
    public static void stopScheduler() throws Exception {
        // true waits for running jobs to finish before returning.
        scheduler.shutdown(true);
    }

    /**
     * Polls every 100 ms up to 100 times, about ten seconds, and returns the first value that is
     * neither null nor Boolean.FALSE. That lets one helper wait both for a date to appear and for
     * a condition to turn true.
     */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void scheduledTaskRunsRecordsFailuresAndTakesANewCronExpression() throws Exception {
        final Manager manager = QuartzJob.MANAGER;
        // A six-field cron with seconds, so it fires every second.
        scheduler.scheduleJob(new JobDetail("job", "group", QuartzJob.class), new CronTrigger("trigger", "group", "* * * * * ?"));
        // getLastFireTimeDate stays null until the first fire is recorded.
        final Date firstFire = await(manager::getLastFireTimeDate);
        assertEquals(Boolean.TRUE, manager.getLastFireTimeOkExecution());
        assertEquals(firstFire, manager.getLastSuccessfulExecutionTimeDate());
        assertTrue(manager.getNextFireTimeDate().after(firstFire));
        assertEquals("* * * * * ?", manager.getCurrentCronExpression());

        // A task that returns false and a task that throws must both count as a failed fire and
        // leave the last successful time at the first fire.
        for (String failure : new String[] { "false", "throw" }) {
            Task.mode = failure;
            final Date before = manager.getLastFireTimeDate();
            // Waits for a fire newer than the one before the mode change, so the assertions see a
            // later run.
            await(() -> manager.getLastFireTimeDate().after(before));
            assertEquals(failure, Boolean.FALSE, manager.getLastFireTimeOkExecution());
            assertEquals(firstFire, manager.getLastSuccessfulExecutionTimeDate());
        }

        Task.mode = "ok";
        // Picked up on a following fire, which reschedules the stored trigger; the check below
        // reads the trigger back from the scheduler, not only from the manager.
        QuartzJob.newCronExpression = "0/2 * * * * ?";
        await(() -> "0/2 * * * * ?".equals(manager.getCurrentCronExpression()));
        CronTrigger trigger = (CronTrigger) scheduler.getTrigger("trigger", "group");
        assertEquals("0/2 * * * * ?", trigger.getCronExpression());
        assertTrue(manager.getNextFireTimeDate().after(manager.getLastFireTimeDate()));

        // An invalid expression must be refused while the job keeps firing every two seconds under
        // the old one.
        QuartzJob.newCronExpression = "not a cron expression";
        final Date beforeRefusal = manager.getLastFireTimeDate();
        await(() -> manager.getLastFireTimeDate().after(beforeRefusal));
        assertEquals("0/2 * * * * ?", manager.getCurrentCronExpression());
        assertTrue(manager.getNextFireTimeDate().after(manager.getLastFireTimeDate()));

        int runs = Task.runs;
        // Runs the task on the test thread, outside the scheduler.
        assertEquals(Boolean.TRUE, manager.doJob());
        assertTrue(Task.runs > runs);
        // Removing the job and clearing the expression keep this test's state from reaching the
        // other test, which schedules the same job class.
        scheduler.deleteJob("job", "group");
        QuartzJob.newCronExpression = null;
    }

    @Test
    public void updateCronExpressionRefusesBadExpressionsAndOtherTriggers() throws Exception {
        JobDetail job = new JobDetail("fixed", "group", QuartzJob.class);
        // A daily noon trigger; the test only reads it and tries to change it.
        CronTrigger cron = new CronTrigger("fixed", "group", "0 0 12 * * ?");
        scheduler.scheduleJob(job, cron);
        try {
            Date now = new Date();
            JobExecutionContext cronContext = new JobExecutionContext(scheduler,
                new TriggerFiredBundle(job, (CronTrigger) scheduler.getTrigger("fixed", "group"), null, false, now, now, null, null), null);
            // A bad expression yields null, and the stored trigger keeps its expression.
            assertNull(SchedulerUtils.updateCronExpression(cronContext, "not a cron expression"));
            assertEquals("0 0 12 * * ?", ((CronTrigger) scheduler.getTrigger("fixed", "group")).getCronExpression());

            JobExecutionContext simpleContext = new JobExecutionContext(scheduler,
                new TriggerFiredBundle(job, new SimpleTrigger("fixed", "group"), null, false, now, now, null, null), null);
            assertNull(SchedulerUtils.updateCronExpression(simpleContext, "0 0 13 * * ?"));
            assertEquals("0 0 12 * * ?", ((CronTrigger) scheduler.getTrigger("fixed", "group")).getCronExpression());
        } finally {
            scheduler.deleteJob("fixed", "group");
        }
    }
}
