/*
 * Stand-in for the taxi company's server (not a rebuild of it): the HTTP calls beside its socket,
 * at http://127.0.0.1:18082/ :
 *   costCalculator/{token}/{lat,lng}/{lat,lng}  -> {"amount": fare}, fare from the distance of the two points
 *   payment, paymentRecurring, recurringDetails -> the card processor's reply as the app reads it: a JSON
 *       array whose first element has a "body" holding URL-encoded pairs ("paymentResult.resultCode=...").
 * Payment is billing: every payment is "Refused" and no card is stored, unless a test switched
 * TaxiServer.authorisePaymentsForTests on. A payment's cardData is read as the card screen encrypts
 * it (ProcessCreditCardActivity.encryptCardData), with the private half of the app's test key
 * adyen_public_key; recurringDetails answers the stored card's last four digits, expiry and holder.
 */
package taxiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SocketHttpHandler implements HttpHandler {

    // The private half of the app's test key adyen_public_key (modulus and private exponent, hex)
    private static final String KEY_MODULUS = "C4BED60E7AD55E37915A31B5CADBDB8454E8B43374BDCC5E188A2105B43980D1AA06D42879EC21B9EEC2404B3B771B02E9062F1967DFC9DD4B4394AA505158F53CB2461A51CF5531E055F4958C5D09CEB7BC3CB65B4F7EF798C0C33BEE580665D51341D4E52000C92E076FF2D49038FB6DAEFEF169CAA809FFEC2965BEE58C9377FF082590107E306581C00F763CCC2B5658E51F158A31CA37585019D35D177C59A471AB913D466290E04B3014E25455572E2EF9939B6F6B67D0C6610AF3301D848E2C3DBD9CA6E38BD4F221F5BCBEC1576FB578F683E50783235C26E84075CFF7EDF3A65C8E0F191BD980181B189328869F78D4162AB6804A8C4DB9E1EE13DD";
    private static final String KEY_PRIVATE_EXPONENT = "628805967AD8760C48DF181B7DDCB3088852D797182ACAE42A50ADA3B853E965174C69895BDB70DDE294FB5E075F3EF280D678000BE57CFDE168EC55DF4E337448A6D4DF9983C6F1939D7895976B80DDE6112A2BFECEC692240E10633DEFC2447D7C321BF7791A40FC01A82F14AFFB2EF00A13E3BDF7A045B71B04207B2F6596BEFA7546AC42BF3F826F41B1718B1A580974855A77DC18C0E46341158CAFD32A2BDE0C078762C132B1A42C038E996878D8487C75695D3AD99241AED713A031AF2DFF53182CEE30C807F9EC1A970EF95A31A9C2ECE7A486CCF00B5A361D25DA27B7CF42E3D36253B4F807BA2EC3DEE13E056107F606783916FB2741C9E811E81";

    private final TaxiServer server;

    SocketHttpHandler(TaxiServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> p = ApiHandler.params(ex);
            switch (parts[0]) {
                case "costCalculator": cost(ex, parts); break;
                case "payment": ApiHandler.sendJson(ex, payment(p, false)); break;
                case "paymentRecurring": ApiHandler.sendJson(ex, payment(p, true)); break;
                case "recurringDetails": ApiHandler.sendJson(ex, recurringDetails(p)); break;
                default: ApiHandler.send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            ApiHandler.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void cost(HttpExchange ex, String[] parts) throws IOException {
        double[] from = parts.length == 4 ? point(ApiHandler.decode(parts[2])) : null;
        double[] to = parts.length == 4 ? point(ApiHandler.decode(parts[3])) : null;
        if (from == null || to == null) {
            ApiHandler.send(ex, 400, "text/plain", "costCalculator/{token}/{lat,lng}/{lat,lng}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double km = Streets.distanceKm(from[0], from[1], to[0], to[1]);
        JsonObject r = ApiHandler.status(ApiHandler.OK);
        r.addProperty("amount", Math.round((TaxiServer.BASE_FARE + TaxiServer.PER_KM * km) * 100) / 100.0);
        r.addProperty("distance", Math.round(km * 1000) / 1000.0);
        ApiHandler.sendJson(ex, r);
    }

    private static double[] point(String text) {
        try {
            String[] s = text.split(",");
            return new double[]{Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * payment: a card payment (cardData); with contract ONECLICK an authorised card is stored.
     * paymentRecurring: a payment with the stored card (selectedRecurringDetailReference, cardCvc).
     */
    private JsonArray payment(Map<String, String> p, boolean recurring) {
        String shopper = p.get("shopperReference");
        Double value = ApiHandler.parseDouble(p.get("value"));
        String refusal = null;
        JsonObject card = recurring ? null : card(p.get("cardData"));
        if (!server.paymentsAuthorised()) {
            refusal = "Not authorised";
        } else if (value == null || value <= 0) {
            refusal = "Invalid amount";
        } else if (recurring) {
            JsonObject stored;
            synchronized (server) {
                stored = server.storedCards.get(shopper);
            }
            if (stored == null || !ApiHandler.str(stored, "reference").equals(p.get("selectedRecurringDetailReference"))) {
                refusal = "Unknown card";
            } else if (ApiHandler.empty(p.get("cardCvc"))) {
                refusal = "CVC Declined";
            }
        } else if (card == null) {
            refusal = "Invalid card";
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("paymentResult.pspReference", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        if (refusal == null) {
            result.put("paymentResult.resultCode", "Authorised");
            result.put("paymentResult.authCode", String.valueOf(10000 + (int) (Math.random() * 89999)));
            if (!recurring && "ONECLICK".equals(p.get("contract")) && shopper != null) {
                String number = ApiHandler.str(card, "number");
                card.addProperty("number", number.substring(Math.max(0, number.length() - 4)));
                card.addProperty("reference", "REC" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
                synchronized (server) {
                    server.storedCards.put(shopper, card);
                }
            }
        } else {
            result.put("paymentResult.resultCode", "Refused");
            result.put("paymentResult.refusalReason", refusal);
        }
        return reply(result);
    }

    private JsonArray recurringDetails(Map<String, String> p) {
        String shopper = p.get("shopperReference");
        Map<String, String> result = new LinkedHashMap<>();
        result.put("recurringDetailsResult.shopperReference", shopper == null ? "" : shopper);
        JsonObject card;
        synchronized (server) {
            card = server.storedCards.get(shopper);
        }
        if (card != null) {
            result.put("recurringDetailsResult.details.0.recurringDetailReference", ApiHandler.str(card, "reference"));
            for (String field : new String[]{"number", "expiryMonth", "expiryYear", "holderName"}) {
                result.put("recurringDetailsResult.details.0.card." + field, ApiHandler.str(card, field));
            }
        }
        return reply(result);
    }

    /**
     * The card in a payment's cardData: base64(RSA(AES key)) "$" base64(iv, AES-GCM(card JSON));
     * null when it can't be read.
     */
    private static JsonObject card(String cardData) {
        try {
            String[] parts = cardData.split("\\$");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateKeySpec(new BigInteger(KEY_MODULUS, 16), new BigInteger(KEY_PRIVATE_EXPONENT, 16))));
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
            byte[] ivAndCard = Base64.getDecoder().decode(parts[1]);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, ivAndCard, 0, 12));
            return ApiHandler.parseJson(new String(aes.doFinal(ivAndCard, 12, ivAndCard.length - 12), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static JsonArray reply(Map<String, String> pairs) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        JsonObject first = new JsonObject();
        first.addProperty("body", body.toString());
        JsonArray array = new JsonArray();
        array.add(first);
        return array;
    }
}
