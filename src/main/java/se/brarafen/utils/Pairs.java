/*
 * Keeps a set of unordered pairs in a map keyed by each pair's hash code, with one list per key
 * for pairs whose hash codes collide. A single private method does both lookup and insert. The
 * public exists methods call it only to search, addPair calls it to search and then append when no
 * match is found, and clone builds a new set by adding every stored pair. A pair with a null side
 * is never stored and never found.
 */
package se.brarafen.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Pairs<T> implements Cloneable {
    /**
     * Buckets keyed by Pair.hashCode(). Each list holds pairs that share that hash, and no two
     * pairs in a list are equal, because every insertion checks for a match first.
     */
    private Map<Integer, List<Pair<T>>>  mapPairs = new HashMap<Integer, List<Pair<T>>>();
    public Pairs() { }
    public ExistsOutput<T> exists(Object object1, Object object2) {
        Pair<T> pair = new Pair<T>(object1, object2);
        return exists(pair);
    }
    public ExistsOutput<T> exists(Pair<T> pair) {
        return exists(pair, false);
    }
    /**
     * Builds a new Pairs instead of calling super.clone(). The copy gets a new map and new lists,
     * but the Pair objects themselves are shared with this set.
     */
    public Pairs<T> clone() {
        Pairs<T> copy = new Pairs<T>();
        Set<Integer> keys = mapPairs.keySet();
        List<Pair<T>> listPairs;
        for(Integer i : keys) {
            listPairs = mapPairs.get(i);
            if (listPairs != null) {
                for(Pair<T> pair : listPairs) {
                    copy.addPair(pair);
                }
            }
        }
        return copy;
    }
    /**
     * Adds the pair unless an equal pair, in either order, is already stored. In that case the
     * stored pair and its payload are kept and the new one is dropped.
     */
    public void addPair(Pair<T> pair) {
        exists(pair, true);
    }
    /**
     * Returns exists=true with the stored pair's payload when an equal pair is found. Otherwise it
     * returns exists=false with a null payload, after adding the pair if addIfNotExists is set.
     * Example: with (a,b,x) stored, a lookup of (b,a) lands in the same bucket because
     * a.hashCode()+b.hashCode() is symmetric, and it returns (true, x).
     */
    private ExistsOutput<T> exists(Pair<T> pair, boolean addIfNotExists) {
        // A null pair, or a pair with either side null, falls through to the (false, null) result
        // and is never added.
        if (pair != null) {
            Object object1 = pair.getObject1();
            if (object1 != null) {
                Object object2 = pair.getObject2();
                if (object2 != null) {
                    int hashCode = pair.hashCode();
                    List<Pair<T>> listPairs  = mapPairs.get(hashCode);
                    if (listPairs == null) {
                        if (addIfNotExists) {
                            listPairs = new ArrayList<Pair<T>>();
                            listPairs.add(pair);
                            mapPairs.put(hashCode, listPairs);
                        }
                    }
                    else {
                        Iterator<Pair<T>> iteratorPair = listPairs.iterator();
                        Pair<T> p;
                        while (iteratorPair.hasNext()) {
                            p = iteratorPair.next();
                            // Remark that the method 
                            // equals in the class Pair 
                            // looks if objectA == objectA' 
                            // AND 
                            // objectB == objectB' 
                            // OR    
                            // objectA == objectB' 
                            // AND 
                            // objectB == objectA'.
                            if (pair.equals(p)) {
                                return new ExistsOutput<T>(true, p.getT());
                            }    
                        }    
                        // No equal pair is in the bucket, meaning the hashes only collide, so the
                        // new pair joins the existing list.
                        if (addIfNotExists) {
                            listPairs.add(pair);
                        }
                    }
                }
            }
        }
        return new ExistsOutput<T>(false, null);
    }
}
