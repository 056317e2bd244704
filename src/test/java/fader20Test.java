/*
 * Drives the fader20 applet through AppletViewer and checks each page parameter by what gets
 * painted and printed. Each test opens a host window with parameters, then polls freshly painted
 * frames for expected colours. It also polls the console, where both the applet's messages and the
 * host's showDocument requests land through the captured System.out. Every wait goes through
 * await, which polls every 2 ms and fails the test after 20 seconds. After each test the window is
 * closed, and the test waits until no thread is inside fader20.run before System.out is restored.
 */
import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;

/**
  Each job of the applet, run in the stand-in host under a display */

public class fader20Test {

	/**
	 * The applet's preferred size; paint and colours scan exactly this area, so all three must
	 * agree.
	 */
	private static final int W = 460, H = 60;
	private static final String
		AUTHOR = "AuthorEmail=fox.fader.fun@applet-history.example",
		LICENSE = "License=http://www.applet-history.example/fader20.html";
	// last fade-in colour of pairs 0, 1, 2, and the fade-out colours of pair 0 but its black
	private static final int IN0 = 0xdc1400, IN1 = 0x0064c8, IN2 = 0x00be00;
	private static final int[] OUT0 = {0xa00000, 0x640000, 0x460000, 0x3c0000, 0x320000, 0x280000, 0x1e0000, 0x140000, 0x0a0000};

	/**
	 * Stays null until open, which lets closeHost skip closing when a test failed before opening a
	 * window.
	 */
	private AppletViewer viewer;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * JUnit builds a new instance per test, so this holds the real console before captureConsole
	 * replaces it.
	 */
	private final PrintStream psConsole = System.out;
	/**
	 * Gathers every colour any check has painted; tests clear it and later assert that a colour
	 * never appeared in between.
	 */
	private final Set<Integer> setSeen = new HashSet<>();

	/**
	 * Autoflush makes each println reach the buffer at once, so awaitConsole sees it without an
	 * explicit flush.
	 */
	@Before public void captureConsole() { System.setOut (new PrintStream (out, true)); }

	@After public void closeHost() throws Exception {
		// Restoring System.out only after the effect thread has ended keeps messages printed while
		// stopping inside the buffer.
		if (viewer != null) close();
		System.setOut (psConsole);
	}

	private void open (String... asParams) throws Exception { viewer = new AppletViewer (W, H, asParams); }

	// closes the window as a user does; the host stops the applet
	private void close() throws Exception {
		// Dispatching the event runs the viewer's listener, which calls stop, then destroy, then
		// disposes the frame.
		viewer.frame.dispatchEvent (new WindowEvent (viewer.frame, WindowEvent.WINDOW_CLOSING));
		await ("the effect thread to end", () -> !effectRunning());
	}

	private static boolean effectRunning() {
		// Scans the stacks of all live threads for a frame of fader20.run, so no reference to the
		// applet's own thread is needed.
		for (StackTraceElement[] ast : Thread.getAllStackTraces().values())
			for (StackTraceElement st : ast)
				if (st.getClassName().equals ("fader20") && st.getMethodName().equals ("run")) return true;
		return false;
	}

	// paints the applet as its host does; what it has not painted stays transparent
	private BufferedImage paint() {
		// A new ARGB image is all zero, alpha included, so pixels the applet leaves alone stay
		// transparent and colours skips them.
		BufferedImage img = new BufferedImage (W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		// Calls update, the method a host repaint reaches, so the image holds whatever the applet
		// draws through it.
		viewer.applet.update (g);
		g.dispose();
		return img;
	}

	// the colours painted between x0 and x1, all of them kept in setSeen
	private Set<Integer> colours (BufferedImage img, int x0, int x1) {
		Set<Integer> set = new HashSet<>();
		// Columns run from x0 up to but not including x1, over the full height; colours (img, 0,
		// 1) reads only the left column of 60 pixels.
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < H; y++)
				if ((img.getRGB (x, y) >>> 24) != 0) set.add (img.getRGB (x, y) & 0xffffff);
		setSeen.addAll (set);
		return set;
	}

	/**
	 * Paints a new frame on each call, so every poll sees the applet's current state.
	 */
	private Set<Integer> colours() { return colours (paint(), 0, W); }

	private void await (String sWhat, BooleanSupplier b) throws Exception {
		long lDeadline = System.currentTimeMillis() + 20000;
		while (!b.getAsBoolean()) {
			// The condition is checked before the deadline, so one that turns true just in time
			// still passes.
			assertTrue ("waited for " + sWhat, System.currentTimeMillis() < lDeadline);
			Thread.sleep (2);
		}
	}

	// waits until one of the colours shows, and gives the time it was seen
	private long awaitColour (int... aiAny) throws Exception {
		// Passes as soon as any painted colour matches any argument; the fade-out tests pass
		// several shades because polling can skip frames.
		await (Integer.toHexString (aiAny[0]), () -> colours().stream().anyMatch (c -> Arrays.stream (aiAny).anyMatch (i -> i == c)));
		// Taken right after the condition held, at most one poll late, which the timing test
		// relies on.
		return System.currentTimeMillis();
	}

