/*
 * Stand-in for the platform geocoder's outside service (android.location.Geocoder), which can't be
 * had here: a Robolectric shadow, registered in src/test/resources/robolectric.properties, so every
 * run of the app (the start and the tests) searches typed addresses in the server stand-in's own
 * list of streets. A typed text matches each street whose long or short name holds it (case and
 * accents aside); a trailing number, when typed, must lie on the street and places the address
 * there, else the address is the street's middle. Its line is the street's name and the number.
 */
package taxiserver;

import android.location.Address;
import android.location.Geocoder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StreetsGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        String name = plain(locationName);
        Integer number = null;
        int space = name.lastIndexOf(' ');
        if (space > 0 && name.substring(space + 1).matches("\\d+")) {
            number = Integer.valueOf(name.substring(space + 1));
            name = name.substring(0, space).trim();
        }
        List<Address> found = new ArrayList<>();
        for (Object[] s : Streets.LIST) {
            if (found.size() >= maxResults) {
                break;
            }
            if (name.isEmpty() || !plain((String) s[0]).contains(name) && !plain((String) s[1]).contains(name)) {
                continue;
            }
            int from = (Integer) s[6], to = (Integer) s[7];
            double t = number == null ? 0.5 : (number - from) / (double) (to - from);
            if (t < 0 || t > 1) {
                continue;
            }
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, number == null ? (String) s[0] : s[0] + " " + number);
            address.setAddressLine(1, Streets.LOCALITY);
            address.setLatitude((Double) s[2] + t * ((Double) s[4] - (Double) s[2]));
            address.setLongitude((Double) s[3] + t * ((Double) s[5] - (Double) s[3]));
            address.setAdminArea(Streets.ADMIN_AREA);
            address.setCountryCode(Streets.COUNTRY_SHORT);
            address.setCountryName(Streets.COUNTRY);
            found.add(address);
        }
        return found;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }
}
