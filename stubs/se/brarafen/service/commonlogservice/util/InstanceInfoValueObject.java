package se.brarafen.service.commonlogservice.util;

import java.util.Date;

import se.brarafen.utils.interceptors.InstanceInfo;

/**
 * Stand-in for the common log service's value object: a number of running instances with its time.
 */
public class InstanceInfoValueObject extends InstanceInfo {

	private static final long serialVersionUID = 1L;

	public InstanceInfoValueObject() {
		super();
	}

	public InstanceInfoValueObject(long nrOfInstances, Date time) {
		super(nrOfInstances, time);
	}
}
