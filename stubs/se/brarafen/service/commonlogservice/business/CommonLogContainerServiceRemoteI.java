package se.brarafen.service.commonlogservice.business;

import se.brarafen.service.commonlogservice.util.InstanceInfoValueObject;

/**
 * Stand-in for the common log service's remote interface of running bean instance figures, keyed
 * by the bean's canonical class name.
 */
public interface CommonLogContainerServiceRemoteI {
	Long getTotalNrOfRunningBeanInstances();
	InstanceInfoValueObject getMaxTotalConcurrentNrOfRunningBeanInstances();
	Long getNrOfRunningBeanInstances(String className);
	InstanceInfoValueObject getMaxConcurrentNrOfRunningBeanInstances(String className);
}
