/*
 * Drives the App window through Swing in the order a user meets it. open writes a config file
 * holding a game folder, Java path, memory and player name, then builds and shows App on the event
 * thread. One App and one temporary folder serve every test, so the Order values matter: test 2
 * renames the player, which changes the button text later lookups use, and test 5 moves the game
 * folder. Component reads and clicks go through edt, which runs the work on the event thread and
 * waits for it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 3 (empty), 7 and 9 through one real window under Xvfb, in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {
    /**
     * Shared by the whole class; the game folder under it stays empty until test 5, which test 3
     * relies on.
     */
    @TempDir static Path tmp;
    static Path game;
    static App app;

    @BeforeAll static void open() throws Exception {
        // Makes sure the server at VCRAFT_BASE is listening before any test asks App for the
        // version list.
        Stand.mirror();
        game = Files.createDirectories(tmp.resolve("game"));
        Properties pr = new Properties();
        pr.setProperty("gameDir", game.toString()); pr.setProperty("java", "/opt/jdk/bin/java");
        pr.setProperty("mem", "1024"); pr.setProperty("player", "Tester");
        // Creates the config's folder first, because Files.newOutputStream fails when the parent
        // directory is missing.
        Files.createDirectories(App.configPath().getParent());
        try (OutputStream o = Files.newOutputStream(App.configPath())) { pr.store(o, null); }
        SwingUtilities.invokeAndWait(() -> { app = new App(); app.setVisible(true); });
    }

    /**
     * Runs c on the event thread with invokeAndWait and hands its result back through a one-slot
     * array. A checked exception from c is wrapped in RuntimeException, which invokeAndWait
     * reports as an InvocationTargetException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }
    static void click(AbstractButton b) throws Exception { edt(() -> { b.doClick(); return null; }); }
    static String log() throws Exception { return edt(() -> app.logArea.getText()); }
    static Properties config() throws Exception {
        Properties pr = new Properties();
        try (InputStream in = Files.newInputStream(App.configPath())) { pr.load(in); }
        return pr;
    }
    /**
     * Depth-first search in child order that returns the first match or null; each component is
     * tested before its own children are searched.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> ok) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && ok.test(type.cast(k))) return type.cast(k);
            if (k instanceof Container) { T t = find((Container) k, type, ok); if (t != null) return t; }
        }
        return null;
    }
    /**
     * Matches the exact button text, so after a rename the player button must be looked up under
     * the new name.
     */
    static AbstractButton button(String text) { return find(app.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())); }

    @Test @Order(1) void startShowsTheConfigAndWritesItBack() throws Exception {
        assertEquals(4, edt(() -> app.pages.getComponentCount()));
        assertNotNull(button("Tester"));
        assertEquals("/opt/jdk/bin/java", edt(() -> app.javaField.getText()));
        assertEquals(game.toString(), edt(() -> app.dirField.getText()));
        assertEquals(1024, edt(() -> app.memSpin.getValue()));
        assertNotNull(find(app.getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).contains("版号 " + App.VER)
                && l.getText().contains(System.getProperty("os.arch"))));
        // Deleting the file first shows that saveConfig writes all four keys itself rather than
        // leaving the earlier file in place.
        Files.delete(App.configPath());
        app.saveConfig();
        assertEquals(List.of(game.toString(), "/opt/jdk/bin/java", "1024", "Tester"),
                List.of(config().getProperty("gameDir"), config().getProperty("java"), config().getProperty("mem"), config().getProperty("player")));
    }

    /** Presses the name button and answers its dialog with the text, as a user types it. */
    static void rename(String text) throws Exception {
        // The click is queued with invokeLater so this thread stays free to find and answer the
        // dialog while the click is still running.
        AbstractButton name = button(edt(() -> app.player));
        SwingUtilities.invokeLater(name::doClick);
        List<JDialog> d = new ArrayList<>();
        // Takes the first showing JDialog, polling for up to about a minute through Stand.await.
        Stand.await(() -> { for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) { d.add((JDialog) w); return true; } return false; }, "the name dialog");
        // Fills the first text field and presses the first button found in the dialog, so the
        // dialog's layout decides which button is pressed.
        edt(() -> { find(d.get(0), JTextField.class, f -> true).setText(text); find(d.get(0), AbstractButton.class, b -> true).doClick(); return null; });
        Stand.await(() -> !d.get(0).isShowing(), "the dialog to close");
        // An empty task on the event thread lets work queued when the dialog closed, such as
        // relabelling the button, finish before the caller checks.
        edt(() -> null);
    }

    /**
     * Alex is accepted; after that an empty name and one containing a space must leave both the
     * button text and the stored player unchanged.
     */
    @Test @Order(2) void renameTakesAPlainNameOnly() throws Exception {
        rename("Alex");
        assertNotNull(button("Alex"));
        assertEquals("Alex", config().getProperty("player"));
        assertTrue(log().contains("换了名字：Alex"), log());
        rename("");
        rename("A B");
        assertNotNull(button("Alex"));
        assertEquals("Alex", config().getProperty("player"));
    }

    @Test @Order(3) void emptyGameFolderAndNothingPicked() throws Exception {
        click(button("刷新"));
        // With no versions installed the box holds one empty entry rather than none.
        assertEquals(1, (int) edt(() -> app.verBox.getItemCount()));
        assertEquals("", edt(() -> app.verBox.getItemAt(0)));
        assertTrue(log().contains("本机 versions 目录里还没有版本。"), log());
        click(app.launchBtn);
        assertTrue(log().contains("本机没装版本，先去下载。"), log());
        // A null runningVersion shows the launch click recorded no running game.
        assertNull(app.runningVersion);
        click(app.dlGo);
        assertEquals("先选一个版本。", edt(() -> app.dlStatus.getText()));
    }

    @Test @Order(4) void typeTabsFilterTheMirrorsList() throws Exception {
        click(app.dlRefresh);
        // The mirror's manifest lists five versions; waiting on the status text keeps the rest of
        // the test from reading the list before the fetch ends.
        Stand.await(() -> "全部版本：5 个，全清单 5 个。".equals(app.dlStatus.getText()), "the version list");
        // Each row pairs a type button's label with the ids it must show, in manifest order; e.g.
        // the second button keeps only 1.20.1 and 1.12.2.
        String[][] want = {{"全部版本", "1.20.1 23w31a 1.12.2 b1.7.3 a1.0.4"}, {"正式版", "1.20.1 1.12.2"},
                {"快照", "23w31a"}, {"远古版", "b1.7.3 a1.0.4"}};
        for (int i = 0; i < 4; i++) {
            click(app.catBtns[i]);
            List<String> ids = new ArrayList<>();
            for (Object v : edt(() -> app.shownModel.toArray())) ids.add(((Mc.Version) v).id);
            assertEquals(want[i][1], String.join(" ", ids));
            assertEquals(0, (int) edt(() -> app.verList.getSelectedIndex()));
            assertEquals(want[i][0] + "：" + ids.size() + " 个，全清单 5 个。", edt(() -> app.dlStatus.getText()));
        }
    }

    @Test @Order(5) void saveUsesAndStoresTheSettings() throws Exception {
        Path other = tmp.resolve("other");
        // An empty versions/9.9/9.9.json is enough for the folder to count as an installed
        // version.
        Files.createDirectories(other.resolve("versions/9.9")).resolve("9.9.json").toFile().createNewFile();
        edt(() -> { app.javaField.setText("/usr/bin/java"); app.memSpin.setValue(3072); app.dirField.setText(other.toString()); return null; });
        click(button("保存"));
        // Saving must rescan the new folder right away, so 9.9 is the first item in the box.
        assertEquals("9.9", edt(() -> app.verBox.getItemAt(0)));
        assertEquals("存了。", edt(() -> app.dlStatus.getText()));
        assertEquals(List.of(other.toString(), "/usr/bin/java", "3072"),
                List.of(config().getProperty("gameDir"), config().getProperty("java"), config().getProperty("mem")));
    }
}
