#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here, on 127.0.0.1:8710:
- the auth service (/v1/auth/...): sign-up, sign-in, token refresh and verify, password reset and
  change; real accounts with salted password hashes, HS256-signed JWTs with iat/exp and Hasura-style
  claims. The reset "mail" (the deep link with its ticket) is printed to stdout.
- the GraphQL backend (/v1/graphql): recognises each operation the app sends by its root field and
  runs it on the state with its variables (users, deleteUser, feedback, firmware lists,
  camera_configuration templates and their share codes). Not a GraphQL engine.
- the file storage (/v1/files/{id}): the firmware images.
State is kept in memory and saved to backend.state.json beside this file. Seeded: a few firmware
rows of each list (generated, deterministic file contents) and one system template.
BACKEND_TOKEN_SECONDS sets the access token lifetime (default 900).
"""
import base64
import hashlib
import hmac
import json
import os
import random
import re
import string
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

PORT = 8710
TOKEN_SECONDS = int(os.environ.get("BACKEND_TOKEN_SECONDS", "900"))
REFRESH_SECONDS = 30 * 24 * 3600
TICKET_SECONDS = 3600
SECRET = b"backend stand-in signing key"
CLAIMS = "https://hasura.io/jwt/claims"
STATE_FILE = Path(__file__).with_name("backend.state.json")
CONFIGURATION_MODEL_VERSION = 1

lock = threading.Lock()
state = {"users": {}, "companies": {}, "refreshTokens": {}, "tickets": {}, "templates": {},
         "feedback": [], "mails": []}
if STATE_FILE.exists():
    state.update(json.loads(STATE_FILE.read_text()))


def save():
    STATE_FILE.write_text(json.dumps(state, indent=1))


def image(seed, size):
    out = bytearray()
    while len(out) < size:
        out += hashlib.sha256(f"{seed}:{len(out)}".encode()).digest()
    return bytes(out[:size])


# Firmware lists and their files, generated the same on every start.
FIRMWARE, FILES = {}, {}
for table, versions in (("camera_firmware", ["2.0.0", "2.1.0", "2.2.0"]), ("bxt5_firmware", ["5.0.3", "5.1.0"])):
    FIRMWARE[table] = []
    for i, version in enumerate(versions, 1):
        file_id = str(uuid.uuid5(uuid.NAMESPACE_URL, f"{table}/{i}"))
        FILES[file_id] = image(file_id, 200_000 + 50_000 * i)
        FIRMWARE[table].append({"id": i, "file_id": file_id, "version_string": version,
                                "changelog": f"Version {version}", "current_to_use": i == len(versions)})

# The system template: a rear camera with one close pedestrian area (decodes as AllCameraConfiguration).
SYSTEM_TEMPLATE_ID = str(uuid.uuid5(uuid.NAMESPACE_URL, "camera_configuration/system"))
state["templates"][SYSTEM_TEMPLATE_ID] = {
    "id": SYSTEM_TEMPLATE_ID, "name": "Rear camera, one area", "systemConfiguration": True,
    "companyId": None, "userId": None, "minVersion": CONFIGURATION_MODEL_VERSION, "shareCode": None,
    "configuration": {
        "camera": {"position": "REAR", "resolution": "FULL_HD", "fps": "FPS_25"},
        "areas": {"areas": [{"id": "1", "name": "Close", "position": "close", "type": ["pedestrians"],
                             "sensitivity": "medium", "verticalOffset": 0.5, "height": 3.0, "width": 2.0}]},
        "globalSettings": {"unit": "Metric", "requiredFeedbackAtEnd": True},
    },
}


# --- auth -------------------------------------------------------------------------------------

def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 50_000).hex()


def access_token(user):
    now = int(time.time())
    payload = {"sub": user["id"], "iat": now, "exp": now + TOKEN_SECONDS, CLAIMS: {
        "x-hasura-user-id": user["id"], "x-hasura-default-role": "user",
        "x-hasura-allowed-roles": ["user", "me"], "x-hasura-company-id": user["companyId"]}}
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    body = b64(json.dumps(payload, separators=(",", ":")).encode())
    signature = b64(hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest())
    return f"{head}.{body}.{signature}"


def verified_user(authorization):
    """The user of a valid, unexpired Bearer token, else None."""
    token = (authorization or "").removeprefix("Bearer ").strip()
    parts = token.split(".")
    if len(parts) != 3:
        return None
    expected = b64(hmac.new(SECRET, f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(expected, parts[2]):
        return None
    payload = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    if payload["exp"] <= time.time():
        return None
    return state["users"].get(payload[CLAIMS]["x-hasura-user-id"])


def session(user):
    refresh = str(uuid.uuid4())
    state["refreshTokens"][refresh] = {"userId": user["id"], "expiresAt": time.time() + REFRESH_SECONDS}
    return {"accessToken": access_token(user), "accessTokenExpiresIn": TOKEN_SECONDS, "refreshToken": refresh}


def user_by_email(email):
    return next((u for u in state["users"].values() if u["email"] == (email or "").lower()), None)


def auth(path, body, headers):
    """Returns (status, answer) for an auth request."""
    if path == "/signup/email-password":
        if not body.get("email") or not body.get("password"):
            return 400, error(400, "invalid-request", "Email and password are required")
        if user_by_email(body["email"]):
            return 409, error(409, "email-already-in-use", "Email already in use")
        company = body.get("company", "").strip()
        company_id = state["companies"].setdefault(company, str(uuid.uuid4()))
        salt = os.urandom(16).hex()
        user = {"id": str(uuid.uuid4()), "email": body["email"].lower(), "salt": salt,
                "passwordHash": password_hash(body["password"], salt), "company": company, "companyId": company_id}
        state["users"][user["id"]] = user
        return 200, {"session": session(user)}
    if path == "/signin/email-password":
        user = user_by_email(body.get("email"))
        if not user or not hmac.compare_digest(user["passwordHash"], password_hash(body.get("password", ""), user["salt"])):
            return 401, error(401, "invalid-email-password", "Incorrect email or password")
        return 200, {"session": session(user)}
    if path == "/token":
        # Refresh tokens are used once: the old one is dropped and a new pair issued.
        known = state["refreshTokens"].pop(body.get("refreshToken", ""), None)
        user = known and known["expiresAt"] > time.time() and state["users"].get(known["userId"])
        if not user:
            return 401, error(401, "invalid-refresh-token", "Invalid or expired refresh token")
        return 200, session(user)
    if path == "/token/verify":
        if not verified_user(headers.get("Authorization")):
            return 401, error(401, "unauthenticated-user", "Invalid or expired access token")
        return 200, "OK"
    if path == "/user/password/reset":
        user = user_by_email(body.get("email"))
        if not user:
            return 400, error(400, "user-not-found", "No user with this email")
        ticket = str(uuid.uuid4())
        state["tickets"][ticket] = {"userId": user["id"], "expiresAt": time.time() + TICKET_SECONDS}
        link = f"{body.get('redirectTo', '')}?ticket={ticket}&type=passwordReset"
        state["mails"].append({"to": user["email"], "link": link})
        print(f"[mail] to {user['email']}: reset your password: {link}", flush=True)
        return 200, "OK"
    if path == "/user/password":
        known = state["tickets"].pop(body.get("ticket", ""), None)
        user = known and known["expiresAt"] > time.time() and state["users"].get(known["userId"])
        if not user or not body.get("newPassword"):
            return 401, error(401, "invalid-ticket", "Invalid or expired ticket")
        user["passwordHash"] = password_hash(body["newPassword"], user["salt"])
        return 200, "OK"
    return 404, error(404, "not-found", "Unknown route")


def error(status, code, message):
    return {"status": status, "error": code, "message": message}


# --- GraphQL ----------------------------------------------------------------------------------

class GraphqlError(Exception):
    pass


def closing(text, i, opening, close):
    """Index after the bracket that closes the one at text[i]."""
    depth = 0
    for j in range(i, len(text)):
        depth += (text[j] == opening) - (text[j] == close)
        if depth == 0:
            return j + 1
    raise GraphqlError("unbalanced brackets")


def selection(text, i):
    """Parses the selection set starting at text[i] == '{' into {field: (arguments, selection)}."""
    fields, i = {}, i + 1
    while True:
        m = re.compile(r"\s*(\w+|\})\s*").match(text, i)
        if not m:
            raise GraphqlError("cannot parse the selection set")
        i = m.end()
        if m.group(1) == "}":
            return fields, i
        args, sub = "", None
        if text[i:i + 1] == "(":
            end = closing(text, i, "(", ")")
            args, i = text[i + 1:end - 1], re.compile(r"\s*").match(text, end).end()
        if text[i:i + 1] == "{":
            sub, i = selection(text, i)
        fields[m.group(1)] = (args, sub)


def pick(value, fields):
    if fields is None or value is None:
        return value
    if isinstance(value, list):
        return [pick(v, fields) for v in value]
    return {name: pick(value.get(name), sub) for name, (_, sub) in fields.items()}


def argument(args, name, variables):
    """Value of the first `name: value` in the arguments, a $variable resolved."""
    m = re.search(name + r'\s*:\s*(\$\w+|"[^"]*"|[\w.-]+)', args)
    if not m:
        return None
    value = m.group(1)
    if value.startswith("$"):
        return variables.get(value[1:])
    if value.startswith('"'):
        return value[1:-1]
    return {"true": True, "false": False, "null": None}.get(value, int(value) if value.lstrip("-").isdigit() else value)


def columns(args, variables):
    """The `column: $variable` pairs of an object or _set argument."""
    return {column: variables.get(var) for column, var in re.findall(r"(\w+)\s*:\s*\$(\w+)", args)}


def visible(template, user):
    return template["systemConfiguration"] or template["userId"] == user["id"] or \
        (template["companyId"] is not None and template["companyId"] == user["companyId"])


def check_company(values, user):
    if values.get("companyId") not in (None, user["companyId"]):
        raise GraphqlError("check constraint of an insert/update permission has failed")


def run(root, args, variables, user):
    templates = state["templates"]
    if root == "users":
        wanted = argument(args, "_eq", variables)
        return [{"id": u["id"], "email": u["email"], "profiles": [{"company": {"name": u["company"]}}]}
                for u in state["users"].values() if u["id"] == wanted == user["id"]]
    if root == "deleteUser":
        if argument(args, "id", variables) != user["id"]:
            raise GraphqlError("permission denied to delete this user")
        del state["users"][user["id"]]
        for token, known in list(state["refreshTokens"].items()):
            if known["userId"] == user["id"]:
                del state["refreshTokens"][token]
        for template_id, template in list(templates.items()):
            if template["userId"] == user["id"]:
                del templates[template_id]
        return {"id": user["id"]}
    if root == "insert_feedback_one":
        feedback = dict(columns(args, variables), id=str(uuid.uuid4()), userId=user["id"], createdAt=time.time())
        state["feedback"].append(feedback)
        return feedback
    if root in FIRMWARE:
        rows = FIRMWARE[root]
        if "current_to_use" in args:
            rows = [r for r in rows if r["current_to_use"] == argument(args, "_eq", variables)]
        order = re.search(r"order_by\s*:\s*\{\s*(\w+)\s*:\s*(asc|desc)", args)
        if order:
            rows = sorted(rows, key=lambda r: r[order.group(1)], reverse=order.group(2) == "desc")
        limit = argument(args, "limit", variables)
        return rows[:limit] if limit is not None else rows
    if root == "camera_configuration":
        min_version = argument(args, "_eq", variables)
        return [t for t in templates.values() if t["minVersion"] == min_version and visible(t, user)]
    if root == "insert_camera_configuration_one":
        values = columns(args, variables)
        check_company(values, user)
        template = {"name": values.get("name"), "configuration": values.get("configuration"),
                    "companyId": values.get("companyId"), "minVersion": values.get("minVersion"),
                    "id": str(uuid.uuid4()), "userId": user["id"], "systemConfiguration": False, "shareCode": None}
        templates[template["id"]] = template
        return template
    if root == "update_camera_configuration_by_pk":
        values = columns(args, variables)
        template = templates.get(values.pop("id", None))
        if not template or template["userId"] != user["id"]:
            return None
        check_company(values, user)
        # A variable left out sets its column to null, as companyId when a template is unshared.
        for column in ("name", "configuration", "companyId", "minVersion"):
            template[column] = values.get(column)
        return template
    if root == "delete_camera_configuration_by_pk":
        template = templates.get(argument(args, "id", variables))
        if not template or template["userId"] != user["id"]:
            return None
        return templates.pop(template["id"])
    if root == "generate_share_code_for_camera_configuration":
        template = templates.get(argument(args, "templateId", variables))
        if not template or not visible(template, user):
            raise GraphqlError("template not found")
        codes = {t["shareCode"] for t in templates.values()}
        while not template["shareCode"]:
            code = "".join(random.choices(string.ascii_uppercase + string.digits, k=6))
            template["shareCode"] = code if code not in codes else None
        return {"template": [template]}
    if root == "clone_camera_configuration_by_share_code":
        code = argument(args, "shareCode", variables)
        source = next((t for t in templates.values() if code and t["shareCode"] == code), None)
        if not source:
            raise GraphqlError("invalid share code")
        clone = dict(source, id=str(uuid.uuid4()), userId=user["id"], companyId=None,
                     systemConfiguration=False, shareCode=None)
        templates[clone["id"]] = clone
        return {"templateId": clone["id"]}
    raise GraphqlError(f"field '{root}' not found in type: 'query_root'")


def graphql(body, headers):
    user = verified_user(headers.get("Authorization"))
    if not user:
        return {"errors": [{"message": "Could not verify JWT", "extensions": {"code": "invalid-jwt"}}]}
    query, variables = body.get("query", ""), body.get("variables") or {}
    try:
        start = query.index("{")
        fields, _ = selection(query, start)
        data = {name: pick(run(name, args, variables, user), sub) for name, (args, sub) in fields.items()}
        return {"data": data}
    except (GraphqlError, ValueError) as e:
        return {"errors": [{"message": str(e), "extensions": {"code": "validation-failed"}}]}


# --- HTTP -------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, value, content_type="application/json"):
        data = value if isinstance(value, bytes) else json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = json.loads(raw) if raw.strip() else {}
        with lock:
            if self.path.startswith("/v1/auth/"):
                status, value = auth(self.path[len("/v1/auth"):], body, self.headers)
            elif self.path == "/v1/graphql":
                status, value = 200, graphql(body, self.headers)
            else:
                status, value = 404, error(404, "not-found", "Unknown route")
            save()
        self.answer(status, value)

    def do_GET(self):
        m = re.fullmatch(r"/v1/files/([\w-]+)", self.path)
        if not m:
            return self.answer(404, error(404, "not-found", "Unknown route"))
        with lock:
            user = verified_user(self.headers.get("Authorization"))
        if not user:
            return self.answer(401, error(401, "unauthenticated-user", "Invalid or expired access token"))
        if m.group(1) not in FILES:
            return self.answer(404, error(404, "not-found", "No such file"))
        self.answer(200, FILES[m.group(1)], "application/octet-stream")


if __name__ == "__main__":
    with lock:
        save()
    print(f"backend stand-in on http://127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
