/*
 * Uses JUnit 4 to check that a second increment on one Counter returns 2.
 */
package ox.softeng.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CounterIntegrationTest {

    @Test
    public void countsTwice() {
        Counter counter = new Counter();
        counter.increment();
        assertEquals(2, counter.increment());
    }
}
