/*
 * Tests that run the gpxmap sketch without a window, using a subclass that draws into an offscreen
 * 1050 by 700 Java2D renderer and answers the save dialog with a fixed path. Helpers write small
 * GPX 1.1 and 1.0 files into a temporary folder, and loaded() has the sketch list that folder and
 * load the files. Each test then calls draw() or an input handler directly and checks the view
 * bounds, zoom level, bar position, renderer pixels or the files written.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

import processing.awt.PGraphicsJava2D;
import processing.core.PConstants;
import tomc.gpx.GPX;

public class gpxmapTest {

  /**
   * The rule makes a fresh folder for each test, so the single entry that
   * cancelledDialogsWriteNothing expects is the "gpx" folder made by loaded().
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // The sketch with an offscreen renderer in place of its window, as setup() would leave it;
  // answer stands for the path chosen in a save dialog.
  static class sketch extends gpxmap {
    String answer;

    sketch() {
      PGraphicsJava2D offscreen = new PGraphicsJava2D();
      offscreen.setParent(this);
      offscreen.setPrimary(false);
      offscreen.setSize(1050, 700);
      // The renderer is begun once here, so draw() can paint into it and tests can read pixels
      // back with g.get.
      offscreen.beginDraw();
      g = offscreen;
      width = 1050;
      height = 700;
      // Mid-height keeps the pointer away from the top strip, so the bar stays hidden unless a
      // test moves it there.
      mouseY = 350;
      gpx = new GPX(this);
    }

    /**
     * With answer unset this returns null, which the cancel test treats as a cancelled dialog.
     */
    public String selectOutput() {
      return answer;
    }
  }

  static String gpx(String version, String segments) {
    // The namespace takes the version with dots turned into slashes, so "1.1" ends in GPX/1/1.
    return "<?xml version=\"1.0\"?><gpx version=\"" + version + "\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/"
      + version.replace('.', '/') + "\"><trk>" + segments + "</trk></gpx>";
  }

  // n points on a straight line from (lat1, lon1) to (lat2, lon2).
  static String segment(double lat1, double lon1, double lat2, double lon2, int n) {
    String s = "<trkseg>";
    // A point's share of the distance is i/(n-1), so n must be at least 2. For 13 points from lon
    // -90 to 0 the step is 7.5 degrees, and point 6 falls at lon -45.
    for (int i = 0; i < n; i++)
      s += "<trkpt lat=\"" + (lat1 + (lat2 - lat1) * i / (n - 1)) + "\" lon=\"" + (lon1 + (lon2 - lon1) * i / (n - 1)) + "\"/>";
    return s + "</trkseg>";
  }

  // A sketch that has loaded two GPX files (1.1 with two segments, 1.0) and a file that is not GPX.
  sketch loaded() throws Exception {
    File dir = tmp.newFolder("gpx");
    // The expected counts are two tracks holding three segments, so the test expects notes.txt to
    // add no track.
    Files.writeString(new File(dir, "a.gpx").toPath(), gpx("1.1", segment(45, -90, 45, 0, 13) + segment(-45, 90, -30, 120, 7)));
    Files.writeString(new File(dir, "b.xml").toPath(), gpx("1.0", segment(10, 150, 20, 170, 7)));
    Files.writeString(new File(dir, "notes.txt").toPath(), "not a GPX file");
    sketch s = new sketch();
    s.loadfiles(dir.getPath(), s.listFileNames(dir.getPath()));
    return s;
  }

  @Test
  public void loadsAndDrawsEveryTrackInItsPlace() throws Exception {
    sketch s = loaded();
    assertEquals(2, s.gpx.getTrackCount());
    assertEquals(3, s.gpx.getTrack(0).size() + s.gpx.getTrack(1).size());
    s.draw();
    // lat 45, lon -45 maps to (394, 175); nothing is drawn far below it
    assertNotEquals(s.bgcolor, s.g.get(394, 175));
    // At x 394, y 400 is about lat -12.9, and no loaded segment passes through that point.
    assertEquals(s.bgcolor, s.g.get(394, 400));
  }

  @Test
  public void findsTheExtentsOfAllPoints() throws Exception {
    sketch s = loaded();
    s.findextents();
    // The extremes come from different files and segments: -45 and -90 from a.gpx, 170 from b.xml.
    assertEquals(-45, s.eminlat, 1e-4);
    assertEquals(45, s.emaxlat, 1e-4);
    assertEquals(-90, s.eminlon, 1e-4);
    assertEquals(170, s.emaxlon, 1e-4);
  }

  @Test
  public void listsNoNamesForAMissingFolder() {
    assertNull(new sketch().listFileNames(new File(tmp.getRoot(), "missing").getPath()));
  }

  static float[] view(sketch s) {
    return new float[] {s.minlat, s.maxlat, s.minlon, s.maxlon};
  }

  void click(sketch s, int button, int x, int y) {
    s.mouseButton = button;
    s.mouseX = x;
    s.mouseY = y;
    s.mouseClicked();
  }

  @Test
  public void leftClickZoomsInAroundThePointWithinTheWorld() {
    sketch s = new sketch();
    // lat 45, lon 60
    click(s, PConstants.LEFT, 700, 175);
    // The click gives lat 45, lon 60, and the span halves to 90 by 180 degrees around that point.
    // The next click at the centre halves it again around lat 45, lon 60.
    assertArrayEquals(new float[] {0, 90, -30, 150}, view(s), 0.01f);
    assertEquals(1, s.zoomlevel);
    click(s, PConstants.LEFT, 525, 350);
    assertArrayEquals(new float[] {22.5f, 67.5f, 15, 105}, view(s), 0.01f);
    // at the north-west corner the view is clamped to 90 and -180
    s = new sketch();
    // Centred on lat 90, lon -180 the view would be 45..135 and -270..-90. The bounds are cut at
    // the world's edge rather than shifted, leaving a 45 by 90 degree view.
    click(s, PConstants.LEFT, 0, 0);
    assertArrayEquals(new float[] {45, 90, -180, -90}, view(s), 0.01f);
  }

  @Test
  public void rightClickZoomsOutWithinTheWorldButNotBelowLevelZero() {
    sketch s = new sketch();
    click(s, PConstants.LEFT, 525, 350);
    click(s, PConstants.LEFT, 525, 350);
    // Two zooms give -22.5..22.5 by -45..45, and this right click doubles the span around the
    // centre.
    click(s, PConstants.RIGHT, 525, 350);
    assertArrayEquals(new float[] {-45, 45, -90, 90}, view(s), 0.01f);
    assertEquals(1, s.zoomlevel);
    // at the south-west corner the view is clamped to -90 and -180
    click(s, PConstants.RIGHT, 0, 700);
    assertArrayEquals(new float[] {-90, 45, -180, 90}, view(s), 0.01f);
    click(s, PConstants.RIGHT, 525, 350);
    assertEquals(0, s.zoomlevel);
  }

  @Test
  public void dragPansByTheDraggedDistance() {
    sketch s = new sketch();
    s.pmouseX = 500;
    s.pmouseY = 300;
    s.mouseX = 605;
    s.mouseY = 370;
    // The view moves opposite to the drag with no clamping, so its bounds may pass the world's
    // edge.
    s.mouseDragged();
    // 105 pixels right is 36 degrees east, 70 pixels down 18 degrees south
    assertArrayEquals(new float[] {-72, 108, -216, 144}, view(s), 0.01f);
  }

  @Test
  public void resetShowsTheWholeWorld() {
    sketch s = new sketch();
    click(s, PConstants.LEFT, 100, 100);
    s.key = 'r';
    s.keyPressed();
    assertArrayEquals(new float[] {-90, 90, -180, 180}, view(s), 0.01f);
  }

  @Test
  public void barSlidesInAtTheTopAndOutAgain() {
    sketch s = new sketch();
    for (int i = 0; i < 10; i++)
      s.draw();
    assertEquals(s.bgcolor, s.g.get(1000, 5));
    s.mouseY = 10;
    // One frame after the pointer enters the top strip, barbottom is 2. Ten more frames bring it
    // to barlimit.
    s.draw();
    assertEquals(2, s.barbottom);
    for (int i = 0; i < 10; i++)
      s.draw();
    assertEquals(s.barlimit, s.barbottom);
    assertNotEquals(s.bgcolor, s.g.get(1000, 5));
    s.mouseY = 100;
    for (int i = 0; i < 10; i++)
      s.draw();
    assertEquals(s.bgcolor, s.g.get(1000, 5));
  }

  @Test
  public void savesThePdfOfTheTracksOnTheNextFrame() throws Exception {
    sketch s = loaded();
    File pdf = new File(tmp.getRoot(), "map.pdf");
    s.answer = pdf.getPath();
    s.key = 'p';
    s.keyPressed();
    // The PDF is written by this draw, not by keyPressed.
    s.draw();
    PdfReader reader = new PdfReader(pdf.getPath());
    // The page is about 6.1 times the window. Lon -90 maps to x 1600, and lat 45 to y 4266 -
    // 1066.5 = 3199.5, because PDF y grows upward.
    assertEquals(6400, reader.getPageSize(1).getWidth(), 0.5);
    assertEquals(4266, reader.getPageSize(1).getHeight(), 0.5);
    // the line from lat 45, lon -90 to lat 45, lon -45, north up
    assertTrue(new String(reader.getPageContent(1)).contains("1600 3199.5 m\n2400 3199.5 l\nS"));
  }

  @Test
  public void exportsTheWindowAsPng() throws Exception {
    sketch s = loaded();
    s.draw();
    File png = new File(tmp.getRoot(), "map.png");
    s.answer = png.getPath();
    s.key = 'e';
    // The PNG is written during keyPressed with no further draw, and it matches the renderer pixel
    // for pixel.
    s.keyPressed();
    assertEquals(1050, ImageIO.read(png).getWidth());
    assertEquals(s.g.get(394, 175), ImageIO.read(png).getRGB(394, 175));
  }

  @Test
  public void cancelledDialogsWriteNothing() throws Exception {
    sketch s = loaded();
    s.key = 'e';
    s.keyPressed();
    s.key = 'p';
    s.keyPressed();
    s.draw();
    // With a null answer, the following draw leaves makepdf false and writes no file.
    assertFalse(s.makepdf);
    assertEquals(1, tmp.getRoot().list().length);
  }
}
