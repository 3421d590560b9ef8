/*
 * Runs a Processing window for painting a 32 by 32 grid of LED dots, where each cell holds an
 * index into the shared indexColor table of RGB-444 colors rather than a color itself. Mouse
 * events pick a drawing tool, a palette entry or a button. While the mouse is held over the
 * matrix, draw() applies the selected tool on every frame; it previews lines, boxes and circles by
 * restoring frameBuffer from backBuffer before redrawing the shape. mouseReleased() commits the
 * result with backupFrameBuffer() and records it in the UndoBuffer. The palette and the two
 * ColorManipulator panels edit entries of indexColor in place, so every LED that uses an edited
 * index changes color at once. Export writes the table and grid to a reimport file and writes
 * generated drawing code to a second file and the clipboard, loading parses the reimport format
 * back, and diskOperationPending pauses drawing while the file dialogs and their callbacks run.
 */
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Keeps all editor state in fields that the drawing methods and the inner UI classes read and
 * write directly, such as frameBuffer, backBuffer, indexColor, palette, f and contourCol.
 */
public class LEDmePlayDraw_270117 extends PApplet
{
  // Code that draws fat pixels on a matrix and enables you to modify
  // colors in an 12 bit color palette
  
  final int mPOINT = 0;
  /**
   * Drawing-mode codes compared against drawingMode in draw(); mPOINT (0) is the mode at startup
   * and after a load.
   */
  final int mBOX = 1;
  final int mLINE = 2;
  final int mCIRCLE = 3;
  final int mFILL = 4;
  /**
   * Channel selectors passed to UpButton and DownButton as their type; push() uses them to choose
   * which component setter of the ColorManipulator to call.
   */
  final int RED = 0;
  final int GREEN = 1;
  final int BLUE = 2;
  /**
   * 4096 + 768 = 4864, the first index after the 768 two-channel entries and the 4096 full RGB-444
   * entries. A cell holding it is off: the editor shows it as color(2,2,2), loading never
   * overwrites it, and the generated code writes it as black.
   */
  final int ledOffIndex = 4096+768;
  
  /**
   * Capacity of the UndoBuffer; every state is a full 32 by 32 int grid, so 1000 states
   * preallocate 1,024,000 ints.
   */
  final int UNDO_STEPS = 1000;

  /**
   * One of the m* codes. Tool clicks in mousePressed set it, and the refresh in draw() sets it
   * back to mPOINT after a load or export.
   */
  int drawingMode;
  LineTool lineTool;
  PointTool pointTool;
  BoxTool boxTool;
  CircleTool circleTool;
  FillTool fillTool;
  /**
   * Groups the five tool icons so that selecting one unselects the others; each tool must be
   * registered through setToolGroup before its select() runs.
   */
  ToolGroup toolGroup = new ToolGroup();
  ExportButton exportButton;
  ClearButton clearButton;
  LoadButton loadButton;
  UndoButton undoButton;
  RedoButton redoButton;
  ColorManipulator color1Manipulator;
  ColorManipulator color2Manipulator;
  /**
   * Main palette view over indexColor; its hover repaint keeps currentColorIndex up to date for
   * palette clicks.
   */
  ColorRGB444Palette palette;
  UndoBuffer undoHistory;


  // color handling
  public int[] indexColor = new int [ledOffIndex+65];
  /**
   * Font for every text drawn; several repaint methods load it lazily if it is still null, and
   * setup loads it as well.
   */
  public PFont f;
  /**
   * Cell under the pointer as column and row 0..31, computed from mouse pixels with (mouse-40)/27.
   */
  public int currentLED_x, currentLED_y;
  /**
   * Last highlighted cell; mouseMoved and clearMarkings repaint it in its stored color before
   * anything else is highlighted.
   */
  public int formerLED_x, formerLED_y;
  /**
   * Picture being edited, indexed [column][row], with each value an index into indexColor.
   */
  public int[][] frameBuffer = new int[32][32];
  /**
   * Last committed picture. restoreFrameBuffer copies it back on each frame of a drag so that
   * shape previews do not pile up, and mouseReleased refreshes it.
   */
  public int[][] backBuffer = new int[32][32];
  public int foregroundCol, backgroundCol;
  public int contourCol;
  public int  black;
  public int  white;
  public int  grey;
  public int red;

  public boolean useColor1 = true, useColor2 = false;
  /**
   * Dot diameter in pixels; dot centers are 27 pixels apart, so neighbouring dots leave a 14 pixel
   * gap.
   */
  public int dotDiameter = 13;
  /**
   * Palette indices used by the left button (Color1) and by the right button (Color2). After
   * makeColorRGB444Palette, index 255 = 15*16 + 15 holds color(15,15,0), and Color2 starts as
   * LED-off.
   */
  public int indexColor1 = 255, indexColor2 = ledOffIndex;
  /**
   * Hover cell of RandomColorPalette and its previous cell; the previous one starts at -50 so that
   * nothing is erased before the first hover.
   */
  public int currentColor_x, currentColor_y;
  public int formerColor_x, formerColor_y;
  /**
   * Palette index under the pointer, written by the palette's hover repaint and read by
   * mousePressed when a palette click assigns Color1 or Color2.
   */
  public int currentColorIndex;
  /**
   * True from an Export or Load click until the file callback finishes or is cancelled; while it
   * is set, draw() returns early and mouseMoved skips its status text.
   */
  public boolean diskOperationPending = false;

  /**
   * Starting blue level 0..15 for the dynamic palette page and for its blue NumberManipulator.
   */
  public int defaultBlue = 15;

  /**
   * Mouse pixel positions of a shape drag; the shape methods convert them to cells themselves.
   */
  public int startX, startY, endX, endY;
  /**
   * False until the first pressed frame of a shape drag stores the start point; mouseReleased sets
   * it false again.
   */
  public boolean dragging; // dragging during this event?
  /**
   * Tells the next unpaused draw() to refresh the manipulators, the palette and the matrix. The
   * Export and Load clicks set it, and so does a finished load.
   */
  public boolean fileLoaded = false;


  /**
   * Builds the whole UI once. The palette is constructed first because it fills indexColor, which
   * drawEmptyMatrix, the tools' neighbours and the manipulators read.
   */
  public void setup()
  {
    // Channels range 0..16 from here on, so RGB-444 components 0..15 can be passed to color() and
    // fill() without scaling.
    colorMode(RGB, 16, 16, 16);
    // direct fill with grey black
    background(6);
    // all colors are set by function color(red, green, blue)
    red = color(13, 2, 2);
    white = color(15, 15, 15);
    black = color(   0,    0,    0);
    grey = color(9, 9, 9);
    contourCol = color(0, 0, 0);

    // clear the framebuffer
    clearLEDmePlayFrameBuffer();

    // The palette constructor sets the LED-off entry and fills the rest of indexColor;
    // drawEmptyMatrix and the color lookups below depend on that.
    palette = new ColorRGB444Palette(960, 45, 875, 629, indexColor, defaultBlue);
    drawEmptyMatrix();
    // initially, the first color is selected
    foregroundCol = indexColor[indexColor1];
    backgroundCol = indexColor[indexColor2];
    // Each tool calls setToolGroup before any select(), because select() calls group.toggle; the
    // point tool starts selected to match drawingMode = mPOINT.
    pointTool = new PointTool(1000, 840, 50, 50); 
    pointTool.setToolGroup(toolGroup);
    pointTool.select();
    drawingMode = mPOINT;
    lineTool = new LineTool(1140, 840, 50, 50);
    lineTool.setToolGroup(toolGroup);
    circleTool = new CircleTool(1210, 840, 50, 50);
    circleTool.setToolGroup(toolGroup);
    boxTool = new BoxTool(1070, 840, 50, 50);
    boxTool.setToolGroup(toolGroup);
    fillTool = new FillTool(1280, 840, 50, 50);
    fillTool.setToolGroup(toolGroup);
    // ClearButton's repaint loads f when it is still null. LoadButton, UndoButton and RedoButton
    // call textFont(f) without that check, so they rely on this constructor running first.
    clearButton = new ClearButton(1350, 840, 175, 50);
    exportButton = new ExportButton(1600, 840, 105, 50);
    loadButton = new LoadButton(1720, 840, 85, 50);
    undoButton = new UndoButton(1000, 907, 90, 50);
    redoButton = new RedoButton(1110, 907, 90, 50);
    // Each manipulator copies the components of its palette entry. Color2 starts on ledOffIndex,
    // so it is marked deactivated and repainted, which hides its arrows.
    color1Manipulator = new ColorManipulator(995, 715, indexColor, indexColor1, "Color1");
    color2Manipulator = new ColorManipulator(1355, 715, indexColor, indexColor2, "Color2");
    color2Manipulator.deactivated = true;
    color2Manipulator.repaint();

    // initialize undo stack
    undoHistory = new UndoBuffer(UNDO_STEPS);

    // Font definition
    f = loadFont("ArialMT-30.vlw");
    // Tries the font load once more if the first attempt returned null.
    if (f == null) f = loadFont("ArialMT-30.vlw");
    textFont(f, 30);   

    // formerLED starts at (1,1), apart from the current cell (0,0); the first mouseMoved repaints
    // (1,1) from frameBuffer before it highlights a cell.
    formerLED_x = 1;
    formerLED_y = 1;
    currentLED_x = 0;
    currentLED_y = 0;
    currentColor_x = 0;
    currentColor_y = 0;
    // Off-screen start for the previous random-palette highlight.
    formerColor_x = -50;
    formerColor_y = -50;
  }

