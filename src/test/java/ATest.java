/*
 * Checks applet A end to end: each test opens it through Browser.open against a Device or a
 * scripted socket server on its own loopback port, then polls its label and the captured standard
 * output. Output is redirected into a buffer before each test, so both the request lines Device
 * prints and the scripts the JSObject window prints can be asserted. tearDown stops and disposes
 * every opened applet before it restores the real output.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.awt.Color;
import java.awt.Label;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs each job of applet A as the browser stand-in shows it, against the device stand-in.
 * The page window's lines and the device's requests are read from standard output.
 */
public class ATest {
   /**
    * Device prints each request it answers and the JSObject window prints each call, so both land
    * here in order.
    */
   private ByteArrayOutputStream baOut = new ByteArrayOutputStream();
   /**
    * Taken when the test instance is built, which is before setUp swaps the stream.
    */
   private PrintStream psOld = System.out;
   /**
    * Filled by open so that tearDown can stop every applet a test created, including any left
    * running after a failed assertion.
    */
   private List<A> aApplets = new ArrayList<A>();
   /** A hung applet fails its test instead of the run */
   @Rule public Timeout tmLimit = Timeout.seconds(30);

   @Before
   public void setUp() {
     // Autoflush sends each println straight into baOut, where waitForOutput polls for it.
     System.setOut(new PrintStream(baOut,true));
   }

   @After
   public void tearDown() {
     for(A a : aApplets) {
       // Browser.open placed the applet in a Frame, so its parent is that window.
       a.stop();
       ((Window)a.getParent()).dispose();
     }
     System.setOut(psOld);
   }

   private A open(int iPort, String... aParams) throws Exception {
     String[] aArgs = new String[aParams.length+1];
     aArgs[0] = "http://127.0.0.1:"+iPort+"/";
     System.arraycopy(aParams,0,aArgs,1,aParams.length);
     A a = Browser.open(aArgs);
     aApplets.add(a);
     return a;
   }

   private static Label label(A a) {
     // The tests read the first component as the label.
     return (Label)a.getComponent(0);
   }

   /** Waits up to 10 s */
   private static void await(BooleanSupplier bsDone) throws InterruptedException {
     // 400 polls of 25 ms make the 10 s; on timeout it returns quietly, so callers assert
     // afterwards to fail with the expected and actual text.
     for(int i = 0; i < 400 && !bsDone.getAsBoolean(); i++) Thread.sleep(25);
   }

   private static void waitFor(A a, String sText) throws InterruptedException {
     await(() -> sText.equals(label(a).getText()));
     assertEquals(sText,label(a).getText());
   }

   private void waitForOutput(String sText) throws InterruptedException {
     await(() -> baOut.toString().contains(sText));
     assertThat(baOut.toString(),containsString(sText));
   }

   /** A device that answers each connection in turn with the next reply, then goes away */
   private static void serve(int iPort, String... aReplies) throws Exception {
     ServerSocket soListen = new ServerSocket(iPort,50,InetAddress.getLoopbackAddress());
     new Thread(() -> {
       try(ServerSocket so = soListen) {
         // Each reply uses up one connection; after the last, the listener closes and later
         // connects are refused.
         for(String sReply : aReplies) try(Socket soClient = so.accept()) {
           // A single read of up to 64 bytes; the reply does not depend on what was asked.
           soClient.getInputStream().read(new byte[64]);
           soClient.getOutputStream().write(sReply.getBytes("ISO-8859-1"));
         }
       } catch(Exception e) {
       }
     }).start();
   }

   @Test
   public void liveReadingFollowsChange() throws Exception {
     // Device joins the readings with semicolons, so the reply is "Device;21,5°C;-3,25°C" and a
     // zero byte, while the expected label has a decimal point.
     Device dv = new Device(18081,13,"21,5°C -3,25°C");
     dv.start();
     A a = open(18081,"sensor=2","device=7","pollingrate=200");
     waitFor(a,"-3.25°C");
     dv.setReadings("21,5°C 4,75°C");
     waitFor(a,"4.75°C");
   }

