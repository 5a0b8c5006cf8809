/*
 * Turns a latitude and longitude into a readable place such as "3.1 mi E of City, ST", using a
 * read-only SQLite file copied from the app assets. reverse_geocode opens that file once per
 * process, then narrows jurisdictions and then cities by bounding-box queries. When more than one
 * candidate remains, it tests the point against each candidate's compressed outline with
 * decompress and contains_coordinate. The resulting ReverseGeocodeLocation keeps the distance and
 * bearing from the city's reference point, and displayLocation turns these into text in miles or
 * kilometres with a compass point. The helper classes are non-static inner classes, so they need
 * an enclosing ReverseGeocode instance.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReverseGeocode {

    private static final String TAG = "ReverseGeocode";
    /**
     * Static and created lazily by the first reverse_geocode call, so every ReverseGeocode object
     * in the process shares one open database. It also keeps a reference to the ReverseGeocode
     * that first created it.
     */
    private static ReverseGeocodeDatabase instance;

    public class Coordinate {
        Double lat;
        Double lon;

        public Coordinate(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public String toString() {
            return "[" + lat + ", " + lon + "]";
        }
    }

    /**
     * One row of the jurisdictions table. The min/max values form the bounding box used by the
     * query, and shape is the compressed outline read by decompress.
     */
    public class Jurisdiction {
        int id;
        String name;
        String abbr;
        String country;
        Double min_lat;
        Double min_lon;
        Double max_lat;
        Double max_lon;
        String shape;
    }

    public class City {
        int id;
        int jurisdiction_id;
        String name;
        Double lat;
        Double lon;
        Double min_lat;
        Double min_lon;
        Double max_lat;
        Double max_lon;
        String shape;
    }

    /**
     * Result of a lookup. When no city is found, distance and bearing stay 0 and city stays null,
     * and toString then shows only the jurisdiction.
     */
    public class ReverseGeocodeLocation {
        public static final double RADIUS = 6371; // km
        public String jurisdiction;
        public String city;
        public double distance; // km
        public double bearing;  // degrees

        /**
         * Great-circle distance in kilometres on a sphere of RADIUS. For example, one degree of
         * latitude along a meridian gives about 0.01745 rad times 6371, or roughly 111.2 km.
         */
        public double distance(double lat1, double lon1, double lat2, double lon2) //haversine formula
        {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            lat1 = Math.toRadians(lat1);
            lat2 = Math.toRadians(lat2);

            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.pow(Math.sin(dLon / 2), 2) * Math.cos(lat2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            return RADIUS * c;
        }

        /**
         * Treats the latitude and longitude differences in radians as flat y and x. atan2 gives an
         * angle counter-clockwise from east, and 90 minus it turns that into degrees clockwise
         * from north. Due north (y>0, x=0) gives 0; due east (y=0, x>0) gives 90. Adding 360
         * before the modulo keeps the result in [0, 360).
         */
        double bearing(double lat1, double lon1, double lat2, double lon2) {
            double phi1 = Math.toRadians(lat1); // φ is latitude, λ is longitude
            double lambda1 = Math.toRadians(lon1);
            double phi2 = Math.toRadians(lat2);
            double lambda2 = Math.toRadians(lon2);
            double y = phi2 - phi1;
            double x = lambda2 - lambda1;
            return (90 - Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        }

        public String toString() {
            return toString(false);
        }

        /**
         * distance and bearing are primitives boxed here, so displayLocation's null branch never
         * applies to this path.
         */
        public String toString(boolean displayMetric) {
            return displayLocation(city, jurisdiction, distance, bearing, displayMetric);
        }
    }

    // start reverse geocode

    /**
     * Decompresses a shape string into coordinates. Each value is read in
     * 5-bit chunks from CHARACTER_MAP; a chunk below 32 ends the value.
     */

    private static final String CHARACTER_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    /**
     * Values come in pairs. Each pair holds a longitude delta and a latitude delta, so the
     * returned list has one Coordinate per pair, in the order the shape gives them. An empty
     * string yields an empty list.
     */
    public List<Coordinate> decompress(String shape) {

        int lat = 0;
        int lon = 0;

        List<Coordinate> coordinates = new ArrayList<Coordinate>();

        for (int i = 0; i < shape.length(); ) {
            long z = 0;
            // Each character gives 6 bits: the low 5 are data placed at shift n, and index 32 or
            // above means another character follows. For example, a value needing 10 bits takes
            // two characters, the first with index 32 or above.
            for (int n = 0; ; n += 5) {
                int p = CHARACTER_MAP.indexOf(shape.charAt(i));
                i++;

                z |= (p & 0x1fL) << n;
                if (p < 32) break;
            }

            {

                // Decode pair
                int w = (int) ((Math.sqrt(8L * z + 5L) - 1) / 2);
                // w is the triangular row found from the square root of z, and t is the offset
                // into that row. For example, z=4 gives w=2 (sqrt(37)≈6.08, minus 1, halved ≈2.54)
                // and t=4-3=1, so x=1 and y=1.
                int t = (int) (z - w * (w + 1L) / 2L);
                int x = w - t;
                int y = t;

                /* Decode
                 * Basically reverses the operations done in the encode fucntion
                 * This process is for decoding signed numbers (positive and negative)
                 */
                x = (x >> 1) ^ (-(x & 1));
                // Zigzag decoding: even values map to non-negative numbers and odd values to
                // negative ones. 0→0, 1→-1, 2→1, 3→-2; the x=1, y=1 pair above becomes -1, -1.
                y = (y >> 1) ^ (-(y & 1));

                /* Reconstruct
                 * The coordinates are made up of deltas from the previous pair. We can
                 * recreate the absolute position by simple adding the previous
                 * coordinate.
                 */
                lon += x;
                lat += y;

                /* The decoded coordinates are off by a precission factor of 1x10^5. Here
                 * we scale them to get the exact coordinates
                 */
                double clon = lon * 1e-05;
                // Latitude is stored first in Coordinate even though longitude is decoded first.
                double clat = lat * 1e-05;
                coordinates.add(new Coordinate(clat, clon));
            }
        }

        return coordinates;
    }

    /**
     * Even-odd ray cast. It counts how many polygon edges cross the point's longitude line below
     * the point's latitude; an odd count means inside. Fewer than one decoded point leaves the
     * result false.
     */
    public boolean contains_coordinate(Double lat, Double lon, String shape) {
        boolean result = false;
        List<Coordinate> coordinates = decompress(shape);

        // point-in-polygon test (ray casting)
        final int sides = coordinates.size();
        // Flipped once per qualifying edge crossing, so its final value gives the parity of the
        // count.
        boolean pointStatus = false;


        for (int i = 0; i < sides; i++) {
            // Pairs each vertex with the one before it, and the first vertex with the last, so the
            // outline is closed even when the shape does not repeat its first point.
            int prev = (i == 0 ? sides : i) - 1;

            Coordinate p1 = coordinates.get(i);
            Coordinate p2 = coordinates.get(prev);

            // Test if a point is within a polygon
            if ((p1.lon > lon) != (p2.lon > lon)) {
                // Interpolates the edge's latitude at the point's longitude. For example, an edge
                // from (0,0) to (10,10) at lon=4 gives lat 4, and a point at lat 2 counts as a
                // crossing.
                if (lat < (p2.lat - p1.lat) * (lon - p1.lon) / (p2.lon - p1.lon) + p1.lat) {
                    pointStatus = !pointStatus;
                }
            }
        }

        result = pointStatus;

        return result;
    }

    /**
     * Always returns a location object, even when nothing matches; in that case both names are
     * null and the text form is empty.
     */
    public ReverseGeocodeLocation reverse_geocode(Context context, Double lat, Double lon) {
        DebugLog.d(TAG, "----------------------------------------");

        // The first call in a process copies the asset database over the local file and then opens
        // it; later calls reuse the static instance. createDatabase reports its own errors, so a
        // failed copy still goes on to openDatabase.
        if (instance == null) {
            instance = new ReverseGeocodeDatabase(context);
            instance.createDatabase();
            instance.openDatabase();
        }

        ReverseGeocodeLocation location = new ReverseGeocodeLocation();
        List<Jurisdiction> potentials = instance.getJurisdictions(lat, lon);
        Jurisdiction j = null;
        // A single bounding-box match is accepted without the outline test. With several matches,
        // the first whose shape contains the point wins; with none, j stays null.
        if (potentials.size() == 1) {
            j = potentials.get(0);
        } else {
            for (Jurisdiction j1 : potentials) {
                if (contains_coordinate(lat, lon, j1.shape)) {
                    j = j1;
                    break;
                }
            }
        }

        if (j != null) {
            List<City> potentialCities = instance.getCities(j.id, lat, lon);
            City c = null;
            if (potentialCities.size() == 1) {
                c = potentialCities.get(0);
            } else {
                for (City c1 : potentialCities) {
                    if (contains_coordinate(lat, lon, c1.shape)) {
                        c = c1;
                        break;
                    }
                }
            }

            // The abbreviation is used only with a city, giving "City, ST"; otherwise the full
            // jurisdiction name is shown alone.
            location.jurisdiction = (c == null ? j.name : j.abbr);
            if (c != null) {
                location.city = c.name;
                // Both values are measured from the city's stored reference point to the queried
                // point, so the bearing says which direction the point lies from the city.
                location.distance = location.distance(c.lat, c.lon, lat, lon);
                location.bearing = location.bearing(c.lat, c.lon, lat, lon);
            } else {
                DebugLog.e(TAG, "no city found");
            }
        } else {
            DebugLog.e(TAG, "no jurisdiction found");
        }

        DebugLog.d(TAG, "reverse_geocode: " + lat + ", " + lon + "   " + location.toString() + " -- distance: " + location.distance + " bearing: " + location.bearing);
        DebugLog.d(TAG, "----------------------------------------");

        return location;
    }

    // end reverse geocode

    public class ReverseGeocodeDatabase extends SQLiteOpenHelper {
        private static final String TAG = "ReverseGeocodeDatabase";

        public static final String DATABASE_NAME = "kt_gis.sqlite";
        public static final int DATABASE_VERSION = 5;

        private Context context;

        SQLiteDatabase database;

        public ReverseGeocodeDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Makes sure the databases directory and file exist, then writes the asset over the file.
         * checkDatabase only logs whether a valid file existed; its result is not used to skip the
         * copy. Any exception is logged and swallowed.
         */
        public void createDatabase() {
            DebugLog.i(TAG, "createDatabase");

            try {
                checkDatabase();

                // Opening and closing through the helper makes SQLite create the directory and an
                // empty file, so the FileOutputStream below has a path to write to.
                SQLiteDatabase db_Read = this.getReadableDatabase();
                db_Read.close();

                copyDatabase();
            } catch (Exception e) {
                DebugLog.e(TAG, "createDatabase error: " + e.toString());
            }
        }

        // check if the database exists
        private boolean checkDatabase() {
            // Stays null when the open throws, and that null is how a missing or unreadable file
            // is reported.
            SQLiteDatabase checkDB = null;
            try {
                String path = getDatabaseFile();
                checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException error) {
                DebugLog.w(TAG, "checkDatabase exception: " + error.toString());
            }

            if (checkDB != null) {
                checkDB.close();
            }

            File file = new File(getDatabaseFile());
            DebugLog.i(TAG, "checkDatabase: " + String.valueOf(checkDB) + "    file: " + String.valueOf(file) + "    length: " + String.valueOf(file.length()));

            return checkDB == null ? false : true;
        }

        // copy the database from assets
        private void copyDatabase() throws IOException {
            // The asset is read under the same name as the destination file, and the output
            // replaces any existing file. Both streams are closed in finally blocks even if the
            // copy fails partway.
            InputStream myInput = context.getAssets().open(DATABASE_NAME);
            try {
                String outFileName = getDatabaseFile();
                OutputStream myOutput = new FileOutputStream(outFileName);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, which ends the loop; each chunk is
                    // at most 1024 bytes.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                } finally {
                    myOutput.close();
                }
            } finally {
                myInput.close();
            }

            File file = new File(getDatabaseFile());
            DebugLog.i(TAG, "copyDatabase: " + String.valueOf(file) + "    length: " + String.valueOf(file.length()));
        }

        // open the database
        public void openDatabase() {
            try {
                // Opened read-only by direct path, bypassing the helper's version handling, so
                // onCreate and onUpgrade never see this handle.
                database = SQLiteDatabase.openDatabase(getDatabaseFile(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                // On failure, database keeps its previous value, which is null on first use. The
                // remote log reports whether the file exists and its length, to help tell a
                // missing copy from a corrupt one.
                File file = null;
                if (getDatabaseFile() != null) {
                    file = new File(getDatabaseFile());
                }
                RemoteLogUtil.sendRemoteLog(context, "reverse geocode database cannot be opened: " + getDatabaseFile() +
                        (file != null ? "  file.exists: " + file.exists() + "  file.length: " + file.length() : "") +
                        "  database: " + database + "  exception: " + e.toString()
                );

                e.printStackTrace();
            }
        }

        /**
         * Builds the path as the app data directory plus "/databases/" plus the file name,
         * matching where the helper creates its file.
         */
        public String getDatabaseFile() {
            return context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
        }

        @Override
        public synchronized void close() {
            // Closes the directly opened handle first, then any handle the helper itself holds.
            if (database != null) {
                database.close();
            }

            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only logs; the schema and data come from the copied asset, not from SQL run here.
            DebugLog.d(TAG, "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs, so raising DATABASE_VERSION runs no migration; new data arrives by the
            // asset copy in createDatabase.
            DebugLog.i(TAG, "onUpgrade: " + String.valueOf(db) + "  oldVersion: " + oldVersion + "  newVersion: " + newVersion);
        }

        /**
         * Returns every jurisdiction whose bounding box strictly contains the point, in database
         * order. It returns an empty list when the database cannot be opened or the query fails.
         */
        public List<Jurisdiction> getJurisdictions(Double lat, Double lon) {
            List<Jurisdiction> jurisdictions = new ArrayList<Jurisdiction>();

            try {
                // Retries the open on each call while it keeps failing, which also sends a remote
                // log each time.
                if (database == null) {
                    openDatabase();
                }

                if (database != null) {
                    // Strict comparisons exclude points lying exactly on a box edge. The
                    // coordinates are bound as strings built by String.valueOf.
                    Cursor cursor = database.query(
                            "jurisdictions", //table
                            null, // colums
                            "min_lat < ? AND max_lat > ? AND min_lon < ? AND max_lon > ?",
                            new String[]{String.valueOf(lat), String.valueOf(lat), String.valueOf(lon), String.valueOf(lon)}, // selection selectionArgs
                            null, // group by
                            null, // having
                            null // order by
                    );

                    try {
                    // Stays empty when no rows match; each row is read by column name, so the
                    // column order does not matter.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            // A row that fails to read is skipped and the rest are still returned.
                            try {
                                Jurisdiction jurisdiction = new Jurisdiction();
                                jurisdiction.id = cursor.getInt(cursor.getColumnIndex("id"));
                                jurisdiction.name = cursor.getString(cursor.getColumnIndex("name"));
                                jurisdiction.abbr = cursor.getString(cursor.getColumnIndex("abbr"));
                                jurisdiction.country = cursor.getString(cursor.getColumnIndex("country"));
                                jurisdiction.min_lat = cursor.getDouble(cursor.getColumnIndex("min_lat"));
                                jurisdiction.min_lon = cursor.getDouble(cursor.getColumnIndex("min_lon"));
                                jurisdiction.max_lat = cursor.getDouble(cursor.getColumnIndex("max_lat"));
                                jurisdiction.max_lon = cursor.getDouble(cursor.getColumnIndex("max_lon"));
                                jurisdiction.shape = cursor.getString(cursor.getColumnIndex("shape"));

                                jurisdictions.add(jurisdiction);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        while (cursor.moveToNext());
                    }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jurisdictions;
        }

        /**
         * Same pattern as getJurisdictions, also limited to the given jurisdiction id, so cities
         * in other jurisdictions are never returned.
         */
        public List<City> getCities(int jurisdictionID, Double lat, Double lon) {
            List<City> cities = new ArrayList<City>();

            try {
                if (database == null) {
                    openDatabase();
                }

                if (database != null) {
                    Cursor cursor = database.query(
                            "cities", //table
                            null, // colums
                            "jurisdiction_id = ? AND min_lat < ? AND max_lat > ? AND min_lon < ? AND max_lon > ?",
                            new String[]{String.valueOf(jurisdictionID), String.valueOf(lat), String.valueOf(lat), String.valueOf(lon), String.valueOf(lon)}, // selection selectionArgs
                            null, // group by
                            null, // having
                            null // order by
                    );

                    try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            try {
                                City city = new City();
                                city.id = cursor.getInt(cursor.getColumnIndex("id"));
                                city.jurisdiction_id = cursor.getInt(cursor.getColumnIndex("jurisdiction_id"));
                                city.name = cursor.getString(cursor.getColumnIndex("name"));
                                city.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                                city.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                                city.min_lat = cursor.getDouble(cursor.getColumnIndex("min_lat"));
                                city.min_lon = cursor.getDouble(cursor.getColumnIndex("min_lon"));
                                city.max_lat = cursor.getDouble(cursor.getColumnIndex("max_lat"));
                                city.max_lon = cursor.getDouble(cursor.getColumnIndex("max_lon"));
                                city.shape = cursor.getString(cursor.getColumnIndex("shape"));

                                cities.add(city);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        while (cursor.moveToNext());
                    }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return cities;
        }
    }

    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Maps degrees to one of eight points. Integer division gives 45-degree sectors with a
     * 22-degree offset (SEG_SIZE/2 is 22, not 22.5). For example, 350 gives (372%360)/45 = 0, "N",
     * and 100 gives 122/45 = 2, "E".
     */
    private static String compass_point(double bearing) {
        final int SEG_SIZE = 360 / COMPASS_POINTS.length;
        int index = (int) ((bearing + SEG_SIZE / 2) % 360) / SEG_SIZE;
        // A negative bearing gives a negative index and an empty string instead of an exception.
        return (index >= 0 && index < COMPASS_POINTS.length ? COMPASS_POINTS[index] : "");
    }

    private static String getLocationName(String city, String jurisdiction) {
        return (TextUtils.isEmpty(city) ? jurisdiction : city + ", " + jurisdiction);
    }

    /**
     * Returns the shortest text the data allows: empty without a jurisdiction, the jurisdiction
     * alone without a city, and "City, ST" without distance or bearing or within one mile.
     */
    public static String displayLocation(String city, String jurisdiction, Double distance, Double bearing, boolean displayMetric) {
        if (TextUtils.isEmpty(jurisdiction)) {
            return "";
        }

        if (TextUtils.isEmpty(city)) {
            return jurisdiction;
        }

        if (bearing == null || distance == null) {
            return getLocationName(city, jurisdiction);
        }

        // Rounds to one decimal place; for example 5 km gives 5.0 km and 5*0.621371 = 3.106855,
        // which rounds to 3.1 mi.
        double distance_km = (double) Math.round(distance * 10) / 10;
        double distance_mi = (double) Math.round(distance * 0.621371 * 10) / 10;

        // 1.609344 km is one mile, so points closer than that show just the place name in either
        // unit system.
        if (distance < 1.609344) {
            return getLocationName(city, jurisdiction);
        }

        // String.format uses the default locale, so some locales show a comma as the decimal mark.
        // For example, 5 km east in imperial units gives "3.1 mi E of City, ST".
        return String.format("%.1f", (displayMetric ? distance_km : distance_mi)) + " " + (displayMetric ? "km" : "mi") + " " + compass_point(bearing) + " of " + getLocationName(city, jurisdiction);
    }

}
