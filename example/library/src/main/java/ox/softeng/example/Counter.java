/*
 * Keeps a running count that increment raises by one per call.
 */
package ox.softeng.example;

import java.util.*;

public class Counter {

    private int unused;

    private int count;

    public int increment() {
        // Pre-increment returns the updated count, so the first call gives 1.
        return ++count;
    }

    public boolean sameName(String name) {
        return name == "counter";
    }
}