	private void awaitConsole (String s) throws Exception {
		await ("'" + s + "' on the console", () -> out.toString().contains (s));
	}

	// waits until the whole line shows in colour iRGB on black, and gives its pixel count, width and height
	private int[] shape (int iRGB) throws Exception {
		// Equality with exactly black and iRGB rules out intermediate shades and the background,
		// so the line is fully faded in.
		await (Integer.toHexString (iRGB), () -> colours().equals (Set.of (0, iRGB)));
		BufferedImage img = paint();
		int n = 0, x0 = W, x1 = 0, y0 = H, y1 = 0;
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				if ((img.getRGB (x, y) & 0xffffff) == iRGB) { n++; x0 = Math.min (x0, x); x1 = x; y0 = Math.min (y0, y); y1 = Math.max (y1, y); }
		// Extents are differences, so a single pixel gives width and height 0.
		return new int[] {n, x1 - x0, y1 - y0};
	}

	@Test public void linesFadeInAndOutInTurnAndStartAgain() throws Exception {
		open (AUTHOR, LICENSE, "InlineData=delay=20|time=100|pause=50|color=0|text=One|color=1|text=Two");
		awaitColour (IN0);
		awaitColour (OUT0);
		awaitColour (IN1);
		// Fade-out shades of pair 1; seeing IN0 afterwards shows the sequence wrapped back to One.
		awaitColour (0x0050a0, 0x003c78, 0x002850, 0x001428, 0x000a1e, 0x000014, 0x00000a);
		awaitColour (IN0);
	}

	@Test public void afterTheLastLineTheLoopLineFollows() throws Exception {
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=50|pause=10|color=0|text=One|loop=here|color=1|text=Two|color=2|text=Three");
		awaitColour (IN2);
		// Cleared once Three has shown, so only the colours of the next round are kept.
		setSeen.clear();
		awaitColour (IN1);
		awaitColour (IN2);
		// After Three the loop restarts at Two, so One's colour must not return.
		assertFalse (setSeen.contains (IN0));
		// with no text after the loop line, the effect ends after the last text
		close();
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=50|pause=10|text=One|loop=here|color=1");
		awaitColour (IN0);
		await ("the effect thread to end", () -> !effectRunning());
	}

	@Test public void withoutInlineDataTheDataFileBesideThePageIsRead() throws Exception {
		// AppletViewer takes the current directory as the document base, so the relative Data path
		// names this same file.
		Files.writeString (Paths.get ("target/fader-data.txt"), "delay=5\ncolor=1\ntext=From a file\n");
		open (AUTHOR, LICENSE, "Data=target/fader-data.txt");
		awaitColour (IN1);
	}

	@Test public void aDataFileThatCannotBeOpenedLeavesTheBackground() throws Exception {
		open (AUTHOR, LICENSE, "bgColor=336699", "Data=target/no-such-file.txt");
		awaitConsole ("Fader: Could not open data-URL!");
		assertEquals (Set.of (0x336699), colours());
	}

	@Test public void colorPicksAPairAndFallsBackToPairZero() throws Exception {
		// Colours 9, -1 and x all fall back to pair 0, giving the order awaited below.
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=50|pause=10|color=2|text=A|color=9|text=B|color=1|text=C|color=-1|text=D|color=1|text=E|color=x|text=F");
		for (int i : new int[] {IN2, IN0, IN1, IN0, IN1, IN0}) awaitColour (i);
		awaitConsole ("Fader: Could not parse number");
	}

	@Test public void colorinAndColoroutFillTheirTables() throws Exception {
		// The colour set by colorin1 must appear as a fade-in colour and the one set by colorout1
		// as a fade-out colour.
		open (AUTHOR, LICENSE, "InlineData=delay=5|colorin1=#ff00ff|colorout1=$00ffff|color=1|text=Own");
		awaitColour (0xff00ff);
		awaitColour (0x00ffff);
		// slots beyond the tables fall back to pair 0 and sequence 0
		close();
		open (AUTHOR, LICENSE, "InlineData=delay=5|transition5=0|colorin3=#ffff00|colorout3=$0000ff|color=3|text=Own");
		awaitColour (0xffff00);
		awaitColour (0x0000ff);
	}

	@Test public void fadeinAndFadeoutFollowTheirSequences() throws Exception {
		// A is drawn left of x=230, B right of it; B starts 200 frames after A
		open (AUTHOR, LICENSE, "bgColor=ffffff", "InlineData=delay=5|time=300|pause=10|space=100|transition1=0,200|fadein=1|fadeout=1|text=AB|fadein=9|fadeout=-1|color=1|text=C");
		// At this point B's half shows only the white background.
		await ("A in before B", () -> { BufferedImage img = paint(); return colours (img, 0, 230).contains (IN0) && colours (img, 230, W).equals (Set.of (0xffffff)); });
		await ("A out before B", () -> { BufferedImage img = paint(); return colours (img, 0, 230).contains (0) && colours (img, 230, W).contains (IN0); });
		awaitColour (IN1);
	}

