package se.zenmelia.phantom.auth;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class represents a version range.
 * It's primary object is to determine if a given version matches a version range.
 */
public class JavaVersion {
    private ArrayList<VersionConjunction> clauses;

    public JavaVersion() {
        super();
        clauses = new ArrayList<VersionConjunction>();
    }

    /**
     * @param versionRange space-separated alternatives; null or blank gives an empty range
     * @throws java.text.ParseException if an alternative is malformed
     */
    public JavaVersion(String versionRange) throws ParseException {
        this();
        if (versionRange == null || versionRange.trim().length() == 0){
            return;
        }

        // Alternatives are split on single spaces only, so "1.6+ 1.7*" yields two clauses and the
        // range matches if either one does.
        StringTokenizer tok = new StringTokenizer(versionRange, " ", false);
        while (tok.hasMoreTokens()) {
            String clause = tok.nextToken().trim();
            clauses.add(new VersionConjunction(clause));
        }
    }

    /**
     * Null or blank input is rejected with a ParseException rather than treated as a non-match.
     */
    public boolean matches(String osgiVersion) throws ParseException {
        if (osgiVersion == null){
            throw new ParseException("Null version", 0);
        }
        osgiVersion = osgiVersion.trim();
        if (osgiVersion.length() == 0){
            throw new ParseException("Empty version", 0);
        }
        // A range built from null or blank text has no clauses and therefore matches no version at
        // all.
        if (clauses.isEmpty()) {
            return false;
        }
        for (VersionConjunction clause : clauses) {
            if (clause.matches(osgiVersion)) {
                return true;
            }
        }
        return false;
    }

}
