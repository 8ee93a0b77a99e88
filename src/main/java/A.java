import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

import netscape.javascript.JSObject;

public class A extends Applet implements Runnable {
   private Thread t = null;      // Thread Object
   private JSObject win = null;
   private String sUnit;
   private int iSensor;
   private Label laTmp;
   private Socket soServer;
   private BufferedInputStream bInput;
   private BufferedOutputStream bOutput;
   private boolean boErrors,boPolling,boStart,boConnected;
   private Date dNext;
   private boolean boSend,boRun;
   private long lPRate,lDevice;
   private int iPorts;

   /**
    * Constructor
    */
   public A(){
     dNext = new Date();
     boErrors = false;
     boPolling = true;
     boStart = false;
     boConnected = false;
     boSend = false;
     boRun = false;
     lPRate = 60000;
     lDevice = 0;
     iSensor = 0;
     iPorts = 0;
     sUnit = "°C";
     laTmp = new Label();
   }

   /**
    * Error collector
    * @param sError Error String
    */
   private void error(String sError) {
      // Alerts appear only when showerrors is "on" and the page window was obtained.
      if(boErrors && win != null) win.call("alert", new Object[] { "Web-IO Applet Error: "+sError });
   }

   public void getValue() {
      // Requests an immediate reading on the next pass of the main loop, independent of polling.
      boSend = true;
   }

   /**
    * Initializer
    */
   public void init() {
     try {
       String sTmp;

       if((sTmp = getParameter("showerrors")) != null) {
         sTmp = sTmp.toLowerCase();
         if(sTmp.compareTo("on") == 0) boErrors = true;
       }

       if((sTmp=getParameter("sensor")) != null)
         try {
           // The parameter is one-based and is stored zero-based. Values below 1 select the first
           // sensor.
           iSensor = Integer.parseInt(sTmp)-1;
           if(iSensor<0) iSensor = 0;
         } catch(Exception e) {
           error(e.toString());
         }

       // The unit is limited to 32 characters.
       if((sTmp=getParameter("unit")) != null) sUnit = (sTmp.length() > 32) ? sTmp.substring(0,32) : sTmp;

       laTmp.setAlignment(Label.RIGHT);
       if((sTmp=getParameter("align")) != null) {
         sTmp = sTmp.toLowerCase();
         if(sTmp.equals("left")) laTmp.setAlignment(Label.LEFT);
         else if(sTmp.equals("center")) laTmp.setAlignment(Label.CENTER);
       }

       laTmp.setForeground(Color.black);
       if((sTmp=getParameter("fgcolor")) != null)
         try {
           // The first character is dropped, e.g. "#FF0000" becomes 0xFF0000.
           laTmp.setForeground(new Color(Integer.decode("0x"+sTmp.substring(1)).intValue()));
         } catch(Exception e) {
           error(e.toString());
         }

       laTmp.setBackground(Color.white);
       if((sTmp=getParameter("bgcolor")) != null)
         try {
           laTmp.setBackground(new Color(Integer.decode("0x"+sTmp.substring(1)).intValue()));
         } catch(Exception e) {
           error(e.toString());
         }

       if((sTmp=getParameter("device"))!=null)
         try {
           lDevice = Integer.parseInt(sTmp);
         } catch(Exception e) {
           error(e.toString());
         }

       if((sTmp = getParameter("sensorpolling")) != null) {
         sTmp = sTmp.toLowerCase();
         if(sTmp.compareTo("off") == 0) boPolling = false;
       }

       if((sTmp=getParameter("pollingrate"))!=null)
         try {
           lPRate = Integer.parseInt(sTmp);
           // Polling rates below 100 ms are raised to 100.
           if(lPRate < 100) lPRate = 100;
         } catch(Exception e) {
           error(e.toString());
         }

       setLayout(new BorderLayout());
       add("Center",laTmp);
       validate();

       boStart = true;
       win = JSObject.getWindow(this);
     }
     catch(Exception e) {
       error(e.toString());
     }
   }

