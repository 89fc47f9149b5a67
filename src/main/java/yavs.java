import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Applet that scrolls a pseudo-HTML text file vertically. init starts a setup thread to load and
 * lay out the text, and start runs the scroller thread.
 */
public class yavs extends Applet implements Runnable {

   private Image offscreen;             //Offscreen image
   private Graphics buffer,             //Offscreen graphics
            g2;                         //Applet display graphics

   private int bgPixels[];              //Sudo background image

   PixelGrabber pg1,                    //Image grabbers
                pg2;
   MediaTracker imageTracker;           //Media tracker
   String bgImageParam;                 //Background image parameter
   private Image bgImage;               //Holds background image
   private boolean useBGImage = false,  //Use background image flag
                   downloadComplete = true; //Is background image downloaded?

   private int maxW,                    //Maximun width
               maxH,                    //Maximum height
               displayW,                //Display width
               displayH;                //Display height

   private Rectangle displayRect;       //Displayable region


   private String fontName;             //Text font's name
   private Font txtFontPlain,           //Plain text font
                txtFontBold,            //Bold text font
                txtFontItalic,          //Italic text font
                txtFontBoldItalic;      //Bold-Italic text font
   private int fontHeight,              //Text font's height
               fontDescent,             //Text font's descent
               fontSize,                //Text font's size
               spaceWidth;              //Rendered space width
   private int printOffset;             //Text print baseline offset
   private Point printStart = new Point(0,0);
                                        //Print position (x=horizontal, y=vertical)
   private FontMetrics fmPlain,         //Plain text's font metrics
                       fmBold,          //Bold text's font metrics
                       fmItalic,        //Italic text's fonte metrics
                       fmBoldItalic;    //Bold-Italic text's fonte metrics
   private Color fgColor,               //Print foreground color
                 bgColor,               //Print background color
                 hrefColor,             //Href text color
                 linkColor;             //Link text color
   private int fgColorInt;              //Foreground color, in integers
   private long scrollSleep;            //Sleep per iteration during scroll
   private int pauseMSec;               //Pause, in milliseconds
   private int hPad, vPad;              //Horizontal and vertical padding
   private long currentTime;            //Current time: for scroll sleep

   private int linkURL = -1;            //URL index of link
   private Point mousePos = new Point(-1,-1),
                 oldMousePos = new Point(-1,-1);
                                        //Mouse position, old and new

   private int lineCtr;                 //Primary line counter
   private int initialLineCtr;          //Initial line counter
   private int rastCtr;                 //Raster line value counter
   private boolean firstTime = true,    //First time through display?
                   pause = false,       //Are we at end of a message?
                   running = false,     //Are we running?
                   mouseDown = false,   //Is mouse down?
                   scrollSuspend = false,
                                        //Scroll suspension flag
                   mouseOverHold = true;
                                        //Hold display on mouse over event?
   private int maxTxtLine;              //Max lines on text file
   /**
    * For each display line: its element count, the index of its first message (-1 if empty), and
    * its starting x.
    */
   private int txtElements[],           //Number of text elements per text line
               txtIndex[],              //Index into text array for text[i][0]
               txtStart[];              //Starting x position of text
   private int maxTxtMsg;               //Max number of text messages
   private String txtMsg[];             //Holds text array
   private int txtMsgAttr[],            //Holds attribute array:
               txtMsgWidth[];           // attributes: bold, italic, color;
                                        // text element width

   private int maxURLTags;              //Holds number of urls on page
   private Color urlHrefColor[],        //Holds Href color
                 urlLinkColor[];        //Holds Active link color
   private String urlText[],            //Holds URL
                  urlStatus[],          //Holds URL status
                  urlTarget[];          //Holds URL target frame

   int NONE = 0x0;                      //No attributes

   /**
    * Attribute word layout: the low 24 bits hold either an RGB color (FONT set) or a link index
    * (URL set); bit 24 is bold, 25 italic, 26 FONT, 27 URL, 28 PAUSE, 29 CENTER. NOFONT and NOURL
    * also clear the low 24 bits, so a color and a link index never mix.
    */
   final int BOLD = 0x1000000,          //Bold font attribute
             NOBOLD = 0xfeffffff,       //Inverse of bold font
             ITALIC = 0x2000000,        //Italics font attribute
             NOITALIC = 0xfdffffff,     //Inverse of italic font
             BOLDITALIC = 0x3000000,    //Bold/italic font attribute
             FONT = 0x4000000,          //Font select attribute
             NOFONT = 0xfb000000,       //Inverse of font attribute
             COLOR = 0xffffff,          //Color value
             NOCOLOR = 0xff000000,      //Inverse of color value
             URL = 0x8000000,           //URL attribute
             NOURL = 0xf7000000,        //Inverse of URL attribute
             URLINDEX = 0xffffff,       //Index into urls
             PAUSE = 0x10000000,        //Pause on text
             NOPAUSE = 0xefffffff,      //Inverse of pause attribute
             CENTER = 0x20000000,       //Center this attribute
             NOCENTER = 0xdfffffff;     //Inverse of center attribute

   private String initial1 = "",        //Message displayed during init
                  initial2 = "";        //Initial additional message

   final char charGT = 62,              //Character constant: greater-than
              charLT = 60,              //Character constant: less-than
              charQT = 34,              //Character constant: double-quote
              charSP = 32,              //Character constant: space
              charAMP = 38;             //Character constant: ampersand

