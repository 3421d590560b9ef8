/*
 * Tests a Processing sketch for drawing on a 32 by 32 LED matrix by building it in-process on an
 * offscreen Java2D surface. Helper methods replay input by setting the mouse fields, calling the
 * sketch's handlers, and then calling draw() as a frame would. Assertions read the sketch's own
 * state: frameBuffer holds a palette index per cell, indexColor maps each index to a colour, and
 * get() samples rendered pixels. An anonymous subclass records the status-line text so hover
 * messages can be checked. Export and load tests go through outputFileSelected and
 * inputFileSelected with files in a temporary folder, and one test also reads the system
 * clipboard.
 */
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PConstants;

/**
 * Runs the sketch in-process on a real Java2D drawing surface (needs a display, e.g. Xvfb) and
 * drives it with the mouse handlers and draw() in the order Processing calls them.
 */
public class LEDmePlayDraw_270117Test
{
  static final int LEFT = PConstants.LEFT, RIGHT = PConstants.RIGHT;
  /**
   * Palette index the sketch uses for a dark LED; at start all 1024 cells of the matrix hold it.
   */
  static final int OFF = 4864;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  LEDmePlayDraw_270117 s;
  String status; // last text written on the status line

  @Before
  public void start()
  {
    // Only text drawn at y 950 is recorded as the status line; every call still reaches super, so
    // the screen renders as usual.
    s = new LEDmePlayDraw_270117() {
      public void text(String str, float x, float y)
      {
        if (y == 950) status = str;
        super.text(str, x, y);
      }
    };
    s.sketchPath();
    // The surface is sized to match the sketch size asserted later and is set as s.g, then opened
    // with beginDraw before setup, so setup and each later draw() render into it and get() can
    // read pixels back.
    PGraphicsJava2D pg = new PGraphicsJava2D();
    pg.setParent(s);
    pg.setPrimary(false);
    pg.setSize(1860, 970);
    s.g = pg;
    pg.beginDraw();
    s.setup();
  }

  // mouse helpers: a move, a press with its frame, held frames and a release with its frame

  void move(int x, int y)
  {
    s.mouseX = x;
    s.mouseY = y;
    s.mouseMoved();
  }

  /**
   * Moves first so mouseMoved sees the position, and sets the button and pressed flag before
   * mousePressed so the handler and the following frame read them.
   */
  void press(int x, int y, int button)
  {
    move(x, y);
    s.mouseButton = button;
    s.mousePressed = true;
    s.mousePressed();
    s.draw();
  }

  /**
   * Changes the position without calling mouseMoved, as during a drag, and lets draw() react to
   * the held button.
   */
  void hold(int x, int y)
  {
    s.mouseX = x;
    s.mouseY = y;
    s.draw();
  }

  /**
   * The flag is cleared before mouseReleased, then one more frame runs so the release takes effect
   * on screen.
   */
  void release()
  {
    s.mousePressed = false;
    s.mouseReleased();
    s.draw();
  }

  void click(int x, int y, int button)
  {
    press(x, y, button);
    release();
  }

  /**
   * Cell centres sit 27 px apart from 50, on both axes: cell 3 gives 131.
   */
  int ledX(int cx)
  {
    return 50 + 27 * cx;
  }

  /** Drags from one cell to another with the current tool. */
  void drag(int cx0, int cy0, int cx1, int cy1, int button)
  {
    press(ledX(cx0), ledX(cy0), button);
    hold(ledX(cx1), ledX(cy1));
    release();
  }

  void tool(int n) // 0 point, 1 box, 2 line, 3 circle, 4 fill
  {
    // Tool buttons are 70 px apart on y 865: the fill tool, n = 4, is clicked at x 1305.
    click(1025 + 70 * n, 865, LEFT);
  }

