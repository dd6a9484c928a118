/*
 * Classifies a freehand stroke of points as a straight line, an ellipse or a closed polygon, and
 * returns a drawable Path with its bounds. fit copies the input and calls fitShape, which mutates
 * that copy; when fitShape returns null, fit falls back to a straight first-to-last segment.
 * fitShape drops repeated points and splits off the head and toe around the spot where the
 * stroke's ends meet. findSegments, findBestSegment and tailCurvature then score corners with
 * turnCurvature, the cosine of the turn angle, and the number of corners picks the shape. Corner
 * turning direction is compared through atan2Degrees and angleDirection.
 */
package com.learn.draw.sub.config;

import android.graphics.Path;
import android.graphics.RectF;

import com.learn.draw.sub.data.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShapeFitter {

    /**
     * Output of a fit: path is what gets drawn and bounds its box; center is set only in the
     * ellipse case and otherwise stays at the origin.
     */
    public static class FitResult {
        // only used by circular-types
        public float angle; // in degrees
        public RectF bounds;
        public Path path;
        public Point center;

        public FitResult() {
            angle = 0.0f;
            bounds = new RectF();
            path = new Path();
            center = new Point(0.0f, 0.0f);
        }
    }

    /**
     * Precondition: raw is non-null and non-empty, because the fallback reads its first and last
     * points; fitShape works on a copy, so the caller's list keeps its duplicates, head and toe.
     */
    public static FitResult fit(ArrayList<Point> raw){
        FitResult fit = ShapeFitter.fitShape(new ArrayList<>(raw));

        if(fit == null){
            fit = new FitResult();

            fit.path.moveTo(raw.get(0).getX(), raw.get(0).getY());
            fit.path.lineTo(raw.get(raw.size() - 1).getX(), raw.get(raw.size() - 1).getY());

            float maxX = raw.get(0).getX(), maxY = raw.get(0).getY();
            // minX and minY get the smaller coordinates and maxX and maxY the larger ones, so set()
            // receives min-to-max order.
            float minX = (maxX < raw.get(raw.size() - 1).getX()) ? maxX : raw.get(raw.size() - 1).getX();
            float minY = (maxY < raw.get(raw.size() - 1).getY()) ? maxY : raw.get(raw.size() - 1).getY();
            maxX = (maxX > raw.get(raw.size() - 1).getX()) ? maxX : raw.get(raw.size() - 1).getX();
            maxY = (maxY > raw.get(raw.size() - 1).getY()) ? maxY : raw.get(raw.size() - 1).getY();

            fit.bounds.set(minX, minY, maxX, maxY);
        }

        return fit;
    }

    /**
     * Returns null for fewer than four points, for a rejected or unclassified stroke (type 3), or
     * when corner directions disagree; raw is modified in place.
     */
    public static FitResult fitShape(ArrayList<Point> raw) {
        if(raw == null || raw.size() < 4)
            return null;

        // Pre-process the raw gesture/point-list in order to find the overall bounds as
        // well as discard consecutive points that are exactly the same.
        float right = raw.get(raw.size() - 1).getX(), bottom = raw.get(raw.size() - 1).getY();
        float left = right, top = bottom;
        // Walking backward lets remove(i) drop the earlier of two equal neighbours without
        // shifting indices still to visit; the negated comparisons leave left/top as the minimum
        // and right/bottom as the maximum coordinate.
        for (int i = raw.size() - 2; i >= 0; --i) {
            if (raw.get(i).getX() == raw.get(i + 1).getX() && raw.get(i).getY() == raw.get(i + 1).getY()) {
                raw.remove(i);
                continue;
            }

            if(!(left < raw.get(i).getX()))
                left = raw.get(i).getX();
            if(!(top < raw.get(i).getY()))
                top = raw.get(i).getY();
            if(!(right > raw.get(i).getX()))
                right = raw.get(i).getX();
            if(!(bottom > raw.get(i).getY()))
                bottom = raw.get(i).getY();
        }

        // find furthest apart pair of points in gesture, in order
        // to determine where to search for the closest pair.
        int start_search = 0, end_search = 1;
        float max_dist = 0.0f;
        // Quadratic scan; because l starts above i, start_search is always below end_search.
        for (int i = 0; i < raw.size(); ++i) {
            for (int l = i + 1; l < raw.size(); ++l) {
                float dist = squaredDistance(raw.get(i), raw.get(l));
                if (dist > max_dist) {
                    max_dist = dist;
                    start_search = i;
                    end_search = l;
                }
            }
        }

        // if we do not detect a distinct inflection area then we guess
        if (start_search == 0 || end_search == raw.size() - 1) {
            // Example: with 9 points the search bounds become indices 3 and 6.
            start_search = raw.size() / 3;
            end_search = raw.size() * 2 / 3;
        }

        // find closest pair of points in gesture
        int end1 = raw.size() - 1, end2 = 0;
        // The closest pair is taken between the prefix up to start_search and the suffix from
        // end_search, i.e. where the stroke's two ends come together; end2 is the early point and
        // end1 the late one.
        float min_dist = Float.MAX_VALUE;
        for (int i = 0; i <= start_search; ++i) {
            for (int l = end_search; l < raw.size(); ++l) {
                float dist = squaredDistance(raw.get(i), raw.get(l));
                if (dist < min_dist) {
                    min_dist = dist;
                    end1 = l;
                    end2 = i;
                }
            }
        }

        // Split off the head and toe lying beyond the closest pair
        List<Point> head = new ArrayList<Point>();
        List<Point> toe = new ArrayList<Point>();
        // The toe is removed first so that indices below end1, including end2, stay valid for the
        // head loop; afterwards raw runs from end2 to end1.
        for (int i = raw.size() - 1; i > end1; --i)
            toe.add(0, raw.remove(i));
        for (int i = end2 - 1; i >= 0; --i)
            head.add(0, raw.remove(i));

        // find new furthest pair of points further apart in remaining
        // gesture
        max_dist = 0.0f;
        // start_search and end_search now index the trimmed loop, and the ellipse branch reuses
        // them as its longest chord.
        for (int i = 0; i < raw.size(); ++i) {
            for (int l = i + 1; l < raw.size(); ++l) {
                float dist = squaredDistance(raw.get(i), raw.get(l));
                if (dist > max_dist) {
                    start_search = i;
                    max_dist = dist;
                    end_search = l;
                }
            }
        }

        // Both factors are negative or zero, so area is the box width times height, e.g. 90 by 90
        // gives 8100; since min_dist is squared, close_end then needs the ends within 30 units.
        float area = (left - right) * (top - bottom);
        boolean close_end = (min_dist < (area / 9.0f));

        // Reject if the head has curved segments of its own
        if (head.size() > 4 && findSegments(head, area, -0.9f, 1.0f, null).size() > 0)
            return null;
        // Reject if the toe has curved segments of its own
        if (toe.size() > 4 && findSegments(toe, area, -0.9f, 1.0f, null).size() > 0)
            return null;
        // Integer is immutable and each callee reassigns only its own parameter, so orientation
        // stays 0 here and findSegments and tailCurvature each fix the corner direction
        // separately.
        Integer orientation = new Integer(0);
        List<Candidate> candidates = null;
        int type;
        float curvature;

        // Find any suitable curved segments in the gesture
        // Also find any suitable line segments in the gesture.
        if (!close_end) {
            // Open stroke: head and toe are put back, and the stroke is accepted only as a
            // straight line; any corner findSegments accepts (cosine above -0.99, about 172
            // degrees) makes the result null.
            raw.addAll(0, head);
            raw.addAll(toe);
            candidates = findSegments(raw, area, -0.99f, 1.0f, null);
            if (candidates.size() == 0) {
                FitResult fit = new FitResult();
                fit.path.moveTo(raw.get(0).getX(), raw.get(0).getY());
                fit.path.lineTo(raw.get(raw.size() - 1).getX(), raw.get(raw.size() - 1).getY());

                // Despite their names, right2 and bottom2 receive the smaller coordinates and
                // left2 and top2 the larger ones, matching set()'s min-to-max order.
                float left2 = raw.get(0).getX(), top2 = raw.get(0).getY();
                float right2 = (left2 < raw.get(raw.size() - 1).getX()) ? left2 : raw.get(raw.size() - 1).getX();
                float bottom2 = (top2 < raw.get(raw.size() - 1).getY()) ? top2 : raw.get(raw.size() - 1).getY();
                left2 = (left2 > raw.get(raw.size() - 1).getX()) ? left2 : raw.get(raw.size() - 1).getX();
                top2 = (top2 > raw.get(raw.size() - 1).getY()) ? top2 : raw.get(raw.size() - 1).getY();

                fit.bounds.set(right2, bottom2, left2, top2);
                return fit;
            }
            else
                return null;
        } else {
            // Closed stroke: corners must have an angle below 135 degrees (cosine above -0.707)
            // and all turn the same way, else findSegments returns null.
            candidates = findSegments(raw, area, -0.707f, 1.0f, orientation);
            curvature = tailCurvature(raw, area, orientation);
            // -2 signals either no usable tail points or a direction mismatch; it lies outside the
            // cosine range [-1, 1].
            if (curvature == -2.0f)
                return null;
            else if (candidates == null)
                return null;
            else if (curvature > -0.707f) {
                // The join between the last and first point counts as an extra corner at index 0
                // when its angle is below 135 degrees.
                Candidate candidate = new Candidate();
                candidate.index = 0;
                candidate.score = curvature;
                candidates.add(candidate);
            }
        }

        // Remove duplicate candidates that have the same start point.
        for (int i = candidates.size() - 2; i >= 0; --i) {
            // Only neighbouring entries are compared, and the list is still in discovery order
            // here.
            if (candidates.get(i).index == candidates.get(i + 1).index) {
                candidates.remove(i);
            }
        }
        // Try and find some way to associate a usage of the segments with a shape type.
        Collections.sort(candidates, new ScoreComparator());
        // Candidate count picks the shape: 0 gives the ellipse and 3 or 4 a closed polygon; 1 or 2
        // give the ellipse only for a gentle corner (score under 0.5, wider than 60 degrees, or
        // closing curvature under 0.707, wider than 45 degrees), otherwise type 3, which returns
        // null.
        switch (candidates.size()) {
            case 0:
                type = 0;
                break;

            case 1:
                if (candidates.get(0).score < 0.5)
                    type = 0;
                else
                    type = 3;
                break;

            case 2:
                if (curvature < 0.707f)
                    type = 0;
                else
                    type = 3;
                break;

            case 3:
                type = 1;
                break;
            case 4:
                type = 2;
                break;
            default:
                type = 3;
        }

        // Re-sorting by index makes the polygon follow the stroke order.
        Collections.sort(candidates, new IndexComparator());

        if (type == 0) {
            // The center is the midpoint of the trimmed loop's longest chord.
            Point center = new Point((raw.get(start_search).getX() + raw.get(end_search).getX()) / 2.0f, (raw.get(start_search).getY() + raw.get(end_search).getY()) / 2.0f);

            double min_dist1 = Integer.MAX_VALUE, min_dist2 = Integer.MAX_VALUE;
            int index1 = 0, index2 = 0;
            // On each side of the chord (indices inside start_search..end_search versus outside),
            // the point nearest the center is found, and their two center distances add up to
            // major.
            for (int i = 0; i < raw.size(); ++i) {
                float dist = squaredDistance(center, raw.get(i));
                if (i >= start_search && i <= end_search) {
                    if (dist < min_dist2) {
                        index2 = i;
                        min_dist2 = dist;
                    }
                } else {
                    if (dist < min_dist1) {
                        index1 = i;
                        min_dist1 = dist;
                    }
                }
            }
            double major = Math.sqrt(squaredDistance(raw.get(index1), center)) + Math.sqrt(squaredDistance(raw.get(index2), center));
            double minor = Math.sqrt(squaredDistance(raw.get(start_search), raw.get(end_search)));
            FitResult fit = new FitResult();
            fit.center = center;
            // Angle between the chord and the vertical, e.g. a chord from (0,0) to (10,10) gives
            // acos(10 / 14.14) = 45, and since dx/dy = 1 > 0 the next step negates it to -45.
            fit.angle = (float) (Math.acos(Math.abs(raw.get(start_search).getY() - raw.get(end_search).getY()) / minor) * 180.0f / Math.PI);
            RectF brect = new RectF();
            // The oval is axis-aligned, major wide and minor tall; fit.angle is only reported and
            // not applied to the path.
            brect.set(center.getX() - (float)major/2.0f, center.getY() - (float)minor/2.0f, center.getX() + (float)major/2.0f, center.getY() + (float)minor/2.0f);
            fit.path.addOval(brect, Path.Direction.CW);
            if ((raw.get(start_search).getX() - raw.get(end_search).getX()) / (raw.get(start_search).getY() - raw.get(end_search).getY()) > 0.0f)
                fit.angle *= -1.0f;
            // bounds here is a square of side minor around the center.
            fit.bounds.set(center.getX() - (float)minor/2.0f, center.getY() - (float)minor/2.0f, center.getX() + (float)minor/2.0f, center.getY() + (float)minor/2.0f);
            return fit;
        } else if (type == 1 || type == 2) {
            FitResult fit = new FitResult();
            // Polygon bounds are the whole stroke's box from the pre-processing pass.
            fit.bounds.set(left, top, right, bottom);
            fit.path.moveTo(raw.get(candidates.get(0).index).getX(), raw.get(candidates.get(0).index).getY());
            for (int i = 1; i < candidates.size(); ++i)
                fit.path.lineTo(raw.get(candidates.get(i).index).getX(), raw.get(candidates.get(i).index).getY());
            fit.path.close();
            return fit;
        }

        return null;
    }

    /**
     * A corner: index is its point in the list, end the index of the far neighbour used to score
     * it, and score the cosine from turnCurvature.
     */
    private static class Candidate {
        public int index;
        public int end;
        public float score;
    }

    private static class IndexComparator implements Comparator<Candidate> {
        @Override
        public int compare(Candidate a, Candidate b) {
            return (a.index < b.index) ? -1 : 1;
        }
    }


    /**
     * Sorts candidates by descending score.
     */
    private static class ScoreComparator implements Comparator<Candidate> {
        @Override
        public int compare(Candidate a, Candidate b) {
            return (a.score > b.score) ? -1 : 1;
        }
    }

    /**
     * At each point far enough from raw[0], takes the nearest earlier and later points at least
     * sqrt(area)/10 away (9 units for area 8100) and scores the turn; a score strictly between
     * min_limit and max_limit triggers findBestSegment over that span. Returns the found
     * candidates, or null when orientation is non-null and a corner turns the other way.
     */
    private static List<Candidate> findSegments(List<Point> raw, float area, float min_limit, float max_limit, Integer orientation) {
        Point p1 = raw.get(0), p2 = null, p3 = null;
        List<Candidate> candidates = new ArrayList<Candidate>();
        Integer orientation2 = orientation;

        for (int i = 1; i < raw.size(); ++i) {
            if (squaredDistance(p1, raw.get(i)) >= area / 10000.0f) {
                // Stops at index 1, so raw[0] never serves as p2.
                for (int l = i - 1; l > 0; --l) {
                    if (squaredDistance(raw.get(l), raw.get(i)) >= area / 100.0f) {
                        p2 = raw.get(l);
                        break;
                    }
                }
                int l;
                // l ends as p3's index, or raw.size() when no later point is far enough, and it
                // bounds findBestSegment's search.
                for (l = i + 1; l < raw.size(); ++l) {
                    if (squaredDistance(raw.get(l), raw.get(i)) >= area / 100.0f) {
                        p3 = raw.get(l);
                        break;
                    }
                }
                if (p2 != null) {
                    if (p3 != null) {
                        float score = turnCurvature(p2, raw.get(i), p3);
                        if (score > min_limit && score < max_limit) {
                            Candidate candidate = findBestSegment(raw, i, l, area);
                            if (candidate == null) {
                                // keeps p2 and p3 for the next point
                                continue;
                            }
                            // Azimuths of p2 to the corner and p2 to p3; the first corner fixes
                            // orientation2, and any later corner turning the other way returns
                            // null.
                            if (orientation2 != null) {
                                double azimuth1 = atan2Degrees(raw.get(i).getX() - p2.getX(), raw.get(i).getY() - p2.getY());
                                double azimuth2 = atan2Degrees(p3.getX() - p2.getX(), p3.getY() - p2.getY());
                                if (orientation2.intValue() == 0) // wasn't set before, set it now
                                    orientation2 = angleDirection(azimuth1, azimuth2);
                                else if (orientation2.intValue() != angleDirection(azimuth1, azimuth2))
                                    return null;
                            }
                            candidates.add(candidate);
                            int end = candidate.end;
                            // Resumes past the candidate's far neighbour: i becomes end + 1, so
                            // the loop's ++i moves on to end + 2; reaching the list end returns
                            // early.
                            if (end != 0) {
                                end++;
                                if (end == raw.size())
                                    return candidates;
                                i = end;
                            }
                        }
                        p2 = null;
                        p3 = null;
                    } else
                        return candidates;
                } else {
                    p2 = null;
                    p3 = null;
                }
            }
        }
        return candidates;
    }

    private static float squaredDistance(Point p1, Point p2) {
        return (p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) + (p1.getY() - p2.getY()) * (p1.getY() - p2.getY());
    }

    /**
     * Returns the cosine of the angle at b by the law of cosines, since s1 = 2|ab||bc|cos B:
     * collinear (0,0),(1,0),(2,0) gives s1 = -2 and a result of -1, a right angle gives 0, and a
     * hairpin approaches 1.
     */
    private static float turnCurvature(Point a, Point b, Point c) {
        float b2 = squaredDistance(a, b);
        float c2 = squaredDistance(b, c);
        float a2 = squaredDistance(a, c);
        float s1 = (b2 + c2) - a2;
        float s2 = s1 > 0.0f ? 1 : -1;
        return s2 * (float) Math.sqrt((double) (s1 * s1) / (b2 * 4.0f * c2));
    }

    // finds the sharpest corner between index and index_end
    private static Candidate findBestSegment(List<Point> raw, int index, int index_end, float area) {
        // candidate.index 0 marks nothing found; callers always pass an index of 1 or more, so 0
        // is never a real result.
        Candidate candidate = new Candidate();
        Point p1 = raw.get(0), p2 = null;
        float max_score = -1.0f;

        for (; index < index_end; ++index) {
            // p1 starts at raw[0] and then moves to each scored point, so scored points are at
            // least sqrt(area)/100 apart; neighbours must be a third of sqrt(area) away, wider
            // than findSegments' tenth.
            if (squaredDistance(p1, raw.get(index)) >= area / 10000.0f) {
                for (int l = index - 1; l > 0; --l) {
                    if (squaredDistance(raw.get(l), raw.get(index)) >= area / 9.0f) {
                        p2 = raw.get(l);
                        break;
                    }
                }
                Point p3 = null;
                int l;
                for (l = index + 1; l < raw.size(); ++l) {
                    if (squaredDistance(raw.get(l), raw.get(index)) >= area / 9.0f) {
                        p3 = raw.get(l);
                        break;
                    }
                }
                if (p2 != null) {
                    // Running out of far neighbours ends the search with the best corner so far.
                    if (p3 == null)
                        return candidate.index != 0 ? candidate : null;
                    // keep the highest-scoring corner
                    float score = turnCurvature(p2, raw.get(index), p3);
                    // Strict > with max_score starting at -1 means a perfectly straight point
                    // (score -1) is never recorded.
                    if (score > max_score) {
                        candidate.index = index;
                        candidate.end = l;
                        candidate.score = score;
                        max_score = score;
                    }
                    p1 = raw.get(index);
                    p2 = null;
                }
            }
        }
        return candidate.index != 0 ? candidate : null;
    }

    private static float tailCurvature(List<Point> raw, float area, Integer orientation) {
        int i;
        Point p1 = null, p2 = null, p3 = null;

        // p1 is the first point at least a quarter of sqrt(area) from the start; the next loop
        // finds the last such point before the end and leaves its index in i.
        for (i = 1; i < raw.size(); ++i) {
            if (squaredDistance(raw.get(0), raw.get(i)) >= area / 16.0f) {
                p1 = raw.get(i);
                break;
            }
        }

        for (i = raw.size() - 2; i > 0; --i) {
            if (squaredDistance(raw.get(raw.size() - 1), raw.get(i)) >= area / 16.0f) {
                p2 = raw.get(i);
                break;
            }
        }
        if (p1 != null && p2 != null) {
            // tail point shifted so that the last point lands on the first
            p3 = new Point();
            // Example: with first point (0,0), last (5,0) and tail point (20,0), p3 becomes
            // (15,0).
            p3.setX(raw.get(i).getX() - raw.get(raw.size() - 1).getX() + raw.get(0).getX());
            p3.setY(raw.get(i).getY() - raw.get(raw.size() - 1).getY() + raw.get(0).getY());

            // Azimuths from p3 to the start and to p1; as in findSegments only the local
            // orientation is set, and a disagreement yields -2.
            if (orientation != null) {
                double azimuth1 = atan2Degrees(raw.get(0).getX() - p3.getX(), raw.get(0).getY() - p3.getY());
                double azimuth2 = atan2Degrees(p1.getX() - p3.getX(), p1.getY() - p3.getY());
                if (orientation.intValue() == 0) // wasn't set before, set it now
                    orientation = angleDirection(azimuth1, azimuth2);
                else if (orientation.intValue() != angleDirection(azimuth1, azimuth2))
                    return -2.0f;
            }
            // Cosine of the closing corner at raw[0], between the shifted tail and the head.
            return turnCurvature(p3, raw.get(0), p1);
        } else
            return -2.0f;
    }

    /**
     * Labels the shorter rotation between two azimuths: 2 when azimuth1 leads by under 180
     * degrees, 1 when azimuth2 does; e.g. 350 and 10 gives 1 because the 340-degree gap wraps to a
     * 20-degree lead of azimuth2.
     */
    private static int angleDirection(double azimuth1, double azimuth2) {
        if (azimuth1 > azimuth2 && azimuth1 - azimuth2 < 180)
            return 2;
        else if (azimuth1 > azimuth2 && azimuth1 - azimuth2 > 180)
            return 1;
        else if (azimuth2 > azimuth1 && azimuth2 - azimuth1 < 180)
            return 1;
        else if (azimuth2 > azimuth1 && azimuth2 - azimuth1 > 180)
            return 2;
        else
            return 0; // equal or exactly 180 apart
    }

    /**
     * Callers pass dx as y and dy as x, so the angle is measured from +y toward +x; negative
     * results wrap into [0, 360), e.g. -90 becomes 270.
     */
    private static double atan2Degrees(double y, double x) {
        double radians = Math.atan2(y, x);
        double azimuth = radians * 180.0 / Math.PI;
        return azimuth < 0.0 ? azimuth + 360.0 : azimuth;
    }
}
