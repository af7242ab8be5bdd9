/*
 * A modal Swing dialog collects the app-server host, the instance or cluster, the web server type,
 * its directory and site, the site load and the heartbeat interval, and then installs a connector
 * for that choice on a background thread. The one-argument constructor opens it in add mode with a
 * new WebServerInfo; the two-argument constructor opens it in edit mode with the given one, and
 * edit mode never installs. initDialog builds the four panels first, and only then wires the
 * listeners, so the combo changes made while building fire no handlers. The shared wsInfo model is
 * written by the listeners and read by setWebServer, setApacheWebSiteList and setOkButtonEnabled.
 * Pressing OK starts AddConfigThread. It checks the input, finishes wsInfo, asks whether to
 * restart the server, and installs through WebServerInstaller. It then registers the result with
 * the ConfigFrame, and an "all individually" choice loops over every listed site.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.AbortOnCancelException;
import com.adobe.coldfusion.connector.connectorinstaller.ApacheWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.CIJndi;
import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.ConfigParser;
import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.connectorinstaller.IISWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerException;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInstaller;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerState;
import com.adobe.coldfusion.connector.connectorinstaller.WebSite;
import com.adobe.coldfusion.connector.connectorinstaller.Win32Handler;
import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

@SuppressWarnings({"rawtypes","unchecked"})
public class AddConfigDialog extends JDialog {
  // Instance field rather than a constant, because initDialog fills it from the Add or Edit
  // resource key depending on the mode.
  String WINDOW_TITLE;
  private static final String APPSERVER_PANEL_TITLE = RB.getString(AddConfigDialog.class, "Add.AppServerPanelTitle");
  private static final String WEBSERVER_PANEL_TITLE = RB.getString(AddConfigDialog.class, "Add.WebServerPanelTitle");
  private static final String HEARTBEAT_PANEL_TITLE = RB.getString(AddConfigDialog.class, "Add.HeartbeatPanelTitle");
  private static final String DIR_DIALOG_TITLE = RB.getString(AddConfigDialog.class, "Add.DirDialogTitle");
  private static final String DIR_DIALOG_BUTTON = RB.getString(AddConfigDialog.class, "Add.DirDialogButton");
  private static final String WEBSERVER_LABEL = RB.getString(AddConfigDialog.class, "Add.WebServerLabel");
  private static final String WEBSERVER_DIR_LABEL = RB.getString(AddConfigDialog.class, "Add.WebServerDirLabel");
  private static final String WEBSITE_LABEL = RB.getString(AddConfigDialog.class, "Add.WebSiteLabel");
  private static final String AP_WEBSITE_LABEL = RB.getString(AddConfigDialog.class, "Add.WebSiteLabel1");
  private static final String APACHE_WEBSITE_LABEL = RB.getString(AddConfigDialog.class, "Add.WebSiteLabel1");
  private static final String APPSERVER_HOST_LABEL = RB.getString(AddConfigDialog.class, "Add.AppServerHostLabel");
  private static final String INSTANCE_NAME_LABEL = RB.getString(AddConfigDialog.class, "Add.AppServerInstanceLabel");
  private static final String CLUSTER_NAME_LABEL = RB.getString(AddConfigDialog.class, "Add.AppServerClusterLabel");
  private static final String HOST_PROMPT = RB.getString(AddConfigDialog.class, "Add.HostPrompt");
  private static final String W64_LABEL = RB.getString(AddConfigDialog.class, "Add.W64Label");
  // Added to the panel only on the three 64-bit platform codes checked in getWebServerPanel; its
  // listener copies the checked state into wsInfo through setWS32.
  private JCheckBox w64CheckBox = new JCheckBox(W64_LABEL);
  // Groups the high, medium and low radio buttons so only one is selected; for IIS the thread
  // reads the selected button text to pick pool size, reuse count and timeout.
  ButtonGroup siteLoadbtnGrp = new ButtonGroup();
  private static final String HIGH_LABEL = RB.getString(AddConfigDialog.class, "Add.HighLabel");
  JRadioButton hiLoad = new JRadioButton(HIGH_LABEL);
  private static final String MEDIUM_LABEL = RB.getString(AddConfigDialog.class, "Add.MediumLabel");
  JRadioButton medLoad = new JRadioButton(MEDIUM_LABEL);
  private static final String LOW_LABEL = RB.getString(AddConfigDialog.class, "Add.LowLabel");
  JRadioButton lowLoad = new JRadioButton(LOW_LABEL);
  private static final String SITE_LABEL = RB.getString(AddConfigDialog.class, "Add.SiteLoadLabel");
  private JLabel siteLoadLabel = new JLabel(SITE_LABEL);
  // Shown only while IIS is the selected server, as setWebServer toggles its visibility with the
  // site-load label.
  private JPanel siteLoadRadioButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private static final String HEART_BEAT_LABEL = RB.getString(AddConfigDialog.class, "Add.HeartBeatInterval");
  private static final String HEART_BEAT_LIMIT_LABEL = RB.getString(AddConfigDialog.class, "Add.HeartbeatLimit");
  private JLabel heartBeatLabel = new JLabel(HEART_BEAT_LABEL);
  // Starts at "30" (see getHeartbeatPanel) and is parsed with Integer.parseInt when OK runs, so
  // any non-numeric or empty text ends in the NumberFormatException handler.
  private JTextField heartBeatFld = new JTextField(10);
  private JLabel heartbeatLimitLabel = new JLabel(HEART_BEAT_LIMIT_LABEL);
  private JTextField heartbeatLimitld = new JTextField(10);
  private static final String IIS_PROMPT = RB.getString(AddConfigDialog.class, "Add.IISPrompt");
  private static final String APACHE_PROMPT = RB.getString(AddConfigDialog.class, "Add.ApachePrompt");
  private static final String APACHE_WEBSITE_PROMPT = RB.getString(AddConfigDialog.class, "Add.ApacheWebSitePrompt");
  private static final String IPLANET_PROMPT = RB.getString(AddConfigDialog.class, "Add.NESPrompt");
  private static final String NGINX_PROMPT = RB.getString(AddConfigDialog.class, "Add.NginxPrompt");

  private static final String WEB_SERVER_PROMPT = RB.getString(AddConfigDialog.class, "Add.WebServerPrompt");
  private static final String CHOOSE_DIR_BUTTON = RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
  private static final String ADVANCED_BUTTON = RB.getString(AddConfigDialog.class, "Add.AdvancedButton");
  private static final String OK_BUTTON = RB.getString(AddConfigDialog.class, "Add.OkButton");
  private static final String CANCEL_BUTTON = RB.getString(AddConfigDialog.class, "Add.CloseButton");
  // Both XML file names are resolved in the parent folder of the JRun directory when the
  // app-server panel is built.
  private static final String clusterFile =  "cluster.xml"; 
  private static final String instanceFile = "instances.xml";
  
  private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
  // Created in getWebServerPanel from wsInfo.getSupportedWebServers(); its selected display item
  // is mapped to a server code through wsInfo.getSelectedWebServer.
  private JComboBox webServerCombo;
  private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
  private JTextField webServerDirFld = new JTextField(25);
  private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);
  private JLabel webSiteLbl = new JLabel(WEBSITE_LABEL);
  private JLabel apacheWebSiteLbl = new JLabel(AP_WEBSITE_LABEL);
  // Stays null unless IIS is a supported server, so every use of it checks for null first.
  private JComboBox webSiteCombo;
  // Created only when at least one configurable IIS site was found; it shows the total and
  // configurable site counts.
  private JLabel websiteInfo;
  // Rebuilt by setApacheWebSiteList each time the Apache directory or server selection changes.
  private JComboBox apacheWebSiteCombo = new JComboBox();
  private JLabel appServerHostLbl = new JLabel(APPSERVER_HOST_LABEL);
  private JTextField appServerHostFld = new JTextField("localhost", 20);
  private JLabel appServerInstanceLbl = new JLabel(INSTANCE_NAME_LABEL);
  private JLabel appServerClusterLbl = new JLabel(CLUSTER_NAME_LABEL);
  private JComboBox instanceCombo, clusterCombo;
  private JButton advanceButton = new JButton(ADVANCED_BUTTON);
  private JButton okButton = new JButton(OK_BUTTON);
  private JButton cancelButton = new JButton(CANCEL_BUTTON);
  // True for the add constructor; when false the OK thread stores the choices but skips
  // installConnector and frame.addConfig.
  private boolean isAdd = true;
  private JPanel appServerPanel;
  private JPanel webServerPanel;
  private JPanel heartbeatPanel;
  private JPanel buttonsPanel;
  private TitledBorder webServerBorder;
  private TitledBorder heartbeatBorder;
  // One chooser instance is reused for the directory button and handed to AdvDialog, so both start
  // in the folder last browsed.
  private JFileChooser chooser = new JFileChooser("/");
  // The model filled by this dialog; add mode creates it in initDialog, edit mode receives it, and
  // it must exist before any panel is built.
  private WebServerInfo wsInfo;
  private ConfigFrame frame;
  // Result of the last successful app-server lookup; getAppServerProperties compares against it to
  // skip repeated lookups and to restore the host field after a failure.
  private CIJndi hostInfo;
  private String IISWebRoot;
  // Set when no IIS site could be listed, so setWebServer never re-enables the placeholder site
  // combo.
  private boolean iisDisabled = false;
  // Set when the Apache site list failed or came out empty, so setWebServer leaves the Apache site
  // combo disabled.
  private boolean apacheDisabled = false;

  // Add-mode entry: builds the dialog, then tries a lookup of the default host; a failure is only
  // shown as a message and the dialog stays open.
  public AddConfigDialog(ConfigFrame frame) {
    super(frame, true);
    initDialog(frame, true);
    try {
      // The host field defaults to "localhost", so this usually performs a real lookup rather than
      // returning early.
      getAppServerProperties(false);
    } catch (Exception e) {
      CIGuiUtil.showMessage(this, e.getLocalizedMessage());
    }
    // The default button follows the OK state, so Enter closes the dialog through Cancel when OK
    // is disabled.
    boolean okEnabled = setOkButtonEnabled();
    if (okEnabled) {
      getRootPane().setDefaultButton(okButton);
    }
    else {
      getRootPane().setDefaultButton(cancelButton);
    }
  }

  // Edit-mode entry: keeps the given wsInfo and sets no default button, and no host lookup is made
  // until the user acts.
  public AddConfigDialog(ConfigFrame frame, WebServerInfo wsInfo) {
    super(frame, true);
    this.wsInfo = wsInfo;
    initDialog(frame, false);
  }

  // Order matters: wsInfo must be set before the panels are built because the instance sort and
  // the web server combo read it, and listeners come last.
  private void initDialog(ConfigFrame frame, boolean isAdd) {
    this.frame = frame;
    this.isAdd = isAdd;
    if (isAdd) {
      WINDOW_TITLE = RB.getString(this, "Add.WindowTitle");
      wsInfo = new WebServerInfo();
      // A new add-mode model starts with the IIS filter option turned on.
      wsInfo.setUseIISFilter(true);
    }
    else {
      WINDOW_TITLE = RB.getString(this, "Edit.WindowTitle");
    }
    setTitle(WINDOW_TITLE);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    Container contentPane = getContentPane();
    GridBagLayout rootGrid = new GridBagLayout();
    contentPane.setLayout(rootGrid);
    GridBagConstraints rootCons = new GridBagConstraints();
    // All rows fill their cell both ways and get 10 pixels of extra height; the same constraints
    // object is reused with only gridy changed per row.
    rootCons.fill = GridBagConstraints.BOTH;
    rootCons.ipady = 10;
    rootCons.ipadx = 0;
    appServerPanel = getAppServerPanel();
    rootCons.gridy = 1;
    rootCons.anchor = GridBagConstraints.EAST;
    rootGrid.setConstraints(appServerPanel, rootCons);
    contentPane.add(appServerPanel);
    webServerPanel = getWebServerPanel();
    rootCons.gridy = 2;
    rootGrid.setConstraints(webServerPanel, rootCons);
    contentPane.add(webServerPanel);
    heartbeatPanel = getHeartbeatPanel();
    rootCons.gridy = 3;
    rootGrid.setConstraints(heartbeatPanel, rootCons);
    contentPane.add(heartbeatPanel);
    buttonsPanel = getButtonsPanel();
    rootCons.gridy = 4;
    rootGrid.setConstraints(buttonsPanel, rootCons);
    contentPane.add(buttonsPanel);
    // pack runs before the listeners are attached, and the listeners come after every
    // setSelectedIndex, addItem and removeItemAt made while building, so none of those fire
    // handlers.
    pack();
    setTabOrder();
    addUIListeners();

  }

  // Builds the host row, the instance row and the cluster row; the instance list holds local
  // (non-remote) entries of instances.xml and the cluster list holds clusters in cluster.xml that
  // have servers.
  private JPanel getAppServerPanel() {
    JPanel appServerPanel = new JPanel();
    CIGuiUtil.SetTitledBorder(appServerPanel, APPSERVER_PANEL_TITLE);
    appServerHostLbl.setToolTipText(HOST_PROMPT);
    appServerPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(10, 10, 10, 10);
    appServerPanel.add(appServerHostLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(10, 0, 10, 10);
    appServerPanel.add(appServerHostFld, gbc);

    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 10, 10, 10);
    appServerPanel.add(appServerInstanceLbl, gbc);

    ArrayList<String> instances = new ArrayList<String>();
    try {
        String jrundir = CIUtil.getJRunDir();
        String configdir = new File(jrundir).getParent();
        String instanceXml = configdir + File.separator + instanceFile;
        if ((new File(instanceXml)).exists()){
            ConfigParser cp = new ConfigParser(instanceXml);
            Map instanceMap = cp.doServerList();
            Set keys = instanceMap.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
               String instanceName = (String) iter.next();
               Map<String,Object>map = (Map<String,Object>)instanceMap.get(instanceName);
               String remote = (String)map.get("remote");
               // Boolean.parseBoolean returns false for null or any text other than "true"
               // (ignoring case), so an entry without a "remote" value is listed as local.
               if(!Boolean.parseBoolean(remote)){
                   instances.add(instanceName);
               }
            }

        } 
    }catch (Exception e){
    }
    // Orders the running instance first, then "cfusion", then the rest case-insensitively; e.g.
    // running "inst2" and [Beta, cfusion, alpha, inst2] becomes [inst2, cfusion, alpha, Beta].
    Collections.sort(instances, new Comparator<String>() {
      public int compare(String instance1, String instance2) {
        if (instance1.equals(wsInfo.getRunningInstanceName())) {
          return -1;
        }
        else if (instance2.equals(wsInfo.getRunningInstanceName())) {
          return 1;
        }
        else if (instance1.equals("cfusion")) {
          return -1;
        }
        else if (instance2.equals("cfusion")) {
          return 1;
        }
        else {
          return (instance1.toLowerCase().compareTo(instance2.toLowerCase()));
        }
      }
    });

    instanceCombo = new JComboBox();
    for (int i = 0; i < instances.size(); i++) {
      instanceCombo.addItem(instances.get(i));
    }
    // With no instances file the list is empty and nothing is selected.
    if (instanceCombo.getItemCount() > 0) {
      instanceCombo.setSelectedIndex(0);
    }
    gbc.gridx = 2;
    gbc.insets = new Insets(0, 0, 10, 10);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    appServerPanel.add(instanceCombo, gbc);
    
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    appServerPanel.add(appServerClusterLbl, gbc);

    ArrayList<String> clusters = new ArrayList<String>();
    try {
        String jrundir = CIUtil.getJRunDir();
        String configdir =  new File(jrundir).getParent();
        String clusterXml = configdir + File.separator + clusterFile;
        if ((new File(clusterXml)).exists()){
            ConfigParser cp = new ConfigParser(clusterXml);
            Map clusterMap  = cp.doClusterList();
            // The whole cluster map is stored in wsInfo, including clusters that are not offered
            // because they have no servers.
            wsInfo.setClusterMap(clusterMap);
            Set keys = clusterMap.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String clusterName = (String)iter.next();
                Map<String, Object> map = (Map<String, Object>)clusterMap.get(clusterName);
                ArrayList<String> servers = (ArrayList<String>)map.get("serverlist");
                // A cluster is offered only when its "serverlist" holds at least one server.
                if(servers != null && servers.size() >0){
                    clusters.add(clusterName);
                }
            }
        } 
    } catch (Exception e) {
    }
    Collections.sort(clusters, new Comparator<String>() {
        public int compare(String cluster1, String cluster2) {
            return (cluster1.toLowerCase().compareTo(cluster2.toLowerCase()));
        }
    });

    clusterCombo = new JComboBox();
    // The blank first entry means "no cluster"; the cluster listener treats a blank selection as
    // instance mode.
    clusterCombo.addItem("");
    for (int i = 0; i < clusters.size(); i++) {
        clusterCombo.addItem(clusters.get(i));
    }

    clusterCombo.setSelectedIndex(0);
    gbc.gridx = 2;
    gbc.insets = new Insets(0, 0, 10, 10);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    appServerPanel.add(clusterCombo, gbc);
    
    // A count of 1 means only the blank entry exists, so the cluster label and combo are disabled.
    if (clusterCombo.getItemCount() == 1) {
        appServerClusterLbl.setEnabled(false);
        clusterCombo.setEnabled(false);
     }
    return appServerPanel;
  }

  // Builds the server, directory, Apache site, IIS site, site-load, 64-bit and Advanced rows;
  // optional rows advance gridy only when added, so no empty rows appear.
  private JPanel getWebServerPanel() {
    JPanel webServerPanel = new JPanel(true);
    webServerBorder = CIGuiUtil.SetTitledBorder(webServerPanel, WEBSERVER_PANEL_TITLE);
    webServerBorder.setTitleColor(CIGuiUtil.getJRunLightColor());
    webServerPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
    if (webServerCombo.getItemCount() > 0) {
      webServerCombo.setSelectedIndex(0);
    }
    try {
      // Applies the first server's state at once; webSiteCombo is still null here, so the IIS
      // controls are not touched on this first call.
      setWebServer();
    }
    catch (Exception e1) {
      // Just ignore this exception
    }
    if (wsInfo.isSupportedWebServer("IIS")) {
      webSiteCombo = new JComboBox();
      try {
        boolean globalSitePresent = false;
        // Each configurable site's name is collected, and a global site (the all-sites entry) is
        // noted because it changes the counts below.
        IISWebSites webSites = new IISWebSites(true);
        ListIterator iter = webSites.getConfigurable().listIterator();
        ArrayList sites = new ArrayList();
        while (iter.hasNext()) {
          WebSite site = (WebSite) iter.next();
          sites.add(site.getSiteName());
          if (site.isGlobalSite()) {
            globalSitePresent = true;
          }
        }
        int noOfWebSites = sites.size();
        if (noOfWebSites == 0) {
          CIGuiUtil.showWarningMessage(this, RB.getString(CIUtil.class, "CI.IISWebServerUnconfigurable"));
        }
        else {
          // Only more than one real site justifies an "all individually" entry; e.g. global plus
          // two sites gives 3, more than 2, so it is added, while global plus one site gives 2 and
          // it is not.
          boolean allIndividullyRequired = globalSitePresent ? (noOfWebSites > 2) : (noOfWebSites > 1);
          // The all-sites tag sorts first; other names are compared case-insensitively.
          Collections.sort(sites, new Comparator<String>() {
            public int compare(String site1, String site2) {
              if (site1.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                return -1;
              }
              else if (site2.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                return 1;
              }
              else {
                return (site1.toLowerCase().compareTo(site2.toLowerCase()));
              }
            }
          });
          // The "all individually" entry goes just after the all-sites entry when there is one,
          // otherwise at the top.
          if (allIndividullyRequired) {
            if (globalSitePresent) {
              sites.add(1, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"));
            }
            else {
              sites.add(0, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"));
            }
          }
          for (int i = 0; i < sites.size(); i++) {
            webSiteCombo.addItem(sites.get(i));
          }
          int totalWebsites = webSites.getAllSites().size() - 1; // -1 for all
          // sites option
          int configurableWebsites = (globalSitePresent) ? (noOfWebSites - 1) : noOfWebSites;
          StringBuilder infoString = new StringBuilder();
          infoString.append("<html><i>");
          infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.TotalWebsites"));
          infoString.append(": <b>").append(totalWebsites).append("</b> ");
          infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.ConfigurableWebsites"));
          infoString.append(": <b>").append(configurableWebsites).append(" </b></i></html>");
          websiteInfo = new JLabel(infoString.toString());
        }
      }
      catch (ConnectorInstallerException e1) {
        CIGuiUtil.showWarningMessage(this, e1);
      }
      catch (Exception e1) {
        // Just ignore this exception
      }
      // With no sites, a placeholder is shown disabled, iisDisabled is set, IIS is removed from
      // the server list if it was selected, and the first remaining server is applied again.
      if (webSiteCombo.getItemCount() > 0) {
        webSiteCombo.setSelectedIndex(0);
      }
      else {
        webSiteCombo.addItem(RB.getString(AddConfigDialog.class, "Add.NoWebSitesGuiTag"));
        webSiteCombo.setEnabled(false);
        iisDisabled = true;
        String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
        if (wsCode.equals("IIS")) {
          webServerCombo.removeItemAt(webServerCombo.getSelectedIndex());
        }
        if (webServerCombo.getItemCount() > 0) {
          webServerCombo.setSelectedIndex(0);
        }
        try {
          setWebServer();
        }
        catch (Exception e1) {
          // this exception also to be ignored
        }
      }
    }
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(10, 10, 10, 10);
    webServerPanel.add(webServerLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(10, 0, 10, 0);
    webServerPanel.add(webServerCombo, gbc);
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    webServerPanel.add(webServerDirLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 10, 0);
    webServerPanel.add(webServerDirFld, gbc);
    gbc.fill = GridBagConstraints.NONE;
    chooseDirButton.setMargin(new Insets(0, 0, 0, 0));
    gbc.gridx = 3;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 5, 10, 10);
    webServerPanel.add(chooseDirButton, gbc);
    gbc.gridx = 1;
    // Moves from the directory row (2) to row 3 for the Apache site combo.
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    webServerPanel.add(apacheWebSiteLbl, gbc);

    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 10, 0);
    webServerPanel.add(apacheWebSiteCombo, gbc);

    gbc.fill = GridBagConstraints.NONE;
    // The IIS site, info and site-load rows exist only when IIS is supported.
    if (webSiteCombo != null) {
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      webServerPanel.add(webSiteLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 10, 0);
      webServerPanel.add(webSiteCombo, gbc);
      gbc.fill = GridBagConstraints.NONE;
      if (websiteInfo != null) {
        gbc.gridx = 2;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 10, 0);
        webServerPanel.add(websiteInfo, gbc);
      }
      // Adding radio buttons to a button group.
      hiLoad.setOpaque(false);
      siteLoadbtnGrp.add(hiLoad);
      medLoad.setOpaque(false);
      siteLoadbtnGrp.add(medLoad);
      lowLoad.setOpaque(false);
      siteLoadbtnGrp.add(lowLoad);
      hiLoad.setVisible(true);
      medLoad.setVisible(true);
      lowLoad.setVisible(true);
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.gridwidth = 1;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      siteLoadLabel.setToolTipText(RB.getString(AddConfigDialog.class, "Add.SiteLoadLabel.ToolTip"));
      webServerPanel.add(siteLoadLabel, gbc);
      siteLoadRadioButtonsPanel.add(hiLoad);
      siteLoadRadioButtonsPanel.add(medLoad);
      siteLoadRadioButtonsPanel.add(lowLoad);
      // Medium is the default load; the OK thread maps the selection to the matching pool
      // settings.
      medLoad.setSelected(true);
      gbc.gridx = 2;
      gbc.gridwidth = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      webServerPanel.add(siteLoadRadioButtonsPanel, gbc);
    }
    // The 64-bit checkbox is offered only for these three platform codes.
    if ((wsInfo.getPlatform().equals("intel-win64")) || (wsInfo.getPlatform().equals("intel-linux64")) || (wsInfo.getPlatform().equals("sparc-solaris64"))) {

      gbc.gridx = 2;
      gbc.gridy++;
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      w64CheckBox.setOpaque(false);
      webServerPanel.add(w64CheckBox, gbc);
    }
    gbc.gridx = 2;
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    webServerPanel.add(advanceButton, gbc);

    return webServerPanel;
  }

  // A single row holding the heartbeat interval label with its tooltip and the field, prefilled
  // with 30.
  private JPanel getHeartbeatPanel() {
    JPanel heartbeatPanel = new JPanel(true);
    heartbeatBorder = CIGuiUtil.SetTitledBorder(heartbeatPanel, HEARTBEAT_PANEL_TITLE);
    heartbeatBorder.setTitleColor(CIGuiUtil.getJRunLightColor());
    heartbeatPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    heartBeatLabel.setToolTipText(RB.getString(AddConfigDialog.class, "Add.HeartBeatInterval.ToolTip"));
    heartbeatPanel.add(heartBeatLabel, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(0, 0, 10, 0);
    heartBeatFld.setText("30");
    heartbeatPanel.add(heartBeatFld, gbc);
    return heartbeatPanel;
  }

  // OK and Cancel are right-aligned with a 15-pixel gap between them.
  private JPanel getButtonsPanel() {
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonsPanel.add(okButton);
    buttonsPanel.add(Box.createHorizontalStrut(15));
    buttonsPanel.add(cancelButton);
    return buttonsPanel;
  }

  // Sets an explicit focus cycle that wraps from Cancel back to the host field; the IIS site combo
  // joins the cycle only when it exists, and the Apache site combo and heartbeat field are not in
  // it.
  private void setTabOrder() {
    appServerHostFld.setNextFocusableComponent(instanceCombo);
    instanceCombo.setNextFocusableComponent(clusterCombo);
    clusterCombo.setNextFocusableComponent(webServerCombo);
    webServerCombo.setNextFocusableComponent(webServerDirFld);
    webServerDirFld.setNextFocusableComponent(chooseDirButton);
    if (webSiteCombo != null) {
      chooseDirButton.setNextFocusableComponent(webSiteCombo);
      webSiteCombo.setNextFocusableComponent(advanceButton);
    }
    else {
      chooseDirButton.setNextFocusableComponent(advanceButton);
    }
    advanceButton.setNextFocusableComponent(okButton);
    okButton.setNextFocusableComponent(cancelButton);
    cancelButton.setNextFocusableComponent(appServerHostFld);
  }

  // Maps the selected item to a server code, stores it in wsInfo, sets the tooltips for that code,
  // and enables or disables the controls; IIS uses the site combo, the other servers use the
  // directory field.
  private void setWebServer() throws ConnectorInstallerException {
    String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
    wsInfo.setWebServer(wsCode);
    webServerLbl.setToolTipText(WEB_SERVER_PROMPT);

    boolean isIIS = false;
    boolean isApache = false;
    if (wsCode.equals("IIS")) {
      webSiteLbl.setToolTipText(IIS_PROMPT);
      isIIS = true;
    }
    else if (wsCode.equals("Apache")) {
      webServerDirLbl.setToolTipText(APACHE_PROMPT);
      webServerDirFld.setToolTipText(APACHE_PROMPT);
      chooseDirButton.setToolTipText(APACHE_PROMPT);
      apacheWebSiteLbl.setToolTipText(APACHE_PROMPT);
      apacheWebSiteLbl.setToolTipText(APACHE_WEBSITE_PROMPT);
      isApache = true;
    }
    else if (wsCode.equals("SunJWS")) {
      webServerDirLbl.setToolTipText(IPLANET_PROMPT);
      webServerDirFld.setToolTipText(IPLANET_PROMPT);
      chooseDirButton.setToolTipText(IPLANET_PROMPT);
    }
    else if (wsCode.equals("Nginx")) {
      webServerDirLbl.setToolTipText(NGINX_PROMPT);
      webServerDirFld.setToolTipText(NGINX_PROMPT);
      chooseDirButton.setToolTipText(NGINX_PROMPT);
    }
    webServerDirLbl.setEnabled(!isIIS);
    CIGuiUtil.setTextEnable(webServerDirFld, !isIIS);
    chooseDirButton.setEnabled(!isIIS);
    apacheWebSiteLbl.setEnabled(!isIIS);
    // Without this guard a server switch would re-enable an Apache site combo that failed or has
    // nothing to offer.
    if (!apacheDisabled) {
      apacheWebSiteCombo.setEnabled(!isIIS);
    }
    // On "Mac OS X" choosing Apache prefills the directory with "/etc/apache2", overwriting any
    // typed text.
    if (isApache && wsInfo.getOSName().equals("Mac OS X")) {
      webServerDirFld.setText("/etc/apache2");
    }
    // Runs after wsInfo.setWebServer so the list sees the new code; for codes other than "Apache"
    // it does nothing.
    setApacheWebSiteList();
    if (webSiteCombo != null) {
      webSiteLbl.setEnabled(isIIS);
      if (!iisDisabled) {
        webSiteCombo.setEnabled(isIIS);
      }
      w64CheckBox.setEnabled(isIIS);
      if (websiteInfo != null) {
        websiteInfo.setEnabled(isIIS);
      }
    }
    // The site-load row is both enabled and shown only for IIS.
    siteLoadRadioButtonsPanel.setEnabled(isIIS);
    siteLoadRadioButtonsPanel.setVisible(isIIS);
    siteLoadLabel.setVisible(isIIS);

    // Runs last, so it decides the checkbox state: e.g. with "SunJWS" the IIS branch above
    // disables it and this line enables it again.
    w64CheckBox.setEnabled(!isApache);
  }

  // Attaches every handler; each one that changes the host, directory or server re-evaluates the
  // OK button afterwards.
  private void addUIListeners() {
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Installation runs on its own thread so the host lookup and installer work do not block
        // the event thread while the dialog stays open.
        AddConfigThread addTh = new AddConfigThread();
        addTh.start();
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        dispose();
      }
    });
    chooseDirButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Only an approved choice that is a directory fills the field, followed by a site list
        // refresh and an OK check.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(DIR_DIALOG_TITLE);
        chooser.setForeground(CIGuiUtil.getJRunColor());
        int returnVal = chooser.showDialog(AddConfigDialog.this, DIR_DIALOG_BUTTON);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          File file = chooser.getSelectedFile();
          if (file.isDirectory()) {
            webServerDirFld.setText(file.getAbsolutePath());
            setApacheWebSiteList();
            setOkButtonEnabled();
          }
        }
      }
    });
    webServerDirFld.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent evt) {
      }

      public void focusLost(FocusEvent evt) {
        // A temporary focus loss, such as to a popup, does not trigger a refresh.
        if (evt.isTemporary()) {
          return;
        }
        // A folder typed and left without Enter lists its own sites, as Enter does; the chosen
        // site stays chosen while the list still offers it.
        Object chosen = apacheWebSiteCombo.getSelectedItem();
        setApacheWebSiteList();
        if (chosen != null) {
          apacheWebSiteCombo.setSelectedItem(chosen);
        }
        setOkButtonEnabled();
      }
    });
     // Pressing Enter in the directory field refreshes the site list and OK state, as leaving the
     // field does.
     webServerDirFld.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent e) {
     setApacheWebSiteList();
     setOkButtonEnabled();
     }
     });
    advanceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The advanced dialog shares wsInfo and the chooser; the refresh after setVisible returns
        // matters because setApacheWebSiteList reads the Apache script path from wsInfo.
        AdvDialog dlg = new AdvDialog(AddConfigDialog.this, wsInfo, chooser);
        dlg.setLocationRelativeTo(AddConfigDialog.this);
        dlg.setVisible(true);
        setApacheWebSiteList();
        setOkButtonEnabled();
      }
    });
    webServerCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Any failure while switching servers is shown as the "web server not installed" warning.
        try {
          setWebServer();
          setOkButtonEnabled();
        }
        catch (Exception e) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
        }
      }
    });
    instanceCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        try {
          wsInfo.setInstancename((String) instanceCombo.getSelectedItem());
        }
        catch (Exception e) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
        }
      }
    });
    clusterCombo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            try {
                // Choosing a named cluster resets the instance combo to its first item and
                // disables it; that reset fires the instance listener, so the instance name is
                // cleared afterwards rather than before.
                String clusterName = ((String) clusterCombo.getSelectedItem()).trim();
                if (clusterName.equals("")) {
                    appServerInstanceLbl.setEnabled(true);
                    instanceCombo.setEnabled(true);
                } else {
                    appServerInstanceLbl.setEnabled(false);
                    if (instanceCombo.getItemCount() > 0) {
                        instanceCombo.setSelectedIndex(0);
                    }
                    instanceCombo.setEnabled(false);    
                    wsInfo.setInstancename("");
                }
                // Stored even when blank, which tells getAppServerProperties to look up the
                // instance name instead.
                wsInfo.setClustername(clusterName);
            } catch (Exception e) {
                CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
            }
         }
    });
    appServerHostFld.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        try {
          // Enter in the host field looks up the app server at once and shows a warning on
          // failure.
          getAppServerProperties(false);
          setOkButtonEnabled();
        }
        catch (Exception e) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
        }
      }
    });
    w64CheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        wsInfo.setWS32(w64CheckBox.isSelected());
      }
    });

  }

  // OK needs a host and at least one server, plus either an enabled non-empty directory with an
  // enabled Apache site combo, or an enabled IIS site combo; e.g. IIS with no sites leaves both
  // disabled, so OK stays off.
  private boolean setOkButtonEnabled() {
    boolean enabled = false;
    if (webServerCombo.getSelectedItem().equals("Apache")) {
      if ((appServerHostFld.getText().length() > 0) && (webServerCombo.getItemCount() > 0) && ((webServerDirFld.isEnabled() && webServerDirFld.getText().length() > 0 && apacheWebSiteCombo != null && apacheWebSiteCombo.isEnabled()) || ((webSiteCombo != null) && webSiteCombo.isEnabled()))) {
        enabled = true;
      }
    }
    else {
      if ((appServerHostFld.getText().length() > 0) && (webServerCombo.getItemCount() > 0) && ((webServerDirFld.isEnabled() && webServerDirFld.getText().length() > 0 && apacheWebSiteCombo != null && apacheWebSiteCombo.isEnabled()) || ((webSiteCombo != null) && webSiteCombo.isEnabled()))) {
        enabled = true;
      }
    }
    okButton.setEnabled(enabled);
    return enabled;
  }

  // Looks up the app server for the host field and stores the result in hostInfo; with
  // noHostException true an empty host is an error, otherwise it is only restored from the
  // previous lookup.
  private void getAppServerProperties(boolean noHostException) throws ConnectorInstallerException, Exception {
    // Check if the host name is same as the one pointed by the
    // hostInfo object
    if ((hostInfo != null) && (appServerHostFld.getText() != null) && (hostInfo.hostsEqual(appServerHostFld.getText())) && ((wsInfo.getClustername().equals("") && (hostInfo.getServername().equals(wsInfo.getInstancename()))) || (hostInfo.getServername().equals(wsInfo.getClustername())))){
      return;
    }
    if (appServerHostFld.getText().length() == 0) {
      if (hostInfo != null) {
        appServerHostFld.setText(hostInfo.getHost());
      }
      if (noHostException) {
        throw new ConnectorInstallerException(RB.getString(this, "CIGui.NoHost"));
      }
      return;
    }
    CIJndi newHostInfo = null;
    try {
      frame.setBusy(true);
      // The cluster wins when set; e.g. cluster "" and instance "cfusion" looks up "cfusion",
      // while cluster "c1" looks up "c1".
      String servername = wsInfo.getClustername().equals("") ? wsInfo.getInstancename():wsInfo.getClustername();
      newHostInfo = new CIJndi(appServerHostFld.getText(), servername);
    }
    catch (Exception e) {
      // On failure the field goes back to the last good host, or blank if none, before the error
      // is rethrown; the finally block clears the busy state either way.
      if (hostInfo == null) {
        appServerHostFld.setText("");
      }
      else {
        appServerHostFld.setText(hostInfo.getHost());
      }
      throw e;
    }
    finally {
      frame.setBusy(false);
    }
    // hostInfo changes only after a successful lookup, so a failed one keeps the previous result.
    hostInfo = newHostInfo;
  }

  // Falls back to "localhost" for an empty host and copies the host into wsInfo; it always returns
  // true.
  private boolean setAppServerProperties() throws AuthenticationException, Exception {
    if (appServerHostFld.getText().length() == 0) {
      appServerHostFld.setText("localhost");
    }
    wsInfo.setHostname(appServerHostFld.getText());
    return true;
  }

  // Finds an Apache control script: entries starting with the separator are used as they are,
  // others are resolved against the parent of the typed directory (or wsInfo's stored directory
  // when the field is empty), and the first existing file wins, or null if none.
  private String getApacheScriptPath() {
    // Use the configured Apache script path if one is set
    if (wsInfo.getApacheScriptPath().length() > 0) {
      String scriptPath = CIUtil.quotePath(wsInfo.getApacheScriptPath());
      return scriptPath;
    }
    File f = null;
    String pathPtr[] = { "bin/apachectl", "/usr/sbin/apache2ctl", "/usr/sbin/apachectl", "/etc/init.d/httpd", "/etc/init.d/apache", "/etc/rc.d/init.d/httpd", "/etc/rc.d/init.d/apache", "/sbin/init.d/apache", "/sbin/init.d/httpd", "/usr/local/apache/bin/apachectl", "/usr/apache/bin/apachectl", "/etc/init.d/apache2", "bin/strongholdctl", "/usr/local/stronghold/bin/strongholdctl" };
    for (int i = 0; i < pathPtr.length; i++) {
      if (pathPtr[i].charAt(0) == File.separatorChar) {
        f = new File(pathPtr[i]);
      }
      else {
        // The folder being typed, until OK stores it in wsInfo.
        File serverRoot = (new File(webServerDirFld.getText().length() > 0 ? webServerDirFld.getText() : wsInfo.getWebServerDir())).getParentFile();
        // Example: directory "/usr/local/apache2/conf" gives the root "/usr/local/apache2", so
        // "bin/apachectl" is checked as "/usr/local/apache2/bin/apachectl".
        f = new File(serverRoot, pathPtr[i]);
      }
      if (f.isFile()) {
        String scriptPath = f.getPath();
        return scriptPath;
      }
    }
    // No control script found
    return null;
  }

  // Rebuilds the Apache site combo from the script and the typed directory, leaving out sites
  // already configured there; it runs only while "Apache" is the stored server code.
  private void setApacheWebSiteList() {
    if (wsInfo.getWebServer().equals("Apache")) {
      apacheWebSiteCombo.removeAllItems();
      apacheDisabled = false;
      apacheWebSiteCombo.setEnabled(true);
      try {
        String apacheScriptPath = wsInfo.getApacheScriptPath().length() > 0 ? (wsInfo.getApacheScriptPath()) : getApacheScriptPath();
        ApacheWebSites.populateWebSites(apacheScriptPath, webServerDirFld.getText());
        // ApacheWebSites keeps its results in static state, read back just below through
        // getWebSites and getConfiguredSites.
        ApacheWebSites.setConfiguredWebSites(wsInfo);
      }
      catch (ConnectorInstallerException e) {
        CIGuiUtil.showWarningMessage(this, e);
        apacheDisabled = true;
        apacheWebSiteCombo.setEnabled(false);
        return;
      }
      ArrayList websites = ApacheWebSites.getWebSites();
      Map<String,String> configuredSites = ApacheWebSites.getConfiguredSites();
      // A null list returns with the combo empty but still enabled and apacheDisabled false.
      if (websites == null) {
        return;
      }
      ListIterator iter = websites.listIterator();
      ArrayList sites = new ArrayList();
      while (iter.hasNext()) {
        WebSite site = (WebSite) iter.next();
        if (configuredSites.containsKey(site.getSiteName())) {
          // Skip sites already configured under the given Apache directory
          String confLocation = FileUtils.normalizeSeparator(site.getConfLocation());
          String wsDir2 = FileUtils.normalizeSeparator(configuredSites.get(site.getSiteName()));
          // A configured site stays in the list only when its conf file is not inside the folder
          // recorded for it.
          if(!checkForParentFolder(confLocation , wsDir2)){
            sites.add(site.getSiteName());
          }
          continue;
        }
        sites.add(site.getSiteName());
      }
      // Once any site is configured, the literal "All" entry is removed; then "All-Individually"
      // is dropped when it would cover too few sites, e.g. with nothing configured, [All,
      // All-Individually] becomes [All].
      if (configuredSites.size() >0){
        sites.remove("All");
      }
      if(sites.size() ==1){
          sites.remove("All-Individually");
      }else if(sites.size() ==2 && (configuredSites.size()==0)){
          sites.remove("All-Individually");
      }

      Collections.sort(sites, new Comparator<String>() {
        public int compare(String site1, String site2) {
          return (site1.toLowerCase().compareTo(site2.toLowerCase()));
        }
      });
      for (int i = 0; i < sites.size(); i++) {
        apacheWebSiteCombo.addItem(sites.get(i));
      }
      // An empty result disables the combo and sets apacheDisabled.
      if (apacheWebSiteCombo.getItemCount() == 0) {
        apacheDisabled = true;
        apacheWebSiteCombo.setEnabled(false);
      }
    }
  }

  // Walks up from the conf file's folder and returns true if any ancestor equals the given folder;
  // e.g. "/etc/apache2/sites-enabled/a.conf" against "/etc/apache2" matches on the second step.
  // Paths are compared as File names, without resolving links or "..".
  private boolean checkForParentFolder(String actualConfFile, String specifiedApacheConfFolder) {
    File actualConfFolder = new File(actualConfFile).getParentFile();
    File apacheConfFolderSpecified = new File(specifiedApacheConfFolder);
    boolean isParent = false;
    while(actualConfFolder != null) {
      isParent = actualConfFolder.equals(apacheConfFolderSpecified);
      if(isParent) {
        break;
      }
      actualConfFolder = actualConfFolder.getParentFile();
    }
    return isParent;
  }

  // Runs the OK action off the event thread: check the host and directory, fill wsInfo, choose
  // restart, install, then register the result with the frame and close.
  private class AddConfigThread extends Thread {
    public void run() {
      try {

        // With noHostException true an empty host field ends here with a warning through the
        // generic handler.
        getAppServerProperties(true);
        if (!setAppServerProperties()) {
          return;
        }
        // The directory is checked only when its field is enabled, that is, for servers other than
        // IIS; a missing folder focuses the field and disables OK before the error is shown.
        if (webServerDirFld.isEnabled() && !new File(webServerDirFld.getText()).isDirectory()) {
          webServerDirFld.requestFocus();
          okButton.setEnabled(false);
          throw new ConnectorInstallerException(RB.getString(AddConfigDialog.this, "CIGui.DirNotFound", webServerDirFld.getText()));
        }
        
        // Goes three levels up from the jar directory, then into the instance's
        // "wwwroot/cf_scripts"; e.g. jar dir "/a/b/c/d" with instance "cfusion" gives
        // "/a/cfusion/wwwroot/cf_scripts".
        String cfscriptspath = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getParent() + File.separator + wsInfo.getInstancename() + File.separator + "wwwroot" + File.separator + "cf_scripts";

        wsInfo.setCfscriptsPath(cfscriptspath);
        // Text such as "abc" or an empty field throws NumberFormatException here, which is handled
        // separately below.
        wsInfo.setHeartBeatInterval(Integer.parseInt(heartBeatFld.getText()));

        if (wsInfo.getWebServer().equals("IIS")) {
          String selectedButtonText = CIGuiUtil.getSelectedButtonText(siteLoadbtnGrp);
          wsInfo.setWebsiteLoad(selectedButtonText);
          // endsWith is called on the literal, so the button text must be a suffix of "High",
          // "Medium" or "Low"; text that matches none leaves the pool settings unchanged.
          if ("High".endsWith(selectedButtonText)) {
            wsInfo.setConnectionPoolSize(wsInfo.getHighConnectionPoolSize());
            wsInfo.setResueCount(wsInfo.getHighReuseConnections());
            wsInfo.setConnectionTimeout(wsInfo.getHighConnectionTimeout());
          }
          else if ("Medium".endsWith(selectedButtonText)) {
            wsInfo.setConnectionPoolSize(wsInfo.getMediumConnectionPoolSize());
            wsInfo.setResueCount(wsInfo.getMediumReuseConnections());
            wsInfo.setConnectionTimeout(wsInfo.getMediumConnectionTimeout());
          }
          else if ("Low".endsWith(selectedButtonText)) {
            wsInfo.setConnectionPoolSize(wsInfo.getLowConnectionPoolSize());
            wsInfo.setResueCount(wsInfo.getLowReuseConnections());
            wsInfo.setConnectionTimeout(wsInfo.getLowConnectionTimeout());
          }
        }

        // For IIS, a Win32Handler is created before installing when the major version is 7 or
        // higher; the "all individually" entry then installs every listed site in turn.
        if (wsInfo.getWebServer().equals("IIS") && ((String) webSiteCombo.getSelectedItem()).equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"))) {
          if(IISWebSites.getIISMajorVer() >= 7){
            new Win32Handler();
          }
          installAllIISConnectorsIndividually();
          return;
        } else if (wsInfo.getWebServer().equals("IIS")) {
          if(IISWebSites.getIISMajorVer() >= 7){
            new Win32Handler();
          }
          // For one IIS site, the site name is stored as the web server directory.
          wsInfo.setWebServerDirectory((String) webSiteCombo.getSelectedItem());
        }else { // Web servers other than IIS
          // For the other servers, the Apache "all individually" tag loops over the virtual hosts;
          // otherwise the typed directory and the chosen virtual host are stored.
          if (((String) apacheWebSiteCombo.getSelectedItem()).equals(RB.getString(CIUtil.class, "CI.ApacheAllIndividuallyGuiTag"))) {
            installAllApacheConnectorsIndividually();
            return;
          }
          else {
            wsInfo.setWebServerDirectory(webServerDirFld.getText());
            wsInfo.setApacheVirtualHost((String) apacheWebSiteCombo.getSelectedItem());
          }
        }
        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
        WebServerState state = installer.getStateWS();
        String msg = "";
        // A disabled server leaves the message empty and skips the restart prompt below.
        if (state.isStopped()) {
          msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
        }
        else if (state.isUnknown()) {
          msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
        }
        else if (!state.isDisabled()) {
          msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
        }
        // In ColdFusion mode IIS always uses the filter prefix and the IIS filter, overriding
        // earlier settings in wsInfo.
        if (wsInfo.isColdFusion() && wsInfo.getWebServer().equals("IIS")) {
          wsInfo.setFilterPrefix(true);
          wsInfo.setUseIISFilter(true);
        }
        boolean bRestart = false;
        if (state.isDisabled()) {
          bRestart = false;
        }
        else {
          // Yes restarts and No does not; Cancel throws AbortOnCancelException, which returns
          // quietly and leaves the dialog open; any other return value goes on without restart.
          int chosenOption = CIGuiUtil.showConfirmationMessageWithCancel(AddConfigDialog.this, msg);
          if (chosenOption == JOptionPane.YES_OPTION) {
            bRestart = true;
          }
          else {
            if (chosenOption == JOptionPane.NO_OPTION) {
              bRestart = false;
            }
            else {
              if (chosenOption == JOptionPane.CANCEL_OPTION) {
                throw new AbortOnCancelException();
              }
            }
          }
        }
        frame.setBusy(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Exception caughtException = null;
        // A WebServerException during install is kept and shown only after the configuration has
        // been added to the frame and the dialog has closed.
        if (isAdd) {
          try {
            installer.installConnector(bRestart);
          }
          catch (WebServerException e) {
            caughtException = e;
          }
          frame.addConfig(wsInfo, hostInfo.getHostName(), hostInfo.getServername(), true);
        }
        dispose();
        frame.pack();
        frame.setBusy(false);
        if (caughtException != null) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
        }
        else {
          if (state.isDisabled()) {
            CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
          }
          
        }
      }
      catch (NumberFormatException e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        frame.setBusy(false);
        heartBeatFld.requestFocusInWindow();
        CIGuiUtil.showWarningMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.HeartBeatInterval.InvalidInput"));
      }
      catch (AbortOnCancelException e) {
        // Installation cancelled by the user
        return;
      }
      catch (Exception e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        frame.setBusy(false);
        CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
      }
    }

    /**
     * Installs a connector for each Apache virtual host in the combo, skipping the two tag
     * entries, and asks about restart only once, using the first host's server state.
     */
    private void installAllApacheConnectorsIndividually() throws Exception {
      WebServerState state = null;
      boolean bRestart = false;
      boolean error = false;
      for (int i = 0; i < apacheWebSiteCombo.getItemCount(); i++) {
        String vhost = (String) apacheWebSiteCombo.getItemAt(i);
        if (vhost.equalsIgnoreCase(RB.getString(CIUtil.class, "CI.ApacheAllIndividuallyGuiTag"))) {
          continue;
        }
        if (vhost.equalsIgnoreCase(RB.getString(CIUtil.class, "CI.ApacheAllSitesGuiTag"))) {
          continue;
        }
        wsInfo.setWebServerDirectory(webServerDirFld.getText());
        wsInfo.setApacheVirtualHost(vhost);
        // Cleared before each installer is created, so a value from the previous host does not
        // carry over.
        wsInfo.setAppServerWebServerDir(null);
        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
        if (wsInfo.isColdFusion() && wsInfo.getWebServer().equals("IIS")) {
          wsInfo.setFilterPrefix(true);
          wsInfo.setUseIISFilter(true);
        }
        if (state == null) {
          state = installer.getStateWS();
          String msg = "";
          if (state.isStopped()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
          }
          else if (state.isUnknown()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
          }
          else if (!state.isDisabled()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
          }
          if (state.isDisabled()) {
            bRestart = false;
          }
          else {
            int chosenOption = CIGuiUtil.showConfirmationMessageWithCancel(AddConfigDialog.this, msg);
            if (chosenOption == JOptionPane.YES_OPTION) {
              bRestart = true;
            }
            else {
              if (chosenOption == JOptionPane.NO_OPTION) {
                bRestart = false;
              }
              else {
                if (chosenOption == JOptionPane.CANCEL_OPTION) {
                  throw new AbortOnCancelException();
                }
              }
            }
          }
        }
        frame.setBusy(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Exception caughtException = null;
        if (isAdd) {
          try {
            installer.installConnector(false);
            // Each host installs without restart; a restart is requested only when the loop index
            // is the combo's last index and the user chose Yes.
            if (i == (apacheWebSiteCombo.getItemCount() - 1) && bRestart) {
              installer.restartWS();
            }
          }
          catch (WebServerException e) {
            caughtException = e;
          }
          // Each host is registered with its own WebServerInfo holding the server code, directory
          // and virtual host.
          WebServerInfo tmpWsInfo = new WebServerInfo(wsInfo.getWebServer(), wsInfo.getWebServerDir());
          tmpWsInfo.setApacheVirtualHost(vhost);
          frame.addConfig(tmpWsInfo, hostInfo.getHostName(), hostInfo.getServername(), false);
        }
        frame.pack();
        frame.setBusy(false);
        if (caughtException != null) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
          error = true;
          // The first WebServerException stops the loop after its warning, so later hosts are not
          // installed.
          break;
        }
      }
      // A one-second pause on this background thread comes before the final pack and dispose.
      Thread.sleep(1000);
      frame.pack();
      dispose();
      // The disabled-server notice appears only when no error stopped the loop.
      if (!error & state.isDisabled()) CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
    }

    /**
     * Same loop as the Apache version, but over IIS site names: each name becomes the web server
     * directory, tags are matched exactly, and the frame entry carries no virtual host.
     */
    private void installAllIISConnectorsIndividually() throws Exception {
      WebServerState state = null;
      boolean bRestart = false;
      boolean error = false;
      for (int i = 0; i < webSiteCombo.getItemCount(); i++) {
        String site = (String) webSiteCombo.getItemAt(i);
        if (site.equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"))) {
          continue;
        }
        if (site.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
          continue;
        }
        wsInfo.setWebServerDirectory(site);
        wsInfo.setAppServerWebServerDir(null);
        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
        if (wsInfo.isColdFusion() && wsInfo.getWebServer().equals("IIS")) {
          wsInfo.setFilterPrefix(true);
          wsInfo.setUseIISFilter(true);
        }
        if (state == null) {
          state = installer.getStateWS();
          String msg = "";
          if (state.isStopped()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
          }
          else if (state.isUnknown()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
          }
          else if (!state.isDisabled()) {
            msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
          }
          if (state.isDisabled()) {
            bRestart = false;
          }
          else {
            int chosenOption = CIGuiUtil.showConfirmationMessageWithCancel(AddConfigDialog.this, msg);
            if (chosenOption == JOptionPane.YES_OPTION) {
              bRestart = true;
            }
            else {
              if (chosenOption == JOptionPane.NO_OPTION) {
                bRestart = false;
              }
              else {
                if (chosenOption == JOptionPane.CANCEL_OPTION) {
                  throw new AbortOnCancelException();
                }
              }
            }
          }
        }
        frame.setBusy(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Exception caughtException = null;
        if (isAdd) {
          try {
            installer.installConnector(false);
            // Restart happens once, after the site at the combo's last index installs, when Yes
            // was chosen.
            if (i == (webSiteCombo.getItemCount() - 1) && bRestart) {
              installer.restartWS();
            }
          }
          catch (WebServerException e) {
            caughtException = e;
          }
          WebServerInfo tmpWsInfo = new WebServerInfo(wsInfo.getWebServer(), wsInfo.getWebServerDir());
          frame.addConfig(tmpWsInfo, hostInfo.getHostName(), hostInfo.getServername(), false);
        }
        frame.pack();
        frame.setBusy(false);
        if (caughtException != null) {
          CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
          error = true;
          break;
        }
      }
      Thread.sleep(1000);
      frame.pack();
      dispose();
      if (!error & state.isDisabled()) CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
    }

  }
}