   @Test
   public void portCountChoosesSensor() throws Exception {
     new Device(18082,5,"1 2 3 4 5 6 7 8").start();
     new Device(18083,12,"1 2").start();
     new Device(18084,9,"1 2").start();
     waitFor(open(18082,"sensor=8"),"8°C");
     waitFor(open(18082,"sensor=0"),"1°C");
     waitFor(open(18083,"sensor=3"),"1°C");
     // one port: the last field is the first sensor
     waitFor(open(18084),"2°C");
   }

   @Test
   public void pageToldOfEveryPort() throws Exception {
     Device dv = new Device(18085,13,"21,5 -3,25");
     dv.start();
     waitFor(open(18085,"device=7","pollingrate=200"),"21.5°C");
     // println ends each line with the platform separator, so the expected text uses it too.
     waitForOutput("if(window.sensorChanged)sensorChanged(7,0,'21.5');"+System.lineSeparator()
       +"if(window.sensorChanged)sensorChanged(7,1,'-3.25');");
     // a shorter reply keeps nothing of the one before
     dv.setReadings("4");
     waitForOutput("if(window.sensorChanged)sensorChanged(7,0,'');"+System.lineSeparator()
       +"if(window.sensorChanged)sensorChanged(7,1,'4');");
   }

   @Test
   public void onDemandReadsOnlyWhenAsked() throws Exception {
     Device dv = new Device(18086,13,"1 2");
     dv.start();
     A a = open(18086,"sensorpolling=off","pollingrate=100");
     waitFor(a,"1°C");
     dv.setReadings("3 4");
     Thread.sleep(500);
     assertEquals("1°C",label(a).getText());
     a.getValue();
     waitFor(a,"3°C");
     // Device prints one line per answered GET /Single, so two matches mean the first reading and
     // the one getValue asked for; the -1 limit keeps a trailing empty piece, so pieces minus one
     // counts the matches.
     assertEquals(2,baOut.toString().split("GET /Single",-1).length-1);
   }

   @Test
   public void errorsShownUntilDeviceStarts() throws Exception {
     A a = open(18087,"showerrors=on");
     // Nothing listens on this port yet.
     waitFor(a,"----°C");
     waitForOutput("Applet Error: java.net.ConnectException");
     new Device(18087,1,"20").start();
     waitFor(a,"20°C");
   }

   @Test
   public void readingGoesOnAfterDeviceFails() throws Exception {
     // after a reading, a reply cut off without its zero byte, then the version asked again
     serve(18090,"typ13","Device;1;2\0","Device;3;4","typ13","Device;5;6\0");
     A a = open(18090,"showerrors=on","pollingrate=1000");
     waitFor(a,"5°C");
     // Checked once, since the EOFException was printed before the label showed 5°C.
     assertThat(baOut.toString(),containsString("Applet Error: java.io.EOFException"));
     // the device is gone for a while when the next reading is due
     waitForOutput("Applet Error: java.net.ConnectException");
     // The first server has closed its listener, so the port can be bound again.
     serve(18090,"Device;7;8\0");
     waitFor(a,"7°C");
   }

   @Test
   public void appearanceFromParameters() throws Exception {
     new Device(18088,13,"1 2").start();
     Label la = label(open(18088,"align=center","fgcolor=#FF0000","bgcolor=#0000ff"));
     assertEquals(Label.CENTER,la.getAlignment());
     assertEquals(Color.RED,la.getForeground());
     assertEquals(Color.BLUE,la.getBackground());
     String sUnit = "°C, a unit longer than thirty-two characters";
     // Each param here is malformed or too long; the assertions expect black text and the unit cut
     // to 32 characters.
     A a = open(18088,"fgcolor=#zz0000","pollingrate=x","sensor=abc","unit="+sUnit);
     waitFor(a,"1"+sUnit.substring(0,32));
     assertEquals(Color.BLACK,label(a).getForeground());
   }

   @Test
   public void stoppedAppletResumesOnStart() throws Exception {
     Device dv = new Device(18089,13,"1 2");
     dv.start();
     A a = open(18089,"pollingrate=200");
     waitFor(a,"1°C");
     a.stop();
     dv.setReadings("3 4");
     // Three 200 ms polling intervals pass while the applet is stopped.
     Thread.sleep(600);
     assertEquals("1°C",label(a).getText());
     a.start();
     waitFor(a,"3°C");
   }
}
