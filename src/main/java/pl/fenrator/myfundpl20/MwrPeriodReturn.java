/*
 * Computes a percent return over a date range from a series of values and dated cash flows, both
 * keyed by "yyyy-MM-dd" strings so that the sorted maps order them by date. rate() takes the last
 * value before the range as the starting amount and the last value on or before its end as the
 * final amount. It then finds the single continuous growth rate at which the start amount, plus
 * each flow compounded for the share of the period left after it, adds up to the final amount. It
 * returns NaN where no unique answer exists.
 */
package pl.fenrator.myfundpl20;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class MwrPeriodReturn {
    private final TreeMap<String, Double> values;
    private final TreeMap<String, Double> flows;

    public MwrPeriodReturn(Map<String, Double> values, Map<String, Double> flows) {
        this.values = new TreeMap<>(values);
        this.flows = new TreeMap<>(flows);
    }

    public float rate(Date start, Date end) {
        // Formats in the default time zone; day() reads the strings back as UTC days.
        SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return rate(FORMAT.format(start), FORMAT.format(end));
    }

    private static long day(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // UTC has no daylight saving, so dividing millis by a day's length gives whole day
            // numbers.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(date);
            return d.getTime() / (24 * 3600 * 1000);
        } catch (Exception e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    public float rate(String start, String end) {
        if (start.compareTo(end) > 0) {
            return Float.NaN;
        }
        Map.Entry<String, Double> before = values.lowerEntry(start);
        Map.Entry<String, Double> last = values.floorEntry(end);
        if (last == null || last.getValue() < 0) {
            return Float.NaN;
        }
        double initial = before == null ? 0 : before.getValue();
        // With no earlier value, the period starts at the first positive flow instead, so days
        // before any money came in don't dilute the rate.
        if (Math.abs(initial) < 1.0E-10) { // no starting value: begin at the first inflow
            for (Map.Entry<String, Double> flow : flows.subMap(start, true, end, true).entrySet()) {
                if (flow.getValue() > 0) {
                    start = flow.getKey();
                    break;
                }
            }
        }
        // Inclusive day count. A flow k days after start gets time 1 - k/days, so over 10 days a
        // flow on the start day compounds for the full period (1.0) and one on the end day for
        // 0.1.
        long days = day(end) - day(start) + 1;
        int numFlows = flows.subMap(start, true, end, true).size();

        double[] cashFlows = new double[numFlows + 1];
        double[] times = new double[numFlows + 1];
        cashFlows[0] = initial;
        times[0] = 1.0;
        boolean hasPositiveSource = initial > 0;
        double absoluteCashFlowSum = Math.abs(last.getValue()) + 1 + Math.abs(initial);
        int index = 1;
        for (Map.Entry<String, Double> flow : flows.subMap(start, true, end, true).entrySet()) {
            cashFlows[index] = flow.getValue();
            times[index] = 1.0 - (day(flow.getKey()) - day(start)) / (double) days;
            hasPositiveSource |= cashFlows[index] > 0.0 && times[index] > 0.0;
            absoluteCashFlowSum += Math.abs(cashFlows[index]);
            index++;
        }
        // With neither money at the start nor a positive flow, there is no growth to measure.
        if (!hasPositiveSource) {
            return Float.NaN;
        }
        final double endValue = last.getValue();

        if (endValue == 0) {
            boolean nonNegativeOnly = true;
            for (int i = 0; i < cashFlows.length; i++) {
                nonNegativeOnly &= cashFlows[i] >= 0.0;
            }
            if (nonNegativeOnly) {
                return -100;
            }
        }

        double growthRate = 0.0;
        if (Math.abs(wealth(cashFlows, times, 0.0) - endValue) > absoluteCashFlowSum * 1.0E-12) {
            double root = 0.0;
            // Example: start 100, no flows, 110 at the end. The error is -10 at 0 and about +55 at
            // 0.5, the only sign change. Bisection narrows that bracket to ln 1.1 ≈ 0.0953, and
            // the method returns 10.
            final double[] probes = {-32.0, -16.0, -8.0, -4.0, -2.0, -1.0, -0.5, 0.0, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0};
            double lo = 0.0;
            double hi = 0.0;
            double beta = 0.0;
            int brackets = 0;
            double previousError = wealth(cashFlows, times, probes[0]) - endValue;
            for (int i = 1; i < probes.length; i++) {
                double error = wealth(cashFlows, times, probes[i]) - endValue;
                if (previousError * error < 0.0 || error == 0.0) {
                    brackets++;
                    lo = error == 0.0 ? probes[i] : probes[i - 1];
                    hi = probes[i];
                    beta = previousError;
                }
                previousError = error;
            }
            // Zero sign changes mean no root in the probed range; several mean the answer is
            // ambiguous.
            if (brackets != 1) {
                return Float.NaN;
            }
            for (int i = 0; i < 100; i++) { // bisection within the single bracket
                root = (lo + hi) / 2.0;
                double error = wealth(cashFlows, times, root) - endValue;
                if (Math.abs(error) < absoluteCashFlowSum * 1.0E-12) {
                    break;
                }
                // beta keeps the sign of the error at lo, so a midpoint with the same sign
                // replaces lo and any other replaces hi.
                if ((error > 0.0) == (beta > 0.0)) {
                    lo = root;
                    beta = error;
                } else {
                    hi = root;
                }
            }
            growthRate = root;
        }
        double baseRatio = Math.expm1(growthRate);
        double discountFactorSum = 0.0;
        for (int i = 0; i < cashFlows.length; i++) {
            discountFactorSum += cashFlows[i] * (Math.abs(baseRatio) < 1.0E-9
                    ? times[i] // linear limit for a near-zero rate
                    : Math.expm1(times[i] * growthRate) / baseRatio);
        }
        // Rejects results where the flow-weighted compounding factors sum to zero or less.
        if (Double.isInfinite(discountFactorSum) || Double.isNaN(discountFactorSum) || discountFactorSum <= 1.0E-10) {
            return Float.NaN;
        }
        return (float) (baseRatio * 100.0);
    }

    private static double wealth(double[] cashFlows, double[] times, double logGrowth) {
        double total = 0.0;
        for (int i = 0; i < cashFlows.length; i++) {
            total += cashFlows[i] * Math.exp(times[i] * logGrowth);
        }
        return total;
    }
}
