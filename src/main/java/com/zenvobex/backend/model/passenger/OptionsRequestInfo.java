/*
 * Carries the nine trip option flags and renders them as a single-quoted, JSON-like string for the
 * server. The Trip constructor copies the flags and renders the string at once.
 */
package com.zenvobex.backend.model.passenger;

public class OptionsRequestInfo {

    public String jsonOptionsToServer;

    private boolean mMessaging;
    private boolean mPet;
    private boolean mAirConditioning;
    private boolean mSmoker;
    private boolean mSpecialAssistant;

    private boolean mLuggage;
    private boolean mAirport;
    private boolean mInvoice;
    private boolean mVIP;


    /**
     * All options off; jsonOptionsToServer stays empty because nothing here calls
     * parseJsonOptionsToServer.
     */
    public OptionsRequestInfo(){

        jsonOptionsToServer = "";

        mMessaging = false;
        mPet = false;
        mAirConditioning = false;

        mSmoker = false;
        mSpecialAssistant = false;
        mLuggage = false;

        mAirport = false;
        mInvoice = false;
        mVIP = false;

    }

    /**
     * Needs a non-null trip; reads each flag through its getter and then renders the string.
     */
    public OptionsRequestInfo(Trip trip){

        this.mMessaging = trip.getMessaging();
        this.mPet = trip.getPet();
        this.mAirConditioning = trip.getAirConditioning();

        this.mSmoker = trip.getSmoker();
        this.mSpecialAssistant = trip.getSpecialAssistant();
        this.mLuggage = trip.getLuggage();

        this.mAirport = trip.getAirport();
        this.mInvoice = trip.getInvoice();
        this.mVIP = trip.getVIP();
        parseJsonOptionsToServer();
    }

    public void parseJsonOptionsToServer(){

        // Each boolean becomes the quoted text 'true' or 'false', and every key after the first is
        // preceded by a space, e.g. {'messaging':'false', 'pet':'true', ...}.
        jsonOptionsToServer = "{\'messaging\':\'"+this.mMessaging+"\',"+
                " \'pet\':\'"+this.mPet+"\',"+
                " \'airConditioning\':\'"+this.mAirConditioning+"\',"+
                " \'smoker\':\'"+this.mSmoker+"\',"+
                " \'specialAssistant\':\'"+this.mSpecialAssistant+"\',"+
                " \'luggage\':\'"+this.mLuggage+"\',"+
                " \'airport\':\'"+this.mAirport+"\',"+
                " \'invoice\':\'"+this.mInvoice+"\',"+
                " \'vip\':\'"+this.mVIP+"\'"+
                "}";

    }
}
