#!/usr/bin/env python3
# Local stand-in for the app's servers (Firebase Realtime Database REST, the email-link sign-in
# service, Cloudinary unsigned upload + media host, OneSignal players API and the push notify
# worker). Listens on 127.0.0.1 only; nothing leaves this machine.
#
# Requests arrive as http://127.0.0.1:PORT/<original host>/<original path>?<query>, rewritten by
# stubs/java/stubs/StubRedirect.java. GET /_stub/log lists what happened; GET /_stub/ping -> ok.
# Usage: python3 stubs/backend.py [--port N]   (default: $CHATBOX_STUB_PORT or 8765)
import argparse, copy, json, os, re, secrets, string, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.RLock()
ROOT = None  # the Realtime Database tree
EVENTS = []  # what /_stub/log answers
UIDS, CODES, ID_TOKENS, REFRESH_TOKENS, SIGNED_IN, MEDIA, PLAYERS = {}, {}, {}, {}, set(), {}, {}
PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
_last_ts, _last_rand = 0, []


class Reply(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def log(line):
    print(time.strftime("%H:%M:%S ") + line, flush=True)


def record(kind, **fields):
    with LOCK:
        EVENTS.append({"kind": kind, **fields})


def rand_str(n, alphabet=string.ascii_letters + string.digits):
    return "".join(secrets.choice(alphabet) for _ in range(n))


def parse_json(raw, error_body):
    try:
        return json.loads(raw.decode("utf-8")) if raw.strip() else None
    except (ValueError, UnicodeDecodeError):
        raise Reply(400, error_body)


# ---------------------------------------------------------------- Realtime Database
DB_BAD_JSON = {"error": "Invalid data; couldn't parse JSON object, array, or value."}


def push_id():
    """20 chars: 8 encode the ms timestamp, 12 random; strictly increasing (random part +1 within a ms)."""
    global _last_ts, _last_rand
    now = int(time.time() * 1000)
    if now > _last_ts:
        _last_ts, _last_rand = now, [secrets.randbelow(64) for _ in range(12)]
    else:
        i = 11
        while i >= 0 and _last_rand[i] == 63:
            _last_rand[i], i = 0, i - 1
        if i < 0:
            _last_ts += 1
        else:
            _last_rand[i] += 1
    head = "".join(PUSH_CHARS[(_last_ts >> (6 * n)) % 64] for n in range(7, -1, -1))
    return head + "".join(PUSH_CHARS[c] for c in _last_rand)


def clean(value):
    """Drop nulls and empty objects as Firebase does; arrays become index-keyed objects."""
    if isinstance(value, list):
        value = {str(i): v for i, v in enumerate(value)}
    if isinstance(value, dict):
        if value == {".sv": "timestamp"}:
            return int(time.time() * 1000)
        return {k: c for k, v in value.items() if (c := clean(v)) is not None} or None
    return value


def child_at(node, segs):
    for s in segs:
        if not isinstance(node, dict) or s not in node:
            return None
        node = node[s]
    return node


def db_put(node, segs, value):
    """Returns node with value (cleaned; None deletes) at segs, empty objects pruned on the way up."""
    if not segs:
        return value
    if not isinstance(node, dict):
        if value is None:
            return node
        node = {}
    child = db_put(node.get(segs[0]), segs[1:], value)
    if child is None:
        node.pop(segs[0], None)
    else:
        node[segs[0]] = child
    return node or None


def rank(v):
    """Firebase child order: null < false < true < numbers < strings < objects."""
    if v is None or isinstance(v, bool):
        return (0 if v is None else 1, bool(v))
    return (2, v) if isinstance(v, (int, float)) else (3, v) if isinstance(v, str) else (4, 0)


def key_rank(k):
    """Key order: 32-bit-integer-like keys first (numerically), then the rest as strings."""
    k = str(k)
    if re.fullmatch(r"-?\d{1,10}", k) and -2**31 <= int(k) < 2**31:
        return (0, int(k), "")
    return (1, 0, k)


def db_query(value, q):
    def param(name):
        try:
            return json.loads(q[name])
        except ValueError:
            what = "encoded path" if name == "orderBy" else "value"
            raise Reply(400, {"error": f"{name} must be a valid JSON {what}"})

    given = [n for n in ("startAt", "endAt", "equalTo", "limitToFirst", "limitToLast") if n in q]
    if "orderBy" not in q:
        if given:
            raise Reply(400, {"error": "orderBy must be defined when other query parameters are defined"})
        return value
    order = param("orderBy")
    if not isinstance(order, str):
        raise Reply(400, {"error": "orderBy must be a valid JSON encoded path"})
    for n in ("limitToFirst", "limitToLast"):
        if n in q and not re.fullmatch(r"0*[1-9]\d*", q[n]):
            raise Reply(400, {"error": f"{n} must be a positive integer"})
    if not isinstance(value, dict):
        return value
    path = [s for s in order.split("/") if s]
    of, cmp = ((lambda k, v: k), key_rank) if order == "$key" else ((lambda k, v: child_at(v, path)), rank)
    items = sorted(value.items(), key=lambda kv: (cmp(of(*kv)), key_rank(kv[0])))
    for n, keep in (("startAt", lambda a, b: a >= b), ("endAt", lambda a, b: a <= b), ("equalTo", lambda a, b: a == b)):
        if n in q:
            bound = cmp(param(n))
            items = [kv for kv in items if keep(cmp(of(*kv)), bound)]
    if "limitToFirst" in q:
        items = items[:int(q["limitToFirst"])]
    if "limitToLast" in q:
        items = items[-int(q["limitToLast"]):]
    return dict(items)


def handle_db(method, path, q, raw):
    global ROOT
    if not path.endswith(".json"):
        raise Reply(400, {"error": "path must end in .json"})
    segs = [unquote(s) for s in path[:-len(".json")].split("/") if s]
    if method not in ("GET", "PUT", "PATCH", "POST", "DELETE"):
        raise Reply(405, {"error": f"method {method} not allowed"})
    body = parse_json(raw, DB_BAD_JSON) if method in ("PUT", "PATCH", "POST") else None
    if method == "PATCH" and not isinstance(body, dict):
        raise Reply(400, DB_BAD_JSON)
    with LOCK:
        if method == "GET":
            return 200, copy.deepcopy(db_query(child_at(ROOT, segs), q))  # answered outside the lock
        log(f"DB {method} /{'/'.join(segs)}")
        if method == "POST":
            key = push_id()
            ROOT = db_put(ROOT, segs + [key], clean(body))
            return 200, {"name": key}
        if method == "PATCH":
            for k, v in body.items():
                ROOT = db_put(ROOT, segs + [s for s in k.split("/") if s], clean(v))
            return 200, body
        value = clean(body)  # PUT, or DELETE (body None)
        ROOT = db_put(ROOT, segs, value)
        return 200, copy.deepcopy(value)


# ---------------------------------------------------------------- email-link sign-in
def auth_error(code):
    return Reply(400, {"error": {"code": 400, "message": code}})


def new_id_token(uid):
    token = secrets.token_urlsafe(48)
    ID_TOKENS[token] = uid
    return token


def refresh_token(raw, ctype):
    body = parse_json(raw, {}) if "json" in ctype else \
        {k: v[-1] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
    body = body if isinstance(body, dict) else {}
    with LOCK:
        uid = REFRESH_TOKENS.get(body.get("refresh_token"))
        if uid is None:
            raise auth_error("INVALID_REFRESH_TOKEN")
        if body.get("grant_type") != "refresh_token":
            raise auth_error("INVALID_GRANT_TYPE")
        token = new_id_token(uid)
    return 200, {"access_token": token, "id_token": token, "expires_in": "3600", "token_type": "Bearer",
                 "refresh_token": body["refresh_token"], "user_id": uid}


def send_oob_code(body, key):
    email, url = str(body.get("email") or ""), body.get("continueUrl")
    if not email:
        raise auth_error("MISSING_EMAIL")
    if "@" not in email:
        raise auth_error("INVALID_EMAIL")
    if not url:
        raise auth_error("MISSING_CONTINUE_URI")
    code = secrets.token_urlsafe(24)
    link = f"{url}{'&' if '?' in url else '?'}mode=signIn&oobCode={code}&apiKey={key}"
    with LOCK:
        CODES[code] = email.lower()
    log(f"SIGN-IN LINK for {email}: {link}")
    record("signin_link", email=email, link=link)
    return 200, {"kind": "identitytoolkit#GetOobConfirmationCodeResponse", "email": email}


def sign_in_with_email_link(body):
    email, code = str(body.get("email") or ""), body.get("oobCode")
    with LOCK:
        owner = CODES.get(code) if isinstance(code, str) else None
        if owner is None:
            raise auth_error("INVALID_OOB_CODE")
        if owner != email.lower():
            raise auth_error("INVALID_EMAIL")
        del CODES[code]
        uid = UIDS.setdefault(owner, rand_str(28))
        is_new = owner not in SIGNED_IN
        SIGNED_IN.add(owner)
        refresh = secrets.token_urlsafe(32)
        REFRESH_TOKENS[refresh] = uid
        token = new_id_token(uid)
    log(f"SIGNED IN {email} as {uid}{' (new user)' if is_new else ''}")
    return 200, {"kind": "identitytoolkit#EmailLinkSigninResponse", "idToken": token, "refreshToken": refresh,
                 "email": email, "localId": uid, "expiresIn": "3600", "isNewUser": is_new}


def handle_auth(host, method, path, q, raw, ctype):
    if method != "POST":
        raise Reply(405, {"error": {"code": 405, "message": "METHOD_NOT_ALLOWED"}})
    if host == "securetoken.googleapis.com" and path == "/v1/token":
        return refresh_token(raw, ctype)
    if host == "identitytoolkit.googleapis.com" and path.startswith("/v1/accounts:"):
        body = parse_json(raw, {"error": {"code": 400, "message": "INVALID_JSON"}})
        body = body if isinstance(body, dict) else {}
        if path == "/v1/accounts:sendOobCode":
            return send_oob_code(body, q.get("key", ""))
        if path == "/v1/accounts:signInWithEmailLink":
            return sign_in_with_email_link(body)
    raise Reply(404, {"error": {"code": 404, "message": "NOT_FOUND"}})


# ---------------------------------------------------------------- Cloudinary
def parse_multipart(raw, ctype):
    """-> {name: (bytes, filename or None, content type or None)}"""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not ctype.startswith("multipart/form-data") or not m:
        return {}
    fields = {}
    for part in raw.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name, filename = re.search(r'\bname="([^"]*)"', head), re.search(r'\bfilename="([^"]*)"', head)
        ptype = re.search(r"(?im)^content-type:\s*(\S+)", head)
        if name:
            fields[name.group(1)] = (data.removesuffix(b"\r\n"), filename and filename.group(1),
                                     ptype and ptype.group(1))
    return fields


def handle_cloudinary(host, method, segs, raw, ctype):
    if host == "res.cloudinary.com":  # /<cloud>/<rt>/upload/[v<version>/]<public_id>.<ext>
        with LOCK:
            media = MEDIA.get((*segs[:2], segs[-1])) if len(segs) >= 4 and segs[2] == "upload" else None
        if method != "GET" or media is None:
            raise Reply(404, {"error": {"message": "Resource not found"}})
        return 200, media
    if method != "POST" or len(segs) != 4 or segs[0] != "v1_1" or segs[3] != "upload":
        raise Reply(404, {"error": {"message": "Not found"}})
    fields = parse_multipart(raw, ctype)
    if "upload_preset" not in fields:
        raise Reply(400, {"error": {"message": "Upload preset must be specified when using unsigned upload"}})
    if "file" not in fields:
        raise Reply(400, {"error": {"message": "Missing required parameter - file"}})
    cloud, rt, (data, filename, ptype) = segs[1], segs[2], fields["file"]
    ptype = ptype or "application/octet-stream"
    if rt == "auto":
        rt = "image" if ptype.startswith("image/") else "video" if ptype.startswith(("video/", "audio/")) else "raw"
    base, dot, ext = (filename or "").rpartition(".")
    fmt = ext.lower() if dot and base else ""
    public_id, version = rand_str(20, string.ascii_lowercase + string.digits), int(time.time())
    name = public_id + ("." + fmt if fmt else "")
    with LOCK:
        MEDIA[(cloud, rt, name)] = (data, ptype)
    tail = f"res.cloudinary.com/{cloud}/{rt}/upload/v{version}/{name}"
    log(f"UPLOAD {len(data)} bytes ({ptype}, {filename}) -> https://{tail}")
    record("upload", public_id=public_id, secure_url=f"https://{tail}")
    return 200, {"public_id": public_id, "resource_type": rt, "bytes": len(data), "format": fmt,
                 "version": version, "url": f"http://{tail}", "secure_url": f"https://{tail}",
                 "original_filename": (base if fmt else filename) or ""}


# ---------------------------------------------------------------- OneSignal + notify worker
def handle_onesignal(method, segs, raw):
    if segs[:3] != ["api", "v1", "players"] or len(segs) > 4 or method != ("POST", "PUT")[len(segs) - 3]:
        raise Reply(404, {"errors": ["Unsupported request"]})
    body = parse_json(raw, {"errors": ["Invalid JSON"]})
    if not isinstance(body, dict) or not isinstance(body.get("tags", {}), dict):
        raise Reply(400, {"errors": ["Invalid JSON"]})
    with LOCK:
        if method == "POST":
            if not body.get("app_id"):
                raise Reply(400, {"errors": ["app_id not found"]})
            pid = str(uuid.uuid4())
            PLAYERS[pid] = body
        else:
            pid = segs[3]
            if pid not in PLAYERS:
                raise Reply(400, {"errors": ["No user with this id found"]})
            tags = {**PLAYERS[pid].get("tags", {}), **body.get("tags", {})}
            PLAYERS[pid].update(body, tags={k: v for k, v in tags.items() if v not in ("", None)})
        stored = json.loads(json.dumps(PLAYERS[pid]))
    log(f"ONESIGNAL {method} player {pid}: {json.dumps(body)}")
    record("player", id=pid, body=stored)
    return 200, {"success": True, "id": pid}


def handle_notify(method, segs, raw):
    if segs:
        raise Reply(404, {"ok": False, "error": "not found"})
    if method != "POST":
        raise Reply(405, {"ok": False, "error": "POST only"})
    body = parse_json(raw, {"ok": False, "error": "invalid JSON"})
    if not isinstance(body, dict) or not body.get("to_uid"):
        raise Reply(400, {"ok": False, "error": "to_uid required"})
    log(f"PUSH to {body['to_uid']} from {body.get('sender_name')}: {body.get('message')}")
    record("push", body=body)
    return 200, {"ok": True, "to_uid": body["to_uid"]}


# ---------------------------------------------------------------- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):  # no per-request access log; events are logged where they happen
        pass

    def read_body(self):
        if "chunked" not in self.headers.get("Transfer-Encoding", "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        chunks = []
        while size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16):
            chunks.append(self.rfile.read(size))
            self.rfile.readline()
        while self.rfile.readline().strip():  # trailers
            pass
        return b"".join(chunks)

    def route(self):
        url = urlsplit(self.path)
        host, _, rest = url.path.lstrip("/").partition("/")
        rest, segs = "/" + rest, [s for s in rest.split("/") if s]
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw, ctype, method = self.read_body(), self.headers.get("Content-Type", ""), self.command
        if method == "POST":  # HttpURLConnection cannot send PATCH; Firebase REST accepts these overrides
            method = (self.headers.get("X-HTTP-Method-Override") or q.get("x-http-method-override", "POST")).upper()
        try:
            if host.endswith(("firebaseio.com", "firebasedatabase.app")):
                status, body = handle_db(method, rest, q, raw)
            elif host in ("identitytoolkit.googleapis.com", "securetoken.googleapis.com"):
                status, body = handle_auth(host, method, rest, q, raw, ctype)
            elif host in ("api.cloudinary.com", "res.cloudinary.com"):
                status, body = handle_cloudinary(host, method, segs, raw, ctype)
            elif host == "onesignal.com":
                status, body = handle_onesignal(method, segs, raw)
            elif host == "chatbox-notify.example":
                status, body = handle_notify(method, segs, raw)
            elif host == "_stub" and segs in (["log"], ["ping"]):
                with LOCK:
                    status, body = 200, list(EVENTS) if segs == ["log"] else {"ok": True}
            else:
                log(f"NO STAND-IN for {method} {host}{rest}")
                status, body = 404, {"error": f"no stand-in for host {host}"}
        except Reply as r:
            status, body = r.status, r.body
        except Exception as e:  # a bug here should show up as a 500 and a log line, not a dropped connection
            log(f"ERROR handling {method} {self.path}: {e!r}")
            status, body = 500, {"error": repr(e)}
        if isinstance(body, tuple):  # stored media: (bytes, content type)
            data, ctype = body
        else:
            data, ctype = json.dumps(body).encode(), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_PUT = do_POST = do_PATCH = do_DELETE = do_HEAD = do_OPTIONS = route


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Local stand-in for the ChatBox app's servers.")
    ap.add_argument("--port", type=int, default=int(os.environ.get("CHATBOX_STUB_PORT", "8765")))
    port = ap.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    log(f"stub backend listening on http://127.0.0.1:{port}/")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