   /**
    * Main Loop
    */
   public void run() {
    try {
     char[] aTmp = new char[240];
     int i = 0;
     int iTmp = 0;

     boRun = true;

     Rectangle2D rect = (new Font("Helvetica",Font.PLAIN,100)).getStringBounds("00.000"+sUnit,((Graphics2D)getGraphics()).getFontRenderContext());
     // Scales a size-100 sample to fit the applet. With a width ratio of 0.5 and a height ratio of
     // 0.8, the smaller ratio wins and iFont becomes 50.
     int iFont = (int)Math.round(100 * ((getBounds().width/rect.getWidth() > getBounds().height/rect.getHeight()) ? getBounds().height/rect.getHeight() : getBounds().width/rect.getWidth()));

     laTmp.setFont(new Font("Helvetica",Font.PLAIN,iFont));
     while(boStart) {
          try {

            int iLauf;
            String sTmp;

            setConnection(getCodeBase().getHost());
            bOutput.write("GET /version".getBytes());
            bOutput.flush();
            // Reads exactly five characters: the post-increment test runs the body for i = 0
            // through 4, and i is left at 5.
            i = 0;
            do { aTmp[i] = (char)bInput.read(); } while(i++<4);
            setConnection("");

            try {
              // The version number is taken from characters 3 and 4 of the reply, e.g. "xxx13"
              // gives 13. If parsing fails, iTmp keeps its previous value.
              iTmp = Integer.parseInt((new String(aTmp,3,2)).trim());
            } catch(Exception e) {
              error(e.toString());
            }

            // get the number of available ports
            switch(iTmp) {
              case 5:
                iPorts = 8;
                break;
              case 6:
              case 8:
              case 11:
              case 12:
              case 13:
                iPorts = 2;
                break;
              default:
                iPorts = 1;
                break;
            }
            // Every device type gets at least one port, so the loop below runs until boStart is
            // cleared.
            String[] aSensor = new String[iPorts];

            // A sensor number beyond the ports the device reports falls back to the first port.
            if(iSensor >= iPorts) iSensor = 0;

            boSend = true;
            boolean boRead = true;

            // main loop starts here
            while((iPorts > 0) && boStart) {

              if((new Date()).after(dNext) && boPolling) boSend = true;

              if(boSend) {
                if(!boConnected) setConnection(getCodeBase().getHost());
                // boRead blocks a new request until the previous reply has been read, and none is
                // sent without a connection. A pending boSend stays set until then.
                if(boRead && boConnected) {
                  boRead = false;
                  sendCommand();
                  // The next poll time advances by the rate from the previous target, not from
                  // now, so missed intervals trigger immediate catch-up requests.
                  dNext.setTime(dNext.getTime() + lPRate);
                  boSend = false;
                }
              }

              // getting sensor data
              if(boConnected && bInput.available() > 0) {
                Arrays.fill(aTmp,(char)0);
                i = 0;
                do {
                  // aTmp is used as a ring buffer, cleared of older replies. A reply longer than
                  // 240 characters wraps to index 0 and keeps only its last 240 characters.
                  // Reading stops at the first zero byte; a connection closed before it fails.
                  if(i > aTmp.length-1) i = 0;
                  aTmp[i] = (char)bInput.read();
                  if(aTmp[i] == (char)-1) throw new EOFException();
                }
                while(aTmp[i++] != 0);

                setConnection("");

                sTmp = "";

                // concatenate the received data into one string
                for(iLauf=i;iLauf<(aTmp.length+i);iLauf++) {
                  iTmp = iLauf >= aTmp.length ? iLauf - aTmp.length : iLauf;
                  if(aTmp[iTmp] != 0) sTmp += aTmp[iTmp];
                }

                // get the sensor values
                for(iLauf=(iPorts-1);iLauf>=0;iLauf--) {
                  for(int iLauf2=sTmp.length()-1;iLauf2>=0;iLauf2--) {
                    if(sTmp.charAt(iLauf2) == ';' || iLauf2 == 0) {
                      String sPart = iLauf2 > 0 ? sTmp.substring(iLauf2+1).replace(',','.') : sTmp.substring(iLauf2).replace(',','.');
                      // keep only the leading numeric part of the value
                      int iLauf3;
                      // Keeps the leading run of characters from '-' to '9' other than '/'. A
                      // minus is allowed only first and a dot never first, so "-12.5°C" becomes
                      // "-12.5".
                      for(iLauf3=0;iLauf3<sPart.length() && (sPart.charAt(iLauf3) >= '-' &&  sPart.charAt(iLauf3) <= '9' && sPart.charAt(iLauf3) != '/' && (sPart.charAt(iLauf3) != '-' || iLauf3==0) && (sPart.charAt(iLauf3) != '.' || iLauf3!=0));iLauf3++);
                      aSensor[iLauf] = sPart.substring(0,iLauf3);
                      sTmp = sTmp.substring(0,iLauf2);
                      break;
                    }
                  }
                }

                // setting the font to the maximal size
                rect = (new Font("Helvetica",Font.PLAIN,100)).getStringBounds(aSensor[iSensor]+sUnit,((Graphics2D)getGraphics()).getFontRenderContext());
                iTmp = (int)Math.round(100 * ((getBounds().width/rect.getWidth() > getBounds().height/rect.getHeight()) ? getBounds().height/rect.getHeight() : getBounds().width/rect.getWidth()));          

                // set the font-size to the maximal height and width of the applet
                if(iTmp < iFont) laTmp.setFont(new Font("Helvetica",Font.PLAIN,iTmp));

                // display the sensor value with unit
                laTmp.setText(aSensor[iSensor]+sUnit);
                // Notifies the page once per port with the device number, the zero-based port
                // index and the value.
                if(win != null) for(iLauf=0;iLauf<iPorts;iLauf++) win.eval("if(window.sensorChanged)sensorChanged("+lDevice+","+iLauf+",'"+aSensor[iLauf]+"');");

                boRead = true;
              }

              Thread.sleep(25);
            }

          } catch(Exception e) {
            // On any failure the label shows dashes, and the outer loop reconnects and asks for
            // the version again.
            laTmp.setText("----"+sUnit);
            error(e.toString());
            Thread.sleep(25);
          }
        }
        boRun = false;
       }
       catch(Exception e) {
         boRun = false;
       }
   }

