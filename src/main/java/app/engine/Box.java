/*
 * Models an oriented box in fixed-point integers and detects and resolves overlaps between two
 * boxes. computeCorners caches corner offsets and absolute corners from center, angle and
 * halfExtents. overlaps, countCornersInside and the collide routines read those cached arrays, so
 * computeCorners must run after any change to those fields. collide first has each box count its
 * corners inside the other, storing their indices in supportIndices. It then picks a corner-edge,
 * corner-corner or edge-edge routine that writes a contact point, a normal and a positional
 * correction. Segment crossings come from clipSegment, and scratch vectors are taken from and
 * returned to the FileLoader pool in matching counts.
 */
package app.engine;

/**
 * Oriented 2D box in fixed-point integers. cornerOffsets holds the four corner offsets from center and
 * corners the absolute corners, both filled only by computeCorners.
 */
public class Box {
    public int[] center;
    public int angle;
    public int[] halfExtents;
    public int[][] cornerOffsets;
    public int[][] corners;
    /**
     * Indices of up to two corners that countCornersInside found inside another box, with -1 in
     * each unused slot; the collide helpers read them to know which corners penetrate.
     */
    public int[] supportIndices;

    /**
     * Defaults to a box at the origin with angle 0 and both half extents set to 1 in raw
     * fixed-point units.
     */
    public Box() {
        this.center = new int[2];
        this.halfExtents = new int[2];
        this.center[0] = 0;
        this.center[1] = 0;
        this.halfExtents[0] = 1;
        this.halfExtents[1] = 1;
        this.angle = 0;
        this.cornerOffsets = new int[4][2];
        this.corners = new int[4][2];
        this.supportIndices = new int[2];
        // Only the default constructor fills corners. The four-argument constructor leaves cornerOffsets
        // and corners at zero until computeCorners is called.
        this.computeCorners();
    }

    public Box(int[] position, int rotation, int[] extents, int reserved) {
        this.center = new int[2];
        this.halfExtents = new int[2];
        FixedMath.copy(position, this.center);
        FixedMath.copy(extents, this.halfExtents);
        this.angle = rotation;
        this.cornerOffsets = new int[4][2];
        this.corners = new int[4][2];
        this.supportIndices = new int[2];
    }

    public void computeCorners() {
        // Temporaries come from the FileLoader pool and must be released in the same count before
        // returning. Here two are acquired, so popN(2) ends the method.
        int[] halfX = FixedMath.fromAngle(this.halfExtents[0], this.angle, FileLoader.pushZeroed());
        // halfY is taken a QUARTER turn from halfX, so it runs along the box's second axis; both
        // vectors sit in the two pool slots released at the end.
        int[] halfY = FixedMath.fromAngle(this.halfExtents[1], this.angle + FixedMath.QUARTER, FileLoader.pushZeroed());
        FixedMath.sub(halfX, halfY, this.cornerOffsets[1]);
        FixedMath.add(halfX, halfY, this.cornerOffsets[2]);
        // Negating halfX after cornerOffsets[1] and cornerOffsets[2] are written reuses the same buffer for the
        // opposite side. This yields corners in the order -x-y, x-y, x+y, -x+y.
        FixedMath.scale(halfX, -FixedMath.ONE, halfX);
        FixedMath.sub(halfX, halfY, this.cornerOffsets[0]);
        FixedMath.add(halfX, halfY, this.cornerOffsets[3]);

        // Absolute corners are the offsets moved to center, so corners must be rebuilt whenever
        // center moves, even if angle is unchanged.
        for(int i = 0; i < 4; ++i) {
            FixedMath.add(this.cornerOffsets[i], this.center, this.corners[i]);
        }

        FileLoader.popN(2);
    }

