import java.io.File;
import javax.swing.JFileChooser;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;

import tomc.gpx.GPX;
import tomc.gpx.GPXPoint;
import tomc.gpx.GPXTrack;
import tomc.gpx.GPXTrackSeg;

public class gpxmap extends PApplet {

  /**
   * This is a sketch that displays all of the GPX files in a folder on a 
   * single map.
   */
  
  GPX gpx;
  boolean makepdf = false;
  boolean update = true;
  boolean issmooth = true;
  boolean isloaded = false;
  float minlat = -90;
  float maxlat = 90;
  float minlon = -180;
  float maxlon = 180;
  /**
   * Start at the opposite extremes so the first point replaces every bound.
   */
  float eminlat = 90;
  float emaxlat = -90;
  float eminlon = 180;
  float emaxlon = -180;
  PFont font;
  String statusmessage = "";
  String title = "";
  boolean showbar;
  int barlimit = 26;
  int barbottom = barlimit;
  int startmillis;
  int zoomlevel = 0;
  String[] buttons = {
    "r: Reset View", "p: Save PDF", "e: Export PNG"
  };

  String savepath;

  int strokecolor = 0xFFFFFFFF;
  int bgcolor     = 0xFF00355B;
  int strokealpha = 128;

  public void settings()
  {
    size(1050, 700, P2D);
  }

  public void setup()
  {
    size(1050, 700, P2D);
    font = loadFont("Roadgeek2000SeriesE-24.vlw");
    textFont(font);
    fill(strokecolor);
    smooth();
    background(bgcolor);

    // add PApplet 'this' to make new GPX-object
    gpx = new GPX(this);

    // define folder to parse
    String path = "/home/mapuser/gpx";
    // listFileNames returns null for a missing or non-directory path, which triggers the folder
    // dialog.
    String[] gpxfiles = listFileNames(path);

    // select folder to parse
    if (gpxfiles == null)
    {
      path = selectFolder();
      gpxfiles = listFileNames(path);
    }

    // parse the files, if any were found
    if (gpxfiles == null)
    {
      print("No files!\n");
      statusmessage = "No files found.";
    } else
    {
      loadfiles(path, gpxfiles);
    }
  }

