package se.brarafen.utils.interceptors;

import java.lang.reflect.Method;

import javax.annotation.Resource;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.MDC;

import se.brarafen.service.commonlogservice.Logger;
import se.brarafen.service.commonlogservice.Logger.LogCategory;
import se.brarafen.service.commonlogservice.util.ResponseTimeValueObject;
import se.brarafen.utils.ReflectionUtils;
import se.brarafen.utils.Utils;
import se.brarafen.utils.http.SOAPUtils;
import se.brarafen.utils.ws.WebServiceBaseClassI;

/**
 * Around-invoke interceptor that logs each call's input, output and response time under the ACCESS
 * category, with the SOAP correlation id in the log4j MDC for the duration of the call.
 */
public class AccessLogInterceptor {

    private static final String SOAP_HEAD_CORR_ID_KEY = "CorrelationId";
    private static final String CORRELATION_ID_KEY = "CorrelationID";
    private static final String CORRELATION_ID_MISSING = "No CorrelationID";
    private static final Logger log = Logger.getLogger(AccessLogInterceptor.class);

    @Resource(mappedName = "java:/JmsXA")
    private QueueConnectionFactory qcf;

    @Resource(mappedName = "queue/clsQueue")
    private Queue q;

    @AroundInvoke
    public Object intercept(InvocationContext ctx) throws Exception {

        long interceptorStartTime = System.currentTimeMillis();
        String currentMethodName = "Unknown method";
        boolean logCollDetails = false;
        Class<? extends Object> targetClass = null;
        Method currentMethod = null;

        try {

            // Fetch classname from context.
            Object targetInstance = ctx.getTarget();
            // A failure anywhere in this try block is caught below, so the target is still invoked
            // even when logging cannot be prepared.
            targetClass = targetInstance.getClass();
            String className = targetClass.getCanonicalName();

            // Fetch Method name
            currentMethod = ctx.getMethod();
            currentMethodName = className + "."
                    + currentMethod.getName();

            // Get WebServiceContext
            WebServiceContext webServiceContext = null;
            if (targetInstance instanceof WebServiceBaseClassI) {
                webServiceContext = ( ( WebServiceBaseClassI ) targetInstance )
                        .getWebServiceContext();
            } else {
                // Otherwise look the context up by reflection.
                webServiceContext = ReflectionUtils.findWebServiceContext(targetInstance);
            }

            // Retrive the corrid; a bean without a context has no message context either.
            MessageContext messageContext = (webServiceContext == null) ? null
                    : webServiceContext.getMessageContext();

            // The SOAP header is read as "CorrelationId", while the MDC key below is
            // "CorrelationID"; the two spellings differ on purpose and are not interchangeable.
            String corrId = SOAPUtils.getHeaderValue(messageContext,
                    SOAP_HEAD_CORR_ID_KEY);

            // Blank or whitespace-only ids are treated like a missing header, so the MDC always
            // holds a non-empty value.
            if (corrId == null || corrId.trim().length() < 1) {
                corrId = CORRELATION_ID_MISSING;
            }

            // Removed in the innermost finally below, so the id does not leak to the next request
            // served by this thread.
            MDC.put(CORRELATION_ID_KEY, corrId);

            // Captured once so the input and the output are rendered with the same level of
            // detail.
            logCollDetails = log.isDebugEnabled(LogCategory.ACCESS);

            // Time is primarily calculated using timings for reply generation.
            // Here only time to convert
            // the parameters is added to this. The potential time to to
            // marshall the parameters etc
            // for the ws-caller is not added.

            // FIXME: This is heavy loading if the parameters used as
            // arguments are containing objects
            // or are huge. The parameters are always fully converted to
            // string, regardless of the logging level.
            StringBuffer strBufWithInputParameter = new StringBuffer();
            // Every parameter is rendered here, even when INFO is disabled, so this cost is paid
            // on every call.
            Object[] parameters = ctx.getParameters();
            for (Object parameter : parameters) {
                strBufWithInputParameter.append(Utils.toString(parameter,
                        Utils.DEFAULT_PACKAGE, Utils.INDENT, true, logCollDetails));
            }

            String msg = currentMethodName + getHeaderMessage(webServiceContext)
                    + "\ninput:" + strBufWithInputParameter.toString();
            log.info(LogCategory.ACCESS, msg);

        } catch (Throwable thr) {
            log.error(LogCategory.ACCESS, currentMethodName
                    + ": Got severe error trying to perform logging.", thr);
            // Do NOT throw an exception. Failing to log shall not prevent the
            // target method to be invoked.
        } finally {
            // Runs on both success and failure, so this timing reflects the setup cost even when
            // logging failed.
            long interceptorEndTime = System.currentTimeMillis();
            log.debug(LogCategory.ACCESS, currentMethodName
                    + ": Time in interceptor before calling proceed = "
                    + (interceptorEndTime - interceptorStartTime) / 1000.0
                    + " seconds.");
        }

        // Time to call the method we are a interceptor for...
        Object contextReplyObject = null;
        // Distinguishes a thrown call from one that returned null, since both leave the reply
        // object null.
        boolean caughtException = false;
        try {
            contextReplyObject = ctx.proceed();
            return contextReplyObject;
        } catch (Exception e) {
            caughtException = true;
            log.error(LogCategory.ACCESS, currentMethodName
                    + ": Got severe error during invocation.", e);
            // The original exception is rethrown unchanged; the finally block below only logs it.
            throw e;
        } finally {
            try {
                long endTime = System.currentTimeMillis();

                // If we are in trace-level logging mode, put the response time
                // on the JMS queue.
                if (log.isTraceEnabled(LogCategory.ACCESS)) {
                    // Assumes the first try block got past reading the target class and the
                    // method; if it failed earlier, these are null and the resulting exception
                    // replaces the call's outcome.
                    ResponseTimeValueObject rv = new ResponseTimeValueObject(
                            targetClass.getCanonicalName(), currentMethod
                                    .getName(), (endTime - interceptorStartTime));
                    putResponseTimeValueObject(rv);
                }

                // On failure there is no reply object, so only the timing is logged.
                if (caughtException) {
                    String msg = currentMethodName + "\noutput:"
                            + "\nResponse time = "
                            + (endTime - interceptorStartTime) / 1000.0
                            + " seconds.";
                    log.info(LogCategory.ACCESS, msg);

                } else {
                    String msg = currentMethodName
                        + "\noutput:"
                        + Utils
                                .toString(contextReplyObject, Utils.DEFAULT_PACKAGE, Utils.INDENT, true, logCollDetails)
                        + "\nResponse time = "
                        + (endTime - interceptorStartTime) / 1000.0
                        + " seconds.";
                    log.info(LogCategory.ACCESS, msg);
                }
            } finally {
                // Nested in its own finally so the MDC is cleared even if building or sending the
                // log messages throws.
                MDC.remove(CORRELATION_ID_KEY);
            }
        }

    }