	@Test public void fontSizeStyleAndSpaceShapeTheText() throws Exception {
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=300|pause=10|text=WW|color=1|size=40|text=WW|color=0|style=plain|text=WW|color=1|font=Serif|text=WW|color=0|space=40|text=WW");
		// Colours alternate from line to line, so each shape call waits for the next line rather
		// than the one before it.
		int[] a24 = shape (IN0), a40 = shape (IN1), aPlain = shape (IN0), aSerif = shape (IN1), aSpace = shape (IN0);
		assertTrue (a40[2] > a24[2]);
		assertTrue (aPlain[0] < a40[0]);
		assertFalse (Arrays.equals (aSerif, aPlain));
		// Font, size and style carry over to the last line, so only the spacing differs; the
		// expected growth in width is the new space, 40, less 15.
		assertEquals (40 - 15, aSpace[1] - aSerif[1]);
	}

	@Test public void delayTimeAndPauseSetTheTimings() throws Exception {
		// each value is above its default by more than the margin
		open (AUTHOR, LICENSE, "bgColor=ffffff", "InlineData=delay=150|time=3000|pause=1500|text=A|color=1|text=B");
		long lFirst = awaitColour (0x281400), lIn = awaitColour (IN0), lOut = awaitColour (OUT0);
		await ("the end of the fade-out", () -> colours().equals (Set.of (0xffffff, 0)));
		long lEnd = System.currentTimeMillis(), lNext = awaitColour (0x000028);
		// Each bound sits below its configured value by the margin, leaving room for polling and
		// scheduling delays.
		assertTrue ("delay", lIn - lFirst >= 900);
		assertTrue ("time", lOut - lIn >= 2500);
		assertTrue ("pause", lNext - lEnd >= 1100);
	}

	@Test public void bgColorSetsTheBackgroundOrBlack() throws Exception {
		open ("bgColor=336699");
		await ("the background", () -> colours (paint(), 0, 1).equals (Set.of (0x336699)));
		// A five-digit value, a non-hex value and an empty value must each print the message and
		// fall back to black.
		for (String s : new String[] {"12345", "gggggg", ""}) {
			close();
			open ("bgColor=" + s);
			awaitConsole ("Fader: Not a valid color-value (" + s + ")");
			await ("black", () -> colours (paint(), 0, 1).equals (Set.of (0)));
		}
	}

	@Test public void aClickOpensTheLinkOfTheLineInItsTarget() throws Exception {
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=300|link=sub/page.html|target=_blank|text=A|link=none|color=1|text=B");
		awaitColour (IN0);
		// Calls the applet's mouseDown handler directly with a null event at pixel (1, 1).
		viewer.applet.mouseDown (null, 1, 1);
		// The link is resolved against the document base, the current directory, and the host
		// prints it with its target.
		assertTrue (out.toString().contains ("Open " + new File ("sub/page.html").getAbsoluteFile().toURI().toURL() + " in _blank"));
		awaitColour (IN1);
		out.reset();
		viewer.applet.mouseDown (null, 1, 1);
		// After link=none the second line opens nothing, so the cleared console stays empty.
		assertEquals ("", out.toString());
	}

	@Test public void withoutTheLicenceParametersTheNoticeShows() throws Exception {
		open ("InlineData=color=1|text=Mine");
		awaitConsole ("Fader requires that you provide these parameters");
		awaitColour (IN0);
		viewer.applet.mouseDown (null, 1, 1);
		assertTrue (out.toString().contains ("Open http://www.applet-history.example/fader20.html in _self"));
		close();
		out.reset();
		// A License value other than the expected one brings the notice back as well.
		open (AUTHOR, "License=http://elsewhere.example/", "InlineData=color=1|text=Mine");
		awaitConsole ("Fader requires that you provide these parameters");
	}

	@Test public void dataWithoutAnyCommandLeavesTheBackground() throws Exception {
		// One item has no name, one no value, and one no equals sign.
		open (AUTHOR, LICENSE, "bgColor=336699", "InlineData=no command|=x|y=");
		awaitConsole ("Fader: Could not read any data!");
		assertEquals (Set.of (0x336699), colours());
	}

	@Test public void theHostStopsAndRestartsTheEffect() throws Exception {
		open (AUTHOR, LICENSE, "InlineData=delay=5|time=50|pause=1000|text=A|color=1|text=B");
		awaitColour (IN0);
		// stopped in the pause after A has faded out
		await ("A to fade out", () -> colours().equals (Set.of (0)));
		// Stopped directly by the host, not by closing the window, so start can resume in the same
		// frame.
		viewer.applet.stop();
		await ("the effect thread to end", () -> !effectRunning());
		setSeen.clear();
		viewer.applet.start();
		awaitColour (IN1);
		// After the restart the next line follows, and A is not faded in again.
		assertFalse (setSeen.contains (IN0));
		close();
		assertFalse (viewer.frame.isDisplayable());
		// stopped before the first glyphs are drawn, which may clear the interrupt
		open (AUTHOR, LICENSE, "InlineData=size=37|text=Stopped at once");
		viewer.applet.stop();
		await ("the effect thread to end", () -> !effectRunning());
	}
}
