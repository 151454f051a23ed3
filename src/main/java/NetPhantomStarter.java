import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.auth.AuthCB;
import se.zenmelia.phantom.auth.JavaVersion;

/**
 * Starts a client application after updating its files from a remote file server.
 */
public class NetPhantomStarter extends Panel implements ActionListener, WindowListener, KeyListener, MouseListener, Runnable, AuthCB
{
    // Return values:
    private static final boolean SUCCESS = true;
    private static final boolean ERROR = false;

    private static final String APPLICATIONPROPERTIESFILE = "applications.pkg";
    private static final String LOCALPROPERTIESFILE = "client.pkg";

    // Java executable names and WWW response codes:
    private static final String javaPgms[] = {"jre.exe", "jrew.exe", "java.exe", "javaw.exe", "jre", "java"};
    private static final Object wwwRC[] = {
      301, "Moved Permanently",
      303, "See Other",
      304, "Not Modified",
      305, "Use Proxy",
      307, "Temporary Redirect",
      401, "Unauthorized",
      402, "Payment Required",
      403, "Forbidden",
      404, "Not Found",
      406, "Not Acceptable",
      407, "Proxy Authentication Required",
      410, "Gone",
      500, "Internal Server Error",
      503, "Service Unavailable"
    };

    /**
     * wwwRC alternates code and text, hence the step of 2. An unlisted code gives null, and the
     * caller then shows the number.
     */
    private static String getWWWRC(int code)
    {
      for (int i = 0; i < wwwRC.length; i += 2)
        if ((Integer)wwwRC[i] == code)
          return (String)wwwRC[i+1];
      return null;
    }

    // These definitions must be converted depending on the protocol to be supported:
    protected static String httpString;
    protected static String sslClass;
    protected static String sslText;
    protected static String prgmName;

    /**
     *  Main program.
     */
    public static void main(String argv[])
    {
      displayVersion("");
      httpString = "http://";
      sslClass = "";
      sslText = "";
      NetPhantomStarter st = new NetPhantomStarter();
      st.runProgram(argv);
    }

    protected static void displayVersion(String suffix)
    {
      // The window title uses the ® sign and the console the plain "(R)", and the dashed line
      // matches the console text length.
      prgmName = "NetPhantom\u00AE Starter" + suffix +
                 ", Version 6.90";
      String ver = "NetPhantom(R) Starter" + suffix +
                   ", Version 6.90";
      int len = ver.length();
      char minus[] = new char[len];
      for(int i = 0 ;  i < len ;  i++)
        minus[i] = '-';
      System.out.println("\n" +
        ver + '\n' + new String(minus) +
        "\n\n(C) Copyright Example Software Company, 2019.\nAll rights reserved.\n");
    }

    /**
     * Finalization and collection are repeated until free memory stops growing between rounds.
     */
    private static void fullGC()
    {
      Runtime r = Runtime.getRuntime();
      long prevFree = r.freeMemory();
      for (;;)
      {
        r.runFinalization();
        r.gc();
        long free = r.freeMemory();
        if (free <= prevFree)
          break;
        prevFree = free;
      }
    }

    // Owner component on which to center windows.
    private Frame frame;
    private Image defaultIcon;
    private Panel buttonPanel;
    private Panel barPanel;
    // Default standard background color.
    protected static final Color standardBackgroundColor = SystemColor.control;
    private Button cancelBut;
    private boolean doCancel;
    private String okAction = "";
    private boolean doDisplayAppList = true;    // Default is "display program list"

    // ------------- PROPERTIES AND RELATED VARIABLES ---------------
    private final List msgList = new List(8); // List of program's log messages
    private boolean isLocalPackageModified;   // Has local package file been modified
    private Properties packageDefinition;     // Properties object created from package file
    private Properties localPackageDefinition;// Local package file definition
    private Hashtable<String, long[]> serverFileObjects = new Hashtable<>();
                                              // Server file properties; key
                                              // name, value array containing data
    private Hashtable<String, long[]> clientFileObjects = new Hashtable<>();
                                              // Local file properties; key
                                              // name, value array containing data
    private Vector<String> urls = new Vector<>();
    private String userUrl;                    // Starting / previous search point
    private String userUrlNoTouch;            // Raw value, server address not processed
    protected URL baseUrl;                        // URL of package file.
    private String promptedServerName;        // Non-null not 1st try (either user prompted,
                                              // package file found, or explicit addr)
    private String serverName;                // From user prompt or package properties
    private String protocol;                  // Protocol to be used
    private int serverPort;                   // Server port nbr
    private boolean servEntered;              // Server address entered
    private boolean appSelected;              // Application selection made
    private Vector<String> filesToUpdate = new Vector<>();    // Vector full of strings
    private Vector<String> filesToDelete = new Vector<>();    // Vector full of strings
    private long totalSize;                   // Total size of downloaded files
    private boolean starterClassUpdated;      // Starter class(es) are among the updated files
    private String startClass;               // Starting class
    private String classPath;                 // Class path to be used
    private String startArgs[];               // Client arguments
    private InputStream processOut;           // Started process output stream
    private InputStream processErr;           // Started process error stream
    private int progress = -1;                // Progress bar progress
    private int textWidth = -1;               // Width of the percentage text
    private boolean isWrongStarterClassSize;  // To tell if downloaded starter class
                                              // has a different size than documented
                                              // on server.

    protected Auth auth;              // Authentication object
    private String proxyHost;                // Proxy host from the file server address (may be null)
    private String proxyPort;                // Proxy port from the file server address (may be null)

    private String clientJVMParams;           // Client JVM params
    private String javaVersion;               // Java version(s) of the selected application

    /**
     * Running the program
     */

    protected void runProgram(String argv[])
    {
      auth = new Auth(this);
      // Redirects are not followed, so a 3xx reply reaches openStream and is reported with its
      // text from wwwRC.
      HttpURLConnection.setFollowRedirects(false);
      URLConnection.setDefaultAllowUserInteraction(true);
      userUrl = httpString;
      createWindow();
      int status = 0;

      // Scan parameters:

      for (int i = 0, len = argv.length; i < len; i++)
      {
        String arg = argv[i];
        // Options may start with '-' or '/' and are matched case-insensitively. Arguments without
        // a prefix are skipped here.
        if (arg.startsWith("-") || arg.startsWith("/"))
        {
          String arg1 = arg.substring(1).toUpperCase();
          // Any option starting with X qualifies, and substring(2) drops the prefix and the X. For
          // example, "-Xabc" passes "abc".
          if (arg1.startsWith("X"))
          {
            auth.initParams(arg.substring(2));
            continue;
          }
          else if (arg1.equals("CP"))
          {
            if (++i == len)
            {
              displaySyntax();
              status = 9;
              break;
            }
            classPath = argv[i];
            addMessage("Classpath: " + classPath);
          }
          else if (arg1.equals("C"))
          {
            if (++i == len)
            {
              displaySyntax();
              status = 9;
              break;
            }
            startClass = argv[i];
            addMessage("Start class: " + startClass);
          }
          else if (arg1.equals("J"))
          {
            if (++i == len)
            {
              displaySyntax();
              status = 9;
              break;
            }
            clientJVMParams = argv[i];
            addMessage("JVM parameters: " + clientJVMParams);
          }
          else if (arg1.equals("A"))
          {
            boolean isApp = false;
            if (++i == len)
            {
              displaySyntax();
              status = 9;
              break;
            }
            addMessage("Program arguments:");
            // -A takes every remaining argument as a program argument, so it must come last. The
            // break ends the scan.
            startArgs = new String[len - i];
            int k = 0;
            while (i < len)
            {
              startArgs[k] = argv[i];
              addMessage(" > " + startArgs[k]);
              if (argv[i].toLowerCase().startsWith("app:"))
                isApp = true;
              k++;
              i++;
            }
            // The application list is hidden only for the Phantom client class when some argument
            // starts with "app:", in any letter case.
            if ("se.zenmelia.phantom.client.Phantom".equals(startClass))
            {
              if (isApp)
                doDisplayAppList = false;
            }
            break;
          }
        }
      }

      // Initiate SSL if requested
      if (!initSSL())
        status = 1;
      else
        status = checkPackageFile(argv);
      // The status from initSSL or checkPackageFile is the process exit code: 0 after the client
      // has run, 1 on failure or cancel.
      System.exit(status);
    }

    // Hook for secure protocol initialization; the plain starter needs none.
    protected boolean initSSL()
    {
      return true;
    }

    /**
     * Creates the frame window of the program.
     */

