/*
 * Wires a root Gradle project to aggregate test, coverage and duplicate-code checks across all of
 * its subprojects. apply first applies the base, CPD and JaCoCo plugins and registers a
 * RootProjectExtension under the name 'oxbrcrp', on the target and, if it is missing there, on the
 * root project. It then defines root unitTest, integrationTest, test and jacocoRootReport tasks
 * and orders cpdCheck and check around them. After each subproject is evaluated, root tasks are
 * made to depend on the matching subproject tasks. afterSuite listeners add each subproject's
 * failure counts into the extension, which the report tasks read in doLast to print a summary.
 */
package ox.softeng.gradle.plugin

import de.aaschmid.gradle.plugins.cpd.CpdPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.testing.TestReport
import org.gradle.internal.logging.ConsoleRenderer
import org.gradle.testing.jacoco.plugins.JacocoPlugin
import org.gradle.testing.jacoco.tasks.JacocoReport
import ox.softeng.gradle.Versions
import ox.softeng.gradle.extension.RootProjectExtension

/**
 * <p>The {@link OxBrcRootProjectPlugin} class is itself a {@link Plugin}. It
 * <em>requires</em> the {@link OxBrcBasePlugin}, which is automatically applied to its target.
 * <p>
 * The {@link OxBrcRootProjectPlugin} configures aggregate information across the entire hierarchy. It
 * should only be applied to the top-level root project. It
 *
 * <ol>
 * <li>Aggregates unit test results from all the child projects into a single unit test report</li>
 * <li>Aggregates Jacoco code coverage information across all sub-projects into a code coverage report.</li>
 * </ol>
 */
class OxBrcRootProjectPlugin implements Plugin<Project> {

    /**
     * Shared by the doLast closures; their quiet-level summary lines are printed even when the
     * build runs without --info.
     */
    private static final Logger logger = Logging.getLogger(OxBrcRootProjectPlugin)

    /**
     * Used for the extension's creation and for the dynamic target."$EXTENSION" lookups, but the
     * subproject listeners below refer to the literal property oxbrcrp, so renaming this means
     * updating those too.
     */
    public static final String EXTENSION = 'oxbrcrp'

