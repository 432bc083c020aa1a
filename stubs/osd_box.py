#!/usr/bin/env python3
"""Stand-in for the OSD box device (the app reaches it at formatTargetEndpoint()).

It answers the HTTP API the app calls, on 127.0.0.1:8720:
  HEAD/GET /hello                 the pairing code, plain text (a new random code on each start)
  POST /upload/{type}             multipart part "config", stored under <data>/uploads/{type}/
  GET  /getConfig                 a zip built from the box settings and the stored uploads
  GET  /getVideosWithMetadata     JSON list of the recorded videos (name, filePath, alarm, backedUpBy)
  GET  /getVideo/{path}           a video file
  GET  /getVideoSubtitle/{path}   the video's subtitle (.vtt) file
  POST /videoDownloaded           {filePath, fullName, userId}: recorded, listed in backedUpBy
The recordings are small generated files; the data folder (default: <tmp>/osd_box) keeps the
uploads and the download records between starts. Usage: python3 stubs/osd_box.py [data folder]
"""
import io
import json
import os
import random
import string
import sys
import tempfile
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

PORT = 8720
DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(tempfile.gettempdir(), "osd_box")
UPLOADS = os.path.join(DATA, "uploads")
VIDEOS = os.path.join(DATA, "videos")
DOWNLOADED = os.path.join(DATA, "downloaded.json")
CODE = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6))


def generate_videos():
    """Three recordings of the last hours, each with its alarms as subtitle cues."""
    camera_folder = os.path.join(VIDEOS, "cam1")
    os.makedirs(camera_folder, exist_ok=True)
    if os.listdir(camera_folder):
        return
    now = time.time()
    for index, alarms in enumerate([[], [5], [3, 9, 14]]):
        stamp = time.strftime("%Y_%m_%d_%H_%M_%S", time.localtime(now - (3 - index) * 3600))
        name = "osd_box_cam1_rec_%s.mp4" % stamp
        with open(os.path.join(camera_folder, name), "wb") as video:
            video.write(bytes(random.getrandbits(8) for _ in range(20000 + index * 5000)))
        cues = ["WEBVTT", ""]
        for second in alarms:
            cues += ["00:00:%02d.000 --> 00:00:%02d.000" % (second, second + 2), "ALARM", ""]
        with open(os.path.join(camera_folder, name[:-4] + ".vtt"), "w") as subtitle:
            subtitle.write("\n".join(cues))


def downloaded():
    if not os.path.exists(DOWNLOADED):
        return []
    with open(DOWNLOADED) as records:
        return json.load(records)


def video_list():
    records = downloaded()
    result = []
    for folder, _, files in sorted(os.walk(VIDEOS)):
        for name in sorted(files):
            if not name.endswith(".mp4"):
                continue
            path = os.path.relpath(os.path.join(folder, name), VIDEOS).replace(os.sep, "/")
            with open(os.path.join(folder, name[:-4] + ".vtt")) as subtitle:
                alarms = [line.split(" --> ")[0] for line in subtitle if " --> " in line]
            backed_up = [{"fullName": r["fullName"], "userId": r["userId"]} for r in records if r["filePath"] == path]
            result.append({"name": name, "filePath": path, "alarm": alarms, "backedUpBy": backed_up})
    return result


def multipart_parts(content_type, body):
    """(headers, content) of each part of a multipart/form-data body."""
    boundary = content_type.split("boundary=")[1].split(";")[0].strip('"').encode()
    parts = []
    for chunk in body.split(b"--" + boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, content = chunk[2:].partition(b"\r\n\r\n")
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            key, _, value = line.partition(":")
            headers[key.strip().lower()] = headers.get(key.strip().lower(), "") + ";" + value.strip()
        parts.append((headers, content[:-2] if content.endswith(b"\r\n") else content))
    return parts


def disposition_value(disposition, key):
    for item in disposition.split(";"):
        name, _, value = item.strip().partition("=")
        if name == key:
            return value.strip('"')
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_file(self, root, path, content_type):
        full = os.path.realpath(os.path.join(root, unquote(path)))
        if not full.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(full):
            return self.send(404, "not found", "text/plain")
        with open(full, "rb") as content:
            self.send(200, content.read(), content_type)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/hello":
            self.send(200, CODE, "text/plain")
        elif path == "/getConfig":
            self.send(200, self.config_zip(), "application/zip")
        elif path == "/getVideosWithMetadata":
            self.send(200, json.dumps(video_list()))
        elif path.startswith("/getVideo/"):
            self.send_file(VIDEOS, path[len("/getVideo/"):], "video/mp4")
        elif path.startswith("/getVideoSubtitle/"):
            video = path[len("/getVideoSubtitle/"):]
            self.send_file(VIDEOS, video[:-4] + ".vtt" if video.endswith(".mp4") else video, "text/vtt")
        else:
            self.send(404, "not found", "text/plain")

    def do_POST(self):
        path = self.path.split("?")[0]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path.startswith("/upload/"):
            update_type = os.path.basename(unquote(path[len("/upload/"):]))
            for headers, content in multipart_parts(self.headers.get("Content-Type", ""), body):
                disposition = headers.get("content-disposition", "")
                if disposition_value(disposition, "name") == "config":
                    filename = os.path.basename(disposition_value(disposition, "filename") or "config")
                    folder = os.path.join(UPLOADS, update_type)
                    os.makedirs(folder, exist_ok=True)
                    with open(os.path.join(folder, filename), "wb") as stored:
                        stored.write(content)
                    return self.send(200, json.dumps({"status": "OK", "size": len(content)}))
            self.send(400, json.dumps({"status": "ERROR", "error": "no config part"}))
        elif path == "/videoDownloaded":
            record = json.loads(body)
            if not any(v["filePath"] == record.get("filePath") for v in video_list()):
                return self.send(404, json.dumps({"status": "ERROR", "error": "unknown video"}))
            records = [r for r in downloaded() if (r["filePath"], r["userId"]) != (record["filePath"], record["userId"])]
            with open(DOWNLOADED, "w") as out:
                json.dump(records + [record], out)
            self.send(200, json.dumps({"status": "OK"}))
        else:
            self.send(404, "not found", "text/plain")

    def config_zip(self):
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
            settings = {"code": CODE, "videos": len(video_list()), "exportedAt": time.strftime("%Y-%m-%dT%H:%M:%S")}
            archive.writestr("settings.json", json.dumps(settings, indent=2))
            for folder, _, files in os.walk(UPLOADS):
                for name in files:
                    full = os.path.join(folder, name)
                    archive.write(full, os.path.relpath(full, DATA))
        return buffer.getvalue()

    def log_message(self, format, *args):
        sys.stderr.write("osd_box: " + format % args + "\n")


if __name__ == "__main__":
    os.makedirs(UPLOADS, exist_ok=True)
    generate_videos()
    print("OSD box stand-in on 127.0.0.1:%d, code %s, data in %s" % (PORT, CODE, DATA), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
