// Stand-in Minecraft server: the one synchronized printer of everything the console shows.
package standin;

/** Prints whole lines, one caller at a time, so output of the tick thread and the async threads never interleaves. */
public final class Out {
    private Out() {}

    public static synchronized void line(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** Prints what a player (or the console, named "console") is sent; each line of a multi-line text gets the prefix. */
    public static synchronized void to(String name, String text) {
        for (String l : String.valueOf(text).split("\n", -1)) line("[to " + name + "] " + l);
    }

    /** Prints a note of the stand-in server itself. */
    public static void server(String text) {
        line("[server] " + text);
    }
}
