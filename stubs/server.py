#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, none of which can be had here: the employee CRM
(sign-in, cut balance, cut history, warranties, film stock), the owner CRM reports, the film
stock API, the device catalogue, the pattern server and the payment service. One process answers
them all; the app reaches it through the system property solraria.server.url.

State lives in memory, seeded from seed.json; pattern files are read from a folder laid out as
<brand>/<model>/<file>.plt. Payments are a billing stand-in: a payment is created unpaid and
never credits any cuts.

    python3 stubs/server.py [--port 8765] [--seed stubs/seed.json] [--patterns stubs/patterns] [--state FILE]

Prints "listening on <port>" once it accepts requests (--port 0 picks a free port).
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import signal
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

YEAR_SECONDS = 365 * 24 * 3600


PERSISTED = ("employees", "store_cuts", "film_types", "stock", "catalog", "owner_key", "store_api_keys",
             "tokens", "cut_history", "warranties", "stock_moves", "payments")


class State:
    """Everything the server knows. With a state file it survives a restart: the file is read at
    start when it exists (else the seed) and written, whole and at once, after every POST."""

    def __init__(self, data, patterns_dir, state_path=None):
        self.lock = threading.Lock()
        self.patterns_dir = patterns_dir
        self.state_path = state_path
        for key in PERSISTED:
            setattr(self, key, data.get(key, {} if key in ("tokens", "stock") else []))

    def save(self):
        if self.state_path:
            with open(self.state_path + ".tmp", "w", encoding="utf-8") as f:
                json.dump({key: getattr(self, key) for key in PERSISTED}, f, ensure_ascii=False)
            os.replace(self.state_path + ".tmp", self.state_path)

    def employee(self, login):
        return next(e for e in self.employees if e["login"] == login)


