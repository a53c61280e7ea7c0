/*
 * Chooses the text shown after an import: the backend message as received when it is not blank and
 * not the literal "null" in any case, else the success or failure fallback. E.g. " NULL " yields a
 * fallback.
 */
package pl.fenrator.myfundpl20;

public final class ImportStatusMessage {

    private ImportStatusMessage() {
    }

    public static String resolve(String backendMessage, boolean success, String successFallback, String failureFallback) {
        String message = backendMessage == null ? "" : backendMessage.trim();
        if (!message.isEmpty() && !"null".equalsIgnoreCase(message)) {
            return backendMessage;
        }
        return success ? successFallback : failureFallback;
    }
}
