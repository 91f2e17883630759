// Stand-in for the GPX library for Processing (package tomc.gpx), which no registry serves:
// only the members that gpxmap calls, the reading of the files handed on to io.jenetics:jpx.
package tomc.gpx;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import io.jenetics.jpx.Track;
import processing.core.PApplet;

public class GPX {
  List<GPXTrack> tracks = new ArrayList<>();

  public GPX(PApplet parent) {
  }

  // Adds every track of a GPX 1.1 or 1.0 file; a file that is not GPX is reported and skipped.
  public void parse(String path) {
    try {
      for (Track track : io.jenetics.jpx.GPX.read(Paths.get(path)).getTracks())
        tracks.add(new GPXTrack(track));
    } catch (IOException e) {
      System.out.println("\nSkipped " + path + ": " + e.getMessage());
    }
  }

  public int getTrackCount() {
    return tracks.size();
  }

  public GPXTrack getTrack(int i) {
    return tracks.get(i);
  }
}
