// A CodeNarc ruleset made of four of CodeNarc's built-in rule sets.
ruleset {
    ruleset('rulesets/basic.xml')
    ruleset('rulesets/imports.xml')
    ruleset('rulesets/unused.xml')
    ruleset('rulesets/exceptions.xml')
}
