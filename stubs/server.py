#!/usr/bin/env python3
"""Stub server: a local stand-in for the app's servers, not the real services.

It plays SBC (sbc-api.example), Scout accounts (scout-server.example), XML station status
(status-server.example), posts, pictures and geodetic stations (stations.example,
media-server.example, station-files.example), all on port 3034, and the tracks server
(gnss-server.example) on port 61395. The JVM reaches it through stubs/hosts
(-Djdk.net.hosts.file=stubs/hosts), which maps those names to 127.0.0.1.

Start it alone:  python3 stubs/server.py [--seed stubs/seed.json]
It stops on SIGTERM (or Ctrl-C). Answers are computed from the request and the seed data;
posts, Scout users, access tokens and uploaded pictures created at run time are kept in memory.
"""
import argparse
import base64
import json
import mimetypes
import os
import re
import secrets
import signal
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, unquote_plus, urlsplit

MAIN_PORT, GNSS_PORT = 3034, 61395
LOCK = threading.Lock()
DB = {}      # seed data plus what is created at run time
FILES = {}   # container -> file name -> bytes
TOKENS = {}  # Scout access token -> user id


def load(path):
    with open(path, encoding="utf-8") as f:
        DB.update(json.load(f))
    for container, files in DB.pop("files").items():
        FILES[container] = {name: base64.b64decode(data) for name, data in files.items()}


