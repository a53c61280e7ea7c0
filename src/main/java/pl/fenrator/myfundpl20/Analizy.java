package pl.fenrator.myfundpl20;

/**
 * One analysis from the server's list, in the order AnalizyView passes the JSON fields.
 */
public record Analizy(String title, String description, String dataAdd, String link, String image,
        String author, String source, String ticker) {
}