   final char equals = '=';  //'=' symbol

   final String
       strGT = "&gt;",                  //String constant: greater-than
       strLT = "&lt;",                  //String constant: less-than
       strQT = "&quot;",                //String constant: double-quote
       strSP = "&nbsp;",                //String constant: space
       strAMP = "&amp;",                //String constant: ampersand
       sp_quote = " \"",                //String constant: space + double-quotes
       delim = " <";                    //String constant: space + less-than symbol

   private Vector textVector = new Vector(),    //Input text array
                  tagVector = new Vector(),     //Attribute array
                  inputVector = new Vector(),   //Temporary input text vector
                  indexVector = new Vector();   //Temporary index vector

   private String tagAttrValue,                 //Tag's value
                  tagAttribute;                 //Tag's attribute

   private Thread setup;                //Thread for loading text file
   private Thread scroller;             //Thread for scrolling text


   public void init() {
      System.out.println("yavs: Yet Another Vertical Scroller, version 1.2\n"
         + "(c) 1998 Lee Sample http://www.scroller.example/~author");

      //Check to see if we need to download a background image.
      if ((bgImageParam = getParam("BGIMAGE", (String)null)) != null) {
         imageTracker = new MediaTracker(this);
         bgImage = getImage(getDocumentBase(), bgImageParam);
         imageTracker.addImage(bgImage, 0);
         downloadComplete = false;
      }

      //Make the offscreen buffer
      maxW = size().width; maxH = size().height;
      offscreen = createImage(maxW,maxH);
      buffer = offscreen.getGraphics(); g2 = getGraphics();

      //Create and get font attributes
      bgColor = getParam("BGCOLOR", Color.white);
      buffer.setColor(fgColor = getParam("FGCOLOR", Color.black));
      // Only the RGB bits are kept, so the value fits the 24-bit color field of an attribute word.
      fgColorInt = fgColor.getRGB() & COLOR;
      txtFontPlain = new Font(fontName = getParam("FONTNAME", "Helvetica"), Font.PLAIN, fontSize = getParam("FONTSIZE", 10));
      txtFontBold = new Font(fontName, Font.BOLD, fontSize);
      txtFontItalic = new Font(fontName, Font.ITALIC, fontSize);
      txtFontBoldItalic = new Font(fontName, Font.BOLD | Font.ITALIC, fontSize);
      // Metrics for all four styles are taken once, because strWidth measures every element with
      // the metrics of its style.
      buffer.setFont(txtFontBoldItalic); fmBoldItalic = buffer.getFontMetrics();
      buffer.setFont(txtFontItalic); fmItalic = buffer.getFontMetrics();
      buffer.setFont(txtFontBold); fmBold = buffer.getFontMetrics();
      buffer.setFont(txtFontPlain); fmPlain = buffer.getFontMetrics();
      fontHeight = fmPlain.getHeight();
      fontDescent = fmPlain.getDescent();
      // Baseline offset from the top of a line box, for example height 13 and descent 3 give 10.
      printOffset = fontHeight - fontDescent;

      //Print messages while loading
      if (!getParam("WAITTEXT", "").equals("NO")) {
         initial1 = getParam("WAITTEXT1", "Downloading data.");
         initial2 = getParam("WAITTEXT2", "Please wait...");
      }
      printInitial(initial1, initial2);

      //Thread to create buffers & load text file 
      if (setup == null) {
         setup = new Thread(this);
         setup.start();
      }
   }