def err(status, message, **more):
    return status, {"error": dict({"statusCode": status, "message": message}, **more)}


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (t.microsecond // 1000)


def json_body(body):
    obj = json.loads(body.decode("utf-8") or "{}")
    if not isinstance(obj, dict):
        raise ValueError("a JSON object is expected")
    return obj


def arg(q, name, default=None):
    return q.get(name, [default])[0]


# ---- loopback-style filter: where (equality, inq, between, and), order, fields ----

def matches(rec, where):
    for key, cond in where.items():
        if key == "and":
            if not all(matches(rec, w) for w in cond):
                return False
            continue
        value = rec.get(key)
        if isinstance(cond, dict):
            if "inq" in cond and value not in cond["inq"]:
                return False
            if "between" in cond and (value is None or not cond["between"][0] <= value <= cond["between"][1]):
                return False
        elif value != cond:
            return False
    return True


def apply_filter(records, q):
    flt = json.loads(arg(q, "filter") or "{}")
    out = [r for r in records if matches(r, flt.get("where", {}))]
    order = flt.get("order", [])
    for item in reversed([order] if isinstance(order, str) else order):
        name, _, direction = item.partition(" ")
        out.sort(key=lambda r: (r.get(name) is not None, r.get(name)), reverse=direction.strip().upper() == "DESC")
    fields = flt.get("fields")
    if fields:
        keep = [k for k, on in fields.items() if on] if isinstance(fields, dict) else fields
        out = [{k: r[k] for k in keep if k in r} for r in out]
    return out


# ---- SBC (sbc-api.example) ----

def spider_user(name):
    return next((u for u in DB["spider_users"] if u["username"] == name), None)


def sbc_stations(h, m, q, body):
    return 200, {"sites": DB["spider_stations"]}


def sbc_is_user_in(h, m, q, body):
    # the app sends ?user%3Apass=<name>:<password>, each part URL-encoded, so the raw ':' splits them
    raw = urlsplit(h.path).query
    creds = next((v for k, _, v in (p.partition("=") for p in raw.split("&")) if unquote_plus(k) == "user:pass"), "")
    if ":" not in creds:
        return err(400, "user:pass is required")
    name, _, password = creds.partition(":")
    user = spider_user(unquote_plus(name))
    return 200, {"isuserin": user is not None and user["password"] == unquote_plus(password)}


def sbc_is_email_in(h, m, q, body):
    email = arg(q, "email", "").strip().lower()
    if not email:
        return err(400, "email is required")
    return 200, {"isemailin": any(u["emailaddress"].lower() == email for u in DB["spider_users"])}


def sbc_user_info(h, m, q, body):
    user = spider_user(arg(q, "username", ""))
    if user is None:
        return err(404, "user not found")
    return 200, {"data": {k: v for k, v in user.items() if k != "password"}}


# ---- XML station status (status-server.example) ----

def xml_stations(h, m, q, body):
    now, sites = datetime.now(timezone.utc), []
    for code, st in DB["station_status"].items():
        t = now - timedelta(seconds=st["age_s"])
        trk = "".join('<SatelliteSystem Name="%s"><Count Value="%d"/></SatelliteSystem>' % (n, c) for n, c in st["tracking"])
        sites.append('<Site Name="%s"><Tracking>%s</Tracking><Status><Connected Value="%s"/><Started Value="%s"/>'
                     '<LastChange Date="%s" Time="%s"/></Status></Site>'
                     % (code, trk, str(st["connected"]).lower(), str(st["started"]).lower(),
                        t.strftime("%Y-%m-%d"), t.strftime("%H:%M:%S")))
    return 200, {"stnstatus": "<SiteStatus>" + "".join(sites) + "</SiteStatus>"}


def xml_network(h, m, q, body):
    clusters = []
    for c in DB["clusters"]:
        systems = "".join('<System Name="%s">%s</System>' % (s, "".join(
            '<Site Name="%s" fixed="%d"/>' % (code, fx[s]) for code, fx in c["fixed"].items() if s in fx))
            for s in c["systems"])
        clusters.append('<Cluster Name="%s">%s</Cluster>' % (c["name"], systems))
    return 200, {"netstatus": "<Network>" + "".join(clusters) + "</Network>"}


# ---- Scout accounts (scout-server.example), loopback style ----

def scout_public(u):
    return {k: v for k, v in u.items() if k != "password"}


def scout_login(h, m, q, body):
    b = json_body(body)
    user = next((u for u in DB["scout_users"] if u["username"] == b.get("username")), None)
    if user is None or user["password"] != b.get("password"):
        return err(401, "login failed", code="LOGIN_FAILED")
    token = secrets.token_urlsafe(48)
    TOKENS[token] = user["id"]
    return 200, {"id": token, "ttl": 1209600, "created": iso(datetime.now(timezone.utc)), "userId": user["id"]}


def scout_get_user(h, m, q, body):
    uid = int(m.group(1))
    if TOKENS.get(arg(q, "access_token", "")) != uid:
        return err(401, "Authorization Required", code="AUTHORIZATION_REQUIRED")
    return 200, scout_public(next(u for u in DB["scout_users"] if u["id"] == uid))


def scout_create(h, m, q, body):
    b, details = json_body(body), []
    for key in ("username", "email", "password"):
        if not str(b.get(key) or "").strip():
            details.append("`%s` can't be blank" % key)
    if any(u["username"] == b.get("username") for u in DB["scout_users"]):
        details.append('`username` User already exists (value: "%s")' % b["username"])
    if any(u["email"].lower() == str(b.get("email", "")).lower() for u in DB["scout_users"]):
        details.append('`email` Email already exists (value: "%s")' % b["email"])
    if details:
        return err(422, "The `User` instance is not valid. Details: %s." % "; ".join(details), name="ValidationError")
    user = {"id": max([u["id"] for u in DB["scout_users"]] + [0]) + 1, "realm": b.get("realm", ""),
            "username": b["username"], "password": b["password"], "email": b["email"], "emailVerified": False,
            "xname": b.get("xname", ""), "xphone": b.get("xphone", ""), "xmore": b.get("xmore", {})}
    DB["scout_users"].append(user)
    return 200, scout_public(user)


def scout_verify(h, m, q, body):
    user = next((u for u in DB["scout_users"] if u["id"] == int(m.group(1))), None)
    if user is None:
        return err(404, "User not found", code="USER_NOT_FOUND")
    if user["emailVerified"]:
        return err(400, "User already verified", code="USER_ALREADY_VERIFIED")
    return 204, None


def scout_reset(h, m, q, body):
    email = str(json_body(body).get("email") or "").lower()
    if not email:
        return err(400, "email is required", code="EMAIL_REQUIRED")
    if not any(u["email"].lower() == email for u in DB["scout_users"]):
        return err(404, "Email not found", code="EMAIL_NOT_FOUND")
    return 204, None


# ---- posts, pictures and geodetic stations (stations / media-server / station-files .example) ----

def posts_get(h, m, q, body):
    return 200, apply_filter(DB["posts"], q)


def posts_create(h, m, q, body):
    post = json_body(body)
    if not post.get("posterusername") or not isinstance(post.get("stationid"), int):
        return err(422, "posterusername and stationid are required", name="ValidationError")
    post["id"] = max([p["id"] for p in DB["posts"]] + [0]) + 1
    DB["posts"].append(post)
    return 200, post


def file_upload(h, m, q, body):
    boundary = re.search(r'boundary="?([^";]+)', h.headers.get("Content-Type", ""))
    if not boundary:
        return err(400, "multipart/form-data with a boundary is expected")
    saved = []
    for part in body.split(b"--" + boundary.group(1).encode())[1:]:
        head, _, data = part.partition(b"\r\n\r\n")
        name = re.search(rb'filename="([^"/]+)"', head)
        if part.startswith(b"--") or not name:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        FILES[m.group(1)][name.group(1).decode()] = data
        saved.append({"container": m.group(1), "name": name.group(1).decode(), "size": len(data)})
    if not saved:
        return err(400, "no file in the request")
    return 200, {"result": {"files": {"": saved}, "fields": {}}}


def file_download(h, m, q, body):
    name = unquote(m.group(2))
    data = FILES[m.group(1)].get(name)
    if data is None:
        return err(404, 'File "%s" not found' % name)
    return 200, data, mimetypes.guess_type(name)[0] or "application/octet-stream"


def geo_list(h, m, q, body):
    return 200, apply_filter(DB["geodetic_stations"], q)


def geo_one(h, m, q, body):
    station = next((s for s in DB["geodetic_stations"] if s["gid"] == int(m.group(1))), None)
    if station is None:
        return err(404, 'Unknown "GeodeticStation" id "%s".' % m.group(1), code="MODEL_NOT_FOUND")
    return 200, station


# ---- tracks (gnss-server.example:61395); the app sends the fixed access_token of GGAPI ----

def gnss(fn):
    def checked(h, m, q, body):
        if arg(q, "access_token", h.headers.get("X-SBC-Auth", "")) not in DB["gnss_tokens"]:
            return err(401, "Authorization Required", code="AUTHORIZATION_REQUIRED")
        return fn(h, m, q, body)
    return checked


@gnss
def gnss_dates(h, m, q, body):
    days = sorted({p[0][:10] for t in DB["tracks"] if t["rover"] == arg(q, "rover") for p in t["points"]})
    return 200, {"data": [{"year": d[:4], "month": d[5:7], "day": d[8:]} for d in days]}


@gnss
def gnss_logs(h, m, q, body):
    day = arg(q, "date", "")
    if not re.fullmatch(r"\d{8}", day):
        return err(400, "date must be YYYYMMDD")
    day, data = "%s-%s-%s" % (day[:4], day[4:6], day[6:]), []
    for t in DB["tracks"]:
        pts = [p for p in t["points"] if p[0].startswith(day)]
        if t["rover"] != arg(q, "rover") or not pts:
            continue
        item = {"RoverUserName": t["rover"], "Connections": [
            {"Time": p[0], "Lat": p[1], "Lon": p[2], "Alt": p[3], "Fix": p[4], "Sat": p[5]} for p in pts]}
        if m.group(1) == "Tracks":
            item["NtripMntp"] = t["mount"]
        data.append(item)
    return 200, {"data": data}


@gnss
def gnss_connections(h, m, q, body):
    rover = unquote(m.group(1))
    pts = sorted((p for t in DB["tracks"] if t["rover"] == rover for p in t["points"]), key=lambda p: p[0], reverse=True)
    skip, limit = int(arg(q, "skip", 0)), int(arg(q, "limit", 1000))
    # the realtime reply gives whole seconds, as in the sample atop GGAPI_TrackPoint
    return 200, [{"time": p[0][:19] + "Z", "latitude": p[1], "longitude": p[2], "height": p[3], "positionfix": p[4],
                  "satellitesused": p[5], "roverusername": rover} for p in pts[skip:skip + limit]]


ROUTES = [  # port, method, path, handler
    (MAIN_PORT, "GET", r"/api/Spiders/getStations", sbc_stations),
    (MAIN_PORT, "GET", r"/api/Spiders/isUserIn", sbc_is_user_in),
    (MAIN_PORT, "GET", r"/api/Spiders/isEmailIn", sbc_is_email_in),
    (MAIN_PORT, "GET", r"/api/Spiders/getUserInfo", sbc_user_info),
    (MAIN_PORT, "GET", r"/api/Stations/xmlstnstat", xml_stations),
    (MAIN_PORT, "GET", r"/api/Network/xmlnetstat", xml_network),
    (MAIN_PORT, "POST", r"/api/Users/login", scout_login),
    (MAIN_PORT, "POST", r"/api/Users/reset", scout_reset),
    (MAIN_PORT, "POST", r"/api/Users", scout_create),
    (MAIN_PORT, "GET", r"/api/Users/(-?\d+)", scout_get_user),
    (MAIN_PORT, "POST", r"/api/Users/(-?\d+)/verify", scout_verify),
    (MAIN_PORT, "GET", r"/api/Posts", posts_get),
    (MAIN_PORT, "POST", r"/api/Posts", posts_create),
    (MAIN_PORT, "POST", r"/api/FileStores/(postpics)/upload", file_upload),
    (MAIN_PORT, "GET", r"/api/FileStores/(postpics|montypes)/download/([^/]+)", file_download),
    (MAIN_PORT, "GET", r"/api/GeodeticStations", geo_list),
    (MAIN_PORT, "GET", r"/api/GeodeticStations/(-?\d+)", geo_one),
    (GNSS_PORT, "GET", r"/api/(Gps|Tracks)/list", gnss_dates),
    (GNSS_PORT, "GET", r"/api/(Gps|Tracks)/logs", gnss_logs),
    (GNSS_PORT, "GET", r"/api/Connections/byRoverName/([^/]+)", gnss_connections),
]


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return body
            body += self.rfile.read(size)
            self.rfile.readline()

    def dispatch(self, method):
        url = urlsplit(self.path)
        body = self.read_body() if method == "POST" else b""
        port = self.server.server_address[1]
        for route_port, route_method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if m and route_port == port and route_method == method:
                try:
                    with LOCK:
                        self.reply(*fn(self, m, parse_qs(url.query), body))
                except (ValueError, KeyError, TypeError, AttributeError) as e:
                    self.reply(*err(400, "bad request: %s" % e))
                return
        self.reply(*err(404, "no endpoint %s %s on port %d" % (method, url.path, port)))

    def reply(self, code, payload, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        if code == 204:
            self.end_headers()
            return
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode("ascii")
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's servers (see the top of this file).")
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    load(ap.parse_args().seed)
    servers = [ThreadingHTTPServer(("127.0.0.1", port), Handler) for port in (MAIN_PORT, GNSS_PORT)]
    for s in servers:
        threading.Thread(target=s.serve_forever, args=(0.1,), daemon=True).start()
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: stop.set())
    print("stub server listening on 127.0.0.1:%d and 127.0.0.1:%d" % (MAIN_PORT, GNSS_PORT), flush=True)
    while not stop.wait(0.1):
        pass
    for s in servers:
        s.shutdown()
        s.server_close()


if __name__ == "__main__":
    main()
