/*
 * Draws the pie's value labels as rounded badges that do not overlap, in place of the chart's
 * default value drawing. drawValues finds each slice's mid-angle, builds one LabelPosition for
 * every positive entry of each data set that draws values, and sorts the labels by the side of the
 * pie they face. In inside mode the labels go to PieLabelLayout and are drawn over the ring with
 * short connectors. Otherwise each label gets an ideal height beside the pie, each side is cut to
 * the rows that fit, and each half is stacked outward from the center line. drawLabels then draws
 * a two-segment connector and the badge. The LabelPosition objects carry state between these
 * steps, so the order prepare, trim, arrange, draw must be kept.
 */
package pl.fenrator.myfundpl20;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollisionFreePieChartRenderer extends PieChartRenderer {

    /**
     * Fill colour for every badge, set from the constructor's backgroundColor. Badge text is drawn
     * instead with the shared mValuePaint, recoloured to labelTextColor for each badge.
     */
    private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int labelTextColor;
    /**
     * Chooses between badges placed over the ring (true) and badges outside the pie with elbow
     * connectors (false). It is fixed for the renderer's lifetime.
     */
    private final boolean labelsInside;

    /**
     * Uses outside labels by default.
     */
    public CollisionFreePieChartRenderer(PieChart chart,
                                  ChartAnimator animator,
                                  ViewPortHandler viewPortHandler,
                                  int backgroundColor,
                                  int textColor,
                                  int lineColor) {
        this(chart, animator, viewPortHandler, backgroundColor, textColor, lineColor, false);
    }

    public CollisionFreePieChartRenderer(PieChart chart,
                                  ChartAnimator animator,
                                  ViewPortHandler viewPortHandler,
                                  int backgroundColor,
                                  int textColor,
                                  int lineColor,
                                  boolean labelsInside) {
        super(chart, animator, viewPortHandler);
        this.labelsInside = labelsInside;
        labelBackgroundPaint.setColor(backgroundColor);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelLinePaint.setColor(lineColor);
        labelLinePaint.setStyle(Paint.Style.STROKE);
        // A 1dp stroke converted to pixels, so connector lines look the same across screen
        // densities.
        labelLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        labelTextColor = textColor;
    }

    @Override
    public void drawValues(Canvas canvas) {
        PieData data = mChart.getData();
        // Returns before getCenterCircleBox is called, because that point is recycled on every
        // later exit.
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }

        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        // Per-slice sweep and running end angle in degrees, indexed by the slice count across all
        // data sets. This is why sliceIndex is kept separate from entryIndex.
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float rotationAngle = mChart.getRotationAngle();
        float yValueSum = data.getYValueSum();

        List<LabelPosition> rightLabels = new ArrayList<>();
        List<LabelPosition> leftLabels = new ArrayList<>();
        int sliceIndex = 0;
        for (IPieDataSet dataSet : data.getDataSets()) {
            if (!dataSet.isDrawValuesEnabled()) {
                // Data sets that are skipped still advance sliceIndex, so later slices keep
                // matching their angles.
                sliceIndex += dataSet.getEntryCount();
                continue;
            }

            applyValueTextStyle(dataSet);
            ValueFormatter formatter = dataSet.getValueFormatter();
            for (int entryIndex = 0; entryIndex < dataSet.getEntryCount(); entryIndex++, sliceIndex++) {
                PieEntry entry = dataSet.getEntryForIndex(entryIndex);
                float value = entry.getY();
                // Zero or negative entries get no label. The loop header still increments
                // sliceIndex on continue, so the angles stay aligned.
                if (value <= 0f) {
                    continue;
                }

                // Mid-angle of the slice, scaled by both animation phases so labels follow the
                // opening animation. With drawAngles {90, 270}, absoluteAngles {90, 360} and both
                // phases at 1, slice 1 starts at 90 and its middle is 90 + 135 = 225 degrees
                // before rotation.
                float startAngle = sliceIndex == 0 ? 0f : absoluteAngles[sliceIndex - 1] * phaseX;
                float angle = (startAngle + drawAngles[sliceIndex] * phaseX / 2f) * phaseY;
                // Adds the chart rotation to get the on-screen angle. Canvas y grows downward, so
                // a negative sine means the slice lies above the center.
                double radians = (rotationAngle + angle) * Utils.FDEG2RAD;
                float cos = (float) Math.cos(radians);
                float sin = (float) Math.sin(radians);
                // In percent mode the formatter gets the share of the total: an entry of 25 in a
                // sum of 200 becomes 12.5. label.value below keeps the raw value, which is used
                // for ranking.
                float displayValue = mChart.isUsePercentValuesEnabled()
                        ? value / yValueSum * 100f
                        : value;

                LabelPosition label = new LabelPosition();
                label.text = formatter.getPieLabel(displayValue, entry);
                label.value = value;
                // A slice pointing straight up or down (cos 0) counts as right side.
                label.rightSide = cos >= 0f;
                label.cos = cos;
                label.sin = sin;
                // The connector starts just inside the slice edge at 92% of the radius and bends
                // at 103%, slightly outside the pie.
                label.anchorX = center.x + cos * radius * 0.92f;
                label.anchorY = center.y + sin * radius * 0.92f;
                label.elbowX = center.x + cos * radius * 1.03f;
                label.elbowY = center.y + sin * radius * 1.03f;
                // The width is measured with mValuePaint right after this data set's text style
                // was applied to it.
                label.textWidth = mValuePaint.measureText(label.text);
                if (label.rightSide) {
                    rightLabels.add(label);
                } else {
                    leftLabels.add(label);
                }
            }
        }

        float horizontalPadding = Utils.convertDpToPixel(3f);
        float verticalPadding = Utils.convertDpToPixel(2f);
        // Font metrics come from mValuePaint as last styled in the loop above, so every badge
        // shares one height.
        Paint.FontMetrics metrics = mValuePaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float badgeHeight = textHeight + verticalPadding * 2f;
        // Minimum center-to-center distance between stacked badges: one badge height plus 3dp.
        float verticalSpacing = badgeHeight + Utils.convertDpToPixel(3f);
        float labelLineGap = Utils.convertDpToPixel(4f);
        // Badges may extend up to 42dp above or below the chart's content box, but the limits
        // below also keep them inside the view itself.
        float overflowLimit = Utils.convertDpToPixel(42f);
        float horizontalMargin = Utils.convertDpToPixel(4f);

        // Inside mode skips the side-based layout entirely, and center must be recycled on this
        // return path as well.
        if (labelsInside) {
            List<LabelPosition> insideLabels = new ArrayList<>();
            insideLabels.addAll(leftLabels);
            insideLabels.addAll(rightLabels);
            drawInsideLabels(canvas, insideLabels, center.x, center.y, radius,
                    horizontalPadding, badgeHeight, metrics);
            MPPointF.recycleInstance(center);
            return;
        }

        // Room for the legend is reserved at the bottom only when the legend is shown, so badges
        // do not cover it.
        float legendHeight = mChart.getLegend().isEnabled() ? mChart.getLegend().mNeededHeight : 0f;
        for (LabelPosition label : leftLabels) {
            prepareRadialPosition(label, center.x, center.y, radius, badgeHeight,
                    horizontalPadding, labelLineGap, horizontalMargin);
        }
        for (LabelPosition label : rightLabels) {
            prepareRadialPosition(label, center.x, center.y, radius, badgeHeight,
                    horizontalPadding, labelLineGap, horizontalMargin);
        }

        // Limits apply to badge centers: half a badge plus the margin from the view edge, and no
        // more than overflowLimit past the content box.
        float topLimit = Math.max(horizontalMargin + badgeHeight / 2f,
                mViewPortHandler.contentTop() - overflowLimit);
        float bottomLimit = Math.min(mChart.getHeight() - legendHeight - horizontalMargin - badgeHeight / 2f,
                mViewPortHandler.contentBottom() + overflowLimit);
        // When the space collapses, both limits meet and leave room for a single row.
        if (bottomLimit < topLimit) {
            bottomLimit = topLimit;
        }

        // Counts the badge centers that fit at verticalSpacing, both ends included. Limits 20 and
        // 320 with spacing 25 give floor(300 / 25) + 1 = 13, and each side is cut to that count
        // before arranging.
        int availableRows = Math.max(1, (int) Math.floor((bottomLimit - topLimit) / verticalSpacing) + 1);
        keepLargestLabels(leftLabels, availableRows);
        keepLargestLabels(rightLabels, availableRows);

        // Arranging may drop more labels from each list, and only the labels that survive are
        // drawn.
        arrangeRadialLabels(leftLabels, topLimit, bottomLimit, center.y, verticalSpacing);
        arrangeRadialLabels(rightLabels, topLimit, bottomLimit, center.y, verticalSpacing);

        drawLabels(canvas, leftLabels, horizontalPadding, verticalPadding, textHeight,
                metrics, center.x, center.y, radius);
        drawLabels(canvas, rightLabels, horizontalPadding, verticalPadding, textHeight,
                metrics, center.x, center.y, radius);
        // Returns the pooled point once nothing reads it any more.
        MPPointF.recycleInstance(center);
    }

    /**
     * Places badges inside the pie. Labels are sorted largest value first. Each candidate box is
     * centered, relative to the pie center, at 65% of the hole radius along the slice's mid-angle.
     * PieLabelLayout returns the boxes that are drawn. They are read back by index, so they must
     * come back in candidate order. Each badge gets a line from its center to a point a quarter of
     * the way across the ring. For example, radius 100 with a 50% hole puts candidates at 32.5 and
     * line ends at 62.5.
     */
    private void drawInsideLabels(Canvas canvas,
                                  List<LabelPosition> labels,
                                  float centerX,
                                  float centerY,
                                  float radius,
                                  float horizontalPadding,
                                  float badgeHeight,
                                  Paint.FontMetrics metrics) {
        // Sorts the list in place, largest value first, and this is the order in which candidates
        // reach the layout.
        Collections.sort(labels, (first, second) -> Float.compare(second.value, first.value));
        List<RectF> boxes = new ArrayList<>();
        // getHoleRadius is a percentage of the radius, so this converts it to pixels.
        float innerRadius = mChart.getHoleRadius() * radius / 100f;
        float labelDistance = innerRadius * 0.65f;
        PieLabelLayout layout = new PieLabelLayout(
                radius - Utils.convertDpToPixel(2f),
                Utils.convertDpToPixel(2f),
                Utils.convertDpToPixel(2f)
        );
        List<PieLabelLayout.Box> candidates = new ArrayList<>();
        for (LabelPosition label : labels) {
            float localX = label.cos * labelDistance;
            float localY = label.sin * labelDistance;
            candidates.add(new PieLabelLayout.Box(
                    localX,
                    localY,
                    label.textWidth / 2f + horizontalPadding,
                    badgeHeight / 2f
            ));
        }
        List<PieLabelLayout.Box> placedBoxes = layout.layout(candidates);
        // Connector lines first, so every badge is drawn on top of them
        for (int index = 0; index < labels.size(); index++) {
            LabelPosition label = labels.get(index);
            PieLabelLayout.Box placed = placedBoxes.get(index);
            // Placed boxes are relative to the pie center, so they are shifted into canvas
            // coordinates here.
            float labelX = centerX + placed.x;
            float labelY = centerY + placed.y;
            boxes.add(new RectF(labelX - placed.halfWidth, labelY - placed.halfHeight,
                    labelX + placed.halfWidth, labelY + placed.halfHeight));
            float connectorDistance = innerRadius + (radius - innerRadius) * 0.25f;
            canvas.drawLine(labelX, labelY,
                    centerX + label.cos * connectorDistance,
                    centerY + label.sin * connectorDistance,
                    labelLinePaint);
        }
        for (int index = 0; index < labels.size(); index++) {
            drawLabelBadge(canvas, labels.get(index).text, boxes.get(index), metrics);
        }
    }

    /**
     * Draws one badge with 6dp rounded corners and centers the text in it. It sets mValuePaint's
     * colour and center alignment on every call, and those settings stay on the shared paint
     * afterward.
     */
    private void drawLabelBadge(Canvas canvas,
                                String text,
                                RectF box,
                                Paint.FontMetrics metrics) {
        float radius = Utils.convertDpToPixel(6f);
        canvas.drawRoundRect(box, radius, radius, labelBackgroundPaint);

        mValuePaint.setColor(labelTextColor);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this puts the middle of the glyph box on the badge center. With
        // ascent -30 and descent 8, the baseline sits 11 px below the center.
        float baseline = box.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, box.centerX(), baseline, mValuePaint);
    }

    /**
     * Sets desiredY and requiredVerticalDistance for an outside label. The ideal height carries
     * the slice's direction past the elbow by half a badge plus the gap. Because the badge sits
     * beside the pie, a label near the center row would have to cross it. requiredVerticalDistance
     * is therefore the distance from the center line at which a circle of radius elbowDistance is
     * no wider than the room left before the planned badge position.
     */
    private void prepareRadialPosition(LabelPosition label,
                                       float centerX,
                                       float centerY,
                                       float radius,
                                       float badgeHeight,
                                       float horizontalPadding,
                                       float labelLineGap,
                                       float horizontalMargin) {
        float elbowDistance = radius * 1.03f;
        label.desiredY = centerY + label.sin * (elbowDistance + badgeHeight / 2f + labelLineGap);

        float badgeWidth = label.textWidth + horizontalPadding * 2f;
        float plannedBadgeCenter;
        if (label.rightSide) {
            // Planned position is one badge width plus the margin in from the view edge. It is
            // used only to bound how far the pie may reach toward the badge.
            plannedBadgeCenter = mChart.getWidth() - horizontalMargin - badgeWidth;
        } else {
            plannedBadgeCenter = horizontalMargin + badgeWidth;
        }

        // Minimum vertical offset from the center at which the badge still clears the pie
        float maxHorizontalReach = Math.max(0f, Math.min(elbowDistance, label.rightSide
                ? plannedBadgeCenter - centerX - labelLineGap
                : centerX - plannedBadgeCenter - labelLineGap));
        // Height at which the circle is exactly maxHorizontalReach wide: elbowDistance 103 and
        // reach 60 give sqrt(10609 - 3600) ≈ 83.7. A reach of zero gives the full elbowDistance,
        // and a reach equal to it gives zero.
        label.requiredVerticalDistance = (float) Math.sqrt(
                elbowDistance * elbowDistance - maxHorizontalReach * maxHorizontalReach);

        // Pushes the ideal height away from the center line, upward for upper slices and downward
        // otherwise, and never pulls it toward the center.
        if (label.sin < 0f) {
            label.desiredY = Math.min(label.desiredY, centerY - label.requiredVerticalDistance);
        } else {
            label.desiredY = Math.max(label.desiredY, centerY + label.requiredVerticalDistance);
        }
    }

    /**
     * Cuts the list in place to the `maximum` labels with the largest values. It also reorders the
     * list by value, which does no harm because arranging sorts by height again. Collections.sort
     * is stable, so equal values keep their relative order.
     */
    private void keepLargestLabels(List<LabelPosition> labels, int maximum) {
        if (labels.size() <= maximum) {
            return;
        }
        Collections.sort(labels, new Comparator<LabelPosition>() {
            @Override
            public int compare(LabelPosition first, LabelPosition second) {
                return Float.compare(second.value, first.value);
            }
        });
        // Clearing the subList view removes those elements from the list itself.
        labels.subList(maximum, labels.size()).clear();
    }

    private void arrangeLabels(List<LabelPosition> labels, float top, float bottom, float spacing) {
        if (labels.isEmpty()) {
            return;
        }
        Collections.sort(labels, new Comparator<LabelPosition>() {
            @Override
            public int compare(LabelPosition first, LabelPosition second) {
                return Float.compare(first.desiredY, second.desiredY);
            }
        });

        float effectiveSpacing = labels.size() > 1
                ? Math.min(spacing, (bottom - top) / (labels.size() - 1))
                : spacing;
        float previous = top - effectiveSpacing;
        for (LabelPosition label : labels) {
            label.y = Math.max(label.desiredY, previous + effectiveSpacing);
            previous = label.y;
        }
        float overflow = labels.get(labels.size() - 1).y - bottom;
        if (overflow > 0f) {
            for (LabelPosition label : labels) {
                label.y -= overflow;
            }
        }
        for (int index = labels.size() - 2; index >= 0; index--) {
            LabelPosition label = labels.get(index);
            label.y = Math.min(label.y, labels.get(index + 1).y - effectiveSpacing);
        }
        overflow = top - labels.get(0).y;
        if (overflow > 0f) {
            for (LabelPosition label : labels) {
                label.y += overflow;
            }
        }
    }

    /**
     * Splits one side into labels above and below the center by sine, and lays out each half
     * outward from the center line. The given list is then refilled with the survivors, upper half
     * first. Both halves get the same limits, but each checks only the limit on its own side.
     */
    private void arrangeRadialLabels(List<LabelPosition> labels,
                                     float top,
                                     float bottom,
                                     float centerY,
                                     float spacing) {
        List<LabelPosition> upperLabels = new ArrayList<>();
        List<LabelPosition> lowerLabels = new ArrayList<>();
        for (LabelPosition label : labels) {
            if (label.sin < 0f) {
                upperLabels.add(label);
            } else {
                lowerLabels.add(label);
            }
        }

        arrangeRadialHalf(upperLabels, top, bottom, centerY, spacing, true);
        arrangeRadialHalf(lowerLabels, top, bottom, centerY, spacing, false);

        labels.clear();
        labels.addAll(upperLabels);
        labels.addAll(lowerLabels);
    }

    /**
     * After sorting top to bottom, the upper half is walked from the label nearest the center
     * outward. Each y is the lowest of its ideal height, its clearance limit, and one spacing
     * above the previous label, so the first label sits at least one spacing above the center.
     * With centerY 300, spacing 30, ideal heights 250 and 260, and clearance ignored, the lower
     * label lands at 260 and the upper at min(250, 230) = 230. The lower half mirrors this with
     * max. The recursion ends because each retry removes a label, and an empty list returns at
     * once.
     */
    private void arrangeRadialHalf(List<LabelPosition> labels,
                                   float top,
                                   float bottom,
                                   float centerY,
                                   float spacing,
                                   boolean upperHalf) {
        if (labels.isEmpty()) {
            return;
        }
        Collections.sort(labels, new Comparator<LabelPosition>() {
            @Override
            public int compare(LabelPosition first, LabelPosition second) {
                return Float.compare(first.desiredY, second.desiredY);
            }
        });

        // Labels are stacked outwards from the center; if they overflow, the smallest one is dropped and the half is laid out again
        if (upperHalf) {
            float next = centerY;
            for (int index = labels.size() - 1; index >= 0; index--) {
                LabelPosition label = labels.get(index);
                float centerLimit = centerY - label.requiredVerticalDistance;
                label.y = Math.min(label.desiredY, Math.min(centerLimit, next - spacing));
                next = label.y;
            }
            if (!labels.isEmpty() && labels.get(0).y < top) {
                removeSmallestLabel(labels);
                arrangeRadialHalf(labels, top, bottom, centerY, spacing, true);
            }
        } else {
            float previous = centerY;
            for (LabelPosition label : labels) {
                float centerLimit = centerY + label.requiredVerticalDistance;
                label.y = Math.max(label.desiredY, Math.max(centerLimit, previous + spacing));
                previous = label.y;
            }
            if (!labels.isEmpty() && labels.get(labels.size() - 1).y > bottom) {
                removeSmallestLabel(labels);
                arrangeRadialHalf(labels, top, bottom, centerY, spacing, false);
            }
        }
    }

    /**
     * Drops one label with the smallest value. LabelPosition keeps Object's equals, so remove
     * takes out exactly that instance.
     */
    private void removeSmallestLabel(List<LabelPosition> labels) {
        labels.remove(Collections.min(labels, new Comparator<LabelPosition>() {
            @Override
            public int compare(LabelPosition first, LabelPosition second) {
                return Float.compare(first.value, second.value);
            }
        }));
    }

    /**
     * Puts each badge beside the circle of 1.03 times the radius at its arranged height. The
     * circle's half-width at the label's vertical offset, plus 4dp, gives the badge's inner edge,
     * and the center is then clamped into the view. A radialRadius of 100 and an offset of 60 give
     * a half-width of 80. Offsets at or beyond radialRadius give zero, so the badge sits next to
     * the center line.
     */
    private void drawLabels(Canvas canvas,
                            List<LabelPosition> labels,
                            float horizontalPadding,
                            float verticalPadding,
                            float textHeight,
                            Paint.FontMetrics metrics,
                            float centerX,
                            float centerY,
                            float radius) {
        float horizontalSpacing = Utils.convertDpToPixel(4f);
        float horizontalMargin = Utils.convertDpToPixel(4f);
        float radialRadius = radius * 1.03f;

        for (LabelPosition label : labels) {
            float badgeWidth = label.textWidth + horizontalPadding * 2f;
            float badgeHeight = textHeight + verticalPadding * 2f;
            float verticalOffset = label.y - centerY;
            float horizontalOffset = (float) Math.sqrt(Math.max(
                    0f, radialRadius * radialRadius - verticalOffset * verticalOffset));
            float badgeCenterX = label.rightSide
                    ? centerX + horizontalOffset + horizontalSpacing + badgeWidth / 2f
                    : centerX - horizontalOffset - horizontalSpacing - badgeWidth / 2f;
            // Clamping can pull a wide badge back over the pie. The connector still ends at the
            // badge edge that faces the pie.
            badgeCenterX = Math.max(horizontalMargin + badgeWidth / 2f,
                    Math.min(mChart.getWidth() - horizontalMargin - badgeWidth / 2f, badgeCenterX));

            float left = badgeCenterX - badgeWidth / 2f;
            float right = badgeCenterX + badgeWidth / 2f;
            // Inner edge of the badge: its left side on the right half of the pie, its right side
            // on the left half.
            float elbowX = label.rightSide ? left : right;
            // The first segment runs radially from inside the slice to the elbow. The second runs
            // from the elbow to the badge edge at the arranged height.
            canvas.drawLine(label.anchorX, label.anchorY, label.elbowX, label.elbowY, labelLinePaint);
            canvas.drawLine(label.elbowX, label.elbowY, elbowX, label.y, labelLinePaint);
            RectF box = new RectF(left, label.y - badgeHeight / 2f,
                    right, label.y + badgeHeight / 2f);

            drawLabelBadge(canvas, label.text, box, metrics);
        }
    }

    /**
     * Per-label state passed from drawValues through the layout steps, with positions in canvas
     * pixels. cos and sin describe the slice's mid-angle, and value is the raw entry value used
     * for ranking. desiredY is the ideal height, y is the arranged height, and rightSide picks the
     * side of the pie.
     */
    private static class LabelPosition {
        String text;
        float value;
        float textWidth;
        float cos;
        float sin;
        float anchorX;
        float anchorY;
        float elbowX;
        float elbowY;
        float desiredY;
        float requiredVerticalDistance;
        float y;
        boolean rightSide;
    }
}
