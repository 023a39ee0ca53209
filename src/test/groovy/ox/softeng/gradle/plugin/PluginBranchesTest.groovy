/*
 * Before each test, a fresh copy of the example is made. Each test then adds script text or passes
 * project properties, runs only the tasks it needs, and checks the exit code, output lines or
 * files. append adds text after a file's existing contents, creating directories if needed. line
 * gives the first output line with a prefix, or null when none matches.
 */
package ox.softeng.gradle.plugin

import org.junit.Before
import org.junit.Test
import ox.softeng.gradle.host.ExampleBuild

import java.util.jar.JarFile

/**
 * The branches the plugins take on properties, settings and files, each in its own build of a copy of the example.
 */
class PluginBranchesTest {

    File example

    @Before
    void copyExample() {
        example = ExampleBuild.copyOfExample()
    }

    void append(String path, String text) {
        File file = new File(example, path)
        file.parentFile.mkdirs()
        // Newlines on both sides keep the appended text off the file's previous last line.
        file << '\n' << text << '\n'
    }

    static String line(Map result, String start) {
        result.output.readLines().find {it.startsWith(start)}
    }

    Map run(String... arguments) {
        // Each run publishes to and resolves from a Maven repository kept inside this copy.
        ExampleBuild.run(example, ["-Dmaven.repo.local=${example}/m2".toString()] + arguments.toList())
    }

    @Test
    void staticCodeAnalysisInCiModeWritesXmlForSonar() {
        append('library/build.gradle', "sca.ciEnabled = 'true'")
        // The regex is searched within each key, so it keeps keys containing reportPaths in any
        // case and keys ending in sonar.tests. Keys carry the project path, as in
        // :library.sonar.tests.
        append('build.gradle', '''task printSonar {
            doLast { tasks.sonarqube.properties.findAll { it.key =~ /(?i)reportPaths|sonar.tests$/ }.each { println "$it.key=$it.value" } }
        }''')
        Map result = run(':library:test', ':library:checkstyleMain', ':library:spotbugsMain', ':library:jacocoTestReport', 'printSonar')
        assert result.exitCode == 0: result.output
        ['checkstyle/main', 'spotbugs/main'].each {
            assert new File(example, "library/build/reports/${it}.xml").exists()
            // In CI mode only the XML report is written, not the HTML one.
            assert !new File(example, "library/build/reports/${it}.html").exists()
        }
        // The canonical path has symbolic links resolved.
        String reports = new File(example, 'library/build/reports').canonicalPath
        assert line(result, ':library.sonar.java.checkstyle.reportPaths=').contains("${reports}/checkstyle/main.xml")
        assert line(result, ':library.sonar.coverage.jacoco.xmlReportPaths=') ==
               ":library.sonar.coverage.jacoco.xmlReportPaths=${reports}/jacoco/test/jacocoTestReport.xml"
        assert line(result, ':library.sonar.tests=') == ':library.sonar.tests=src/test/java,src/integration-test/java'
    }

    @Test
    void artifactoryRepositoryFollowsTheVersionWhenCredentialsAreSet() {
        // Only library applies the artifactory plugin and gets a release version. Setting it to
        // 2.0 lets its repository differ from the root project's.
        append('library/build.gradle', "apply plugin: 'ox.softeng.gradle.artifactory'\nversion = '2.0'")
        append('build.gradle', 'allprojects { task printRepositories { doLast { publishing.repositories.each { println "$project.name $it.url" } } } }')
        Map result = run('-Partifactory_user=user', '-Partifactory_apiKey=key', 'printRepositories')
        assert result.exitCode == 0: result.output
        // The root project's snapshot version picks libs-snapshot-local, while library's 2.0 picks
        // libs-release-local.
        assert result.output.contains('example https://repo.example/artifactory/libs-snapshot-local')
        assert result.output.contains('library https://repo.example/artifactory/libs-release-local')
        assert !result.output.contains('Artifactory publishing not available')
    }

    @Test
    void standardPluginTakesMainClassPersistenceAndDisabledPublication() {
        append('library/src/main/resources/META-INF/persistence.xml', '<persistence/>')
        // The comma-separated JVM arguments become two separate quoted arguments in the start
        // script.
        Map result = run('-PmainClass=ox.softeng.example.Counter', '-PdisableMavenJarPublication=true',
                         '-PdefaultApplicationJvmArgs=-Xmx1g,-Dmode=dev', ':library:jar', ':library:startScripts',
                         ':library:ideaModule', ':library:tasks', '--all')
        assert result.exitCode == 0: result.output
        assert new JarFile(new File(example, 'library/build/libs/library-1.0.0-SNAPSHOT.jar')).manifest.mainAttributes.
            getValue('Main-Class') == 'ox.softeng.example.Counter'
        assert result.output.contains('startScripts')
        assert new File(example, 'library/build/scripts/library').text.
            contains('"-Xmx1g" "-Dmode=dev" "-DapplicationVersion=1.0.0-SNAPSHOT"')
        // The disabled publication leaves no publishing task for it in the tasks --all listing.
        assert !result.output.contains('publishMavenJarPublication')
        assert new File(example, 'library/build/classes/java/main/META-INF/persistence.xml').exists()
        assert new File(example, 'library/library.iml').text.contains('$MODULE_DIR$/build/classes/main')
    }

    @Test
    void ideaProjectReplacesTheGradleSettingsOfAnEarlierRun() {
        // Both runs use the same copy, so the second one finds the GradleSettings written by the
        // first.
        2.times {
            Map result = run(':ideaProject')
            assert result.exitCode == 0: result.output
        }
        // Exactly one GradleSettings component shows that the second run replaced it rather than
        // adding another.
        assert new File(example, 'example.ipr').text.count('name="GradleSettings"') == 1
    }

    @Test
    void grailsReliantProjectNeedsTheGrailsVersion() {
        File build = new File(example, 'grails-reliant/build.gradle')
        // Every line starting with ext.grailsVersion is removed, and the build must then fail
        // while configuring.
        build.text = build.text.readLines().findAll {!it.startsWith('ext.grailsVersion')}.join('\n')
        Map result = run('help')
        assert result.exitCode != 0
        assert result.output.contains("Cannot get property 'grailsVersion'")
    }
}