   private void init2() {
      hrefColor = getParam("HREFCOLOR", Color.blue);
      linkColor = getParam("LINKCOLOR", Color.red);

      //Read in speed and pause values
      scrollSleep = getParam("SPEED", 40);
      pauseMSec = getParam("PAUSE", 2000);

      //Allow for horizontal and vertical padding
      hPad = getParam("HPAD", 5);
      vPad = getParam("VPAD", 5);
      // hPad << 1 is twice hPad. For example, width 300 and hPad 5 give 290.
      displayW = maxW - (hPad << 1);
      displayH = maxH - (vPad << 1);
      displayRect = new Rectangle(hPad, vPad, displayW, displayH);

      mouseOverHold = !(getParam("MOUSEOVERHOLD", "YES").equals("NO"));

      //Read input from text file (if any)
      String textLine, temp1, temp2;
      if ((temp1 = getParam("MSGTEXT", (String)null)) == null ||
          temp1.length() == 0) {
         printInitial("Parameter error:", "No text file given.");
         return;
      }
      DataInputStream dis = null;
      try {
         URL url = new URL(getDocumentBase(), temp1);
         dis = new DataInputStream(url.openStream());
         temp2 = "";
         String tp = "<P>", tbr = "<BR>";

         while ((textLine = dis.readLine()) != null) {

            //Ignore comments and null strings
            if (!textLine.startsWith(":") && textLine.length() != 0) {
               //Change tabs to spaces
               textLine = textLine.replace('\t', charSP);

               //Add text line to temp2 - if <p> or <br> at beginning,
               // don't add space to output.
               if (temp2.length() == 0) {
                  temp2 = textLine;
               } else {
                  String tf = textLine.toUpperCase();
                  // A line that starts with <P> or <BR> is joined without a space, so no stray
                  // space is measured at the start of the next element.
                  temp2 = temp2 + ((tf.startsWith(tp) || tf.startsWith(tbr)) ?
                     "" : " ") + textLine;
               }

               int start, brStart, tagLength;
               while (temp2.length() != 0) {
                  String tf = temp2.toUpperCase();
                  start = tf.indexOf(tp);
                  brStart = tf.indexOf(tbr);
                  // Both indexOf calls gave -1, so the sum is -2 and no <P> or <BR> remains.
                  if (start + brStart == -2) break;
                  // Split at whichever break comes first. tagLength is the length of the tag to
                  // skip: 4 for "<BR>", 3 for "<P>".
                  if (brStart != -1 && (start == -1 || start >= brStart)) {
                     start = brStart; tagLength = 4;
                  } else tagLength = 3;

                  //Input text element: text or <> element
                  if (start > 0) {
                     inputVector.addElement(temp2.substring(0, start));
                     // A <P> after text adds an extra empty element, which becomes a blank line
                     // between paragraphs.
                     if (tagLength == 3) inputVector.addElement("");
                  } else inputVector.addElement("");
                  temp2 = temp2.substring(start + tagLength);
               }

               if (!downloadComplete) downloadComplete = checkDownload();
            }
         }

         if (temp2.length() != 0) inputVector.addElement(temp2);
         dis.close();
      } catch (IOException e) {
         try {if (dis != null) dis.close();} catch (IOException e2) {}
         printInitial("I/O error", "reading text file.");
         return;
      }

      try {
         //Text input; parse HTML-like tagged text file.
         int attr, ctr, elementWtr;
         attr = ctr = elementWtr = 0;
         int fgc = fgColorInt;
         Color hrefCl = hrefColor;
         Color linkCl = linkColor;
         int c, ii;

         int maxln = inputVector.size();
         String href = "", stat = "", tgt = "";

         //Read in text; output to vectors
         for (int i = 0; i < maxln ; i++) {
            String tmp1 = "", tmp2 = "";
            ctr = 0;
            printStart.x = 0;
            // Elements are consumed from the front, so the loop count maxln is fixed before the
            // loop starts.
            tmp1 = (String)inputVector.firstElement();
            inputVector.removeElementAt(0);
            ii = tmp1.length();

            // A <PAUSE> that was not alone on its line is carried to the next line as an empty
            // PAUSE marker, placed as that line's first element.
            if ((attr & PAUSE) > 0) {
               ctr = 1;
               vectorAdd("", PAUSE, null, null, "", "", "");
               attr &= NOPAUSE;
               if (ii == 0) {
                  vectorAdd(ctr, elementWtr);
                  elementWtr++;
                  continue;
               }
            }

            //"&nbsp;" translates to a <SPACE>.

            if (ii != 0) {
               //Go through line, character by character
               char tmpstr[];
               for (tmpstr = tmp1.toCharArray(), c = 0; c < ii ; ) {
                  int cstart, cend;
                  cstart = cend = c;

                  //<HTML> tag found
                  if (tmpstr[cstart] == charLT) {
                     //Output old print string to vector
                     if (tmp2.length() != 0) {
                        ctr++;
                        vectorAdd(tmp2, attr, hrefCl, linkCl, href, stat, tgt);
                        tmp2 = "";
                        // PAUSE applies only to the first element emitted after the tag.
                        attr &= NOPAUSE;
                     }

                     //Find end of tag: ignore '>' symbols in quotes
                     for (boolean qt = false; cend < ii ; cend++) {
                        if (tmpstr[cend] == charQT) qt = !qt;
                        if (!qt && tmpstr[cend] == charGT) break;
                     }

                     //Step past the trailing > character
                     if (cend < ii) cend++;
                     String printStr = tmp1.substring(cstart, cend);
                     if (printStr.equalsIgnoreCase("<B>"))
                        attr |= BOLD;
                     else if (printStr.equalsIgnoreCase("</B>"))
                        attr &= NOBOLD;
                     else if (printStr.equalsIgnoreCase("<I>"))
                        attr |= ITALIC;
                     else if (printStr.equalsIgnoreCase("</I>"))
                        attr &= NOITALIC;
                     else if (printStr.equalsIgnoreCase("<CENTER>"))
                        attr |= CENTER;
                     else if (printStr.equalsIgnoreCase("</CENTER>"))
                        attr &= NOCENTER;
                     else if (printStr.equalsIgnoreCase("<PAUSE>")) {
                        //Special case of <PAUSE> tag: prints blank line to force stop
                        if (cstart == 0 && cend == ii) {
                           ctr = 1;
                           vectorAdd(" ", PAUSE, null, null, "", "", "");
                           attr &= NOPAUSE;
                        } else
                           attr |= PAUSE;
                     } else if (printStr.toUpperCase().startsWith("<A ")) {
                        //URL found

                              //Clear out old values; increment url counter;
                              // allow 16 million URLs
                        attr = (attr & NOCOLOR & NOFONT) | (URL + maxURLTags++);

                        //Look for attributes HREF= and ALT=/TARGET
                        //Use the Active link for the alt attribute.  Can use TARGET
                        // to send to another frame.  Can also change the HREF color
                        // & LINK color (kludges!)
                        for (int attrPos = 3; attrPos < printStr.length() - 1 &&
                           (attrPos = getTagAttribute(printStr, attrPos)) >= 0; ) {
                           try {
                           if (tagAttribute.equalsIgnoreCase("HREF"))
                              href = translateChars(tagAttrValue);
                           else if (tagAttribute.equalsIgnoreCase("ALT"))
                              stat = translateChars(tagAttrValue);
                           else if (tagAttribute.equalsIgnoreCase("TARGET"))
                              tgt = translateChars(tagAttrValue);
                           else if (tagAttribute.equalsIgnoreCase("COLOR"))
                              hrefCl = new Color(Integer.parseInt(tagAttrValue.substring(1), 16));
                           else if (tagAttribute.equalsIgnoreCase("LINK"))
                              linkCl = new Color(Integer.parseInt(tagAttrValue.substring(1), 16));
                           else System.out.println("Unknown attribute found in "
                              + "'A' tag: " + tagAttribute);
                           } catch (NumberFormatException e) {
                              System.out.println("Error in color value: " + tagAttrValue);
                           }
                        }

                        //Set default values for ALT (active link) and TARGET values
                        if (stat.length() == 0) stat = href;
                        if (tgt.length() == 0) tgt = "_self";
                     } else if (printStr.equalsIgnoreCase("</A>")) {

                        //Add FONT tag with old color
                        attr = (attr & NOURL) | (FONT + fgc);
                        stat = tgt = href = "";

                        //Reset values of HREF and LINK colors
                        hrefCl = hrefColor;
                        linkCl = linkColor;
                     } else if (printStr.toUpperCase().startsWith("<FONT ")) {

                        //Look for color attribute
                        for (int attrPos = 6; attrPos < printStr.length() - 1 &&
                           (attrPos = getTagAttribute(printStr, attrPos)) >= 0; ) {
                           try {
                           if (tagAttribute.equalsIgnoreCase("COLOR")) {
                              fgc = Integer.parseInt(tagAttrValue.substring(1), 16);
                              // Inside a link the low bits hold the link index, so only fgc is
                              // updated. It is applied at </A>.
                              if ((attr & URL) == 0)
                                 attr = (attr & NOFONT) | (FONT + fgc);
                           } else System.out.println("Unknown attribute found in "
                              + "'FONT' tag: " + tagAttribute);
                           } catch (NumberFormatException e) {
                              System.out.println("Error in color value: " + tagAttrValue);
                           }
                        }
                     } else if (printStr.equalsIgnoreCase("</FONT>")) {

                        //Pop font color
                        fgc = fgColorInt;
                        // The color bits are reset only under FONT, because otherwise they hold a
                        // link index.
                        if ((attr & FONT) > 0)
                           attr = (attr & NOCOLOR) | fgc;
                     } else
                        System.out.println("Unknown pseudo-HTML tag: " + printStr);
                  } else {
                     int wordwidth;
                     String word;

                     //Skip spaces at beginning of word
                     while (cend < ii && tmpstr[cend] == charSP) cend++;
                     // Keep exactly one separating space before a word, except at the start of a
                     // line. For example, with "foo   bar" mid-line the word becomes " bar".
                     if (cend > cstart) {cstart = cend - (printStart.x == 0 ? 0 : 1);}

                     //Look for end of word
                     while (cend < ii && tmpstr[cend] != charSP && tmpstr[cend] != charLT)
                        cend++;

                     //We have a word.  Translate character codes back
                     word = translateChars(tmp1.substring(cstart, cend));
                     wordwidth = strWidth(word, attr);

                     //Word width
                     if (printStart.x + wordwidth < displayW) {
                        tmp2 += word;
                        printStart.x += wordwidth;
                     } else {
                        //Out of maximum width: output old print string to vector
                        ctr++;

                        vectorAdd(tmp2, attr, hrefCl, linkCl, href, stat, tgt);
                        attr = attr & NOPAUSE;

                        //Record element count and first element index of the line
                        vectorAdd(ctr, elementWtr);

                        elementWtr += ctr;

                        //See if we have any word characters left; skip leading spaces
                        for (cstart = 0; cstart < word.length() && word.charAt(cstart) ==
                           charSP ; cstart++);

                        //We have word characters left: start next string with word
                        // characters
                        if (cstart != word.length()) {
                           tmp2 = word.substring(cstart);
                           printStart.x = strWidth(tmp2, attr);
                           ctr = 0;
                        } else {
                           //Set to nothing - set print position to 0
                           tmp2 = "";
                           printStart.x = ctr = 0;
                        }
                     }
                  }

                  //See if we're done with parsing line
                  if (cend >= ii) {
                     if (tmp2.length() != 0) {
                        ctr++;
                        vectorAdd(tmp2, attr, hrefCl, linkCl, href, stat, tgt);
                        attr = attr & NOPAUSE;
                     }
                     // A line with no elements records index -1, which the pause check and later
                     // passes treat as blank.
                     vectorAdd(ctr, ctr == 0 ? -1 : elementWtr);
                     elementWtr += ctr;
                     break;
                  }
                  c = cend;
               }
               if (!downloadComplete) downloadComplete = checkDownload();
            } else vectorAdd(0, -1);
         }

         //Parameters should be set - now read in attribute Vector and set arrays
         txtElements = new int[maxTxtLine = indexVector.size()];
         txtIndex = new int[maxTxtLine];
         txtStart = new int[maxTxtLine];
         Point pt;
         for (int i = 0; i < maxTxtLine; i++) {
            pt = (Point)indexVector.elementAt(i);
            txtElements[i] = pt.x;
            txtIndex[i] = pt.y;
         }

         indexVector.removeAllElements();

         //Set up text and attribute array using text, tag, & index vectors
         txtMsg = new String[maxTxtMsg = textVector.size()];
         txtMsgAttr = new int[maxTxtMsg];
         txtMsgWidth = new int[maxTxtMsg];

         urlHrefColor = new Color[maxURLTags];
         urlLinkColor = new Color[maxURLTags];
         urlText = new String[maxURLTags];
         urlStatus = new String[maxURLTags];
         urlTarget = new String[maxURLTags];

         //maxln: current line; elementWtr: first message of current line;
         // prevWtr: first message of previous line
         elementWtr = maxln = 0;
         int prevWtr = 0;
         int msgWtr = 0;
         int nMaxLine = txtElements[0];

         // Second pass: deal the flat textVector out line by line. nMaxLine counts the elements
         // left in the current line, lines with zero elements are skipped, and prevWtr remembers
         // the previous line's first message.
         while (msgWtr < maxTxtMsg) {
            if (nMaxLine == 0) {
               prevWtr = elementWtr;
               elementWtr = msgWtr;
               while ((nMaxLine = txtElements[++maxln]) == 0);
            }
            txtMsg[msgWtr] = (String)textVector.firstElement();
            textVector.removeElementAt(0);
            txtMsgAttr[msgWtr] = ((Integer)tagVector.firstElement()).intValue();
            tagVector.removeElementAt(0);
            // URL elements carry five extra objects in tagVector. They must be popped in the same
            // order vectorAdd pushed them (href color, link color, href, status, target), or every
            // later entry shifts.
            if ((txtMsgAttr[msgWtr] & URL) > 0) {
               ii = txtMsgAttr[msgWtr] & URLINDEX;
               urlHrefColor[ii] = (Color)tagVector.firstElement();
               tagVector.removeElementAt(0);
               urlLinkColor[ii] = (Color)tagVector.firstElement();
               tagVector.removeElementAt(0);
               urlText[ii] = (String)tagVector.firstElement();
               tagVector.removeElementAt(0);
               urlStatus[ii] = (String)tagVector.firstElement();
               tagVector.removeElementAt(0);
               urlTarget[ii] = (String)tagVector.firstElement();
               tagVector.removeElementAt(0);
            }
            if ((txtMsgAttr[msgWtr] & PAUSE) > 0) {
               //Pause special cases. Line can be of:
               // empty text, pause start, stuff, pause end
               if (txtMsg[msgWtr].length() == 0 && txtElements[maxln] > 0) {
                  txtMsgAttr[prevWtr] |= PAUSE;
                  txtMsgAttr[msgWtr] = txtMsgAttr[msgWtr] & NOPAUSE;
               } else if (msgWtr != elementWtr) {
                  txtMsgAttr[elementWtr] |= PAUSE;
                  txtMsgAttr[msgWtr] = txtMsgAttr[msgWtr] & NOPAUSE;
               }
            }
            msgWtr++; nMaxLine--;
         }
      } catch (NoSuchElementException e) {
         //output message if something went wrong
         System.out.println("No Such Element Exception: " + e);
      }

      //Tabulate position in middle of display width using size of text string
      int start, actualWidth, messageWtr;
      messageWtr = 0;
      for (int i = 0; i < maxTxtLine; i++) {
         start = actualWidth = 0;
         for (int j = 0; j < txtElements[i]; j++) {
            actualWidth += txtMsgWidth[messageWtr] =
               strWidth(txtMsg[messageWtr], txtMsgAttr[messageWtr]);
            if ((txtMsgAttr[messageWtr] & CENTER) > 0) {
               start = 1;
               // CENTER on any element marks the line's first element and centers the whole line.
               // For example, displayW 200 and width 120 give a start of hPad + 40.
               txtMsgAttr[txtIndex[i]] |= CENTER;
            }
            messageWtr++;
         }
         txtStart[i] = hPad + (start != 0 ? ((displayW - actualWidth) / 2) : 0);
      }

      //Initialize variables
      initialLineCtr = -displayH / fontHeight - 3; //Initial offset above window
      lineCtr = initialLineCtr;
      if (!downloadComplete) downloadImage();

      //Start scrolling
      running = true;
      return;
   }

