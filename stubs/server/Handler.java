package server;

/** Answers one request: the body text, or {@link Req#bytes} for an image. */
public interface Handler {
    String handle(Req r) throws Exception;
}
