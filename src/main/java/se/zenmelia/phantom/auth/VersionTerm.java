/*
 * Parses a version or version pattern into parts split on '.', '-' and '_', and checks whether a
 * parsed candidate satisfies it. A trailing '+' or '*' sets how the comparison ends. Candidate
 * parts are compared pairwise, and any missing candidate part reads as "0".
 */
package se.zenmelia.phantom.auth;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

class VersionTerm {
    private final ArrayList<String> parts;
    private final MatchType matchType;

    public VersionTerm(String osgiVersion) throws ParseException {
        this.parts = new ArrayList<String>();

        try{
            //determine type
            if (osgiVersion.endsWith("+")) {
                // A trailing '+' also accepts higher candidates, so "1.5+" accepts "1.6".
                this.matchType = MatchType.HIGHER;
                osgiVersion = osgiVersion.substring(0, osgiVersion.length() - 1);
            } else if (osgiVersion.endsWith("*")) {
                // A trailing '*' accepts only candidates that match the pattern's parts and may
                // add more, so "1.5*" accepts "1.5.3" but not "1.6".
                this.matchType = MatchType.ANY;
                osgiVersion = osgiVersion.substring(0, osgiVersion.length() - 1);
            } else {
                this.matchType = MatchType.EXACT;
            }

            //tokenize
            if (osgiVersion.contains("&") || osgiVersion.contains("*") || osgiVersion.contains("+")) {
                throw new ParseException("Erroneous version specification: " + osgiVersion, 0);
            }
            final StringTokenizer tok = new StringTokenizer(osgiVersion, ".-_", false);
            while (tok.hasMoreTokens()) {
                this.parts.add(tok.nextToken());
            }
        } catch (Exception e){
            //unexpected errors are reported as parse failures
            if (e instanceof ParseException){
                throw (ParseException) e;
            }
            e.printStackTrace(System.err);
            // A null input fails at endsWith and is reported here as a ParseException.
            throw new ParseException("Cannot parse string " + osgiVersion, 0);
        }
    }

    private String partAt(int pos) throws ParseException {
        if (parts == null){
            throw new ParseException("Not initiated", 0);
        }
        if (pos < this.parts.size()) {
            return this.parts.get(pos);
        }
        return "0";
    }

    private int partCount(){
        return this.parts.size();
    }

    boolean satisfiedBy(VersionTerm other) throws ParseException {
        final int terms = this.parts.size();
        for (int n = 0; n < terms; n++) {
            final String nth = this.parts.get(n);
            int r;
            try {
                // Numeric comparison puts "10" above "9". Only the sign of r is used.
                r = Integer.parseInt(nth) - Integer.parseInt(other.partAt(n));
            } catch (NumberFormatException e) {
                // If either part is not an integer, the parts are compared as strings, so "rc"
                // sorts above "beta".
                r = nth.compareTo(other.partAt(n));
            }
            if (r < 0){
                // If the pattern part is lower than the candidate's, only HIGHER accepts. If it is
                // greater, no type accepts.
                return this.matchType.equals(MatchType.HIGHER);
            } else if (r > 0){
                return false;
            }
        }
        // Once every pattern part is equal, EXACT also needs the same part count. Pattern "1.5"
        // rejects "1.5.1", while "1.5+" and "1.5*" accept it.
        return terms == other.partCount() || !this.matchType.equals(MatchType.EXACT);
    }
}
