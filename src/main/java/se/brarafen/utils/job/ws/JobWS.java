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
	 * Read-only status calls skip the class interceptors of WebServiceBase; doJob does not.
	 */
	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getNextFireTimeDate() {
		Date ret = jobManager.getNextFireTimeDate();
		return ret;
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getLastFireTimeDate() {
		Date ret = jobManager.getLastFireTimeDate();
		return ret;
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Date getLastSuccessfulExecutionTimeDate() {
		Date ret = jobManager.getLastSuccessfulExecutionTimeDate();
		return ret;
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public Boolean isLastFireTimeOkExecution() {
		Boolean ret = jobManager.getLastFireTimeOkExecution();
		return ret;
	}

	@ExcludeClassInterceptors
	@WebMethod
	@Override
	public String getCurrentCronExpression() {
		String ret = jobManager.getCurrentCronExpression();
		return ret;
	}

	@WebMethod
	@Override
	public Boolean doJob() {
		Boolean ret = jobManager.doJob();
		return ret;
	}
}
