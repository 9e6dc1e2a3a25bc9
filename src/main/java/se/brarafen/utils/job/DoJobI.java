package se.brarafen.utils.job;

/**
 * Implemented by the code that performs the actual task; returning false marks the run as failed.
 */
public interface DoJobI {
	/**
	 * Method to do the job, i.e. perform the task for the job.
	 * @return true if job done, otherwise false
	 */
	boolean doTheJob();
}