   //Get Tag attribute
   private int getTagAttribute(String instr, int start) {
      // totLength excludes the final '>', so scans stop before it.
      int totLength = instr.length() - 1;

      //Returns: index after the value for good results,
      // -1 if no attribute is found, -2 for more than one equal sign,
      // -3 for a missing equal sign, -4 for an empty value,
      // -5 for a bad character after the value.
      boolean eq = false;

      char instring[] = instr.toCharArray();

      //Skip spaces
      while (start < totLength && instring[start] == charSP) start++;

      //Get tag attribute
      int middle = start;
      while (middle < totLength && instring[middle] != equals &&
         instring[middle] != charSP) middle++;

      //Check for errors
      if (start >= middle || middle >= totLength) return -1;

      //got our attribute -- now get value
      tagAttribute = instr.substring(start, middle);

      //Skip the equal sign and spaces
      start = middle;
      for (; start < totLength; start++) {
         if (instring[start] == equals) {
            if (eq) return -2;
            eq = true;
         } else if (instring[start] != charSP)
            break;
      }

      //Check for errors
      if (!eq) return -3;

      char ch;
      if (instring[start] == charQT) {
         ch = charQT; start++;
      } else ch = charSP;

      //Find end of value: closing double-quote or space
      middle = start;
      while (middle < totLength && instring[middle] != ch) middle++;

      // An empty value, for example HREF="", returns -4 and ends the caller's loop.
      if (start < middle) tagAttrValue = instr.substring(start, middle);
      else return -4;

      // For a quoted value, step past the closing quote. The next character must be a space or
      // '>', and the returned index is just past it.
      if (ch == charQT) middle++;

      //Check for errors
      if (instring[middle] != charSP && instring[middle] != charGT)
         return -5;

      return ++middle;
   }

