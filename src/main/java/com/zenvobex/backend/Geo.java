/*
 * Chooses between two location fixes using a time threshold in milliseconds and an accuracy
 * threshold. pickBest keeps the new fix when isBetter favours it and otherwise falls back to the
 * previous best.
 */
package com.zenvobex.backend;

import android.location.Location;

public class Geo {


    /**
     * Returns true in three cases: there is no previous fix; the new fix's accuracy radius is below
     * the old one by more than the accuracy threshold and the fix is not much older; or the fix is
     * newer by more than the time threshold.
     */
    private static boolean isBetter(Location location, Location currentBestLocation, long significantTimeDelta, float significantAccuracyDelta) {
        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > significantTimeDelta;
        boolean isSignificantlyOlder = timeDelta < -significantTimeDelta;
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isMoreAcurate = accuracyDelta < -significantAccuracyDelta;
        boolean isSignificantlyLessAccurate = accuracyDelta > significantAccuracyDelta;
        if (isMoreAcurate && !isSignificantlyOlder) {
            return true;
        } else if (isSignificantlyNewer && !isSignificantlyLessAccurate) {
            return true;
        }
        // Example: with a 20000 ms threshold and equal accuracy, a fix 30000 ms newer gives
        // timeDelta 30000 and returns true, while one 5000 ms newer returns false.
        return isSignificantlyNewer;
    }

    public static Location pickBest(Location location, Location prevBest, long significantTimeDelta, float significantAccuracyDelta){
        Location result = location;
        if( !isBetter(location,prevBest,significantTimeDelta,significantAccuracyDelta)  ){
            result = prevBest;
        }
        return result;
    }

}
