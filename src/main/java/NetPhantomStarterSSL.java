/*
 * Adds TLS support to the NetPhantom starter by making the class its own trust manager and host
 * name verifier, and installing both as the process-wide HttpsURLConnection defaults. At start-up,
 * initSSL0 reads user-approved server certificates (.cer) and PKCS#12 client identities from
 * folders under a per-user directory, then builds a TLS SSLContext around them. During a
 * handshake, checkServerTrusted first tries to link the chain to certificates in the Java and
 * deployment trust stores. It then checks the in-memory rejected and accepted lists, and finally
 * asks the user, optionally saving a Yes answer as a new .cer file. After the handshake, verify
 * accepts the connection when the leaf certificate is user-accepted or its names match the host.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import se.zenmelia.phantom.auth.Auth;

import sun.security.x509.RDN;
import sun.security.x509.X500Name;

/**
 * Extension of the NetPhantom Load bootstrap class, to provide support for
 * SSL.
 */
public class NetPhantomStarterSSL extends NetPhantomStarter implements X509TrustManager, HostnameVerifier {

    /**
     * The TLS context built by initSSL0; its socket factory becomes the default for every
     * HttpsURLConnection.
     */
    private SSLContext ctx;
    /**
     * Filled from the cacerts folder at start-up and by the user's Yes answers in
     * checkServerTrusted. verify reads it too. Lookups use Certificate.equals, which compares
     * encoded forms.
     */
    private final ArrayList<Certificate>   accepted = new ArrayList<Certificate>();    // Accepted server certificates
    /**
     * Held in memory only: every certificate of a chain the user refused, so a later handshake
     * sharing any of them fails without asking again.
     */
    private final ArrayList<Certificate>   rejected = new ArrayList<Certificate>();    // Rejected server certificates
    
    
    /**
     * Built lazily by getCertificates: index 0 holds CA stores, 1 JSSE trusted stores, 2
     * code-signing stores. Once set, it is never reloaded.
     */
    private HashSet<X509Certificate>[] trusted = null;  // Included SUN trusted certificates
    /**
     * Cache for findUserDir, holding the deployment folder with a trailing separator.
     */
    private String userDir;

    
    /* Main for launching NetPhantom Load applet with SSL support from an application */
    
    public static void main(String[] argv) {
        displayVersion(" with SSL");
        // The parent's static prefix and labels are assigned before runProgram starts, so the run
        // uses https and the SSL texts.
        NetPhantomStarter.httpString = "https://";
        NetPhantomStarter.sslClass = "SSL";
        NetPhantomStarter.sslText = " SSL";
        new NetPhantomStarterSSL().runProgram(argv);
    }

    
    @Override
    protected boolean initSSL() {
        // Only IOException is turned into a dialog and a false result; runtime exceptions from
        // initSSL0 reach the caller.
        try {
            initSSL0();
            return true;
        } catch (IOException e) {
            messageBox(null,wrapStrings(new String[] {"Failure when initializing the SSL engine.","",e.toString()}),new String[] {"OK"});
        }
        return false;
    }

    /* Initializes the SSL engine */
    
