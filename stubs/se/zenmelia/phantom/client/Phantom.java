// Stand-in for the client application that this repository does not hold, built into the sample
// package by stubs/fileserver.sh: it prints each argument it gets on its own line and exits.
package se.zenmelia.phantom.client;

public class Phantom {

    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println(arg);
        }
    }
}
