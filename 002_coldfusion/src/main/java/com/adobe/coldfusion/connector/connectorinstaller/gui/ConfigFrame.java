/*
 * The tool's main window: a scrolling list of connector configurations with an Add button under
 * it. The constructor first lists every entry of the PropertyFileEditor store, reading with
 * nextEntry until it returns null. Entries read from the store are not selected. AddConfigDialog
 * receives this frame as its owner, and through setBusy and addConfig it can lock the button and
 * append the configuration it makes. main builds the window on the Swing event thread.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.PropertyFileEditor;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The connector tool's main window: the connector configurations of this server (from the
 * store, then those added) and the Add action. Start: java -Dcoldfusion.rootDir=INSTANCE
 * com.adobe.coldfusion.connector.connectorinstaller.gui.ConfigFrame
 */
public class ConfigFrame extends JFrame {

    /**
     * The list model behind configList. Appending here is what makes a new row show in the window.
     */
    private final DefaultListModel<String> configs = new DefaultListModel<>();
    private final JList<String> configList = new JList<>(configs);
    private final JButton addButton = new JButton(RB.getString(ConfigFrame.class, "CIGui.AddButton"));

    public ConfigFrame() {
        super(RB.getString(ConfigFrame.class, "CIGui.WindowTitle"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel listPanel = new JPanel(new BorderLayout());
        CIGuiUtil.SetTitledBorder(listPanel, RB.getString(ConfigFrame.class, "CIGui.ConfigListTitle"));
        // Eight visible rows, and a prototype row that sets the list's width, so pack gives a
        // stable size before any entry is loaded.
        configList.setVisibleRowCount(8);
        configList.setPrototypeCellValue("localhost / cfusion: Apache /etc/apache2/conf, www.example.com");
        listPanel.add(new JScrollPane(configList));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        getContentPane().add(listPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        addButton.addActionListener(e -> {
            AddConfigDialog dialog = new AddConfigDialog(this);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        });
        try {
            PropertyFileEditor store = new PropertyFileEditor();
            // Reads store entries one by one. A null entry ends the loop.
            for (WebServerInfo info = store.nextEntry(); info != null; info = store.nextEntry()) {
                // The server label is the cluster name when it is non-empty, otherwise the
                // instance name. For example, an empty cluster name with instance "cfusion" shows
                // "cfusion".
                addConfig(info, info.getHostName(), info.getClustername().length() > 0 ? info.getClustername() : info.getInstancename(), false);
            }
        } catch (Exception e) {
            CIGuiUtil.showWarningMessage(this, e);
        }
        pack();
    }

    /** A wait cursor, and no new action, while a configuration is made. */
    public void setBusy(boolean busy) {
        // Also disables Add, so a second dialog cannot be opened while one configuration is still
        // being made.
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        addButton.setEnabled(!busy);
    }

    /** Lists a configuration, selected when asked. */
    public void addConfig(WebServerInfo info, String host, String server, boolean select) {
        configs.addElement(RB.getString(ConfigFrame.class, "CIGui.ConfigEntry", host, server, info.getWebServer(), info.getWebServerDir(), info.getApacheVirtualHost()));
        if (select) {
            // The new entry was appended last, so its index is size - 1.
            configList.setSelectedIndex(configs.size() - 1);
        }
    }

    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            ConfigFrame frame = new ConfigFrame();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