  /**
   * Called every frame. While the mouse is held over the matrix it applies the current
   * drawingMode. After a load or export has finished, it refreshes the color panels, the palette
   * and the matrix once.
   */
  public void draw()
  {
    // Stays 0 unless a shape or fill branch below picks Color1 or Color2.
    int colIndex = 0;

    // There may be modal dialog boxes for clipboard access and file IO
    // that are opened. In order to not leave pressed buttons with focus,
    // we don't refresh the screen while one of these dialogs are open
    if (diskOperationPending) 
    {
      // Clears the status bar strip at y 920..960 and prints the wait message. Returning here also
      // holds back the fileLoaded refresh until the dialog's callback clears the flag.
      fill(0);
      textFont(f, 30);
      fill(6.0f, 6.0f, 6.0f);
      noStroke();
      rect(39, 920, 900, 40);
      fill(black);
      text("Please wait - disk operation pending...", 40, 950);
      return; // prevent further drawing
    }

    // update only in the drawing area
    if (mouseX>36 && mouseX<895 && mouseY>36 && mouseY<895)
    {
      // Mouse bounds 37..894 map to cells 0..31: (37-40)/27 truncates toward zero to 0, and
      // (894-40)/27 = 854/27 truncates to 31.
      if (drawingMode == mPOINT) // one color at a time
      {
        if (mousePressed)
        { // make backup of the current frame buffer for this specific Undo step
          // Copies the picture before each dot; the dot itself reaches backBuffer when
          // mouseReleased backs up again.
          backupFrameBuffer();
          // Example: mouseX = 100 gives (100-40)/27 = 2, and that dot is centered at 50 + 2*27 =
          // 104.
          currentLED_x = (mouseX-40)/27;
          currentLED_y = (mouseY-40)/27;
          noStroke();
          // Only LEFT and RIGHT write to frameBuffer in point mode.
          if (mouseButton == LEFT)
          {
            fill(indexColor[indexColor1]);
            frameBuffer[currentLED_x][currentLED_y] = indexColor1;
          } else if (mouseButton == RIGHT)
          {
            fill(indexColor[indexColor2]);
            frameBuffer[currentLED_x][currentLED_y] = indexColor2;
          }
          ellipse(50+currentLED_x*27, 50+currentLED_y*27, dotDiameter, dotDiameter);
        }
      } else if (drawingMode == mLINE)
      {
        if (mousePressed)
        {
          // Each frame starts again from the last committed picture. The line drawn in the
          // previous frame vanishes and only the line to the current mouse position is redrawn,
          // which gives a rubber-band preview.
          restoreFrameBuffer();
          // In the shape and fill modes, any button other than LEFT uses Color2.
          if (mouseButton == LEFT)
          {
            colIndex = indexColor1;
          } else
          {
            colIndex = indexColor2;
          }
          // The first pressed frame only records the start point; drawing begins on the next
          // frame.
          if (!dragging)
          {
            startX = mouseX;
            startY = mouseY;
            dragging = true;
          } else
          {
            // backup, as long as the mouse button is pressed
            backupFrameBuffer();

            endX = mouseX;
            endY = mouseY;
            // The line goes into frameBuffer only. backBuffer keeps the picture without it until
            // mouseReleased calls backupFrameBuffer, which commits whichever shape was drawn last.
            drawLEDLine(startX, startY, endX, endY, colIndex);
          }
        }
      } else if (drawingMode == mBOX)
      {
        if (mousePressed)
        {
          // Same rubber-band cycle as the line mode: restore, record the start on the first frame,
          // then redraw the box to the current corner.
          restoreFrameBuffer();
          if (mouseButton == LEFT)
          {
            colIndex = indexColor1;
          } else
          {
            colIndex = indexColor2;
          }
          if (!dragging)
          {
            startX = mouseX;
            startY = mouseY;
            dragging = true;
          } else
          {
            // backup, as long as the mouse button is pressed
            backupFrameBuffer();

            endX = mouseX;
            endY = mouseY;
            stroke(white);
            strokeWeight(1);
            noFill();
            // The start and current pixel positions are opposite corners; drawLEDBox converts them
            // to cells through drawLEDLine.
            drawLEDBox(startX, startY, endX, endY, colIndex);
          }
        }
      } else if (drawingMode == mCIRCLE)
      {
        if (mousePressed)
        {
          // Same restore-then-redraw cycle; the start point becomes the circle's center and the
          // current point sets its radius.
          restoreFrameBuffer();
          if (mouseButton == LEFT)
          {
            colIndex = indexColor1;
          } else
          {
            colIndex = indexColor2;
          }
          if (!dragging)
          {
            startX = mouseX;
            startY = mouseY;
            dragging = true;
          } else
          {
            // backup, as long as the mouse button is pressed
            backupFrameBuffer();

            endX = mouseX;
            endY = mouseY;
            stroke(white);
            strokeWeight(1);
            noFill();
            drawLEDCircle(startX, startY, endX, endY, colIndex);
          }
        }
      } else if (drawingMode == mFILL)
      {
        if (mousePressed)
        { // make backup of the current frame buffer for this specific Undo step
          // The fill runs on every frame while the button is held, not only once per click.
          backupFrameBuffer();
          currentLED_x = (mouseX-40)/27;
          currentLED_y = (mouseY-40)/27;
          noStroke();
          if (mouseButton == LEFT)
          {
            colIndex = indexColor1;
          } else
          {
            colIndex = indexColor2;
          }
          fillArea(currentLED_x, currentLED_y, colIndex);
        }
      }
    }
    // Runs only when draw() is not paused, so after a load or export this refresh comes on the
    // first frame after the callback clears diskOperationPending.
    if (fileLoaded)
    {
      fileLoaded = false;
      if (color1Manipulator != null)
      {
        // Re-reads the components of Color1 and Color2, which a load may have replaced in
        // indexColor.
        color1Manipulator.setNewColorIndex(indexColor1);
        color1Manipulator.repaint();
      }
      if (color2Manipulator != null)
      {
        color2Manipulator.setNewColorIndex(indexColor2);
        color2Manipulator.repaint();
      }
      // All five flags are set so that repaint redraws every palette box from the possibly
      // reloaded table.
      palette.repaintUpperLeftColorBox = true;
      palette.repaintUpperRightColorBox = true;
      palette.repaintLowerLeftColorBox = true;
      palette.repaintDynamicColorBox = true;
      palette.repaint64ColorBox = true;
      palette.repaint();
      // Goes back to the point tool, then paints the empty matrix and the picture over it.
      pointTool.select();
      drawingMode = mPOINT;
      drawEmptyMatrix();
      drawFrameBuffer();
    }
  }

  /**
   * Flood-fills the 4-connected region of cells that share the clicked cell's index, using an
   * explicit stack, then redraws the matrix. A popped cell is recolored only if it still holds the
   * old index, and then its in-grid neighbours are pushed. Each cell can be recolored only once,
   * so a normal fill pushes at most 1 + 4*1024 = 4097 points, below the 8192 cap. When colIndex
   * equals the clicked index, cells never stop matching, and pushing goes on until the cap ends
   * the loop.
   */
  public void fillArea(int x, int y, int colIndex)
  {
    Stack<Point> stack = new Stack<Point>();
    // Index being replaced; it is read before any cell changes.
    int bgColIndex = frameBuffer[x][y];

    stack.add(new Point(x, y));
    while (!stack.empty() && stack.size() < 32*32*8) {
      Point p = stack.pop();
      if (frameBuffer[p.x][p.y] == bgColIndex) {
        frameBuffer[p.x][p.y] = colIndex;

        // Each test keeps the neighbour inside 0..31 on both axes; only the coordinate that
        // changes can leave the grid.
        if (p.x >= 0 && p.y-1 >= 0 && p.x < 32 && p.y-1 < 32) {
          stack.push(new Point(p.x, p.y-1));
        }
        if (p.x-1 >= 0 && p.y >= 0 && p.x-1 < 32 && p.y < 32) {
          stack.push(new Point(p.x-1, p.y));
        }
        if (p.x+1 >= 0 && p.y >= 0 && p.x+1 < 32 && p.y < 32) {
          stack.push(new Point(p.x+1, p.y));
        }
        if (p.x >= 0 && p.y+1 >= 0 && p.x < 32 && p.y+1 < 32) {
          stack.push(new Point(p.x, p.y+1));
        }
      }
    }
    drawFrameBuffer();
  }

  /**
   * Copies frameBuffer into backBuffer cell by cell; this is the commit point that
   * restoreFrameBuffer rolls back to.
   */
  public void backupFrameBuffer()
  {
    for (int x=0; x<32; x++)
    {
      for (int y=0; y<32; y++)
      {
        backBuffer[x][y] = frameBuffer[x][y];
      }
    }
  }

  /**
   * Copies backBuffer into frameBuffer and redraws every dot in its color, without the black
   * underlay that drawFrameBuffer uses. ColorManipulator also calls it to show an edited palette
   * entry at once.
   */
  public void restoreFrameBuffer()
  {
    noStroke();
    for (int x=0; x<32; x++)
    {
      for (int y=0; y<32; y++)
      {
        frameBuffer[x][y] = backBuffer[x][y];
        fill(indexColor[frameBuffer[x][y]]);
        ellipse(50+x*27, 50+y*27, dotDiameter, dotDiameter);
      }
    }
  }

  /**
   * Redraws all 1024 dots from frameBuffer without changing either buffer.
   */
  public void drawFrameBuffer()
  {
    noStroke();
    for (int x=0; x<32; x++)
    {
      for (int y=0; y<32; y++)
      {
        // A black dot one pixel wider goes down first, so nothing drawn at that spot before shows
        // around the rim of the new dot.
        fill(0);
        ellipse(50+x*27, 50+y*27, dotDiameter+1, dotDiameter+1);
        fill(indexColor[frameBuffer[x][y]]);
        ellipse(50+x*27, 50+y*27, dotDiameter, dotDiameter);
      }
    }
  }

  /**
   * Fills the entries strictly between fromIndex and toIndex with a linear blend of the two end
   * colors. The loop runs only when fromIndex < toIndex. Example: from color(0,0,0) at index 0 to
   * color(8,0,0) at index 4, numSteps is 4 and the red step is 2, giving reds 2, 4 and 6 at
   * indices 1..3. With equal indices numSteps is 0, and the loop body never runs.
   */
  public void makeRGB444Gradient(int fromIndex, int toIndex)
  {
    int numSteps = abs(fromIndex - toIndex);
    int fromColor = indexColor[fromIndex];
    int toColor = indexColor[toIndex];
    // red() and its siblings return floats, so this is float division and fractional steps such as
    // 0.5 are kept.
    float redFraction = (red(toColor) - red(fromColor))/numSteps;
    float greenFraction = (green(toColor) - green(fromColor))/numSteps;
    float blueFraction = (blue(toColor) - blue(fromColor))/numSteps;
    println("red, green blue fraction: " + redFraction + ", " + greenFraction + ", " + blueFraction);
    int step = 1; 
    for (int index=fromIndex+1; index<toIndex; index++)
    {
      indexColor[index] = color(red(fromColor) + step*redFraction,
        green(fromColor) + step*greenFraction, blue(fromColor) + step*blueFraction);
      step++;
    }
  }

  // Bresenham line algorithm
  public void drawLEDLine(int fromX, int fromY, int toX, int toY, int colIndex)
  {
    // Converts both mouse pixel positions to cells, then steps from the first cell to the second
    // using the integer Bresenham error term, drawing each dot and storing colIndex. Example from
    // (0,0) to (3,1): dx=3, dy=-1, err=2, and the cells visited are (0,0), (1,0), (2,1), (3,1).
    fill(indexColor[colIndex]);
    noStroke();
    int x0 = (fromX-40)/27;
    int y0 = (fromY-40)/27;
    int x1 = (toX-40)/27;
    int y1 = (toY-40)/27;
    int dx = abs(x1 - x0); 
    int sx = x0 < x1 ? 1 : -1; 
    // dy is kept negative so that err = dx + dy tracks both axes in a single value.
    int dy = -abs(y1 - y0); 
    int sy = y0 < y1 ? 1 : -1; 
    int err = dx + dy, e2;  // error value e_xy 

    for (;;) { 
      ellipse(50+x0*27, 50+y0*27, dotDiameter, dotDiameter);
      frameBuffer[x0][y0] = colIndex;
      // The end test comes after plotting, so both end cells are always drawn and a zero-length
      // line draws one cell.
      if (x0 == x1 && y0 == y1) break; 
      e2 = 2 * err; 
      if (e2 > dy) { 
        err += dy; 
        x0 += sx;
      } // e_xy+e_x > 0 
      if (e2 < dx) { 
        err += dx; 
        y0 += sy;
      } // e_xy+e_y < 0 
    }
  }

  /**
   * Draws the rectangle outline with the two pixel points as opposite corners. Every edge is a
   * separate drawLEDLine, so each corner cell is written twice.
   */
  public void drawLEDBox(int startX, int startY, int endX, int endY, int colIndex)
  {
    drawLEDLine(startX, startY, endX, startY, colIndex);
    drawLEDLine(startX, startY, startX, endY, colIndex);
    drawLEDLine(startX, endY, endX, endY, colIndex);
    drawLEDLine(endX, startY, endX, endY, colIndex);
  }

  // Mid-point Circle Drawing Algorithm, Bresenham circle algorithm
  public void drawLEDCircle(int fromX, int fromY, int toX, int toY, int colIndex)
  {
    // Midpoint circle around the cell under the drag start. The four axis points are set first.
    // Then each loop step advances x, moves y inward when the decision value f is non-negative,
    // and mirrors the point into all eight octants.
    fill(indexColor[colIndex]);
    noStroke();
    int x0 = (fromX-40)/27;
    int y0 = (fromY-40)/27;
    int x1 = (toX-40)/27;
    int y1 = (toY-40)/27;
    // Radius in cells, rounded down. Example: a drag from cell (10,10) to cell (13,14) gives
    // floor(sqrt(9+16)) = 5.
    int radius = floor(sqrt((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0)));
    // Example with radius 1: f starts at 0, so the first step moves y to 0 and x to 1, the loop
    // ends, and only the four neighbours of the center are set. With radius 0, only the center is
    // set.
    int f = 1 - radius; 
    int ddF_x = 0; 
    int ddF_y = -2 * radius; 
    int x = 0; 
    int y = radius; 

    setPixel(x0, y0 + radius, colIndex); 
    setPixel(x0, y0 - radius, colIndex); 
    setPixel(x0 + radius, y0, colIndex); 
    setPixel(x0 - radius, y0, colIndex); 

    while(x < y) 
    { 
        if(f >= 0) 
        { 
          y--; 
          ddF_y += 2; 
          f += ddF_y; 
        } 
        x++; 
        ddF_x += 2; 
        f += ddF_x + 1; 
        setPixel(x0 + x, y0 + y, colIndex); 
        setPixel(x0 - x, y0 + y, colIndex); 
        setPixel(x0 + x, y0 - y, colIndex); 
        setPixel(x0 - x, y0 - y, colIndex); 
        setPixel(x0 + y, y0 + x, colIndex); 
        setPixel(x0 - y, y0 + x, colIndex); 
        setPixel(x0 + y, y0 - x, colIndex); 
        setPixel(x0 - y, y0 - x, colIndex); 
    } 
  }

