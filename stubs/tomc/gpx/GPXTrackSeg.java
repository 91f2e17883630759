// Stand-in for tomc.gpx.GPXTrackSeg (see GPX): the points of a track segment.
package tomc.gpx;

import java.util.List;

import io.jenetics.jpx.TrackSegment;

public class GPXTrackSeg {
  List<GPXPoint> points;

  GPXTrackSeg(TrackSegment seg) {
    points = seg.getPoints().stream().map(GPXPoint::new).toList();
  }

  public int size() {
    return points.size();
  }

  public GPXPoint getPoint(int i) {
    return points.get(i);
  }
}