    @Override
    void apply(Project target) {

        // Tasks looked up by name further down (check, install, htmlDependencyReport, cpdCheck)
        // must already exist, so the plugins supplying them have to be applied before any
        // configuration below.
        target.pluginManager.apply(OxBrcBasePlugin)
        target.pluginManager.apply(CpdPlugin)
        target.pluginManager.apply(JacocoPlugin)

        // Gradle's extensions.create throws if the name is already registered, which is why the
        // root-project copy below is guarded by findByName.
        target.extensions.create(EXTENSION, RootProjectExtension)

        // Since this **should** only be applied once (to the root project),
        // this won't do anything.
        // If someone mistakenly applies to every project, this ensures the rootProject extension will still
        // be available everywhere
        if (!target.rootProject.extensions.findByName(EXTENSION)) {
            // Only reached when the target is not the root project, so the counters the listeners
            // update always have a home on the root.
            target.rootProject.extensions.create(EXTENSION, RootProjectExtension)
        }

        // Set the base report directory for all reports
        target.reporting.baseDir = 'reports'

        // Widens the dependency report from the root alone to every project in the hierarchy.
        target.tasks.htmlDependencyReport {
            projects = target.allprojects
        }

        target.jacoco {
            toolVersion = Versions.JACOCO_VERSION
        }

        // Starts with no inputs; each subproject's test task is added through reportOn once that
        // subproject is evaluated.
        target.task(type: TestReport, 'unitTest') {
            description = 'Run Unit Tests and compile results into HTML report.'
            // The closure form of file() defers resolution, giving
            // <projectDir>/reports/tests/unitTest with the base dir set above.
            destinationDir = target.file { "${target.reporting.baseDir}/tests/unitTest" }
            group = 'testing'

            doLast {
                // The counter is only filled by the afterSuite listeners, so it is meaningful only
                // after the subproject test tasks this report depends on have run.
                logger.info('Test failure count: {}', target."$OxBrcRootProjectPlugin.EXTENSION".unitTestFailures)
                if (target."$OxBrcRootProjectPlugin.EXTENSION".unitTestFailures) {
                    // Zero skips the message; for example 1 gives 'was 1 unit test failure' and 3
                    // gives 'were 3 unit test failures'.
                    String grammer = target."$OxBrcRootProjectPlugin.EXTENSION".unitTestFailures == 1 ? 'was 1 unit test failure' : "were ${target."$OxBrcRootProjectPlugin.EXTENSION".unitTestFailures} unit test failures"
                    File indexFile = target.file { "$destinationDir/index.html" }
                    // Turns the report index path into a file URL that terminals can render as a
                    // link.
                    String reportUrl = new ConsoleRenderer().asClickableFileUrl(indexFile)
                    logger.quiet("There ${grammer}. See the report at ${reportUrl}. (Ctrl+click the URL to open)")
                }
            }
        }

        // The root "test" task runs the unit tests and warns to use unitTest/integrationTest instead
        target.task('test') {
            // Running the root test task therefore runs every subproject's tests and builds the
            // merged unit report before printing the warning.
            dependsOn target.tasks.unitTest

            doLast {
                logger.log(LogLevel.WARN,
                        '!! `gradle test` in the root project is a catching task. !!\n' +
                                'It is much more appropriate to run:\n' +
                                '* `gradle unitTest`\n' +
                                '* `gradle integrationTest`\n')
            }
        }

        // Per-subproject dependsOn and reportOn entries are added in the afterEvaluate block
        // below.
        target.task(type: TestReport, 'integrationTest') {
            description =
                    'Compile integraiton test results into HTML report. This will NOT execute the tests'
            destinationDir = target.file { "${target.reporting.baseDir}/tests/integrationTest" }
            group = 'testing'
            // Make sure we run AFTER the unit tests
            mustRunAfter target.tasks.unitTest

            doLast {
                logger.info('Test failure count: {}', target."$OxBrcRootProjectPlugin.EXTENSION".integrationTestFailures)
                if (target."$OxBrcRootProjectPlugin.EXTENSION".integrationTestFailures) {
                    String grammer = target."$OxBrcRootProjectPlugin.EXTENSION".integrationTestFailures == 1 ?
                            'was 1 integration test failure' :
                            "were ${target."$OxBrcRootProjectPlugin.EXTENSION".integrationTestFailures} integration test failures"
                    File indexFile = target.file { "$destinationDir/index.html" }
                    String reportUrl = new ConsoleRenderer().asClickableFileUrl(indexFile)
                    logger.quiet("There ${grammer}. See the report at ${reportUrl}. (Ctrl+click the URL to open)")

                }
            }
        }

        // Aggregate Jacoco report across all subprojects
        target.task(type: JacocoReport, 'jacocoRootReport') {
            group = 'reporting'
            description = 'Generates an aggregate report from all subprojects'

            reports {
                html.required = true
                xml.required = true
            }

            sourceDirectories.from {
                // The closure is resolved only when the task needs its inputs, after subprojects
                // have their source sets; the spread over subprojects yields one directory set per
                // subproject, and any subproject without a main source set fails here.
                target.subprojects.sourceSets.main.allSource.srcDirs
            }
            classDirectories.from {
                target.subprojects.sourceSets.main.output.classesDirs
            }

            // Subprojects whose tests did not run leave no exec file; Gradle 7's JacocoReport reads
            // only the execution data files that exist, and its inputs are final at execution time.

            // We should execute this task after the tests
            mustRunAfter target.tasks.unitTest, target.tasks.integrationTest
        }

        target.tasks.cpdCheck {
            // Ordering only: cpdCheck never triggers the tests or the coverage report, it just
            // runs after them when they are scheduled together.
            mustRunAfter target.tasks.unitTest, target.tasks.integrationTest, target.tasks.jacocoRootReport
        }

        // Gradle 7 has no install task: the root's one publishes every subproject to the local Maven repository
        target.task('install') {
            group = 'publishing'
        }

        // Add the root-level checks
        target.tasks.check {
            // Makes root check the single entry point for coverage, duplicate-code checks and both
            // test reports.
            dependsOn target.tasks.jacocoRootReport, target.tasks.cpdCheck, target.tasks.unitTest, target.tasks.integrationTest
        }

        // Now, add the subproject information
        target.subprojects { subproject ->

            subproject.afterEvaluate {

                // Ensures we can execute root-level evaluation, like `gradle clean build staticCodeAnalysis`
                ['clean', 'assemble', 'build', 'unitTest', 'integrationTest', 'staticCodeAnalysis', 'check', 'compile'].each { task ->
                    target."$task".dependsOn subproject.tasks."$task"
                }

                // Set up Jacoco root report to integrate the sub-reports
                target.tasks.jacocoRootReport.mustRunAfter subproject.tasks.jacocoTestReport

                // Set up the install task
                target.tasks.install.dependsOn subproject.tasks.publishToMavenLocal

                // Count the failures of the top-level unit test suite
                subproject.tasks.test.afterSuite { td, tr ->
                    if (!td.parent) {
                        // Only the root suite (no parent) is counted, because its failedTestCount
                        // already includes all nested class suites; failures add across
                        // subprojects, so 2 in one and 1 in another gives 3.
                        target.oxbrcrp.unitTestFailures += tr.failedTestCount
                    }
                }

                // Ensure the unitTest report has the test declared
                target.tasks.unitTest.dependsOn subproject.tasks.test
                // Merges this subproject's binary test results into the single root HTML report.
                target.tasks.unitTest.reportOn subproject.tasks.test

                // Count the failures of the top-level integration test suite
                subproject.tasks.integrationTest.afterSuite { td, tr ->
                    if (!td.parent) {
                        target.oxbrcrp.integrationTestFailures += tr.failedTestCount
                    }
                }

                target.tasks.integrationTest.dependsOn subproject.tasks.integrationTest
                target.tasks.integrationTest.reportOn subproject.tasks.integrationTest

                // Add all subprojects to run a cpd task
                subproject.tasks.check.dependsOn target.tasks.cpdCheck

                // Adds the exec data of the unit test task, when present, to the aggregate
                // coverage report.
                if (subproject.tasks.findByName('test')) {

                    // Pick up the jacoco test data
                    target.jacocoRootReport.executionData(subproject.tasks.test)
                }
                // Integration test coverage is added as well, so the aggregate report covers both
                // suites.
                if (subproject.tasks.findByName('integrationTest')) {

                    // Add integration tests to the jacoco execution data
                    target.jacocoRootReport.executionData(subproject.tasks.integrationTest)
                }
            }

        }

    }
}
