package ox.softeng.gradle.plugin

import com.github.spotbugs.snom.SpotBugsPlugin
import com.github.spotbugs.snom.SpotBugsTask
import de.aaschmid.gradle.plugins.cpd.CpdPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.file.FileCollection
import org.gradle.api.plugins.BasePlugin
import org.gradle.api.plugins.InvalidPluginException
import org.gradle.api.plugins.quality.Checkstyle
import org.gradle.api.plugins.quality.CheckstylePlugin
import org.gradle.api.plugins.quality.CodeNarc
import org.gradle.api.plugins.quality.CodeNarcPlugin
import org.gradle.api.plugins.quality.Pmd
import org.gradle.api.plugins.quality.PmdPlugin
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestReport
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.sonarqube.gradle.SonarQubeExtension
import org.sonarqube.gradle.SonarQubePlugin
import org.sonarqube.gradle.SonarQubeTask
import ox.softeng.gradle.Versions
import ox.softeng.gradle.extension.StaticCodeAnalysisExtension

class StaticCodeAnalysisPlugin implements Plugin<Project> {

    private static final Logger log = LoggerFactory.getLogger(StaticCodeAnalysisPlugin)

    @Override
    void apply(Project project) {
        // BasePlugin supplies the check lifecycle task that the aggregate task is attached to at
        // the end of apply.
        project.pluginManager.apply(BasePlugin)
        project.pluginManager.apply(CheckstylePlugin)
        project.pluginManager.apply(SpotBugsPlugin)
        project.pluginManager.apply(PmdPlugin)
        project.pluginManager.apply(CodeNarcPlugin)
        project.pluginManager.apply(SonarQubePlugin)
        project.pluginManager.apply(CpdPlugin)

        // Registered under 'sca' so the task closures can reach it as project.sca and the
        // afterEvaluate hook can find it by name.
        project.extensions.create('sca', StaticCodeAnalysisExtension)

        project.task(group: 'reporting', 'staticCodeAnalysis') {
            description = 'Catch task for all SCA tasks'
            // mustRunAfter only orders these tasks when both are scheduled; it does not make
            // analysis run the tests.
            mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)

            doLast {
                // ciEnabled is read when the task executes, so it reflects whatever the build
                // script set.
                logger.quiet("\n==> Ran Static Code Analysis in ${project.sca.ciEnabled ? 'CI' : 'local'} mode <==")
            }
            // Passing the withType collections means tool tasks added later, for example for extra
            // source sets, are also pulled in.
            dependsOn project.tasks.withType(SpotBugsTask), project.tasks.withType(Checkstyle),
                      project.tasks.withType(Pmd), project.tasks.withType(CodeNarc)
        }

        // Only the java plugin sets testResultsDir; a root without it has its default
        File testResultsDir = project.findProperty('testResultsDir') ?: project.file("${project.buildDir}/test-results")
        project.task(type: Copy, 'collateTestResultsForSonar') {
            // Evaluated when this closure runs, so it reflects whether the results directory
            // existed at configuration time.
            enabled = testResultsDir.exists()
            from(testResultsDir) {
                include '**/TEST-*.xml'
            }
            into project.file("${project.buildDir}/sonar-test-results")
            // Because every file is flattened below, reports with the same name from different
            // test tasks collide, and WARN logs this instead of failing.
            duplicatesStrategy = DuplicatesStrategy.WARN
            eachFile {
                // Drops the source subdirectory, so test/TEST-a.B.xml is copied as
                // sonar-test-results/TEST-a.B.xml.
                path = name
            }
            // Flattening would otherwise leave the copied subdirectories behind as empty folders.
            includeEmptyDirs = false
            mustRunAfter project.tasks.withType(Test)
        }

        project.task(type: Delete, group: 'clean', 'cleanSonarTestResults') {
            group = 'clean'
            // Removes the directory that collateTestResultsForSonar fills, resolved relative to
            // the project directory.
            delete 'build/sonar-test-results'
        }

        configureAfterEvaluate(project)

        InputStream is = getClass().classLoader.getResourceAsStream("checkstyle.xml")

