/*
 * Gradle plugin that sets a project up as a Java 17 library build with Maven publishing, JaCoCo
 * coverage and reporting defaults. apply first applies the needed plugins, adding the application
 * plugin only when a mainClass property is given, then hands shared setup to
 * OxBrcBasePlugin.configureProject before wiring the clean, test, javadoc and publishing tasks.
 * The coverage report starts with no execution data, and updateJacocoExecutionData fills it in at
 * execution time from test tasks that left a data file. Settings that need final project values,
 * such as version and every compile, jar and test task, are deferred to afterEvaluate.
 */
package ox.softeng.gradle.plugin

import ox.softeng.gradle.Versions

import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.ApplicationPlugin
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.plugins.ProjectReportsPlugin
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.compile.GroovyCompile
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.testing.jacoco.plugins.JacocoPlugin
import org.gradle.testing.jacoco.plugins.JacocoTaskExtension

import java.util.concurrent.TimeUnit

class OxBrcStandardPlugin implements Plugin<Project> {

    /**
     * Used only to note when the javadoc jar is skipped.
     */
    private static final Logger logger = Logging.getLogger(OxBrcStandardPlugin)

    @Override
    void apply(Project project) {

        project.pluginManager.apply(OxBrcIdeaPlugin)
        project.pluginManager.apply(ProjectReportsPlugin)
        project.pluginManager.apply(JavaLibraryPlugin)
        project.pluginManager.apply(MavenPublishPlugin)
        project.pluginManager.apply(JacocoPlugin)

        // The mainClass property also gates the application settings and the Main-Class manifest
        // entry below, so those only take effect alongside this plugin.
        if (project.hasProperty('mainClass')) project.pluginManager.apply(ApplicationPlugin)

        if (project.file('src/main/resources/META-INF/persistence.xml').exists()) {
            // Output resources into the classes dir so persistence.xml sits alongside the compiled classes
            project.sourceSets.main.output.resourcesDir = project.sourceSets.main.java.destinationDirectory
            // Running processResources after compileJava puts the resources into the shared
            // classes directory once compilation has written it.
            project.compileJava.finalizedBy project.processResources
        }

        OxBrcBasePlugin.configureProject(project)

        // The compile task depends on both the main and the test classes
        project.tasks.compile.dependsOn(project.tasks.classes, project.tasks.testClasses)
        // Because compile also depends on testClasses, assemble builds the test classes too.
        project.assemble.dependsOn project.tasks.compile

        project.task('cleanTestResults', type: Delete) {
            group = 'clean'
            delete 'build/test-results'
        }

        project.task('jenkinsClean') {
            group = 'clean'
            // Since clean depends on this task, every clean also removes logs, test results and
            // reports.
            dependsOn(project.tasks.cleanLogs, project.tasks.cleanTestResults, project.tasks.cleanReports)
        }

        project.clean {
            dependsOn project.tasks.jenkinsClean
        }

        project.test {
            group 'testing'
            useJUnitPlatform()
            // Failing tests do not fail the build; their outcome is left to the test and coverage
            // reports.
            ignoreFailures = true
        }

        project.javadoc.failOnError false

        project.java {
            // Javadoc is skipped only when publishToMavenLocal, or its short form pTML, is the
            // sole task requested; running build publishToMavenLocal gives two task names, so the
            // javadoc jar is still made.
            if (project.gradle.startParameter.taskNames.size() == 1 &&
                project.gradle.startParameter.taskNames.first() in ['publishToMavenLocal', 'pTML']) {
                logger.info('Not producing javadoc')
            } else withJavadocJar()
            withSourcesJar()

            toolchain {
                languageVersion = JavaLanguageVersion.of(17)
            }

        }

        boolean publishMavenJar = true
        // A string project property; for example -PdisableMavenJarPublication=true gives
        // toBoolean() true, so publishMavenJar becomes false, while an absent or empty value
        // leaves publishing on.
        String disableMavenJarPublication = project.findProperty('disableMavenJarPublication')
        if (disableMavenJarPublication) {
            publishMavenJar = !disableMavenJarPublication.toBoolean()
        }

        if (publishMavenJar) {
            project.publishing {
                publications {
                    mavenJar(MavenPublication) {
                        from project.components.java
                    }
                }
            }
        }

        ///////////////////////////////////////////
        // Reporting
        ///////////////////////////////////////////

        // Move htmlDependencyReport task into the correct group
        project.tasks.htmlDependencyReport.group = 'reporting'

        // Remove the group from all tasks in the IDE group
        project.tasks.findAll {
            it.group == 'IDE'
        }.each {
            it.group = null
        }

        project.jacoco {
            toolVersion = Versions.JACOCO_VERSION
        }

        project.jacocoTestReport {
            group 'reporting'
            reports {
                xml.required = false
                html.required = true
            }
            // updateJacocoExecutionData must run first because the execution data is emptied just
            // below.
            dependsOn 'updateJacocoExecutionData'

            // Blank the execution data; updateJacocoExecutionData adds the files of the tests that have run
            executionData.setFrom([])
        }

        // Task to update the jacoco execution data with any tests that have run
        project.tasks.create('updateJacocoExecutionData') {
            doLast {
                // Runs at execution time, so any test task whose JaCoCo destination file exists on
                // disk contributes its data.
                project.tasks.withType(Test).each { testTask ->
                    // Find the jacoco extension of each test task directly
                    JacocoTaskExtension extension = testTask.extensions.findByType(JacocoTaskExtension)
                    if (extension && extension.destinationFile.exists()) {
                        project.jacocoTestReport.executionData(extension.destinationFile)
                        project.jacocoTestReport.mustRunAfter(testTask)
                    }
                }
            }
            // Ordered after every test task in the build so their data files are written before it
            // checks them.
            mustRunAfter(project.tasks.withType(Test))
        }

        project.check.dependsOn project.tasks.jacocoTestReport

        if (project.hasProperty('mainClass')) {
            project.mainClassName = project.mainClass
            if (project.hasProperty('applicationScriptName')) project.applicationName = project.applicationScriptName
            // The value is split on commas, so "-Xmx1g,-Dmode=dev" appends two JVM arguments.
            if (project.hasProperty('defaultApplicationJvmArgs')) project.applicationDefaultJvmArgs += project.defaultApplicationJvmArgs.split(',').toList()
        }

        project.afterEvaluate {
            // Deferred to afterEvaluate so the final project.version is embedded.
            if (project.hasProperty('mainClass')) project.applicationDefaultJvmArgs += ["-DapplicationVersion=${project.version}"]
            project.tasks.withType(JavaCompile) { JavaCompile compile ->
                compile.options.fork = true
                compile.options.encoding = 'UTF-8'
                // Unchecked and deprecation warnings are reported in full for each Java compile.
                compile.options.compilerArgs.add '-Xlint:unchecked'
                compile.options.compilerArgs.add '-Xlint:deprecation'
            }

            project.tasks.withType(GroovyCompile) { GroovyCompile compile ->
                compile.options.fork = true
                compile.options.encoding = 'UTF-8'
            }

            project.tasks.withType(Jar) {
                // For group "Ox.Softeng", name "Core" and version 1.2.0, this gives
                // Implementation-Title "ox.softeng.core" and Implementation-Version "1.2.0.dev".
                Map attrs = [
                    'Created-By'            : "${JavaVersion.current()} JVM, ${project.gradle.gradleVersion} Gradle",
                    'Specification-Title'   : "${project.rootProject.name} ${project.name} Classes",
                    'Specification-Version' : project.version,
                    'Implementation-Title'  : "${project.group.toLowerCase()}.${project.name.toLowerCase()}",
                    'Implementation-Version': "${project.version}.dev",
                    'Implementation-Vendor' : 'Oxford University'
                ]

                if (project.hasProperty('mainClass')) attrs.'Main-Class' = project.mainClass

                manifest {
                    attributes attrs
                }
            }

            project.tasks.withType(Test) {
                // Each test task writes its HTML report to its own directory named after the task,
                // so reports from several test tasks do not overwrite each other.
                reports.html.destination = project.file("${project.reporting.baseDir}/tests/${name}")
                // With 8 processors this allows 4 forks; with 1 processor intdiv gives 0, which
                // Groovy treats as false, so the Elvis operator falls back to 1.
                maxParallelForks = Runtime.runtime.availableProcessors().intdiv(2) ?: 1
            }

            //Force dependencies to be updating every time for changing modules
            project.configurations.all {
                // A zero cache time makes changing modules, such as snapshots, resolve again on
                // every build.
                resolutionStrategy.cacheChangingModulesFor 0, TimeUnit.SECONDS
            }
        }
    }

}
