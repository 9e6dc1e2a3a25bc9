package se.brarafen.utils;

/**
 * Holds the result of a lookup: a Boolean flag, which the no-argument constructor leaves null, and
 * the payload of type T found along with it.
 */
class ExistsOutput<T> {
    private Boolean exists;
    T t;
    public ExistsOutput() {
        exists = null;
        t = null;
    }
    public ExistsOutput(Boolean exists,T t) {
        this.exists = exists;
        this.t = t;
    }
    public Boolean exists() {
        return exists;
    }
    public T getT() {
        return t;
    }
    public Boolean getExists() {
        return exists;
    }
    public void setExists(Boolean exists) {
        this.exists = exists;
    }
    public void setT(T t) {
        this.t = t;
    }
}
