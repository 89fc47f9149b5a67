/*
 * Runs the yavs applet end to end as a browser host would and checks loading, pseudo-HTML layout,
 * scrolling and pausing, links, mouse hold and drag, colours, padding and background tiling. Each
 * test writes a message file into a temporary folder. open wires a Host and shows the applet in a
 * Frame; run also waits until the applet reports running and then calls start. Private fields are
 * read, and private methods called, by reflection under the applet's monitor. close restores
 * System.out and stops and disposes every applet a test opened.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the applet as a host does: a stub and context answer its parameters from the test, it sits
 * in a shown Frame, init and start are called, and mouse events go through handleEvent.
 */
public class yavsTest {

   /**
    * W and H are the applet's size and the width and height that screen and has index by; RED and
    * BLUE are 24-bit RGB values compared against pixels with alpha masked off.
    */
   final int W = 300, H = 200, RED = 0xff0000, BLUE = 0x0000ff;

   //The host's part: parameters, document base, images, status line and showDocument
   class Host implements AppletStub, AppletContext {
      /**
       * HashMap accepts null values, so putting null for MSGTEXT makes getParameter return null
       * just as an absent key would.
       */
      Map<String, String> params = new HashMap<>();
      /**
       * These record the last showStatus text and the last showDocument call, with the URL and
       * target joined by a space, for tests to assert on.
       */
      String status, shown;
      public boolean isActive() {return true;}
      public URL getDocumentBase() {return base;}
      public URL getCodeBase() {return base;}
      public String getParameter(String name) {return params.get(name);}
      public AppletContext getAppletContext() {return this;}
      public void appletResize(int w, int h) {}
      public AudioClip getAudioClip(URL url) {return null;}
      public Image getImage(URL url) {return Toolkit.getDefaultToolkit().createImage(url);}
      public Applet getApplet(String name) {return null;}
      public Enumeration<Applet> getApplets() {return Collections.emptyEnumeration();}
      public void showDocument(URL url) {shown = url + " _self";}
      public void showDocument(URL url, String target) {shown = url + " " + target;}
      public void showStatus(String s) {status = s;}
      public void setStream(String key, InputStream stream) {}
      public InputStream getStream(String key) {return null;}
      public Iterator<String> getStreamKeys() {return null;}
   }

   /**
    * A fresh folder per test, removed afterwards, so msg.txt and bg.png from one test never reach
    * another.
    */
   @Rule public TemporaryFolder dir = new TemporaryFolder();
   /**
    * Serves as both document and code base, so relative MSGTEXT, BGIMAGE and HREF values resolve
    * inside the temporary folder.
    */
   URL base;
   yavs applet;
   Host host;
   /**
    * A test may call open more than once, so every frame is kept for close to stop and dispose.
    */
   List<Frame> frames = new ArrayList<>();
   /**
    * Captures the applet's printed error messages from init onward; out keeps the real stream for
    * close to restore.
    */
   ByteArrayOutputStream console = new ByteArrayOutputStream();
   PrintStream out = System.out;

