/*
 * Stand-in for the game client, which this machine can't have. The stand-in mirror compiles it into
 * the client jar it serves. It prints what the launcher gave it and exits 0; nothing more.
 */
import java.io.File;
import java.lang.management.ManagementFactory;

public class Game {
    public static void main(String[] args) {
        String lib = System.getProperty("java.library.path", "");
        System.out.println("stand-in game, Java " + System.getProperty("java.version"));
        System.out.println("jvm args: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("java.library.path: " + lib);
        System.out.println("working dir: " + System.getProperty("user.dir"));
        System.out.println("args: " + String.join(" ", args));
        String[] nat = new File(lib.split(File.pathSeparator)[0]).list();
        System.out.println("natives: " + (nat == null ? "(none)" : String.join(" ", nat)));
    }
}
