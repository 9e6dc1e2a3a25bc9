package se.brarafen.utils.job;

import java.util.Date;

/**
 * Interface for the job manager.
 */
public interface JobManagerI {
	/**
	 * Do (execute) the job.
	 * @return success
	 */
	Boolean doJob();

	/**
	 * Get next firetime date, i.e. the next (coming) firetime date.
	 * @return next firetime date
	 */
	Date getNextFireTimeDate();

	/**
	 * Get last firetime date, i.e. last firetime date, irrespective of success/fail.
	 * @return last firetime date
	 */
	Date getLastFireTimeDate();

	/**
	 * Get last successful (no errors/failures when performing the job) execution time date.
	 * @return last successful execution time date
	 */
	Date getLastSuccessfulExecutionTimeDate();

	/**
	 * Whether or not last firetime execution was ok, i.e. no errors/failures when performing the job.
	 * @return last firetime execution ok/not ok
	 */
	Boolean getLastFireTimeOkExecution();

	/**
	 * Get the current cron expression.
	 * @return current cron expression
	 */
	String getCurrentCronExpression();

	/**
	 * Get the internal job data. Mainly intended for job implementations of this library.
	 * @return the job data
	 */
	JobData getJobData();
}