  /** Screen point of a palette square: box 0..3 as upper left, upper right, lower left, dynamic. */
  int[] square(int box, int col, int row)
  {
    // Boxes lie 330 px apart and squares 19 px, with 7 added to land inside a square: square(1, 5,
    // 3) gives (1392, 109).
    return new int[] { 960 + (box % 2) * 330 + col * 19 + 7, 45 + (box / 2) * 330 + row * 19 + 7 };
  }

  void pick(int[] p, int button)
  {
    click(p[0], p[1], button);
  }

  void bluePage(int sign, int times)
  {
    // A positive sign clicks the upper page button at y 390, any other sign the lower one at y
    // 448.
    for (int i = 0; i < times; i++) click(1624, sign > 0 ? 390 : 448, LEFT);
  }

  int rgb(int index)
  {
    int c = s.indexColor[index];
    // Packs the three components as hex digits, which works because each is 0..15: (3, 5, 2) gives
    // 0x352.
    return Math.round(s.red(c)) * 256 + Math.round(s.green(c)) * 16 + Math.round(s.blue(c));
  }

  int cells(int index)
  {
    int n = 0;
    // Counts over the whole buffer, so a blank matrix gives 1024.
    for (int[] col : s.frameBuffer) for (int v : col) if (v == index) n++;
    return n;
  }

  String exportTo(File f) throws Exception
  {
    // Export writes two files named from f, with the suffixes _Arduino and _reimport; only the
    // Arduino text is returned.
    s.outputFileSelected(f);
    return new String(Files.readAllBytes(new File(f + "_Arduino").toPath()), "UTF-8");
  }

  @Test
  public void startShowsEmptyMatrixAndPalette() throws Exception
  {
    // handleSettings is not public, so it is called reflectively to run the sketch's settings as a
    // normal start would.
    Method settings = PApplet.class.getDeclaredMethod("handleSettings"); // as main() starts it
    settings.setAccessible(true);
    settings.invoke(s);
    assertEquals(1860, s.sketchWidth());
    assertEquals(970, s.sketchHeight());
    assertEquals(1024, cells(OFF));
    assertEquals(0x352, rgb(1363));
    assertEquals(s.indexColor[OFF], s.get(ledX(7), ledX(9)));
    int[] p = square(1, 5, 3); // index 256 + 3*16 + 5
    assertEquals(s.color(0, 3, 5), s.get(p[0], p[1]));
    // Indices 4865..4926 follow the LED-off index; each must be a colour whose components are all
    // below 16.
    for (int i = 4865; i <= 4926; i++) // the random colours are whole RGB444 values too
    {
      int c = s.indexColor[i], r = Math.round(s.red(c)), g = Math.round(s.green(c)), b = Math.round(s.blue(c));
      assertTrue(Math.max(r, Math.max(g, b)) < 16);
      assertEquals(s.color(r, g, b), c);
    }
  }

  @Test
  public void hoverHighlightsLedAndShowsColours()
  {
    // Hovering a cell draws it in grey (13, 13, 13) and names its index on the status line.
    move(ledX(3), ledX(4));
    assertEquals("(3, 4) = LED off", status);
    assertEquals(s.color(13, 13, 13), s.get(ledX(3), ledX(4)));
    // The default Color1 is index 255, so a left click paints (15, 15, 0).
    click(ledX(3), ledX(4), LEFT);
    move(ledX(3), ledX(4));
    assertEquals("(3, 4) = 255: RGB444 color (15, 15, 0)", status);
    // Moving away takes the highlight back and shows the cell's real colour.
    move(ledX(5), ledX(4));
    assertEquals(s.indexColor[255], s.get(ledX(3), ledX(4)));
    int[] p = square(0, 2, 3);
    move(p[0], p[1]);
    assertEquals("RGB444 Color 50:  (3, 2, 0),  Color1: 255, Color2: 4864", status);
    move(1700, 50);
    assertTrue(status.startsWith("LED Off Color - immutable"));
  }