  public void draw() {
    PGraphics pdfout = null;
    // makepdf is only set after a save path was chosen; the PDF is drawn into during this frame at
    // its own size, without the on-screen visibility test.
    if (makepdf == true)
    {
      pdfout = createGraphics(6400, 4266, PDF, savepath);
      pdfout.beginDraw();
      pdfout.background(255);
    }

    if (mouseY < barlimit)
    {
      showbar = true;
    } else
    {
      showbar = false;
    }

    if (showbar == true && barbottom < barlimit)
    {
      barbottom += 3;
      update = true;
    } else if (showbar == false && barbottom > 0)
    {
      barbottom -= 3;
      update = true;
    }

    // The map is redrawn only when a handler or the bar animation has set update.
    if (update == true)
    {
      startmillis = millis();
      background(bgcolor);
      stroke(strokecolor, strokealpha);
      if (makepdf == false)
      {
        text(statusmessage, 5, textAscent());
      }
      text(title, width - (textWidth(title) + 5), height - textDescent());
      // loop through all tracks
      for (int nt = 0; nt < gpx.getTrackCount (); nt++)
      {
        // pick a track (1st track = 0)
        GPXTrack aTrack = gpx.getTrack(nt);

        // loop through all trackSegments
        for (int ns = 0; ns < aTrack.size(); ns++)
        {
          // pick a trackSegment (1st trackSeg = 0)
          GPXTrackSeg aTrackSeg = aTrack.getTrackSeg(ns);
          // no previous point yet
          GPXPoint lastPoint = null;
          // Points are thinned by zoom level: every 6th below 5, every 4th below 7, every 2nd
          // below 11, then all of them.
          int skipsteps = 1;
          // used to skip points instead of drawing every one when zoomed out
          if (zoomlevel < 5)
          {
            skipsteps = 6;
          } else if (zoomlevel < 7)
          {
            skipsteps = 4;
          } else if (zoomlevel < 11)
          {
            skipsteps = 2;
          }
          // Stepping by skipsteps can skip a segment's final point.
          for (int p = 0; p < aTrackSeg.size(); p+=skipsteps)
          {
            GPXPoint point = aTrackSeg.getPoint(p);

            if (lastPoint != null)
            {
              if (makepdf == true)
              {
                // Screen y grows downward, so each latitude is mapped to 0..height and subtracted
                // from height to put north at the top.
                pdfout.line(map((float)lastPoint.lon, minlon, maxlon, 0, pdfout.width), pdfout.height-map((float)lastPoint.lat, minlat, maxlat, 0, pdfout.height), 
                map((float)point.lon, minlon, maxlon, 0, pdfout.width), pdfout.height-map((float)point.lat, minlat, maxlat, 0, pdfout.height));
              } else if (lastPoint.lon > minlon && lastPoint.lon < maxlon || point.lon > minlon && point.lon < maxlon || lastPoint.lat > minlat && lastPoint.lat < maxlat || point.lat > minlat && point.lat < maxlat)
                line(map((float)lastPoint.lon, minlon, maxlon, 0, width), height-map((float)lastPoint.lat, minlat, maxlat, 0, height), 
                map((float)point.lon, minlon, maxlon, 0, width), height-map((float)point.lat, minlat, maxlat, 0, height));
            }
            // lastPoint starts anew in each segment, so separate segments are not joined.
            lastPoint = point;
          }
        }
      }
      update = false;
      // The bar is drawn after the tracks so it stays on top.
      drawbuttonbar();
    } 
    // Clearing makepdf and setting update makes the next frame redraw the screen normally.
    if (makepdf == true)
    {
      pdfout.dispose();
      pdfout.endDraw();
      makepdf = false;
      statusmessage = "";
      update = true;
    }
  }
  
  public void drawbuttonbar()
  {
    // Get ready with our drawing
    float by = textAscent() - (barlimit - barbottom - 2);
    int x = 10;
    fill(255, 255, 255, 128);
    noStroke();
    rect(0, 0, width, barbottom);
    fill(0, 0, 0);
    for (int i=0; i<buttons.length; i++)
    {
      text(buttons[i], x, by);
      x += textWidth(buttons[i]) + 20;
    }
  }

  public void findextents() {
    // finds the max/min latitude and longitude.
    // loop through all tracks
    for (int nt = 0; nt < gpx.getTrackCount(); nt++)
    {
      // pick a track (1st track = 0)
      GPXTrack aTrack = gpx.getTrack(nt);

      // loop through all trackSegments
      for (int ns = 0; ns < aTrack.size(); ns++)
      {
        // pick a trackSegment (1st trackSeg = 0)
        GPXTrackSeg aTrackSeg = aTrack.getTrackSeg(ns);

        // loop through all points
        for (int p = 0; p < aTrackSeg.size(); p++)
        {
          // pick a point (1st point = 0)
          GPXPoint point = aTrackSeg.getPoint(p);

          if (point.lat < eminlat) {
            eminlat = (float)point.lat;
          }
          if (point.lat > emaxlat) {
            emaxlat = (float)point.lat;
          }
          if (point.lon < eminlon) {
            eminlon = (float)point.lon;
          }
          if (point.lon > emaxlon) {
            emaxlon = (float)point.lon;
          }
        }
      }
    }
  }

