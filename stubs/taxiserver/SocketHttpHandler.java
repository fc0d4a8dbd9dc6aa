/*
 * Stand-in for the taxi company's server (not a rebuild of it): the HTTP calls beside its socket,
 * at http://127.0.0.1:18082/ :
 *   costCalculator/{token}/{lat,lng}/{lat,lng}  -> {"amount": fare}, fare from the distance of the two points
 *   payment, paymentRecurring, recurringDetails -> the card processor's reply as the app reads it: a JSON
 *       array whose first element has a "body" holding URL-encoded pairs ("paymentResult.resultCode=...").
 * Payment is billing: every payment is "Refused" and no card is stored, unless a test switched
 * TaxiServer.authorisePaymentsForTests on.
 */
package taxiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class SocketHttpHandler implements HttpHandler {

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
        if (!server.paymentsAuthorised()) {
            refusal = "Not authorised";
        } else if (value == null || value <= 0) {
            refusal = "Invalid amount";
        } else if (recurring) {
            String card;
            synchronized (server) {
                card = server.storedCards.get(shopper);
            }
            if (card == null || !card.equals(p.get("selectedRecurringDetailReference"))) {
                refusal = "Unknown card";
            } else if (ApiHandler.empty(p.get("cardCvc"))) {
                refusal = "CVC Declined";
            }
        } else if (ApiHandler.empty(p.get("cardData"))) {
            refusal = "Invalid card";
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("paymentResult.pspReference", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        if (refusal == null) {
            result.put("paymentResult.resultCode", "Authorised");
            result.put("paymentResult.authCode", String.valueOf(10000 + (int) (Math.random() * 89999)));
            if (!recurring && "ONECLICK".equals(p.get("contract")) && shopper != null) {
                synchronized (server) {
                    server.storedCards.put(shopper, "REC" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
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
        String card;
        synchronized (server) {
            card = server.storedCards.get(shopper);
        }
        if (card != null) {
            result.put("recurringDetailsResult.details.0.recurringDetailReference", card);
            result.put("recurringDetailsResult.details.0.card.number", "1111");
            result.put("recurringDetailsResult.details.0.card.expiryMonth", "8");
            result.put("recurringDetailsResult.details.0.card.expiryYear", "2030");
            result.put("recurringDetailsResult.details.0.card.holderName", "Card Holder");
        }
        return reply(result);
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
