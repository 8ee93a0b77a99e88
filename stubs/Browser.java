/**
 * Stand-in for the web browser and its Java plug-in: shows applet A in a window as a page would.
 * Arguments: the code base URL (the device's address), then the page's params as name=value, with
 * width= and height= for the applet's size. Each line typed on standard input calls getValue().
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class Browser {

   public static void main(String[] aArgs) throws Exception {
     A a = open(aArgs);
     BufferedReader brIn = new BufferedReader(new InputStreamReader(System.in));
     while(brIn.readLine() != null) a.getValue();
   }

   /**
    * Opens the page: init(), show the window, then start()
    */
   public static A open(String[] aArgs) throws Exception {
     final URL uBase = new URL(aArgs[0]);
     final Properties pParams = new Properties();
     for(int i = 1; i < aArgs.length; i++) {
       int iEq = aArgs[i].indexOf('=');
       pParams.setProperty(aArgs[i].substring(0,iEq).toLowerCase(), aArgs[i].substring(iEq+1));
     }

     final A a = new A();
     a.setStub(new AppletStub() {
       // Always true, even after stop(), unlike a browser, where an applet is inactive from stop()
       // until start().
       public boolean isActive() { return true; }
       public URL getDocumentBase() { return uBase; }
       public URL getCodeBase() { return uBase; }
       public String getParameter(String sName) { return pParams.getProperty(sName.toLowerCase()); }
       public AppletContext getAppletContext() { return null; }
       public void appletResize(int iWidth, int iHeight) { }
     });
     a.setPreferredSize(new Dimension(Integer.parseInt(pParams.getProperty("width","200")),Integer.parseInt(pParams.getProperty("height","60"))));

     Frame frPage = new Frame(uBase.toString());
     frPage.add(a);
     frPage.addWindowListener(new WindowAdapter() {
       public void windowClosing(WindowEvent e) { a.stop(); a.destroy(); System.exit(0); }
       public void windowIconified(WindowEvent e) { a.stop(); }
       public void windowDeiconified(WindowEvent e) { a.start(); }
     });
     a.init();
     frPage.pack();
     frPage.setVisible(true);
     a.start();
     return a;
   }
}