  public void mouseClicked() {
    float londif = maxlon - minlon;
    float latdif = maxlat - minlat;
    // Same inversion as in draw(), turning the click position back into map coordinates so the
    // zoom is centred on the clicked point.
    float clickedlat = map(height - mouseY, 0, height, minlat, maxlat);
    float clickedlon = map(mouseX, 0, width, minlon, maxlon);

    if (mouseButton == LEFT) {
      zoomlevel++;
      // A left click halves both spans around the click, e.g. a 180-degree latitude span becomes
      // 90 (clicked point ±45).
      minlat = clickedlat - (latdif/4);
      maxlat = clickedlat + (latdif/4);
      minlon = clickedlon - (londif/4);
      maxlon = clickedlon + (londif/4);
      // Clamping keeps the view inside ±90 and ±180, so near an edge the resulting span can be
      // narrower than the halved or doubled value.
      if (minlat < -90)
      {
        minlat = -90;
      }
      if (maxlat > 90)
      {
        maxlat = 90;
      } 
      if (minlon < -180)
      {
        minlon = -180;
      }
      if (maxlon > 180)
      {
        maxlon = 180;
      }
    } else if (mouseButton == RIGHT) {
      zoomlevel--;
      if (zoomlevel < 0)
      {
        zoomlevel = 0;
      }
      // A right click doubles both spans around the click, e.g. a 90-degree span becomes 180
      // (clicked point ±90).
      minlat = clickedlat - (latdif);
      maxlat = clickedlat + (latdif);
      minlon = clickedlon - (londif);
      maxlon = clickedlon + (londif);
      if (minlat < -90)
      {
        minlat = -90;
      }
      if (maxlat > 90)
      {
        maxlat = 90;
      } 
      if (minlon < -180)
      {
        minlon = -180;
      }
      if (maxlon > 180)
      {
        maxlon = 180;
      }
    }
    update = true;
  }

  public void mouseDragged() {
    // First calculate the current pointer position
    float by1 = map(height - mouseY, 0, height, minlat, maxlat);
    float bx1 = map(mouseX, 0, width, minlon, maxlon);
    
    // Then calculate the previous pointer position
    float by2 = map(height - pmouseY, 0, height, minlat, maxlat);
    float bx2 = map(pmouseX, 0, width, minlon, maxlon);

    // Shift the view by the distance dragged
    float dragy = by2 - by1;
    float dragx = bx2 - bx1;

    minlat = minlat + dragy;
    maxlat = maxlat + dragy;
    minlon = minlon + dragx;
    maxlon = maxlon + dragx;
    update = true;
  }

  public void keyPressed() {
    if (key == 'p') {
      savepath = selectOutput();
      if (savepath != null)
        makepdf = true;
    } else if (key == 's') {
      if (issmooth == true)
      {
        noSmooth();
        issmooth = false;
      } else
      {
        smooth();
        issmooth = true;
      }
    } else if (key == 'r')
    {
      minlat = -90;
      maxlat = 90;
      minlon = -180;
      maxlon = 180;
      zoomlevel = 0;
    } else if (key == 'e')
    {
      savepath = selectOutput();
      if (savepath != null)
        save(savepath);
    }
    update = true;
  }

  public void loadfiles(String path, String[] gpxfiles)
  {
    // loop trough all files
    print("Parsing...");
    // Every name in the folder is parsed, whatever its extension.
    for (int i=0; i < gpxfiles.length; i++) {
      gpx.parse(path + "/" + gpxfiles[i]);// parse a file
    }
    print(" Done!\n");
  }

  public String[] listFileNames(String dir) {
    // Simple function to return a list of files in a folder.
    if (dir == null) {
      // No folder was chosen
      return null;
    }
    File file = new File(dir);
    if (file.isDirectory()) {
      return file.list();
    } 
    else {
      // If it's not a directory
      return null;
    }
  }

  public String selectFolder() {
    // Modal folder dialog: the chosen folder's path, or null when cancelled.
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
      return null;
    return chooser.getSelectedFile().getAbsolutePath();
  }

  public String selectOutput() {
    // Modal save dialog: the chosen file's path, or null when cancelled.
    JFileChooser chooser = new JFileChooser();
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
      return null;
    return chooser.getSelectedFile().getAbsolutePath();
  }

  static public void main(String[] args) {
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "gpxmap" });
  }
}