  @Test
  public void pickColoursWithLeftAndRightButton()
  {
    // A left pick sets indexColor1 and a right pick sets indexColor2.
    pick(square(2, 4, 1), LEFT); // 512 + 16 + 4
    pick(square(0, 6, 2), RIGHT); // 38
    assertEquals(532, s.indexColor1);
    assertEquals(38, s.indexColor2);
    assertFalse(s.color2Manipulator.deactivated);
    click(1540, 720, LEFT); // Color2 red up
    assertEquals(0x360, rgb(38));
    // Picking the LED-off square at (1700, 50) also deactivates the Color1 manipulator.
    pick(new int[] { 1700, 50 }, LEFT); // LED off
    assertEquals(OFF, s.indexColor1);
    assertTrue(s.color1Manipulator.deactivated);
  }

  @Test
  public void pointToolPaintsBothColours()
  {
    pick(square(0, 0, 15), RIGHT); // 240: (15, 0, 0)
    click(ledX(2), ledX(3), LEFT);
    click(ledX(4), ledX(5), RIGHT);
    assertEquals(255, s.frameBuffer[2][3]);
    assertEquals(240, s.frameBuffer[4][5]);
    assertEquals(1022, cells(OFF));
    assertEquals(s.indexColor[240], s.get(ledX(4), ledX(5)));
  }

  @Test
  public void lineBoxAndCircleTools()
  {
    tool(2);
    press(ledX(0), ledX(0), LEFT);
    // Each frame while held redraws the preview from the press point; only the last one stays, so
    // the final line from (0, 0) to (3, 1) covers exactly 4 cells.
    hold(ledX(6), ledX(6)); // a preview that the next frame takes back
    hold(ledX(3), ledX(1));
    release();
    assertEquals(4, cells(255));
    for (int[] c : new int[][] { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 3, 1 } })
      assertEquals(255, s.frameBuffer[c[0]][c[1]]);

    tool(1);
    // A box from (10, 10) to (13, 12) is 4 by 3, and its outline alone gives 10 cells, leaving
    // (11, 11) dark.
    drag(10, 10, 13, 12, LEFT);
    assertEquals(4 + 10, cells(255));
    assertEquals(255, s.frameBuffer[13][11]);
    assertEquals(OFF, s.frameBuffer[11][11]);

    tool(3);
    // The press point is the centre and the release point sets the radius: offsets (3, 4) give 5.
    drag(20, 20, 23, 24, LEFT); // radius 5
    for (int[] c : new int[][] { { 20, 25 }, { 20, 15 }, { 25, 20 }, { 15, 20 }, { 23, 24 } })
      assertEquals(255, s.frameBuffer[c[0]][c[1]]);
    assertEquals(OFF, s.frameBuffer[20][20]);
    int before = cells(255);
    // Cells that fall outside the matrix are dropped, while those inside near the edge are still
    // drawn.
    drag(30, 1, 30, 4, LEFT); // radius 3 runs past the right and top edges
    assertEquals(255, s.frameBuffer[31][4]);
    assertEquals(255, s.frameBuffer[27][1]);
    assertTrue(cells(255) > before);

