package org.jboss.ejb3;

/**
 * Plain stand-in for JBoss's EJB3 container of one bean: its name and its instance pool.
 */
public class Container {
    private final String ejbName;
    private final Pool pool;

    public Container(String ejbName, Pool pool) {
        this.ejbName = ejbName;
        this.pool = pool;
    }

    public String getEjbName() {
        return ejbName;
    }

    public Pool getPool() {
        return pool;
    }
}
