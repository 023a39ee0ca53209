/*
 * Holds mutable unit and integration test failure counters, both starting at zero.
 */
package ox.softeng.gradle.extension

class RootProjectExtension {

    int unitTestFailures = 0
    int integrationTestFailures = 0

}
