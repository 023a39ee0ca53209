/*
 * Configures a Gradle project that builds against Grails. It applies the standard,
 * static-analysis, dependency-management, Groovy and CodeNarc plugins, then adds the Groovy
 * compiler output to the published classes variant. It pins Spring Boot, Grails datastore, Spring
 * and views versions from the imported BOMs and sets up CodeNarc from a bundled rules resource. It
 * also registers a buildProperties task that writes Grails build info. Steps that need tasks or
 * settings made by other plugins or the build script are deferred to afterEvaluate.
 */
package ox.softeng.gradle.plugin

import io.spring.gradle.dependencymanagement.DependencyManagementPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.quality.CodeNarc
import org.gradle.api.plugins.quality.CodeNarcPlugin
import org.gradle.api.tasks.compile.GroovyCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestReport

import ox.softeng.gradle.Versions

class OxBrcGrailsProjectReliantPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.apply(OxBrcStandardPlugin)
        project.pluginManager.apply(StaticCodeAnalysisPlugin)
        project.pluginManager.apply(DependencyManagementPlugin)
        project.pluginManager.apply(GroovyPlugin)
        project.pluginManager.apply(CodeNarcPlugin)

        // Add the compiled groovy classes to the classes variant of the api elements
        project.configurations {
            apiElements {
                // Registering compileGroovy's output directory lets consumers of the classes
                // variant see Groovy classes, and builtBy makes them trigger compileGroovy first.
                outgoing.variants.getByName('classes').artifact(
                        file: project.compileGroovy.destinationDir,
                        type: ArtifactTypeDefinition.JVM_CLASS_DIRECTORY,
                        builtBy: project.compileGroovy)
            }
        }

        project.dependencyManagement {
            imports {
                // The grailsVersion and springBootVersion extra properties must already be set on
                // the project when this plugin is applied.
                mavenBom "org.grails:grails-bom:${project.ext.grailsVersion}"
                mavenBom "org.springframework.boot:spring-boot-dependencies:${project.ext.springBootVersion}"
            }
            dependencies {
                dependencySet(group: 'org.springframework.boot', version: project.ext.springBootVersion) {
                    entry 'spring-boot-starter-logging'
                    entry 'spring-boot-autoconfigure'
                    entry 'spring-boot-starter-actuator'
                    entry 'spring-boot-starter-tomcat'
                }
                // importedProperties holds the property values declared by the imported BOMs, so
                // this version comes from the Tomcat property of those BOMs.
                dependency "org.apache.tomcat:tomcat-jdbc:${project.dependencyManagement.importedProperties['tomcat.version']}"

                // Groovy String minus removes the first '.RELEASE', so a value like
                // '7.0.0.RELEASE' becomes '7.0.0'.
                dependency "org.grails.plugins:hibernate5:${project.dependencyManagement.importedProperties['gorm.hibernate.version'] - '.RELEASE'}"
                // Each name expands to a grails-datastore module at the BOM's gorm.version; for
                // example, 'core' gives org.grails:grails-datastore-core.
                ['core', 'simple', 'web', 'rest-client',
                 'gorm', 'gorm-validation', 'gorm-support', 'hibernate-core',
                 'gorm-test', 'hibernate5']
                        .each {name ->
                            dependency "org.grails:grails-datastore-${name}:${project.dependencyManagement.importedProperties['gorm.version']}"
                        }

                ['aop', 'aspects', 'beans', 'context-support', 'context', 'core', 'expression',
                 'instrument', 'jdbc', 'jms', 'messaging', 'orm', 'oxm', 'test', 'tx',
                 'web', 'webmvc', 'websocket']
                        .each {name ->
                            dependency "org.springframework:spring-${name}:${project.dependencyManagement.importedProperties['spring.version']}"
                        }

                dependency "org.grails.plugins:views-json:${project.dependencyManagement.importedProperties['views-json.version']}"
                dependency "org.grails.plugins:views-json-templates:" +
                           "${project.dependencyManagement.importedProperties['views-json-templates.version']}"

                dependency "org.grails.plugins:views-markup:${project.dependencyManagement.importedProperties['views-markup.version']}"
            }
            // Exclusions declared in Maven poms are not applied to the resolved dependency graph.
            applyMavenExclusions false
        }

        // The rules script is loaded from this plugin's own classpath and read fully once when the
        // CodeNarc config is built.
        InputStream stream = getClass().classLoader.getResourceAsStream('codenarc_rules.groovy')
        project.codenarc {
            toolVersion = Versions.CODENARC_VERSION
            config = project.resources.text.fromString(stream.text)
            reportFormat = 'html'
            // Rule violations only produce the HTML report and never fail the build.
            ignoreFailures = true
        }

        createBuildPropertiesTask(project)

        project.afterEvaluate {
            project.tasks.withType(CodeNarc) {
                // The task group is read after evaluation so a value set in the build script on
                // the sca extension is used.
                group project.sca.taskGroup
                mustRunAfter project.tasks.withType(Test), project.tasks.withType(TestReport)
                exclude '**/*.sql'
            }
            // The dependency is only wired when a staticCodeAnalysis task exists.
            project.tasks.findByName('staticCodeAnalysis')?.dependsOn(project.tasks.withType(CodeNarc))
            // Skip groovy compilation when there are no sources
            project.tasks.withType(GroovyCompile, { task -> task.onlyIf {!task.source.empty} })
        }
    }

    /**
     * Creates a buildProperties task that writes META-INF/grails.build.info into the main
     * resources output. It then hooks that task in front of processResources.
     */
    protected Task createBuildPropertiesTask(Project project) {
        File resourcesDir = project.sourceSets.main.output.resourcesDir
        File buildInfoFile = new File(resourcesDir, 'META-INF/grails.build.info')

        Task buildPropertiesTask = project.tasks.create('buildProperties')

        Map buildPropertiesContents = [
                'grails.env'           : 'test',
                'info.app.name'        : project.name,
                'info.app.version'     : project.version instanceof Serializable ? project.version : project.version.toString(),
                'info.app.grailsVersion':project.properties.get('grailsVersion')
        ]

        buildPropertiesTask.inputs.properties buildPropertiesContents
        buildPropertiesTask.outputs.file buildInfoFile
        buildPropertiesTask.doLast {
            // The parent directory is created before Ant writes the file, because propertyfile
            // does not create missing directories.
            project.buildDir.mkdirs()
            ant.mkdir(dir: buildInfoFile.parentFile)
            ant.propertyfile(file: buildInfoFile) {
                // Entries come from the declared inputs, so the file always matches what Gradle
                // uses for up-to-date checks, with grails.env fixed to 'test'.
                for (def me in buildPropertiesTask.inputs.properties) {
                    entry(key: me.key, value: me.value)
                }
            }
        }

        // Wait until after evaluation so that the processResources task will exist
        project.afterEvaluate {
            project.tasks.findByName('processResources')?.dependsOn buildPropertiesTask
        }
        buildPropertiesTask
    }
}