def png(width, height, pixels):
    """pixels: set of (x, y) drawn dark on white."""
    rows = b"".join(b"\x00" + b"".join(b"\x20\x20\x20" if (x, y) in pixels else b"\xff\xff\xff" for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def hpgl_preview(data, size=96):
    """The pattern's PU/PD outline drawn into a size x size PNG."""
    points = [(m.group(1).upper(), int(m.group(2)), int(m.group(3)))
              for m in re.finditer(r"(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;", data.decode("latin-1"), re.I)]
    pixels = set()
    if points:
        min_x, max_x = min(p[1] for p in points), max(p[1] for p in points)
        min_y, max_y = min(p[2] for p in points), max(p[2] for p in points)
        scale = (size - 5) / max(max_x - min_x, max_y - min_y, 1)

        def at(p):
            return 2 + (p[1] - min_x) * scale, size - 3 - (p[2] - min_y) * scale
        for a, b in zip(points, points[1:]):
            if b[0] != "PD":
                continue
            (x0, y0), (x1, y1) = at(a), at(b)
            steps = int(max(abs(x1 - x0), abs(y1 - y0))) + 1
            for i in range(steps + 1):
                pixels.add((round(x0 + (x1 - x0) * i / steps), round(y0 + (y1 - y0) * i / steps)))
    return png(size, size, pixels)


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    # --- plumbing -------------------------------------------------------------------------
    def reply(self, code, body, content_type="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def token(self):
        auth = self.headers.get("Authorization", "")
        query = parse_qs(urlparse(self.path).query)
        return (self.headers.get("X-Employee-Token") or (auth[7:] if auth.startswith("Bearer ") else "")
                or query.get("token", [""])[0]).strip()

    def signed_in(self):
        """The employee of the request's token, or None after a 401 was sent."""
        login = self.state.tokens.get(self.token())
        if login is None:
            self.reply(401, {"ok": False, "error": "Токен недействителен"})
            return None
        return self.state.employee(login)

    def session(self, employee, token):
        return {"token": token, "role": employee["role"], "name": employee["name"],
                "store_name": employee["store"], "cuts_left": self.state.store_cuts.get(employee["store"], 0)}

    # --- routing --------------------------------------------------------------------------
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = urlparse(self.path).path
        parts = [unquote(p) for p in path.strip("/").split("/")]
        with self.state.lock:
            try:
                handled = self.crm(method, path) or self.owner(method, path) or self.stock(method, path) \
                    or self.payments(method, path, parts) or self.catalog(method, path) \
                    or self.pattern_server(method, path, parts)
                if not handled:
                    self.reply(404, {"ok": False, "error": "Не найдено: " + path})
                if method == "POST":
                    self.state.save()
            except Exception as error:  # a broken request is answered, never kills the server
                self.reply(500, {"ok": False, "error": str(error)})

    # --- employee CRM ---------------------------------------------------------------------
    def crm(self, method, path):
        s = self.state
        if method != "POST":
            return False
        if path == "/employee/login":
            body = self.body()
            match = [e for e in s.employees if e["login"] == body.get("login") and e["password"] == body.get("password")]
            if not match:
                self.reply(401, {"ok": False, "error": "Неверный логин или пароль"})
            else:
                token = secrets.token_hex(16)
                s.tokens[token] = match[0]["login"]
                self.reply(200, self.session(match[0], token))
            return True
        if path not in ("/employee/me", "/employee/cuts/use", "/employee/cut-history/add", "/employee/warranty/add",
                        "/warranty/register", "/employee/warranty/check", "/employee/warranty/find",
                        "/employee/warranty/get", "/warranty/check", "/employee/warranty/use", "/warranty/use"):
            return False
        employee = self.signed_in()
        if employee is None:
            return True
        body = self.body()
        store = employee["store"]
        if path == "/employee/me":
            self.reply(200, self.session(employee, self.token()))
        elif path == "/employee/cuts/use":
            count = max(1, int(body.get("cuts") or body.get("count") or 1))
            if s.store_cuts.get(store, 0) < count:
                self.reply(409, {"ok": False, "error": "Недостаточно резов", "cuts_left": s.store_cuts.get(store, 0)})
            else:
                s.store_cuts[store] -= count
                self.reply(200, {"ok": True, "cuts_left": s.store_cuts[store]})
        elif path == "/employee/cut-history/add":
            s.cut_history.append({
                "id": len(s.cut_history) + 1, "city": store, "employee_id": s.employees.index(employee) + 1,
                "employee_name": body.get("employee_name") or employee["name"], "store_name": body.get("store_name") or store,
                "model": body.get("model", ""), "pattern_name": body.get("pattern_name", ""), "film_type": body.get("film_type", ""),
                "cut_type": body.get("cut_type", ""), "warranty_phone": body.get("warranty_phone", ""),
                "warranty_assigned": bool(body.get("warranty_assigned")), "created_at": int(body.get("created_at") or time.time())})
            self.reply(200, {"ok": True})
        elif path in ("/employee/warranty/add", "/warranty/register"):
            phone = str(body.get("phone", "")).strip()
            if not phone or not str(body.get("model", "")).strip():
                self.reply(400, {"ok": False, "error": "Нужны телефон и модель"})
                return True
            created = int(body.get("created_at") or time.time())
            warranty = {
                "id": len(s.warranties) + 1, "phone": phone, "employee_name": body.get("employee_name") or employee["name"],
                "store_name": body.get("store_name") or store, "original_store_name": body.get("original_store_name") or body.get("store_name") or store,
                "brand": body.get("brand", ""), "model": body["model"], "pattern_name": body.get("pattern_name", ""),
                "film_type": body.get("film_type", ""), "created_at": created, "expires_at": created + YEAR_SECONDS,
                "used": False, "used_at": 0, "city": store}
            s.warranties.append(warranty)
            self.reply(200, {"ok": True, "warranty_id": warranty["id"]})
        elif path.endswith(("/check", "/find", "/get")):
            phone = str(body.get("phone", "")).strip()
            found = [w for w in s.warranties if w["phone"] == phone]
            if not found:
                self.reply(200, {"ok": True, "found": False, "available": False, "message": "Гарантия по этому номеру не найдена"})
                return True
            active = [w for w in found if not w["used"] and w["expires_at"] > time.time()]
            warranty = (active or found)[-1]
            self.reply(200, {"ok": True, "found": True, "available": bool(active), "used": warranty["used"],
                             "warranty_ids": [w["id"] for w in active], "warranty": dict(warranty, warranty_id=warranty["id"])})
        else:  # warranty use
            phone = str(body.get("phone", "")).strip()
            wanted = body.get("warranty_id")
            active = [w for w in s.warranties if (w["id"] == wanted if wanted else w["phone"] == phone)
                      and not w["used"] and w["expires_at"] > time.time()]
            if not active:
                self.reply(404, {"ok": False, "error": "Активная гарантия не найдена"})
            else:
                active[-1].update(used=True, used_at=int(time.time()))
                self.reply(200, {"ok": True, "warranty_id": active[-1]["id"]})
        return True

    # --- owner CRM reports ----------------------------------------------------------------
    def owner(self, method, path):
        if method != "GET" or not path.startswith("/owner/crm/"):
            return False
        s = self.state
        if self.headers.get("X-Owner-Key") != s.owner_key:
            self.reply(403, {"ok": False, "error": "Неверный ключ владельца"})
            return True
        if path == "/owner/crm/cut-history":
            self.reply(200, {"items": s.cut_history})
        elif path == "/owner/crm/warranties":
            self.reply(200, {"items": [dict(w, employee_id=0) for w in s.warranties]})
        elif path == "/owner/crm/employees-summary":
            summary = {}
            for cut in s.cut_history:
                item = summary.setdefault(cut["employee_name"], {"city": cut["city"], "employee_id": cut["employee_id"],
                                                                 "employee_name": cut["employee_name"], "cuts_count": 0, "last_cut_at": 0})
                item["cuts_count"] += 1
                item["last_cut_at"] = max(item["last_cut_at"], cut["created_at"])
            self.reply(200, {"items": list(summary.values())})
        else:
            return False
        return True

    # --- film stock -----------------------------------------------------------------------
    def stock(self, method, path):
        s = self.state
        if path not in ("/employee/stock/balance", "/store/stock/balance", "/employee/stock/add-sheets", "/employee/stock/use-cells"):
            return False
        employee = self.signed_in()
        if employee is None:
            return True
        films = s.stock.setdefault(employee["store"], {})
        if method == "GET":
            items = []
            for film in s.film_types:
                item = films.get(film["name"], {"sheets": 0, "cells_used": 0})
                total = item["sheets"] * film["cells_per_sheet"]
                items.append({"id": film["id"], "material_name": film["name"], "format": film["format"],
                              "cells_per_sheet": film["cells_per_sheet"], "sheets": item["sheets"],
                              "cells_total": total, "cells_used": item["cells_used"], "cells_left": total - item["cells_used"]})
            self.reply(200, {"items": items})
            return True
        body = self.body()
        film = next((f for f in s.film_types if f["name"] == body.get("film_type")), None)
        if film is None:
            self.reply(404, {"ok": False, "error": "Нет такого типа плёнки"})
            return True
        item = films.setdefault(film["name"], {"sheets": 0, "cells_used": 0})
        if path.endswith("add-sheets"):
            item["sheets"] += int(body.get("sheets", 0))
        else:
            cells = int(body.get("cells", 0))
            if item["sheets"] * film["cells_per_sheet"] - item["cells_used"] < cells:
                self.reply(409, {"ok": False, "error": "Недостаточно плёнки"})
                return True
            item["cells_used"] += cells
        s.stock_moves.append(dict(body, store=employee["store"], at=int(time.time())))
        self.reply(200, {"ok": True})
        return True

    # --- payments (billing stand-in: never paid) -------------------------------------------
    def payments(self, method, path, parts):
        s = self.state
        if method == "POST" and path == "/payments/create-cuts":
            body = self.body()
            if "@" not in str(body.get("customer_email", "")) or int(body.get("cuts") or 0) <= 0:
                self.reply(400, {"ok": False, "error": "Укажите e-mail и количество резов"})
                return True
            payment_id = "pay-%d" % (len(s.payments) + 1)
            s.payments.append(dict(body, payment_id=payment_id, status="unpaid"))
            host = self.headers.get("Host", "127.0.0.1")
            self.reply(200, {"ok": True, "payment_id": payment_id, "status": "unpaid",
                             "payment_url": "http://%s/payments/pay/%s" % (host, payment_id)})
            return True
        if method == "GET" and parts[:2] == ["payments", "pay"]:
            self.reply(200, "<html><body>Оплата на стенде не проводится: платёж не оплачен.</body></html>".encode(),
                       "text/html; charset=utf-8")
            return True
        return False

    # --- device catalogue -----------------------------------------------------------------
    def catalog(self, method, path):
        if method == "GET" and path == "/owner/catalog/public":
            self.reply(200, {"catalog": self.state.catalog})
            return True
        return False

    # --- pattern server -------------------------------------------------------------------
    def pattern_files(self, brand=None, model=None):
        root = self.state.patterns_dir
        found = []
        for b in sorted(os.listdir(root)) if os.path.isdir(root) else []:
            for m in sorted(os.listdir(os.path.join(root, b))) if os.path.isdir(os.path.join(root, b)) else []:
                for f in sorted(os.listdir(os.path.join(root, b, m))):
                    if f.lower().endswith(".plt") and (brand in (None, b)) and (model in (None, m)):
                        found.append((b, m, f, os.path.join(root, b, m, f)))
        return found

    def pattern_server(self, method, path, parts):
        s = self.state
        if method != "GET":
            return False
        key = self.headers.get("X-API-Key", "").strip()
        if key not in s.store_api_keys and self.token() not in s.tokens:
            self.reply(401, {"ok": False, "error": "Нет доступа к серверу лекал"})
            return True
        files = self.pattern_files()
        if path == "/patterns-stats":
            self.reply(200, {"total_patterns": len(files)})
        elif path in ("/patterns/count", "/patterns-count"):
            self.reply(200, {"count": len(files)})
        elif path == "/system/status":
            self.reply(200, {"patterns": len(files)})
        elif path == "/auth/check":
            self.reply(200, {"ok": True, "store": s.store_api_keys.get(key, "")})
        elif path == "/brands":
            self.reply(200, sorted({f[0] for f in files}))
        elif len(parts) == 2 and parts[0] == "models":
            self.reply(200, sorted({f[1] for f in files if f[0] == parts[1]}))
        elif len(parts) == 3 and parts[0] in ("patterns-info", "patterns"):
            chosen = self.pattern_files(parts[1], parts[2])
            if parts[0] == "patterns":
                self.reply(200, [f[2] for f in chosen])
            else:
                infos = []
                for _, _, name, full in chosen:
                    data = open(full, "rb").read()
                    infos.append({"filename": name, "comment": "", "size": len(data),
                                  "sha256": hashlib.sha256(data).hexdigest(),
                                  "updated_at": time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(os.path.getmtime(full)))})
                self.reply(200, {"patterns": infos})
        elif len(parts) == 4 and parts[0] in ("download", "patterns-preview"):
            match = [f for f in self.pattern_files(parts[1], parts[2]) if f[2] == parts[3]]
            if not match:
                self.reply(404, {"ok": False, "error": "Лекало не найдено"})
            elif parts[0] == "download":
                self.reply(200, open(match[0][3], "rb").read(), "application/octet-stream")
            else:
                self.reply(200, hpgl_preview(open(match[0][3], "rb").read()), "image/png")
        else:
            return False
        return True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    parser.add_argument("--patterns", default=os.path.join(here, "patterns"))
    parser.add_argument("--state", help="file that keeps the state across restarts")
    args = parser.parse_args()
    source = args.state if args.state and os.path.exists(args.state) else args.seed
    with open(source, encoding="utf-8") as f:
        Handler.state = State(json.load(f), args.patterns, args.state)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)

    def stop(*_):
        Handler.state.lock.acquire()  # the request in hand is answered and saved first
        os._exit(0)
    signal.signal(signal.SIGTERM, stop)
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
