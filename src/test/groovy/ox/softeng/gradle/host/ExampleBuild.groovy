// Stand-in for a Gradle installation: lays one out from the served Gradle 7.6 runtime jar and runs a build in it.
package ox.softeng.gradle.host

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

/**
 * Runs Gradle 7.6 on a build directory with the plugins of target/classes on its buildscript classpath
 * (project property oxbrcPluginClasspath). target/gradle-home/lib holds the runtime jar; each module Gradle
 * looks for gets a small jar there holding its classpath manifest and pointing at the runtime jar.
 */
class ExampleBuild {

    /**
     * Part of every jar name laid out in lib, for example gradle-launcher-7.6.jar, and of the
     * launcher class path.
     */
    static final String VERSION = '7.6'
    /**
     * The gradle.home system property can replace the default. The path is made absolute because
     * the child JVM runs in the project directory, where a relative path would point elsewhere.
     */
    static final File HOME = new File(System.getProperty('gradle.home', 'target/gradle-home')).absoluteFile
    static final File LIB = new File(HOME, 'lib')

    static void main(String[] args) {
        // With no arguments the example build runs only show. The output is echoed, and this JVM
        // exits with Gradle's exit code.
        List<String> tasks = args ? args.toList() : ['show']
        int exit = run(new File('example'), tasks, true).exitCode
        System.exit(exit)
    }

    /**
     * Lays out the home if it is missing, then starts Gradle's main class in a new JVM inside
     * projectDir. The result map holds exitCode and the merged stdout and stderr as output.
     */
    static Map run(File projectDir, List<String> arguments, boolean echo = false) {
        prepareHome()
        // target/classes comes first, followed by the entries in target/plugin-classpath.txt,
        // which must exist. The trim stops the last entry from keeping a trailing newline.
        String pluginClasspath = ([new File('target/classes').absolutePath] +
                                  new File('target/plugin-classpath.txt').text.trim().tokenize(File.pathSeparator)).join(File.pathSeparator)
        // -g keeps Gradle's user home under target. --no-daemon makes the build run inside this
        // child process, so its exit code is the build's.
        List<String> command = [new File(System.getProperty('java.home'), 'bin/java').path,
                                '--add-opens=java.base/java.lang=ALL-UNNAMED', '--add-opens=java.base/java.util=ALL-UNNAMED',
                                '--add-opens=java.prefs/java.util.prefs=ALL-UNNAMED', '-cp', new File(LIB, "gradle-launcher-${VERSION}.jar").path, 'org.gradle.launcher.GradleMain',
                                '--no-daemon', '--console=plain', '-g', new File('target/gradle-user-home').absolutePath,
                                "-PoxbrcPluginClasspath=${pluginClasspath}".toString()] + arguments
        // Merging stderr into stdout lets one reader drain everything, so the child never blocks
        // on a full error pipe.
        Process process = new ProcessBuilder(command).directory(projectDir).redirectErrorStream(true).start()
        StringBuilder output = new StringBuilder()
        process.inputStream.eachLine {
            output << it << '\n'
            if (echo) println it
        }
        // waitFor is reached only after the output stream has ended.
        [exitCode: process.waitFor(), output: output.toString()]
    }

    /** A fresh copy of the example build's sources, so that a test's run leaves example/ as it is. */
    static File copyOfExample() {
        File copy = Files.createTempDirectory('example').toFile()
        Path example = new File('example').toPath()
        // withCloseable closes the stream from Files.walk. The regex is searched anywhere in the
        // path and skips any build, out, reports or .gradle directory and IntelliJ .iml, .ipr and
        // .iws files, so the copy starts without outputs or IDE files.
        Files.walk(example).withCloseable {stream ->
            stream.filter {Files.isRegularFile(it) && !(it.toString() =~ '/(build|out|reports|\\.gradle)/|\\.i(ml|pr|ws)$')}.forEach {Path file ->
                File target = new File(copy, example.relativize(file).toString())
                target.parentFile.mkdirs()
                // Files.copy fails on an existing target, but the temporary directory is new, so
                // none exist.
                Files.copy(file, target.toPath())
            }
        }
        copy
    }