   //Vector's can't store primitives, jump through hoops instead
   private void vectorAdd(int elementCount, int firstIndex) {
      indexVector.addElement(new Point(elementCount, firstIndex));
   }

   /**
    * Appends one element. URL elements also push their two colors and three strings after the
    * attribute.
    */
   private void vectorAdd(String text, int attr, Color hrefCl, Color linkCl,
      String href, String stat, String tgt) {
      textVector.addElement(text);
      tagVector.addElement(new Integer(attr));
      if ((attr & URL) > 0) {
         tagVector.addElement(hrefCl);
         tagVector.addElement(linkCl);
         tagVector.addElement(href);
         tagVector.addElement(stat);
         tagVector.addElement(tgt);
      }
   }

   //Return the width in pixels of a string using the font's FontMetrics
   private int strWidth(String outStr, int outAttr) {
      if ((outAttr & BOLD) > 0)
         if ((outAttr & ITALIC) > 0)
            return fmBoldItalic.stringWidth(outStr);
         else return fmBold.stringWidth(outStr);
      else if ((outAttr & ITALIC) > 0) return fmItalic.stringWidth(outStr);
      else return fmPlain.stringWidth(outStr);
   }

   private String translateChars(String instr) {
      int ms, dd;
      ms = instr.indexOf(strLT);

      while (ms >= 0) {
         dd = ms + 4;
         instr = instr.substring(0, ms) + charLT +
            (dd < instr.length() ? instr.substring(dd) : "");
         ms = instr.indexOf(strLT, ms + 1);
      }

      ms = instr.indexOf(strGT);
      while (ms >= 0) {
         dd = ms + 4;
         instr = instr.substring(0, ms) + charGT +
            (dd < instr.length() ? instr.substring(dd) : "");
         ms = instr.indexOf(strGT, ms + 1);
      }

      ms = instr.indexOf(strQT);
      while (ms >= 0) {
         dd = ms + 6;
         instr = instr.substring(0, ms) + charQT +
            (dd < instr.length() ? instr.substring(dd) : "");
         ms = instr.indexOf(strQT, ms + 1);
      }

      ms = instr.indexOf(strSP);
      while (ms >= 0) {
         dd = ms + 6;
         instr = instr.substring(0, ms) + charSP +
            (dd < instr.length() ? instr.substring(dd) : "");
         ms = instr.indexOf(strSP, ms + 1);
      }

      // &amp; is decoded last so that "&amp;lt;" ends as the literal "&lt;" rather than "<". The
      // offsets 4, 6 and 5 are the lengths of the entities being removed.
      ms = instr.indexOf(strAMP);
      while (ms >= 0) {
         dd = ms + 5;
         instr = instr.substring(0, ms) + charAMP +
            (dd < instr.length() ? instr.substring(dd) : "");
         ms = instr.indexOf(strAMP, ms + 1);
      }
      return instr;
   }

