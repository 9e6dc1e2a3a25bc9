package se.brarafen.utils.job.ws;

import java.util.Date;

/**
 * Web service view of the job manager; the success flag is exposed as isLastFireTimeOkExecution
 * instead of the manager's getter name.
 */
public interface JobWSI {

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
	 * Get the current cron expression.
	 * @return current cron expression
	 */
	String getCurrentCronExpression();

	/**
	 * Get last successful (no errors/failures when performing the job) execution time date.
	 * @return last successful execution time date
	 */
	Date getLastSuccessfulExecutionTimeDate();

	/**
	 * Whether or not last firetime execution was ok, i.e. no errors/failures when performing the job.
	 * @return last firetime execution ok/not ok
	 */
	Boolean isLastFireTimeOkExecution();

	/**
	 * Do (execute) the job.
	 * @return success
	 */
	Boolean doJob();
}