   //Writes the message file and starts an applet on it with init() only; params are name, value
   void open(String text, String... params) throws Exception {
      base = dir.getRoot().toURI().toURL();
      Files.write(new File(dir.getRoot(), "msg.txt").toPath(), text.getBytes("ISO-8859-1"));
      host = new Host();
      // Set before the loop so a params pair can override the default, including with null or an
      // empty string.
      host.params.put("MSGTEXT", "msg.txt");
      for (int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
      applet = new yavs();
      // The stub must be set before init so the applet's parameter lookups reach host.
      applet.setStub(host);
      Frame frame = new Frame();
      frame.setUndecorated(true);
      // With no layout manager, the bounds below fix both frame and applet at W by H from the
      // origin, which screen and has rely on.
      frame.setLayout(null);
      frame.add(applet);
      frame.setBounds(0, 0, W, H);
      applet.setBounds(0, 0, W, H);
      frame.setVisible(true);
      frames.add(frame);
      // Autoflush makes every println visible in console at once, and redirecting before init
      // catches init's own messages.
      System.setOut(new PrintStream(console, true));
      // Only init is called here, so a test can look at the screen while the message file is still
      // loading.
      applet.init();
   }

   /**
    * start is held back until running is true, so scrolling begins only after the message is laid
    * out.
    */
   void run(String text, String... params) throws Exception {
      open(text, params);
      waitFor(() -> (Boolean) get("running"));
      applet.start();
   }

   @After
   public void close() {
      System.setOut(out);
      for (Frame frame : frames) {
         ((yavs) frame.getComponent(0)).stop();
         frame.dispose();
      }
   }

   Object get(String name) throws Exception {
      Field f = yavs.class.getDeclaredField(name);
      f.setAccessible(true);
      // Field.get boxes primitives, so callers cast the result to Integer, Boolean or Long.
      synchronized (applet) {return f.get(applet);}
   }

   void waitFor(Callable<Boolean> condition) throws Exception {
      // Polls every 10 ms and fails with "timed out" once 20 seconds pass with the condition still
      // false.
      for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10))
         assertTrue("timed out", System.currentTimeMillis() < end);
   }

   //Scroll position in pixels: line counter times line height plus the raster offset
   int pos() throws Exception {
      // Holding the lock across all three reads keeps them from one moment; with lineCtr 2,
      // fontHeight 15 and rastCtr 4 the result is 34.
      synchronized (applet) {
         return (Integer) get("lineCtr") * (Integer) get("fontHeight") + (Integer) get("rastCtr");
      }
   }

   int[] screen() throws Exception {
      BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
      // The offscreen buffer is copied under the applet's lock, like every other reading; pixels
      // come back row by row, so x,y is at y * W + x.
      synchronized (applet) {img.getGraphics().drawImage((Image) get("offscreen"), 0, 0, null);}
      return img.getRGB(0, 0, W, H, null, 0, W);
   }

   //Does colour rgb appear in the rows y0 to y1 (exclusive) and the columns x0 to x1?
   boolean has(int[] screen, int rgb, int x0, int x1, int y0, int y1) {
      for (int y = y0; y < y1; y++)
         for (int x = x0; x < x1; x++)
            if ((screen[y * W + x] & 0xffffff) == rgb) return true;
      return false;
   }

   //The screen shows just the two lines that printInitial draws for them
   void assertShows(String line1, String line2) throws Exception {
      // The current screen is taken first; printInitial then draws the expected lines into the
      // same buffer, and the two pixel arrays must match.
      int[] shown = screen();
      Method m = yavs.class.getDeclaredMethod("printInitial", String.class, String.class);
      m.setAccessible(true);
      m.invoke(applet, line1, line2);
      assertArrayEquals(line1 + " / " + line2, screen(), shown);
   }

   void mouse(int id, int x, int y) {
      // The event goes straight to handleEvent on the test thread, with no key and no modifiers.
      applet.handleEvent(new Event(applet, 0, id, x, y, 0, 0));
   }

   //Display line i: its elements' text joined
   String line(int i) throws Exception {
      String[] msg = (String[]) get("txtMsg");
      int first = ((int[]) get("txtIndex"))[i], count = ((int[]) get("txtElements"))[i];
      String s = "";
      for (int j = 0; j < count; j++) s += msg[first + j];
      return s;
   }

   int attr(int line) throws Exception {
      // The attribute word of a display line's first element.
      return ((int[]) get("txtMsgAttr"))[((int[]) get("txtIndex"))[line]];
   }

   String text(int lines) {
      String s = "";
      // Each sentence is wider than W, so text(n) lays out as about 2n rows.
      for (int i = 0; i < lines; i++)
         s += "Line " + i + " of the text, which is long enough to wrap onto a second line.<BR>";
      return s;
   }

   //Job 1
   @Test
   public void showsTheWaitTextWhileTheMessageFileLoads() throws Exception {
      open("Hello <B>world</B>");
      assertShows("Downloading data.", "Please wait...");
      waitFor(() -> (Boolean) get("running"));
      assertEquals("Hello world", line(0));

      // A second applet replaces applet; the first stays in frames for close.
      open("Hello", "WAITTEXT", "NO");
      assertShows("", "");
   }

   @Test
   public void aMissingOrUnreadableMessageFileIsReportedAndNeverStarts() throws Exception {
      // Each case is a MSGTEXT value with the two lines expected on screen: null and empty are
      // parameter errors, a missing file is an I/O error.
      String[][] cases = {{null, "Parameter error:", "No text file given."},
         {"", "Parameter error:", "No text file given."}, {"none.txt", "I/O error", "reading text file."}};
      for (String[] c : cases) {
         open("Hello", "MSGTEXT", c[0]);
         ((Thread) get("setup")).join(20000);
         assertShows(c[1], c[2]);
         assertFalse((Boolean) get("running"));
      }
   }

   //Job 2
   @Test
   public void laysOutThePseudoHtml() throws Exception {
      open(": a comment line\n<B>Bold</B> <I>it</I> <FONT COLOR=\"#00ff00\">green</FONT><BR>"
         + "<CENTER>mid</CENTER><P>&lt;a&gt; &quot;q&quot; x&nbsp;y &amp;lt; <BLINK>no\n"
         + "<FONT SIZE=3>" + text(1).replace("<BR>", "") + "</FONT>");
      waitFor(() -> (Boolean) get("running"));
      int[] attrs = (int[]) get("txtMsgAttr"), width = (int[]) get("txtMsgWidth");
      int[] count = (int[]) get("txtElements"), start = (int[]) get("txtStart");
      String[] msg = (String[]) get("txtMsg");
      assertEquals("Bold it green", line(0));
      // Elements 0, 2 and 4 are Bold, it and green, with spaces as their own elements; green keeps
      // its colour in the low 24 bits.
      assertEquals(0x1000000, attrs[0] & 0x3000000);
      assertEquals(0x2000000, attrs[2] & 0x3000000);
      assertEquals(0x400ff00, attrs[4] & 0x4ffffff);
      assertEquals("mid", line(1));
      // A centred line starts further in than the 5 pixel left edge.
      assertTrue(start[1] > 5);
      assertEquals(0, count[2]);
      // Entities are decoded once, so &amp;lt; stays as the text &lt;, and &nbsp; and the newline
      // both become spaces.
      assertTrue(line(3), line(3).startsWith("<a> \"q\" x y &lt; no Line 0"));
      // Five display lines: Bold, mid, the empty <P> line, and the long last line wrapped in two.
      assertEquals(5, count.length);
      // The width array is flat in line order, so k runs on across lines while each line's widths
      // are summed.
      for (int i = 0, k = 0; i < count.length; i++) {
         int sum = 0;
         for (int j = 0; j < count[i]; j++) sum += width[k++];
         assertTrue(sum < W - 10);
      }
      assertTrue(console.toString().contains("Unknown pseudo-HTML tag: <BLINK>"));
      assertTrue(console.toString().contains("Unknown attribute found in 'FONT' tag: SIZE"));
      assertFalse(String.join("", msg).contains("comment"));
   }

   //Job 3
   @Test
   public void scrollsUpPausesAndComesRound() throws Exception {
      // One pixel per step and a 3000 ms hold on the <PAUSE> line.
      run("one<BR><PAUSE><BR>two", "SPEED", "1", "PAUSE", "3000");
      int p = pos();
      waitFor(() -> pos() > p);
      waitFor(() -> (Boolean) get("pause"));
      assertEquals(1, get("lineCtr"));
      Thread.sleep(500);
      assertEquals(1, get("lineCtr"));
      assertEquals(0, get("rastCtr"));
      waitFor(() -> get("lineCtr").equals(2));
      waitFor(() -> get("lineCtr").equals(0));
   }

   //Job 4: the link sits on the second row while the <PAUSE> line holds at the top
   @Test
   public void aLinkShowsItsAltAndOpensItsHref() throws Exception {
      // The 60000 ms hold keeps the link still on row 1 for the whole test; rows start 5 pixels
      // down and are fontHeight high.
      run("<PAUSE><BR><A HREF=\"page.html\" ALT=\"Go > there\">here</A> and on", "PAUSE", "60000",
         "SPEED", "1");
      waitFor(() -> (Boolean) get("pause"));
      int fh = (Integer) get("fontHeight");
      assertTrue(has(screen(), BLUE, 0, W, 5 + fh, 5 + 2 * fh));
      // x 7 falls on the start of "here"; hovering shows ALT in the status line and turns the link
      // red.
      mouse(Event.MOUSE_MOVE, 7, 5 + fh + fh / 2);
      assertEquals("Go > there", host.status);
      assertTrue(has(screen(), RED, 0, W, 5 + fh, 5 + 2 * fh));
      mouse(Event.MOUSE_DOWN, 7, 5 + fh + fh / 2);
      mouse(Event.MOUSE_UP, 7, 5 + fh + fh / 2);
      assertEquals(new URL(base, "page.html") + " _self", host.shown);
   }

   @Test
   public void aWrappedLinkIsHighlightedOnBothLines() throws Exception {
      // Unquoted attribute values; the long link text wraps onto rows 1 and 2.
      run("<PAUSE><BR><A HREF=x.html TARGET=side COLOR=#00ff00 LINK=#ff00ff>" + text(1) + "</A>",
         "PAUSE", "60000", "SPEED", "1");
      waitFor(() -> (Boolean) get("pause"));
      int fh = (Integer) get("fontHeight");
      // Hovering on row 2 must recolour both rows in the LINK colour, and with no ALT the status
      // shows the HREF.
      mouse(Event.MOUSE_MOVE, 7, 5 + 2 * fh + fh / 2);
      int[] screen = screen();
      for (int row = 1; row <= 2; row++) {
         assertTrue(has(screen, 0xff00ff, 0, W, 5 + row * fh, 5 + (row + 1) * fh));
         assertFalse(has(screen, 0x00ff00, 0, W, 5 + row * fh, 5 + (row + 1) * fh));
      }
      assertEquals("x.html", host.status);
      mouse(Event.MOUSE_DOWN, 7, 5 + 2 * fh + fh / 2);
      mouse(Event.MOUSE_UP, 7, 5 + 2 * fh + fh / 2);
      assertEquals(new URL(base, "x.html") + " side", host.shown);
   }

   //Job 5
   @Test
   public void theMouseHoldsAndDragsTheText() throws Exception {
      run(text(30), "SPEED", "20");
      int fh = (Integer) get("fontHeight"), p0 = pos();
      // Waiting past three lines makes sure the scroller is under way before the mouse enters.
      waitFor(() -> pos() > p0 + 3 * fh);
      mouse(Event.MOUSE_ENTER, 100, 100);
      // The first 500 ms lets the hold take effect; the next 300 ms must show no movement.
      Thread.sleep(500);
      int p = pos();
      Thread.sleep(300);
      assertEquals(p, pos());
      mouse(Event.MOUSE_EXIT, 100, 100);
      waitFor(() -> pos() > p);

      //A host sends GOT_FOCUS, at 0,0, when the button goes down: the drag goes on. The lock keeps
      // the scroller out between the readings.
      synchronized (applet) {
         mouse(Event.MOUSE_DOWN, 100, 100);
         mouse(Event.GOT_FOCUS, 0, 0);
         int d = pos();
         mouse(Event.MOUSE_DRAG, 100, 80);
         // Drags are measured from the press point: 20 pixels up moves the text 20 forward, 20
         // down moves it 20 back from the same start.
         assertEquals(d + 20, pos());
         mouse(Event.MOUSE_DRAG, 100, 120);
         assertEquals(d - 20, pos());
         mouse(Event.MOUSE_UP, 100, 120);
      }

      // With MOUSEOVERHOLD NO, entering does not stop the scroll.
      run(text(30), "SPEED", "20", "MOUSEOVERHOLD", "NO");
      mouse(Event.MOUSE_ENTER, 100, 100);
      int q = pos();
      waitFor(() -> pos() > q);
   }

   //Job 6
   @Test
   public void drawsInItsColoursInsideThePadding() throws Exception {
      run(text(30), "BGCOLOR", "#0000ff", "FGCOLOR", "#ffff00", "HPAD", "20", "VPAD", "30",
         "SPEED", "1", "WAITTEXT", "NO");
      waitFor(() -> (Integer) get("lineCtr") > 3);
      int[] screen = screen();
      assertEquals(BLUE, screen[0] & 0xffffff);
      // Yellow text appears inside the 20 pixel side and 30 pixel top and bottom padding and in
      // none of the four margins.
      assertTrue(has(screen, 0xffff00, 20, W - 20, 30, H - 30));
      assertFalse(has(screen, 0xffff00, 0, 20, 0, H));
      assertFalse(has(screen, 0xffff00, W - 20, W, 0, H));
      assertFalse(has(screen, 0xffff00, 0, W, 0, 30));
      assertFalse(has(screen, 0xffff00, 0, W, H - 30, H));
   }

   @Test
   public void aBackgroundImageIsTiledOrLeftOutWhenItCannotLoad() throws Exception {
      BufferedImage tile = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
      // A 3 by 3 tile with red only at its top-left pixel.
      for (int i = 0; i < 9; i++) tile.setRGB(i % 3, i / 3, i == 0 ? RED : 0x00ff00);
      ImageIO.write(tile, "png", new File(dir.getRoot(), "bg.png"));
      run("Hello", "BGIMAGE", "bg.png");
      int[] screen = screen();
      // Repeats every 3 pixels, so 0,0 and 3,3 are red and 1,0 is green.
      assertEquals(RED, screen[0] & 0xffffff);
      assertEquals(0x00ff00, screen[1] & 0xffffff);
      assertEquals(RED, screen[3 * W + 3] & 0xffffff);

      // An image that cannot load is left out and BGCOLOR shows instead.
      run("Hello", "BGIMAGE", "none.png", "BGCOLOR", "#0000ff");
      assertEquals(BLUE, screen()[0] & 0xffffff);
   }

   @Test
   public void unreadableParametersFallBackToTheirDefaults() throws Exception {
      // Each value fails to parse; the defaults are font size 10, white background, black text,
      // and no sleep for a negative speed.
      open("Hello", "FONTSIZE", "big", "BGCOLOR", "#nothex", "SPEED", "-5", "FGCOLOR", "");
      waitFor(() -> (Boolean) get("running"));
      assertEquals(10, get("fontSize"));
      assertEquals(Color.white, get("bgColor"));
      assertEquals(Color.black, get("fgColor"));
      assertEquals(0L, get("scrollSleep"));
      assertTrue(console.toString().contains("Error in parsing FONTSIZE"));
      assertTrue(console.toString().contains("Error in parsing BGCOLOR"));
   }

   //Job 7
   @Test
   public void stopEndsTheScrollerAndStartBeginsAnother() throws Exception {
      run("one<BR>two", "SPEED", "1");
      // The thread is taken before stop, since start creates a new one.
      Thread scroller = (Thread) get("scroller");
      applet.stop();
      scroller.join(20000);
      assertFalse(scroller.isAlive());
      int p = pos();
      applet.start();
      waitFor(() -> pos() != p);
   }

   @Test
   public void tagAttributesAreScannedOrRefused() throws Exception {
      // A bare applet without stub or init is enough, as getTagAttribute works only on its
      // arguments and fields.
      applet = new yavs();
      Method scan = yavs.class.getDeclaredMethod("getTagAttribute", String.class, int.class);
      scan.setAccessible(true);
      String tag = "<A HREF=\"a>b\" ALT=x>";
      // Scanning from index 3, just after "<A ", stores the name and value in fields and returns
      // where the next attribute starts; a quoted value may hold a ">".
      int next = (Integer) scan.invoke(applet, tag, 3);
      assertEquals("HREF", get("tagAttribute"));
      assertEquals("a>b", get("tagAttrValue"));
      // The last attribute returns the tag's length.
      assertEquals(tag.length(), scan.invoke(applet, tag, next));
      assertEquals("x", get("tagAttrValue"));
      // Distinct negative codes: a doubled =, no =, an empty quoted value, and text straight after
      // a closing quote.
      assertEquals(-2, scan.invoke(applet, "<A HREF==x>", 3));
      assertEquals(-3, scan.invoke(applet, "<A HREF x>", 3));
      assertEquals(-4, scan.invoke(applet, "<A HREF=\"\">", 3));
      assertEquals(-5, scan.invoke(applet, "<A HREF=\"x\"y>", 3));
   }

   @Test
   public void aPauseLandsOnTheLineThatHoldsIt() throws Exception {
      // The pause bit must land on the display line that holds <PAUSE>, whether the tag ends that
      // line or sits inside it.
      open("one <PAUSE><BR>two<BR>three <PAUSE>four");
      waitFor(() -> (Boolean) get("running"));
      assertEquals("one ", line(0));
      assertTrue((attr(0) & 0x10000000) != 0);
      assertEquals("two", line(1));
      assertEquals(0, attr(1) & 0x10000000);
      assertEquals("three four", line(2));
      assertTrue((attr(2) & 0x10000000) != 0);
   }
}
