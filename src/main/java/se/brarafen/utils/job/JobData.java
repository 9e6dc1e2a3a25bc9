package se.brarafen.utils.job;

import java.util.Date;

import org.quartz.JobExecutionContext;

/**
 * Data that's shared between the job and the job manager.
 *
 */
public class JobData {
	/**
	 * Guards the last fire time, its success flag and the last successful time together, so
	 * readers never see them out of step.
	 */
	private Object lastFireTimeDateSem = new Object();
	private Date lastFireTimeDate = null;
	private Boolean lastFireTimeOkExecution;
	private Date lastSuccessfulExecutionTimeDate = null;

	private Object nextFireTimeDateSem = new Object();
	private Date nextFireTimeDate = null;

	private Object currentCronExpressionSem = new Object();
	private String currentCronExpression = null;

	// Synchronize job on this object
	private Object sem = new Object();
	private int callNr = 0;
	private Object jobExecutionContextSem = new Object();
	private JobExecutionContext jobExecutionContext = null;

	Date getLastFireTimeDate() {
		synchronized(lastFireTimeDateSem) {
			return lastFireTimeDate;
		}
	}

	Date getLastSuccessfulExecutionTimeDate() {
		synchronized(lastFireTimeDateSem) {
			return lastSuccessfulExecutionTimeDate;
		}
	}

	Date getNextFireTimeDate() {
		synchronized(nextFireTimeDateSem) {
			return nextFireTimeDate;
		}
	}

	void setNextFireTimeDate(Date nextFireTimeDate) {
		synchronized(nextFireTimeDateSem) {
			this.nextFireTimeDate = nextFireTimeDate;
		}
	}

	String getCurrentCronExpression() {
		synchronized(currentCronExpressionSem) {
			return currentCronExpression;
		}
	}

	void setCurrentCronExpression(String currentCronExpression) {
		synchronized(currentCronExpressionSem) {
			this.currentCronExpression = currentCronExpression;
		}
	}

	Object getSem() {
		return sem;
	}

	/**
	 * Read without the semaphore, so a value from another thread may be out of date.
	 */
	int getCallNr() {
		return callNr;
	}

	Boolean getLastFireTimeOkExecution() {
		synchronized(lastFireTimeDateSem) {
			return lastFireTimeOkExecution;
		}
	}

	/**
	 * Update information of last fire time, if time is "now" and success of job for this firetime.
	 * @param fireTimeDate time is "now"
	 * @param fireTimeOkExecution success of job for this firetime
	 */
	void setLastFireTimeInfo(Date fireTimeDate, Boolean fireTimeOkExecution) {
		// A null flag would throw on unboxing here; callers pass a definite value.
		synchronized (lastFireTimeDateSem) {
			lastFireTimeDate = fireTimeDate;
			lastFireTimeOkExecution = fireTimeOkExecution;
			// On failure the last successful time keeps its earlier value, so it can lag behind
			// the last fire time.
			if (fireTimeOkExecution) {
				lastSuccessfulExecutionTimeDate = fireTimeDate;
			}
		}
	}

	void setJobExecutionContext(JobExecutionContext jobExecutionContext) {
		synchronized (jobExecutionContextSem) {
			this.jobExecutionContext = jobExecutionContext;
		}
	}

	JobExecutionContext getJobExecutionContext() {
		synchronized (jobExecutionContextSem) {
			return jobExecutionContext;
		}
	}

	/**
	 * Increment internal call counter, for log and debugging purposes.
	 * @return new call number
	 */
	int incrementCallNr() {
		// Relies on the caller holding getSem(); not atomic by itself.
		return ++callNr;
	}
}
