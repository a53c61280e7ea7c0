/*
 * Helpers for sending login data to the API. encryptPassword seals a password with the embedded
 * RSA public key, encode builds form fields, and postForm posts a body to the address produced by
 * AppLanguage.apiUrl. postForm catches every Exception and returns either the response body, a
 * localized message for a non-200 status, or text starting with "<Error> ". Callers must tell
 * these results apart by their content.
 */
package pl.fenrator.myfundpl20;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class AuthRequest {
    /**
     * Name of the padding scheme set up in encryptPassword.
     */
    static final String ENCRYPTION_VERSION = "rsa-oaep-sha256-v1";

    // Klucz publiczny RSA serwera (X.509, Base64).
    private static final String PUBLIC_KEY_BASE64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA3EUzh/KJ5fvEWm/5EYoHENaUgi2bNzo40NNr"
                    + "lgisupLBj98vDhvR5CUPPPOU3dFcaOQueLJLU5FTgp+uLY/8YZr2RL17OP2IBRectRI5rnAybi5KDUIz"
                    + "EvY5AnORlWdNzkv3vc9ZwvgVesWDTHCUp/9mwWgTbn+428fQrq0QyTF8uzQNGJWZgypG1S7uRAf7J0a6"
                    + "jrgH9lQ5JKm6MMziBKz2sasuGDsUSUySwvhd3jJDSxG6aGw/s/Y7TktzMfcIwZaqaK1KpnSXBzlgviBU"
                    + "7fyViq3oUi02VC2kqegQZrmxCCn4yM/+vzUbt3xs1hu0dZmZicED0p24+n5igDn7JQOHeuz2rY0tQKY+"
                    + "HU3cGdjKhQuoUlbpw6rgCdV5xkLd3vD7vwcDJJvNiKgaHo13JaLrSZmnlmNotZb6XyTTpC3xDwbPKMQW"
                    + "rU21FkOhOL2GASU3HZGKhT7I2wO6hOJtn/0kXDRbm6tzjsxyXrFRrnn17peD/NyVVwOqXGYoVMyxAgMB"
                    + "AAE=";

    private AuthRequest() {
    }

    // Szyfruje hasło kluczem publicznym (RSA-OAEP z SHA-256) i zwraca wynik w Base64.
    // Szyfrogramy mogą się różnić między wywołaniami, co jest cechą OAEP.
    static String encryptPassword(String password) throws Exception {
        // The key is decoded and parsed again on every call.
        byte[] publicKey = Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        // SHA-256 is fixed for both the OAEP digest and MGF1, so the server must decrypt with the
        // same pair or decryption fails.
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
        ));

        // A null password encrypts as empty. OAEP with SHA-256 fits at most the key length minus
        // 66 bytes, so longer UTF-8 input makes doFinal throw.
        byte[] encrypted = cipher.doFinal((password != null ? password : "")
                .getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    // Koduje wartość do formularza application/x-www-form-urlencoded; null daje pusty ciąg.
    static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    static String postForm(String destination, String data) {
        HttpURLConnection urlConnection = null;

        try {
            // Passing through apiUrl maps fenrator.pl paths and appends the language parameter.
            URL targetUrl = new URL(AppLanguage.apiUrl(destination));
            urlConnection = (HttpURLConnection) targetUrl.openConnection();
            // Connecting and reading each give up after 15 seconds, and a timeout ends in the
            // "<Error> " result.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(),
                    StandardCharsets.UTF_8);
            writer.write(data);
            writer.flush();
            // The body is sent and the writer closed before the status code is read.
            writer.close();

            if (urlConnection.getResponseCode() != 200) {
                // Any status but 200 returns this localized string, and no body is read.
                return AppLanguage.get(R.string.text_6a69f7a3dffd);
            }

            BufferedReader urlReader = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream(),
                    StandardCharsets.UTF_8));

            StringBuilder buffer = new StringBuilder();
            String inputLine;
            while ((inputLine = urlReader.readLine()) != null) {
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line.
                buffer.append(inputLine);
            }
            urlReader.close();
            return buffer.toString();
        } catch (Exception e) {
            return "<Error> " + e.getMessage();
        } finally {
            // Runs on every path, including errors, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
