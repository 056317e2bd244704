import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.StreamTokenizer;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  The applet class */

public class fader20 extends Applet implements Runnable {

	// fade tables (colors, sequences)
	private Color acolFadeTab[][] = new Color [6][0];
	private int aiSequence[][] = new int [5][0];

	// image buffers
	private volatile Thread thEffect;
	private Image imgBuffer;
	private Graphics gBuffer, gComponent;
	private Color colBackground;
	private boolean bInitialized = false, bImageReady = false, bDataReady = false;
	private boolean 
		bFont1 = true,
		bFontChanged = true;

	private int 
		iAppletWidth, iAppletHeight, iFrame;

	// image format
	private int
		iColorTable, iFadeInTable, iFadeOutTable,
		iDisplayMillis = 2000,
		iPauseMillis = 500,
		iFrameMillis = 20,
		iFontSize = 24, 
		iFontSpacing = 15,
		iFontStyle = Font.BOLD,
		iYPos,
		iLoopLine;

	private String
		sFontName = "Courier",
		sLinkURL,
		sTarget = "_self";

	// font stuff
	private char[] acText;
	private Font fntCurrent1, fntCurrent2;
	private Toolkit tk;

	private Vector vCommands = new Vector (1000, 1000);
	private int iNextLine;

	private static final String
		sAUTHOREMAIL = "fox.fader.fun@applet-history.example";
	private static final String
		sLICENSE = "http://www.applet-history.example/fader20.html";


	/**
	  * Run, to interpret commands and call effects
	  */

	public void run() {

		// Initialisation happens on the effect thread, so loading the data does not hold up
		// start().
		if (!bInitialized)	initialize();

		tk = Toolkit.getDefaultToolkit();
      
		// With no usable commands, the thread ends at once and only the background stays.
		if (bDataReady) while (true) {

			interpretNextLine();

			if (bFontChanged) {
				// Font and baseline are rebuilt only after a font, size or style command.
				gBuffer.dispose();
				gBuffer = imgBuffer.getGraphics();
				// make 2 separate font-objects, used alternately by writeit()
				fntCurrent1 = new Font (sFontName, iFontStyle, iFontSize);	
				fntCurrent2 = new Font (sFontName, iFontStyle, iFontSize);	
				FontMetrics fm = getFontMetrics (fntCurrent1);
				// Centres the line vertically, e.g. height 40, ascent 20 and descent 6 give
				// (40-26)/2+20 = 27 as the baseline.
				iYPos = (iAppletHeight - fm.getMaxAscent() - fm.getMaxDescent()) / 2 + fm.getMaxAscent();
				bFontChanged = false;
			}
			
			gBuffer.setColor (colBackground);
			gBuffer.fillRect (0, 0, iAppletWidth, iAppletHeight);

			// 1st effect
			iFrame = 0;
			long timestamp = System.currentTimeMillis();
			// Fade-in uses the even colour table. The loop ends when writeit reports every char
			// finished.
			while (writeit (gBuffer, acText, iColorTable, iFadeInTable, iFrame++) == true) {
           		update (gComponent);
				tk.sync();
				// Sleeps only the rest of the frame period. If drawing overran it, the negative
				// argument makes sleep throw, and waitmilli swallows that.
				waitmilli (iFrameMillis - (int)(System.currentTimeMillis() - timestamp));
				timestamp = System.currentTimeMillis();
			}

			waitmilli (iDisplayMillis);

			// 2nd effect
			iFrame = 0;
			timestamp = System.currentTimeMillis();
			// The fade-out table is always the odd slot after the fade-in table (see
			// colorin/colorout in interpretNextLine).
			while (writeit (gBuffer, acText, iColorTable + 1, iFadeOutTable, iFrame++) == true) {
           		update (gComponent);
				tk.sync();
				waitmilli (iFrameMillis - (int)(System.currentTimeMillis() - timestamp));
				timestamp = System.currentTimeMillis();
			}

			waitmilli (iPauseMillis);
		}
	}

	/**
	  Standard applet start/stop code
	  */

	public void start() {

		// Only one effect thread runs at a time.
		if (thEffect == null) {
			thEffect = new Thread (this);
			thEffect.start();
		}
	}

	public void stop() {

		if (thEffect != null) {
			// Clearing the field lets a later start() create a fresh thread.
			thEffect.interrupt();
			thEffect = null;
		}
	}

	/**
	  Wait 'millis' milliseconds
	  */

	private void waitmilli (int millis) {
		try { Thread.sleep (millis); }
		// stop() interrupts the sleep and clears thEffect, so the effect thread ends here; Thread.stop()
		// could kill it while it held the AWT lock and hang the host.
		catch (InterruptedException e) { throw new ThreadDeath(); }
		catch (Exception e) {}
		// Drawing a glyph for the first time may swallow the interrupt.
		if (thEffect != Thread.currentThread()) throw new ThreadDeath();
	}

