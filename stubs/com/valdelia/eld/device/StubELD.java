/*
 * Stand-in for the in-truck ELD device (the box on the vehicle's diagnostic port that the app
 * reaches over a Bluetooth RFCOMM link, see service/ELDService). The device is not to be had
 * here, so this plays it on the far end of the app's socket under Robolectric's Bluetooth shadows
 * (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothSocket, whose piped streams carry
 * the bytes). It only runs inside Robolectric.
 *
 * It keeps the vehicle's state (ignition, speed, odometer, engine hours, position, its own clock)
 * and an event log, and speaks the app's frame protocol: JSON objects ending in "}\r\n". On a new
 * link it sends "auth" with a nonce; the app answers with its login (driver_id and a token, the
 * RSA-encrypted "nonce::bt_mac" under this device's public key, which the vehicle record carries);
 * the device checks it and answers "socket_connected" (or "auth_failed", "bad_clock",
 * "socket_busy", "unexpected_driver"), then sends its unacknowledged events one at a time
 * (vehicle_moving, vehicle_stopped, engine_start, engine_stop, hourly_breadcrumb,
 * intermediate_driving), each with num_events = events still queued behind it, and a heartbeat
 * when it has nothing to send. An event leaves the log only when the app acks its event_id.
 * Firmware upgrades and server-requested actions are not played.
 */
package com.valdelia.eld.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

import static org.robolectric.shadow.api.Shadow.extract;

public class StubELD {

    /** The service record the device publishes (ELDService tries it and the generic serial one). */
    public static final String SERVICE_UUID = "6999f4e0-ee72-4d34-a4e5-611ba4e421cb";

    /** Speed (km/h) from which the vehicle counts as moving; it counts as stopped at 0. */
    public static final double MOVING_SPEED_KPH = 8.0;

    private static final long HEARTBEAT_MS = 4000;
    private static final long HOUR_MS = 3600 * 1000L;
    private static final String FRAME_END = "}\r\n";

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String btMac;
    private final String identifier;
    private final String model;
    private final String vin;
    private final int swPkgVersion;
    private final KeyPair keyPair;

    // vehicle state
    private boolean ignitionOn;
    private double speedKph;
    private boolean moving;
    private double odometerKm;
    private double engineHours;
    private double odometerAtIgnition;
    private double engineHoursAtIgnition;
    private double lat, lon;
    private boolean gpsFix;
    private long lastSimMs;
    private long movingSinceMs;

    // the device's own clock: the host clock plus an offset that the phone's login may set
    private long clockOffsetMs;
    private boolean clockSet = true;

    // event log, oldest first; an event stays until acked
    private final List<Map<String, Object>> events = new ArrayList<>();
    private int eventSequence;

    // drivers: the one logged in on the current (or last) link, and another phone holding the device
    private Integer driverId;
    private Integer otherPhoneDriverId;
    private boolean brokeOut;

    // link
    private volatile boolean running;
    private boolean inRange = true;
    private Thread thread;
    private BluetoothSocket socket;
    private OutputStream toPhone;
    private InputStream fromPhone;
    private final StringBuilder received = new StringBuilder();
    private String nonce;
    private boolean loggedIn;
    private Map<String, Object> awaitingAck;
    private long lastSentMs;
    private final List<Map<String, Object>> framesSent = new ArrayList<>();
    private final List<Map<String, Object>> framesReceived = new ArrayList<>();

    public StubELD(String btMac, String identifier, String vin) {
        this.btMac = btMac.toUpperCase(Locale.US);
        this.identifier = identifier;
        this.model = "lbb-2";
        this.vin = vin;
        this.swPkgVersion = 1;
        this.lastSimMs = now();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // =====================================================================
    // Identity, as the fleet records it on the vehicle's eld_device
    // =====================================================================

    public String getBtMac() { return btMac; }
    public String getIdentifier() { return identifier; }
    public int getSwPkgVersion() { return swPkgVersion; }

    /** The device's RSA public key (X.509, PEM), which the app encrypts its login token with. */
    public String getPublicKey() {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----";
    }

    // =====================================================================
    // Power and radio
    // =====================================================================

    /**
     * Powers the device up: it shows up to the phone's Bluetooth adapter at its address, accepts
     * pairing, publishes its service record and waits for the phone's RFCOMM connection.
     */
    public synchronized void powerOn() {
        BluetoothDevice device = remoteDevice();
        ShadowBluetoothDevice shadow = extract(device);
        shadow.setName("ELD " + identifier);
        shadow.setCreatedBond(true);
        shadow.setFetchUuidsWithSdpResult(true);
        shadow.setUuids(new ParcelUuid[] { ParcelUuid.fromString(SERVICE_UUID) });
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "stub-eld-" + identifier);
        thread.setDaemon(true);
        thread.start();
    }