    private void initSSL0() throws IOException {
        // Both are JVM-wide settings: no HttpURLConnection follows redirects, and connections may
        // interact with the user by default.
        HttpURLConnection.setFollowRedirects(false);
        URLConnection.setDefaultAllowUserInteraction(true);
        TrustManager[] trustManagers;
        SSLSocketFactory sslfact;
        try {
            KeyStore emptyStore = KeyStore.getInstance("JKS");
            // Loading a JKS store from a null stream creates an empty store.
            emptyStore.load(null, null);
            // Fills accepted from disk before the context exists, so the first handshake already
            // sees earlier approvals.
            loadAcceptedCertificates();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            tmf.init(emptyStore);
            // This object is the only trust manager, so every server decision goes through
            // checkServerTrusted.
            trustManagers = new TrustManager[] {this};
            ctx = SSLContext.getInstance("TLS");
            ArrayList<KeyManager> km_l = new ArrayList<KeyManager>();
            // The clientcerts folder is looked up but never created. When it is missing,
            // getSSLDirectory gives null and the context is built with no client identities.
            loadClientCertificates(getSSLDirectory("clientcerts", false), km_l);
            KeyManager km_a[] = new KeyManager[km_l.size()];
            km_l.toArray(km_a);
            // A null SecureRandom makes SSLContext use its default source of randomness.
            ctx.init(km_a, trustManagers, null);
            sslfact = ctx.getSocketFactory();
            // These defaults apply to every HTTPS connection opened later in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslfact);
            HttpsURLConnection.setDefaultHostnameVerifier(this);
        } catch (CertificateException e) {
            // Each checked setup failure is wrapped, so initSSL sees a single IOException type and
            // shows its dialog.
            throw new IOException(e);
        } catch (KeyManagementException e) {
            throw new IOException(e);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (NoSuchProviderException e) {
            throw new IOException(e);
        } catch (UnrecoverableKeyException e) {
            throw new IOException(e);
        }
        addMessage("SSL initialized successfully");
    }

    
    /**
     * Initializes the URL Connection for an extra verification for host name.
     * @param c the URL established for establishing an HTTP connection
     */
    
    void initURLConnection(URLConnection c) {
        // Plain HTTP connections are left untouched; HTTPS ones get this verifier set explicitly,
        // in addition to the process default.
        if (!(c instanceof HttpsURLConnection)) {
            return;
        }
        ((HttpsURLConnection) c).setHostnameVerifier(this);
    }

    /**
     * Returns an user-private directory where to store certificates, etc.
     * 
     * @return a user-private directory with the proper separators
     */
    
    public static String getUserPrivateDirectory(){ // Returns a user-owned directory to store the certificates
        String dir;
        dir =System.getProperty("user.home");
        // Quotes around user.home, if present, are removed first.
        if (dir.startsWith("\"") && dir.endsWith("\"")) {
            dir = dir.substring(1,dir.length()-1);
        }
        dir+=File.separator;
        String un = System.getProperty("user.name");
        // Adds the user name as a folder unless home already ends with it. For example, home
        // "/home/u" with user "u" gives "/home/u/.NetPhantom6/", while home "/srv" gives
        // "/srv/u/.NetPhantom6/".
        if (un!=null && un.length()>0 && !dir.endsWith(un+File.separator)) {
            dir+=un+File.separator;
        }
        dir+=".NetPhantom6"+File.separator;
        System.out.println("User private directory is "+dir);
        File f = new File(dir);
        // A failed mkdirs is only logged; the path is returned anyway, and getSSLDirectory checks
        // that it is a directory.
        if (!f.exists()) {      // This probably only happens the first time NetPhantom Load is run
            if (f.mkdirs()) {
                System.out.println("Directory "+dir+" created");
            } else {
                System.err.println("Directory "+dir+" couldn't be created");
            }
        }
        return dir;
    }
    
    /**
     * Returns the certificates directory formatter for the proper OS.
     * 
     * @param name either "cacerts" (to load the server certificates) or
     *   "clientcerts" (to load client certificates)
     * @param create if true the special directory is created when it doesn't exist
     * 
     * @return the directory path when it exists
     */
    
    private String getSSLDirectory(String name, boolean create){
        try { 
            String s = getUserPrivateDirectory();
            // An empty name yields the private directory itself.
            if (!name.isEmpty()) {
                s+=name+File.separator;
            }
            if(create){
                File f = new File(s);
                if(!f.exists()){
                    if(!f.mkdirs()){
                        messageBox("Creation of SSL directory "+s+" failed.");
                        return null;
                    } else {
                        System.out.println("User-local directory "+s+" created for accepted server certificates");
                    }
                }
            }
            // Null means the folder is missing (when create is false) or is not a directory;
            // callers treat null as nothing to load.
            if(new File(s).isDirectory()){
                return s;
            } else {
                return null;
            }
        }catch(Throwable _ex){
            messageBox("getSSLDirectory("+name+","+create+") failed: "+_ex);
        }
        return null;
    }
    
    /**
     * Loads the client certificates from a certificate directory and its PKCS#12
     * files.
     * 
     * @param clientCertsDir the local directory
     * @param km_l a vector when the manager keys are kept
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws UnrecoverableKeyException 
     */

    private void loadClientCertificates(String clientCertsDir, ArrayList<KeyManager> km_l) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException {
       if (clientCertsDir==null) {
        return;
       }
       try {
            File f = new File(clientCertsDir);
            // listFiles gives null when the path cannot be listed, and then nothing is loaded.
            File files[] = f.listFiles();
            if(files!=null){
                System.out.println("Loading client certificates from "+clientCertsDir);
                for(int i=0;i < files.length; i++){
                    File p = files[i];
                    if(!p.isFile()){
                        continue;
                    }
                    String n = p.getName();
                    // Only names ending in .p12, in any letter case, are tried; the full path is
                    // then used for prompts and messages.
                    if(!n.toLowerCase().endsWith(".p12")){
                        continue;
                    }
                    n = p.getPath();
                    int nTries = 0;
                    while(true) {
                        // The password is requested again on each attempt, with the file path
                        // passed to Auth.
                        String password = Auth.getAuth().getCertPW(n);
                        // A null password leaves out this file only; the next one is loaded.
                        if (password==null) {
                            break;
                        }
                        KeyStore ks;
                        ks = KeyStore.getInstance("PKCS12");
                        InputStream in = null;
                        try{
                            System.out.println(" - loading identity "+n);
                            in = new FileInputStream(p);
                            // The same password opens the PKCS#12 store and then unlocks its
                            // private keys in the key manager factory.
                            ks.load(in, password.toCharArray());
                            in.close();
                            in=null;
                            KeyManagerFactory kf = KeyManagerFactory.getInstance("SunX509");
                            kf.init(ks,password.toCharArray()); 
                            KeyManager[] managers = kf.getKeyManagers();
                            // Every key manager from every loaded file is appended, so the list
                            // can hold several identities.
                            for(int j=0;j < managers.length; j++){
                                km_l.add(managers[j]); // To be used
                            }
                            // A successful load leaves the retry loop and moves on to the next
                            // file.
                            break;
                        }catch(IOException ex){
                            if (in!=null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // Nothing
                                }
                                in = null;
                            }
                            // An IOException whose class name starts with "java.i" counts as a
                            // wrong password and is retried. Any other IOException ends the
                            // attempts for this file.
                            if (ex.getClass().getName().startsWith("java.i")) { // Probably invalid password
                                // nTries counts earlier failures, so the third wrong password,
                                // when it is 2, leaves out this file.
                                if (nTries==2) {
                                    messageBox("You have specified 3 invalid passwords for the client certificate file "+n+".\n\nThe file is ignored.");
                                    break;
                                }
                                
                                nTries++;
                                messageBox("Invalid password for client certificate file "+n+", please reenter.");
                            } else {
                                messageBox("The file "+n+" is not a valid client certificate (i.e. PKCS#12 identity).\n\nThe file is ignored.");
                                break;
                            }
                        } finally {
                            // Closes the stream when a non-IO exception, such as
                            // KeyStoreException, leaves the try. Such exceptions are not caught in
                            // this loop, so they stop loading of all remaining files.
                            if (in!=null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // Nothing
                                }
                            }
                            in=null;
                        }
                    }
                }
            }
            return;
        }catch (CertificateException e) {
            throw e;
        }catch (KeyStoreException e) {
            throw e;
        }catch (NoSuchAlgorithmException e) {
            throw e;
        }catch (UnrecoverableKeyException e) {
            throw e;
        }catch (Throwable e) {
            e.printStackTrace();   
            throw new IOException("Load SSL client certificates error: "+e);
        }
    }

    
    
    /* Loads all the accepted certificates for this server */
    
    private void loadAcceptedCertificates() throws IOException, CertificateException {
        InputStream inp;
        // One X.509 factory is reused for every file.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try {
            String cert_d = getSSLDirectory("cacerts", false);
            // No cacerts folder means no saved approvals, and the accepted list stays as it is.
            if(cert_d == null){
                return;
            }
            System.out.println("Loading accepted server certificates from "+cert_d);
            File f = new File(cert_d);
            File files[] = f.listFiles();
            if(files!=null){
                for (int i=0;i<files.length;i++) {
                    f = files[i];
                    if(!f.isFile()){
                        continue;
                    }
                    String n = f.getName();
                    // Only .cer names in any letter case are read; generateCertificate takes the
                    // first certificate in each file, in DER or PEM form.
                    if(!n.toLowerCase().endsWith(".cer")){
                        continue;
                    }
                    n = f.getPath();
                    System.out.println(" - loading server certificate "+n);
                    inp = null;
                    try {
                        inp = new FileInputStream(f);
                        Certificate c  = factory.generateCertificate(inp);
                        inp.close();
                        inp=null;
                        // Certificates of another type are dropped without a message.
                        if(c instanceof X509Certificate){
                            accepted.add(c);
                        }
                    } catch(CertificateException ex){
                        messageBox("Error loading server certificate "+n+": "+ex);
                    } finally {
                        if (inp!=null) {
                            try {
                                inp.close();
                            } catch (IOException e) {
                            }
                            inp=null;
                        }
                    }
                }
            }
        }catch(Throwable _ex) {
            // Any other failure stops loading and becomes an IOException carrying the cause's
            // text, which initSSL0 passes on to initSSL.
            throw new IOException("SSL Error: "+_ex);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Every client chain is refused, so this object never vouches for a client.
        throw new CertificateException("n/a");
    }

    /* Given a certificate, generates an exception object saying it was rejected */
    
    private CertificateException buildRejected(X509Certificate serverCert) {
        // The subject and issuer names form the message thrown back into the handshake.
        return new CertificateException("SSL server certificate rejected: " + serverCert.getSubjectDN()
                        + ", issued by " + serverCert.getIssuerDN());
    }

    /* Checks whether the given server certificate is trusted, or it must be rejected */
    
    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {           
        // A chain that links to a trust-store certificate is accepted without consulting the lists
        // or asking the user.
        if (validate(certs)) {
            return;
        }
        int j;
        // A rejection of any certificate in the chain wins over an acceptance, so this loop must
        // run before the accepted check below.
        for (j=0;j<certs.length;j++) {
            if (rejected.contains(certs[j])) {
                throw buildRejected(certs[j]);
            }
        }
        // Only the leaf is matched, since the handshake proves possession of its key alone; a
        // listed copy of an accepted certificate further up the chain proves nothing.
        if (accepted.contains(certs[0])) {
            return;   // Accepted with Accept Session or Permanently
        }
        
        // The dialog describes the leaf, which is also the certificate that gets saved.
        X509Certificate serverCert = certs[0];
        // Thirty slots leave room for the twelve lines filled below; nbrLines tells messageBox how
        // many are used.
        String message[] = new String[30]; int nbrLines=0;
        message[nbrLines++]="The server \""+baseUrl+"\" failed certificate verification.";
        message[nbrLines++]="";
        message[nbrLines++]="Subject name:";
        message[nbrLines++]=serverCert.getSubjectDN().toString();
        message[nbrLines++]="";
        message[nbrLines++]="Issued by:";
        message[nbrLines++]=serverCert.getIssuerDN().toString();
        message[nbrLines++]="";
        message[nbrLines++]="Valid from: "+serverCert.getNotBefore();
        message[nbrLines++]="until: "+serverCert.getNotAfter();
        message[nbrLines++]="";
        message[nbrLines++]="Do you wish to accept the certificate and establish communication";
        message[nbrLines++]="with this server anyway?";
       
        // The answer is the index of the chosen button: 0 is this session, 1 is permanently, and
        // any other value, such as 2 for No, rejects.
        j=messageBox("SSL - Server Certificate Verification", message,nbrLines, new String[] {"Yes, for this session", "Yes, permanently ", "No"});
        if (j!=0 && j!=1) {
            // The whole chain is recorded as rejected, not only the leaf, so the rejected check
            // earlier in this method catches any of its certificates later.
            for (j=0;j<certs.length;j++) {
                rejected.add(certs[j]);
            }
            throw buildRejected(serverCert);
        }
        // Both Yes answers add the leaf to the in-memory list, so the same server is not asked
        // about again in this process.
        accepted.add(serverCert);
        if (j==0) { // One session, don't save
            System.out.println("SSL server certificate accepted for the session: "+serverCert.getSubjectDN()+", issued by "+serverCert.getIssuerDN());
            return;
        }
        OutputStream outStream = null;
        try {
            // Creates the cacerts folder if needed, so loadAcceptedCertificates finds the approval
            // at the next start.
            File f = new File(getSSLDirectory("cacerts", true));
            if(!f.exists() && !f.mkdirs()){
                throw new CertificateException("Create directory error:"+f);
            }
            int i;
            File f2 = null;
            // Picks the first free name counting from 1. For example, with accept_1.cer and
            // accept_2.cer present, the leaf goes to accept_3.cer.
            for(i=1;i<9999;i++){
                if(i==9999){
                    throw new CertificateException("Too many certificates");
                }
                f2 = new File(f, "accept_"+i+".cer");
                if(!f2.exists()){
                    break;
                }
            }
            System.out.println("SSL server certificate accepted permanently: "+serverCert.getSubjectDN()+", issued by "+serverCert.getIssuerDN());
            outStream = new FileOutputStream(f2);
            // getEncoded gives the DER form, which loadAcceptedCertificates reads back as a .cer
            // file.
            outStream.write(serverCert.getEncoded());
            outStream.close();
        }catch(Throwable _ex){
            if(outStream!=null){
                try{
                    outStream.close();
                }catch(IOException _ex2){
                }
            }
            messageBox("SSL server certificate save error: "+_ex);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /* Loads certificates from a java KeyStore. */
    
    private static HashSet<X509Certificate> loadCertificates(boolean verbose, String description, String prop, String dflt){
        HashSet<X509Certificate> ret = new HashSet<X509Certificate>();
        BufferedInputStream in = null;
        try{
            // A set system property replaces the default path; a missing file gives an empty set.
            dflt=System.getProperty(prop, dflt);
            File f = new File(dflt);
            if(f.exists()){
                in = new BufferedInputStream(new FileInputStream(f));
                KeyStore ks = KeyStore.getInstance("JKS");
                // Opening the store without a password reads its certificates but skips the
                // store's integrity check.
                ks.load(in, null);
                Enumeration<String> en = ks.aliases();
                while(en.hasMoreElements()){   // For each certificate
                    String alias = en.nextElement();
                    try{
                        // Entries that are not X.509, expired, not yet valid, or hold no
                        // certificate throw here and are skipped by the catch below.
                        X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                        cert.checkValidity();
                        ret.add(cert);
                        if(verbose){
                            System.out.println(" - Subject name: "+cert.getSubjectDN());
                        }
                    }catch(Exception _ex){ // Ignore certificate
                    }
                }
            }
        }catch(Throwable _ex){
            // A failure is logged, and the certificates gathered so far are still returned.
            System.out.println("Failed loading "+description+" certificates from "+dflt+": "+_ex);
        } finally {
            if(in!=null){
                try{
                    in.close();
                }catch(IOException _ex){
                }
            }
        }
        return ret;
    }

    /* Returns the Windows User Security directory (if possible) */
    
    private String findUserDir() throws IOException {
        if(userDir!=null){
            return userDir;
        }
        // Looks for deployment.properties in three places in order: under APPDATA itself, then
        // ..\LocalLow, then ..\Local.
        String  appData = System.getenv("APPDATA");
        File file = new File(appData+"\\Sun\\Java\\Deployment\\deployment.properties");
        if(!file.isFile()){
            file = new File(appData+"\\..\\LocalLow"+"\\Sun\\Java\\Deployment\\deployment.properties");
            if (!file.isFile()) {
                file = new File(appData + "\\..\\Local" + "\\Sun\\Java\\Deployment\\deployment.properties");
            }
        }
        if(!file.isFile()){
            // Without the file, getCertificates' catch skips the user stores.
            throw new IOException();
        }
        userDir = file.getPath();
        // Keeps the folder part up to and including the last separator, so callers can append
        // "security".
        userDir = userDir.substring(0, userDir.lastIndexOf((File.separatorChar))+1);
        return userDir;
    }

    /* Gets a diverse set of KeyStores with trusted certificate owners. */
    
    private HashSet<X509Certificate>[] getCertificates(){
        // The stores are read only once per object; later calls return the cached sets.
        if(trusted!=null){
            return trusted;
        }
        String user_dir = null;
        try{
            user_dir = findUserDir()+"security"+File.separatorChar;
        }catch(IOException io){
            System.out.println("Cannot find user directory: ignoring");
        }
        // System stores default to lib/security under java.home; each path can be overridden by
        // the matching property read in loadCertificates.
        String def_dir=System.getProperty("java.home")+File.separatorChar+"lib"+File.separatorChar+"security"+File.separatorChar;
        // A raw array of sets, since Java does not allow creating a generic array.
        trusted = new HashSet[3];
        // Set 0 merges the system and user CA stores, JSSE ones included; user stores are added
        // only when findUserDir succeeded.
        trusted[0] = loadCertificates(false, "System CA", "deployment.system.security.cacerts", def_dir+"cacerts");
        trusted[0].addAll(loadCertificates(false, "System JSSE CA", "deployment.system.security.jssecacerts", def_dir+"jssecacerts"));
        if(user_dir!=null){
            trusted[0].addAll(loadCertificates(false, "User CA", "deployment.user.security.trusted.cacerts", user_dir+"trusted.cacerts"));
            trusted[0].addAll(loadCertificates(false, "User JSSE CA", "deployment.user.security.trusted.jssecacerts", user_dir+"trusted.jssecacerts"));
        }
        // Set 1 holds JSSE trusted certificates and set 2 code-signing ones; getTrustedSigner
        // searches all three alike.
        trusted[1] = loadCertificates(false, "System JSSE Trusted", "deployment.system.security.trusted.jssecerts", def_dir+"trusted.jssecerts");
        if(user_dir!=null)
            trusted[1].addAll(loadCertificates(false, "User JSSE Trusted", "deployment.user.security.trusted.jssecerts", user_dir+"trusted.jssecerts"));
        trusted[2] = loadCertificates(false, "System Trusted (Code Signing)", "deployment.system.security.trusted.certs", def_dir+"trusted.certs");
        if(user_dir!=null){
            trusted[2].addAll(loadCertificates(false, "User Trusted (Code Signing)", "deployment.user.security.trusted.certs", user_dir+"trusted.certs"));
        }
        return trusted;
    }

    /*
     * certSubject==cert
     * certIssuer==ca
     */
    
    private boolean signedBy(X509Certificate cert, X509Certificate ca){
        // The cheap name comparison comes first, and only matching names lead to the signature
        // check with the candidate's public key.
        if(!ca.getSubjectDN().equals(cert.getIssuerDN())){
            return false;
        }
        try{
            cert.verify(ca.getPublicKey());
        }catch(Exception _ex){
            return false;
        }
        return true;
    }
    
    /* Checks that a certificate chain is correctly signed */

    private boolean validateChain(Certificate[] chain){
        try{
            X509Certificate prev = null;
            // Chain order is leaf first: each entry after index 0 must have signed the entry
            // before it.
            int h=chain.length;
            for(int i=0;i<h; i++){
                // For a chain of leaf, intermediate and root, the intermediate at i=1 needs a
                // basic constraint of at least 0 and the root at i=2 at least 1.
                // getBasicConstraints gives -1 for a non-CA, which fails.
                X509Certificate cert = (X509Certificate)chain[i];
                // Every certificate, not only the leaf, must be within its validity dates.
                cert.checkValidity();
                // A signer must be a CA whose path length allows the i-1 intermediates below it.
                if(prev!=null && (!signedBy(prev, cert) || cert.getBasicConstraints()<i-1)){
                    return false;
                }
                prev = cert;
            }

        }catch(Exception _ex){
            return false;
        }
        return true;
    }
    
    /* Checks if the certificate is signed by a trusted certificate. Returns the certificate
       trusted as a signer */
    
    private Certificate getTrustedSigner(X509Certificate cert){
        try{
            HashSet<X509Certificate>[] cacerts = getCertificates();
            // Sets are searched in index order, and the first certificate that verifies is
            // returned.
            for(HashSet<X509Certificate> set : cacerts){
                for(X509Certificate top : set){
                    if(signedBy(cert, top)){
                        return top; // cert is certified by top
                    }
                }
            }
        }catch(Throwable t ){
            return null;
        }
        return null;
    }


    /* Looks up certificates with a trusted signature. */
    
    private boolean searchTrusted(X509Certificate[] chain){
        // One certificate anywhere in the chain signed by a trust-store entry is enough; validate
        // runs validateChain first, so the links down to the leaf are already checked.
        for(X509Certificate cert : chain){
            if(getTrustedSigner(cert)!=null)
                return true;
        }
        return false;
    }
    
    /* Gets the Common Name of a certificate. It uses internal Sun classes. */
    
    public String getCN(X509Certificate cert) throws IOException, CertificateException
    {
        X500Principal  x500principal = cert.getSubjectX500Principal();

        // The principal's RFC 2253 text is parsed by the internal X500Name class into its relative
        // distinguished names.
        X500Name xname= new X500Name(x500principal.getName());
        List<RDN> list=xname.rdns();
        Iterator<RDN> it=list.iterator();
        String s;
        while(it.hasNext()){
            RDN rdn=it.next();
            // The first RDN whose RFC 1779 form starts with "CN=" wins; for example,
            // "CN=host.example.com" gives "host.example.com".
            if((s=rdn.toRFC1779String()).startsWith("CN=")){
                return s.replace("CN=", "");
            }
        }
        // A subject with no common name fails here, which makes matchesHost throw and verify
        // reject the host.
        throw  new CertificateException("Cannot read certificate Common Name");
    }

    
    
    /* Certificate chain verification */
    
    private boolean validate(X509Certificate chain[]){
        // Null or empty chains are never valid, so checkServerTrusted falls through to its lists.
        if(chain==null || chain.length==0){
            return false;
        }
        try{
            chain[0].checkValidity();
        }catch(Exception _ex){
            return false;
        }
        if(!validateChain(chain)){ // Checks that all certificates in the chain are valid.
            return false;
        }
        if(!searchTrusted(chain)){ // Checks that one certificate in the chain has a trusted signer
            return false;
        }
        return true;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // getPeerCertificates throws when the peer was not authenticated, and the catch turns
            // that into a rejection.
            Certificate[] peer = session.getPeerCertificates();
            // Only the leaf counts: one accepted by the user (Accept Session or Permanently) skips
            // the host name comparison, any other leaf must match the host name.
            if (peer.length>0 && (accepted.contains(peer[0])
                    || peer[0] instanceof X509Certificate && matchesHost(hostname, (X509Certificate)peer[0]))) {
                System.out.println("Accepted SSL communication with server "+hostname);
                return true;
            }
        } catch (Exception e) {
            // Host name cannot be verified
        }
        // Reached on any mismatch or exception.
        System.out.println("Rejected SSL communication with server "+hostname+": host name does not match the certificate");
        return false;
    }

    /* Checks the host name against the subject alternative names or the Common Name of a certificate */

    private boolean matchesHost(String host, X509Certificate cert) throws IOException, CertificateException {
        // Both sides are lower-cased with Locale.ROOT, so the comparison ignores case the same way
        // in any default locale.
        String h = host.toLowerCase(Locale.ROOT);
        // Square brackets around an IPv6 literal host are removed before comparing.
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length()-1);
        }
        boolean hasDns = false;
        Collection<List<?>> alt = cert.getSubjectAlternativeNames();
        if (alt != null) {
            for (List<?> e : alt) {
                // Each entry is a list of type and value; entries whose value is not a String are
                // skipped.
                if (e.size() < 2 || !(e.get(0) instanceof Integer) || !(e.get(1) instanceof String)) {
                    continue;
                }
                int type = ((Integer) e.get(0)).intValue();
                String name = ((String) e.get(1)).toLowerCase(Locale.ROOT);
                // Type 2 is a dNSName and type 7 an iPAddress; IP addresses must match as exact
                // text.
                if (type == 2) {
                    hasDns = true;
                    if (matchesName(h, name)) {
                        return true;
                    }
                } else if (type == 7 && name.equals(h)) {
                    return true;
                }
            }
        }
        // The common name is used only when the certificate has no DNS alternative names. For
        // example, a certificate listing only an IP address still falls back to its CN for a host
        // name.
        return !hasDns && matchesName(h, getCN(cert).toLowerCase(Locale.ROOT));
    }

    /* Compares a host name with a certificate name, allowing a wildcard for the leftmost label */

    private static boolean matchesName(String host, String pattern) {
        // A wildcard covers exactly one leftmost label. "a.example.com" gives dot 1 and the tail
        // ".example.com", equal to the pattern's tail. "example.com" gives ".com" and
        // "a.b.example.com" gives ".b.example.com", and both fail.
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            // dot>0 refuses a host with no dot (indexOf gives -1) or one starting with a dot.
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }
}