    /**
     * Separating-axis test on this box's two axes only. The other box's reach along an axis is the
     * larger projection of its two diagonal offsets, cornerOffsets[1] and cornerOffsets[2].
     */
    public final boolean overlaps(Box other) {
        // axis is this box's first direction. Dot with delta gives the other center's distance
        // along it, and cross gives the distance along the perpendicular axis; abs makes both
        // non-negative.
        int[] axis = FixedMath.unitVector(this.angle, FileLoader.pushZeroed());
        int[] delta = FixedMath.sub(this.center, other.center, FileLoader.pushZeroed());
        int distance = Math.abs(FixedMath.dot(axis, delta));
        // Only offsets 1 and 2 are needed because computeCorners makes offset 0 the negation of
        // offset 2 and offset 3 the negation of offset 1, so their absolute projections repeat.
        int reach = Math.max(Math.abs(FixedMath.dot(axis, other.cornerOffsets[1])), Math.abs(FixedMath.dot(axis, other.cornerOffsets[2])));
        // The comparison is strict, so boxes that exactly touch along an axis still count as
        // overlapping. Each return path pops the two pool slots pushed above.
        if(this.halfExtents[0] + reach < distance) {
            FileLoader.popN(2);
            return false;
        } else {
            distance = Math.abs(FixedMath.cross(axis, delta));
            reach = Math.max(Math.abs(FixedMath.cross(axis, other.cornerOffsets[1])), Math.abs(FixedMath.cross(axis, other.cornerOffsets[2])));
            if(this.halfExtents[1] + reach < distance) {
                FileLoader.popN(2);
                return false;
            } else {
                FileLoader.popN(2);
                return true;
            }
        }
    }

    /**
     * Outputs are written only by the chosen helper; when no case matches, contact, normal and
     * correction are left as the caller passed them.
     */
    public final boolean collide(Box other, int[] contact, int[] normal, int[] correction) {
        // Both counts must run before dispatch because each call fills its own box's
        // supportIndices, and collideCorner reads the indices of both boxes. Each count is capped
        // at 2.
        int inside = this.countCornersInside(other);
        int otherInside = other.countCornersInside(this);
        boolean result;
        if(inside == 1 && otherInside == 0) {
            result = this.collideCornerEdge(other, contact, normal, correction);
        } else if(otherInside == 1 && inside == 0) {
            // With roles swapped, the other box's helper computes the result. Only correction is
            // negated so that it still moves this box out; normal is kept as computed.
            result = other.collideCornerEdge(this, contact, normal, correction);
            FixedMath.negate(correction, correction);
        } else if(inside == 1 && otherInside == 1) {
            result = this.collideCorner(other, contact, normal, correction);
        } else if(inside == 2 && otherInside == 0) {
            result = this.collideEdgeEdge(other, contact, normal, correction);
        } else if(inside == 0 && otherInside == 2) {
            result = other.collideEdgeEdge(this, contact, normal, correction);
            FixedMath.negate(correction, correction);
        } else {
            // Remaining pairs, such as 0 and 0, 2 and 1, or 2 and 2, report no collision.
            result = false;
        }

        return result;
    }

    /**
     * Records at most the first two corners of this box that other contains, scanning indices 0 to
     * 3, so three or four corners inside still returns 2. Example: if corners 1 and 3 are inside,
     * supportIndices becomes {1, 3} and the result is 2; if none are inside, it becomes {-1, -1}
     * and the result is 0.
     */
    public final int countCornersInside(Box other) {
        int count = 0;

        for(int i = 0; i < 4; ++i) {
            if(other.containsPoint(this.corners[i])) {
                this.supportIndices[count++] = i;
                if(count >= 2) {
                    break;
                }
            }
        }

        for(int i = count; i < 2; ++i) {
            this.supportIndices[i] = -1;
        }

        return count;
    }

