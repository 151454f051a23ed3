/**
 * The client that the tests' file servers serve: prints its arguments and the system property
 * "echo", each on its own line.
 */
public class EchoClient {

    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println("arg:" + arg);
        }
        System.out.println("echo:" + System.getProperty("echo"));
    }
}
