/*
 * Builds a greeting by putting "Hello " in front of the given name.
 */
package ox.softeng.example

import java.util.concurrent.TimeUnit

class Greeter {

    String greet(String name) {
        "Hello ${name}"
    }
}