    /** Powers the device down: the link drops and nothing answers the phone's connection attempts. */
    public void powerOff() {
        synchronized (this) {
            running = false;
            endLink("power off");
            refuseConnections();
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone leaves radio range: the link drops and connection attempts fail until it is back. */
    public synchronized void outOfRange() {
        inRange = false;
        endLink("out of range");
        refuseConnections();
    }

    public synchronized void backInRange() {
        inRange = true;
        ShadowBluetoothDevice.reset();
    }

    /** Another driver's phone holds the device (null: released). */
    public synchronized void setOtherPhoneDriver(Integer otherDriverId) {
        otherPhoneDriverId = otherDriverId;
    }

    // =====================================================================
    // The vehicle
    // =====================================================================

    public synchronized void setOdometer(double km) { simulate(now()); odometerKm = km; }
    public synchronized void setEngineHours(double hours) { simulate(now()); engineHours = hours; }
    public synchronized void setPosition(double latitude, double longitude) {
        lat = latitude;
        lon = longitude;
        gpsFix = true;
    }

    /** The device's clock is lost (as after a power cut with a flat clock battery). */
    public synchronized void loseClock() {
        clockSet = false;
    }

    public synchronized void ignitionOn() {
        if (!ignitionOn) {
            simulate(now());
            ignitionOn = true;
            odometerAtIgnition = odometerKm;
            engineHoursAtIgnition = engineHours;
            record("engine_start", now());
        }
    }

    public synchronized void ignitionOff() {
        if (ignitionOn) {
            setSpeed(0);
            ignitionOn = false;
            record("engine_stop", now());
        }
    }

    /** Drives at the given speed (km/h); the odometer and engine hours run on from now. */
    public synchronized void setSpeed(double kph) {
        long now = now();
        simulate(now);
        if (kph > 0 && !ignitionOn) {
            ignitionOn();
        }
        speedKph = kph;
        if (!moving && kph >= MOVING_SPEED_KPH) {
            moving = true;
            movingSinceMs = now;
            record("vehicle_moving", now);
        } else if (moving && kph == 0) {
            moving = false;
            record("vehicle_stopped", now);
        }
    }


    // =====================================================================
    // What the test can look at
    // =====================================================================

    public synchronized boolean isLoggedIn() { return loggedIn; }
    public synchronized Integer getDriverId() { return driverId; }
    public synchronized List<Map<String, Object>> getFramesSent() { return new ArrayList<>(framesSent); }
    public synchronized List<Map<String, Object>> getFramesReceived() { return new ArrayList<>(framesReceived); }

    // =====================================================================
    // Inside
    // =====================================================================

    private long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private BluetoothDevice remoteDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btMac);
    }

    /** Runs the vehicle on to the given time: odometer, engine hours, hourly records. */
    private void simulate(long until) {
        while (true) {
            // the next hourly breadcrumb (each hour boundary, with the odometer at that moment)
            // and the next intermediate driving record (each hour of continuous driving)
            long nextHour = (lastSimMs / HOUR_MS + 1) * HOUR_MS;
            long nextDriving = moving ? movingSinceMs + HOUR_MS : Long.MAX_VALUE;
            long next = Math.min(nextHour, nextDriving);
            if (next > until) {
                break;
            }
            advance(next - lastSimMs);
            lastSimMs = next;
            if (next == nextHour) {
                record("hourly_breadcrumb", next).put("hour", serverTime(next));
            }
            if (next == nextDriving) {
                record("intermediate_driving", next);
                movingSinceMs = next;
            }
        }
        if (until > lastSimMs) {
            advance(until - lastSimMs);
            lastSimMs = until;
        }
    }

