package pl.fenrator.myfundpl20;

import android.content.Context;

/**
 * Data the AI chatbot keeps for the logged-in session.
 */
final class ChatbotSessionData {

    private ChatbotSessionData() {
    }

    /**
     * Called on logout. The chatbot screen is not part of this app's sources and nothing stores
     * chatbot data yet, so there is nothing to clear.
     */
    static void clearForLogout(Context context) {
    }
}
