package se.brarafen.utils.interceptors;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A number of instances with an associated date/time.
 *
 *
 */
public class InstanceInfo implements Serializable {

	/**
	 * A count paired with the moment it was recorded.
	 */
	private long nrOfInstances;
	private Date time;


	public InstanceInfo(long nrOfInstances, Date time) {
		this.nrOfInstances = nrOfInstances;
		this.time = time;
	}

	public InstanceInfo() {
		this.nrOfInstances = 0;
		// The default uses the creation time, so a fresh zero-count entry still carries a
		// timestamp.
		this.time = Calendar.getInstance().getTime();
	}

	@Override
	public InstanceInfo clone() {
		// The Date is shared with the copy, not duplicated.
		return new InstanceInfo(nrOfInstances, time);

	}


	/**
	 * @return the nrOfInstances
	 */
	public long getNrOfInstances() {
		return nrOfInstances;
	}


	/**
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}


	/**
	 * @param nrOfInstances the nrOfInstances to set
	 */
	public void setNrOfInstances(long nrOfInstances) {
		this.nrOfInstances = nrOfInstances;
	}


	/**
	 * @param time the time to set
	 */
	public void setTime(Date time) {
		this.time = time;
	}



}
