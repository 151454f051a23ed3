package se.zenmelia.phantom.auth;

/**
 * How a version term compares: the exact version, that version or higher ('+'), or that version
 * followed by anything ('*').
 */
enum MatchType {
    EXACT,
    HIGHER,
    /**
     * For example, "1.4*" matches 1.4 as well as 1.4.2.
     */
    ANY
}