	/**
	  Gives the int-value for a string (0 on error)
	  */

	private static final int getInt (String s) {

		// A bad number becomes 0, which makes out-of-range indices and timings fall back to their
		// first or zero value.
		try { return Integer.parseInt (s); }
		catch (Exception e) { 
			System.out.println ("Fader: Could not parse number; Substituting 0");
			return 0;
		}

	}
	
	/**
	  Converts a '(special charged) hex-string' to a color
	  */
	
	private static final Color getColor (String s) {
		StringTokenizer st = new StringTokenizer (s.toLowerCase(), " \t\r\n#$,");
		int i = 0;
		s = st.hasMoreTokens() ? st.nextToken() : "";
		// even though block 'try' also throws nfe, this 'if' has to be here:
		// nfe would never throw (thrown before), with strings too long or too short
		if (s.length() != 6) {
			System.out.println ("Fader: Not a valid color-value ("+s+")");
			return new Color (0);
		}
		try { i = Integer.parseInt (s, 16); }
		catch (NumberFormatException nfe) { 
			System.out.println ("Fader: Not a valid color-value ("+s+")");
			return new Color (0);
		}
		return new Color (i);
	}

	/**
	  Puts a list of colors into colortable 'item'
	  */

	private final void readColortab (int item, String s) {
		StringTokenizer st = new StringTokenizer (s, " \t\r\n#$,");
		// Table length follows the number of listed colours, so each table may differ in length.
		Color[] acolTab = new Color [st.countTokens()];
		for (int i=0; i<acolTab.length; i++) acolTab [i] = getColor (st.nextToken());
		// An out-of-range slot falls back to pair 0, keeping fade-in (even) or fade-out (odd).
		if (item >= acolFadeTab.length || item < 0 ) item = item & 1;
		acolFadeTab[item] = acolTab;
		return;
	}

	/**
	  Fills a sequence at 'item' with a list of numbers
	  */

	private final void readTransition (int item, String s) {
		StringTokenizer st = new StringTokenizer (s, " \t\r\n,");
		int[] aiTab = new int [st.countTokens()];
		for (int i=0; i<aiTab.length; i++) aiTab [i] = getInt (st.nextToken());
		if (item >= aiSequence.length || item < 0 ) item = 0;
		aiSequence[item] = aiTab;
		return;
	}

	/**
	  Initialize applet; called once on applet-start
	  */

