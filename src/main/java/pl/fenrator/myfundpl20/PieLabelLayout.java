/*
 * Places rectangular labels inside a circle of the given radius centred on the origin, keeping at
 * least gap between them. layout first places each box greedily in input order: a box stays at its
 * requested centre if it fits the circle and clears those already placed, otherwise place scans a
 * step-sized grid for the spot with least overlap, then least distance from the request. If any
 * pair still ends up closer than gap, layout tries centred grids of uniform slots sized to the
 * largest box and keeps the one with the smallest total squared displacement. The placed list is
 * shared state that layout clears and that place, remember and overlap read and extend during one
 * call.
 */
package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.List;

final class PieLabelLayout {
    private final List<Box> placed = new ArrayList<>();
    private final float radius;
    private final float gap;
    private final float step;

    PieLabelLayout(float radius, float gap, float step) {
        // Radius is clamped to zero or more, and step to at least 1 so the scan loops in place
        // always advance.
        this.radius = Math.max(0f, radius);
        this.gap = gap;
        this.step = Math.max(1f, step);
    }

    List<Box> layout(List<Box> boxes) {
        // Boxes are placed in input order, so each one only avoids those before it, and the
        // returned list keeps that order.
        placed.clear();
        for (Box box : boxes) {
            place(box.x, box.y, box.halfWidth, box.halfHeight);
        }
        boolean overlaps = false;
        for (int i = 0; i < placed.size(); i++) {
            for (int j = 0; j < i; j++) {
                Box a = placed.get(i);
                Box b = placed.get(j);
                // Same spacing test as overlap: two boxes clash when their centres are closer than
                // the summed half-sizes plus gap on both axes.
                if (Math.abs(a.x - b.x) < a.halfWidth + b.halfWidth + gap
                        && Math.abs(a.y - b.y) < a.halfHeight + b.halfHeight + gap) {
                    overlaps = true;
                }
            }
        }
        if (!overlaps) {
            return new ArrayList<>(placed);
        }
        // Fall back to a centred grid of uniform slots, choosing the grid with the smallest total displacement
        float halfWidth = 0f;
        float halfHeight = 0f;
        for (Box box : boxes) {
            halfWidth = Math.max(halfWidth, box.halfWidth);
            halfHeight = Math.max(halfHeight, box.halfHeight);
        }
        float horizontal = halfWidth * 2f + gap;
        float vertical = halfHeight * 2f + gap;
        List<Box> best = new ArrayList<>(placed);
        double bestCost = Double.MAX_VALUE;
        // Upper bound on grid size from the circle's diameter, e.g. radius 10, halfWidth 4, gap 2
        // gives horizontal 10 and 20 / 10 + 1 = 3 columns.
        int maxColumns = Math.max(1, (int) (radius * 2f / horizontal) + 1);
        int maxRows = Math.max(1, (int) (radius * 2f / vertical) + 1);
        for (int columns = 1; columns <= maxColumns; columns++) {
            for (int rows = 1; rows <= maxRows; rows++) {
                List<Box> slots = new ArrayList<>();
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        // Slots are centred on the origin: with 3 columns the offsets are -1, 0
                        // and 1 times the spacing.
                        Box slot = new Box(
                                (column - (columns - 1) / 2f) * horizontal,
                                (row - (rows - 1) / 2f) * vertical, halfWidth, halfHeight);
                        if (fits(slot)) slots.add(slot);
                    }
                }
                // Grids with fewer in-circle slots than boxes are skipped; if every grid is
                // skipped, the greedy result is returned.
                if (slots.size() < boxes.size()) continue;
                List<Box> candidate = new ArrayList<>();
                double cost = 0d;
                // Each box, in input order, takes the nearest still-free slot to its originally
                // requested centre, so earlier boxes get first choice.
                for (Box box : boxes) {
                    int index = 0;
                    double bestDistance = Double.MAX_VALUE;
                    for (int slot = 0; slot < slots.size(); slot++) {
                        Box current = slots.get(slot);
                        double distance = (current.x - box.x) * (current.x - box.x)
                                + (current.y - box.y) * (current.y - box.y);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            index = slot;
                        }
                    }
                    Box chosen = slots.remove(index);
                    candidate.add(new Box(chosen.x, chosen.y, box.halfWidth, box.halfHeight));
                    cost += bestDistance;
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private Box place(float preferredX, float preferredY, float halfWidth, float halfHeight) {
        Box preferred = new Box(preferredX, preferredY, halfWidth, halfHeight);
        if (fits(preferred) && overlap(preferred) == 0f) {
            return remember(preferred);
        }
        // Fallback when no scanned position fits the circle, for example a box larger than it.
        Box best = new Box(0f, 0f, halfWidth, halfHeight);
        double bestCost = Double.MAX_VALUE;
        float maxX = Math.max(0f, radius - halfWidth);
        float maxY = Math.max(0f, radius - halfHeight);
        for (float y = -maxY; y <= maxY; y += step) {
            for (float x = -maxX; x <= maxX; x += step) {
                if (!fits(x, y, halfWidth, halfHeight)) continue;
                float area = overlap(x, y, halfWidth, halfHeight);
                // Overlap is weighted heavily so any overlap-free spot beats distance from the preferred point
                double cost = area * (radius * radius * 8f + 1f)
                        + (x - preferredX) * (x - preferredX)
                        + (y - preferredY) * (y - preferredY);
                if (cost < bestCost) {
                    bestCost = cost;
                    best = new Box(x, y, halfWidth, halfHeight);
                }
            }
        }
        return remember(best);
    }

    private Box remember(Box box) {
        placed.add(box);
        return box;
    }

    private boolean fits(Box box) {
        return fits(box.x, box.y, box.halfWidth, box.halfHeight);
    }

    /**
     * Tests the corner farthest from the centre, so the whole rectangle lies in the circle: radius
     * 10, centre (3, 4), half-sizes 3 and 4 give corner (6, 8) and 36 + 64 = 100, which just fits.
     */
    private boolean fits(float x, float y, float halfWidth, float halfHeight) {
        float width = Math.abs(x) + halfWidth;
        float height = Math.abs(y) + halfHeight;
        return width * width + height * height <= radius * radius;
    }

    private float overlap(Box box) {
        return overlap(box.x, box.y, box.halfWidth, box.halfHeight);
    }

    /**
     * Sums intersection areas with every placed box, each enlarged by gap: half-sizes 2 and 1, gap
     * 1, centres 4 apart on x only give width 2 + 2 + 1 - 4 = 1 and height 1 + 1 + 1 = 3, so area
     * 3.
     */
    private float overlap(float x, float y, float halfWidth, float halfHeight) {
        float area = 0f;
        for (Box other : placed) {
            float width = halfWidth + other.halfWidth + gap - Math.abs(x - other.x);
            float height = halfHeight + other.halfHeight + gap - Math.abs(y - other.y);
            if (width > 0f && height > 0f) {
                area += width * height;
            }
        }
        return area;
    }

    /**
     * Immutable centre point and half extents; the grid fallback builds new boxes rather than
     * changing existing ones.
     */
    static final class Box {
        final float x;
        final float y;
        final float halfWidth;
        final float halfHeight;

        Box(float x, float y, float halfWidth, float halfHeight) {
            this.x = x;
            this.y = y;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
        }
    }
}
