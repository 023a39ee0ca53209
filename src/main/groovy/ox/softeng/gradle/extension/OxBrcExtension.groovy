/*
 * Backs a dynamic property bag with a private map, so any name can be set or read.
 */
package ox.softeng.gradle.extension

/**
 * Holds arbitrary configuration values, stored and read as dynamic properties.
 */
class OxBrcExtension {

    private Map<String, Object> store = [:]

    def propertyMissing(String name) {
        // Reading a name that was never set gives null.
        store.get(name)
    }

    def propertyMissing(String name, def arg) {
        store.put(name, arg)
    }

}
