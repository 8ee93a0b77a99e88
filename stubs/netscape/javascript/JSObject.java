/**
 * Stand-in for the browser plug-in's JavaScript bridge: the page window prints each call that the
 * applet makes on standard output, one line each.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

   public abstract Object call(String sMethod, Object[] aArgs);

   public abstract Object eval(String sScript);

   /**
    * Hands the applet its page window
    */
   public static JSObject getWindow(Applet apApplet) {
     return new JSObject() {
       public Object call(String sMethod, Object[] aArgs) {
         // Prints aArgs[0] only; a real call invokes sMethod.
         System.out.println(aArgs[0]);
         return null;
       }

       public Object eval(String sScript) {
         System.out.println(sScript);
         return null;
       }
     };
   }
}