    private boolean collideCornerEdge(Box other, int[] contact, int[] normal, int[] correction) {
        // contact starts at the penetrating corner. The segment from that corner to this box's
        // center is then tested against each edge of other.
        FixedMath.copy(this.corners[this.supportIndices[0]], contact);
        int[] origin = this.center;
        int[] edgeStart = FileLoader.pushZeroed();
        int[] edgeEnd = FileLoader.pushZeroed();
        int[] hit = FileLoader.pushZeroed();
        int[] hitEnd = FileLoader.pushZeroed();
        boolean found = false;

        for(int edge = 0; edge < 4 && !found; ++edge) {
            FixedMath.copy(other.corners[edge], edgeStart);
            // edge + 1 & 3 parses as (edge + 1) & 3, so edge 3 wraps to corner 0 and the four
            // edges close the loop.
            FixedMath.copy(other.corners[edge + 1 & 3], edgeEnd);
            if(clipSegment(contact, origin, edgeStart, edgeEnd, hit, hitEnd) == 1) {
                found = true;
                // Each edge joins two corners on one side of other, in computeCorners' order: edge
                // 0 lies on the -halfY side, edge 1 on +halfX, edge 2 on +halfY and edge 3 on
                // -halfX. The angle chosen is the direction of that side.
                if(edge == 0) {
                    FixedMath.unitVector(other.angle + FixedMath.THREE_QUARTER, normal);
                } else if(edge == 1) {
                    FixedMath.unitVector(other.angle, normal);
                } else if(edge == 2) {
                    FixedMath.unitVector(other.angle + FixedMath.QUARTER, normal);
                } else {
                    FixedMath.unitVector(other.angle + FixedMath.HALF, normal);
                }

                // correction is half the gap from the corner to the crossing, projected on the
                // normal, and contact then moves by it. Example: corner (0, 10), crossing (0, 4)
                // and a normal along y give correction (0, -3) and contact (0, 7).
                FixedMath.sub(hit, contact, correction);
                FixedMath.shiftRight(correction, 1, correction);
                FixedMath.project(correction, normal, correction);
                FixedMath.add(contact, correction, contact);
            }
        }

        // Only the first edge that yields exactly one crossing is used; a collinear two-point
        // overlap does not count.
        FileLoader.popN(4);
        return found;
    }

    private boolean collideCorner(Box other, int[] contact, int[] normal, int[] correction) {
        // Both boxes have exactly one corner inside the other. An edge leaving this corner is
        // paired with an edge leaving other's corner, and the first pairing that crosses decides
        // which opposite pair is tried for the second crossing.
        int[] corner = this.corners[this.supportIndices[0]];
        int[] neighbour = FixedMath.copy(this.corners[this.supportIndices[0] + 1 & 3], FileLoader.pushZeroed());
        int[] otherCorner = other.corners[other.supportIndices[0]];
        int[] otherNeighbour = FixedMath.copy(other.corners[other.supportIndices[0] + 1 & 3], FileLoader.pushZeroed());
        int[] firstHit = FileLoader.pushZeroed();
        int[] secondHit = FileLoader.pushZeroed();
        int[] scratch = FileLoader.pushZeroed();
        boolean missed = false;
        if(clipSegment(corner, neighbour, otherCorner, otherNeighbour, firstHit, scratch) == 1) {
            // - 1 + 4 & 3 gives the previous corner index without going negative; for example,
            // index 0 gives 3.
            FixedMath.copy(this.corners[this.supportIndices[0] - 1 + 4 & 3], neighbour);
            FixedMath.copy(other.corners[other.supportIndices[0] - 1 + 4 & 3], otherNeighbour);
            if(clipSegment(corner, neighbour, otherCorner, otherNeighbour, secondHit, scratch) != 1) {
                missed = true;
            }
        } else {
            // The next edge of this box missed the next edge of other. So this box's previous edge
            // is tried against other's next edge, and on a hit this box's next edge is tried
            // against other's previous edge.
            FixedMath.copy(this.corners[this.supportIndices[0] - 1 + 4 & 3], neighbour);
            if(clipSegment(corner, neighbour, otherCorner, otherNeighbour, firstHit, scratch) == 1) {
                FixedMath.copy(this.corners[this.supportIndices[0] + 1 & 3], neighbour);
                FixedMath.copy(other.corners[other.supportIndices[0] - 1 + 4 & 3], otherNeighbour);
                if(clipSegment(corner, neighbour, otherCorner, otherNeighbour, secondHit, scratch) != 1) {
                    missed = true;
                }
            } else {
                missed = true;
            }
        }

        if(!missed) {
            // contact briefly holds secondHit - firstHit. The normal is perpendicular to that
            // chord, and contact ends as the chord's midpoint: firstHit plus half the chord.
            FixedMath.sub(secondHit, firstHit, contact);
            int edgeAngle = FixedMath.angleOf(contact);
            FixedMath.unitVector(edgeAngle + FixedMath.QUARTER, normal);
            FixedMath.shiftRight(contact, 1, contact);
            FixedMath.add(contact, firstHit, contact);
            // correction is half the vector from this corner to other's corner, projected on the
            // normal.
            FixedMath.sub(otherCorner, corner, correction);
            FixedMath.shiftRight(correction, 1, correction);
            FixedMath.project(correction, normal, correction);
        }

        // scratch only absorbs clipSegment's second output. Five slots were pushed, so five are
        // popped on both outcomes.
        FileLoader.popN(5);
        return !missed;
    }

