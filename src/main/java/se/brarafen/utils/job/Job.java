package se.brarafen.utils.job;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

import se.brarafen.utils.SchedulerUtils;

/**
 * Abstract base class for jobs.
 *
 * A quartz job class may inherit this class and call method <code>execute()</code>
 * in this class from the <code>execute()</code> method within the quartz job class.
 *
 */
public abstract class Job {
	private static final Logger log = Logger.getLogger(Job.class);

	private JobManagerI jobManager;
	private JobData jobData;

	/**
	 * Runs one scheduled firing. The whole step is guarded by the shared JobData semaphore, so
	 * firings of the same job never overlap. The trigger must be a CronTrigger or the cast fails.
	 */
	protected void execute(JobExecutionContext jobExecutionContext, String newCronExpression) throws JobExecutionException {
		synchronized (jobData.getSem()) {
			int callNr = jobData.incrementCallNr();
			log.debug("\n\n****** Job, call number = " + callNr + ".");
			Trigger trigger = jobExecutionContext.getTrigger();
			CronTrigger cronTrigger = (CronTrigger)trigger;
			String curCronExpression = cronTrigger.getCronExpression();
			log.debug("****** Job, currentCronExpression = '" + curCronExpression + "'.");
			boolean setNewCronExpression;
			// Null, or the same expression ignoring case, leaves the schedule unchanged.
			if (newCronExpression == null) {
				setNewCronExpression = false;
			} else if (newCronExpression.equalsIgnoreCase(curCronExpression)) {
				setNewCronExpression = false;
			} else {
				setNewCronExpression = true;
			}
			Date prevFireTimeDate = jobExecutionContext.getPreviousFireTime();
			log.debug("****** Job, Prev. firetime = '" + prevFireTimeDate + "'.");
			Date fireTimeDate = jobExecutionContext.getFireTime();
			log.debug("****** Job, firetime = '" + fireTimeDate + "'.");
			// Stays false when doJob throws, so a crashing job is recorded as a failed firing
			// rather than aborting execute.
			Boolean success = false;
			// The recorded fire time is when this run started, not the scheduler's planned fire
			// time.
			Date dateNow = Calendar.getInstance().getTime();
			try {
				success = jobManager.doJob();
				if (success) {
					log.info("Job is done (success).");
				}
			} catch (Throwable thr) {
				log.warn("Got error when executing job.", thr);
			}
			// Recorded before any rescheduling so the result of this run is saved even if the cron
			// update fails.
			jobData.setLastFireTimeInfo(dateNow, success);
			Date newNextFireTimeDate = null;
			if (setNewCronExpression) {
				log.info("****** Job, Shall update cron expression to be as specified in parameter (" + newCronExpression + ").");
				newNextFireTimeDate = SchedulerUtils.updateCronExpression(jobExecutionContext, newCronExpression);
			}
			if (newNextFireTimeDate != null) {
				jobData.setNextFireTimeDate(newNextFireTimeDate);
				jobData.setCurrentCronExpression(newCronExpression);	// For simple access, job manager won't need to access scheduler to fetch it
			} else {
				// entry doesn't need to be updated, or the new expression was refused, fetching next firetime instead
				Date nextFireTimeDate = cronTrigger.getNextFireTime();
				log.info("****** Job, Next firetime = '" + nextFireTimeDate + "'.");
				jobData.setNextFireTimeDate(nextFireTimeDate);	// For simple access, job manager won't need to access scheduler to fetch it
				jobData.setCurrentCronExpression(curCronExpression);	// For simple access, job manager won't need to access scheduler to fetch it
			}
			// Kept so the manager can reach the latest context without querying the scheduler.
			jobData.setJobExecutionContext(jobExecutionContext);
		}		
	}

	/**
	 * Set the job manager for this job instance.
	 * @param jobManager the job manager for this job instance
	 */
	protected void setJobManager(JobManagerI jobManager) {
		this.jobManager = jobManager;
		jobData = jobManager.getJobData();
	}
}
