/*
 * Copies the example once for the whole class, plants stale files and a second failing test, then
 * runs show, clean, build, idea, install, wrapper and a dependencies report in a single Gradle
 * invocation. The tests only read the shared output or the files left in the copy. They depend on
 * buildExample having succeeded, not on each other or on their order.
 */
package ox.softeng.gradle.plugin

import org.junit.BeforeClass
import org.junit.Test
import ox.softeng.gradle.host.ExampleBuild

/**
 * One build of a copy of the example, with all 8 plugins applied by id; each test checks what one plugin does in it.
 */
class ExampleBuildTest {

    static File example
    static String output

    @BeforeClass
    static void buildExample() {
        example = ExampleBuild.copyOfExample()
        // Stale files under out and build/reports let a test check that clean removes them.
        ['library/out/old.txt', 'library/build/reports/old.html'].each {
            new File(example, it).parentFile.mkdirs()
            new File(example, it).text = 'stale'
        }
        // A second failing unit test, in the other subproject
        new File(example, 'grails-reliant/src/test/groovy/ox/softeng/example/FailingTest.groovy').text =
            'package ox.softeng.example\nclass FailingTest { @org.junit.Test void fails() { assert false } }'
        // The local Maven repository is inside the copy, so install publishes to example/m2.
        // --configuration compileClasspath is an option of the dependencies task just before it.
        Map result = ExampleBuild.run(example, ["-Dmaven.repo.local=${example}/m2".toString(), 'show', 'clean', 'build', 'idea',
                                                'install', 'wrapper', ':grails-reliant:dependencies', '--configuration', 'compileClasspath'])
        output = result.output
        // The run must succeed even though two unit tests fail. The assertion message carries the
        // whole output.
        assert result.exitCode == 0: output
    }

    static String read(String path) {
        new File(example, path).text
    }

    @Test
    void basePluginShowsCleansAndPinsTheWrapper() {
        assert output.contains('All seems to be working')
        assert !new File(example, 'library/out').exists()
        assert !new File(example, 'library/build/reports/old.html').exists()
        // The wrapper task must have pinned the all distribution of 7.6.
        assert read('gradle/wrapper/gradle-wrapper.properties').contains('gradle-7.6-all.zip')
    }

    @Test
    void ideaFilesAreLinkedToGradle() {
        String ipr = read('example.ipr')
        assert ipr.contains('<option value="$PROJECT_DIR$/library"/>')
        assert ipr.contains('GradleUISettings')
        assert read('example.iws').contains('<property name="dynamic.classpath" value="true"/>')
        assert read('library/library.iml').contains('external.system.module.version="1.0.0-SNAPSHOT"')
    }

    @Test
    void standardPluginPublishesAndReportsCoverage() {
        assert new File(example, 'm2/ox/softeng/example/library/1.0.0-SNAPSHOT/library-1.0.0-SNAPSHOT-sources.jar').exists()
        String manifest = new java.util.jar.JarFile(new File(example, 'library/build/libs/library-1.0.0-SNAPSHOT.jar')).manifest.mainAttributes.
            getValue('Implementation-Title')
        assert manifest == 'ox.softeng.example.library'
        // CounterTest has two tests and one of them fails.
        assert read('library/build/test-results/test/TEST-ox.softeng.example.CounterTest.xml') =~ /tests="2" .* failures="1"/
        assert new File(example, 'library/build/reports/jacoco/test/html/index.html').exists()
    }

    @Test
    void integrationTestsRunFromTheirOwnSourceSet() {
        assert read('library/build/test-results/integrationTest/TEST-ox.softeng.example.CounterIntegrationTest.xml').contains('tests="1"')
    }

    @Test
    void artifactoryNeedsCredentials() {
        // No artifactory credentials are passed in this run, so this message is expected.
        assert output.contains("Artifactory publishing not available as properties 'artifactory_user' & 'artifactory_apiKey'")
    }

    @Test
    void grailsReliantProjectTakesBomVersionsAndWritesBuildInfo() {
        // The dependencies report shows the requested version resolved to the BOM's version with
        // an arrow.
        assert output.contains('org.springframework:spring-core -> 5.3.25')
        assert read('grails-reliant/build/resources/main/META-INF/grails.build.info').contains('info.app.grailsVersion=5.3.3')
    }

    @Test
    void rootProjectAggregatesTestsAndCoverage() {
        // The one CounterTest failure plus the planted FailingTest make two failures across both
        // subprojects.
        assert output.contains('There were 2 unit test failures. See the report at')
        assert read('reports/tests/unitTest/index.html').contains('GreeterTest')
        assert new File(example, 'reports/tests/integrationTest/index.html').exists()
        assert new File(example, 'reports/jacoco/jacocoRootReport/html/index.html').exists()
    }

    @Test
    void staticCodeAnalysisReportsPlantedViolations() {
        assert output.contains('Ran Static Code Analysis in local mode')
        // Each report only has to contain the text of its planted finding.
        assert read('library/build/reports/checkstyle/main.html').contains('java.util.*')
        assert read('library/build/reports/spotbugs/main.html').contains('UUF_UNUSED_FIELD')
        assert read('library/build/reports/pmd/main.html').contains("Avoid unused private fields such as 'unused'")
        // UnusedImport is a rule in CodeNarc's imports rule set.
        assert read('grails-reliant/build/reports/codenarc/main.html').contains('UnusedImport')
    }
}
