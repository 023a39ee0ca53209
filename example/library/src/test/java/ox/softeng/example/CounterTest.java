/*
 * Runs JUnit 5 tests, each on a new Counter's first increment.
 */
package ox.softeng.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CounterTest {

    @Test
    public void incrementsFromZero() {
        // The count starts at zero, so the first increment returns 1.
        assertEquals(1, new Counter().increment());
    }

    @Test
    public void failsOnPurpose() {
        assertEquals(2, new Counter().increment());
    }
}