    private void advance(long ms) {
        double hours = ms / (double) HOUR_MS;
        odometerKm += speedKph * hours;
        if (ignitionOn) {
            engineHours += hours;
        }
    }

    /** Adds an event to the log, stamped with the vehicle's state now. */
    private Map<String, Object> record(String type, long timeMs) {
        Map<String, Object> event = snapshot(type, timeMs);
        event.put("offline_id", UUID.randomUUID().toString());
        event.put("event_id", ++eventSequence);
        events.add(event);
        return event;
    }

    private Map<String, Object> snapshot(String type, long timeMs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("identifier", identifier);
        m.put("model", model);
        m.put("sw_pkg_version", swPkgVersion);
        m.put("created_epoch", timeMs / 1000);
        m.put("driver_id", loggedIn ? driverId : null);
        m.put("vin", vin);
        m.put("veh_odo", round(odometerKm));
        m.put("veh_eng_hrs", round(engineHours));
        m.put("lbb_accumulated_odo", ignitionOn ? round(odometerKm - odometerAtIgnition) : 0.0);
        m.put("lbb_elapsed_hrs", ignitionOn ? round(engineHours - engineHoursAtIgnition) : 0.0);
        m.put("gps_lat", gpsFix ? lat : 0.0);
        m.put("gps_lon", gpsFix ? lon : 0.0);
        m.put("gps_accuracy", gpsFix ? 5.0 : -1.0);
        return m;
    }

