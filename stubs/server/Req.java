package server;

import java.util.Map;

/** One request: its parameters (query, form or multipart) and the answer's status and type. */
public class Req {
    public final State state;
    private final Map<String, String> params;
    private final Map<String, byte[]> files;
    public int status = 200;
    public String contentType = "text/html; charset=UTF-8";
    /** Set for a binary answer (an image); then the returned text is ignored. */
    public byte[] bytes;

    Req(State state, Map<String, String> params, Map<String, byte[]> files) {
        this.state = state;
        this.params = params;
        this.files = files;
    }

    /** A parameter, null if absent. */
    public String p(String name) {
        return params.get(name);
    }

    /** A multipart part's bytes, null if absent. */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** The session of SesId, null if unknown (it may still wait for its 2FA code). */
    public Session session() {
        String id = p("SesId");
        return id == null ? null : state.sessions.get(id);
    }

    /** The logged-in user: null without a session or while it waits for its 2FA code. */
    public User user() {
        Session s = session();
        return s == null || s.pending2fa ? null : s.user;
    }
}