    /**
     * Two corners of this box are inside other. Each is paired with its neighbour on the far side
     * of the shared edge, and both segments out to those neighbours must cross the same edge of
     * other.
     */
    private boolean collideEdgeEdge(Box other, int[] contact, int[] normal, int[] correction) {
        int[] first = this.corners[this.supportIndices[0]];
        int[] second = this.corners[this.supportIndices[1]];
        int[] firstHit = FileLoader.pushZeroed();
        int[] secondHit = FileLoader.pushZeroed();
        int[] scratch = FileLoader.pushZeroed();
        int[] firstDepth = FileLoader.pushZeroed();
        int[] secondDepth = FileLoader.pushZeroed();
        int[] firstOutside;
        int[] secondOutside;
        // countCornersInside stores indices in ascending order, so corners 0 and 3 are adjacent
        // but fail this test. Example: {1, 2} passes and uses corners 0 and 3 as outside points;
        // {0, 3} fails and uses corners 1 and 2.
        if((this.supportIndices[0] + 1 & 3) == this.supportIndices[1]) {
            firstOutside = this.corners[this.supportIndices[0] + 4 - 1 & 3];
            secondOutside = this.corners[this.supportIndices[1] + 1 & 3];
        } else {
            firstOutside = this.corners[this.supportIndices[0] + 1 & 3];
            secondOutside = this.corners[this.supportIndices[1] + 4 - 1 & 3];
        }

        boolean found = false;

        for(int edge = 0; edge < 4 && !found; ++edge) {
            int[] edgeStart = other.corners[edge];
            int[] edgeEnd = other.corners[edge + 1 & 3];
            // The first edge of other, in order 0 to 3, that both segments cross is used.
            if(clipSegment(first, firstOutside, edgeStart, edgeEnd, firstHit, scratch) == 1 && clipSegment(second, secondOutside, edgeStart, edgeEnd, secondHit, scratch) == 1) {
                found = true;
            }
        }

        if(found) {
            // From here scratch is reused as edgeVector, since the clip output it held is no
            // longer read.
            int[] edgeVector = scratch;
            // firstDepth and secondDepth are half of each corner's penetration vector. contact and
            // edgeVector become the midpoints between each corner and its crossing.
            FixedMath.sub(firstHit, first, firstDepth);
            FixedMath.shiftRight(firstDepth, 1, firstDepth);
            FixedMath.add(first, firstDepth, contact);
            FixedMath.sub(secondHit, second, secondDepth);
            FixedMath.shiftRight(secondDepth, 1, secondDepth);
            FixedMath.add(second, secondDepth, edgeVector);
            FixedMath.sub(edgeVector, contact, edgeVector);
            // The normal is perpendicular to the line joining the two midpoints, and contact moves
            // to the centre of that line.
            int edgeAngle = FixedMath.angleOf(edgeVector);
            FixedMath.unitVector(edgeAngle + FixedMath.QUARTER, normal);
            FixedMath.shiftRight(edgeVector, 1, edgeVector);
            FixedMath.add(edgeVector, contact, contact);
            // edgeVector is reused for the vector from contact to this box's center.
            FixedMath.sub(this.center, contact, edgeVector);
            // make the normal point towards this box's center
            boolean facesAway = FixedMath.dot(normal, edgeVector) < 0;
            if(facesAway) {
                FixedMath.negate(normal, normal);
            }

            // The longer of the two half-depths sets the correction along the normal.
            if(FixedMath.length(firstDepth) > FixedMath.length(secondDepth)) {
                FixedMath.project(firstDepth, normal, correction);
            } else {
                FixedMath.project(secondDepth, normal, correction);
            }
        }

        FileLoader.popN(5);
        return found;
    }

