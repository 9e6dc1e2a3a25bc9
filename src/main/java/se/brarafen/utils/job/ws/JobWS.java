/*
 * Publishes a job manager's status and a manual trigger as web methods, each passed straight to
 * the manager set through setJobManager.
 */
package se.brarafen.utils.job.ws;

import java.util.Date;

import javax.interceptor.ExcludeClassInterceptors;
import javax.jws.WebMethod;

import se.brarafen.utils.job.JobManagerI;
import se.brarafen.utils.ws.WebServiceBase;

public abstract class JobWS extends WebServiceBase implements JobWSI {
	private JobManagerI jobManager;

	protected void setJobManager(JobManagerI jobManager) {
		this.jobManager = jobManager;
	}

	/**
	 * The read-only status methods skip the class-level interceptors, while doJob keeps them.
	 */
	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getNextFireTimeDate() {
		return jobManager.getNextFireTimeDate();
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getLastFireTimeDate() {
		return jobManager.getLastFireTimeDate();
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getLastSuccessfulExecutionTimeDate() {
		return jobManager.getLastSuccessfulExecutionTimeDate();
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Boolean isLastFireTimeOkExecution() {
		// Can return null before the first scheduled run has recorded a result.
		return jobManager.getLastFireTimeOkExecution();
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public String getCurrentCronExpression() {
		return jobManager.getCurrentCronExpression();
	}

	@WebMethod
	@Override
	public Boolean doJob() {
		// Runs the job in the calling request thread and waits for it, returning false on failure.
		return jobManager.doJob();
	}
}