    private void createWindow()
    {
      frame = new Frame(prgmName);
      frame.setLayout(new BorderLayout());
      frame.setBackground(standardBackgroundColor);
      try
      {
        defaultIcon =
          Toolkit.getDefaultToolkit().getImage(
            "NetPhantomStarter.gif");
      }
      catch(Exception exc) {}
      if (defaultIcon != null)
      {
        try
        {
          frame.setIconImage(defaultIcon);
        }
        catch(Throwable exc) {}
      }

      Dimension scrDim =
        Toolkit.getDefaultToolkit().getScreenSize();
      // The 500x400 window is centered on the screen.
      frame.setBounds(
        (scrDim.width - 500) / 2,
        (scrDim.height - 400) / 2,
        500, 400);

      cancelBut = new Button("   Cancel   ");
      cancelBut.addActionListener(this);
      cancelBut.addKeyListener(this);

      buttonPanel = new Panel();
      buttonPanel.setBackground(standardBackgroundColor);
      buttonPanel.add(cancelBut);

      Panel msgPanel = new Panel(new BorderLayout());
      msgPanel.setBackground(standardBackgroundColor);
      msgList.addKeyListener(this);
      msgPanel.add("North", new Label("Starter messages:"));
      msgPanel.add("Center", msgList);
      frame.add("North", msgPanel);
      frame.add("South", buttonPanel);
      frame.addWindowListener(this);
      SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        {
          frame.show();
          frame.toFront();
          refreshFrame();

          // Briefly set always-on-top to bring the frame to the front
          try
          {
            // Setting always-on-top briefly brings the frame to the front without keeping it
            // there.
            frame.setAlwaysOnTop(true);
            Thread.sleep(300);
            frame.setAlwaysOnTop(false);
          }
          catch (Throwable t)
          {
          }
        }
      });
    }

    /**
     * Checks package file state
     */
    private int checkPackageFile(String argv[])
    {
      boolean ok;

      // Load local package file client.pkg - if one exists, else create empty
      if (ok = loadLocalPackageFile())
      {
        // Store local package file that now contains the same data but is
        // more fluently readable to human beings. By doing this here, it can
        // be made sure the later puts will have same order.
        ok = storeLocalPackageFile();
      }

      // Load the package file
      if (ok && ! doCancel)
        ok = loadPackageFile();

      if (ok && ! doCancel)
        ok = getMemory();

      // If local package exists, get local file data
      if (ok && ! doCancel)
        ok = createFileObjects(localPackageDefinition, clientFileObjects, true);

      // Create definition of the server-side objects
      if (ok && ! doCancel)
        ok = createFileObjects(packageDefinition, serverFileObjects, false);

      // Find out difference between local and server files
      if (ok && ! doCancel)
        ok = findOutDifference();

      // Store local package file before downloads take place
      if (ok)
        ok = storeLocalPackageFile();

      if (ok && ! doCancel)
        ok = fetchFiles();

      // Store local package file after downloads are ready
      if (ok)
        ok = storeLocalPackageFile();

      if (ok && ! doCancel)
        ok = deleteFiles();

      // Store local package file after deletes are ready
      if (ok)
        ok = storeLocalPackageFile();

      if (doCancel && ok)
        addMessage("NetPhantom Starter" + sslText + " operation was cancelled by user");

      // Get starting application
      if (ok && ! doCancel && ! starterClassUpdated && (doDisplayAppList || classPath == null))
        ok= getStartApplication();

      if (! ok)
      {
        // Let processes near the message box live until user presses Cancel.
        while (! doCancel)
        {
          try
          {
            Thread.sleep(100);
          }
          catch(InterruptedException exc) {}
        }
        return 1;
      }

      // Force user to press cancel if wrong size of starter class(es)
      // downloaded. Let processes near the message box live until
      // user presses Cancel.
      if (isWrongStarterClassSize)
      {
        // The flag is cleared first, so only a fresh Cancel ends the wait. The wait ends with
        // doCancel set, so neither a restart nor the client start follows, and the method returns
        // 1.
        doCancel = false;
        while (! doCancel)
        {
          try
          {
            Thread.sleep(100);
          }
          catch(InterruptedException exc) {}
        }
      }

      closeFrame();

      if (! doCancel)
      {
        if (starterClassUpdated)
        {
          // Start a new starter process to take over.
          System.out.println("The NetPhantom Starter class(es) were" +
                             " updated, restarting...");
          // The restarted starter receives the original arguments, prefixed by the saved -X
          // authentication parameters when there are any.
          String savedArgs[] = addStarterArguments(argv);
          ok = runProcess(null,
                          "NetPhantomStarter" + sslClass,
                          savedArgs, null);
        }
      }

      if (ok && ! doCancel && ! starterClassUpdated)
      {
        // Start the client
        startClient();
        return 0;
      }
      else
      {
        return 1;
      }
    }

    /**
     * Loads the local package file (client.pkg)
     */
    private boolean loadLocalPackageFile()
    {
      addMessage("Loading local package file " + LOCALPROPERTIESFILE);
      localPackageDefinition = new Properties();
      File f = new File(LOCALPROPERTIESFILE);
      InputStream propStream = null;
      try
      {
        propStream = new FileInputStream(f);
        addMessage("Using local package file " + LOCALPROPERTIESFILE);
        try
        {
          localPackageDefinition.load(propStream);
          propStream.close();
          propStream = null;
        }
        finally
        {
          if (propStream != null)
          {
            try
            {
              propStream.close();
            }
            catch(Exception exc) { }
          }
        }
      }
      catch(Exception exc)
      {
        BufferedOutputStream propOut = null;
        try
        {
          isLocalPackageModified = true;

          // If getProperty fails, create empty file:
          addMessage("Creating local package file " + LOCALPROPERTIESFILE + ".");
          propOut = new BufferedOutputStream(new FileOutputStream(f));
          localPackageDefinition.put("file.count", "0");
          localPackageDefinition.save(propOut,
            "This is the NetPhantom Starter" + sslText + " Package Definition file.");
          propOut.close();
          propOut = null;
        }
        catch(Exception err)
        {
          if (propOut != null)
          {
            try
            {
              propOut.close();
            }
            catch(Exception exc1) { }
          }
          messageBox("Error reading the client package file: " + err);
          return false;
        }
      }
      return true;
    }

    /**
     * Adds memory parameter at start.
     */
    private boolean getMemory()
    {
       // Memory applies only when no JVM parameters were given and the vendor name starts with
       // "sun".
       if (clientJVMParams != null || ! System.getProperty("java.vendor").toLowerCase().startsWith("sun"))
         return true;
       // A local memory value overrides the server's value.
       String s = localPackageDefinition.getProperty("memory");
       if (s == null)
         s = packageDefinition.getProperty("memory");
       if (s != null)
       {
         try
         {
           int x = Integer.parseInt(s);
           if (x < 8)
           {
             addMessage("Memory specification error (" + x + " is too low value," +
                        " minimum is 8)");
             return false;
           }
           // The value is in megabytes. For example, memory=256 gives "-Xmx256m".
           clientJVMParams = "-Xmx" + x + "m";
           addMessage("Using " + x + " MB memory for the client");
         }
         catch(NumberFormatException err)
         {
           addMessage("Memory specification error (" + s + ")");
           return false;
         }
       }
       return true;
    }

    /**
     * Stores the local package definition file if it has been modified.
     */
    private boolean storeLocalPackageFile()
    {
      // Nothing is written until a package file has been located, because baseUrl is still null
      // before that.
      if (isLocalPackageModified && baseUrl != null)
      {
        BufferedOutputStream propOut = null;
        try
        {
          // Create local package file:
          Properties newProps = new Properties();
          String s;
          // The fileServer value comes from the raw user or local value first, then the prompted
          // name, and only then from the package URL.
          if (userUrlNoTouch != null)
          {
            // Use user given url:
            s = userUrlNoTouch;
          }
          else if (promptedServerName != null)
          {
            // Use prompted server name:
            s = promptedServerName;
          }
          else
          {
            // Strip package file name from base url:
            s = baseUrl.toExternalForm();
            int cut = s.lastIndexOf('/');
            if (cut >= 0)
              s = s.substring(0, cut);
          }
          // Write position where we're at present. This is now
          // a valid position for future searches.
          addMessage("Writing new local package definition file"
            + " (file server '" + s + "')");
          newProps.put("fileServer", s);
          userUrl = s;
          // Put new files:
          newProps.put("file.count", Integer.toString(clientFileObjects.size()));
          int cnt = 1;
          Enumeration<String> v = clientFileObjects.keys();
          while (v.hasMoreElements())
          {
            String key = v.nextElement();
            long data[] = clientFileObjects.get(key);
            // Entries are renumbered from 1 in table order, so file.count always matches the
            // highest file.N key.
            String propKey = "file." + cnt++;
            newProps.put(
              propKey,
              data[0] + "," +
              data[1] + "," +
              key);
          }
          // Put others items from read file data except file.count and
          // file.X, set by the code above:
          if (localPackageDefinition != null)
          {
            Enumeration<Object> lpdItems = localPackageDefinition.keys();
            while (lpdItems.hasMoreElements())
            {
              String key = (String)lpdItems.nextElement();
              // Keys written above, and keys starting with "#", are not copied from the old file.
              if (key.equals("fileServer") || key.startsWith("file.") ||
                  key.startsWith("#"))
                continue;
              String val = localPackageDefinition.getProperty(key);
              if (val != null)
                newProps.put(key, val);
            }
          }
          // Now create new resource file:
          propOut = new BufferedOutputStream(new FileOutputStream(LOCALPROPERTIESFILE));
          newProps.save(propOut,
            "This is the NetPhantom Starter" + sslText + " Package Definition file.");
          propOut.close();
          propOut = null;
          isLocalPackageModified = false;
        }
        catch(Exception err)
        {
          if (propOut != null)
          {
            try
            {
              propOut.close();
            }
            catch(Exception exc) { }
          }
          messageBox("Error creating the package file: " + err);
          return false;
        }
      }
      return true;
    }

    /**
     * Deletes files
     */
    private boolean deleteFiles()
    {
      if (filesToDelete.size() == 0)
        return true;
      addMessage("Deleting files.");
      Enumeration<String> e = filesToDelete.elements();
      while (e.hasMoreElements())
      {
        String name = e.nextElement();
        try
        {
          addMessage("Deleting " + name);
          File f = new File(name);
          // Just in case something has gone wrong, meaning
          // the local file doesn't exist. Otherwise just
          // remove the file or break.
          if (f.exists() && ! f.delete())
          {
            messageBox("Unable to remove file " + name);
            return false;
          }
          // The entry is removed even when the file was already gone.
          clientFileObjects.remove(name);
          isLocalPackageModified = true;
        }
        catch(Exception err)
        {
           messageBox("Unable to remove files: " + err);
           return false;
        }
      }
      return true;
    }

    /**
     * Gets the starting application (or ask if several exists & no one given by user)
     */
    private boolean getStartApplication()
    {
      // Try to get program parameters:
      if (startClass == null)
        startClass = packageDefinition.getProperty("programClassName");
      if (classPath == null)
        classPath = packageDefinition.getProperty("classPath");
      buildStartArgs();
      // Both the start class and the class path must be non-empty to skip applications.pkg.
      if (startClass != null && startClass.length() > 0 &&
          classPath != null && classPath.length() > 0)
      {
        // OK, we have got the data we need, return successful.
        return true;
      }
      // If no program parameters to start, then check
      // the `applications.pkg` file:
      InputStream propStream = null;
      try
      {
        URL url = new URL(baseUrl, APPLICATIONPROPERTIESFILE);
        propStream = new BufferedInputStream(openStream(url));
        Properties appProps = new Properties();
        appProps.load(propStream);
        propStream.close();
        propStream = null;
        // Values already given on the command line or in the package file take precedence over
        // applications.pkg.
        if (startClass == null || startClass.length() == 0)
        {
          startClass = appProps.getProperty("programClassName");
          if (startClass == null || startClass.length() == 0)
          {
            messageBox("No start class definition found in "
              + url);
            return false;
          }
        }
        if (classPath == null || classPath.length() == 0)
        {
          classPath = appProps.getProperty("classPath");
        }
        // When the list is suppressed and both values are known, no application is selected.
        if (! doDisplayAppList && startClass != null && startClass.length() > 0 &&
            classPath != null && classPath.length() > 0)
          return true;
        // The general application start class and path have been ok.
        // It's now time to check IDs to find application hash.
        String appelements = appProps.getProperty("apps");
        if (appelements == null)
        {
          messageBox("No applications found in 'apps' in "
            + url);
          return false;
        }
        // Application IDs may be separated by commas or spaces.
        StringTokenizer appTokens = new StringTokenizer(
          appelements, ", ", false);
        int nbrTokens = appTokens.countTokens();
        if (nbrTokens == 0)
        {
          messageBox("No applications specified in 'apps' in "
            + url);
          return false;
        }
        String appTexts[] = new String[nbrTokens];
        String appIds[] = new String[nbrTokens];
        String appStartClasses[] = new String[nbrTokens];
        String appJvmParams[] = new String[nbrTokens];
        String appJavaVersion[] = new String[nbrTokens];
        for (int i = 0; i < nbrTokens; i++)
        {
          String aid = appTokens.nextToken();
          String atext = appProps.getProperty(aid + ".text");
          if (atext == null || atext.length() == 0)
          {
            messageBox("Application ID " + aid + " has no text!");
            return false;
          }
          appIds[i] = aid;
          appTexts[i] = atext;
          appStartClasses[i] = appProps.getProperty(aid + ".startClass");
          appJvmParams[i] = appProps.getProperty(aid + ".jvmParams");
          appJavaVersion[i] = appProps.getProperty(aid + ".javaVersion");
        }
        int selItemIdx = 0;
        if (nbrTokens == 1)
        {
          appSelected = true;
        }
        else
        {
          // If more than one app, tell user to make selection:
          Panel appPanel = new Panel();
          appPanel.setLayout(new BorderLayout());
          appPanel.setBackground(standardBackgroundColor);
          Label l = new Label("Select application to run and press OK.", Label.CENTER);
          l.setBackground(standardBackgroundColor);
          appPanel.add("North", l);
          // The list shows between 4 and 10 rows.
          List menuList = new List(Math.max(4, Math.min(nbrTokens, 10)));
          for (int i = 0; i < nbrTokens; i++)
            menuList.add(appTexts[i]);
          menuList.select(0);
          menuList.addKeyListener(this);
          menuList.addMouseListener(this);
          appPanel.add("Center", menuList);
          frame.add("Center", appPanel);
          Button okBtn = new Button("    OK    ");
          okBtn.setActionCommand("APP_SELECTED");
          okAction = "APP_SELECTED";
          okBtn.addActionListener(this);
          okBtn.addKeyListener(this);
          buttonPanel.add(okBtn, 0);
          refreshFrame();
          // Allow menu to grab keyboard input
          menuList.requestFocus();
          // Let processes near the message box live until user presses
          // "OK" or "Cancel".
          while (! (doCancel || appSelected))
          {
            try
            {
              Thread.sleep(100);
            }
            catch(InterruptedException exc) {}
          }
          // Remove the panel from the "display list":
          frame.remove(appPanel);
          // Remove label:
          appPanel.remove(l);
          l = null;
          menuList.removeKeyListener(this);
          okAction = "";
          buttonPanel.remove(okBtn);
          okBtn.removeActionListener(this);
          okBtn.removeKeyListener(this);
          okBtn = null;
          // The selection is read after the wait. -1 means nothing was selected and is treated as
          // a cancel.
          selItemIdx = menuList.getSelectedIndex();
          // Remove selection panel from panel:
          appPanel.remove(menuList);
        }
        // Returning true lets the caller see doCancel and stop.
        if (doCancel)
           return true;
        if (selItemIdx == -1)
        {
          doCancel = true;
          return true;
        }
        // Take the selected item properties and read program data from file:
        String selectedText = appTexts[selItemIdx];
        javaVersion = appJavaVersion[selItemIdx];
        String newStartClass = appStartClasses[selItemIdx];
        // A per-application start class or JVM setting replaces the general one only when it is
        // non-empty.
        if (newStartClass != null && newStartClass.length() > 0)
          startClass = newStartClass;
        String newClientJVMParams = appJvmParams[selItemIdx];
        if (newClientJVMParams != null && newClientJVMParams.length() > 0)
          clientJVMParams = newClientJVMParams;
        String newAppId = appIds[selItemIdx];
        int nbrProgArgs = 0;
        int progArgsCnt = 1;
        // Arguments must be numbered consecutively from 1, and the first gap ends the list. For
        // example, pgmarg.1, .2 and .4 give two arguments.
        for (;;)
        {
          String progArg = appProps.getProperty(newAppId + ".pgmarg." + progArgsCnt);
          if (progArg == null || progArg.length() == 0)
            break;
          nbrProgArgs++;
          progArgsCnt++;
        }
        String newProgramArgs[] = new String[nbrProgArgs];
        for (int i = 0; i < nbrProgArgs; i++)
          newProgramArgs[i] = appProps.getProperty(newAppId + ".pgmarg." + (i + 1));
        // The application's arguments replace any arguments given with -A.
        startArgs = newProgramArgs;
        if (javaVersion != null && javaVersion.length() > 0)
        {
          String javaVer = System.getProperty("java.version");
          try
          {
            // Both a version mismatch and an unparsable version stop the start.
            if (!new JavaVersion(javaVersion).matches(javaVer))
            {
              String msg = "The selected application \"" + selectedText + "\" requires the current Java version \"" + javaVer + "\" to match any of the required version(s) \"" + javaVersion + "\" to run.";
              addMessage(msg);
              messageBox("Java version", msg);
              return false;
            }
          }
          catch (Exception ex)
          {
            String msg = "Error parsing the Java version " + javaVersion + ": " + ex.getMessage() + "." + "\n\nPress OK to exit.";
            addMessage(msg);
            messageBox("Java version", msg);
            return false;
          }
        }
        return true;
      }
      catch(IOException err)
      {
        addMessage("No applications: Loading " + APPLICATIONPROPERTIESFILE + ": " + err);
        return false;
      }
      finally
      {
        if (propStream != null)
          try
          {
            propStream.close();
          }
          catch (IOException ex) {}
      }
    }

    protected String[] addClientArguments(String args[])
    {
      return saveParameters(args);
    }

    protected String[] addStarterArguments(String args[])
    {
      return saveParameters(args);
    }

    /**
     * Starts the client
     */
    private boolean startClient()
    {
      addMessage("Starting the client...");
      if (startClass == null || startClass.length() == 0)
      {
        messageBox("No starting class specified in the package file.");
        return false;
      }
      addMessage("Start class: " + startClass);
      if (classPath == null || classPath.length() == 0)
      {
        messageBox("No class path specified in the package file.");
        return false;
      }
      addMessage("Class path: " + classPath);

      // Set package file objects to garbage for garbage collection
      packageDefinition = null;
      localPackageDefinition =null;
      serverFileObjects = null;
      clientFileObjects = null;
      baseUrl = null;
      filesToUpdate = null;
      filesToDelete = null;

      startArgs = addClientArguments(startArgs);
      // Replace server and port parameters, if found:
      String serverPlaceHolder = "@**SERVERNAME@";
      String serverPortPlaceHolder = "@**SERVERPORT@";
      String proxyPlaceHolder = "@**PROXY@";
      String protocolPlaceHolder = "@**PROTOCOL@";
      String replacements[] =
      {
        serverPlaceHolder, serverName,
        serverPortPlaceHolder, Integer.toString(serverPort),
        proxyPlaceHolder, (proxyHost == null) ? "" : proxyHost + ':' + proxyPort,
        protocolPlaceHolder, protocol
      };
      // Each placeholder pair is read by advancing irep twice. The placeholder is found in the
      // upper-cased argument, so any case matches, and only its first occurrence is replaced. For
      // example, "host=@**serverName@" becomes "host=" followed by the server host name.
      for (int iarg = 0; iarg < startArgs.length; iarg++)
        for (int irep = 0; irep < replacements.length; )
        {
          String placeHolder = replacements[irep++];
          String replacement = replacements[irep++];
          String arg = startArgs[iarg];
          int firstIdx = arg.toUpperCase().indexOf(placeHolder);
          if (firstIdx != -1)
            startArgs[iarg] = arg.substring(0, firstIdx)
                          + replacement
                          + arg.substring(firstIdx + placeHolder.length());
        }
      fullGC();
      return runProcess(classPath, startClass, startArgs, clientJVMParams);
    }

    private void buildStartArgs()
    {
      String args[] = startArgs;
      // Arguments given with -A are kept. Otherwise pgmarg.N follows the same consecutive
      // numbering rule.
      if (args == null)
      {
        int nbrArgs = 0;
        int cnt = 1;
        for (;;)
        {
          String pgmarg = packageDefinition.getProperty("pgmarg." + cnt);
          if (pgmarg == null || pgmarg.length() == 0)
            break;
          nbrArgs++;
          cnt++;
        }
        args = new String[nbrArgs];
        for (int i = 0; i < nbrArgs; i++)
          args[i] = packageDefinition.getProperty("pgmarg." + (i + 1));
      }
      startArgs = args;
    }

    /**
     * Loads the package file
     */
    private boolean loadPackageFile()
    {
      // packageServerIdx keeps the last tried address across passes of the outer loop. The loop
      // ends only through a return on success or cancel.
      int packageServerIdx = -1;
      for (;;)
      {
        boolean redirected = false;
        InputStream propStream = null;
        if (baseUrl != null)
        {
          // If base URL was set, then try it.
          try
          {
            if (startLoadingRemotePackageFile(0, 0))
            {
              // Save user URL so that later default can be the same:
              saveNewUserURL();
              // Check for redirection if we've got a package file:
              if (checkForRedirection())
                redirected = true;
            }
          }
          catch(Exception err)
          {
            messageBox("Error loading package file: " + err);
          }
        }
        else
        {
          // Get the file server address from "resource" file
          String userUrlStr = localPackageDefinition.getProperty("fileServer");
          // The first raw fileServer value is kept. It becomes the prompt default and the value
          // written back to client.pkg.
          if (userUrlNoTouch == null)
            userUrlNoTouch = userUrlStr;
          if (userUrlStr != null && userUrlStr.length() > 0)
          {
            checkForMultipleServers(userUrlStr);
            // If first try, then remember server name.
            if (promptedServerName == null)
              promptedServerName = userUrlStr;
            int urlCount = urls.size();
            for (int i = packageServerIdx + 1; i < urlCount; i++)
            {
              packageServerIdx = i;
              userUrl = urls.elementAt(i);
              if (userUrl.endsWith("/"))
                userUrl = userUrl.substring(0, userUrl.length() - 1);
              String urlFileStr = userUrl + '/' + LOCALPROPERTIESFILE;
              try
              {
                baseUrl = new URL(urlFileStr);
                if (startLoadingRemotePackageFile(i, urlCount))
                {
                  // Save user URL so that later default can be the same:
                  saveNewUserURL();
                  // Check for redirection if we've got a package file:
                  if (checkForRedirection())
                  {
                    // If package redirection, then retry this same index
                    // with the redirected url.
                    String redirectedUrlStr = localPackageDefinition.getProperty("fileServer");
                    urls.setElementAt(redirectedUrlStr, i);
                    redirected = true;
                    // Decrement index so that it'll be incremented by the for:
                    packageServerIdx = i - 1;
                    break;
                  }
                  return true;
                }
              }
              catch(Exception err1)
              {
                // If an error occurs, then check if one more
                // try remains.
                if (i < urlCount - 1)
                {
                  addMessage("Error loading package file from " + urlFileStr
                             + ", trying next server.");
                }
                else
                {
                  messageBox("Error loading package file: " + err1);
                }
              }
            }
          }
        }
        if (! redirected)
        {
          // Package file not found OR cancel.
          // Have user to enter address:
          askUserForFileServerAddress();
          if (doCancel)
            return true;  // Cancelled
        }
        // User has entered new address, retry
        continue;
      }
    }

    private String checkForProxyServer(String uri)
    {
      if (! uri.toLowerCase().startsWith("proxy:"))
        return uri;
      int sepIdx = uri.indexOf(' ');
      if (sepIdx < 0)
        return uri;
      String proxy = uri.substring(6, sepIdx);
      int colonPort = proxy.indexOf(':');
      // Without a colon, or with the colon first or last in the proxy part, the input is returned
      // unchanged.
      if (! (colonPort > 0 && colonPort != proxy.length() - 1))
        return uri;
      proxyHost = proxy.substring(0, colonPort);
      proxyPort = proxy.substring(colonPort + 1);
      // These are JVM-wide system properties, so every later http and https connection uses the
      // proxy.
      Properties p = System.getProperties();
      p.put("http.proxyHost", proxyHost);
      p.put("http.proxyPort", proxyPort);
      p.put("https.proxyHost", proxyHost);
      p.put("https.proxyPort", proxyPort);
      uri = uri.substring(sepIdx + 1).trim();
      return uri;
    }

    private void checkForMultipleServers(String addr)
    {
      // Strip possible leading proxy address:
      addr = checkForProxyServer(addr);
      StringTokenizer st = new StringTokenizer(addr, ",");
      // If many, then put to vec, but check
      // also for protocol, if not on all, then
      // copy protocol to those which do not have the protocol.
      String lastProto = null;
      while(st.hasMoreTokens())
      {
        String a = st.nextToken();
        int cutIdx = a.indexOf("://");
        if (lastProto == null)
        {
          if (cutIdx > -1)
            lastProto = a.substring(0, cutIdx + 3);
        }
        if (lastProto != null && cutIdx == -1)
          a = lastProto + a;
        urls.addElement(a);
      }
    }

    /**
     * Loads the remote (== on server) package file. Returns true if file found,
     * false if not.
     */
    private boolean startLoadingRemotePackageFile(int i, int len)
    {
      addMessage("Loading remote package file " + baseUrl);
      InputStream propStream = null;
      try
      {
        propStream = new BufferedInputStream(openStream(baseUrl));
        packageDefinition = new Properties();
        packageDefinition.load(propStream);
        propStream.close();
        propStream = null;
        // Save server data (url and server objects)
        saveServerInfo(baseUrl);
      }
      catch(Exception err)
      {
        if (propStream != null)
        {
          try
          {
            propStream.close();
          }
          catch(Exception exc) { }
        }
        // If one more try remains, then tell.
        if (i < len - 1)
          addMessage("Error loading package file from " + baseUrl
                     + ", trying next server.");
        else
          messageBox("Error loading package file: " + err);
        return false;
      }
      return true;
    }

    private void saveNewUserURL()
    {
      String userUrlStr = baseUrl.toExternalForm();
      int cut = userUrlStr.lastIndexOf('/');
      if (cut > 0 && userUrlStr.charAt(cut - 1) != '/')
        userUrl = userUrlStr.substring(0, cut);
    }

    /**
     * Checks for file redirection, loads actual package file if such specified.
     * Returns true if redirected, false if not.
     */
    private boolean checkForRedirection()
    {
      // The property name carries the protocol suffix, so each starter variant reads its own
      // redirection entry.
      String redirectResource = "redirection" + sslClass;
      String redirectedUrl = packageDefinition.getProperty(redirectResource);
      if (redirectedUrl != null)
      {
        try
        {
          // A relative redirection is resolved against the current package URL.
          baseUrl = new URL(baseUrl, redirectedUrl);
          localPackageDefinition.put("fileServer", baseUrl.toExternalForm());
          addMessage("Redirection of package file to " + baseUrl);
          isLocalPackageModified = true;
          // Clearing baseUrl makes the next pass load from the redirected fileServer value.
          baseUrl = null;
          return true;
        }
        catch(Exception err)
        {
          // An unusable redirection address counts as no redirection.
          return false;
        }
      }
      return false;
    }

    // Open file stream. Here is where authentication performed. Must return
    // InputStream if the authentication succeeds, or throw IOException otherwise.
    private InputStream openStream(URL url) throws IOException
    {
      URLConnection cnct = url.openConnection();
      // Through a proxy to an https URL the credentials are for the CONNECT request. When a proxy
      // is set, the header is always Proxy-Authorization.
      String authInfo = auth.getAuthString((proxyHost != null && url.getProtocol().equalsIgnoreCase("https")) ? "CONNECT" : "GET", url, proxyHost);
      if (authInfo != null)
      {
        if (proxyHost == null)
          cnct.setRequestProperty("Authorization", authInfo);
        else
          cnct.setRequestProperty("Proxy-Authorization", authInfo);
      }
      try
      {
        cnct.connect();
      }
      catch(NullPointerException exc)
      {
        // Report a failed connect as a missing host.
        throw new FileNotFoundException(
          "Host connection failed: " + url);
      }

      // Check the connection's response:
      for (;;)
      {
        // Header field 0 is the status line, such as "HTTP/1.1 200 OK", and its second token is
        // the code. A null or unparsable status line skips the checks, and the stream is opened as
        // it is.
        String line = cnct.getHeaderField(0);
        if (line == null)
          break;
        StringTokenizer st = new StringTokenizer(line, " ", false);
        int responseCode = -1;
        try
        {
          st.nextToken(); // HTTP/1.0 or HTTP/1.1
          String rcs = st.nextToken();
          responseCode = Integer.parseInt(rcs);
        }
        catch(Exception err)
        {
          break;
        }
        switch(responseCode)
        {
        case 200:
          break;
        case 401: // Authentication needed (server)
          // A 401 over plain http is not retried; the loop ends and getInputStream is called on
          // the same connection.
          if (url.getProtocol().equalsIgnoreCase("http")) // not secure, no auth
            break;
          authInfo = auth.getAuthString("GET", cnct, null);
          if (authInfo == null)
            throw new IOException("Authentication failed");
          disconnectURLConnection(cnct);
          cnct = url.openConnection();
          cnct.setRequestProperty("Authorization", authInfo);
          // The new connection is checked again from the top. Retries go on until the reply is no
          // longer 401 or 407, or until auth returns null.
          continue;
        case 407: // Authentication needed (proxy server)
          // A 407 over https is not handled here; the stream is opened as it is.
          if (url.getProtocol().equalsIgnoreCase("https"))
            break;
          authInfo = auth.getAuthString("GET", cnct, proxyHost);
          if (authInfo == null)
            throw new IOException("Proxy Authentication failed");
          disconnectURLConnection(cnct);
          cnct = url.openConnection();
          cnct.setRequestProperty("Proxy-Authorization", authInfo);
          continue;
        default:
          disconnectURLConnection(cnct);
          String s = getWWWRC(responseCode);
          if (s == null)
            s = "Response code: " + responseCode;
          throw new IOException(
            "Server returned HTTP response: " +
            s + ", for URL: " + url.toExternalForm());
        }
        break;
      }
      return cnct.getInputStream();
    }

    private void disconnectURLConnection(URLConnection cnct)
    {
      // Ignore connections that are not HTTP connections:
      try
      {
        ((HttpURLConnection)cnct).disconnect();
      }
      catch(Throwable exc) {}
    }

    private String[] saveParameters(String save[])
    {
      String params = auth.getParams();
      if (params != null)
      {
        int len = save.length;
        String saveParams[] = new String[len + 1];
        // The saved parameters go first as one "-X" argument, which the started program's parsing
        // hands to initParams. For example, "abc" gives "-Xabc".
        saveParams[0] = "-X" + params;
        System.arraycopy(save, 0, saveParams, 1, len);
        save = saveParams;
      }
      return save;
    }

    /**
     * Asks user for a new server address
     */
    private void askUserForFileServerAddress()
    {
      baseUrl = null;
      Panel promptPanel = new Panel(new BorderLayout());
      promptPanel.setBackground(standardBackgroundColor);
      Label l = new Label(
        "Enter the URL where NetPhantom Starter" + sslText +
        " can be found.", Label.CENTER);
      l.setBackground(standardBackgroundColor);
      promptPanel.add("North", l);
      String urlStr = userUrlNoTouch;
      if (urlStr == null)
        urlStr = userUrl;
      TextField addr = new TextField(urlStr, 60);
      addr.addKeyListener(this);
      promptPanel.add("Center", addr);
      promptPanel.add("South", new Label(""));
      frame.add("Center", promptPanel);
      Button okBtn = new Button("    OK    ");
      okAction = "SERVER_ENTERED";
      okBtn.setActionCommand(okAction);
      okBtn.addActionListener(this);
      okBtn.addKeyListener(this);
      buttonPanel.add(okBtn, 0);
      refreshFrame();
      addr.requestFocus();
      addr.setCaretPosition(0);
      if (urlStr != null)
        addr.setCaretPosition(urlStr.length());
      // The flag is reset before waiting, so an earlier OK press does not count.
      servEntered = false;
      // Let processes near the address typein live
      // until user presses "OK"
      while (! (doCancel || servEntered))
      {
        try
        {
          Thread.sleep(100);
        }
        catch(InterruptedException exc) {}
      }
      // Store data:
      String addrStr = addr.getText();
      userUrlNoTouch = addrStr; // = User-typed raw address
      // Remove the panel from the "display list":
      okAction = "";
      buttonPanel.remove(okBtn);
      okBtn.removeActionListener(this);
      okBtn = null;
      frame.remove(promptPanel);
      refreshFrame();
      // Remove old fileserver from "resource" (localPkgDef):
      localPackageDefinition.remove("fileserver");
      localPackageDefinition.put("fileServer", addrStr);
      // Marking the package modified makes the typed address persist at the next store.
      isLocalPackageModified = true;
    }

    /**
     * Saves server names and port
     */
    private void saveServerInfo(URL addr)
    {
      // Without an explicit port, http gets 80 and https gets 443.
      serverPort = addr.getPort();
      protocol = addr.getProtocol();
      // If port not found, then get default port:
      if (serverPort == -1)
      {
        if (addr.toString().toLowerCase().startsWith("http:"))
          serverPort = 80;
        else if (addr.toString().toLowerCase().startsWith("https:"))
          serverPort = 443;
      }
      serverName = addr.getHost();
      // The name is cleared once a package file has loaded, so stores no longer use the prompted
      // value.
      promptedServerName = null;
    }

    /**
     * Creates file objects.
     */
    private boolean createFileObjects(Properties pkgDef,
                                      Hashtable<String, long[]> fileObjects,
                                      boolean isLocalPackage)
    {
      // The "" default makes parseInt fail, so a missing file.count becomes -1.
      String fileCountStr = pkgDef.getProperty("file.count", "");
      int fileCount = -1;
      try
      {
        fileCount = Integer.parseInt(fileCountStr);
      }
      catch(Exception err)
      {
        fileCount = -1;
      }
      // The server package needs a valid, non-negative file.count. A local package without one
      // counts as empty.
      if (fileCount < 0)
      {
        // Local package may actually contain no starting "file.count":
        if (isLocalPackage)
          return true;
        messageBox("Invalid entry \"file.count\" in the package file");
        return false;
      }

      for (int i = 0; i < fileCount; i++)
      {
        String fileName = "file." + (i + 1);
        if (! addFileObject(fileName, pkgDef, fileObjects, isLocalPackage))
          return false;
      }
      return true;
    }

    /**
     * Adds a file object to the hashtable
     */
    private boolean addFileObject(String keyName,
                                  Properties pkgDef,
                                  Hashtable<String, long[]> fileObjects,
                                  boolean isLocalPackage)
    {
      String modTimesStr = pkgDef.getProperty(keyName);
      if (modTimesStr == null)
      {
        // Unusable local entries are skipped rather than failing. Setting the flag makes the next
        // store rewrite client.pkg without them.
        if (isLocalPackage)
        {
          isLocalPackageModified = true;
          return true;
        }
        messageBox("Item '" + keyName
                   + "' not found in the package definition.");
        return false;
      }
      // An entry must have exactly three comma-separated tokens, so a file name that contains a
      // comma is rejected.
      StringTokenizer st = new StringTokenizer(modTimesStr, ",", false);
      if (st.countTokens() != 3)
      {
        if (isLocalPackage)
        {
          isLocalPackageModified = true;
          return true;
        }
        messageBox("Item '" + keyName
                   + "' has invalid format in the package definition (3 tokens required).");
        return false;
      }
      long data[] = null;
      long size = 0L;
      long modtime = 0L;
      String name = null;
      try
      {
        size = Long.parseLong(st.nextToken().trim());
        modtime = Long.parseLong(st.nextToken().trim());
        name = st.nextToken().trim();
        if (isLocalPackage)
        {
          // Local size maybe different, if package file was manually
          // edited. Use size of downloaded file, in order to solve such
          // case.
          File f = new File(name);
          // File.length gives 0 for a missing file, so this test always passes. A local entry
          // whose file is gone therefore gets size 0, and it is downloaded again unless the server
          // size is also 0.
          long lsize = f.length();
          if (lsize >= 0)
            size = lsize;
        }
      }
      catch(Exception err)
      {
        if (isLocalPackage)
        {
          isLocalPackageModified = true;
          return true;
        }
        messageBox("Item '" + keyName
                   + "' has invalid format in the package definition (invalid size or modification time).");
        return false;
      }
      // A bad name in the server package is an error. A bad name in the local package is dropped,
      // and the file is marked modified so the next store writes it without that entry.
      if (! isInsideBaseFolder(name))
      {
        if (isLocalPackage)
        {
          isLocalPackageModified = true;
          return true;
        }
        messageBox("Item '" + keyName
                   + "' has an invalid file name in the package definition (" + name + ").");
        return false;
      }
      // Preloaded file data tokens are:
      // file.#N = size,modtime,filename
      data = new long[2];
      data[0] = size;
      data[1] = modtime;
      fileObjects.put(name, data);
      return true;
    }

    /**
     * Tells if the file name refers to a location below the current directory.
     */
    private static boolean isInsideBaseFolder(String name)
    {
      try
      {
        File base = new File(".").getCanonicalFile();
        File f = new File(name).getCanonicalFile();
        // Both paths are canonical, so ".." segments and symbolic links are resolved before the
        // test. "../x.jar", any absolute path outside the current directory, and "." itself all
        // give false.
        return ! f.equals(base) && f.toPath().startsWith(base.toPath());
      }
      catch(Exception exc)
      {
        return false;
      }
    }

    /**
     * Finds out the differences between server- and local files.
     * Later we can store the local package file, before the
     * file fetches.
     */
    private boolean findOutDifference()
    {
      // Add all changed files
      Enumeration<String> files = serverFileObjects.keys();
      while (files.hasMoreElements())
      {
        String fileName = files.nextElement();
        long serverVals[] = serverFileObjects.get(fileName);
        long localVals[] = clientFileObjects.get(fileName);
        // Download if the file is new or its size or modification time differ.
        if (localVals == null ||
            localVals[0] != serverVals[0] ||
            localVals[1] != serverVals[1]    )
        {
          filesToUpdate.addElement(fileName);
          // totalSize sums the server sizes of all files to fetch and is the denominator of the
          // progress percentage.
          totalSize += serverVals[0];
          if (isStarterClass(fileName))
            starterClassUpdated = true;
        }
      }

      // Locate all deprecated files; starter classes are never deleted.
      Enumeration<String> localFiles = clientFileObjects.keys();
      while (localFiles.hasMoreElements())
      {
        String fileName = localFiles.nextElement();
        if (serverFileObjects.get(fileName) == null)
        {
          // A starter class is never queued for deletion. A recorded file that no longer exists is
          // not queued either, so its entry stays in the client table.
          if (! isStarterClass(fileName))
            if (new File(fileName).exists())
              filesToDelete.addElement(fileName);
        }
      }
      return true;
    }

    /**
     * Fetches files one by one. Saves local data object state
     * during every file fetch.
     */
    private boolean fetchFiles()
    {
      long bytesWritten = 0;
      int curFileCnt = 1;
      int nbrFiles2Up = filesToUpdate.size();
      createBarPanel();
      refreshFrame();
      if (nbrFiles2Up > 0)
      {
        addMessage("Downloading files...");
        Enumeration<String> elements = filesToUpdate.elements();
        while (! doCancel && elements.hasMoreElements())
        {
          String fileName = elements.nextElement();
          long serverValues[] = serverFileObjects.get(fileName);
          addMessage("File " + curFileCnt + " of " + nbrFiles2Up
            + ": " + fileName + " (size "
            + serverValues[0] + ")");
          try
          {
            // Create new base url: strip the package filename from
            // base URL:
            String urlStr = baseUrl.toExternalForm();
            urlStr = urlStr.substring(0, urlStr.lastIndexOf('/'))
                     + '/' + fileName;
            URL downloadUrl = new URL(urlStr);
            bytesWritten = fetchFile(
              curFileCnt++, nbrFiles2Up,
              downloadUrl, fileName,
              bytesWritten, serverValues[0]);
            // Record the server's size and modification time, unless the
            // download was cancelled and the file not replaced:
            if (! doCancel)
            {
              // Recording the server's size and time makes the next comparison equal, so the file
              // is not fetched again.
              clientFileObjects.put(fileName, serverValues);
              isLocalPackageModified = true;
            }
          }
          catch(Exception err)
          {
            // Stop
            messageBox("Error downloading file " + fileName + ": " + err);
            return false;
          }
        }
      }
      if (! doCancel)
        setProgress(100);
      removeBarPanel();
      return true;
    }

    /**
     * Downloads one file
     */
    private long fetchFile(int curFileCnt,
                           int nbrFiles2Up,
                           URL srcUrl,
                           String fileName,
                           long bytesWritten,
                           long fileSize)
      throws Exception
    {
      File tempFile = null;
      BufferedOutputStream fileOut = null;
      InputStream urlStream = null;
      // bytesWritten arrives as the running total over all earlier files, so bytesWritten2 keeps
      // counting across files and the bar shows overall progress. For example, with totalSize
      // 10240 and 2560 bytes written so far, the bar shows 25.
      int bytesRead, bytesWritten2 = (int)bytesWritten, newp;
      try
      {
        addMessage("Downloading: " + fileName + " (" + curFileCnt + " of " +
                   nbrFiles2Up + ")");
        urlStream = new BufferedInputStream(openStream(srcUrl));
        // The temporary file sits in the target's own directory, so the rename never crosses
        // directories. Because the name is fixed, only one download can be in progress at a time.
        String tempName = "download.$$$";
        // Separators are made '/' only to find the cut point. For example, "lib\a.jar" gives
        // directory "lib" and temporary file "lib/download.$$$".
        int cut = fileName.replace(File.separatorChar, '/').lastIndexOf('/');
        if (cut != -1)
        {
          String dirName = fileName.substring(0, cut);
          tempName = dirName + "/" + tempName;
          File dirFile = new File(dirName.replace('/', File.separatorChar));
          if (! dirFile.exists() || ! dirFile.isDirectory())
          {
            if (! dirFile.mkdirs())
              throw new IOException("Directory " + dirName + " for file " +
                                    fileName + " couldn't be created");
          }
        }
        fileOut = new BufferedOutputStream(new FileOutputStream(tempName));
        while ((bytesRead = urlStream.read()) != -1 && ! doCancel)
        {
          fileOut.write(bytesRead);
          bytesWritten2++;
          // Progress is recalculated only when the running count is a multiple of 256. For
          // example, counts 256, 512 and 768 update the bar, and counts 257 to 511 do not.
          if ((bytesWritten2 & 255) == 0)
          {
            // Progress bar every 256 bytes to avoid performance
            // problems:
            newp = (int)(100L * bytesWritten2 / totalSize);
            if (progress != newp)
              setProgress(newp);
          }
        }
        // Close before rename:
        urlStream.close();
        urlStream = null;
        fileOut.close();
        fileOut = null;
        tempFile = new File(tempName);
        File realFile = new File(fileName);
        if (doCancel)
          addMessage("File " + curFileCnt + " of " + nbrFiles2Up + ": " + fileName +
                     " -- download cancelled");
        else
        {
          // The old file is removed only after a complete, uncancelled download. A cancelled
          // download leaves the existing local file untouched.
          if (! (! realFile.exists() || realFile.delete()))
            throw new IOException("Couldn't delete the local file " + fileName);
          if (! tempFile.renameTo(realFile))
            throw new IOException("Couldn't rename temporary file to " + fileName);
          // The size of this file alone is the new running total minus the total passed in. For
          // example, 1500 - 1000 = 500 bytes.
          long realFileSize = bytesWritten2 - bytesWritten;
          if (realFileSize != fileSize)
          {
            // Give warning:
            addMessage("Warning: " + fileName + ": downloaded " + realFileSize + " bytes, but "
                       + fileSize + " was expected!");
            if (isStarterClass(fileName))
              isWrongStarterClassSize = true;
          }
        }
      }
      finally
      {
        try
        {
          if (urlStream != null)
            urlStream.close();
        }
        catch(Exception exc) {}
        try
        {
          if (fileOut != null)
            fileOut.close();
        }
        catch(Exception exc) {}
        // tempFile is set only after both streams are closed. After a successful rename nothing is
        // left at the temporary path; after a cancel this removes the partial download.
        if (tempFile != null)
          tempFile.delete();
      }
      return bytesWritten2;
    }

    /**
     * Sets or changes the progress bar count (0..100)
     */
    private void setProgress(int newProgress)
    {
      // Only values above 100 are clamped. The initial -1 makes the first setProgress(0) paint.
      if (newProgress > 100)
        newProgress = 100;
      if (progress != newProgress)
      {
        progress = newProgress;
        Panel bar = barPanel;
        if (bar != null)
        {
          Graphics g = bar.getGraphics();
          // With no Graphics yet, because the panel is not shown, painting is left to repaint.
          if (g == null)
            bar.repaint();
          else
            paintNoErase(g);
        }
      }
    }

    /**
     * Creates the progress bar panel, which is currently this panel.
     */
    private void createBarPanel()
    {
      // This object is itself the bar panel, so paint draws it.
      barPanel = this;
      barPanel.setBackground(standardBackgroundColor);
      frame.add(barPanel, "Center");
      setProgress(0);
    }

    /**
     * Removes the progress bar panel.
     */
    private void removeBarPanel()
    {
      Panel bar = barPanel;
      if (bar != null)
      {
        frame.remove(bar);
        barPanel = null;
      }
    }

    // Erases the background and paints the progress bar. setProgress paints
    // directly with paintNoErase when a Graphics is available.
    public void paint(Graphics g)
    {
      Panel bar = barPanel;
      if (g == null || bar == null)
        return;
      Dimension barSize = getSize();
      g.setColor(getBackground());
      g.fillRect(0, 0, barSize.width, barSize.height);
      paintNoErase(g);
    }

    /**
     * Paints the progress bar without erasing the background first. May be
     * used with caution in order to handle repaints smoothly.
     */
    private void paintNoErase(Graphics g)
    {
      Panel bar = barPanel;
      if (bar != null)
      {
        // The width is measured once, with a W on each side of "100%" as margin.
        if (textWidth < 0)
        {
          // Here is no percentage string written yet, first time:
          FontMetrics fm = g.getFontMetrics();
          // Take also extra width:
          textWidth = fm.stringWidth("W100%W");
        }
        Color bkgClr = bar.getBackground();
        Dimension barSize = bar.getSize();
        int barWidth = barSize.width;
        int barHeight = barSize.height;
        int barSizeX = barWidth - textWidth;
        int theBarHeight = 26;
        // The 26-pixel bar is centered vertically in the panel.
        int comCenterY = (barSize.height - theBarHeight) / 2;
        // Draw bar:
        g.setColor(Color.gray);
        g.draw3DRect(3, 3 + comCenterY, barSizeX - 6, theBarHeight - 6, false);
        g.draw3DRect(4, 4 + comCenterY, barSizeX - 8, theBarHeight - 8, false);
        g.setColor(Color.blue);
        // Blocks are 3 pixels wide every 4 pixels, starting at x = 6. For example, with barSizeX
        // 400 at 50%, progressLen = 50*396/100 - 3 = 195, giving blocks at 6, 10, ... 194.
        int progressLen = (progress * (barSizeX - 4) / 100) - 3;
        for (int i = 6; i < progressLen; i+=4)
          g.fillRect(i, 6 + comCenterY, 3, theBarHeight - 11);
        // Erase the text area and print percentage:
        g.setColor(bkgClr);
        g.fillRect(barSizeX + 8, 0, textWidth, barHeight);
        g.setColor(Color.black);
        int val = progress;
        if (val < 0) val = 0;
        g.drawString(val + "%",  // Use default font
                     barSizeX + 8,
                     barHeight - comCenterY - 8);
      }
    }

    /**
     * Tells if the file is for our starter class(es), from the name.
     */
    private boolean isStarterClass(String fileName)
    {
      fileName = fileName.toUpperCase();
      return fileName.endsWith(".CLASS") &&
             (fileName.startsWith("EXTRA/") ||
              fileName.startsWith("SE/ZENMELIA/PHANTOM/AUTH/") ||
              fileName.startsWith("NETPHANTOMSTARTER") ||
              fileName.startsWith("FXTOOLSTARTER"));
    }

    /**
     * Starts a new Java process.
     */
    private boolean runProcess(String addClassPath,
                               String pgmClassName,
                               String pgmArguments[],
                               String jvmParams)
    {
      String pgmName = "java";
      char sep = File.separatorChar;
      String classArg = "-classpath";

      // Look for a Java executable in java.home/bin
      String pgmLoc = System.getProperty("java.home") + sep + "bin" + sep;
      // The first name found in javaPgms order is used. If none exists, plain "java" is run.
      for (int i = 0; i < javaPgms.length; i++)
      {
        String s = pgmLoc + javaPgms[i];
        if ((new File(s)).exists())
        {
          pgmName = s;
          break;
        }
      }

      String classPath =
        System.getProperty("java.class.path");
      char classPathSep = File.pathSeparatorChar;
      if (addClassPath != null)
      {
        // '/' and '\' become the local separator, and ';' becomes the path separator. The result
        // comes before the starter's own class path. On Unix, "lib\a.jar;b.jar" becomes
        // "lib/a.jar:b.jar".
        String useClassPath =
          addClassPath.replace('/', sep).replace(
            '\\', sep).replace(';', classPathSep);
        classPath = useClassPath + classPathSep
                  + classPath;
      }

      Vector<String> processArguments = new Vector<String>();
      processArguments.addElement(pgmName);
      processArguments.addElement(classArg);
      processArguments.addElement(classPath);
      if (jvmParams != null)
      {
        // JVM parameters are split on spaces, so a single value containing spaces becomes several
        // arguments.
        StringTokenizer st = new StringTokenizer(jvmParams, " ", false);
        while (st.hasMoreTokens())
          processArguments.addElement(st.nextToken());
      }
      // This index is where the class name goes. The log below shows everything up to it, then
      // hides program arguments starting with -X.
      int lastJvmParamIdx = processArguments.size();
      processArguments.addElement(pgmClassName);
      for (int i = 0; i < pgmArguments.length; i++)
        processArguments.addElement(pgmArguments[i]);

      String javaCommand[] = new String[processArguments.size()];
      processArguments.copyInto(javaCommand);

      // Log the command line
      System.out.println("Starting new Java Process with arguments:");
      for (int i = 0; i < javaCommand.length; i++)
      {
        // Hide program arguments starting with -X, such as the saved
        // authentication parameters
        if (i <= lastJvmParamIdx || ! javaCommand[i].startsWith("-X"))
          System.out.println(" > " + javaCommand[i]);
      }

      // Start process
      Process pgm = null;
      try
      {
        ProcessBuilder pgmb = new ProcessBuilder(javaCommand);
        pgm = pgmb.start();
        // Get streams
        processErr = pgm.getErrorStream();
        processOut = pgm.getInputStream();
      }
      catch(Throwable exc)
      {
        String errStr = "Running child process error: " + exc;
        System.out.println(errStr);
        messageBox(errStr);
        return false;
      }

      // Always run STDOUT displayer
      new Thread(this).start();

      // Collect result
      int progErr;
      StringBuffer temp = new StringBuffer();
      try
      {
        // Read one character at a time for safe reading.
        for (;;)
        {
          // See if a character can be read
          int x = processErr.read();
          // If not, then break out of loop
          if (x == -1)
            break;
          // Get a character
          temp.append((char)x);
        }
      }
      catch(IOException e1) {}
      try
      {
        processErr.close();
      }
      catch(Exception exc) {}
      // Wait for STDOUT to end, read by the displayer thread while STDERR is
      // collected above so that neither pipe fills up:
      synchronized(this)
      {
        // Checking under the same lock that run uses to clear processOut means a notify cannot be
        // missed.
        if (processOut != null)
          try
          {
            wait(); // Wait until notified after ending the thread
          }
          catch(InterruptedException ie) {}
      }
      // Success means the child wrote nothing to standard error; its exit code is not consulted.
      progErr = temp.length();
      if (progErr > 0)
        System.out.println(temp.toString());

      if (progErr == 0)
        return(SUCCESS);
      System.out.println(temp.toString().replace('\r', ' ').replace('\n', ' '));
      return(ERROR);
    }

    /**
     *  Gives the syntax correct for the program.
     */
    private void displaySyntax()
    {
      System.out.println("Syntax: java NetPhantomStarter" + sslClass + " [URL] [-c startClass] [-a arg1 [arg2]]");
    }

    /**
     *  Reads and writes the standard output stream. (New Thread)
     */
    public void run()
    {
      int c;
      try
      {
        for (;;)
        {
          c = processOut.read();
          if (c == -1)
            break;
          // Write c
          System.out.write(c);
        }
      }
      catch(IOException e1) {}
      try
      {
        processOut.close();
      }
      catch(Exception exc) {}
      // processOut is cleared under the lock before notifying, which is the condition runProcess
      // waits on.
      synchronized(this)
      {
        processOut = null;
        notifyAll(); // Notify run method
      }
    }

    protected void addMessage(String s)
    {
      System.out.println(s);
      msgList.add(s);
      msgList.makeVisible(msgList.getItemCount() - 1);
      msgList.repaint();
    }

    // Refreshes frame content
    private void refreshFrame()
    {
      Frame f = frame;
      if (f != null)
      {
        // Invalidation runs under the AWT tree lock so the component tree cannot change during the
        // walk.
        synchronized(f.getTreeLock())
        {
          f.invalidate();
          invalidateContainer(f);
        }
      }
    }

    // Called only by refreshFrame
    private void invalidateContainer(Container c)
    {
      Component list[] = c.getComponents();
      for (int i = 0; i < list.length; i++)
      {
        Component comp = list[i];
        comp.invalidate();
        if (comp instanceof Container)
          invalidateContainer((Container)comp);
      }
      c.validate();
      c.repaint();
    }

    // Closes the program`s frame
    private void closeFrame()
    {
      Frame f = frame;
      if (f != null)
      {
        f.setVisible(false);
        f.dispose();
        frame = null;
      }
    }

    // Wraps lines wider than 400 pixels at spaces
    protected String[] wrapStrings(String lines[])
    {
      if (frame == null)
        return lines;
      else
      {
        Component comp = frame.getComponent(0);
        Font font = comp.getFont();
        FontMetrics fm = comp.getFontMetrics(font);
        Vector<String> messages = new Vector<String>();
        for (int i = 0; i < lines.length; i++)
        {
          String line = lines[i];
          // Lines wider than 400 pixels in the first component's font are wrapped at spaces. A
          // single word wider than that gets a line of its own.
          if (fm.stringWidth(line) <= 400)
            messages.addElement(line);
          else
          {
            String word = "";
            StringTokenizer messageparts = new StringTokenizer(line, " ", false);
            while (messageparts.hasMoreElements())
            {
              String newword = word;
              if (newword.length() > 0)
                newword += ' ';
              String addpart = messageparts.nextToken();
              if (fm.stringWidth(newword + addpart) <= 400)
                word = newword + addpart;
              else
              {
                if (newword.length() == 0)
                  messages.addElement(addpart);
                else
                {
                  messages.addElement(newword);
                  word = addpart;
                }
              }
            }
            if (word.length() > 0)
              messages.addElement(word);
          }
        }
        int len = messages.size();
        String messages1[] = new String[len];
        for (int i = 0; i < len; i++)
          messages1[i] = messages.elementAt(i);
        return messages1;
      }
    }

    // Displays a message box with one OK button
    protected void messageBox(String msg)
    {
      messageBox(prgmName, msg);
    }

    // Displays a message box with one OK button
    protected void messageBox(String boxName, String msg)
    {
      addMessage(msg);
      messageBox(boxName, wrapStrings(new String[] { msg }), new String[] { "OK" });
    }

    // Display message box and return selected button, support labels/buttons
    protected int messageBox(String title, String lines[], String titles[])
    {
      return messageBox(title, lines, lines.length, titles);
    }

    protected int messageBox(String title, String lines[], int nbrLinesToDisplay,
                             String titles[])
    {
      // A blank label goes above and below the text lines.
      Label components[] = new Label[nbrLinesToDisplay + 2];
      components[0] = new NLabel("");
      components[nbrLinesToDisplay + 1] = new NLabel("");
      for (int i = 0; i < nbrLinesToDisplay; i++)
        components[i + 1] = new NLabel(lines[i]);
      Window dialog = displayDialog(frame, title, components, titles);
      int ret = processDialog(dialog);
      disposeDialog(dialog);
      return ret;
    }

    private class NLabel extends Label
    {
      Component labelledField;

      private NLabel(String txt)
      {
          this(txt, null);
      }

      private NLabel(String txt, Component comp)
      {
          super(txt);
          labelledField = comp;
      }

      public Dimension getMinimumSize()
      {
          Dimension dim = super.getMinimumSize();
          // The label takes the height of its field, so label and field rows line up in the grid;
          // without a field it is one font line plus 1.
          dim.height = (labelledField != null)
                  ? labelledField.getPreferredSize().height
                  : getFontMetrics(getFont()).getHeight() + 1;
          return dim;
      }

      public Dimension getPreferredSize()
      {
          return getMinimumSize();
      }
    }

    // Creates a message box (does not wait for user action). Uses as the
    // "owner component" for locating the new dialog on screen the component given.
    // If that is null, then uses the program's frame, and if there is none,
    // creates a new frame.
    protected Window displayDialog(
      Window ownerFrame,
      String title,
      Component components[],
      String buttonLabels[])
    {
      if (title == null)
        title = prgmName;
      Window dialog;
      if (ownerFrame == null)
        ownerFrame = frame;
      if (ownerFrame == null)
      {
        dialog = new Frame(title);
        if (defaultIcon != null)
          try
          {
            ((Frame)dialog).setIconImage(defaultIcon);
          }
          catch(Throwable exc) {}
      }
      else
      {
        try
        {
          dialog = new Dialog(ownerFrame, title);
        }
        catch(Exception exc)
        {
          dialog = new Dialog(frame, title);
        }
        if (defaultIcon != null)
          try
          {
            ((Dialog)dialog).setIconImage(defaultIcon);
          }
          catch(Throwable exc) {}
      }
      dialog.setLayout(new BorderLayout());
      dialog.setBackground(standardBackgroundColor);
      dialog.addWindowListener(this);
      dialog.add("West", new Label(""));
      dialog.add("East", new Label(""));
      int nbrComponents = components.length;
      GridBagLayout gb = new GridBagLayout();
      Panel lines = new Panel(gb);
      GridBagConstraints gc = new GridBagConstraints();
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.gridx = 0;
      gc.anchor = GridBagConstraints.WEST;
      for (int i = 0; i < nbrComponents; i++)
      {
        Component c = components[i];
        gb.setConstraints(c, gc);
        lines.add(c);
      }
      dialog.add("Center", lines);
      // Create buttons panel:
      Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER, 8, 16));
      for (int i = 0; i < buttonLabels.length; i++)
      {
        Button btn = new Button("    " + buttonLabels[i] + "    ");
        btn.setActionCommand("BUT:" + i);
        btn.addActionListener(this);
        btn.addKeyListener(this);
        buttons.add(btn);
      }
      dialog.add("South", buttons);
      // Display:
      dialog.pack();
      Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dim = dialog.getSize();
      // The dialog is at least 100 pixels wide and is centered on the screen.
      if (dim.width < 100)
        dim.width = 100;
      dialog.setBounds(
        (scrDim.width - dim.width) / 2,
        (scrDim.height - dim.height) / 2,
        dim.width, dim.height);
      dialog.show();
      dialog.toFront();
      return dialog;
    }

    private int msgButton;                 // The button pressed: label index nbr

    // Process message box dialog, handle events, return button pressed (index),
    // -1 if cancelled
    protected int processDialog(Window dialog)
    {
      // -2 means no button yet; keyPressed checks it to know that a dialog is waiting.
      msgButton = -2;      // No button pressed yet
      // Any earlier cancel is cleared, so a message box shown after Cancel waits for a new press.
      doCancel = false;
      // Let processes near the message box live until
      // "OK" is pressed or Cancel pressed.
      while (! doCancel && msgButton == -2)
      {
        try
        {
          synchronized(this) { Thread.sleep(100); }
        }
        catch(InterruptedException exc) {}
      }
      if (doCancel)
      {
        // A cancel in a dialog is cleared here so it does not also cancel the whole operation.
        doCancel = false; // Reset
        msgButton = -1;   // Set to cancel
      }
      return msgButton;
    }

    // Dispose message box dialog
    protected void disposeDialog(Window dialog)
    {
      dialog.setVisible(false);
      dialog.dispose();
    }

    public String[] getAuth(boolean isSecureProtocol,
                            boolean isProxy,
                            String host,
                            String scheme,
                            String realm,
                            String certFileName,
                            String predefUserName,
                            String predefPassword)
    {
      String dialogTitle;
      if (host == null)
        dialogTitle = "Certificate password";
      else
        dialogTitle = (isProxy ? "Proxy" : "Server") + " authentication";
      TextField usernameFld = null;
      TextField passwordFld;
      passwordFld = new TextField(
        (predefPassword != null) ? predefPassword
                                 : "", 20);
      passwordFld.addKeyListener(this);
      passwordFld.setEchoChar('*');
      Component authComponents[];
      if (host == null)
      {
        // Asks for a password:
        Panel pwdPanel = new Panel();
        pwdPanel.add(new NLabel("Password  ", passwordFld));
        pwdPanel.add(passwordFld);
        authComponents =
          new Component[]
          {
            new NLabel(""),
            new NLabel("Please enter the password for the certificate file"),
            new NLabel("\"" + certFileName + "\"."),
            new NLabel(""),
            new NLabel("If you press Cancel, the certificate will not be used."),
            new NLabel(""),
            pwdPanel
          };
      }
      else
      {
        int nbrRows = (realm != null) ? 5 : 4;
        // Server authentication:
        Panel labelPanel = new Panel(new GridLayout(nbrRows, 1, 0, 8));
        Panel contentPanel = new Panel(new GridLayout(nbrRows, 1, 0, 8));

        labelPanel.add(new NLabel((isProxy ? "Proxy" : "Server"), passwordFld));
        contentPanel.add(new NLabel(host, passwordFld));

        labelPanel.add(new NLabel("Scheme", passwordFld));
        contentPanel.add(new NLabel(scheme, passwordFld));
        if (realm != null)
        {
          labelPanel.add(new NLabel("Realm", passwordFld));
          contentPanel.add(new NLabel(realm, passwordFld));
        }
        labelPanel.add(new NLabel("User ID", passwordFld));
        usernameFld = new TextField((predefUserName != null)
                                        ? predefUserName
                                        : "", 20);
        usernameFld.addKeyListener(this);
        contentPanel.add(usernameFld);
        labelPanel.add(new NLabel("Password  ", passwordFld));
        contentPanel.add(passwordFld);
        Panel authPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 16, 8));
        authPanel.add(labelPanel);
        authPanel.add(contentPanel);
        String secStr = (isSecureProtocol ? "secure " : "");
        String serverStr = secStr + (isProxy ? "proxy" : "server");
        authComponents = new Component[]
        {
          new NLabel(""),
          new NLabel("The " + serverStr + " requires you to log on."),
          authPanel
        };
      }
      Window dialog = displayDialog(frame,
        dialogTitle,
        authComponents,
        new String[] { "OK", "Cancel" });
      int ret = processDialog(dialog);
      disposeDialog(dialog);
      // OK is button 0. Anything else, including a window close, means cancel.
      if (ret != 0)
        return null;            // Cancel
      else
      {
        // The user entry is null for a certificate password, which asks only for the password.
        return new String[]
        {
          (usernameFld != null) ? usernameFld.getText() : null,
          passwordFld.getText()
        };
      }
    }

    /**
     *  Event handlers.
     */

    public void actionPerformed(ActionEvent e)
    {
      String actionC = e.getActionCommand();
      // A plain button's command is its label, so the padded "   Cancel   " label matches. Dialog
      // buttons use "BUT:n" instead, so a dialog's Cancel button returns its index rather than
      // setting doCancel.
      if (actionC.indexOf("Cancel") >= 0)
        doCancel = true; // Close application
      else if (actionC.equals("APP_SELECTED"))
        appSelected = true;
      else if (actionC.equals("SERVER_ENTERED"))
        servEntered = true;
      else if (actionC.startsWith("BUT:"))
        msgButton = Integer.parseInt(actionC.substring(4));
    }

    public void windowClosing(WindowEvent e)
    {
      doCancel = true;
    }

    public void windowOpened(WindowEvent e) {}

    public void windowClosed(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void keyTyped(KeyEvent e)
    {
      // 27 is the Escape character.
      if (e.getKeyChar() == 27)
      {
        // Eat Escape and give it as an "Esc" had been pressed at Cancel button:
        if (cancelBut != null)
          cancelBut.requestFocus();
        doCancel = true;
      }
    }

    public void keyPressed(KeyEvent e) {
      // Enter confirms the active prompt. Otherwise it selects the first button of an open dialog.
      if (e.getKeyChar() == '\n') {
        if (okAction.equals("APP_SELECTED")) {
          appSelected = true;
        } else if (okAction.equals("SERVER_ENTERED")) {
          servEntered = true;
        } else if (msgButton == -2) {
            // By default: 1st button:
            msgButton = 0;
        }
      }
    }

    public void keyReleased(KeyEvent keyEvent) {
    }

    public void mouseClicked(MouseEvent mouseEvent) {
      // Only the application list registers this listener, so a double click there confirms the
      // selection.
      if (mouseEvent.getClickCount() > 1) {
        appSelected = true;
      }
    }

    public void mouseEntered(MouseEvent mouseEvent) {}

    public void mouseExited(MouseEvent mouseEvent) {}

    public void mousePressed(MouseEvent mouseEvent) {}

    public void mouseReleased(MouseEvent mouseEvent) {}
}