   //Check for image download complete
   private boolean checkDownload() {
      // statusID with false does not block, so the parse loops can poll between lines.
      if ((imageTracker.statusID(0, false) & MediaTracker.COMPLETE) != 0)
         return downloadImage();
      return false;
   }

   //Tile the downloaded image into the offscreen buffer and keep a copy as background.
   private boolean downloadImage() {
      try { 
         int actualW, actualH;
         // This blocks until the image has loaded or failed.
         imageTracker.waitForID(0);
         actualW = bgImage.getWidth(this);
         actualH = bgImage.getHeight(this);

         // It returns true even on failure so callers stop polling. useBGImage then stays false
         // and plain bgColor is used.
         if (imageTracker.isErrorID(0) || actualW < 1 || actualH < 1) {
            printInitial("Error reading", "background image");
            nap(1500);
            return true;
         }

         //Put image over our offscreen buffer
         buffer.setColor(bgColor);
         buffer.fillRect(0, 0, maxW, maxH);

         for (int cx = 0; cx < maxW; cx += actualW)
            for (int cy = 0; cy < maxH; cy += actualH)
               buffer.drawImage(bgImage, cx, cy, this);

         // The tiled buffer is snapshot into a full-size image, so each frame restores the
         // background with one drawImage.
         bgImage = createImage(maxW, maxH);
         bgImage.getGraphics().drawImage(offscreen, 0, 0, this);
         useBGImage = true;
         printInitial(initial1, initial2);

      } catch (InterruptedException e) {
      }
      return true;
   }

