/*
 * Drives the connector tool's ConfigFrame and AddConfigDialog on the Swing event thread, reading
 * their private fields by reflection, typing into them and pressing their buttons. Message boxes
 * are found by polling the open windows and are answered by setting their value. Setup points
 * coldfusion.rootDir at a temporary root, builds a private Apache whose two sites have no
 * includes, and writes instances.xml with one remote and two local servers. The main test adds a
 * configuration for cfusion on b.test, accepts the restart and checks the written files. It then
 * adds inst2 on a.test and checks that both share one workers file. Apache started by that restart
 * is stopped after all tests.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.connector.connectorinstaller.ApacheWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.PrivateApache;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool's window and Add dialog on the display of .ci/xvfb, against a private Apache. */
class AddConfigDialogTest {

    @TempDir
    static Path tmp;
    static File conf;
    static File apachectl;

    @BeforeAll
    static void server() throws Exception {
        // The config folder written below is a sibling of this root, tmp/config, where the tool
        // reads instances.xml and writes wsconfig.
        System.setProperty("coldfusion.rootDir", tmp.resolve("cfusion").toString());
        conf = PrivateApache.create(tmp.resolve("apache"));
        apachectl = tmp.resolve("apache/bin/apachectl").toFile();
        PrivateApache.sites(conf, "");
        Files.createDirectories(tmp.resolve("config"));
        Files.writeString(tmp.resolve("config/instances.xml"), "<servers><server remote=\"true\"><name>far</name></server>"
            + "<server remote=\"false\"><name>cfusion</name></server><server remote=\"false\"><name>inst2</name></server></servers>");
    }

    @AfterAll
    static void stopApache() throws Exception {
        // Stops the Apache that the accepted restart in the first test started; waitFor keeps the
        // class from ending before it has stopped.
        new ProcessBuilder(apachectl.getPath(), "-k", "stop").start().waitFor();
    }

