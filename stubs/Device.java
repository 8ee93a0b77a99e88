/**
 * Stand-in for the networked sensor device: answers the applet's requests on a TCP port of this
 * machine. Arguments: the port, the device type number and the readings, e.g. 8080 13 21,5°C -3,25°C.
 * Each line on standard input replaces the readings.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Device extends Thread {
   private ServerSocket soListen;
   private int iType;
   private volatile String sReadings;

   public Device(int iPort, int iType, String sReadings) throws Exception {
     soListen = new ServerSocket(iPort,50,InetAddress.getLoopbackAddress());
     this.iType = iType;
     setReadings(sReadings);
   }

   public static void main(String[] aArgs) throws Exception {
     String sReadings = "";
     for(int i = 2; i < aArgs.length; i++) sReadings += " "+aArgs[i];
     Device dv = new Device(Integer.parseInt(aArgs[0]),Integer.parseInt(aArgs[1]),sReadings);
     dv.start();
     BufferedReader brIn = new BufferedReader(new InputStreamReader(System.in));
     while((sReadings = brIn.readLine()) != null) dv.setReadings(sReadings);
   }

   /**
    * Replaces the readings, given space separated
    */
   public void setReadings(String sReadings) {
     this.sReadings = sReadings.trim().replaceAll("\\s+",";");
   }

   /**
    * Answers one request a connection: "GET /version" (no line end) and "GET /Single"
    */
   public void run() {
     while(true) {
       try(Socket soClient = soListen.accept()) {
         InputStream isIn = soClient.getInputStream();
         String sReq = "";
         int iChar;
         while(!sReq.equals("GET /version") && !sReq.endsWith("\r\n\r\n") && (iChar = isIn.read()) >= 0) sReq += (char)iChar;

         String sReply;
         if(sReq.equals("GET /version")) sReply = String.format("typ%02d",iType);
         else if(sReq.startsWith("GET /Single")) sReply = "Device;"+sReadings+"\0";
         else continue;
         System.out.println(sReq.trim());
         soClient.getOutputStream().write(sReply.getBytes("ISO-8859-1"));
       } catch(Exception e) {
         System.out.println(e);
       }
     }
   }
}