   public void run() {
      // The same Runnable serves both threads. The setup thread parses the text and ends, while
      // the scroller waits until running is set.
      if (Thread.currentThread() == setup) {
         init2();
         return;
      }

      //Wait until text file is fully loaded
      while (!running) nap(500);

      //Main loop
      while (true) {
         currentTime = System.currentTimeMillis();
         // Buffer drawing is done under the same lock as paint and handleEvent, so a half-drawn
         // frame is never copied.
         synchronized(this) {
            incRaster(1);
            displayMsg();
         }
         update(g2);

           //Pause at end of message
           if (rastCtr == 0 && lineCtr >= 0 &&
              txtIndex[lineCtr] >= 0 && (txtMsgAttr[txtIndex[lineCtr]] & PAUSE) > 0) {

              synchronized(this) {
               pause = true;
              }

              //Pause
              for (int i = pauseMSec / 50; i > 0 && pause == true; i--)
                 nap(50);

              synchronized(this) {pause = false;}
           }

           //Look for mouse drag suspension
           while (scrollSuspend) nap(100);

           //Determine amount of sleep for the scroll
           nap(Math.max(0, scrollSleep + currentTime - System.currentTimeMillis()));
      }
   }

   //Change raster counter; determine when to change line counter
   private void incRaster(int i) {
      // rastCtr is the pixel offset into the top line. Moving forward past the last line wraps to
      // line 0, and firstTime clears once line 0 has scrolled off.
      if ((rastCtr += i) >= fontHeight) {
         while (rastCtr >= fontHeight) {
            rastCtr -= fontHeight;
            if (++lineCtr >= maxTxtLine) lineCtr -= maxTxtLine;
            if (lineCtr > 0) firstTime = false;
         }
      } else if (rastCtr < 0) {
         while (rastCtr < 0) {
            rastCtr += fontHeight;
            if (--lineCtr < 0) {
               // Scrolling back before the start is clamped to the initial blank offset on the
               // first pass. After the text has wrapped once, it wraps back to the last line
               // instead.
               lineCtr = Math.max(lineCtr, initialLineCtr);
               if (!firstTime) lineCtr += maxTxtLine;
            }
         }
      }
   }

   //Draw all visible lines of text
   private void displayMsg() {
      int msgWtr, wanderingY, printLine,i;
      int prevLinkURL = linkURL;
      linkURL = -1;

      if (useBGImage) buffer.drawImage(bgImage, 0, 0, this);
      else {
         buffer.setColor(bgColor);
         buffer.fillRect(0, 0, maxW, maxH);
      }

      //Set clipping rectangle and go for it
      buffer.clipRect(hPad, vPad, displayW, displayH);
      // Start one line above the top, because the loop adds fontHeight before drawing. rastCtr
      // shifts everything up by the partial scroll.
      printStart.y = vPad + printOffset - rastCtr - fontHeight;
      printLine = lineCtr;

      // Draw one extra row past the bottom so a partly visible line is covered. The clip rectangle
      // trims it.
      while (printStart.y < vPad + displayH + fontHeight) {
         printStart.y += fontHeight;
         if (printLine >= 0) {
            printStart.x = txtStart[printLine];
            msgWtr = txtIndex[printLine];
            for (i = txtElements[printLine]; i > 0; i--) {
               int lAtt = txtMsgAttr[msgWtr];

               //Set font type
               switch (lAtt & BOLDITALIC) {
                  case BOLD: buffer.setFont(txtFontBold);
                             break;
                  case ITALIC: buffer.setFont(txtFontItalic);
                               break;
                  case BOLDITALIC: buffer.setFont(txtFontBoldItalic);
                                   break;
                  default: buffer.setFont(txtFontPlain);
                           break;
               }

               //Check for a FONT tag
               if ((lAtt & FONT) > 0)
                  buffer.setColor(new Color(lAtt & COLOR));
               //Check for a URL tag (mouse-over link; otherwise, check for URL tag
               else if ((lAtt & URL) > 0) {

                  //Check to see if we're in a URL
                  int lastMsgWtr;
                  findLink: {
                     lAtt &= URLINDEX;

                     //Check if mouse hovering over first string
                     if (linkURL == -1 &&
                        mousePos.x >= printStart.x &&
                        mousePos.x < printStart.x + txtMsgWidth[msgWtr] &&
                        mousePos.y >= printStart.y - printOffset &&
                        mousePos.y < printStart.y + fontDescent) {
                        linkURL = lAtt;
                        break findLink;
                     }
                     // A link that continues onto following rows is checked one row down per
                     // message, starting at hPad. wanderingY is that row's baseline y.
                     lastMsgWtr = msgWtr + 1;
                     wanderingY = printStart.y + fontHeight;

                     //See if mouse is hovering over other strings in link
                     while (linkURL == -1 &&
                        lastMsgWtr < maxTxtMsg &&
                        (txtMsgAttr[lastMsgWtr] & URL) == URL &&
                        (txtMsgAttr[lastMsgWtr] & URLINDEX) == lAtt) {

                        if (mousePos.x >= hPad &&
                           mousePos.x < hPad + txtMsgWidth[lastMsgWtr] &&
                           mousePos.y >= wanderingY - printOffset &&
                           mousePos.y < wanderingY + fontDescent)
                           linkURL = lAtt;

                        lastMsgWtr++;
                        wanderingY += fontHeight;
                     }
                  }

                  //Change coloring if a link is moused upon
                  if (linkURL == lAtt) buffer.setColor(urlLinkColor[lAtt]);
                  else buffer.setColor(urlHrefColor[lAtt]);

               } else buffer.setColor(fgColor);

               //Get that kinky god damn italic right
               buffer.drawString(txtMsg[msgWtr],
                  printStart.x - ((txtMsgAttr[msgWtr] & ITALIC) > 0 ? 1 : 0), printStart.y);
               printStart.x += txtMsgWidth[msgWtr];
               msgWtr++;
            }
         }
         // The line after the last is line 0, so the end of the text is followed directly by its
         // beginning.
         printLine = (printLine == maxTxtLine - 1) ? 0 : printLine + 1;
      }
      // The status line is updated only when the hovered link changes.
      if (linkURL != prevLinkURL) {
         if (linkURL == -1) showStatus(null);
         else showStatus(urlStatus[linkURL]);
      }
   }