  /**
   * Draws and stores a cell only when its dot center lies inside the matrix. 50+x*27 > 29 needs x
   * >= 0, and 50+x*27 < 891 needs x <= 31, so points outside 0..31 are dropped and a circle near
   * an edge is clipped.
   */
  public void setPixel(int x, int y, int colIndex)
  {
    if ((50+x*27)>29 && 50+x*27<891 && 50+y*27>29 && 50+y*27<891)
    {
      ellipse(50+x*27, 50+y*27, dotDiameter, dotDiameter);
      if (x>=0 && x<=31 && y>=0 && y<=31)
      {
        frameBuffer[x][y] = colIndex;
      }
    }
  }

  /**
   * Paints the dark backing square and 32 by 32 dots in the LED-off color without touching
   * frameBuffer. x and y step in pixels from 0 to 837, so dot centers run from 50 to 887.
   */
  public void drawEmptyMatrix()
  {
    noStroke();
    strokeWeight(1);
    fill(1);
    rect(27, 27, 884, 884);
    fill(indexColor[ledOffIndex]);
    for (int x=0; x<864; x+=27)
    {
      for (int y=0; y<864; y+=27)
      {
        ellipse(50+x, 50+y, dotDiameter, dotDiameter);
      }
    }
  }

  /**
   * Sets every cell of both buffers to ledOffIndex, so a following restore cannot bring the old
   * picture back; it does not redraw.
   */
  public void clearLEDmePlayFrameBuffer()
  {
    for (int x=0; x<32; x++)
    {
      for (int y=0; y<32; y++)
      {
        frameBuffer[x][y] = ledOffIndex;
        backBuffer[x][y] = ledOffIndex;
      }
    }
  }

  /**
   * Runs when the pointer is off the matrix. It blanks the status bar, repaints the last
   * highlighted cell from frameBuffer, and lets the palette update its hover highlight.
   */
  public void clearMarkings()
  {
    fill(6.0f, 6.0f, 6.0f);
    noStroke();
    rect(39, 920, 900, 40);
    noStroke();
    int colIndex = frameBuffer[formerLED_x][formerLED_y];
    int col = indexColor[colIndex];
    fill(col);
    ellipse(50+formerLED_x*27, 50+formerLED_y*27, dotDiameter, dotDiameter);
    palette.repaint();
  }

  /**
   * Moves the hover highlight over the matrix and shows the cell's index and color in the status
   * bar, or clears the marks when the pointer is elsewhere. It then drops the focus of any button
   * no longer under the pointer and lets the palette follow the pointer.
   */
  public void mouseMoved()
  {
    if (mouseX>36 && mouseX<895 && mouseY>36 && mouseY<895)
    {
      // return the former circle to the original color
      noStroke();
      strokeWeight(1);
      // The previous cell is repainted from its stored index before the new cell is highlighted,
      // so the grey highlight never stays behind.
      int colIndex = frameBuffer[formerLED_x][formerLED_y];
      int col = indexColor[colIndex];
      fill(col);
      ellipse(50+formerLED_x*27, 50+formerLED_y*27, dotDiameter, dotDiameter);
      currentLED_x = (mouseX-40)/27;
      currentLED_y = (mouseY-40)/27;
      // highlight the LED under the mouse pointer
      noStroke();
      fill(13.0f, 13.0f, 13.0f);
      ellipse(50+currentLED_x*27, 50+currentLED_y*27, dotDiameter, dotDiameter);
      formerLED_x = currentLED_x;
      formerLED_y = currentLED_y;

      // status bar update: set position of mouse pointer 
      if (!diskOperationPending)
      {
        fill(0);
        textFont(f, 30);
        fill(6.0f, 6.0f, 6.0f);
        noStroke();
        rect(39, 920, 900, 40);
        fill(black);
        String s;
        // Example with an unedited palette: cell (3, 5) holding index 18 shows "(3, 5) = 18:
        // RGB444 color (1, 2, 0)".
        if (frameBuffer[currentLED_x][currentLED_y] != ledOffIndex)
        {
          s = "(" + currentLED_x + ", " + currentLED_y + ") = " + frameBuffer[currentLED_x][currentLED_y] + 
            ": RGB444 color (";
          int c = indexColor[frameBuffer[currentLED_x][currentLED_y]];
          s += round(red(c)) + ", " + round(green(c)) + ", " + round(blue(c)) + ")";
        } else
        {
          s = "(" + currentLED_x + ", " + currentLED_y + ") = LED off";
        }
        text(s, 40, 950);
      }
    } else
    {
      clearMarkings();
    }

    // release the focus of buttons that are no longer hovered over
    if (exportButton != null && !exportButton.mouseOver(mouseX, mouseY))
    { // is "not mouseOver", but hasFocus is still true?
      // The button classes only ever set hasFocus in mouseOver, so it is cleared here, together
      // with pressed, once the pointer has left.
      if (exportButton.hasFocus)
      {
        exportButton.hasFocus = false;
        exportButton.pressed = false;
        exportButton.repaint();
      }
    }
    if (clearButton != null && !clearButton.mouseOver(mouseX, mouseY))
    { // is "not mouseOver", but hasFocus is still true?
      if (clearButton.hasFocus)
      {
        clearButton.hasFocus = false;
        clearButton.pressed = false;
        clearButton.repaint();
      }
    }
    if (loadButton != null && !loadButton.mouseOver(mouseX, mouseY))
    { // is "not mouseOver", but hasFocus is still true?
      if (loadButton.hasFocus)
      {
        loadButton.hasFocus = false;
        loadButton.pressed = false;
        loadButton.repaint();
      }
    }
    if (undoButton != null && !undoButton.mouseOver(mouseX, mouseY))
    { // is "not mouseOver", but hasFocus is still true?
      if (undoButton.hasFocus)
      {
        undoButton.hasFocus = false;
        undoButton.pressed = false;
        undoButton.repaint();
      }
    }
    if (redoButton != null && !redoButton.mouseOver(mouseX, mouseY))
    { // is "not mouseOver", but hasFocus is still true?
      if (redoButton.hasFocus)
      {
        redoButton.hasFocus = false;
        redoButton.pressed = false;
        redoButton.repaint();
      }
    }
    // palette.mouseOver runs on every move. Over the palette it repaints the hover frame and
    // updates currentColorIndex, which the next palette click reads.
    if (palette != null && palette.mouseOver(mouseX, mouseY) && !palette.hasFocus)
    {
      palette.hasFocus = true;
    }
  }