    tool(2);
    press(ledX(0), ledX(28), LEFT);
    hold(ledX(5), ledX(28));
    // The cell (5, 28) from the last frame inside the matrix ends up painted; the drag that
    // follows checks that the line tool still works afterwards.
    hold(1000, 500); // released outside the matrix
    release();
    drag(0, 30, 5, 30, LEFT);
    assertEquals(255, s.frameBuffer[5][28]);
  }

  @Test
  public void fillToolFillsTheEnclosedArea()
  {
    tool(1);
    // The outline of a 5 by 5 box gives 16 cells and encloses 9.
    drag(2, 2, 6, 6, LEFT);
    pick(square(0, 0, 15), RIGHT);
    tool(4);
    // A right click fills the enclosed 9 cells with Color2, index 240.
    click(ledX(4), ledX(4), RIGHT);
    assertEquals(9, cells(240));
    assertEquals(16, cells(255));
    // Filling the outer region with 255 joins it to the border of the same index, so all but the 9
    // inner cells hold 255.
    click(ledX(0), ledX(0), LEFT);
    assertEquals(1024 - 9, cells(255));
    assertEquals(s.indexColor[255], s.get(ledX(31), ledX(31)));
  }

  @Test
  public void editColourComponentsWithinRange()
  {
    click(ledX(1), ledX(1), LEFT);
    // Color1 is 255 = (15, 15, 0): red stays at 15, three green steps down give 12 and one blue
    // step up gives 1, so the result is 0xFC1.
    for (int i = 0; i < 3; i++) click(1180, 720, LEFT); // Color1 red up, already 15
    for (int i = 0; i < 3; i++) click(1230, 778, LEFT); // Color1 green down
    click(1280, 720, LEFT); // Color1 blue up
    assertEquals(0xFC1, rgb(255));
    assertEquals(s.indexColor[255], s.get(ledX(1), ledX(1)));
    int[] p = square(0, 15, 15);
    // square(0, 15, 15) is index 255, so the palette square repaints with the edited colour too.
    assertEquals(s.indexColor[255], s.get(p[0], p[1]));
    for (int i = 0; i < 2; i++) click(1280, 778, LEFT); // Color1 blue down, stops at 0
    assertEquals(0xFC0, rgb(255));
    // Color2 starts on LED off: its buttons change nothing
    int off = s.indexColor[OFF];
    click(1540, 720, LEFT);
    click(1640, 778, LEFT);
    assertEquals(off, s.indexColor[OFF]);
  }

  @Test
  public void bluePageSwitchesTheDynamicBox()
  {
    int[] p = square(3, 3, 5);
    // Pages step by 256 and stop at both ends: 13 steps down reach 768 + 2 * 256, three more stop
    // at 768, and 17 up stop at 768 + 15 * 256.
    bluePage(-1, 13);
    assertEquals(768 + 2 * 256, s.palette.getDynamicIndex());
    assertEquals(s.indexColor[1363], s.get(p[0], p[1]));
    move(p[0], p[1]);
    // In that page, the square at column 3, row 5 is 1280 + 5 * 16 + 3 = 1363.
    assertTrue(status.startsWith("RGB444 Color 1363:  (3, 5, 2)"));
    bluePage(-1, 3);
    assertEquals(768, s.palette.getDynamicIndex());
    bluePage(1, 17);
    assertEquals(768 + 15 * 256, s.palette.getDynamicIndex());
  }

  @Test
  public void clearUndoAndRedo()
  {
    click(ledX(1), ledX(1), LEFT);
    click(ledX(2), ledX(2), LEFT);
    click(1400, 860, LEFT); // Clear Panel
    assertEquals(1024, cells(OFF));
    // The first undo brings back both painted cells, and the second undo takes away the later one.
    click(1040, 930, LEFT); // Undo
    assertEquals(2, cells(255));
    click(1040, 930, LEFT);
    assertEquals(255, s.frameBuffer[1][1]);
    assertEquals(OFF, s.frameBuffer[2][2]);
    assertEquals(s.indexColor[OFF], s.get(ledX(2), ledX(2)));
    // Three redos step forward past both paints and then the clear, ending on a blank panel.
    click(1150, 930, LEFT); // Redo
    click(1150, 930, LEFT);
    click(1150, 930, LEFT);
    assertEquals(1024, cells(OFF));
  }

  @Test
  public void clearAfterUndoIsTheNewestState()
  {
    click(ledX(1), ledX(1), LEFT);
    click(ledX(2), ledX(2), LEFT);
    click(1040, 930, LEFT); // Undo
    // A clear after an undo becomes the newest state, so the redo after it leaves the panel blank.
    click(1400, 860, LEFT); // Clear Panel
    click(1150, 930, LEFT); // Redo
    assertEquals(1024, cells(OFF));
  }

  @Test
  public void exportWritesBothFilesAndTheClipboard() throws Exception
  {
    click(ledX(0), ledX(1), LEFT);
    File f = new File(tmp.getRoot(), "pic");
    String arduino = exportTo(f);
    String re = new String(Files.readAllBytes(new File(f + "_reimport").toPath()), "UTF-8");
    assertTrue(re.contains("Complete Indexed Color Palette:"));
    assertTrue(re.contains("444 Color 1363: (3, 5, 2), 333 Color (1, 2, 0)"));
    // Each picture row starts on a new CRLF line: the cell painted at (0, 1) opens the second row
    // with 255.
    assertTrue(re.contains("\r\n4864, 4864, "));
    assertTrue(re.contains("\r\n255, 4864, "));
    // The clipboard holds the same text as the Arduino file, up to surrounding whitespace.
    assertEquals(arduino.trim(),
        ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).trim());
    assertFalse(s.diskOperationPending);
  }

  /** Reads the exported display code as the board would run it: every pixel gets its colour. */
  @Test
  public void exportedArduinoCodeDrawsThePicture() throws Exception
  {
    pick(square(0, 7, 9), RIGHT); // 151: (9, 7, 0)
    click(ledX(3), ledX(0), LEFT);
    click(ledX(31), ledX(2), RIGHT);
    String code = exportTo(new File(tmp.getRoot(), "pic"));
    int show = code.indexOf("void showImage()");
    assertTrue(code.substring(0, show).contains("const uint8_t titleImg[] PROGMEM;"));
    assertTrue(code.contains("pgm_read_byte_near(titleImg + k)"));
    String body = code.substring(show, code.indexOf("// Image data"));
    // Equal counts of opening and closing braces in showImage suggest that its generated body is
    // balanced.
    assertEquals(body.length() - body.replace("{", "").length(), body.length() - body.replace("}", "").length());
    assertTrue(body.trim().endsWith("}"));

    Map<Integer, Integer> cases = new HashMap<Integer, Integer>();
    // Maps each case label to the colour it sets, packed the same way as rgb().
    Matcher m = Pattern.compile("case (\\d+):\\s+col = matrix.Color444\\((\\d+), (\\d+), (\\d+)\\)").matcher(code);
    while (m.find())
      cases.put(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) * 256 + Integer.parseInt(m.group(3)) * 16
          + Integer.parseInt(m.group(4)));
    List<Integer> img = new ArrayList<Integer>();
    // Takes the 1024 numbers after the image array's opening brace, stored row by row at y * 32 +
    // x.
    m = Pattern.compile("\\d+").matcher(code.substring(code.indexOf("{", code.indexOf("titleImg[] PROGMEM ="))));
    while (m.find()) img.add(Integer.parseInt(m.group()));
    assertEquals(1024, img.size());
    for (int y = 0; y < 32; y++)
      for (int x = 0; x < 32; x++)
      {
        int index = s.frameBuffer[x][y];
        // A dark LED must map to colour 0; any other cell must map to its palette colour.
        assertEquals(index == OFF ? 0 : rgb(index), (int) cases.get(img.get(y * 32 + x)));
      }
  }

  @Test(timeout = 30000)
  public void loadBringsBackPictureAndPalette() throws Exception
  {
    click(ledX(4), ledX(6), LEFT);
    // Saves 255 as (14, 15, 0); the later red-up click and the zeroed entry 4926 check that
    // loading puts back the saved values.
    click(1180, 778, LEFT); // Color1 red down: 255 becomes (14, 15, 0)
    File f = new File(tmp.getRoot(), "pic");
    s.outputFileSelected(f);
    int random = s.indexColor[4926];
    click(1400, 860, LEFT); // Clear Panel
    click(1180, 720, LEFT); // red up again
    s.indexColor[4926] = 0;

    // Set as the file dialog path would set it; the load must clear it again.
    s.diskOperationPending = true;
    s.inputFileSelected(new File(f + "_reimport"));
    s.draw();
    assertFalse(s.diskOperationPending);
    assertEquals(255, s.frameBuffer[4][6]);
    assertEquals(1023, cells(OFF));
    assertEquals(0xEF0, rgb(255));
    assertEquals(random, s.indexColor[4926]); // the very colour, not a rounded one
    assertEquals(s.indexColor[255], s.get(ledX(4), ledX(6)));
    // colour 0 keeps its loaded black
    assertEquals(0, rgb(0));
    pick(square(0, 0, 0), LEFT);
    click(ledX(9), ledX(9), LEFT);
    assertEquals(s.color(0, 0, 0), s.get(ledX(9), ledX(9)));

    // a file whose palette ends early loads too
    String re = new String(Files.readAllBytes(new File(f + "_reimport").toPath()), "UTF-8");
    File early = tmp.newFile("early");
    // Drops the palette lines for 4926 and 4927, if present, to give a file whose palette ends
    // early.
    Files.write(early.toPath(), re.replaceAll("444 Color 492[67]: [^\r]*\r\n", "").getBytes("UTF-8"));
    click(1400, 860, LEFT); // Clear Panel
    s.inputFileSelected(early);
    assertEquals(255, s.frameBuffer[4][6]);
  }

  @Test
  public void loadRefusesFilesItCannotRead() throws Exception
  {
    click(ledX(4), ledX(6), LEFT);
    File bad = tmp.newFile("plain.txt");
    Files.write(bad.toPath(), "just text\r\n1, 2, 3\r\n".getBytes("UTF-8"));
    s.inputFileSelected(bad);
    assertEquals(255, s.frameBuffer[4][6]);
    assertEquals(1023, cells(OFF));

    File f = new File(tmp.getRoot(), "pic");
    s.outputFileSelected(f);
    String re = new String(Files.readAllBytes(new File(f + "_reimport").toPath()), "UTF-8");
    File broken = tmp.newFile("broken");
    // Damages one number so that the picture can't be parsed; the panel stays blank, and the click
    // after it checks that drawing still works.
    Files.write(broken.toPath(), re.replaceFirst("255, ", "x, ").getBytes("UTF-8"));
    click(1400, 860, LEFT); // Clear Panel
    s.diskOperationPending = true;
    s.inputFileSelected(broken);
    assertEquals(1024, cells(OFF));
    click(ledX(1), ledX(1), LEFT);
    assertEquals(255, s.frameBuffer[1][1]);
  }

  @Test
  public void cancelledDialogsLeaveDrawingOn()
  {
    s.diskOperationPending = true; // as the Export button sets it
    // A null file stands for a cancelled dialog; the clicks after each one check that painting
    // goes on.
    s.outputFileSelected(null);
    click(ledX(1), ledX(1), LEFT);
    assertEquals(255, s.frameBuffer[1][1]);
    s.diskOperationPending = true;
    s.inputFileSelected(null);
    click(ledX(2), ledX(1), LEFT);
    assertEquals(255, s.frameBuffer[2][1]);
  }

  @Test
  public void editRepaintsTheSquareOfEveryBox()
  {
    bluePage(-1, 15); // the dynamic box now starts at 768
    // With the dynamic box at 768, index 0, 256 and 768 each sit in a different box, and every
    // component button must repaint that box's square.
    int[][] squares = { square(0, 0, 0), square(1, 0, 0), square(3, 0, 0) };
    int[] indices = { 0, 256, 768 };
    for (int i = 0; i < indices.length; i++)
    {
      pick(squares[i], LEFT);
      assertEquals(indices[i], s.indexColor1);
      int[][] buttons = { { 1180, 720 }, { 1230, 720 }, { 1280, 720 } };
      for (int[] b : buttons)
      {
        click(b[0], b[1], LEFT);
        assertEquals("square of " + indices[i], s.indexColor[indices[i]], s.get(squares[i][0], squares[i][1]));
      }
    }
  }
}
