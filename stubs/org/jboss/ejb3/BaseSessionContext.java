package org.jboss.ejb3;

import java.security.Identity;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * Plain stand-in for JBoss's EJB3 session context: it holds the bean's Container; the
 * SessionContext calls are not served.
 */
@SuppressWarnings("deprecation")
public class BaseSessionContext implements SessionContext {
    private final Container container;

    public BaseSessionContext(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    private static UnsupportedOperationException notServed() {
        return new UnsupportedOperationException("Not served by the JBoss stand-in.");
    }

    /**
     * In this stub every SessionContext call throws UnsupportedOperationException, whereas the
     * JBoss class answers these calls for the running bean.
     */
    public EJBLocalObject getEJBLocalObject() { throw notServed(); }
    public EJBObject getEJBObject() { throw notServed(); }
    public MessageContext getMessageContext() { throw notServed(); }
    public <T> T getBusinessObject(Class<T> businessInterface) { throw notServed(); }
    public Class getInvokedBusinessInterface() { throw notServed(); }
    public boolean wasCancelCalled() { throw notServed(); }
    public EJBHome getEJBHome() { throw notServed(); }
    public EJBLocalHome getEJBLocalHome() { throw notServed(); }
    public Properties getEnvironment() { throw notServed(); }
    public Identity getCallerIdentity() { throw notServed(); }
    public Principal getCallerPrincipal() { throw notServed(); }
    public boolean isCallerInRole(Identity role) { throw notServed(); }
    public boolean isCallerInRole(String roleName) { throw notServed(); }
    public UserTransaction getUserTransaction() { throw notServed(); }
    public void setRollbackOnly() { throw notServed(); }
    public boolean getRollbackOnly() { throw notServed(); }
    public TimerService getTimerService() { throw notServed(); }
    public Object lookup(String name) { throw notServed(); }
    public Map<String, Object> getContextData() { throw notServed(); }
}
