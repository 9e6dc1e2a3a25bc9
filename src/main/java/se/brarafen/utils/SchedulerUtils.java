/*
 * Reschedules the running Quartz job under a new cron expression from inside its own execution.
 * The current trigger is given the new expression and an end time equal to this firing. The job is
 * then deleted and scheduled again with a new CronTrigger that has the same name and group. The
 * method returns the new trigger's next fire time, or null when the trigger is not a CronTrigger
 * or any step fails.
 */
package se.brarafen.utils;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class SchedulerUtils {
    
    private final static Logger log = Logger.getLogger(SchedulerUtils.class);

	public static Date updateCronExpression(JobExecutionContext jobExecutionContext, 
	                                        String cronExpression)
    {
		try {	
			Scheduler scheduler = jobExecutionContext.getScheduler();
			JobDetail jobDetail = jobExecutionContext.getJobDetail();
	        Trigger trigger = jobExecutionContext.getTrigger();
	        if (trigger instanceof org.quartz.CronTrigger) {
		        CronTrigger cronTrigger = (CronTrigger) trigger;

		        log.info("****** Shall set cron expression to: '" + cronExpression);
		        // The expression is parsed here. An invalid expression throws ParseException
		        // before the job is touched, so the method returns null and the schedule stays
		        // unchanged.
		        cronTrigger.setCronExpression(cronExpression);
		        
		        Date fireTimeDate = jobExecutionContext.getFireTime();
		        log.debug("****** Sets end time for trigger = '" + fireTimeDate + "'.");		        
		        // Setting the end time to this firing's time means the old trigger has no later
		        // fire time.
		        cronTrigger.setEndTime(fireTimeDate);
		        String jobName = jobDetail.getName();
		        String jobGroup = jobDetail.getGroup();
                log.debug("****** CustomerNumbersScheduler, deletes job.");
                // deleteJob also removes the job's triggers, which frees the trigger name so it
                // can be reused below. If any step after this one fails, the job stays deleted.
                scheduler.deleteJob(jobName, jobGroup);
		        
		        // Creates a new trigger and schedules it:
                log.debug("****** CustomerNumbersScheduler, Creates new cron trigger with cron expression = '" + cronExpression + ".");
                // The new trigger can reuse the old name and group only because the old trigger
                // was removed along with the job. The expression is parsed again at this point.
                cronTrigger = new CronTrigger(cronTrigger.getName(), cronTrigger.getGroup(), cronExpression);
		        
                log.debug("****** CustomerNumbersScheduler, Created new cron trigger '" + cronTrigger + "'.");

                // Schedules the job
                log.debug("****** CustomerNumbersScheduler, Schedules job.");
		        // Scheduling a job together with its trigger requires that the job is not already
		        // stored, which is why it is deleted above.
		        Date date = scheduler.scheduleJob(jobDetail, cronTrigger);   

		        log.debug("****** CustomerNumbersScheduler, Scheduled job (date = '" + date + "').");
		        Date nextFireTimeDate = cronTrigger.getNextFireTime();
                log.debug("****** CustomerNumbersScheduler, Next firetime = '" + nextFireTimeDate + "'.");
		        return nextFireTimeDate;
	        }
	        else {
	            log.warn("The trigger is NOT a CronTrigger.  Will do nothing.");
	        }
		}
        catch(ParseException pExc) {
            log.warn("Failed to parse cron expression '" + cronExpression + "'.");
        }
        catch(Throwable thr) {
            log.error("Failed in 'updateCronExpression'.", thr);
        }
		return null;
	} // updateCronExpression()
		        
} // class SchedulerUtils