   /**
    * Send a String to the Web-IO Server
    */
   private void sendCommand() {
     try {
       bOutput.write("GET /Single\r\n\r\n".getBytes());
       bOutput.flush();
     }
     catch(Exception e){
         error(e.toString());
     }
   }

   /**
    * Open and close the TCP-Connection
    * @param strIP IP-Address to connect to
    */
   private void setConnection(String strIP) {
     try {

       if(bInput != null) bInput.close();
       if(bOutput != null) bOutput.close();
       if(soServer != null) soServer.close();

       boConnected = false;

       // Callers pass "" to close the current connection without opening a new one.
       if(strIP != "") {
         int iPort = getCodeBase().getPort();
         // With no port in the code base, port 80 is used.
         if(iPort <= 0) iPort = 80;

         soServer = new Socket(strIP,iPort);

         bInput = new BufferedInputStream(soServer.getInputStream());
         bOutput = new BufferedOutputStream(soServer.getOutputStream());
         // Reads block for at most 8 seconds before throwing, which ends the current cycle.
         soServer.setSoTimeout(8000);
         boConnected = true;
       }
     }
     catch(Exception e) {
       error(e.toString());
     }
   }

   /**
    * Java Eventhandler:
    * Called each time the Applet is started or
    * each time the Applet is shown in a Webbrowser again.
    */
   public void start() {
     try {
       if(t == null || !t.isAlive()) { // check if old Thread does Exist and is Running
         boStart = true;             // stop() cleared it
         t = new Thread(this);       // Create and initialize a new Thread
         t.start();                  // Start Thread
       }
     } catch(Exception e) {
       error(e.toString());
     }
   }

   /**
    * Java Eventhandler:
    * Called each time the Applet is hidden in a Webbrowser or
    * when a Webbrowser or another Thread kills the Applet.
    */
   public synchronized void stop(){
     try {
       // Lets run() leave its loops. The wait continues until run() clears boRun, and only then is
       // the connection closed.
       boStart = false;
       while(boRun) wait(10);
       setConnection("");
     } catch(Exception e) {
     }
   }

}
