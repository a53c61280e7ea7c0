/*
 * Turns buy, sell and dividend operations into chart markers placed on a sampled subset of point
 * dates. The sampled positions are the first date index, the last date index and every
 * minuteInterval-th index. Each date then takes any not-yet-used operations from the same day, and
 * when restrictToNewPoint is set, only those timed between the previous point and this one. A
 * marker's x is its position in the sampled list, not the date index, so x stays within that
 * shorter axis.
 */
package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.List;

final class WalorOperationMarkers {
    private WalorOperationMarkers() {}

    static List<Marker> collect(List<Operacja> operations, List<String> dates,
                                boolean restrictToNewPoint, int minuteInterval) {
        List<Marker> result = new ArrayList<>();
        List<Integer> sampledPoints = new ArrayList<>();
        for (int index = 0; index < dates.size(); index++) {
            if (index == 0 || index == dates.size() - 1 || index % minuteInterval == 0) {
                sampledPoints.add(index);
            }
        }
        boolean[] used = new boolean[operations.size()];
        int sampledCursor = 0;
        for (int index = 0; index < dates.size(); index++) {
            // Advance to the first sampled point at or after the current index.
            while (sampledCursor + 1 < sampledPoints.size() && sampledPoints.get(sampledCursor) < index) {
                sampledCursor++;
            }
            String pointDate = dates.get(index);
            if (pointDate.length() < 10) continue;
            String day = pointDate.substring(0, 10);
            // The first point's window starts at midnight of its day, and later windows start at
            // the previous point's minute; the times are compared as text, which only orders
            // correctly when all dates share one layout.
            String previousPointDate = index == 0 ? day + " 00:00" : dateTime(dates.get(index - 1));
            for (int operationIndex = 0; operationIndex < operations.size(); operationIndex++) {
                // These flags stop an operation from producing a second marker at a later point.
                if (used[operationIndex]) continue;
                Operacja operation = operations.get(operationIndex);
                String operationDate = operation.getData();
                if (operationDate.length() < 10 || !operationDate.substring(0, 10).equals(day)) continue;
                String type = operation.getMarkerType();
                if (!"buy".equals(type) && !"sell".equals(type) && !"dividend".equals(type)) continue;
                String opDateTime = dateTime(operationDate);
                if (restrictToNewPoint && (opDateTime.compareTo(previousPointDate) < 0
                        || opDateTime.compareTo(dateTime(pointDate)) > 0)) continue;
                // Prices that are unparsable, NaN or infinite produce no marker.
                try {
                    float price = Float.parseFloat(operation.getCena());
                    if (!Float.isNaN(price) && !Float.isInfinite(price)) {
                        result.add(new Marker(sampledCursor, price, type, operation));
                        used[operationIndex] = true;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    private static String dateTime(String value) {
        if (value.length() == 10) return value + " 00:00";
        return value.substring(0, Math.min(16, value.length()));
    }

    static final class Marker {
        final int x;
        final float price;
        final String type;
        final Operacja operation;

        Marker(int x, float price, String type, Operacja operation) {
            this.x = x;
            this.price = price;
            this.type = type;
            this.operation = operation;
        }
    }
}
