/*
 * A modal dialog for the one advanced setting of a web-server configuration: the path of Apache's
 * control script. The field starts with the path that WebServerInfo already holds. The choose
 * button fills the field from the caller's file chooser. OK writes the field back to
 * WebServerInfo, and cancel closes the dialog without writing anything.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/** The advanced settings of a configuration: Apache's control script, when it is not found beside the configuration folder. */
public class AdvDialog extends JDialog {

    /**
     * Holds the script path. It is 25 columns wide and is filled from WebServerInfo in the
     * constructor.
     */
    private final JTextField scriptFld = new JTextField(25);

    public AdvDialog(Dialog owner, final WebServerInfo wsInfo, final JFileChooser chooser) {
        // The third argument, true, makes the dialog modal, so the owner is blocked until the
        // dialog is disposed.
        super(owner, RB.getString(AdvDialog.class, "Adv.WindowTitle"), true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        scriptFld.setText(wsInfo.getApacheScriptPath());
        JButton chooseButton = new JButton(RB.getString(AdvDialog.class, "Add.ChooseDirButton"));
        chooseButton.setMargin(new Insets(0, 0, 0, 0));
        JButton okButton = new JButton(RB.getString(AdvDialog.class, "Add.OkButton"));
        JButton cancelButton = new JButton(RB.getString(AdvDialog.class, "Add.CloseButton"));
        JPanel fields = new JPanel(new GridBagLayout());
        CIGuiUtil.SetTitledBorder(fields, RB.getString(AdvDialog.class, "Add.WebServerPanelTitle"));
        // A single set of constraints with its default relative grid position is reused for each
        // add, so the label, field and button fall into one row from left to right.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 5);
        fields.add(new JLabel(RB.getString(AdvDialog.class, "Adv.ApacheScriptLabel")), gbc);
        fields.add(scriptFld, gbc);
        fields.add(chooseButton, gbc);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(fields, "Center");
        getContentPane().add(buttons, "South");
        chooseButton.addActionListener(e -> {
            // The chooser is shared with the caller and may still be in another selection mode, so
            // it is switched to plain files each time before it opens.
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (chooser.showDialog(this, RB.getString(AdvDialog.class, "Add.DirDialogButton")) == JFileChooser.APPROVE_OPTION) {
                scriptFld.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        okButton.addActionListener(e -> {
            try {
                // A blank or whitespace-only entry leaves the stored path as it was. Other text is
                // stored as typed, without trimming.
                if (scriptFld.getText().trim().length() > 0) {
                    wsInfo.setApacheScriptPath(scriptFld.getText());
                }
                // dispose runs only after the setter returns. If the setter throws, the catch
                // shows a warning and the dialog stays open so the path can be corrected.
                dispose();
            } catch (Exception ex) {
                CIGuiUtil.showWarningMessage(this, ex);
            }
        });
        cancelButton.addActionListener(e -> dispose());
        // Makes Enter in the field act as OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }
}