    private static double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }

    private static String serverTime(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private void loop() {
        while (running) {
            synchronized (this) {
                try {
                    tick();
                } catch (Exception e) {
                    endLink("error: " + e);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tick() throws IOException {
        long now = now();
        simulate(now);

        if (socket == null) {
            if (!inRange) {
                return;
            }
            // the phone's RFCOMM socket to this device (Robolectric hands out one shared socket)
            BluetoothSocket candidate = remoteDevice().createRfcommSocketToServiceRecord(UUID.fromString(SERVICE_UUID));
            if (candidate != null && candidate.isConnected()) {
                ShadowBluetoothSocket shadow = extract(candidate);
                socket = candidate;
                toPhone = shadow.getInputStreamFeeder();
                fromPhone = shadow.getOutputStreamSink();
                received.setLength(0);
                loggedIn = false;
                awaitingAck = null;
                nonce = UUID.randomUUID().toString();
                Map<String, Object> auth = snapshot("auth", now);
                auth.put("nonce", nonce);
                send(auth, 0);
            }
            return;
        }

        if (!socket.isConnected()) {
            endLink("closed by the phone");
            return;
        }

        int available = fromPhone.available();
        if (available > 0) {
            byte[] bytes = new byte[available];
            int read = fromPhone.read(bytes);
            received.append(new String(bytes, 0, read, StandardCharsets.UTF_8));
            int end;
            while (socket != null && (end = received.indexOf(FRAME_END)) >= 0) {
                String frame = received.substring(0, end + 1);
                received.delete(0, end + FRAME_END.length());
                @SuppressWarnings("unchecked")
                Map<String, Object> message = mapper.readValue(frame, Map.class);
                framesReceived.add(message);
                if (loggedIn) {
                    handleAck(message);
                } else {
                    handleLogin(message, now);
                }
            }
        }

        if (socket != null && loggedIn && awaitingAck == null) {
            if (!events.isEmpty()) {
                send(events.get(0), events.size() - 1);
            } else if (now - lastSentMs >= HEARTBEAT_MS) {
                Map<String, Object> heartbeat = snapshot("heartbeat", now);
                heartbeat.put("event_id", 0);
                send(heartbeat, 0);
            }
        }
    }

    private void handleLogin(Map<String, Object> login, long now) throws IOException {
        Number loginDriver = (Number) login.get("driver_id");
        if (!tokenValid((String) login.get("token")) || loginDriver == null) {
            send(snapshot("auth_failed", now), 0);
            return;
        }
        int driver = loginDriver.intValue();
        boolean force = Boolean.TRUE.equals(login.get("force"));

        if (login.get("time") instanceof Number) {
            // the phone sets the device's clock
            long offset = ((Number) login.get("time")).longValue() * 1000L - System.currentTimeMillis();
            long shift = offset - clockOffsetMs;
            clockOffsetMs = offset;
            lastSimMs += shift;
            movingSinceMs += shift;
            lastSentMs += shift;
            clockSet = true;
            now = now();
        }
        if (!clockSet) {
            send(snapshot("bad_clock", now), 0);
            return;
        }
        if (login.get("delete_events_before_epoch") instanceof Number) {
            long before = ((Number) login.get("delete_events_before_epoch")).longValue();
            events.removeIf(e -> ((Number) e.get("created_epoch")).longValue() < before);
        }

        if (otherPhoneDriverId != null) {
            Map<String, Object> busy = snapshot("socket_busy", now);
            busy.put("driver_id", otherPhoneDriverId);
            send(busy, 0);
            return;
        }
        if (brokeOut && driverId != null && driverId != driver && !force) {
            // the last driver lost the link while driving and has not logged in since
            Map<String, Object> unexpected = snapshot("unexpected_driver", now);
            unexpected.put("driver_id", driver);
            unexpected.put("driver_id_was", driverId);
            unexpected.put("forcible", !moving);
            send(unexpected, 0);
            return;
        }

        Integer driverWas = driverId;
        driverId = driver;
        loggedIn = true;
        Map<String, Object> connected = snapshot("socket_connected", now);
        connected.put("offline_id", UUID.randomUUID().toString());
        connected.put("event_id", ++eventSequence);
        connected.put("driver_id_was", driverWas);
        connected.put("broke_out", brokeOut);
        connected.put("forced", force);
        brokeOut = false;
        send(connected, events.size());
    }

    /** The login token is base64 of RSA("nonce::mac") under this device's public key. */
    private boolean tokenValid(String token) {
        if (token == null || nonce == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String payload = new String(cipher.doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.UTF_8);
            int split = payload.indexOf("::");
            return split > 0 && payload.substring(0, split).equals(nonce) && payload.substring(split + 2).equalsIgnoreCase(btMac);
        } catch (Exception e) {
            return false;
        }
    }

    private void handleAck(Map<String, Object> ack) {
        if (awaitingAck != null && ack.get("ack") instanceof Number
                && ((Number) ack.get("ack")).intValue() == ((Number) awaitingAck.get("event_id")).intValue()) {
            events.remove(awaitingAck);
            awaitingAck = null;
        }
    }

    private void send(Map<String, Object> message, int numEvents) throws IOException {
        Map<String, Object> frame = new LinkedHashMap<>(message);
        frame.put("sent_epoch", now() / 1000);
        frame.put("num_events", numEvents);
        // everything the app acks is awaited before the next frame goes out
        if (!"auth".equals(frame.get("type")) && frame.containsKey("event_id")) {
            awaitingAck = message;
        }
        toPhone.write((mapper.writeValueAsString(frame) + "\r\n").getBytes(StandardCharsets.UTF_8));
        toPhone.flush();
        framesSent.add(frame);
        lastSentMs = now();
    }

    /** Drops the link. A driver's link lost while the vehicle moves is reported as broke_out. */
    private void endLink(String why) {
        if (socket == null) {
            return;
        }
        if (loggedIn && moving) {
            brokeOut = true;
        }
        try {
            toPhone.close();
        } catch (IOException e) {
            // already closed
        }
        socket = null;
        toPhone = null;
        fromPhone = null;
        loggedIn = false;
        awaitingAck = null;
        nonce = null;
        // a fresh socket for the phone's next connection attempt
        ShadowBluetoothDevice.reset();
        if (!inRange) {
            refuseConnections();
        }
    }

    /** Out of range nothing answers: the phone's next socket fails to connect. */
    private void refuseConnections() {
        try {
            BluetoothSocket dead = remoteDevice().createRfcommSocketToServiceRecord(UUID.fromString(SERVICE_UUID));
            ShadowBluetoothSocket shadow = extract(dead);
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            dead.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
