/*
 * Groups the static-analysis settings: a CI-mode switch, the task group name, and per-tool flags
 * choosing which reports go to Sonar, with only CodeNarc off by default.
 */
package ox.softeng.gradle.extension

/**
 * Holds configuration for static code analysis.
 */
class StaticCodeAnalysisExtension {

    /**
     * Should the plugin run in CI mode?
     */
    boolean ciEnabled = false

    /**
     * If you want to add these tasks to a different group then you can override it here
     */
    String taskGroup = 'static-code-analysis'

    /**
     * Should the report for codenarc be passed on to Sonar? This is turned off by default.
     */
    boolean sonarReportCodenarc = false
    /**
     * Should the report for checkstyle be passed on to Sonar? This is turned on by default.
     */
    boolean sonarReportCheckstyle = true
    /**
     * Should the report for spotbugs be passed on to Sonar? This is turned on by default.
     */
    boolean sonarReportSpotbugs = true
    /**
     * Should the report for pmd be passed on to Sonar? This is turned on by default.
     */
    boolean sonarReportPmd = true

    /**
     * Adds a string setter next to the generated boolean one, so the flag can also be given as
     * text; Groovy's toBoolean reads 'true', 'y' or '1', ignoring case and surrounding spaces, as
     * true and anything else as false.
     */
    void setCiEnabled(String ciEnabled) {
        this.ciEnabled = ciEnabled.toBoolean()
    }
}