    @Test
    void addsAnApacheVirtualHostAndRestartsApache() throws Exception {
        ConfigFrame frame = openFrame();
        AddConfigDialog dialog = pressAdd(frame);
        // The remote server far is left out; only the two local instances are offered.
        assertEquals(List.of("cfusion", "inst2"), items(dialog, "instanceCombo"));
        // The machine's own host name is typed, and the frame's entry string is built from it
        // further down.
        String host = InetAddress.getLocalHost().getHostName();
        onEdt(() -> {
            ((JTextField) field(dialog, "appServerHostFld")).setText(host);
            chooseFolder(dialog, conf.getPath());
            ((JComboBox<?>) field(dialog, "apacheWebSiteCombo")).setSelectedItem("b.test");
            // leaving the folder field unchanged keeps the chosen site
            JTextField dir = (JTextField) field(dialog, "webServerDirFld");
            // No real focus change happens in a hidden test run, so focusLost is sent by hand to
            // each listener on the folder field.
            for (FocusListener listener : dir.getFocusListeners()) {
                listener.focusLost(new FocusEvent(dir, FocusEvent.FOCUS_LOST));
            }
            ((JTextField) field(dialog, "heartBeatFld")).setText("45");
            ((JButton) field(dialog, "okButton")).doClick();
            return null;
        });
        // Yes accepts the restart; the message must mention that Apache was stopped.
        assertTrue(answer(JOptionPane.YES_OPTION).contains("stopped"));
        waitUntil(() -> !dialog.isDisplayable());

        File dir = new File(CIUtil.getJRunDir(), "1");
        // The first configuration goes to folder 1 under tmp/config/wsconfig; canonical paths hide
        // symlinks and relative segments.
        assertEquals(tmp.resolve("config/wsconfig/1").toFile().getCanonicalFile(), dir.getCanonicalFile());
        assertTrue(Files.readString(conf.toPath().resolve("apache2.conf")).contains("Include \"" + new File(dir, "mod_jk.conf") + "\""));
        // a.test's block takes indexes 0–2 because it was written with no extra lines, so index 4
        // lies inside b.test's block, after its opening tag.
        assertEquals("Include \"" + new File(dir, "mod_jk_vhost.conf") + "\"", Files.readAllLines(conf.toPath().resolve("sites/ab.conf")).get(4));
        // The heartbeat of 45 typed in the dialog must show up as the worker's ping interval.
        assertTrue(Files.readString(new File(dir, "workers.properties").toPath()).contains("worker.cfusion.connection_ping_interval=45"));
        // apachectl -t checks the configuration syntax; exit code 0 means the edited files still
        // load.
        assertEquals(0, new ProcessBuilder(apachectl.getPath(), "-t").start().waitFor());
        // The pid file only appears once the restarted Apache is running.
        waitUntil(() -> Files.isRegularFile(tmp.resolve("apache/pid")));
        ApacheWebSites.populateWebSites(apachectl.getPath(), conf.getPath());
        assertEquals(1, ApacheWebSites.getNoOfConfiguredSites());

        String entry = host + " / cfusion: Apache " + conf.getCanonicalPath() + ", b.test";
        assertEquals(List.of(entry), rows(frame));
        // A newly opened frame shows the same entry, so the list comes from stored data rather
        // than from the first frame.
        assertEquals(List.of(entry), rows(openFrame()));
        AddConfigDialog again = pressAdd(frame);
        onEdt(() -> chooseFolder(again, conf.getPath()));
        // b.test is now configured, so it is no longer offered; All is absent too.
        assertEquals(List.of("a.test", "All-Individually"), items(again, "apacheWebSiteCombo"));

        // a second configuration on the same Apache: the workers file Apache loads defines both workers
        onEdt(() -> {
            ((JComboBox<?>) field(again, "instanceCombo")).setSelectedItem("inst2");
            ((JComboBox<?>) field(again, "apacheWebSiteCombo")).setSelectedItem("a.test");
            ((JButton) field(again, "okButton")).doClick();
            return null;
        });
        // No declines the restart this time, so Apache keeps running with the first configuration.
        answer(JOptionPane.NO_OPTION);
        waitUntil(() -> !again.isDisplayable());
        assertTrue(Files.readAllLines(new File(CIUtil.getJRunDir(), "2/mod_jk_vhost.conf").toPath()).size() > 0);
        List<String> loaded = Files.readAllLines(new File(dir, "workers.properties").toPath());
        // The workers file in folder 1, which Apache loads, now lists both workers, with cfusion
        // first.
        assertEquals("worker.list=cfusion,inst2", loaded.get(0));
        assertTrue(loaded.contains("worker.inst2.type=ajp13"));
        // Splitting on mod_jk.conf yields one more piece than its occurrences, so this checks
        // apache2.conf includes it only once.
        assertEquals(1, Files.readString(conf.toPath().resolve("apache2.conf")).split("mod_jk.conf").length - 1);
        assertEquals(0, new ProcessBuilder(apachectl.getPath(), "-t").start().waitFor());
    }

    @Test
    void okRefusesABlankHostAMissingFolderAndANonNumericHeartbeat() throws Exception {
        // Each refused OK leaves the dialog open, so one dialog serves all three checks.
        AddConfigDialog dialog = pressAdd(openFrame());
        String folder = tmp.resolve("none").toString();
        assertTrue(pressOk(dialog, "", conf.getPath(), "30").contains("Enter the host"));
        assertTrue(pressOk(dialog, "localhost", folder, "30").contains("The folder " + folder + " does not exist"));
        assertTrue(pressOk(dialog, "localhost", conf.getPath(), "half").contains("whole number"));
        assertTrue(dialog.isDisplayable());
    }