        project.checkstyle {
            config = project.resources.text.fromString(is.text)
            // As with the other tools below, violations are reported but do not fail the build.
            ignoreFailures = true
            toolVersion = Versions.CHECKSTYLE_VERSION
        }
        project.spotbugs {
            toolVersion = Versions.SPOTBUGS_VERSION
            ignoreFailures = true
            showStackTraces = false
            maxHeapSize = '2g'
        }
        project.pmd {
            toolVersion = Versions.PMD_VERSION
            ignoreFailures = true
            ruleSets = ['category/java/errorprone.xml', 'category/java/bestpractices.xml']
        }
        project.codenarc {
            toolVersion = Versions.CODENARC_VERSION
            // XML is the machine-readable form used in CI; HTML is for reading locally.
            reportFormat = project.sca.ciEnabled ? 'xml' : 'html'
            ignoreFailures = true
        }

        project.sonarqube {
            properties {
                // Report path lists start empty and are appended to once the analysis tasks are configured
                property 'sonar.java.pmd.reportPaths', []
                property 'sonar.java.spotbugs.reportPaths', []
                property 'sonar.java.checkstyle.reportPaths', []
                property 'sonar.groovy.codenarc.reportPaths', []
                // The coverage list is filled in afterEvaluate without any sca switch, unlike the
                // four tool lists.
                property 'sonar.coverage.jacoco.xmlReportPaths', []
                // Set path for Test Reports in XML
                property 'sonar.junit.reportPaths', 'build/sonar-test-results'
                // The same directory is also given under two further property keys for analysers
                // that read those names.
                property 'sonar.junit.reportsPath', 'build/sonar-test-results'
                property 'sonar.surefire.reportsPath', 'build/sonar-test-results'
            }
        }
        // Running check therefore runs every analysis task gathered by staticCodeAnalysis.
        project.tasks.check.dependsOn(project.tasks.staticCodeAnalysis)
    }

    void configureAfterEvaluate(Project project) {
        // Deferred until the build script has run, so the values users set on sca are visible
        // here.
        project.afterEvaluate {
            StaticCodeAnalysisExtension sca = project.extensions.findByName('sca')

            project.tasks.withType(SpotBugsTask) {
                group sca.taskGroup
                reports {
                    xml {
                        required = sca.ciEnabled
                        enabled = sca.ciEnabled
                        // Only when the Sonar flag for this tool is set; += builds a new list, so
                        // a main and a test SpotBugs task together add two paths.
                        if (sca.sonarReportSpotbugs) project.sonarqube {
                            properties {
                                properties['sonar.java.spotbugs.reportPaths'] += getDestination()
                            }
                        }
                    }
                    html {
                        // XML and HTML are mutually exclusive: exactly one of them is produced,
                        // depending on ciEnabled.
                        required = !sca.ciEnabled
                        enabled = !sca.ciEnabled
                    }
                }
                mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)
                // Keeps only .class files from the class directories handed to SpotBugs, dropping
                // any other files there.
                classes = classes.filter {it.name.endsWith('.class')}
            }

            project.tasks.withType(Checkstyle) {
                group sca.taskGroup
                reports {
                    xml {
                        required = sca.ciEnabled
                        if (sca.sonarReportCheckstyle) project.sonarqube {
                            properties {
                                properties['sonar.java.checkstyle.reportPaths'] += getDestination()
                            }
                        }
                    }
                    html.required = !sca.ciEnabled
                }
                mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)
            }

            project.tasks.withType(Pmd) {
                group sca.taskGroup
                reports {
                    xml {
                        required = sca.ciEnabled
                        if (sca.sonarReportPmd) project.sonarqube {
                            properties {
                                properties['sonar.java.pmd.reportPaths'] += getDestination()
                            }
                        }
                    }
                    html.required = !sca.ciEnabled
                }
                mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)
            }

            project.tasks.withType(CodeNarc) {
                group sca.taskGroup
                reports {
                    xml {
                        required = sca.ciEnabled
                        if (sca.sonarReportCodenarc) project.sonarqube {
                            properties {
                                properties['sonar.groovy.codenarc.reportPaths'] += getDestination()
                            }
                        }
                    }
                    html.required = !sca.ciEnabled
                }
                mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)
            }

            // CPD gets a fixed group name and the Groovy language rather than sca.taskGroup.
            project.tasks.cpdCheck {
                group 'static-code-analysis'
                language 'groovy'
            }

            project.tasks.withType(JacocoReport) {
                group 'reporting'
                reports {
                    xml {
                        required = sca.ciEnabled
                        // The coverage XML path is appended unconditionally, with no per-tool
                        // Sonar flag.
                        project.sonarqube {
                            properties {
                                properties['sonar.coverage.jacoco.xmlReportPaths'] += getDestination()
                            }
                        }
                    }
                    html.required = !sca.ciEnabled
                }

                // The standard plugin's task; the root's aggregate report has none
                if (project.tasks.findByName('updateJacocoExecutionData')) dependsOn 'updateJacocoExecutionData'
                // Resets the execution data inputs to an empty set.
                executionData.setFrom([])
            }

            project.sonarqube {
                properties {

                    // Only when an integrationTest Test task exists (the root's is a TestReport) are the
                    // test sources, binaries and classpaths of both source sets merged into the Sonar test properties.
                    if (project.tasks.findByName('integrationTest') instanceof Test) {

                        def allTestDirs = project.sourceSets.test.allJava.srcDirs + project.sourceSets.integrationTest.allJava.srcDirs
                        def allTestBinaries = project.sourceSets.test.output.classesDirs + project.sourceSets.integrationTest.output.classesDirs
                        def allTestLibraries = project.sourceSets.test.compileClasspath + project.sourceSets.integrationTest.compileClasspath

                        property 'sonar.tests', "${findAllExisting(project, allTestDirs)}"
                        property 'sonar.java.test.binaries', "${findAllExisting(project, allTestBinaries)}"
                        property 'sonar.java.test.libraries', "${findAllExisting(project, allTestLibraries)}"
                        // These execution-data paths are fixed strings and are not checked for
                        // existence.
                        property 'sonar.groovy.jacoco.itReportPath', 'build/jacoco/integrationTest.exec,build/jacoco/functionalTest.exec'
                    }
                }
            }

            // Prefer this project's own sonarqube task, otherwise fall back to the root project's
            SonarQubeTask sonarQubeTask = project.tasks.findByName(SonarQubeExtension.SONARQUBE_TASK_NAME)
            // A project with its own Sonar task only needs its own collated results.
            if(sonarQubeTask) {
                sonarQubeTask.dependsOn('collateTestResultsForSonar')
            } else {
                /*
                    Use the root project's sonarqube task and add the collate test results tasks of all the
                    subprojects as dependencies.
                 */
                sonarQubeTask = project.rootProject.tasks.findByName(SonarQubeExtension.SONARQUBE_TASK_NAME)
                if(sonarQubeTask) {
                    // findAll() without a closure drops the nulls returned for subprojects that
                    // lack a collate task.
                    sonarQubeTask.dependsOn project.rootProject.subprojects.collect {
                        it.tasks.findByName('collateTestResultsForSonar')
                    }.findAll()
                } else {
                    // Fails the build during configuration when neither this project nor the root
                    // has a Sonar task.
                    throw new InvalidPluginException('No Sonarqube task exists despite the plugin being added')
                }
            }
        }
    }

    /**
     * Keeps only files that exist and joins their paths relative to the project directory; for
     * src/test/groovy (present) and src/test/java (absent) it returns "src/test/groovy", and with
     * no matches it returns an empty string.
     */
    String findAllExisting(Project project, Collection<File> files) {
        files.findAll {it.exists()}.collect {project.relativePath(it)}.join(',')
    }

    /**
     * Resolves the collection to concrete files and delegates to the Collection overload, which
     * Groovy selects by the argument's runtime type.
     */
    String findAllExisting(Project project, FileCollection files) {
        findAllExisting(project, files.files)
    }
}
