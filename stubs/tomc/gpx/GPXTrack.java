// Stand-in for tomc.gpx.GPXTrack (see GPX): the segments of a track.
package tomc.gpx;

import java.util.List;

import io.jenetics.jpx.Track;

public class GPXTrack {
  List<GPXTrackSeg> segs;

  GPXTrack(Track track) {
    segs = track.getSegments().stream().map(GPXTrackSeg::new).toList();
  }

  public int size() {
    return segs.size();
  }

  public GPXTrackSeg getTrackSeg(int i) {
    return segs.get(i);
  }
}
