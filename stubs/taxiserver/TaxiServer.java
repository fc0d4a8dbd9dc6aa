/*
 * Stand-in for the taxi company's server (not a rebuild of it). It lets the passenger app run
 * against this machine: accounts, sessions, trips and drivers are kept in memory, and every reply
 * is computed from what the app sends. Three listeners, all on 127.0.0.1:
 *   18080  HTTP API (usersApi/, taxiApi/, operationApi/, tripApi/) and geocoding (ApiHandler)
 *   18081  WebSocket ws://127.0.0.1:18081/passenger?... (SocketServer)
 *   18082  HTTP beside the socket: costCalculator/, payment, paymentRecurring, recurringDetails (SocketHttpHandler)
 * Nothing dispatches drivers by itself: the caller (a test, or whoever runs it) plays the dispatcher
 * and the driver through the methods below (acceptTrip, moveDriver, ..., finishTrip).
 */
package taxiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class TaxiServer {

    public static final int API_PORT = 18080;
    public static final int SOCKET_PORT = 18081;
    public static final int SOCKET_HTTP_PORT = 18082;

    // The company, as the login reply describes it.
    public String rtaxiId = "1";
    public String companyPhone = "1140000000";
    public String currency = "$";
    public String lang = "es";
    public String country = Streets.COUNTRY;
    public String countryCode = Streets.COUNTRY_SHORT;
    public String adminCode = "C";
    public String timeZone = "America/Argentina/Buenos_Aires";
    public double companyLat = Streets.CENTRE_LAT;
    public double companyLng = Streets.CENTRE_LNG;

    // Fare: BASE_FARE + PER_KM * straight-line kilometres, rounded to cents.
    public static final double BASE_FARE = 30.0;
    public static final double PER_KM = 15.0;

    /** A passenger's account. */
    public static final class Account {
        public final String id;
        public final String email;
        public volatile String password;
        public volatile String firstName;
        public volatile String lastName;
        public volatile String phone;
        /** The company code the account was made for; null: any. */
        public volatile String rtaxi;
        public volatile boolean isCC;
        public volatile boolean destinationRequired;
        public volatile boolean mobilePayments;
        /** When not 0, login answers this status (105 disabled, 106 expired, 107 blocked, 116 password expired). */
        public volatile int loginRefusal;
        public volatile byte[] photo;

        Account(String id, String email, String password, String firstName, String lastName, String phone) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.phone = phone;
        }
    }

    /** A driver with his car, as the dispatcher assigns him. */
    public static final class Driver {
        public final String firstName;
        public final String lastName;
        public final String email;
        public final String driverNumber;
        public final String plate;
        public final String phone;
        /** Served by taxiApi/displayDriverLogoByEmail; null: 404. A generated picture by default. */
        public volatile byte[] photo = defaultPhoto();

        public Driver(String firstName, String lastName, String email, String driverNumber, String plate, String phone) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.driverNumber = driverNumber;
            this.plate = plate;
            this.phone = phone;
        }
    }

    /** A trip. Statuses: PENDING, ASSIGNEDTAXI, HOLDINGUSER, INTRANSACTION, COMPLETED, CANCELED, CANCELED_EMP. */
    public static final class Trip {
        public final long id;
        public final String passengerId;
        public final Map<String, String> from;
        public final Map<String, String> to;
        public final Map<String, String> options;
        public final Map<String, String> device;
        public final String comments;
        /** The fare estimate the app sent (null when none). */
        public final Double estimate;
        public final String paymentReference;
        /** "yyyy-MM-dd HH:mm:ss" for a scheduled trip, else null. */
        public final String executionTime;
        public final String created;
        public volatile String status = "PENDING";
        public volatile Driver driver;
        public volatile int minutes;
        public volatile double taxiLat;
        public volatile double taxiLng;
        /** The fare the driver set (SetAmount). */
        public volatile Double fare;
        /** confirmAmount: 1 agreed, 0 asked for another fare; null: not answered. */
        public volatile Integer fareConfirmed;
        /** PaymentStarted: "cash" or "credit". */
        public volatile String paymentMethod;
        /** CreditTransactionFinished: the card payment's result and amount, as the app reported them. */
        public volatile String cardPaymentResult;
        public volatile Double cardPaymentAmount;
        public volatile Integer rating;

        Trip(long id, String passengerId, Map<String, String> from, Map<String, String> to, Map<String, String> options,
             Map<String, String> device, String comments, Double estimate, String paymentReference, String executionTime) {
            this.id = id;
            this.passengerId = passengerId;
            this.from = from;
            this.to = to;
            this.options = options;
            this.device = device;
            this.comments = comments;
            this.estimate = estimate;
            this.paymentReference = paymentReference;
            this.executionTime = executionTime;
            this.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }

        public boolean isScheduled() {
            return executionTime != null;
        }

        /** Still going on: not finished nor cancelled. */
        public boolean isOngoing() {
            return status.equals("PENDING") || status.equals("ASSIGNEDTAXI") || status.equals("HOLDINGUSER")
                    || status.equals("INTRANSACTION");
        }
    }

    final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    final Map<String, Account> sessions = new LinkedHashMap<>();
    final Map<Long, Trip> trips = new LinkedHashMap<>();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    /** Stored cards by shopper reference (the account id): reference, number (last four), expiryMonth, expiryYear, holderName. */
    final Map<String, JsonObject> storedCards = new LinkedHashMap<>();
    private int nextAccountId = 101;
    private long nextTripId = 1001;

    private volatile int versionCode = 1;
    private volatile String versionContent = "A new version of the app is available.";
    private volatile boolean authorisePayments = false;

    private final HttpServer api;
    private final HttpServer socketHttp;
    private final SocketServer socket;
    private final ExecutorService executor;

    /** Binds the three listeners on 127.0.0.1 and starts them. */
    public TaxiServer(int apiPort, int socketPort, int socketHttpPort) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "taxiserver-http");
            t.setDaemon(true);
            return t;
        });
        InetAddress host = InetAddress.getLoopbackAddress();
        HttpServer apiServer = null;
        HttpServer socketHttpServer = null;
        SocketServer ws = null;
        try {
            apiServer = HttpServer.create(new InetSocketAddress(host, apiPort), 0);
            apiServer.createContext("/", new ApiHandler(this));
            apiServer.setExecutor(executor);
            apiServer.start();
            socketHttpServer = HttpServer.create(new InetSocketAddress(host, socketHttpPort), 0);
            socketHttpServer.createContext("/", new SocketHttpHandler(this));
            socketHttpServer.setExecutor(executor);
            socketHttpServer.start();
            ws = new SocketServer(this, new InetSocketAddress(host, socketPort));
            ws.startAndWait();
        } catch (IOException | RuntimeException e) {
            if (ws != null) ws.shutdown();
            if (apiServer != null) apiServer.stop(0);
            if (socketHttpServer != null) socketHttpServer.stop(0);
            executor.shutdownNow();
            throw e;
        }
        api = apiServer;
        socketHttp = socketHttpServer;
        socket = ws;
    }

    /** Starts on the ports of res/values/settings.xml (18080, 18081, 18082). */
    public static TaxiServer start() throws IOException {
        return new TaxiServer(API_PORT, SOCKET_PORT, SOCKET_HTTP_PORT);
    }

    public static TaxiServer start(int apiPort, int socketPort, int socketHttpPort) throws IOException {
        return new TaxiServer(apiPort, socketPort, socketHttpPort);
    }

    public void stop() {
        socket.shutdown();
        api.stop(0);
        socketHttp.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        TaxiServer server = start();
        System.out.println("Taxi server stand-in listening on 127.0.0.1:" + API_PORT + ", " + SOCKET_PORT + ", " + SOCKET_HTTP_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- settings that tests may change ----

    /** What usersApi/version answers; 1 (the app's versionCode) by default, so no update. */
    public void setVersion(int versionCode, String content) {
        this.versionCode = versionCode;
        this.versionContent = content;
    }

    int versionCode() {
        return versionCode;
    }

    String versionContent() {
        return versionContent;
    }

    /**
     * TESTS ONLY. Payment is billing: by default every payment is refused and no card is stored.
     * A test may switch this on so that payment and paymentRecurring authorise (and a payment
     * with contract ONECLICK stores the card for recurringDetails).
     */
    public void authorisePaymentsForTests(boolean authorise) {
        this.authorisePayments = authorise;
    }

    boolean paymentsAuthorised() {
        return authorisePayments;
    }

    // ---- accounts ----

    public Account addAccount(String email, String password, String firstName, String lastName, String phone) {
        return addAccount(email, password, firstName, lastName, phone, false, false);
    }

    /** Pre-creates an account (as createUserMinimal would) and returns it; its fields may be changed. */
    public synchronized Account addAccount(String email, String password, String firstName, String lastName, String phone,
                                           boolean destinationRequired, boolean mobilePayments) {
        Account a = new Account(String.valueOf(nextAccountId++), email.trim().toLowerCase(), password, firstName, lastName, phone);
        a.destinationRequired = destinationRequired;
        a.mobilePayments = mobilePayments;
        accountsByEmail.put(a.email, a);
        return a;
    }

    public synchronized Account account(String email) {
        return email == null ? null : accountsByEmail.get(email.trim().toLowerCase());
    }

    synchronized Account accountById(String id) {
        for (Account a : accountsByEmail.values()) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    synchronized String newSession(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        return token;
    }

    synchronized Account bySession(String token) {
        return token == null ? null : sessions.get(token);
    }

    // ---- trips ----

    synchronized Trip newTrip(String passengerId, Map<String, String> from, Map<String, String> to, Map<String, String> options,
                              Map<String, String> device, String comments, Double estimate, String paymentReference,
                              String executionTime) {
        Trip t = new Trip(nextTripId++, passengerId, from, to, options, device, comments, estimate, paymentReference, executionTime);
        trips.put(t.id, t);
        return t;
    }

    public synchronized Trip trip(long opid) {
        return trips.get(opid);
    }

    /** All trips, oldest first. */
    public synchronized List<Trip> trips() {
        return new ArrayList<>(trips.values());
    }

    /** The newest trip, or null. */
    public synchronized Trip lastTrip() {
        Trip last = null;
        for (Trip t : trips.values()) last = t;
        return last;
    }

    /** The passenger's newest trip that is going on now (not scheduled), or null. */
    synchronized Trip ongoingTrip(String passengerId) {
        Trip found = null;
        for (Trip t : trips.values()) {
            if (t.passengerId.equals(passengerId) && !t.isScheduled() && t.isOngoing()) found = t;
        }
        return found;
    }

    synchronized void addDriver(Driver d) {
        drivers.put(d.email, d);
    }

    synchronized Driver driverByEmail(String email) {
        return email == null ? null : drivers.get(email);
    }

    // ---- the dispatcher's and the driver's side, pushed over the passenger's socket ----
    // Each returns true when the message went to a connected passenger.

    /** The driver takes the trip: ACCEPT_TRIP with the driver's fields (WaitingForDriver.inTransactionTrip). */
    public boolean acceptTrip(long opid, Driver driver, double taxiLat, double taxiLng, int minutes) {
        Trip t = trip(opid);
        if (t == null) return false;
        addDriver(driver);
        t.driver = driver;
        t.taxiLat = taxiLat;
        t.taxiLng = taxiLng;
        t.minutes = minutes;
        t.status = "ASSIGNEDTAXI";
        JsonObject m = message("AcceptTrip", t);
        m.addProperty("notification_id", 2015);
        addDriverFields(m, t);
        return socket.push(t.passengerId, m.toString());
    }

    /** The driver's position: PullingTrips while waiting, PullInTransaction once assigned. */
    public boolean moveDriver(long opid, double lat, double lng) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.taxiLat = lat;
        t.taxiLng = lng;
        JsonObject m = message(t.driver == null ? "PullingTrips" : "PullInTransaction", t);
        m.addProperty("lat", lat);
        m.addProperty("lng", lng);
        m.addProperty("driverNumber", t.driver == null ? "" : t.driver.driverNumber);
        return socket.push(t.passengerId, m.toString());
    }

    /** The driver is at the door, holding the passenger. */
    public boolean holdingUser(long opid) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.status = "HOLDINGUSER";
        JsonObject m = message("HoldingUser", t);
        m.addProperty("notification_id", 2019);
        return socket.push(t.passengerId, m.toString());
    }

    /** The driver reports the passenger on board. */
    public boolean passengerOnBoard(long opid) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.status = "INTRANSACTION";
        JsonObject m = message("InTransactionTrip", t);
        m.addProperty("notification_id", 2017);
        return socket.push(t.passengerId, m.toString());
    }

    /** A canned SMS from the driver: OK, WAIT, ON_MY_WAY or WAITING. */
    public boolean sendSms(long opid, String smsCode) {
        Trip t = trip(opid);
        if (t == null) return false;
        JsonObject m = message("SendSms", t);
        m.addProperty("SMS_code", smsCode);
        return socket.push(t.passengerId, m.toString());
    }

    /** The driver sets the fare; the app asks the passenger to confirm it. */
    public boolean setAmount(long opid, double amount) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.fare = amount;
        t.fareConfirmed = null;
        JsonObject m = message("SetAmount", t);
        m.addProperty("amount", String.valueOf(amount));
        return socket.push(t.passengerId, m.toString());
    }

    public boolean finishTrip(long opid) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.status = "COMPLETED";
        JsonObject m = message("FinishTrip", t);
        m.addProperty("notification_id", 2022);
        return socket.push(t.passengerId, m.toString());
    }

    /** The company (or the driver) cancels the trip. */
    public boolean cancelByCompany(long opid) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.status = "CANCELED_EMP";
        JsonObject m = message("CancelTrip", t);
        return socket.push(t.passengerId, m.toString());
    }

    /** The driver drops the trip and it goes back to dispatching (the app returns to the waiting screen). */
    public boolean resendTrip(long opid) {
        Trip t = trip(opid);
        if (t == null) return false;
        t.status = "PENDING";
        t.driver = null;
        JsonObject m = message("ResendTrip", t);
        m.addProperty("notification_id", 2014);
        return socket.push(t.passengerId, m.toString());
    }

    /** Sends any text to the passenger with this account id. */
    public boolean push(String passengerId, String json) {
        return socket.push(passengerId, json);
    }

    /**
     * Waits until a message with this "action" came from a passenger and returns its JSON text
     * (each message is returned once, oldest first), or null after timeoutMs.
     */
    public String awaitMessage(String action, long timeoutMs) throws InterruptedException {
        return socket.awaitMessage(action, timeoutMs);
    }

    /** Every message received from passengers so far, oldest first. */
    public List<String> receivedMessages() {
        return socket.receivedMessages();
    }

    /** Account ids of the passengers connected now. */
    public List<String> connectedPassengers() {
        return socket.connectedPassengers();
    }

    /** Waits until the passenger with this account id is connected. */
    public boolean awaitConnected(String passengerId, long timeoutMs) throws InterruptedException {
        return socket.awaitConnected(passengerId, timeoutMs);
    }

    // ---- helpers shared by the parts ----

    static JsonObject message(String action, Trip t) {
        JsonObject m = new JsonObject();
        m.addProperty("action", action);
        m.addProperty("opid", t.id);
        m.addProperty("status", t.status);
        return m;
    }

    static void addDriverFields(JsonObject m, Trip t) {
        Driver d = t.driver;
        if (d == null) return;
        m.addProperty("firstName", d.firstName);
        m.addProperty("lastName", d.lastName);
        m.addProperty("email", d.email);
        m.addProperty("driverNumber", d.driverNumber);
        m.addProperty("plate", d.plate);
        m.addProperty("phone_to_call", d.phone);
        m.addProperty("taxiLat", t.taxiLat);
        m.addProperty("taxiLng", t.taxiLng);
        m.addProperty("timeEstimated", String.valueOf(t.minutes));
    }

    private static byte[] defaultPhoto() {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xF2C200));
            g.fillRect(0, 0, 64, 64);
            g.setColor(new Color(0x333333));
            g.fillOval(20, 8, 24, 24);
            g.fillRect(12, 36, 40, 28);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException | Error e) {
            return null;
        }
    }
}
