/**
 * The client that the tests' file servers serve: prints its arguments and the system property
 * "echo", each on its own line; with echo=err it first fills its error output.
 */
public class EchoClient {

    public static void main(String[] args) {
        // Only the exact value "err" triggers this.
        if ("err".equals(System.getProperty("echo"))) {
            System.err.print("e".repeat(200000));    // more than the error pipe holds
        }
        for (String arg : args) {
            System.out.println("arg:" + arg);
        }
        // Prints "echo:null" when the property is unset, which the tests look for.
        System.out.println("echo:" + System.getProperty("echo"));
    }
}
