/*
 * Stand-in for the taxi company's server (not a rebuild of it): the small list of named streets
 * that its geocoding stand-in answers from, and the distance helper that the fare uses.
 * Each street is a straight stretch between two points with the house numbers at its two ends;
 * a point is matched to the nearest stretch and its number is interpolated along it.
 */
package taxiserver;

public final class Streets {

    public static final String LOCALITY = "Buenos Aires";
    public static final String ADMIN_AREA = "Ciudad Autónoma de Buenos Aires";
    public static final String ADMIN_AREA_SHORT = "CABA";
    public static final String COUNTRY = "Argentina";
    public static final String COUNTRY_SHORT = "AR";

    /** The city centre: the company's position in the login reply. */
    public static final double CENTRE_LAT = -34.6037;
    public static final double CENTRE_LNG = -58.3816;

    /** long name, short name, lat1, lng1, lat2, lng2, number at 1, number at 2 */
    static final Object[][] LIST = {
            {"Avenida Corrientes", "Av. Corrientes", -34.6030, -58.3705, -34.6043, -58.3925, 300, 1800},
            {"Lavalle", "Lavalle", -34.6018, -58.3705, -34.6031, -58.3925, 300, 1800},
            {"Tucumán", "Tucumán", -34.6006, -58.3705, -34.6019, -58.3925, 300, 1800},
            {"Sarmiento", "Sarmiento", -34.6042, -58.3705, -34.6055, -58.3925, 300, 1800},
            {"Avenida de Mayo", "Av. de Mayo", -34.6086, -58.3720, -34.6092, -58.3890, 500, 1500},
            {"Florida", "Florida", -34.6082, -58.3760, -34.5960, -58.3760, 1, 1000},
            {"Maipú", "Maipú", -34.6082, -58.3774, -34.5960, -58.3774, 1, 1000},
            {"Esmeralda", "Esmeralda", -34.6082, -58.3788, -34.5960, -58.3788, 1, 1000},
            {"Suipacha", "Suipacha", -34.6082, -58.3802, -34.5960, -58.3802, 1, 1000},
            {"Avenida 9 de Julio", "Av. 9 de Julio", -34.6082, -58.3816, -34.5960, -58.3816, 1, 1000},
    };

    /** A matched street: its names and the house number at the point. */
    public static final class Match {
        public final String longName;
        public final String shortName;
        public final int number;

        Match(String longName, String shortName, int number) {
            this.longName = longName;
            this.shortName = shortName;
            this.number = number;
        }
    }

    private Streets() {
    }

    /** The street of the list nearest to the point, with the house number there. */
    public static Match nearest(double lat, double lng) {
        double cos = Math.cos(Math.toRadians(lat));
        Match best = null;
        double bestDist = Double.MAX_VALUE;
        for (Object[] s : LIST) {
            double lat1 = (Double) s[2], lng1 = (Double) s[3], lat2 = (Double) s[4], lng2 = (Double) s[5];
            // flat projection around the point: x east, y north, in degrees of latitude
            double ax = (lng1 - lng) * cos, ay = lat1 - lat;
            double bx = (lng2 - lng) * cos, by = lat2 - lat;
            double dx = bx - ax, dy = by - ay;
            double t = -(ax * dx + ay * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            double px = ax + t * dx, py = ay + t * dy;
            double dist = px * px + py * py;
            if (dist < bestDist) {
                bestDist = dist;
                int from = (Integer) s[6], to = (Integer) s[7];
                best = new Match((String) s[0], (String) s[1], (int) Math.round(from + t * (to - from)));
            }
        }
        return best;
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
