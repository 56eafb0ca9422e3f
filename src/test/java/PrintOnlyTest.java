/*
 * Installs 1.12.2 into a temporary folder, writes a config pointing at it and launches twice from
 * one App with VCRAFT_PRINT_ONLY set. Each round clicks launch on the event thread and waits until
 * the button is enabled again and the log holds a command. It then checks that the java path and
 * Game appear as indented log lines and that neither failure message is present.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4 with VCRAFT_PRINT_ONLY=1 (its own surefire execution): the launch page stays ready after each launch. */
class PrintOnlyTest {
    @Test void twoPrintOnlyLaunchesInARowBothLogTheCommand(@TempDir Path game) throws Exception {
        Stand.mirror();
        Mc.install("1.12.2", game, new Stand());
        Properties pr = new Properties();
        pr.setProperty("gameDir", game.toString()); pr.setProperty("java", Stand.java());
        Files.createDirectories(App.configPath().getParent());
        try (OutputStream o = Files.newOutputStream(App.configPath())) { pr.store(o, null); }
        App[] app = new App[1];
        SwingUtilities.invokeAndWait(() -> app[0] = new App());
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(app[0].launchBtn::doClick);
            Stand.await(() -> app[0].launchBtn.isEnabled() && app[0].logArea.getText().contains("命令："), "launch " + i);
            // An empty task drains the event queue so the log read next includes everything
            // appended for this launch.
            SwingUtilities.invokeAndWait(() -> {});
            String log = app[0].logArea.getText();
            assertTrue(log.contains("  " + Stand.java() + "\n") && log.contains("  Game\n"), log);
            assertFalse(log.contains("起不来") || log.contains("已经在跑一个了"), log);
        }
    }
}