    /**
     * Synchronized so that concurrent runs in one JVM do not edit the runtime jar at the same
     * time. If the launcher jar already exists, the home is taken as ready and nothing is done.
     */
    static synchronized void prepareHome() {
        if (new File(LIB, "gradle-launcher-${VERSION}.jar").exists()) return
        new File(LIB, 'plugins').mkdirs()
        // This jar must already be in lib. It is opened as a zip file system and rewritten in
        // place.
        File runtime = new File(LIB, 'gradle-api-shaded.jar')
        Set<String> modules = [] as Set
        Set<String> libraries = [] as Set
        // The (ClassLoader) cast picks the newFileSystem(Path, ClassLoader) overload; a bare null
        // would be ambiguous on JDKs that also have newFileSystem(Path, Map).
        FileSystems.newFileSystem(runtime.toPath(), (ClassLoader) null).withCloseable {fs ->
            // The marker would make Gradle treat its own runtime as an already relocated API jar
            Files.deleteIfExists(fs.getPath('META-INF/.gradle-runtime-shaded'))
            // Gradle's JUnit runners refer to the runtime jar's relocated JUnit; in the test worker they must use the build's own
            Remapper junit = new Remapper() {
                @Override
                String map(String name) {
                    // Only the prefix is removed. For example,
                    // org/gradle/internal/impldep/org/junit/Test becomes org/junit/Test, and
                    // org/gradle/internal/impldep/junit/framework/TestCase becomes
                    // junit/framework/TestCase.
                    name ==~ 'org/gradle/internal/impldep/(org/)?(junit|opentest4j)/.*' ? name - 'org/gradle/internal/impldep/' : name
                }

                @Override
                Object mapValue(Object value) {
                    // Covers string constants with dots or slashes and descriptors starting with
                    // L. For example, Lorg/gradle/internal/impldep/org/junit/Test; becomes
                    // Lorg/junit/Test;. Other values go through the default mapping.
                    value instanceof String && value ==~ '[L]?org[./]gradle[./]internal[./]impldep[./](org[./])?(junit|opentest4j).*' ?
                    value.replaceFirst('org[./]gradle[./]internal[./]impldep[./]', '') : super.mapValue(value)
                }
            }
            Files.walk(fs.getPath('/org/gradle/api/internal/tasks/testing')).withCloseable {stream ->
                stream.filter {it.toString() ==~ '.*/junit(platform)?/[^/]*\\.class'}.forEach {Path path ->
                    ClassWriter writer = new ClassWriter(0)
                    new ClassReader(Files.readAllBytes(path)).accept(new ClassRemapper(writer, junit), 0)
                    Files.write(path, writer.toByteArray())
                }
            }
            // Each top-level X-classpath.properties file becomes lib/X-7.6.jar holding that file.
            // For example, gradle-core-classpath.properties gives module gradle-core and the jar
            // gradle-core-7.6.jar.
            Files.list(fs.getPath('/')).withCloseable {stream ->
                stream.map {it.fileName.toString()}.filter {it.endsWith('-classpath.properties')}.forEach {String name ->
                    byte[] content = Files.readAllBytes(fs.getPath(name))
                    String module = name - '-classpath.properties'
                    modules << module
                    // The runtime property lists jar file names separated by commas. If the
                    // property is absent, nothing is added.
                    libraries.addAll(properties(content).getProperty('runtime', '').tokenize(','))
                    writeJar(new File(LIB, "${module}-${VERSION}.jar"), name, content)
                }
            }
            // Both files must exist and have a plugins property. Listed plugin modules that have
            // no classpath file still get a jar with an empty properties entry.
            ['gradle-plugins.properties', 'gradle-implementation-plugins.properties'].each {
                properties(Files.readAllBytes(fs.getPath(it))).getProperty('plugins').tokenize(',').findAll {!(it in modules)}.each {String module ->
                    writeJar(new File(LIB, "${module}-${VERSION}.jar"), "${module}-classpath.properties", new byte[0])
                }
            }
        }
        // Library names not yet present in lib become jars that hold only a manifest.
        libraries.findAll {!new File(LIB, it).exists()}.each {writeJar(new File(LIB, it), null, null)}
    }

    /**
     * Properties.load on a stream reads the bytes as ISO 8859-1.
     */
    static Properties properties(byte[] content) {
        Properties properties = new Properties()
        properties.load(new ByteArrayInputStream(content))
        properties
    }

    /**
     * Every jar's manifest Class-Path names gradle-api-shaded.jar relative to the jar's own
     * directory, so loading any of these jars reaches the runtime. When entry is null or empty,
     * only the manifest is written.
     */
    static void writeJar(File file, String entry, byte[] content) {
        Manifest manifest = new Manifest()
        manifest.mainAttributes.put(Attributes.Name.MANIFEST_VERSION, '1.0')
        manifest.mainAttributes.put(Attributes.Name.CLASS_PATH, 'gradle-api-shaded.jar')
        new JarOutputStream(new FileOutputStream(file), manifest).withCloseable {jar ->
            if (entry) {
                jar.putNextEntry(new JarEntry(entry))
                jar.write(content)
                jar.closeEntry()
            }
        }
    }
}
