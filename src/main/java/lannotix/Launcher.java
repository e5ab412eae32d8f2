/*
 * Entry point that forwards to Main.main, which launches JavaFX without the arguments.
 */
package lannotix;

public class Launcher {

    public static void main(String[] args) {
        Main.main(args);
    }
}