  /**
   * Tests each click against the matrix, the palette, the tool icons, the buttons and the arrow
   * buttons in turn. The file buttons queue their dialogs with SwingUtilities.invokeLater.
   */
  public void mousePressed()
  {
    if (mouseX>36 && mouseX<895 && mouseY>36 && mouseY<895)
    { // set foreground color drawing
      if (mouseButton == LEFT)
      {
        useColor1 = true;
        useColor2 = false;
      } else if (mouseButton == RIGHT)
      {
        useColor2 = true;
        useColor1 = false;
      }
    } else if (mouseX>956 && mouseX<1900 && mouseY>40 && mouseY<684)
    {
      // click in the palette
      if (mouseButton == LEFT)
      {
        // The index comes from the palette's last hover repaint, not from this click's
        // coordinates.
        indexColor1 = currentColorIndex;
        color1Manipulator.setNewColorIndex(indexColor1);
        if (currentColorIndex == ledOffIndex)
        { // set foreground color to LED-off, there is no changeable component there
          color1Manipulator.deactivated = true;
        } else
        {
          color1Manipulator.deactivated = false;
        }
        color1Manipulator.repaint();
      } else
      {
        indexColor2 = currentColorIndex;
        color2Manipulator.setNewColorIndex(indexColor2);
        if (currentColorIndex == ledOffIndex)
        { // set background color to LED-off, there is no changeable component there
          color2Manipulator.deactivated = true;
        } else
        {
          color2Manipulator.deactivated = false;
        }
        color2Manipulator.repaint();
      }
    }


    // Each tool test is independent. mouseOver also repaints a hovered icon, and select()
    // unselects the rest of toolGroup.
    if (pointTool != null && pointTool.mouseOver(mouseX, mouseY))
    {
      pointTool.select();
      drawingMode = mPOINT;
    }
    if (lineTool != null && lineTool.mouseOver(mouseX, mouseY))
    {
      lineTool.select();
      drawingMode = mLINE;
    }
    if (boxTool != null && boxTool.mouseOver(mouseX, mouseY))
    {
      boxTool.select();
      drawingMode = mBOX;
    }
    if (circleTool != null && circleTool.mouseOver(mouseX, mouseY))
    {
      circleTool.select();
      drawingMode = mCIRCLE;
    }
    if (fillTool != null && fillTool.mouseOver(mouseX, mouseY))
    {
      fillTool.select();
      drawingMode = mFILL;
    }

    if (exportButton != null && exportButton.mouseOver(mouseX, mouseY))
    {
      exportButton.pressed = true;
      exportButton.repaint();
      // export was pressed, new exported file
      diskOperationPending = true;
      // selectOutput opens the dialog and later calls outputFileSelected by name with the chosen
      // file or null. diskOperationPending, set just before, keeps draw() from painting meanwhile.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          selectOutput("Select output file:", "outputFileSelected");
        }
      } );
      // Makes the first frame after the dialog refresh the panels and the matrix, and return to
      // the point tool.
      fileLoaded = true; 
    }
    if (clearButton != null && clearButton.mouseOver(mouseX, mouseY))
    {
      clearButton.pressed = true;
      clearButton.repaint();
      // clear was pressed, start all leds with the LED-off color index
      drawEmptyMatrix();
      // Clearing is recorded as a new undo state. The click lies outside the matrix, so
      // mouseReleased adds none.
      clearLEDmePlayFrameBuffer();
      undoHistory.addState();
    }
    if (undoButton != null && undoButton.mouseOver(mouseX, mouseY))
    {
      // goBack copies the previous state into both buffers and redraws; at state 0 it only prints
      // a message.
      undoButton.pressed = true;
      undoButton.repaint();
      // undo was pressed once
      undoHistory.goBack();
    }
    if (redoButton != null && redoButton.mouseOver(mouseX, mouseY))
    {
      // goForward moves only while a newer recorded state exists.
      redoButton.pressed = true;
      redoButton.repaint();
      // redo was pressed once
      undoHistory.goForward();
    }

    // color component manipulators for foreground color
    if (color1Manipulator.getRedUp().mouseOver(mouseX, mouseY))
    {
      // push() changes the channel by one and repaints; it does nothing while the manipulator is
      // deactivated for LED-off.
      color1Manipulator.getRedUp().push();
    }
    if (color1Manipulator.getGreenUp().mouseOver(mouseX, mouseY))
    {
      color1Manipulator.getGreenUp().push();
    }
    if (color1Manipulator.getBlueUp().mouseOver(mouseX, mouseY))
    {
      color1Manipulator.getBlueUp().push();
    }
    if (color1Manipulator.getRedDown().mouseOver(mouseX, mouseY))
    {
      color1Manipulator.getRedDown().push();
    }
    if (color1Manipulator.getGreenDown().mouseOver(mouseX, mouseY))
    {
      color1Manipulator.getGreenDown().push();
    }
    if (color1Manipulator.getBlueDown().mouseOver(mouseX, mouseY))
    {
      color1Manipulator.getBlueDown().push();
    }
    // color component manipulators for background color
    if (color2Manipulator.getRedUp().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getRedUp().push();
    }
    if (color2Manipulator.getGreenUp().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getGreenUp().push();
    }
    if (color2Manipulator.getBlueUp().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getBlueUp().push();
    }
    if (color2Manipulator.getRedDown().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getRedDown().push();
    }
    if (color2Manipulator.getGreenDown().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getGreenDown().push();
    }
    if (color2Manipulator.getBlueDown().mouseOver(mouseX, mouseY))
    {
      color2Manipulator.getBlueDown().push();
    }
    // palette manipulators
    if (palette.getManipulator().getUp().mouseOver(mouseX, mouseY))
    {
      // The palette's blue arrows step the blue page 0..15 shown in the dynamic box.
      palette.getManipulator().getUp().push();
    }
    if (palette.getManipulator().getDown().mouseOver(mouseX, mouseY))
    {
      palette.getManipulator().getDown().push();
    }

    if (loadButton != null && loadButton.mouseOver(mouseX, mouseY))
    {
      loadButton.pressed = true;
      loadButton.repaint();
      // load was pressed, a new file will be loaded
      diskOperationPending = true;
      // selectInput later calls inputFileSelected by name; that method clears diskOperationPending
      // on each of its return paths.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          selectInput("Select a file to load:", "inputFileSelected");
        }
      } );
      fileLoaded = true;
    }
  }

  /**
   * Ends a drag and commits the picture: backBuffer takes the drawn shape, and a release over the
   * matrix records an undo state. The checks after that return pressed buttons to their normal
   * look.
   */
  public void mouseReleased()
  {
    // With dragging false, the next shape drag records a fresh start point on its first pressed
    // frame.
    dragging = false;
    startX = mouseX;
    startY = mouseY;
    endX = startX;
    endY = startY;


    // A shape or run of dots can end outside the matrix, so every release keeps what was drawn.
    backupFrameBuffer();
    // Only releases over the matrix are recorded, so clicks on buttons and on the palette add no
    // undo state.
    if (mouseX>36 && mouseX<895 && mouseY>36 && mouseY<895)
    {
      // At the newest state a new state is appended; after an undo step
      // the following state is overwritten and becomes the newest one.
      if (undoHistory.currentState == undoHistory.statesUsed)
      {
        undoHistory.addState();
      } else
      {
        // Example: with states 0..5 recorded and two undo steps back at state 3, a stroke goes
        // into slot 4 and state 5 can no longer be reached by redo.
        undoHistory.replaceAsLast();
      }
    }

    // un-press a button that has been pressed
    if (undoButton != null && undoButton.mouseOver(mouseX, mouseY) && undoButton.pressed)
    {
      // hasFocus and pressed are cleared first, so the queued repaint draws the normal look.
      undoButton.hasFocus = false;
      undoButton.pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          undoButton.repaint();
        }
      } );
    }
    if (exportButton != null && exportButton.mouseOver(mouseX, mouseY) && exportButton.pressed)
    {
      exportButton.hasFocus = false;
      exportButton.pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          exportButton.repaint();
        }
      } );
    }
    if (clearButton != null && !clearButton.mouseOver(mouseX, mouseY) && clearButton.pressed)
    {
      clearButton.hasFocus = false;
      clearButton.pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          clearButton.repaint();
        }
      } );
    }
    if (loadButton != null && !loadButton.mouseOver(mouseX, mouseY) && loadButton.pressed)
    {
      loadButton.hasFocus = false;
      loadButton.pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          loadButton.repaint();
        }
      } );
    }

    if (redoButton != null && !redoButton.mouseOver(mouseX, mouseY) && redoButton.pressed)
    {
      redoButton.hasFocus = false;
      redoButton.pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          redoButton.repaint();
        }
      } );
    }

    if (color1Manipulator.getRedUp().mouseOver(mouseX, mouseY) && color1Manipulator.getRedUp().pressed)
    {
      color1Manipulator.getRedUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getRedUp().repaint();
        }
      } );
    }
    if (color1Manipulator.getGreenUp().mouseOver(mouseX, mouseY) && color1Manipulator.getGreenUp().pressed)
    {
      color1Manipulator.getGreenUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getGreenUp().repaint();
        }
      } );
    }
    if (color1Manipulator.getBlueUp().mouseOver(mouseX, mouseY) && color1Manipulator.getBlueUp().pressed)
    {
      color1Manipulator.getBlueUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getBlueUp().repaint();
        }
      } );
    }
    if (color1Manipulator.getRedDown().mouseOver(mouseX, mouseY) && color1Manipulator.getRedDown().pressed)
    {
      color1Manipulator.getRedDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getRedDown().repaint();
        }
      } );
    }
    if (color1Manipulator.getGreenDown().mouseOver(mouseX, mouseY) && color1Manipulator.getGreenDown().pressed)
    {
      color1Manipulator.getGreenDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getGreenDown().repaint();
        }
      } );
    }
    if (color1Manipulator.getBlueDown().mouseOver(mouseX, mouseY) && color1Manipulator.getBlueDown().pressed)
    {
      color1Manipulator.getBlueDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color1Manipulator.getBlueDown().repaint();
        }
      } );
    }
    // color component manipulators for background color
    if (color2Manipulator.getRedUp().mouseOver(mouseX, mouseY) && color2Manipulator.getRedUp().pressed)
    {
      color2Manipulator.getRedUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getRedUp().repaint();
        }
      } );
    }
    if (color2Manipulator.getGreenUp().mouseOver(mouseX, mouseY) && color2Manipulator.getGreenUp().pressed)
    {
      color2Manipulator.getGreenUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getGreenUp().repaint();
        }
      } );
    }
    if (color2Manipulator.getBlueUp().mouseOver(mouseX, mouseY) && color2Manipulator.getBlueUp().pressed)
    {
      color2Manipulator.getBlueUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getBlueUp().repaint();
        }
      } );
    }
    if (color2Manipulator.getRedDown().mouseOver(mouseX, mouseY) && color2Manipulator.getRedDown().pressed)
    {
      color2Manipulator.getRedDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getRedDown().repaint();
        }
      } );
    }
    if (color2Manipulator.getGreenDown().mouseOver(mouseX, mouseY) && color2Manipulator.getGreenDown().pressed)
    {
      color2Manipulator.getGreenDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getGreenDown().repaint();
        }
      } );
    }
    if (color2Manipulator.getBlueDown().mouseOver(mouseX, mouseY) && color2Manipulator.getBlueDown().pressed)
    {
      color2Manipulator.getBlueDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          color2Manipulator.getBlueDown().repaint();
        }
      } );
    }
    // palette manipulators
    if (palette.getManipulator().getUp().mouseOver(mouseX, mouseY) && palette.getManipulator().getUp().pressed)
    {
      palette.getManipulator().getUp().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          palette.getManipulator().getUp().repaint();
        }
      } );
    }
    if (palette.getManipulator().getDown().mouseOver(mouseX, mouseY) && palette.getManipulator().getDown().pressed)
    {
      palette.getManipulator().getDown().pressed = false;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          palette.getManipulator().getDown().repaint();
        }
      } );
    }
  }

  /**
   * Writes two files named after the chosen path. The one ending in "_reimport" holds the full
   * color table and the index grid as comments, which inputFileSelected can read back. The one
   * ending in "_Arduino" holds code that draws the picture using only the indices it contains,
   * renumbered from 0, and that text is also put on the system clipboard. diskOperationPending is
   * cleared at the end.
   */
  public void exportData(File path)
  {
    // Copy of the grid; later it is overwritten with the renumbered indices for the generated
    // array.
    int[][] buffer = new int[32][32];
    // Distinct indices in the picture; its size is the number of case labels generated.
    HashSet<Integer> usedIndices = new HashSet<Integer>();
    // fill the buffer and count the indices
    for (int x=0; x<32; x++)
    {
      for (int y=0; y<32; y++)
      {
        buffer[x][y] = frameBuffer[x][y];
        usedIndices.add(frameBuffer[x][y]);
      }
    }  
    println("Anzahl unterschiedlicher Indices im Bild ist " +
      usedIndices.size());
    // complete index color table
    int col;

    String colorsString = new String();
    colorsString += "Complete Indexed Color Palette:\r\n";
    // Runs up to 4927, the last index that makeColorRGB444Palette fills, and includes ledOffIndex.
    // The loader stops at the same index.
    for (int index=0; index<ledOffIndex+64; index++)
    {
      // Each line reads like "444 Color 18: (1, 2, 0), 333 Color (0, 0, 0)". The 333 part rescales
      // 0..15 to 0..7 and truncates, so 15 gives 7, 8 gives 3 and 2 gives 0.
      col = indexColor[index];
      colorsString += "444 Color "+index+": (";
      colorsString += round(red(col))+", "+round(green(col))+", "+
        round(blue(col))+"), ";
      colorsString += "333 Color (";
      colorsString += (int)(map(red(col), 0, 15, 0, 7))+", "+ 
        (int)(map(green(col), 0, 15, 0, 7))+", "+ 
        (int)(map(blue(col), 0, 15, 0, 7));
      colorsString += ")";
      colorsString += "\r\n";
    }
    String imgData = new String();
    imgData += "/*" + "\r\n";
    imgData += colorsString;
    // The palette block closes and a second comment block opens for the grid. The grid is written
    // row by row with y outer, 32 numbers per line, each followed by ", ".
    imgData += "*/" + "\r\n/*\r\n";
    for (int y=0; y<32; y++)
    {
      for (int x=0; x<32; x++)
      {
        imgData += frameBuffer[x][y]+", ";
      }
      imgData += "\r\n";
    }
    imgData += "*/";
    // The File becomes its path string with "_reimport" appended, so the chosen name is a prefix
    // of both output files.
    PrintWriter reimport = createWriter(path+"_reimport");
    reimport.println(imgData);
    reimport.flush();
    reimport.close();

    // create a Hashtable to map palette indices on reduced index table
    Hashtable<Integer, Integer> oldAndNewIndex = new Hashtable<Integer, Integer>();
    // build a look-up table for index translation
    // from the full 444 palette to the reduced set of palette indices
    int newIndex = 0;
    // New indices are handed out as 0, 1, 2... in the set's iteration order. The case labels below
    // look them up in this table, so they agree whatever that order is.
    for (Iterator<Integer> i = usedIndices.iterator(); i.hasNext(); )
    {
      int oldIndex = i.next();
      oldAndNewIndex.put(oldIndex, newIndex);
      newIndex++;
    }

    // generate the code section for showing an optimized index image (Arduino)
    colorsString = new String();
    // The generated function copies the array out of program memory, then picks each pixel's color
    // with a switch over the renumbered indices.
    colorsString += "// Code that displays an image based on an indexed color palette\r\n";
    colorsString += "extern const uint8_t titleImg[] PROGMEM;\r\n";
    colorsString += "void showImage()\r\n";
    colorsString += "{\r\n";
    colorsString += "  int col;\r\n";
    colorsString += "  byte p;\r\n";
    colorsString += "  byte img[32 * 32];\r\n";
    colorsString += "  matrix.fillScreen(0, 0, 0);\r\n";
    colorsString += "  for (int k = 0; k < 32 * 32; k++)\r\n";
    colorsString += "  {\r\n";
    colorsString += "    img[k] = pgm_read_byte_near(titleImg + k);\r\n";
    colorsString += "  }\r\n";
    colorsString += "\r\n\r\n";
    // draw reduced color data on screen
    colorsString += "  for (byte x = 0; x < 32; x++)\r\n";
    colorsString += "  {\r\n";
    colorsString += "    for (byte y = 0; y < 32; y++)\r\n";
    colorsString += "    {\r\n";
    // y*32 + x matches the array written below, which is emitted row by row.
    colorsString += "      p = img[y * 32 + x];\r\n";
    colorsString += "\r\n";
    colorsString += "      switch(p)\r\n";
    colorsString += "      {\r\n";
    for (Iterator<Integer> i = usedIndices.iterator(); i.hasNext(); )
    {
      int index = i.next();
      int newInd = oldAndNewIndex.get(index);
      // LED-off is written as black, not as its editor color.
      if (index == ledOffIndex)
      {
        col = color(0, 0, 0);
      } else
      {
        col = indexColor[index];
      }
      colorsString += "      case "+newInd+":"+"\r\n";
      colorsString += "      col = matrix.Color444("+round(red(col))+", "+
        round(green(col))+", "+round(blue(col))+");"+"\r\n";
      colorsString += "      break;\r\n\r\n";
    }
    colorsString += "      }\r\n";
    colorsString += "    matrix.drawPixel(x, y, col);\r\n";
    colorsString += "    }\r\n";
    colorsString += "  }\r\n";
    colorsString += "}\r\n";
    colorsString += "\r\n\r\n";
    colorsString += "// Image data\r\n";
    colorsString += "const uint8_t titleImg[] PROGMEM =\r\n";
    colorsString += "{\r\n";
    // Renumbers every cell through the lookup table; every frameBuffer index is in usedIndices, so
    // each get finds a value.
    for (int x=0; x<32; x++) {
      for (int y=0; y<32; y++) {
        buffer[x][y] = oldAndNewIndex.get(frameBuffer[x][y]);
      }
    }
    imgData = new String();
    imgData += colorsString;
    for (int y=0; y<32; y++)
    {
      imgData += "  ";
      for (int x=0; x<32; x++)
      {
        imgData += buffer[x][y]+", ";
      }
      imgData += "\r\n";
    }
    imgData += "};\r\n";
    // the generated Arduino code is also copied into the clipboard
    StringSelection data = new StringSelection(imgData);
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    clipboard.setContents(data, data);
    PrintWriter output = createWriter(path+"_Arduino");
    output.println(imgData);
    output.flush();
    output.close();
    // Reached only after both writes, which lets draw() resume.
    diskOperationPending = false;
  }

  /**
   * Callback named in selectOutput. selection is null when the dialog is cancelled, and then only
   * the pause flag is cleared.
   */
  public void outputFileSelected(File selection) {
    if (selection == null) {
      println("File requester was closed, or user hit cancel.");
      diskOperationPending = false;
    } else {
      exportData(selection);
    }
  }

  public void inputFileSelected(File selection) { 
    // Parsed grid; frameBuffer stays untouched until parsing is done.
    int[][] tempBuffer = new int[32][32];
    if (selection != null)
    {
      println ("Try to load picture and palette from file " + selection.getAbsolutePath());
      String[] lines = loadStrings (selection);
      println ("There are " + lines.length + " lines in the file");
      String[] m;
      String sectionTitle = "^Complete Indexed";
      int row = 0;

      // Scans from the first line for one that starts with "Complete Indexed"; afterwards row
      // points just past it.
      do m = match(lines[row++], sectionTitle);
      while (m == null && row < lines.length);
      if (m != null)
      {
        println ("Headline: " + m[0]); // output the headline

        int colIndex = 0;
        // Processing's match() searches anywhere in the line, so lines such as "444 Color 18: (1,
        // 2, 0), ..." match from their "Color" part.
        String colorField = "Color \\d+: \\(\\d+, \\d+, \\d+\\)";
        // Stops once index 4927 has been read, the last palette line the exporter writes, or at the
        // first line after the palette.
        do
        {
          m = match(lines[row], colorField);
          if (m != null)
          {
            // parse indexed color
            Pattern p = Pattern.compile("Color \\d+");
            Matcher ma = p.matcher(lines[row]);
            if (ma.find()) {
              // splitTokens without delimiters splits on whitespace, so "Color 18" yields index
              // 18.
              String[] tokens = splitTokens(ma.group());
              colIndex = Integer.parseInt(tokens[1]);
            }

            // parse RGB-444 color components
            // the palette index [4864] - LED off - is protected
            p = Pattern.compile("\\d+, \\d+, \\d+");
            // The first triple found is the 444 one, because it comes before the 333 part of the
            // line.
            ma = p.matcher(lines[row]);
            if (ma.find()) {
              String[] tokens = splitTokens(ma.group(), ", ");
              float redComponent = Integer.parseInt(tokens[0]);
              float greenComponent = Integer.parseInt(tokens[1]);
              float blueComponent = Integer.parseInt(tokens[2]);
              if (colIndex != ledOffIndex)
              {
                indexColor[colIndex] = color(redComponent, greenComponent, blueComponent);
              }
            }
            row++;
          }
        }
        while (row < lines.length && m != null && colIndex<ledOffIndex+63);

        // search for the matrix of color indices
        println("Search for the matrix of color indices");
        String sectionStartDivider = "\\/\\*";
        String sectionEndDivider = "\\*\\/";

        do m = match(lines[row++], sectionStartDivider);
        while (m == null && row < lines.length);
        if (m != null)
        {
          println("Found the '/*'");
        } else
        {
          println("The file does not contain a matrix with color indices");
        }  

        // read the following lines and parse the matrix of color indices
        // consecutive blanks in the input source are ignored
        // we expect exactly 32 x 32 = 1024 numbers before the terminating tag
        int ypos = 0;
        int xpos = 0;
        do
        {
          xpos = 0;
          // Splits on commas and spaces, so the trailing ", " of each row yields no empty token
          // and a row gives its 32 numbers.
          String[] tokens = splitTokens(lines[row], ", ");
          do
          {
            String s = tokens[xpos];
            String[] tokens1 = match(s, "\\d+");
            // A non-number stops the load. The palette entries read so far stay stored in
            // indexColor, but frameBuffer and the undo history are unchanged.
            if (tokens1 == null)
            {
              println("There was an error in the color index matrix representation - abort");
              diskOperationPending = false;
              return;
            }
            int index = Integer.parseInt(s);
            // Line n of the grid fills column entries [x][n], the same column-major layout as
            // frameBuffer.
            tempBuffer [xpos][ypos] = index;
            if (xpos < 32) xpos++;
          } 
          while (xpos < 32);
          ypos++;
          row++;
        } while (match(lines[row], sectionEndDivider) == null && row < lines.length);
        // make the loaded picture content also to the new current backBuffer 
        // for integrated Undo
        for (int x=0; x<32; x++)
        {
          for (int y=0; y<32; y++)
          {
            frameBuffer[x][y] = tempBuffer[x][y];
            // backBuffer gets the same picture, so the next drag restores to the loaded image.
            backBuffer[x][y] = frameBuffer[x][y];
          }
        }  
        println("Copied picture data into frame buffer");
        fileLoaded = true;
        // The loaded picture becomes undo state 0, so undo cannot step back past the load.
        undoHistory.reset();
      } else
      {
        println("The file format is not suitable for LEDmePlay Draw.");
      }
    } else
    {
      println("File requester was either closed, or the user hit cancel.");
    }
    diskOperationPending = false;
  }

  /**
   * Common methods of the tool icons. Interface fields are implicitly public static final, so x,
   * y, w, h and selected here are constants, and each tool declares its own fields with those
   * names.
   */
  interface DrawingTool {
    int x = 0, y = 0, w = 0, h = 0;
    boolean selected = false;
    void repaint();
    void select();
    void unselect();
    boolean mouseOver(int mx, int my);
    void setToolGroup(ToolGroup group);
  }

  // Point tool
  public class PointTool implements DrawingTool {
    /**
     * Icon bounds in pixels; mouseOver tests the inclusive rectangle x..x+w by y..y+h.
     */
    private int x, y, w, h;
    public boolean selected;
    private ToolGroup group;

    /**
     * Also repaints the icon when it is hovered, so the hover tests in mousePressed redraw it.
     */
    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        repaint();
        return true;
      } else {
        return false;
      }
    }

    public PointTool(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      selected = false;
      // Paints the icon unselected at construction; registering with a group is left to
      // setToolGroup.
      repaint();
    }

    /**
     * A selected icon swaps its colors: dark fill with a grey outline instead of a grey fill with
     * a dark outline.
     */
    public void repaint() {
      strokeWeight(2);
      if (!selected) {
        fill(7);
        stroke(contourCol);
        rect(x, y, 50, 50);
        ellipse(x+25, y+25, 3, 3);
      } else {
        fill(contourCol);
        stroke(7);
        rect(x, y, 50, 50);
        ellipse(x+25, y+25, 3, 3);
      }
    }

    /**
     * Requires setToolGroup first. group.toggle unselects every other registered tool, and then
     * this icon is redrawn as selected.
     */
    public void select() {
      selected = true;
      group.toggle(this);
      repaint();
    }

    public void unselect() {
      selected = false;
      repaint();
    }

    /**
     * Registration order is the order in which toggle visits the tools.
     */
    public void setToolGroup(ToolGroup group) {
      this.group = group;
      group.register(this);
    }
  }

  // Line tool
  public class LineTool implements DrawingTool {
    private int x, y, w, h;
    public boolean selected;
    private ToolGroup group;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        repaint();
        return true;
      } else {
        return false;
      }
    }

    public LineTool(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      selected = false;
      repaint();
    }

    /**
     * Same look as the other icons, with a diagonal stroke from (x+10, y+10) to (x+40, y+40) as
     * its symbol.
     */
    public void repaint() {
      if (!selected) {
        fill(7);
        stroke(contourCol);
        rect(x, y, w, h);
        line(x+10, y+10, x+40, y+40);      
      } else {
        fill(contourCol);
        stroke(7);
        rect(x, y, w, h);
        line(x+10, y+10, x+40, y+40);      
      }
    }

    /**
     * Same protocol as PointTool.select: setToolGroup must have run before.
     */
    public void select() {
      selected = true;
      group.toggle(this);
      repaint();
    }

    public void unselect() {
      selected = false;
      repaint();
    }

    public void setToolGroup(ToolGroup group) {
      this.group = group;
      group.register(this);
    }
  }

  // Box tool
  public class BoxTool implements DrawingTool {
    private int x, y, w, h;
    public boolean selected;
    private ToolGroup group;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        repaint();
        return true;
      } else {
        return false;
      }
    }

    public BoxTool(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      selected = false;
      repaint();
    }

    /**
     * The symbol is a 30-pixel square inset by 10 pixels.
     */
    public void repaint() {
      if (!selected) {
        fill(7);
        stroke(contourCol);
        rect(x, y, 50, 50);
        stroke(contourCol);
        rect(x+10, y+10, 30, 30); 
      } else {
        fill(contourCol);
        stroke(7);
        rect(x, y, 50, 50);
        rect(x+10, y+10, 30, 30);
      }
    }

    /**
     * Same protocol as the other tools: registration first, then select.
     */
    public void select() {
      selected = true;
      group.toggle(this);
      repaint();
    }

    public void unselect() {
      selected = false;
      repaint();
    }

    public void setToolGroup(ToolGroup group) {
      this.group = group;
      group.register(this);
    }
  }

  // Circle tool
  public class CircleTool implements DrawingTool {
    private int x, y, w, h;
    public boolean selected;
    private ToolGroup group;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        repaint();
        return true;
      } else {
        return false;
      }
    }

    public CircleTool(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      selected = false;
      repaint();
    }

    /**
     * The symbol is a 30-pixel circle at the icon center.
     */
    public void repaint() {
      if (!selected) {
        fill(7);
        rect(x, y, 50, 50);
        stroke(contourCol);
        ellipse(x+25, y+25, 30, 30);      
      } else {
        fill(contourCol);
        stroke(7);
        rect(x, y, 50, 50);
        ellipse(x+25, y+25, 30, 30);      
      }
    }

    public void select() {
      selected = true;
      group.toggle(this);
      repaint();
    }

    public void unselect() {
      selected = false;
      repaint();
    }

    public void setToolGroup(ToolGroup group) {
      this.group = group;
      group.register(this);
    }
  }

  // Fill tool
  public class FillTool implements DrawingTool {
    private int x, y, w, h;
    public boolean selected;
    private ToolGroup group;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        repaint();
        return true;
      } else {
        return false;
      }
    }

    public FillTool(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      selected = false;
      repaint();
    }

    /**
     * The symbol is built from two rectangles and three short lines.
     */
    public void repaint() {
      if (!selected) {
        fill(7);
        rect(x, y, 50, 50);
        stroke(contourCol);
        rect(x+22, y+22, 15, 20);
        rect(x+24, y+15, 5, 7);
        line(x+7, y+9, x+16, y+14);
        line(x+7, y+18, x+16, y+18);
        line(x+7, y+27, x+16, y+22);
      } else {
        fill(contourCol);
        stroke(7);
        rect(x, y, 50, 50);
        rect(x+22, y+22, 15, 20);
        rect(x+24, y+15, 5, 7);
        line(x+7, y+9, x+16, y+14);
        line(x+7, y+18, x+16, y+18);
        line(x+7, y+27, x+16, y+22);        
      }
    }

    /**
     * Same protocol as the other tools: registration first, then select.
     */
    public void select() {
      selected = true;
      group.toggle(this);
      repaint();
    }

    public void unselect() {
      selected = false;
      repaint();
    }

    public void setToolGroup(ToolGroup group) {
      this.group = group;
      group.register(this);
    }
  }

  /**
   * Radio-button group for the tool icons: toggle leaves only the given tool selected among the
   * registered ones.
   */
  class ToolGroup {
    Vector<DrawingTool> group;

    public ToolGroup() {
      group = new Vector<DrawingTool>();
    }

    public void register(DrawingTool tool) {
      group.add(tool);
    }

    public Vector<DrawingTool> getTools() {
      return group;
    }

    /**
     * Unselects and repaints every registered tool except the given one. The given tool is
     * repainted once per registered tool, and the caller sets its selected flag.
     */
    public void toggle(DrawingTool tool) {
      for (DrawingTool t : group) {
        tool.repaint();
        if (t != tool) {
          t.unselect();
          t.repaint();
        }
      }
    }
  }

  /**
   * Push button drawn as a framed label. mouseOver sets hasFocus but never clears it; mouseMoved
   * and mouseReleased clear hasFocus and pressed.
   */
  public class ExportButton {
    private int x, y, w, h;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) 
    {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) 
      {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public ExportButton(int x, int y, int w, int h) 
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      hasFocus = false;
      pressed = false;
      repaint();
    }

    /**
     * Draws the pressed look once when pressed is set, then clears the flag at once, so the next
     * repaint shows the normal look.
     */
    public void repaint() 
    {
      // Loads the font if it is still null, since setup builds the buttons before its own loadFont
      // call.
      if (f == null) 
      {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) 
      {
        stroke(7);
        strokeWeight(2);
        fill(black);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(7);
        text("Export", x+10, y+35);
        pressed = false; // needs resetting immediately
      } else 
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(contourCol);
        text("Export", x+10, y+35);
      }
    }
  }      


  /**
   * Same behavior as the Export button, with the label "Clear Panel".
   */
  public class ClearButton {
    private int x, y, w, h;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) 
    {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) 
      {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public ClearButton(int x, int y, int w, int h) 
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      hasFocus = false;
      pressed = false;
      repaint();
    }

    public void repaint() 
    {
      if (f == null) 
      {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) 
      {
        stroke(7);
        strokeWeight(2);
        fill(black);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(7);
        text("Clear Panel", x+10, y+35);
        pressed = false; // needs resetting immediately
      } else 
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(contourCol);
        text("Clear Panel", x+10, y+35);
      }
    }
  }      

  /**
   * Same behavior as the Export button, but its constructor leaves hasFocus at its default false
   * and its repaint expects f to be loaded already.
   */
  public class LoadButton {
    private int x, y, w, h;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) 
    {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) 
      {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public LoadButton(int x, int y, int w, int h) 
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      pressed = false;
      repaint();
    }

    public void repaint() 
    {
      textFont(f, 30);
      if (pressed) 
      {
        stroke(7);
        strokeWeight(2);
        fill(black);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(7);
        text("Load", x+10, y+35);
        pressed = false; // needs resetting immediately
      } else 
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(contourCol);
        text("Load", x+10, y+35);
      }
    }
  }      

  /**
   * Same behavior as the Load button, with the label "Undo".
   */
  public class UndoButton {
    private int x, y, w, h;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) 
    {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) 
      {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public UndoButton(int x, int y, int w, int h) 
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      pressed = false;
      repaint();
    }

    public void repaint() 
    {
      textFont(f, 30);
      if (pressed) 
      {
        stroke(7);
        strokeWeight(2);
        fill(black);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(7);
        text("Undo", x+10, y+35);
        pressed = false; // needs resetting immediately
      } else 
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(contourCol);
        text("Undo", x+10, y+35);
      }
    }
  }      

  /**
   * Same behavior as the Load button, with the label "Redo".
   */
  public class RedoButton {
    private int x, y, w, h;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) 
    {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) 
      {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public RedoButton(int x, int y, int w, int h) 
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      pressed = false;
      repaint();
    }

    public void repaint() 
    {
      textFont(f, 30);
      if (pressed) 
      {
        stroke(7);
        strokeWeight(2);
        fill(black);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(7);
        text("Redo", x+10, y+35);
        pressed = false; // needs resetting immediately
      } else 
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        rect(x, y, w, h);
        strokeWeight(1);
        fill(contourCol);
        text("Redo", x+10, y+35);
      }
    }
  }      

  /**
   * Arrow that lowers one channel of its ColorManipulator by 1; type is RED, GREEN or BLUE and
   * chooses the setter.
   */
  public class DownButton {
    private int x, y, w, h;
    private int type;
    private ColorManipulator cm;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public DownButton (ColorManipulator cm, int x, int y, int w, int h, int type) {
      this.cm = cm;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.type = type;
      pressed = false;
      repaint();
    }

    /**
     * Does nothing while the manipulator is deactivated. Otherwise the setter stops at 0, then the
     * arrow is drawn once in its pressed look and the flag is cleared.
     */
    public void push() {
      if (!cm.deactivated)
      {
        switch(type)
        {
        case RED:
          cm.setRedComponent(-1);
          break;
        case GREEN:
          cm.setGreenComponent(-1);
          break;
        case BLUE:
          cm.setBlueComponent(-1);
          break;
        }
        pressed = true;
        repaint();
        pressed = false;
      }
    }

    /**
     * A pressed arrow is drawn with a black fill and an active one with grey; both point down.
     */
    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) {
        stroke(7);
        strokeWeight(2);
        fill(black);
        triangle(x, y, x+16, y, x+8, y+16);
        strokeWeight(1);
        fill(7);
      } else if (!cm.deactivated)
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        triangle(x, y, x+16, y, x+8, y+16);
        fill(contourCol);
      } else
      {
        noStroke();
        rect(x-3, y-3, 22, 22);
        fill(6);
      }
    }
  }      

  /**
   * Arrow that raises one channel of its ColorManipulator by 1, up to 15.
   */
  public class UpButton {
    private int x, y, w, h;
    private int type;
    private ColorManipulator cm;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public UpButton(ColorManipulator cm, int x, int y, int w, int h, int type) {
      this.cm = cm;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.type = type;
      pressed = false;
      repaint();
    }

    public void push() {
      if (!cm.deactivated)
      {
        switch(type)
        {
        case RED:
          cm.setRedComponent(1);
          break;
        case GREEN:
          cm.setGreenComponent(1);
          break;
        case BLUE:
          cm.setBlueComponent(1);
          break;
        }
        // repaint clears pressed right after drawing the pressed look.
        pressed = true;
        repaint();
      }
    }

    /**
     * The deactivated branch covers the arrow with a grey square that is 3 pixels larger on each
     * side.
     */
    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) {
        stroke(7);
        strokeWeight(2);
        fill(black);
        triangle(x+8, y, x+16, y+16, x, y+16);
        strokeWeight(1);
        fill(7);
        pressed = false; // needs resetting immediately
      } else if (!cm.deactivated)
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        triangle(x+8, y, x+16, y+16, x, y+16);
        fill(contourCol);
      } else
      {
        noStroke();
        fill(6);
        rect(x-3, y-3, 22, 22);
      }
    }
  }      

  /**
   * Down arrow of a NumberManipulator; push lowers its value by 1, down to 0.
   */
  public class SimpleDownButton {
    private int x, y, w, h;
    private NumberManipulator cm;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public SimpleDownButton (NumberManipulator cm, int x, int y, int w, int h) {
      this.cm = cm;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      pressed = false;
      repaint();
    }

    public void push() {
      if (!cm.deactivated)
      {
        cm.setValue(-1);
        pressed = true;
        repaint();
        pressed = false;
      }
    }

    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) {
        stroke(7);
        strokeWeight(2);
        fill(black);
        triangle(x, y, x+16, y, x+8, y+16);
        strokeWeight(1);
        fill(7);
      } else if (!cm.deactivated)
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        triangle(x, y, x+16, y, x+8, y+16);
        fill(contourCol);
      } else
      {
        noStroke();
        rect(x-3, y-3, 22, 22);
        fill(6);
      }
    }
  }      

  /**
   * Up arrow of a NumberManipulator; push raises its value by 1, up to 15.
   */
  public class SimpleUpButton {
    private int x, y, w, h;
    private NumberManipulator cm;
    public boolean pressed, hasFocus;

    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        return false; // don't set hasFocus to false!
      }
    }

    public SimpleUpButton(NumberManipulator cm, int x, int y, int w, int h) {
      this.cm = cm;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      pressed = false;
      repaint();
    }

    public void push() {
      if (!cm.deactivated)
      {
        cm.setValue(1);
        pressed = true;
        repaint();
      }
    }

    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      if (pressed) {
        stroke(7);
        strokeWeight(2);
        fill(black);
        triangle(x+8, y, x+16, y+16, x, y+16);
        strokeWeight(1);
        fill(7);
        pressed = false; // needs resetting immediately
      } else if (!cm.deactivated)
      {
        stroke(contourCol);
        fill(7);
        strokeWeight(2);
        triangle(x+8, y, x+16, y+16, x, y+16);
        fill(contourCol);
      } else
      {
        noStroke();
        fill(6);
        rect(x-3, y-3, 22, 22);
      }
    }
  }      

  /**
   * Editor panel for one palette entry, showing a label, a swatch and the R, G and B values with
   * up and down arrows. It keeps float copies of the components and writes color(red, green, blue)
   * back into the shared table at colIndex on each change, so every cell holding that index
   * changes.
   */
  public class ColorManipulator {
    int x, y, w, h;
    float red, green, blue;
    int colIndex;
    String text;
    int[] indexCol;
    /**
     * Callers set it when colIndex is ledOffIndex; the arrows then ignore pushes and are hidden.
     */
    boolean deactivated = false;
    UpButton redUp; 
    UpButton greenUp; 
    UpButton blueUp; 
    DownButton redDown; 
    DownButton greenDown; 
    DownButton blueDown; 

    public ColorManipulator(int x, int y, int[] indexCol, int index, String text) {
      this.x = x;
      this.y = y;
      this.indexCol = indexCol;
      int col = indexCol[index];
      colIndex = index;
      red = red(col);
      green = green(col);
      blue = blue(col);
      this.text = text;

      // The arrows sit 50 pixels apart above their value boxes, and the down arrows are 58 pixels
      // lower.
      redUp = new UpButton(this, x + 180, y, 10, 10, RED);
      greenUp = new UpButton(this, x + 230, y, 10, 10, GREEN);
      blueUp = new UpButton(this, x + 280, y, 10, 10, BLUE);
      redDown = new DownButton(this, x + 180, y + 58, 10, 10, RED);
      greenDown = new DownButton(this, x + 230, y + 58, 10, 10, GREEN);
      blueDown = new DownButton(this, x + 280, y + 58, 10, 10, BLUE);
      repaint();
    }

    /**
     * A sign of 1 raises red and -1 lowers it, within 0..15. The rounded float is compared because
     * red() returns a float. Any other sign leaves red unchanged but still rewrites the entry and
     * repaints.
     */
    public void setRedComponent(int sign) {
      if (sign == 1 && round(red) < 15)
      {
        red+=1;
      } else if (sign == -1 && round(red) > 0)
      {
        red-=1;
      }
      indexCol[colIndex] = color(red, green, blue);
      repaint();
      // we want to see the change instantly
      restoreFrameBuffer(); // we don't need a backup - at least not right now
      // act on the palette directly
      if (colIndex >= 0 && colIndex < 256) // upper left color box
      {
        // Only the palette box holding colIndex is flagged; for example, index 300 falls in
        // 256..511 and redraws the upper right box. restoreFrameBuffer above also resets
        // frameBuffer to backBuffer, which holds the same picture once a release has committed it.
        palette.repaintUpperLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 255 && colIndex < 512) // upper right color box
      {
        palette.repaintUpperRightColorBox = true;
        palette.repaint();
      } else if (colIndex > 511 && colIndex < 768) // lower left color box
      {
        palette.repaintLowerLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 767 && colIndex < ledOffIndex) // dynamic, movable lower right color box
      {
        // Indices 768..4863 flag the dynamic box even when the current blue page does not show
        // that index.
        palette.repaintDynamicColorBox = true;
        palette.repaint();
      } else if (colIndex >= ledOffIndex) // 64 colors box
      {
        palette.repaint64ColorBox = true;
        palette.repaint();
      }
    }

    /**
     * Same rules as setRedComponent, applied to green.
     */
    public void setGreenComponent(int sign) {
      if (sign == 1 && round(green) < 15)
      {
        green+=1;
      } else if (sign == -1 && round(green) > 0)
      {
        green-=1;
      }
      indexCol[colIndex] = color(red, green, blue);
      repaint();
      // we want to see the change instantly
      restoreFrameBuffer(); // we don't need a backup - at least not right now
      // act on the palette directly
      if (colIndex >= 0 && colIndex < 256) // upper left color box
      {
        palette.repaintUpperLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 255 && colIndex < 512) // upper right color box
      {
        palette.repaintUpperRightColorBox = true;
        palette.repaint();
      } else if (colIndex > 511 && colIndex < 768) // lower left color box
      {
        palette.repaintLowerLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 767 && colIndex < ledOffIndex) // dynamic, movable lower right color box
      {
        palette.repaintDynamicColorBox = true;
        palette.repaint();
      } else if (colIndex >= ledOffIndex) // 64 colors box
      {
        palette.repaint64ColorBox = true;
        palette.repaint();
      }
    }

    /**
     * Same rules as setRedComponent, applied to blue.
     */
    public void setBlueComponent(int sign) {
      if (sign == 1 && round(blue) < 15)
      {
        blue+=1;
      } else if (sign == -1 && round(blue) > 0)
      {
        blue-=1;
      }
      indexCol[colIndex] = color(red, green, blue);
      repaint();
      // we want to see the change instantly
      restoreFrameBuffer(); // we don't need a backup - at least not right now
      // act on the palette directly
      if (colIndex >= 0 && colIndex < 256) // upper left color box
      {
        palette.repaintUpperLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 255 && colIndex < 512) // upper right color box
      {
        palette.repaintUpperRightColorBox = true;
        palette.repaint();
      } else if (colIndex > 511 && colIndex < 768) // lower left color box
      {
        palette.repaintLowerLeftColorBox = true;
        palette.repaint();
      } else if (colIndex > 767 && colIndex < ledOffIndex) // dynamic, movable lower right color box
      {
        palette.repaintDynamicColorBox = true;
        palette.repaint();
      } else if (colIndex >= ledOffIndex) // 64 colors box
      {
        palette.repaint64ColorBox = true;
        palette.repaint();
      }
    }

    /**
     * Redraws the value boxes, the labels, the swatch and all six arrows; the arrows hide
     * themselves while the panel is deactivated.
     */
    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      noFill();
      stroke(contourCol);
      strokeWeight(2);
      fill(7);
      rect(x + 168, y + 22, 45, 30);
      rect(x + 218, y + 22, 45, 30);
      rect(x + 268, y + 22, 45, 30);
      fill(black);
      noStroke();
      text(round(red), x+174, y+48);
      text(round(green), x+224, y+48);
      text(round(blue), x+274, y+48);
      fill(6);
      rect(x + 168, y + 77, 140, 35);
      rect(x, y + 20, 95, 30);
      fill(black);
      text("R", x+178, y+105);
      text("G", x+228, y+105);
      text("B", x+278, y+105);
      fill(color(red, green, blue));
      stroke(contourCol);
      strokeWeight(2);
      rect(x + 108, y + 22, 40, 30);
      fill(black);
      noStroke();
      text(text, x+6, y+48);

      redUp.repaint();
      greenUp.repaint();
      blueUp.repaint();
      redDown.repaint();
      greenDown.repaint();
      blueDown.repaint();
    }

    /**
     * Points the panel at another palette entry and reloads its components; the caller still
     * decides the deactivated flag.
     */
    public void setNewColorIndex(int index) {
      colIndex = index;
      int col = indexCol[index];
      red = red(col);
      green = green(col);
      blue = blue(col);
      repaint();
    }

    public UpButton getRedUp() {
      return redUp;
    }

    public UpButton getGreenUp() {
      return greenUp;
    }

    public UpButton getBlueUp() {
      return blueUp;
    }

    public DownButton getRedDown() {
      return redDown;
    }

    public DownButton getGreenDown() {
      return greenDown;
    }

    public DownButton getBlueDown() {
      return blueDown;
    }
  }

  /**
   * Panel with one value 0..15 and up and down arrows; each change calls palette.switchPalette to
   * show that blue page in the dynamic box.
   */
  public class NumberManipulator {
    int x, y, w, h;
    float red, green, blue;
    int colIndex;
    String text;
    int value;
    int[] indexCol;
    boolean deactivated = false;
    SimpleUpButton up; 
    SimpleDownButton down; 

    public NumberManipulator(int x, int y, int[] indexCol, int value, String text) {
      this.x = x;
      this.y = y;
      this.indexCol = indexCol;
      this.value = value;
      this.text = text;

      up = new SimpleUpButton(this, x + 180, y, 10, 10);
      down = new SimpleDownButton(this, x + 180, y + 58, 10, 10);
      repaint();
    }

    /**
     * Example: value 15 with sign 1 stays 15; sign -1 gives 14 and a dynamicIndex of 768 + 14*256
     * = 4352.
     */
    public void setValue(int sign) {
      if (sign == 1 && value < 15)
      {
        value++;
      } else if (sign == -1 && value > 0)
      {
        value--;
      }
      repaint();
      // we want to see the change instantly
      // act on the palette directly
      palette.switchPalette(value);
    }

    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      noFill();
      stroke(contourCol);
      strokeWeight(2);
      fill(7);
      rect(x + 168, y + 22, 45, 30);
      fill(black);
      text(value, x+174, y+48);
      text("B", x+179, y+105);
      up.repaint();
      down.repaint();
    }

    /**
     * Sets the value and repaints without switching the palette page.
     */
    public void setNewValue(int value) {
      this.value = value;
      repaint();
    }

    public SimpleUpButton getUp() {
      return up;
    }

    public SimpleDownButton getDown() {
      return down;
    }
  }

  /**
   * A 64-entry palette that writes into indexColor 0..63. Index 0 and index 1 get fixed colors,
   * and 2..63 get seeded random RGB-444 colors. The entries are shown as four rows of 16 labeled
   * swatches with a hover frame.
   */
  class RandomColorPalette {
    int[] indexColor;
    int x, y, w, h;
    boolean hasFocus;

    public RandomColorPalette(int x, int y, int w, int h, int[] indexColor) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.indexColor = indexColor;
      this.indexColor[1] = color(15, 15, 15);
      this.indexColor[0] = color(2, 2, 2);
      hasFocus = false;
      makeRandomRGB444Palette();
      repaint();
    }

    public void makeRandomRGB444Palette() {
      // The fixed seed makes the random colors the same on every run.
      randomSeed(45);
      for (int i=2; i<64; i++)
      {
        // random(0, 16) returns a float below 16, which color() takes as it is in the 16-level
        // color mode.
        indexColor[i] = color(random(0, 16), random(0, 16), 
          random(0, 16));
      }
    }

    /**
     * Swatches are 50 pixels apart in 16 columns, and rows are 100 pixels apart with each index
     * printed above its swatch.
     */
    public void repaint() {
      if (f == null) {
        f = loadFont("ArialMT-30.vlw");
      }
      textFont(f, 30);
      int x = this.x, y = this.y;
      for (int index=0; index<64; index++)
      {
        noStroke();
        fill(0);
        textAlign(LEFT);
        text(index+"", x+3, 32+y);
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, 40+y, 45, 45);
        if (x>=this.x+750) {
          x = this.x;
          y+=100;
        } else x+=50;
      }
      stroke(contourCol);
      strokeWeight(2);
      noFill();
      if (hasFocus) {
        clearHighlightedFrame();
        currentColor_x = (mouseX-(this.x+4))/50;
        // Snaps the pointer to the top of one of the four rows; between rows, currentColor_y keeps
        // its previous value.
        if (mouseY>this.y+47 && mouseY<this.y+94) currentColor_y = this.y+40;
        else if (mouseY>this.y+147 && mouseY<this.y+194) currentColor_y = this.y+140;
        else if (mouseY>this.y+247 && mouseY<this.y+294) currentColor_y = this.y+240;
        else if (mouseY>this.y+347 && mouseY<this.y+394) currentColor_y = this.y+340;
        stroke(red);
        if (currentColor_y >= this.y+40 && currentColor_y <=this.y+340) {
          rect(this.x+currentColor_x*50, currentColor_y, 45, 45);
        }
        formerColor_x = currentColor_x;
        formerColor_y = currentColor_y;
        // (currentColor_y - 50)/100 selects the row, and each row holds 16 swatches.
        currentColorIndex = (currentColor_y-50)/100*16+currentColor_x;
      }
    }

    public void clearHighlightedFrame() {
      if (formerColor_y >= (y+40) && formerColor_y <= (y+340)) {
        stroke(contourCol);
        noFill();
        rect(x+formerColor_x*50, formerColor_y, 45, 45);
      }
    }

    /**
     * Unlike the buttons, this mouseOver clears hasFocus when the pointer is outside.
     */
    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        hasFocus = false;
        return false;
      }
    }
  }

  /**
   * Main palette view over indexColor. It shows four 16 by 16 boxes of 15-pixel swatches on a
   * 19-pixel pitch, a 4-column box for indices 4864..4927 and a blue-page NumberManipulator.
   * Hovering updates currentColorIndex and the status bar, and the repaint* flags say which boxes
   * the next repaint redraws.
   */
  class ColorRGB444Palette {
    int[] indexColor;
    int x, y, w, h;
    boolean hasFocus;
    int defaultBlue;
    /**
     * First index shown in the lower right box: 768 + page*256 for the blue page 0..15.
     */
    int dynamicIndex;
    int offsetIndex; // will be 0, 256 or 512
    /**
     * Field initializers run before the constructor body, so these see x and y as 0; col64X
     * therefore starts at 720.
     */
    int boxX = x, boxY = y, oldBoxX = boxX, oldBoxY = boxY;
    int col64X = x+720, col64Y = y, oldCol64X = -20, oldCol64Y = -20;
    NumberManipulator blueManipulator;
    public boolean repaintDynamicColorBox;
    public boolean repaintUpperLeftColorBox;
    public boolean repaintUpperRightColorBox;
    public boolean repaintLowerLeftColorBox;
    public boolean repaint64ColorBox;

    /**
     * Order matters. switchPalette sets dynamicIndex, the LED-off entry is set,
     * makeColorRGB444Palette fills the rest, and only then are the boxes painted from the table.
     */
    public ColorRGB444Palette(int x, int y, int w, int h, int[] indexColor, int blueValue) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.indexColor = indexColor;
      defaultBlue = blueValue;
      dynamicIndex = switchPalette(defaultBlue);
      // LED-off is color(2,2,2); makeColorRGB444Palette leaves index 4864 alone.
      this.indexColor[ledOffIndex] = color(2, 2, 2);
      hasFocus = false;
      makeColorRGB444Palette();
      blueManipulator = new NumberManipulator(x+479, y +340, indexColor, defaultBlue, "");
      paintUpperLeftColorBox();
      paintUpperRightColorBox();
      paintLowerLeftColorBox();
      paintDynamicColorBox();
      strokeWeight(2);
      stroke(contourCol);
      noFill();
      rect(x-10, y-10, 650, 650);
      paint64ColorBox();
      repaintUpperLeftColorBox = false;
      repaintUpperRightColorBox = false;
      repaintLowerLeftColorBox = false;
      repaintDynamicColorBox = true;
      repaint64ColorBox = true;
    }

    /**
     * Fills indexColor in four runs. 0..255 hold red and green with blue 0, at r*16+g. 256..511
     * hold green and blue with red 0, and 512..767 hold red and blue with green 0. 768..4863 hold
     * the full cube at 768 + b*256 + g*16 + r. Examples: index 18 is color(1, 2, 0), and 768 +
     * 15*256 + 1*16 + 2 = 4626 is color(2, 1, 15).
     */
    public void makeColorRGB444Palette() {
      int i = 0;
      for (int r=0; r<16; r++)
      {
        for (int g=0; g<16; g++)
        {
          indexColor[i] = color(r, g, 0);
          i++;
        }
      }
      int r = 0;
      for (int g=0; g<16; g++)
      {
        for (int b=0; b<16; b++)
        {
          indexColor[i] = color(r, g, b);
          i++;
        }
      }
      int g = 0;
      for (r=0; r<16; r++)
      {
        for (int b1=0; b1<16; b1++)
        {
          indexColor[i] = color(r, g, b1);
          i++;
        }
      }
      // Blue is the outer loop, so each block of 256 has a single blue level; switchPalette relies
      // on this to show blue page p at 768 + p*256.
      for (int b1=0; b1<16; b1++)
      {
        for (int g1=0; g1<16; g1++)
        {
          for (int r1=0; r1<16; r1++)
          {
            indexColor[i] = color(r1, g1, b1);
            i++;
          }
        }
      }
      // Starting at i+1 skips i = 4864, which is ledOffIndex, so the LED-off color set in the
      // constructor survives. j runs 4865..4927, which is 63 colors. These random calls are not
      // seeded, so the values differ from run to run; loading an exported file brings the saved
      // ones back.
      for (int j=i+1; j<i+64; j++)
      {
        indexColor[j] = color((int) random(0, 16), (int) random(0, 16), 
          (int) random(0, 16));
      }
    }

    /**
     * Returns the new start index and redraws the dynamic box; page 15 gives 4608, covering
     * 4608..4863.
     */
    public int switchPalette(int page) {
      dynamicIndex = 768 + page*256;
      repaintDynamicColorBox = true;
      repaint();
      return dynamicIndex;
    }

    // current color components for RGB-444
    public void writeColorComponents() {
      // Clears the status bar, then writes the hovered palette index, its components and the
      // indices of Color1 and Color2.
      fill(0);
      textFont(f, 30);
      fill(6.0f, 6.0f, 6.0f);
      noStroke();
      rect(39, 920, 900, 40);
      fill(black);
      int col = indexColor[currentColorIndex];
      String s = "";
      if (currentColorIndex != ledOffIndex)
      {
        s = "RGB444 Color " + currentColorIndex+":  ("+round(red(col))+", "+round(green(col))+", "+
          round(blue(col))+")";
      } else
      {
        s = "LED Off Color - immutable";
      }
      s += ",  Color1: " + indexColor1 + ", Color2: " + indexColor2;
      text(s, 40, 950);
    }

    /**
     * Draws indices 4864..4927 as 30-pixel squares 35 pixels apart in 4 columns and 16 rows; a row
     * wraps after its fourth column, at this.x+835.
     */
    public void paint64ColorBox() {
      int x = this.x + 730, y = this.y;
      // clear background
      fill(10);
      noStroke();
      rect(this.x + 720, this.y -1, 41, 32);
      // paint colors
      for (int index = ledOffIndex; index < ledOffIndex + 64; index++)
      {
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, y, 30, 30);
        if (x >= this.x + 730 + 100) {
          x = this.x + 730;
          y+=35;
        } else x+=35;
      }
      noFill();
      strokeWeight(2);
      rect(this.x + 720, this.y -9, 155, 574);
    }

    /**
     * Indices 0..255 in 16 columns: a row wraps after this.x+285, the first column position at or
     * beyond this.x+280.
     */
    public void paintUpperLeftColorBox() {
      int x = this.x, y = this.y;
      for (int index = 0; index < 0x100; index++)
      {
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, y, 15, 15);
        if (x >= this.x + 280) {
          x = this.x;
          y+=19;
        } else x+=19;
      }
    }

    /**
     * Indices 256..511, laid out like the upper left box but 330 pixels to the right.
     */
    public void paintUpperRightColorBox() {
      int x = this.x + 330, y = this.y;
      for (int index = 0x100; index < 0x200; index++)
      {
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, y, 15, 15);
        if (x >= this.x + 610) {
          x = this.x + 330;
          y+=19;
        } else x+=19;
      }
    }

    /**
     * Indices 512..767, laid out like the upper left box but 330 pixels lower.
     */
    public void paintLowerLeftColorBox() {
      int x = this.x, y = this.y + 330;
      for (int index = 0x200; index < 0x300; index++)
      {
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, y, 15, 15);
        if (x >= this.x + 270) {
          x = this.x;
          y+=19;
        } else x+=19;
      }
    }

    /**
     * Shows the 256 entries starting at dynamicIndex, in the same layout as the other boxes.
     */
    public void paintDynamicColorBox() {
      int x = this.x + 330, y = this.y + 330;
      for (int index = dynamicIndex; index < dynamicIndex + 256; index++)
      {
        stroke(contourCol);
        int col = indexColor[index];
        fill(col);
        strokeWeight(2);
        rect(x, y, 15, 15);
        if (x >= this.x + 610) {
          x = this.x + 330;
          y+=19;
        } else x+=19;
      }
    }

    /**
     * Updates the hover highlight, then redraws only the boxes whose flag is set and clears each
     * of those flags. To redraw a box, set its flag before calling repaint.
     */
    public void repaint() {
      highlightColorBox();
      if (repaintUpperLeftColorBox) 
      {
        paintUpperLeftColorBox();
        repaintUpperLeftColorBox = false;
      }
      if (repaintUpperRightColorBox) 
      {
        paintUpperRightColorBox();
        repaintUpperRightColorBox = false;
      }
      if (repaintLowerLeftColorBox) 
      {
        paintLowerLeftColorBox();
        repaintLowerLeftColorBox = false;
      }
      if (repaintDynamicColorBox) 
      {
        paintDynamicColorBox();
        repaintDynamicColorBox = false;
      }
      if (repaint64ColorBox) 
      {
        paint64ColorBox();
        repaint64ColorBox = false;
      }
    }

    /**
     * Finds which box the pointer is over and turns the pointer position into a palette index
     * there.
     */
    public void highlightColorBox() {
      if (oldBoxX != boxX || oldBoxY != boxY) 
      {
        stroke(contourCol);
        noFill();
        rect(oldBoxX, oldBoxY, 15, 15);
      }
      stroke(red);
      strokeWeight(2);
      oldBoxX = boxX;
      oldBoxY = boxY;
      stroke(contourCol);
      noFill();
      // Redraws the previous 64-box highlight in the contour color before a new one may be drawn.
      rect(x-5 + oldCol64X*35, y + oldCol64Y*35, 30, 30);
      if (mouseX>x && mouseX<x+299 && mouseY>y && mouseY<y+299) 
      {
        offsetIndex = 0;
        oldBoxX = x + boxX*19;
        oldBoxY = y + boxY*19;
        noFill();
        stroke(red);
        boxX = (mouseX-x)/19;
        boxY = (mouseY-y)/19;
        rect(x + boxX*19, y + boxY*19, 15, 15);
        // Example: a pointer at (x+40, y+20) gives cell (2, 1) and index 1*16 + 2 = 18, which is
        // color(1, 2, 0).
        currentColorIndex = boxY*16 + boxX;
        writeColorComponents();
      } else if (mouseX>x+330 && mouseX<x+330+299 && mouseY>y && mouseY<y+299) {
        offsetIndex = 0x100;
        oldBoxX = x + boxX*19 + 330;
        oldBoxY = y + boxY*19;
        stroke(red);
        noFill();
        boxX = (mouseX-330-x)/19;
        boxY = (mouseY-y)/19;
        rect(x + boxX*19+330, y + boxY*19, 15, 15);
        // Here rows are green and columns blue: cell (2, 1) is 256 + 18 = 274, which is color(0,
        // 1, 2).
        currentColorIndex = 0x100 + boxY*16 + boxX;
        writeColorComponents();
      } else if (mouseX>x && mouseX<x+299 && mouseY>y+330 && mouseY<y+330+299) {
        offsetIndex = 0x200;
        oldBoxX = x + boxX*19;
        oldBoxY = y + boxY*19 + 330;
        noFill();
        stroke(red);
        boxX = (mouseX-x)/19;
        boxY = (mouseY-330-y)/19;
        rect(x + boxX*19, y + boxY*19+330, 15, 15);
        // Here rows are red and columns blue: cell (2, 1) is 512 + 18 = 530, which is color(1, 0,
        // 2).
        currentColorIndex = 0x200 + boxY*16 + boxX;
        writeColorComponents();
      } else if (mouseX>x+330 && mouseX<x+330+299 && mouseY>y+330 && mouseY<y+330+299) {
        oldBoxX = x + boxX*19 + 330;
        oldBoxY = y + boxY*19 + 330;
        stroke(red);
        noFill();
        boxX = (mouseX-330-x)/19;
        boxY = (mouseY-330-y)/19;
        rect(x + boxX*19+330, y + boxY*19+330, 15, 15);
        // Here rows are green and columns red, at the current blue page: cell (2, 1) on page 15 is
        // 4608 + 18 = 4626, which is color(2, 1, 15).
        currentColorIndex = dynamicIndex + boxY*16 + boxX;
        writeColorComponents();
      } else if (mouseX>x+715 && mouseX<x+900 && mouseY>y-9 && mouseY<y+560 && mouseX>x+730 &&
        mouseX<x+870) {
        oldCol64X = col64X;
        oldCol64Y = col64Y;
        stroke(red);
        noFill();
        // col64X counts 35-pixel steps from x-5, so the first column gives 21, and the index works
        // out to ledOffIndex + col64Y*4 + (col64X - 21). Example: a pointer at (x+735, y+40) gives
        // col64X 21, col64Y 1 and index 4868.
        col64X = (mouseX+5-x)/35;
        col64Y = (mouseY-y)/35;
        rect(x-5 + col64X*35, y + col64Y*35, 30, 30);
        currentColorIndex = ledOffIndex + (col64Y-1)*4 + col64X-17;
        writeColorComponents();
      }
    }

    /**
     * Sets hasFocus and repaints while the pointer is inside the w by h area; outside it clears
     * hasFocus.
     */
    public boolean mouseOver(int mx, int my) {
      if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
        hasFocus = true;
        repaint();
        return true;
      } else {
        hasFocus = false;
        return false;
      }
    }

    public NumberManipulator getManipulator() {
      return blueManipulator;
    }

    public int getDynamicIndex() {
      return dynamicIndex;
    }
  } // RGB444 palette

  /**
   * Linear undo history of whole 32 by 32 grids. currentState is the state shown, statesUsed is
   * the newest state redo can reach, and slots 0..numStates-1 are allocated up front.
   */
  class UndoBuffer {
    int[][][] buffer;
    int currentState;
    int maxNumStates;
    int statesUsed;

    public UndoBuffer(int numStates) {
      buffer = new int[numStates][32][32];
      maxNumStates = numStates;
      currentState = 0;
      statesUsed = 0;
      // State 0 is all LEDs off, which matches the cleared frameBuffer at startup.
      prepareBuffer(currentState);
    }

    public void prepareBuffer(int state) {
      for (int x=0; x<32; x++) 
      {
        for (int y=0; y<32; y++)
        {
          buffer[state][x][y] = ledOffIndex; // mark all LEDs switched off
        }
      }
    }

    /**
     * Appends the current picture as the state after currentState and makes it the newest,
     * dropping any redo states beyond it. Once currentState reaches 999 it only prints that the
     * buffer is full.
     */
    public void addState() {
      if (currentState >= maxNumStates - 1)
      {
        println("Undo buffer full - no more undo steps possible");
      } else
      {
        currentState++;
        println("Added state "+currentState);
        statesUsed = currentState;
        for (int x=0; x<32; x++) 
        {
          for (int y=0; y<32; y++)
          {
            buffer[currentState][x][y] = frameBuffer[x][y];
          }
        }
      }
    }

    /**
     * Writes the picture into the slot after currentState, copies it into backBuffer and makes it
     * the newest state, so later redo states are dropped.
     */
    public void replaceAsLast() {
      println("Make the current, modified state the newest state"+ currentState);
      if (currentState < maxNumStates)
      {
        for (int x=0; x<32; x++) 
        {
          for (int y=0; y<32; y++)
          {
            buffer[currentState+1][x][y] = frameBuffer[x][y];
            backBuffer[x][y] = buffer[currentState+1][x][y];
          }
        }
      }
      currentState++;
      statesUsed = currentState;
    }

    /**
     * Makes the current frameBuffer state 0 and forgets all later states; the load path calls it.
     */
    public void reset() {
      println("Emptied the undo buffer");
      statesUsed = 0;
      currentState = 0;
      // the loaded picture becomes the first state
      for (int x=0; x<32; x++) 
      {
        for (int y=0; y<32; y++)
        {
          buffer[currentState][x][y] = frameBuffer[x][y];
        }
      }
    }

    /**
     * Steps back one state and copies it into both buffers, so the next drag restores to it; the
     * matrix is then redrawn from scratch.
     */
    public void goBack() {
      if (currentState>0) 
      {
        currentState--;
        println("Go back to state "+currentState);
        for (int x=0; x<32; x++) 
        {
          for (int y=0; y<32; y++)
          {
            frameBuffer[x][y] = buffer[currentState][x][y];
            backBuffer[x][y] = buffer[currentState][x][y];
          }
        }
        drawEmptyMatrix();
        drawFrameBuffer();
      } else
      {
        println("No previous undo steps recorded");
      }
    }

    /**
     * Steps forward only while a newer recorded state exists, copying it into both buffers and
     * redrawing.
     */
    public void goForward() {
      if (currentState < maxNumStates && currentState < statesUsed)
      {
        currentState++;
        println("Go forward to state "+currentState);
        for (int x=0; x<32; x++) 
        {
          for (int y=0; y<32; y++)
          {
            frameBuffer[x][y] = buffer[currentState][x][y];
            backBuffer[x][y] = buffer[currentState][x][y];
          }
        }
        drawEmptyMatrix();
        drawFrameBuffer();
      } else
      {
        println("Arrived at latest undo step");
      }
    }
  } // Undo history
  
  /**
   * Window size in pixels; noSmooth draws the dots without anti-aliasing.
   */
  public void settings()
  {
    size (1860, 970);
    noSmooth();
  }
  
  /**
   * Starts the sketch through PApplet.main, passing the class name first and then any command-line
   * arguments.
   */
  static public void main(String[] passedArgs) 
  {
    String[] appletArgs = new String[] { "LEDmePlayDraw_270117" };
    if (passedArgs != null) 
    {
      PApplet.main(concat(appletArgs, passedArgs));
    } else 
    {
      PApplet.main(appletArgs);
    }
  }
}
