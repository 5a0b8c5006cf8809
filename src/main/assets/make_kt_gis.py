#!/usr/bin/env python3
"""Writes kt_gis.sqlite beside this script: the offline geographic database that
util/ReverseGeocode.java reads for reverse geocoding.

Plainest working form: a few US states and Canadian provinces as simplified outlines, and some
of their cities, each city as a diamond-shaped area around its centre.

Tables and columns are the ones ReverseGeocode's queries read:
  jurisdictions(id, name, abbr, country, min_lat, min_lon, max_lat, max_lon, shape)
  cities(id, jurisdiction_id, name, lat, lon, min_lat, min_lon, max_lat, max_lon, shape)
A shape is the text ReverseGeocode.decompress reads: for each vertex, the change in longitude and
latitude from the vertex before (the first from 0, 0), in units of 1e-5 degree; each change
zigzag-coded (0, -1, 1, -2, 2 -> 0, 1, 2, 3, 4), the pair (x = longitude, y = latitude) joined
by Cantor pairing z = (x + y)(x + y + 1) / 2 + y, and z written 5 bits per character, least
significant first, with 32 added to every character but the last (the character is
CHARACTER_MAP[value]).

Run: python3 make_kt_gis.py   (python3 standard library only)
"""
import math
import os
import sqlite3

CHARACTER_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"

# name, abbreviation, country, outline as (lat, lon) vertices
JURISDICTIONS = [
    ("Colorado", "CO", "US", [(37.0, -109.05), (41.0, -109.05), (41.0, -102.05), (37.0, -102.05)]),
    ("Wyoming", "WY", "US", [(41.0, -111.05), (45.0, -111.05), (45.0, -104.05), (41.0, -104.05)]),
    # Utah without its north-east corner, which is Wyoming's
    ("Utah", "UT", "US", [(37.0, -114.05), (42.0, -114.05), (42.0, -111.05), (41.0, -111.05),
                          (41.0, -109.05), (37.0, -109.05)]),
    ("Alberta", "AB", "CA", [(49.0, -114.06), (50.0, -114.7), (51.3, -116.0), (52.5, -118.0),
                             (53.8, -120.0), (60.0, -120.0), (60.0, -110.0), (49.0, -110.0)]),
    ("Saskatchewan", "SK", "CA", [(49.0, -110.0), (60.0, -110.0), (60.0, -102.0), (49.0, -101.36)]),
    ("Manitoba", "MB", "CA", [(49.0, -101.36), (60.0, -102.0), (60.0, -94.8), (56.85, -88.9),
                              (52.8, -95.15), (49.0, -95.15)]),
]

# name, state abbreviation, centre lat, lon, half height and half width of the diamond (degrees)
CITIES = [
    ("Denver", "CO", 39.7392, -104.9903, 0.25, 0.3),
    ("Boulder", "CO", 40.0150, -105.2705, 0.12, 0.15),
    ("Colorado Springs", "CO", 38.8339, -104.8214, 0.25, 0.3),
    ("Fort Collins", "CO", 40.5853, -105.0844, 0.2, 0.25),
    ("Grand Junction", "CO", 39.0639, -108.5506, 0.25, 0.3),
    ("Cheyenne", "WY", 41.1400, -104.8202, 0.2, 0.25),
    ("Casper", "WY", 42.8501, -106.3252, 0.25, 0.3),
    ("Rock Springs", "WY", 41.5875, -109.2029, 0.2, 0.25),
    ("Salt Lake City", "UT", 40.7608, -111.8910, 0.2, 0.25),
    ("Provo", "UT", 40.2338, -111.6585, 0.15, 0.2),
    ("Ogden", "UT", 41.2230, -111.9738, 0.15, 0.2),
    ("Calgary", "AB", 51.0447, -114.0719, 0.25, 0.4),
    ("Edmonton", "AB", 53.5461, -113.4938, 0.25, 0.4),
    ("Lethbridge", "AB", 49.6956, -112.8451, 0.2, 0.3),
    ("Regina", "SK", 50.4452, -104.6189, 0.25, 0.35),
    ("Saskatoon", "SK", 52.1332, -106.6700, 0.25, 0.35),
    ("Winnipeg", "MB", 49.8951, -97.1384, 0.25, 0.35),
    ("Brandon", "MB", 49.8485, -99.9501, 0.2, 0.3),
]


