package org.jboss.ejb3;

/**
 * Plain stand-in for JBoss's EJB3 bean instance pool: its current size, free instances and maximum
 * size, as set by its creator.
 */
public class Pool {
    private int currentSize;
    private int availableCount;
    private int maxSize;

    public Pool(int currentSize, int availableCount, int maxSize) {
        this.currentSize = currentSize;
        this.availableCount = availableCount;
        this.maxSize = maxSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public int getAvailableCount() {
        return availableCount;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
