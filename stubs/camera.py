#!/usr/bin/env python3
"""Stand-in for the camera device (the app reaches it at BuildKonfig.CAMERA_ENDPOINT).

It answers the HTTP API the app calls, on 127.0.0.1:8730:
  HEAD /                      any answer tells the app the camera is reachable
  GET  /hello                 {"code", "type": "CAMERA"}: the pairing code (new on each start)
  GET  /configuration         {"status": "OK", "data": <configuration>}
  POST /configuration         replaces the configuration (the JSON the app's camera models encode)
  POST /overscan              {top, bottom, left, right}: the picture margins
  POST /reset                 back to the factory configuration
  GET|POST /firmware_upgrade  state=upload_start -> {"id"}; state=upload (offset, id, name; the
                              chunk as body) -> the size received so far; state=upload_end (id,
                              md5sum) checks the md5 of what was received, answering status ERROR
                              on a mismatch; state=upgrade_start (id)
                              installs it: the firmware version becomes the file name's version
  GET  /feed                  a PNG picture that changes over time (a bar moving across it), inside
                              black margins that follow the overscan
  GET  /documentation         the alarm wiring documentation page
The configuration is kept in memory.
"""
import copy
import hashlib
import json
import random
import re
import string
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = 8730
CODE = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6))

FACTORY = {
    "camera": {
        "serial": "CAM-%06d" % random.randint(0, 999999),
        "firmwareVersion": "1.0.0",
        "position": "REAR",
        "mirroredImage": False,
        "resolution": "FULL_HD",
        "fps": "FPS_25",
        "overscan": {"top": 0, "bottom": 0, "left": 0, "right": 0},
        "alarmInputType": "DEFAULT",
        "alarmOutputType": "DEFAULT",
        "alarmOutputAreas": {"1": "none", "2": "none", "3": "none"},
        "invertedAlarmOutputsConfigs": False,
    },
    "areas": {"areas": []},
    "globalSettings": {
        "unit": "Metric",
        "boundingBox": True,
        "disclaimer": False,
        "disclaimerImage": "",
        "requiredFeedbackAtEnd": True,
    },
}
configuration = copy.deepcopy(FACTORY)
# Firmware upload sessions by id: name, received bytes, whether the md5 matched.
sessions = {}


def png(width, height, pixel):
    """A truecolour PNG; pixel(x, y) gives (r, g, b)."""
    rows = b"".join(b"\x00" + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def feed_picture():
    width, height = 320, 180
    now = time.time()
    bar = int(now * 40) % width
    shade = int(now * 10) % 80
    overscan = configuration["camera"]["overscan"]
    # Overscan values are in pixels of a 1920x1080 picture.
    left, right = overscan["left"] * width // 1920, width - overscan["right"] * width // 1920
    top, bottom = overscan["top"] * height // 1080, height - overscan["bottom"] * height // 1080
    mirrored = configuration["camera"]["mirroredImage"]

    def pixel(x, y):
        if not (left <= x < right and top <= y < bottom):
            return 0, 0, 0
        column = width - 1 - x if mirrored else x
        if abs(column - bar) < 6:
            return 250, 200, 0
        return 40 + shade, 70 + y * 100 // height, 90 + shade

    return png(width, height, pixel)


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.send(200, {"status": "OK"})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/hello":
            self.send(200, {"code": CODE, "type": "CAMERA"})
        elif url.path == "/configuration":
            self.send(200, {"status": "OK", "data": configuration})
        elif url.path == "/firmware_upgrade":
            self.firmware_upgrade(parse_qs(url.query), b"")
        elif url.path == "/feed":
            self.send(200, feed_picture(), "image/png")
        elif url.path == "/documentation":
            self.send(200, "<html><body><h1>Alarm wiring</h1><p>Input: pin 1 (+), pin 2 (-). "
                           "Outputs 1 to 3: pins 3 to 5, common on pin 6.</p></body></html>", "text/html")
        else:
            self.send(404, {"status": "ERROR", "error": "not found"})

    def do_POST(self):
        global configuration
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if url.path == "/firmware_upgrade":
            return self.firmware_upgrade(parse_qs(url.query), body)
        try:
            content = json.loads(body) if body else None
        except ValueError:
            return self.send(400, {"status": "ERROR", "error": "invalid JSON"})
        if url.path == "/configuration":
            if not isinstance(content, dict) or not all(k in content for k in FACTORY):
                return self.send(400, {"status": "ERROR", "error": "camera, areas and globalSettings expected"})
            # The camera keeps its own serial and firmware version.
            content["camera"]["serial"] = configuration["camera"]["serial"]
            content["camera"]["firmwareVersion"] = configuration["camera"]["firmwareVersion"]
            configuration = content
            self.send(200, {"status": "OK"})
        elif url.path == "/overscan":
            if not isinstance(content, dict) or not all(isinstance(content.get(k), int) for k in ("top", "bottom", "left", "right")):
                return self.send(400, {"status": "ERROR", "error": "top, bottom, left and right expected"})
            configuration["camera"]["overscan"] = {k: content[k] for k in ("top", "bottom", "left", "right")}
            self.send(200, {"status": "OK"})
        elif url.path == "/reset":
            version = configuration["camera"]["firmwareVersion"]
            configuration = copy.deepcopy(FACTORY)
            configuration["camera"]["firmwareVersion"] = version
            self.send(200, {"status": "OK"})
        else:
            self.send(404, {"status": "ERROR", "error": "not found"})

    def firmware_upgrade(self, query, body):
        state = query.get("state", [""])[0]
        if state == "upload_start":
            session_id = max(sessions, default=0) + 1
            sessions[session_id] = {"name": "", "data": bytearray(), "verified": False}
            return self.send(200, {"id": session_id})
        session = sessions.get(int(query.get("id", ["0"])[0]))
        if session is None:
            return self.send(404, {"status": "ERROR", "error": "unknown upload id"})
        if state == "upload":
            offset = int(query.get("offset", ["-1"])[0])
            if offset != len(session["data"]):
                return self.send(400, {"status": "ERROR", "error": "offset %d, %d bytes received" % (offset, len(session["data"]))})
            session["name"] = query.get("name", [""])[0]
            session["data"] += body
            self.send(200, str(len(session["data"])))
        elif state == "upload_end":
            md5 = hashlib.md5(session["data"]).hexdigest()
            session["verified"] = md5 == query.get("md5sum", [""])[0]
            if not session["verified"]:
                return self.send(200, {"status": "ERROR", "error": "md5 mismatch, received %s" % md5})
            self.send(200, {"status": "OK"})
        elif state == "upgrade_start":
            if not session["verified"]:
                return self.send(200, {"status": "ERROR", "error": "upload not verified"})
            version = re.search(r"\d+(\.\d+)+", session["name"])
            if version:
                configuration["camera"]["firmwareVersion"] = version.group(0)
            self.send(200, {"status": "OK"})
        else:
            self.send(400, {"status": "ERROR", "error": "unknown state"})

    def log_message(self, format, *args):
        sys.stderr.write("camera: " + format % args + "\n")


if __name__ == "__main__":
    print("Camera stand-in on 127.0.0.1:%d, code %s" % (PORT, CODE), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
