/*
  A plain stand-in for the browser that hosts the applet: no browser or applet viewer runs
  applets on these machines. It does the host's part and no more: page parameters, a document
  base, a window, init/start and stop/destroy, and showDocument, which prints what a browser
  would open.

  java -cp target/classes stubs/AppletViewer.java <width> <height> [name=value ...]
*/

import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.net.URL;
import java.util.*;

@SuppressWarnings ("removal")
public class AppletViewer implements AppletStub, AppletContext {

	final fader20 applet = new fader20();
	final Frame frame = new Frame();
	// Browsers look up page parameters without regard to case
	private final Map<String, String> mapParams = new TreeMap<> (String.CASE_INSENSITIVE_ORDER);
	private final URL urlDocumentBase;

	public AppletViewer (int iWidth, int iHeight, String... asParams) throws Exception {
		for (String s : asParams) {
			int i = s.indexOf ('=');
			mapParams.put (s.substring (0, i), s.substring (i+1));
		}
		// the page is taken to lie in the current directory
		urlDocumentBase = new File ("").getAbsoluteFile().toURI().toURL();

		applet.setStub (this);
		applet.setPreferredSize (new Dimension (iWidth, iHeight));
		frame.add (applet);
		frame.setTitle (applet.getAppletInfo());
		frame.addWindowListener (new WindowAdapter() {
			public void windowClosing (WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.pack();
		// once the applet is on screen, start it as a browser does
		frame.setVisible (true);
		applet.init();
		applet.start();
	}

	public static void main (String[] args) throws Exception {
		new AppletViewer (Integer.parseInt (args[0]), Integer.parseInt (args[1]),
			Arrays.copyOfRange (args, 2, args.length));
	}

	// AppletStub

	public boolean isActive() { return frame.isDisplayable(); }
	public URL getDocumentBase() { return urlDocumentBase; }
	public URL getCodeBase() { return urlDocumentBase; }
	public String getParameter (String sName) { return mapParams.get (sName); }
	public AppletContext getAppletContext() { return this; }
	// Ignores the request, where a browser resizes the applet.
	public void appletResize (int iWidth, int iHeight) {}

	// AppletContext

	public void showDocument (URL url, String sTarget) {
		System.out.println ("Open " + url + " in " + sTarget);
	}
	public void showDocument (URL url) { showDocument (url, "_self"); }
	public void showStatus (String sStatus) {}
	public AudioClip getAudioClip (URL url) { return null; }
	public Image getImage (URL url) { return null; }
	public Applet getApplet (String sName) { return null; }
	// Gives null, where a browser's context gives an enumeration of the page's applets.
	public Enumeration<Applet> getApplets() { return null; }
	public void setStream (String sKey, java.io.InputStream is) {}
	public java.io.InputStream getStream (String sKey) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