def zigzag(v):
    return 2 * v if v >= 0 else -2 * v - 1


def compress(points):
    out = []
    prev_lat = prev_lon = 0
    for lat, lon in points:
        ilat, ilon = round(lat * 1e5), round(lon * 1e5)
        x, y = zigzag(ilon - prev_lon), zigzag(ilat - prev_lat)
        prev_lat, prev_lon = ilat, ilon
        z = (x + y) * (x + y + 1) // 2 + y
        while True:
            chunk = z & 0x1f
            z >>= 5
            out.append(CHARACTER_MAP[chunk | (32 if z else 0)])
            if not z:
                break
    return "".join(out)


def decompress(shape):
    """ReverseGeocode.decompress, step for step (double square root and int casts included)."""
    lat = lon = 0
    coords = []
    i = 0
    while i < len(shape):
        z, n = 0, 0
        while True:
            p = CHARACTER_MAP.index(shape[i])
            i += 1
            z |= (p & 0x1f) << n
            n += 5
            if p < 32:
                break
        w = int((math.sqrt(8 * z + 5) - 1) / 2)
        t = z - w * (w + 1) // 2
        x, y = w - t, t
        x = (x >> 1) ^ (-(x & 1))
        y = (y >> 1) ^ (-(y & 1))
        lon += x
        lat += y
        coords.append((lat, lon))
    return coords


def shape_of(points):
    shape = compress(points)
    assert decompress(shape) == [(round(a * 1e5), round(b * 1e5)) for a, b in points], shape
    return shape


def bounds(points):
    lats = [p[0] for p in points]
    lons = [p[1] for p in points]
    return min(lats), min(lons), max(lats), max(lons)


def main():
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "kt_gis.sqlite")
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
        CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE jurisdictions (id INTEGER PRIMARY KEY, name TEXT, abbr TEXT, country TEXT,
            min_lat REAL, min_lon REAL, max_lat REAL, max_lon REAL, shape TEXT);
        CREATE TABLE cities (id INTEGER PRIMARY KEY, jurisdiction_id INTEGER, name TEXT,
            lat REAL, lon REAL, min_lat REAL, min_lon REAL, max_lat REAL, max_lon REAL, shape TEXT);
        CREATE INDEX cities_jurisdiction_id ON cities (jurisdiction_id);
        CREATE INDEX cities_name ON cities (name);
    """)
    ids = {}
    for name, abbr, country, outline in JURISDICTIONS:
        cur = db.execute("INSERT INTO jurisdictions (name, abbr, country, min_lat, min_lon, max_lat, max_lon, shape)"
                         " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                         (name, abbr, country) + bounds(outline) + (shape_of(outline),))
        ids[abbr] = cur.lastrowid
    for name, abbr, lat, lon, dlat, dlon in CITIES:
        diamond = [(lat - dlat, lon), (lat, lon - dlon), (lat + dlat, lon), (lat, lon + dlon)]
        db.execute("INSERT INTO cities (jurisdiction_id, name, lat, lon, min_lat, min_lon, max_lat, max_lon, shape)"
                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   (ids[abbr], name, lat, lon) + bounds(diamond) + (shape_of(diamond),))
    db.execute("PRAGMA user_version = 5")  # ReverseGeocodeDatabase.DATABASE_VERSION
    db.commit()
    db.execute("VACUUM")
    db.close()
    print("wrote", path, os.path.getsize(path), "bytes")


if __name__ == "__main__":
    main()
