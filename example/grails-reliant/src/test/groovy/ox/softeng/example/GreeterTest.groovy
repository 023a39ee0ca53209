/*
 * A JUnit 4 test that checks that greeting World gives exactly "Hello World".
 */
package ox.softeng.example

import org.junit.Test

class GreeterTest {

    @Test
    void greetsByName() {
        assert new Greeter().greet('World') == 'Hello World'
    }
}
