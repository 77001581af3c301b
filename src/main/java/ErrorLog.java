/**
 * Prints a caught exception with the place it was caught.
 */
public class ErrorLog {

    static void log(Exception e, String where) {
        System.out.println("Exception in " + where + ": " + e);
        e.printStackTrace();
    }
}