	private void initialize() {

		DataInputStream isData = null;
		StreamTokenizer stData;
		String sTemp;
		String sInline;
		boolean bDataOK = true;

		if (!bImageReady) {

			// Buffer size is fixed here, so later resizing is not reflected.
			iAppletWidth = size().width;
			iAppletHeight = size().height;
			
			imgBuffer = createImage (iAppletWidth, iAppletHeight);

			// retrieve parameters
			
			sTemp = getParameter ("bgColor");
			gBuffer = imgBuffer.getGraphics();
			if (sTemp==null) {
				colBackground = new Color (0, 0, 0);
			} else {
				colBackground = getColor (sTemp);
			}

			gBuffer.setColor (colBackground);
			gBuffer.fillRect (0, 0, iAppletWidth, iAppletHeight);
			bImageReady = true;

			// The component graphics are kept for direct redraws from the effect thread.
			gComponent = getGraphics();
			repaint();

			// generate color-tables

			readColortab (0, "281400,502800,784600,a06400,c88c00,f0b400,f0c800,e68c00,dc6400,dc1400");
			readColortab (1, "a00000,640000,460000,3c0000,320000,280000,1e0000,140000,0a0000,000000");
			readColortab (2, "000028,000050,000078,0028a0,6450c8,c878f0,646edc,0064c8");
			readColortab (3, "0050a0,003c78,002850,001428,000a1e,000014,00000a,000000");
			readColortab (4, "002828,005050,007878,00a0a0,00c8c8,00f0f0,00e6c8,00dc8c,00d250,00c814,00be00");
			readColortab (5, "00a500,008c00,007800,006400,005000,003c00,002800,001400,000000");

			// generate sequences
			
			readTransition (0,	"0");

			readTransition (1,	"0,1,2,3,4,5,4,3,2,1");

			readTransition (2,	"0,10");

			readTransition (3,	"0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,"+
									"15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,"+
									"30,31,32,33,34,35,36,37,38,39");

			// Start frames for each char in turn, giving a scattered appearance.
			readTransition (4,	"10,0,6,20,17,25,2,13,18,5,24,1,15,4,21,"+
									"7,17,11,3,20,13,1,26,18,25,9,11,1,23,6,"+
									"18,0,21,13,18,6,21,4,8,17");

			// position-weighted checksum over the author e-mail
			int iCounter = 0;
			char[] acText = sAUTHOREMAIL.toCharArray();

			for (int i=0; i < acText.length; i++)
				iCounter += i * acText[i];

			sTemp = getParameter ("Data");

			// A checksum mismatch replaces all data with an error text.
			if (iCounter != 64206) {
				sInline = "text=Error -1";

			} else if (
				!sAUTHOREMAIL.equals (getParameter ("AuthorEmail")) ||
				!sLICENSE.equals (getParameter ("License"))
			) {
				System.out.println ("Fader requires that you provide these parameters:\n"+
				" <param name=\"AuthorEmail\" value=\""+sAUTHOREMAIL+"\">"+"\n"+
				" <param name=\"License\" value=\""+sLICENSE+"\">"
				);
				sInline =  "link="+sLICENSE+
					"|text=Author information is missing!"+
					"|text=Take a look at the java console"+
					"|text=or click me";

			} else {
				sInline = getParameter ("InlineData");
			}

			// Inline data takes precedence. The "Data" parameter is read as a URL relative to the
			// page only when it is absent or empty.
			if (sInline != null && sInline.length() != 0) {
				isData = new DataInputStream (new StringBufferInputStream (sInline));

			} else {

				try {
					URL urlData = new URL (getDocumentBase(), sTemp);
					isData = new DataInputStream (urlData.openStream());

				} catch (Exception e) {
					System.out.println ("Fader: Could not open data-URL! ("+e+")");
					bDataOK = false;
				}
			}

			if (bDataOK) {

				stData = new StreamTokenizer (isData);

				// Every char, including space, becomes part of a word. Only '|', LF and CR
				// separate commands, so text may contain spaces.
				stData.wordChars (0, 255);				// enable ASCIIs 0-255 to be real chars
				stData.whitespaceChars (124, 124);		// make whitespace out of the 'pipe' char ('|')
				stData.whitespaceChars (10, 10);
				stData.whitespaceChars (13, 13);
			
				//read and parse all data
	
				try { while (stData.nextToken() == StreamTokenizer.TT_WORD) {
					int i = stData.sval.indexOf ('=');
					// Keeps only tokens with a non-empty tag before '=' and a non-empty value
					// after it. interpretNextLine relies on this when it splits on '='.
					if ( (i > 0) && (i < stData.sval.length()-1) ) {
						vCommands.addElement (stData.sval);
					}
				} } catch (Exception e) { System.out.println ("Fader: Could not read data-URL! ("+e+")"); }
				try { isData.close(); } catch (Exception e) {}
			
				if (vCommands.size()==0) {
					System.out.println ("Fader: Could not read any data!");
				} else {
					bDataReady = true;
				}
			}
		}
	}

	/**
	  Updates the screen (called by repaint())
	  */

	public void paint (Graphics gComp) {
		update (gComp);
	}

	public void update (Graphics gComp) {
		// Copies the whole buffer without clearing first, so each frame replaces the previous one
		// in one draw.
		if (bImageReady)  gComp.drawImage (imgBuffer, 0, 0, this);
	}

	/**
	  Interpret commands
	  */