    /**
     * Returns an empty string for a null context, so the message is built without a null check at
     * the call site.
     */
    private String getHeaderMessage(WebServiceContext webServiceContext) {
        String returnValue = "";

        if (webServiceContext != null) {
            returnValue = Utils.toString(webServiceContext.getMessageContext());
        }

        return returnValue;
    }

    /**
     * Puts the response time value object on a JMS queue.
     *
     * @param rv
     *                the response time value.
     */
    private void putResponseTimeValueObject(ResponseTimeValueObject rv) {

        QueueConnection qc = null;
        QueueSender sender = null;

        try {
            // A new connection is opened for every message and closed in the finally block.
            qc = qcf.createQueueConnection();

            // Create session
            QueueSession qs = qc.createQueueSession(false,
                    QueueSession.AUTO_ACKNOWLEDGE);

            // Create the message and set the object in it
            ObjectMessage message = qs.createObjectMessage(rv);

            // The session is not closed explicitly; closing the connection below closes it, as the
            // JMS specification requires.
            sender = qs.createSender(q);
            // isPersistent = false
            sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            sender.send(message);

        } catch (JMSException e) {
            // Queuing errors are only logged.
            log.error(LogCategory.ACCESS, "Error while sending message!", e);
        } finally {
            // Close errors are logged and never propagated, so a queue problem cannot fail the
            // intercepted call.
            try {
                if (null != sender)
                    sender.close();
                if (null != qc)
                    qc.close();
            } catch (JMSException e1) {
                log.error(LogCategory.ACCESS, "Queue  handeling error!", e1);
            }
        }
    }
}
