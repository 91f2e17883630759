// Stand-in for tomc.gpx.GPXPoint (see GPX): the latitude and longitude of a point, in degrees.
package tomc.gpx;

import io.jenetics.jpx.WayPoint;

public class GPXPoint {
  public double lat;
  public double lon;

  GPXPoint(WayPoint point) {
    lat = point.getLatitude().doubleValue();
    lon = point.getLongitude().doubleValue();
  }
}
