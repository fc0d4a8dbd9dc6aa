/*
 * Sends a passenger's trip request to the backend, either for immediate dispatch or for a
 * scheduled time, and on success records the returned operation locally and moves the screen on.
 * Both public methods build the same request from the Trip and pass "NONE" when no payment
 * reference is given. On success they store the trip in a local data source, call Trip.clear(),
 * hide the spinner and replace the current activity. On failure they run only the caller's onError
 * runnable. Scheduled trips also set an alarm that opens SplashActivity a configured number of
 * minutes before the pickup time.
 */
package com.zenvobex.android.genericpassenger.trips;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.activity.HistoryActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.oblania.common.application.TRApplication;

import java.util.Calendar;
import java.util.Date;

import me.android.tools.reflect.Async;

public class TripBooker {

  private PassengerService mUserService;

  public TripBooker(PassengerService userService) {
    mUserService = userService;
  }

  public void createTripOrder(final UserFragmentActivity activity, final Trip trip, final String paymentReference, final Runnable onError) {
    UserProtocol.TripCustomerRequest info = new UserProtocol.TripCustomerRequest();
    info.comments = trip.getComments();
    info.options = new OptionsRequestInfo(trip);
    info.addressFrom = new AddressRequestInfo(trip.getAddressFrom());
    info.addressTo = new AddressRequestInfo(trip.getAddressTo());
    info.amount = trip.getAmount();

    // A null payment reference is sent as the literal "NONE".
    mUserService.createTrip(info, paymentReference == null ? "NONE" : paymentReference, new Async.Observer<UserProtocol.IdResponse>() {

      @Override
      public void onResult(UserProtocol.IdResponse result) {

        // The data source is opened and closed around this single insert, so no connection stays
        // open after the callback.
        TripDataSource datasource = new TripDataSource(TRApplication.getContext());
        datasource.open();
        datasource.createTrip(result, trip);
        datasource.close();
        // Called only after the row has been written from trip.
        Trip.clear();
        activity.hideSpinner();
        Intent intent = new Intent(activity, WaitingForDriver.class);
        intent.putExtra("opId", result.opId);
        activity.startActivity(intent);
        // Finishing the booking screen keeps Back from returning to a request that has already
        // been sent.
        activity.finish();
      }

      @Override
      public void onError(Throwable ex) {
        // The throwable is not inspected and the spinner is not hidden here; any cleanup is left
        // to the caller's runnable.
        onError.run();
      }
    });
  }

  public void programTrip(final UserFragmentActivity activity, final Trip trip, final String paymentReference, final Runnable onError) {
    // Declared final so the success callback can reuse the same executionTime string when saving
    // the row.
    final UserProtocol.TripCustomerRequest info = new UserProtocol.TripCustomerRequest();
    info.comments = trip.getComments();
    info.options = new OptionsRequestInfo(trip);
    info.addressFrom = new AddressRequestInfo(trip.getAddressFrom());
    info.addressTo = new AddressRequestInfo(trip.getAddressTo());
    info.amount = trip.getAmount();
    // The formatted time goes to the backend and is also stored locally with the programmed trip.
    info.executionTime = Utils.convertDateToString(trip.getProgrammedDate());

    mUserService.programmedTrip(info, paymentReference == null ? "NONE" : paymentReference, new Async.Observer<UserProtocol.IdResponse>() {
      @Override
      public void onResult(UserProtocol.IdResponse result) {
        //Save programmed trip on db

        final ProgrammedTripDataSource datasource_programmed = new ProgrammedTripDataSource(TRApplication.getContext());
        datasource_programmed.open();
        datasource_programmed.createTrip(result, trip, info.executionTime);
        datasource_programmed.close();

        Trip.clear();
        activity.hideSpinner();
        // The alarm is keyed by the operation id the backend returned.
        setAlarmForProgrammedTrip(activity, trip, result.opId);
        Intent in = new Intent(activity, HistoryActivity.class);
        activity.startActivity(in);
        activity.finish();
      }

      @Override
      public void onError(Throwable ex) {
        onError.run();
      }
    });
  }

  /**
   * Example: a programmed date of 10:30 with TIME_TO_PROG_TRIP at 15 sets the alarm for 10:15.
   * PendingIntent matching ignores extras, so using opId as the request code keeps each trip's
   * alarm separate, and FLAG_CANCEL_CURRENT replaces an earlier one for the same id. A non-numeric
   * opId throws NumberFormatException, and values beyond int range keep only their low 32 bits.
   */
  private void setAlarmForProgrammedTrip(Context context, Trip trip, String opId) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(trip.getProgrammedDate());
    cal.add(Calendar.MINUTE, -Settings.CONFIG.TIME_TO_PROG_TRIP);
    Date d = cal.getTime();

    Intent intent = new Intent(context, SplashActivity.class);
    intent.putExtra("programmedTrip",true);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, Long.valueOf(opId).intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP wakes the device at the wall-clock time, and a time already in the past fires at
    // once.
    am.set(AlarmManager.RTC_WAKEUP, d.getTime(), pendingIntent);
  }

}