	private void interpretNextLine () {

		String s, t, sTag, sVal;
		int i, iSteps = 0;
		
		boolean bContinue = true;
		// Runs commands until one "text" command is found, so each call yields exactly one line to
		// show.
		while (bContinue) {
			s = (String) vCommands.elementAt (iNextLine);
			i = s.indexOf ('=');
			sTag = s.substring (0, i).trim().toLowerCase();
			sVal = s.substring (i+1);

			//=================================== more detailed queries for every tag
			if (sTag.equals( "text")) {	acText = sVal.toCharArray(); bContinue = false; }
			if (sTag.equals( "loop")) {	iLoopLine = iNextLine; }
			if (sTag.equals( "link")) {
				if (sVal.trim().toLowerCase().equals( "none")) sLinkURL = null;
				else sLinkURL = sVal;
			}
			if (sTag.equals( "target")) { sTarget = sVal.trim(); }

			if (sTag.equals( "font"))	{ sFontName = sVal; bFontChanged = true; }
			if (sTag.equals( "size"))  { iFontSize = getInt (sVal); bFontChanged = true; }
			if (sTag.equals( "style"))	{
				sVal = sVal.toLowerCase();
				iFontStyle = Font.PLAIN;
				// Sums to the AWT style constants: bold 1, italic 2, both 3.
				if (sVal.indexOf( "bold")   != -1) iFontStyle     = (iFontStyle + Font.BOLD);
				if (sVal.indexOf( "italic") != -1) iFontStyle     = (iFontStyle + Font.ITALIC);
				bFontChanged = true;
			}
			if (sTag.equals( "delay"))	{ iFrameMillis = getInt (sVal); }
			if (sTag.equals( "space"))	{ iFontSpacing = getInt (sVal); }

			if (sTag.equals( "color")) {
				// Colours come in in/out pairs, so colour N picks slot 2N and the fade-out later
				// uses 2N+1. Out-of-range or unparsable values fall back to pair 0.
				iColorTable = 2 * getInt (sVal);
				if (iColorTable >= acolFadeTab.length || iColorTable < 0 ) iColorTable = 0;
			}
			if (sTag.equals( "fadein")) {
				iFadeInTable = getInt (sVal);
				if (iFadeInTable >= aiSequence.length || iFadeInTable < 0 ) iFadeInTable = 0;
			}
			if (sTag.equals( "fadeout")) {
				iFadeOutTable = getInt (sVal);
				if (iFadeOutTable >= aiSequence.length || iFadeOutTable < 0 ) iFadeOutTable = 0;
			}
			// The tag suffix is the slot number, e.g. "transition3" fills sequence 3 and
			// "colorout1" fills slot 3.
			if (sTag.startsWith( "transition"))	readTransition	(getInt (sTag.substring(10)), sVal);
			if (sTag.startsWith( "colorin")) 	readColortab		(2*getInt (sTag.substring(7)), sVal);
			if (sTag.startsWith( "colorout"))	readColortab		(2*getInt (sTag.substring(8))+1, sVal);

			if (sTag.equals( "time"))	{ iDisplayMillis = getInt (sVal); }
			if (sTag.equals( "pause"))	{ iPauseMillis 	= getInt (sVal); }

			// After the last command, playback resumes at the most recent "loop" line, or at 0 if
			// there was none.
			if (++iNextLine == vCommands.size()) iNextLine = iLoopLine;
			// A whole pass without a "text" command leaves no line to show, so the effect thread ends.
			if (bContinue && ++iSteps > vCommands.size()) throw new ThreadDeath();
		}
	}		

	/**
	  Perform a graphic effect: superimpose a graphic by the requested color table and write it to the graphics on the requested position
	  'iSeq' selects the transition table, describing in which sequence the graphic is superimposed.
	  returning false means that the effect was FINISHED (successful)
	  returning true means that the effect is still in progress
	  */

	private boolean writeit (Graphics g, char[] text, int iColorTab, int iSeq, int iFrame) {

		boolean bGo=false;
		if (text == null) return bGo;

		int iAlphaNumber = 0, iDeltaX, x;
		// Left edge that centres a row of fixed-width cells, e.g. width 300, spacing 15 and 10
		// chars give (300-150)/2 = 75.
		iDeltaX = (iAppletWidth - (iFontSpacing * text.length)) / 2;
		x=iDeltaX;

		// alternate between 2 font-objects (see run())
		if (bFont1) g.setFont (fntCurrent1);
		else g.setFont (fntCurrent2);
		bFont1 = !bFont1;

		// Each char gets a start frame from the sequence, which repeats when the text is longer
		// than it. The char then takes the colour at index iFrame - start. With sequence 1 and a
		// 10-colour table, char 2 starts at frame 2 and shows its last colour at frame 11.
		for (int iChar = 0;  iChar < text.length; iChar++) {

			if (iAlphaNumber == aiSequence[iSeq].length) iAlphaNumber = 0;

			if (aiSequence[iSeq][iAlphaNumber] <= iFrame) {
				if ( (iFrame - aiSequence[iSeq][iAlphaNumber]) < acolFadeTab [iColorTab].length) {
					g.setColor (acolFadeTab [iColorTab][iFrame-aiSequence[iSeq][iAlphaNumber]]);
					g.drawChars (text, iChar, 1, x, iYPos);
					bGo	= true;
				}
			} else bGo = true;

			iAlphaNumber++;
			x += iFontSpacing;
		}

		// Stays false only once every char has passed the end of its colour table, or when there
		// is no text.
		return bGo;
	}

	/**
	  * Opens url

	  */

	public boolean mouseDown (Event e, int x, int y) {

		if (sLinkURL != null) {
			try {
				// Relative links resolve against the page. A malformed URL is ignored.
				getAppletContext().showDocument (new URL (getDocumentBase(), sLinkURL), sTarget);
			} catch (Exception er) {}
		}
		return true;
	}

	/**
	  Author info
	  */
   
	public String getAppletInfo() {    
		return "Fader 2.0 by Alex Sample in 1996 (fox.fader.fun@applet-history.example)";
	}
}