   // getParam: Read in parameters; return default value if necissary.
   private String getParam(String param, String def) {
      String temp = getParameter(param);
      if (temp != null) return temp;
      return def;
   }

   // getParam (integer): read in integer
   private int getParam(String param, int def) {
      String temp = getParameter(param);
      try {
         if (temp != null) {
            int temp2 = Integer.parseInt(temp);
            // Negative integers are clamped to 0, and unparsable ones fall back to the default.
            if (temp2 < 0) temp2 = 0;
            return temp2;
         }
      } catch (NumberFormatException e) {
         System.out.println("Error in parsing " + param +
            " parameter.  Using defalut value of " + def + ".");
      }
      return def;
   }

   private Color getParam(String param, Color def) {
   //Read in colored parameter; return default if necissary.
      String temp = getParameter(param);
      try {
         // Colors are read only in "#rrggbb" hex form. Anything without a leading '#' silently
         // keeps the default.
         if (temp != null && temp.startsWith("#"))
            return new Color(Integer.parseInt(temp.substring(1), 16));
      } catch (NumberFormatException e) {
         System.out.println("Error in parsing " + param +
            " parameter.  Using defalut value of " + def + ".");
      }

      return def;
   }

   private void printInitial(String instr1, String instr2) {
      int nmaxH2;

      if (useBGImage) buffer.drawImage(bgImage, 0, 0, this);
      else {
         buffer.setColor(bgColor);
         buffer.fillRect(0, 0, maxW, maxH);
      }

      // Centers the two wait lines vertically, one fontHeight apart.
      nmaxH2 = (maxH - fontDescent) / 2;
      buffer.setColor(fgColor);
      buffer.drawString(instr1,
         Math.max(0,(maxW - fmPlain.stringWidth(instr1)) / 2), nmaxH2);
      buffer.drawString(instr2,
         Math.max(0,(maxW - fmPlain.stringWidth(instr2)) / 2), nmaxH2 + fontHeight);
      update(g2);
   }

   /**
    * Synchronized with the drawing code so the offscreen image is copied only between frames.
    */
   public synchronized void paint(Graphics g) {g.drawImage(offscreen, 0, 0, this);}
   public synchronized void update(Graphics g) {paint(g);}

   public void start() {
      if (scroller == null) {
         scroller = new Thread(this);
         scroller.start();
      }
   }

   public void stop() {
      if (scroller != null) {
         scroller.stop();
         scroller = null;
      }
   }

   private void nap(long howlong) {
      try{Thread.sleep(howlong);}
      catch(InterruptedException e){
         System.out.println("Interrupted Exception (sleep): " + e);}
   }

   public boolean handleEvent(Event event) {
      // Events are ignored until parsing has built the arrays that displayMsg reads. Only mouse
      // events are handled: a focus event, at 0,0, would count as the mouse leaving.
      if (!running || event.id < Event.MOUSE_DOWN || event.id > Event.MOUSE_DRAG)
         return super.handleEvent(event);

      //Check for MOUSE_EXIT or mouse outside the display region
      boolean isOutside = !displayRect.inside(event.x, event.y) |
         event.id == Event.MOUSE_EXIT;

      if (isOutside) {
         synchronized (this) {
            mousePos.x = -1; scrollSuspend = false; mouseDown = false;
            if (mouseOverHold) pause = false;
         }
         return true;
      }

      synchronized (this) {
         switch (event.id) {
            case Event.MOUSE_DOWN:
               mouseDown = true;
               scrollSuspend = true;
               if (!mouseOverHold) pause = false;
               break;
            case Event.MOUSE_UP:
               mouseDown = false;
               // On release, scrolling stays held while mouse-over hold is on.
               scrollSuspend = mouseOverHold;

               if (linkURL != -1) {
                  try {
                     if (urlTarget[linkURL] == null)
                        getAppletContext().showDocument(new
                           URL(getDocumentBase(), urlText[linkURL]));
                     else
                        getAppletContext().showDocument(new
                           URL(getDocumentBase(), urlText[linkURL]),
                           urlTarget[linkURL]);
                  } catch (MalformedURLException e) {
                     System.out.println("Malformed URL: " + e);
                  }
               }
               break;
            case Event.MOUSE_DRAG:
            case Event.MOUSE_MOVE:
            case Event.MOUSE_ENTER:
               //updated mouse position
               oldMousePos.x = mousePos.x; oldMousePos.y = mousePos.y;
               mousePos.x = event.x; mousePos.y = event.y;
               scrollSuspend = mouseDown || mouseOverHold;

               //If mouse down, do mouse drag thing
               if (mouseDown) incRaster(oldMousePos.y - mousePos.y);

               //Update display if something of substance has changed
               if (mouseDown || mouseOverHold || pause) {
                  displayMsg();
                  update(g2);
                  if (mouseDown || mouseOverHold) pause = false;
               }
               break;
         }
      }
      return true;
   }
}