    @Test
    void opensWithNoInstancesFile() throws Exception {
        // This root has no instances.xml; the finally block restores the shared root so later
        // tests still see theirs.
        System.setProperty("coldfusion.rootDir", tmp.resolve("bare/cfusion").toString());
        try {
            AddConfigDialog dialog = pressAdd(openFrame());
            assertEquals(List.of(), items(dialog, "instanceCombo"));
            onEdt(() -> {
                // The dialog is closed without pressing OK, so no configuration is written.
                dialog.dispose();
                return null;
            });
        } finally {
            System.setProperty("coldfusion.rootDir", tmp.resolve("cfusion").toString());
        }
    }

    /**
     * Returns the text of the error box, which is answered with OK so the dialog stays usable for
     * the next call.
     */
    static String pressOk(AddConfigDialog dialog, String host, String folder, String heartbeat) throws Exception {
        onEdt(() -> {
            chooseFolder(dialog, folder);
            ((JTextField) field(dialog, "appServerHostFld")).setText(host);
            ((JTextField) field(dialog, "heartBeatFld")).setText(heartbeat);
            ((JButton) field(dialog, "okButton")).doClick();
            return null;
        });
        return answer(JOptionPane.OK_OPTION);
    }

    static ConfigFrame openFrame() throws Exception {
        return onEdt(() -> {
            ConfigFrame frame = new ConfigFrame();
            frame.setVisible(true);
            return frame;
        });
    }

    /** Presses Add; the modal dialog then runs on the event thread. */
    static AddConfigDialog pressAdd(ConfigFrame frame) throws Exception {
        // invokeLater is used because doClick opens a modal dialog whose setVisible blocks until
        // it closes; invokeAndWait would hang this thread.
        JButton add = (JButton) field(frame, "addButton");
        SwingUtilities.invokeLater(add::doClick);
        AtomicReference<AddConfigDialog> dialog = new AtomicReference<>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Matching on owner picks the dialog of this frame even when frames from other
                // tests are still open.
                if (w instanceof AddConfigDialog && w.isShowing() && w.getOwner() == frame) {
                    dialog.set((AddConfigDialog) w);
                }
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /** Types the folder and presses Enter in it, as the dialog's folder field takes it. */
    static Object chooseFolder(AddConfigDialog dialog, String folder) throws Exception {
        // Returns null so it can be the body of an onEdt Callable.
        JTextField dir = (JTextField) field(dialog, "webServerDirFld");
        dir.setText(folder);
        // postActionEvent fires the field's action listeners as pressing Enter does.
        dir.postActionEvent();
        return null;
    }

    /** Answers the next message box and returns its text. */
    static String answer(int option) throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Any showing dialog whose first content component is a JOptionPane counts; the
                // last one found in the window list wins.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane.set((JOptionPane) ((JDialog) w).getContentPane().getComponent(0));
                }
            }
            return pane.get() != null;
        });
        return onEdt(() -> {
            // Setting the value closes a JOptionPane's dialog and hands the option to the code
            // that showed it.
            pane.get().setValue(option);
            return String.valueOf(pane.get().getMessage());
        });
    }

    static List<String> rows(ConfigFrame frame) throws Exception {
        return onEdt(() -> {
            JList<?> list = (JList<?>) field(frame, "configList");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                rows.add(String.valueOf(list.getModel().getElementAt(i)));
            }
            return rows;
        });
    }

    static List<Object> items(AddConfigDialog dialog, String combo) throws Exception {
        return onEdt(() -> {
            JComboBox<?> box = (JComboBox<?>) field(dialog, combo);
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) {
                items.add(box.getItemAt(i));
            }
            return items;
        });
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so fields inherited from a
        // superclass cannot be reached this way.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A Runnable cannot throw checked exceptions, so a failure is captured here and rethrown
        // on the calling thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart, about 10 seconds in total; the final assertion fails
        // with "timed out" if the condition never held.
        for (int i = 0; i < 200 && !onEdt(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(onEdt(condition), "timed out");
    }
}
