/*
 * Runs the job through the DoJobI implementation and reports status read from a shared JobData.
 * Subclasses must call setJobData and setDoJobI before use. Locking on the JobData serializes
 * every doJob call on it, whether manual or scheduled.
 */
package se.brarafen.utils.job;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class that manages the job.
 *
 * Something, manually or triggered by Quartz executing
 * cron job, may call method <code>doJob</code> at any time.
 *
 */
public abstract class JobManager implements JobManagerI {
	private static final Logger log = Logger.getLogger(JobManager.class);

	private JobData jobData;
	private DoJobI doJobI;

	@Override
	public Boolean doJob() {
		synchronized(jobData) {
			try {
				log.info("Shall do the job.");
				boolean success = doJobI.doTheJob();
				if (success) {
					log.info("Succeeded to do job.");
				} else {
					log.error("Failed to do job.");
				}
				return success;
			} catch (Throwable thr) {
				log.error("Failed to do job.", thr);
				return false;
			}
		}
	}

	/**
	 * Set the <code>DoJobI</code> implementation.
	 * @param doJobI <code>DoJobI</code> implementation
	 */
	protected void setDoJobI(DoJobI doJobI) {
		this.doJobI = doJobI;
	}

	/**
	 * These getters return what Job.execute last wrote, null before its first run; doJob itself
	 * never updates JobData.
	 */
	@Override
	public Date getNextFireTimeDate() {
		return jobData.getNextFireTimeDate();
	}

	@Override
	public Date getLastFireTimeDate() {
		return jobData.getLastFireTimeDate();
	}

	@Override
	public Date getLastSuccessfulExecutionTimeDate() {
		return jobData.getLastSuccessfulExecutionTimeDate();
	}

	@Override
	public Boolean getLastFireTimeOkExecution() {
		return jobData.getLastFireTimeOkExecution();
	}

	@Override
	public String getCurrentCronExpression() {
		return jobData.getCurrentCronExpression();
	}

	@Override
	public JobData getJobData() {
		return jobData;
	}

	protected void setJobData(JobData jobData) {
		this.jobData = jobData;
	}
}
