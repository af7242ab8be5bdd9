/*
 * Shared Swing helpers for the connector tool's windows. They give a panel a titled border drawn
 * in the tool's dark blue and open information, warning and confirmation boxes that have no title.
 * They also enable a text field together with its editability and read the selected button of a
 * group. All members are static, and the private constructor blocks instances.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/** The connector tool's shared look and message boxes. */
public final class CIGuiUtil {

    private CIGuiUtil() {
    }

    /**
     * Draws both the line and the title in the dark colour. The border is returned as well as set,
     * so a caller can adjust it further.
     */
    public static TitledBorder SetTitledBorder(JPanel panel, String title) {
        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getJRunColor()), title);
        border.setTitleColor(getJRunColor());
        panel.setBorder(border);
        return border;
    }

    /**
     * A new Color object is built on each call. Compare the result with equals, not ==.
     */
    public static Color getJRunColor() {
        return new Color(0x1f, 0x3a, 0x6e);
    }

    public static Color getJRunLightColor() {
        return new Color(0x4a, 0x6f, 0xa5);
    }

    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, null, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The title is null, so the box shows only the message and the warning icon.
     */
    public static void showWarningMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, null, JOptionPane.WARNING_MESSAGE);
    }

    public static void showWarningMessage(Component parent, Exception e) {
        // Falls back to toString when the exception has no localized message, so the box never
        // shows the text "null". For example, a bare IOException is shown as
        // "java.io.IOException".
        showWarningMessage(parent, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    /** Enables or disables the field for typing. */
    public static void setTextEnable(JTextField field, boolean enabled) {
        field.setEnabled(enabled);
        field.setEditable(enabled);
    }

    /** The text of the group's selected button, "" when none is selected. */
    public static String getSelectedButtonText(ButtonGroup group) {
        for (Enumeration<AbstractButton> buttons = group.getElements(); buttons.hasMoreElements();) {
            AbstractButton button = buttons.nextElement();
            if (button.isSelected()) {
                return button.getText();
            }
        }
        return "";
    }

    /** JOptionPane.YES_OPTION, NO_OPTION or CANCEL_OPTION (also when the box is closed). */
    public static int showConfirmationMessageWithCancel(Component parent, String message) {
        int option = JOptionPane.showConfirmDialog(parent, message, null, JOptionPane.YES_NO_CANCEL_OPTION);
        // A closed box counts as cancel, so callers have to handle only three outcomes.
        return option == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : option;
    }
}
