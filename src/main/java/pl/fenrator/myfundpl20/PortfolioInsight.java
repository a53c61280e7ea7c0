package pl.fenrator.myfundpl20;

/**
 * One finding of the portfolio check shown by PortfelViewSnowball. Severity is critical, warning,
 * info or positive.
 */
public class PortfolioInsight {
    public String category = "", severity = "", title = "", description = "", rule = "";
}
