package se.brarafen.utils;

/**
 * An unordered pair of two objects with an optional payload of type T. Equality compares the two
 * objects by reference in either order, so (a,b) equals (b,a), and the payload is ignored.
 * hashCode adds the two objects' hash codes, counting null as 0, so swapped pairs get the same
 * hash, as equals needs.
 */
class Pair<T> {
    private Object object1;
    private Object object2;
    private T t;

    public Pair(Object object1, Object object2, T t) {
        this.object1 = object1;
        this.object2 = object2;
        this.t = t;
    }
    public Pair(Object object1, Object object2) {
        this(object1, object2, null);
    }
    @Override
    public int hashCode() {
        int result = (object1==null ? 0 : object1.hashCode()) + 
                     (object2==null ? 0 : object2.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Pair other = (Pair) obj;
        // since (a,b) should equal (b,a)
        if (object1 == other.object1) {
            return (object2==other.object2);
        }
        return ((object1==other.object2) && (object2==other.object1));
    }
    public Object getObject1() {
        return object1;
    }
    public Object getObject2() {
        return object2;
    }
    public T getT() {
        return t;
    }
}
