package se.zenmelia.phantom.auth;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

class VersionConjunction {
    private final ArrayList<VersionTerm> terms;

    /**
     *
     * @param andTerms terms separated by '&amp;'
     * @throws java.text.ParseException if the supplied string is null or malformed.
     */
    VersionConjunction(String andTerms) throws ParseException {
        this.terms = new ArrayList<VersionTerm>();
        if (andTerms == null) {
            throw new ParseException("Empty comparable", 0);
        }
        // A leading or trailing '&' would produce an empty term, and a version cannot start with a
        // match suffix such as '+' or '*'.
        if (andTerms.startsWith("&") || andTerms.endsWith("&") || andTerms.startsWith("+") || andTerms.startsWith("*")){
            throw new ParseException("Malformed version pattern: " + andTerms, 0);
        }

        // Every '&'-separated term must hold for the conjunction to match, so "1.5+&1.7-" is not a
        // valid way to write a range.
        StringTokenizer tok = new StringTokenizer(andTerms, "&", false);
        while (tok.hasMoreTokens()) {
            String term = tok.nextToken().trim();
            this.terms.add(new VersionTerm(term));
        }
    }

    /**
     *
     * @param osgiVersion fully specified version
     * @return true if the supplied version would satisfy this comparable
     * @throws java.text.ParseException if given osgiVersion could not be parsed.
     */
    boolean matches(String osgiVersion) throws ParseException {
        // A single-space version or a conjunction with no terms never matches.
        if (osgiVersion == null || osgiVersion.equals(" ") || this.terms.isEmpty()) {
            return false;
        }
        // The candidate is parsed with the same term syntax, so a trailing '+' or '*' on it is
        // removed before comparison.
        VersionTerm candidate = new VersionTerm(osgiVersion);
        for (VersionTerm term : this.terms) {
            if (!term.satisfiedBy(candidate)) {
                return false;
            }
        }
        return true;
    }

}
