/*
 * Adds a separate integration-test stage to a Java or Groovy Gradle build. It applies the Java and
 * JaCoCo plugins, then creates an integrationTest source set and dependency configurations that
 * inherit from the test ones. It registers an integrationTest task and a unitTest alias for test,
 * and makes check depend on both. It also sets the JaCoCo tool version and limits its reports to
 * HTML.
 */
package ox.softeng.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.ProjectReportsPlugin
import org.gradle.api.tasks.testing.Test
import org.gradle.testing.jacoco.plugins.JacocoPlugin

import ox.softeng.gradle.Versions

/**
 * Intended to be used with a compiled language e.g. Groovy or Java
 */
class IntegrationTestPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {

        // Apply plugins in case they didnt already exist
        project.pluginManager.apply(JavaPlugin)
        project.pluginManager.apply(JacocoPlugin)
        project.pluginManager.apply(ProjectReportsPlugin)

        OxBrcBasePlugin.configureProject(project)

        //set up sourceSets and configurations
        project.sourceSets {
            integrationTest {
                java.srcDirs = [project.file('src/integration-test/java')]
                resources.srcDirs = [project.file('src/integration-test/resources')]
                // Adding test.runtimeClasspath lets integration tests compile and run against main
                // classes, test classes and all test dependencies.
                compileClasspath += test.runtimeClasspath
                runtimeClasspath += test.runtimeClasspath

                // The Groovy plugin is checked only at apply time, so the groovy directory is set
                // only if that plugin was applied before this one.
                if (project.plugins.findPlugin(GroovyPlugin))
                    groovy.srcDirs = [project.file('src/integration-test/groovy')]
            }
        }
        project.configurations {
            integrationTestImplementation.extendsFrom testImplementation
            integrationTestRuntimeOnly.extendsFrom testRuntimeOnly
        }

        project.tasks.compile.dependsOn project.tasks.integrationTestClasses

        // Configure the default test task, setting it to ignore failures.
        project.test {
            group 'testing'
            useJUnit()
            // Failing tests do not fail the build; failures show up only in the test reports.
            ignoreFailures = true
        }

        // Make normal tests a catchall for unit tests, separate from integration test.
        project.task('unitTest') {
            group = 'testing'
            description = 'Catch task for test, which are unit tests'
            dependsOn project.tasks.test
        }

        // Create the integration test task
        project.task(type: Test, 'integrationTest') {
            group = 'testing'
            useJUnit()
            ignoreFailures = true
            testClassesDirs = project.sourceSets.integrationTest.output.classesDirs
            classpath = project.sourceSets.integrationTest.runtimeClasspath
            // mustRunAfter only orders the two tasks when both are scheduled; running
            // integrationTest alone does not trigger unitTest.
            mustRunAfter project.tasks.unitTest
        }

        // Ensure that the check task depends on the integrationTest and unitTest tasks.
        project.check {
            dependsOn project.tasks.integrationTest, project.tasks.unitTest
        }

        // Tell JaCoCo which version to use.
        project.jacoco {
            toolVersion = Versions.JACOCO_VERSION
        }

        // Configure the JaCoCo report to produce HTML only.
        project.jacocoTestReport {
            group 'reporting'
            reports {
                xml.required = false
                html.required = true
            }
        }
    }
}