    /**
     * A point is inside when its distance from center along the first axis is at most
     * halfExtents[0] and along the perpendicular axis at most halfExtents[1]. Points on the
     * boundary count as inside, and the sign of delta does not matter because both distances go
     * through abs.
     */
    public final boolean containsPoint(int[] point) {
        int[] axis = FixedMath.unitVector(this.angle, FileLoader.pushZeroed());
        int[] delta = FixedMath.sub(this.center, point, FileLoader.pushZeroed());
        int distance = Math.abs(FixedMath.dot(axis, delta));
        if(this.halfExtents[0] < distance) {
            FileLoader.popN(2);
            return false;
        } else {
            distance = Math.abs(FixedMath.cross(axis, delta));
            if(this.halfExtents[1] < distance) {
                FileLoader.popN(2);
                return false;
            } else {
                FileLoader.popN(2);
                return true;
            }
        }
    }

    // Intersects two segments; returns how many points were written (0, 1 or 2 for overlapping collinear segments).
    public static int clipSegment(int[] start, int[] end, int[] otherStart, int[] otherEnd, int[] hit, int[] hitEnd) {
        // direction and otherDirection are the segment vectors, and offset runs from otherStart to
        // start. A zero cross product of the two directions means the segments are parallel.
        int[] direction = FixedMath.sub(end, start, FileLoader.pushZeroed());
        int[] otherDirection = FixedMath.sub(otherEnd, otherStart, FileLoader.pushZeroed());
        int[] offset = FixedMath.sub(start, otherStart, FileLoader.pushZeroed());
        int denominator = FixedMath.cross(direction, otherDirection);
        if (denominator == 0) {
            // When the segments are parallel and lie on the same line, the positions of start and
            // end are measured as ratios along the other segment. x is used unless the other
            // segment is vertical.
            if (FixedMath.cross(direction, offset) == 0 && FixedMath.cross(otherDirection, offset) == 0) {
                // This fourth pool slot exists only on the collinear path, which is why that path
                // pops 4 and the others pop 3.
                int[] endOffset = FixedMath.sub(end, otherStart, FileLoader.pushZeroed());
                int low;
                int high;
                if (otherDirection[0] != 0) {
                    low = FixedMath.divide(offset[0], otherDirection[0]);
                    high = FixedMath.divide(endOffset[0], otherDirection[0]);
                } else {
                    low = FixedMath.divide(offset[1], otherDirection[1]);
                    high = FixedMath.divide(endOffset[1], otherDirection[1]);
                }

                if (low > high) {
                    int swap = low;
                    low = high;
                    high = swap;
                }

                // The ratio range must meet [0, ONE], the extent of the other segment, and is
                // clamped to that span. One point results when the clamped ends coincide;
                // otherwise hit and hitEnd mark the shared stretch. hitEnd is written only when 2
                // is returned.
                if (low <= FixedMath.ONE && high >= 0) {
                    int clampedLow;
                    if (low < 0) {
                        clampedLow = 0;
                    } else {
                        clampedLow = low;
                    }

                    int clampedHigh;
                    if (high > FixedMath.ONE) {
                        clampedHigh = FixedMath.ONE;
                    } else {
                        clampedHigh = high;
                    }

                    FixedMath.scale(otherDirection, clampedLow, hit);
                    FixedMath.add(hit, otherStart, hit);
                    if (clampedLow == clampedHigh) {
                        FileLoader.popN(4);
                        return 1;
                    } else {
                        FixedMath.scale(otherDirection, clampedHigh, hitEnd);
                        FixedMath.add(otherStart, hitEnd, hitEnd);
                        FileLoader.popN(4);
                        return 2;
                    }
                } else {
                    FileLoader.popN(4);
                    return 0;
                }
            } else {
                FileLoader.popN(3);
                return 0;
            }
        } else {
            // along and otherAlong are the crossing's ratios along each segment, with ONE marking
            // the far end, and endpoints count. Example: (0,0)-(4,0) against (2,-2)-(2,2) gives
            // denominator 16 and both ratios 8/16, one half, so hit is (2,0).
            int along = FixedMath.divide(FixedMath.cross(otherDirection, offset), denominator);
            if (along >= 0 && along <= FixedMath.ONE) {
                int otherAlong = FixedMath.divide(FixedMath.cross(direction, offset), denominator);
                if (otherAlong >= 0 && otherAlong <= FixedMath.ONE) {
                    FixedMath.scale(direction, along, hit);
                    FixedMath.add(start, hit, hit);
                    FileLoader.popN(3);
                    return 1;
                } else {
                    FileLoader.popN(3);
                    return 0;
                }
            } else {
                FileLoader.popN(3);
                return 0;
            }
        }
    }
}
