/*
 * Converts trips between the sqlite TripDto and the other shapes the app uses: the server's
 * TripResponse and TripApiResponse, and the local Trip model. The to-DTO methods copy addresses,
 * status, options and driver details, and some of them stamp the current time as the creation
 * date. The from-DTO methods rebuild protocol objects from a DTO, and their list overloads apply
 * the single-item converter to each DTO in turn. Each converter copies driver details only when
 * one particular driver field is non-empty, and that field differs between them.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ConvertTrip {
	
	/**
	 * Driver fields and the travel time are copied only when taxista exists with a non-null
	 * companyPhone and a non-empty empresa; otherwise they keep TripDto's defaults. Coordinates
	 * and street numbers are not set here. opid is parsed with Long.valueOf, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public static TripDto convertToTripDto(UserProtocol.TripResponse response) {
		TripDto dto = new TripDto ();
		dto.setComments(response.comments);
		dto.setCreationDate(response.creationDate);
		dto.setPlaceFromApt(response.depto);
		dto.setFavoriteName(response.favoriteName);
		dto.setId(Long.valueOf (response.opid));
		dto.setPlaceFromFloor(response.piso);
		dto.setPlaceFrom(response.placeFrom);
		dto.setPlaceTo(response.placeTo);
		dto.setStatus(response.status);
		if (response.taxista != null && response.taxista.companyPhone != null && response.taxista.empresa != null && !response.taxista.empresa.equals("") ) {
			dto.setCompanyName(response.taxista.empresa);
			dto.setPlateNumber(response.taxista.patente);
			dto.setDriverName(response.taxista.nombre);
			dto.setCarNumber(response.taxista.numeroMovil);
			dto.setModel(response.taxista.modelo);
			dto.setCompanyPhone(response.taxista.companyPhone);
			dto.setCarBrand(response.taxista.marca);
			dto.setTimeTravel(response.timeTravel);
			dto.setDriverEmail(response.taxista.email);
		}
		return dto;
	}
	
	/**
	 * Builds the DTO for a newly requested trip: the id comes from the server's IdResponse, status
	 * is forced to pending, and the creation date is the device's current time formatted by Utils.
	 * Origin latitude and longitude must be non-null because toString is called on them
	 * unconditionally. Destination coordinates are set only when its latitude is present, and its
	 * longitude is then expected to be present as well.
	 */
	public static TripDto convertTripToTripDto(UserProtocol.IdResponse response, Trip trip) {
		TripDto dto = new TripDto();
		dto.setComments(trip.getComments());
		dto.setPlaceFrom(trip.getAddressFrom().getStreet());
		dto.setPlaceFromStreetNumber(trip.getAddressFrom().getStreetNumber());
		dto.setPlaceFromApt(trip.getAddressFrom().getApartment());
		dto.setPlaceFromFloor(trip.getAddressFrom().getFloor());
		dto.setPlaceFromLatitude(trip.getAddressFrom().getLatitude().toString());
		dto.setPlaceFromLongitude(trip.getAddressFrom().getLongitude().toString());
		dto.setPlaceTo(trip.getAddressTo().getStreet());
		dto.setPlaceToStreetNumber(trip.getAddressTo().getStreetNumber());
		Double addrToLat = trip.getAddressTo().getLatitude();
		if (addrToLat != null) {
			dto.setPlaceToLatitude(addrToLat.toString());
			dto.setPlaceToLongitude(trip.getAddressTo().getLongitude().toString());
		}
		dto.setStatus(Settings.STATUS.pending);
		Date newDate = Calendar.getInstance().getTime();
		dto.setCreationDate(Utils.convertDateToString(newDate));
		dto.setId(Long.valueOf (response.opId));
		dto.setOptionsMessaging(trip.getMessaging());
		dto.setOptionsPet(trip.getPet());
		dto.setOptionsAirConditioning(trip.getAirConditioning());
		dto.setOptionsSmoker(trip.getSmoker());
		dto.setOptionsSpecialAssistant(trip.getSpecialAssistant());
		dto.setOptionsLuggage(trip.getLuggage());
		dto.setOptionsAirport(trip.getAirport());
		dto.setOptionsInvoice(trip.getInvoice());
		dto.setOptionsVIP(trip.getVIP());
		return dto;
	}

	/**
	 * Runs the same conversion, then replaces the current-time creation date with the caller's
	 * string.
	 */
	public static TripDto convertTripToTripDto(UserProtocol.IdResponse response, Trip trip, String date) {
		TripDto ans = convertTripToTripDto(response,trip);
		ans.setCreationDate(date);
		return ans;
	}

	/**
	 * Street and number are joined with a space, so street "Main" and number "12" give "Main 12",
	 * and the separate street-number fields stay unset. Origin coordinates and options must be
	 * non-null, since they are dereferenced unconditionally.
	 */
	public static TripDto convertTripApiToTripDto(UserProtocol.TripApiResponse tripApi) {
		TripDto dto = new TripDto();
		dto.setComments(tripApi.comments);
		dto.setPlaceFrom(tripApi.addressFrom.street + " " + tripApi.addressFrom.streetNumber);
		dto.setPlaceFromApt(tripApi.addressFrom.appartment);
		dto.setPlaceFromFloor(tripApi.addressFrom.floor);
		dto.setPlaceFromLatitude(tripApi.addressFrom.lat.toString());
		dto.setPlaceFromLongitude(tripApi.addressFrom.lng.toString());
		dto.setPlaceTo(tripApi.addressTo.street + " " + tripApi.addressTo.streetNumber);
		Double addrToLat = tripApi.addressTo.lat;
		if (addrToLat != null) {
			dto.setPlaceToLatitude(addrToLat.toString());
			dto.setPlaceToLongitude(tripApi.addressTo.lng.toString());
		}
		dto.setStatus(tripApi.status);
		Date newDate = new Date();
		// The creation date is Date.toString of the current time, a different format from the
		// Utils one used above, and tripApi.creationDate is not read.
		dto.setCreationDate(newDate.toString());
		dto.setId(Long.valueOf(tripApi.id));

		dto.setOptionsMessaging(tripApi.options.messaging);
		dto.setOptionsPet(tripApi.options.pet);
		dto.setOptionsAirConditioning(tripApi.options.airConditioning);
		dto.setOptionsSmoker(tripApi.options.smoker);
		dto.setOptionsSpecialAssistant(tripApi.options.specialAssistant);
		dto.setOptionsLuggage(tripApi.options.luggage);
		dto.setOptionsAirport(tripApi.options.airport);
		dto.setOptionsInvoice(tripApi.options.invoice);
		dto.setOptionsVIP(tripApi.options.vip);
		return dto;
	}

	/**
	 * Returns one response per DTO in input order; an empty list gives an empty list.
	 */
	public static List<UserProtocol.TripResponse> convertToTripResponse(List<TripDto> dtos) {
		List<UserProtocol.TripResponse> responses = new ArrayList<UserProtocol.TripResponse>();
		for(TripDto dto : dtos)
		{
			responses.add(convertToTripResponse(dto));
		}
		return responses;
	}
	
	public static List<UserProtocol.TripApiResponse> convertToTripApiResponse(List<TripDto> dtos) {
		List<UserProtocol.TripApiResponse> responses = new ArrayList<UserProtocol.TripApiResponse>();
		for(TripDto dto : dtos)
		{
			responses.add(convertToTripApiResponse(dto));
		}
		return responses;
	}
	
	/**
	 * Only the origin carries the city code and country name, mapped to admin1Code and locality.
	 * Coordinates are parsed only when the latitude string is non-empty. The longitude is then
	 * parsed as well, and a non-numeric string throws NumberFormatException.
	 */
	public static UserProtocol.TripApiResponse convertToTripApiResponse(TripDto dto){
		UserProtocol.TripApiResponse response = new UserProtocol.TripApiResponse();
		response.id = String.valueOf(dto.getId());
		response.comments = dto.getComments();
		response.creationDate = dto.getCreationDate();
		response.status = dto.getStatus();
		
		UserProtocol.AddressApiResponse addressFrom = new UserProtocol.AddressApiResponse();
		addressFrom.street = dto.getPlaceFrom();
		addressFrom.streetNumber = dto.getPlaceFromStreetNumber();
		addressFrom.admin1Code = dto.getCityCode();
		addressFrom.locality = dto.getCountryName();
		addressFrom.floor = dto.getPlaceFromFloor();
		addressFrom.appartment = dto.getPlaceFromApt();
		if (dto.getPlaceFromLatitude() != null && !dto.getPlaceFromLatitude().equals("")) {
			addressFrom.lat = Double.valueOf(dto.getPlaceFromLatitude());
			addressFrom.lng = Double.valueOf(dto.getPlaceFromLongitude());
		}
		response.addressFrom = addressFrom;
		
		UserProtocol.AddressApiResponse addressTo = new UserProtocol.AddressApiResponse();
		addressTo.street = dto.getPlaceTo();
		addressTo.streetNumber = dto.getPlaceToStreetNumber();
		if (dto.getPlaceToLatitude() != null && !dto.getPlaceToLatitude().equals("")) {
			addressTo.lat = Double.valueOf(dto.getPlaceToLatitude());
			addressTo.lng = Double.valueOf(dto.getPlaceToLongitude());
		}
		response.addressTo = addressTo;
		
		UserProtocol.DriverApiResponse taxi = new UserProtocol.DriverApiResponse();
		taxi.companyName = dto.getCompanyName();
		taxi.companyPhone = dto.getCompanyPhone();
		taxi.carLicense=  dto.getPlateNumber();
		taxi.vehicleModel = dto.getModel();
		taxi.brandName = dto.getCarBrand();
		taxi.driverName = dto.getDriverName();
		taxi.movilNumber = dto.getCarNumber();
		
		// The driver object is attached only when companyName is non-empty; otherwise
		// response.driver is left unset.
		if (taxi.companyName != null && !taxi.companyName.equals("")) {
			response.driver = taxi;
		}
		
		// options is always a newly constructed OptionsApiResponse, and the DTO's option flags are
		// not copied into it.
		response.options = new UserProtocol.OptionsApiResponse();
		
		return response;
	}
	
	/**
	 * getId must be non-null because toString is called on it. Destination coordinates and both
	 * street numbers are not carried over.
	 */
	public static UserProtocol.TripResponse convertToTripResponse(TripDto dto){
		UserProtocol.TripResponse response = new UserProtocol.TripResponse();
		response.comments = dto.getComments();
		response.creationDate = dto.getCreationDate();
		response.depto = dto.getPlaceFromApt();
		response.favoriteName = dto.getFavoriteName();
		response.opid = dto.getId().toString();
		response.piso = dto.getPlaceFromFloor();
		response.placeFrom = dto.getPlaceFrom();
		response.placeFromLat = dto.getPlaceFromLatitude();
		response.placeFromLng = dto.getPlaceFromLongitude();
		response.placeTo = dto.getPlaceTo();
		response.status = dto.getStatus();
		response.timeTravel = dto.getTimeTravel();
		response.rating = dto.getRating();
		
		UserProtocol.TaxiResponse taxi = new UserProtocol.TaxiResponse();
		taxi.empresa = dto.getCompanyName();
		taxi.patente = dto.getPlateNumber();
		taxi.nombre = dto.getDriverName();
		taxi.numeroMovil = dto.getCarNumber();
		taxi.modelo = dto.getModel();
		taxi.companyPhone = dto.getCompanyPhone();
		taxi.marca = dto.getCarBrand();
		taxi.email = dto.getDriverEmail();

		// Driver data is attached only when the driver email is non-empty. This test differs from
		// convertToTripDto's companyPhone and empresa check, so a DTO with company data but no
		// email comes back without taxista.
		if (taxi.email != null && !taxi.email.equals("")) {
			response.taxista = taxi;
		}
		return response;
	}
}
