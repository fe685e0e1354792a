#!/usr/bin/env python3
"""Stand-in for the servers that can't be had here: the company resolver (Api.COZUMLEME) and the
company API that it hands out (api_url). Python 3 standard library only; state starts from
veri.json beside this file and lives in memory.

    python3 stubs/sunucu.py [--port N]      (0 picks a free port; prints "PORT n" when ready)
    stdin lines "down" / "up" close and reopen the port, keeping the state (answers "OK")

The app is pointed at it with the Java system property obbelor.cozumleme=http://127.0.0.1:n.
The office side (admin): POST /admin/<action> with a JSON body, GET /admin/state:
  chat {body, record_id?, file_b64?, mime?}   a message from the office (file_b64: an attached photo)
  chat_read {}                     the office reads the driver's messages
  fleet_review {id, status, review_note}
  assign {record}                  a new job (same shape as veri.json's records)
  complete {task_ids: [...]}       the office completes these steps
  version {min_version_code, latest_version_code, message?, store_url?}   (set {version: null}: 404)
  session {mode: "expire"|"revoke"|"ok"}   expire: tokens refused, refresh works; revoke: both refused
  set {key: value}                 any top-level state (features, chat_enabled, fleet_enabled, outage: 503, ...)
                                   files_fail: [codes] refuses the next uploads with these codes
"""
import base64, hashlib, json, os, re, socket, sys, threading, time, uuid
from datetime import datetime, timezone
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

KILIT = threading.Lock()
S = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "veri.json"), encoding="utf-8"))
S.update(tokens={}, session="ok", files={}, chat=[], push_tokens=[], fleet=[], signed=[], pretrip=[],
         training=[], locations=[], statuses=[], gps_batch=[], completions=[], vehicle_changes=[], outage=None)
SAYAC = [0]
# The payload fields a fleet report must carry, per kind (the server's validation: 400 with the list).
FILO_GEREKLI = {"FUEL": ("amount", "liters"), "DAMAGE": ("description",), "FINE": ("amount", "violation_at"),
                "EXPENSE": ("amount", "category"), "SERVICE_NEED": ("description",)}


def simdi_iso(ms=None):
    t = datetime.fromtimestamp((ms if ms is not None else time.time() * 1000) / 1000, timezone.utc)
    return t.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (t.microsecond // 1000)


def yeni_id(on):
    SAYAC[0] += 1
    return "%s%d" % (on, SAYAC[0])


def b64(o):
    return base64.urlsafe_b64encode(json.dumps(o).encode()).decode().rstrip("=")


def jwt(sub):
    now = int(time.time())
    SAYAC[0] += 1
    t = "%s.%s.%s" % (b64({"alg": "none", "typ": "JWT"}), b64({"sub": sub, "iat": now, "exp": now + 3600, "n": SAYAC[0]}), "imza")
    S["tokens"][t] = sub
    return t


def kullanici(identifier):
    return next((u for u in S["users"] if u["identifier"] == identifier or u["id"] == identifier), None)


def kayit(rid):
    return next((r for r in S["records"] if r["id"] == rid), None)


def gorev_json(r, t, seq):
    return {"id": t["id"], "sequence": seq, "name": t["name"], "icon": t.get("icon"), "step_type": t.get("step_type"),
            "description": t.get("description"), "is_required": t.get("is_required", True),
            "requires_pin": bool(t.get("requires_pin")), "requires_photo": bool(t.get("requires_photo")),
            "status": t.get("status", "PENDING"), "completed_at": t.get("completed_at"),
            "completed_by": t.get("completed_by"), "notes": t.get("notes")}


def is_ozeti(r):
    gorevler = [gorev_json(r, t, i + 1) for i, t in enumerate(r["tasks"])]
    done = sum(1 for g in gorevler if g["status"] in ("COMPLETED", "SKIPPED"))
    sonraki = next((g for g in gorevler if g["status"] not in ("COMPLETED", "SKIPPED")), None)
    return {"record_id": r["id"], "reference_no": r["values"].get("reference_no"), "route": r.get("route"),
            "pickup_address": r["values"].get("pickup_address"), "done": done, "total": len(gorevler),
            "started": done > 0, "next_task": sonraki}


def arac_json(a, uid):
    if a is None:
        return None
    return dict({k: a.get(k) for k in ("id", "plate", "brand_model", "available")},
                holder="ME" if a.get("driver") == uid else a.get("holder"))


def mesaj_json(m):
    return {k: v for k, v in m.items() if k != "sira"}


BAGLAR = set()  # open client connections: "down" cuts them too, or a kept-alive one would outlive the closed port


class Isleyici(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        BaseHTTPRequestHandler.setup(self)
        BAGLAR.add(self.connection)

    def finish(self):
        BAGLAR.discard(self.connection)
        BaseHTTPRequestHandler.finish(self)

    def log_message(self, *a):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("stub: " + (a[0] % a[1:]) + "\n")

    def cevap(self, kod, govde=None, tur="application/json; charset=utf-8"):
        veri = govde if isinstance(govde, bytes) else json.dumps({} if govde is None else govde).encode()
        self.send_response(kod)
        self.send_header("Content-Type", tur)
        self.send_header("Content-Length", str(len(veri)))
        self.end_headers()
        self.wfile.write(veri)

    def hata(self, kod, mesaj):
        self.cevap(kod, {"statusCode": kod, "message": mesaj})

    def govde(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def do_GET(self):
        self.yonlendir("GET")

    def do_POST(self):
        self.yonlendir("POST")

    def do_PUT(self):
        self.yonlendir("PUT")

    def yonlendir(self, yontem):
        u = urlparse(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query).items()}
        ham = self.govde()
        try:
            with KILIT:
                self.isle(yontem, u.path, ham)
        except Exception as e:  # the stub answers like a server with a bug: 500 with a message
            self.hata(500, "stub: %r" % e)

    def json_govde(self, ham):
        try:
            return json.loads(ham or b"{}")
        except ValueError:
            return {}

    def oturum(self):
        t = (self.headers.get("Authorization") or "")[7:]
        if S["session"] != "ok" or t not in S["tokens"]:
            return None
        return S["tokens"][t]

    def isle(self, yontem, yol, ham):
        if yol.startswith("/admin/"):
            return self.admin(yontem, yol[7:], self.json_govde(ham))
        if yol == "/api/resolve":
            f = S["firms"].get(self.q.get("d", ""))
            if f is None:
                return self.cevap(404, {"status": "not_found"})
            return self.cevap(200, {"status": f["status"], "name": f["name"],
                                    "api_url": "http://127.0.0.1:%d/" % self.server.server_port})
        if yol == "/api/app/version":
            return self.cevap(200, S["version"]) if S["version"] else self.hata(404, "Cannot GET /api/app/version")
        if re.match(r"^/files/[^/]+/raw$", yol):
            f = S["files"].get(yol.split("/")[2])
            return self.cevap(200, f["data"], f["mime"]) if f else self.hata(404, "Dosya yok")
        if not yol.startswith("/api/"):
            return self.hata(404, "Bulunamadı")
        yol = yol[4:]
        if yol == "/auth/login":
            b = self.json_govde(ham)
            u = kullanici(b.get("identifier", ""))
            if u is None or u["password"] != b.get("password"):
                return self.hata(401, "Kullanıcı adı veya şifre hatalı")
            return self.cevap(200, {"access_token": jwt(u["id"]), "user": {k: u[k] for k in ("id", "first_name", "last_name")}})
        if yol == "/auth/refresh":
            if S["outage"]:
                return self.hata(S["outage"], "Sunucu şu an yanıt veremiyor")
            t = (self.headers.get("Authorization") or "")[7:]
            if S["session"] == "revoke" or t not in S["tokens"]:
                return self.hata(401, "Oturum geçersiz")
            sub = S["tokens"].pop(t)
            if S["session"] == "expire":
                S["session"] = "ok"
            return self.cevap(200, {"access_token": jwt(sub), "proto": 2})
        uid = self.oturum()
        if uid is None:
            return self.hata(401, "Unauthorized")
        b = self.json_govde(ham) if yontem != "POST" or not yol.startswith("/files") else None
        return self.api(yontem, yol, uid, b, ham)

    def api(self, yontem, yol, uid, b, ham):
        base = "http://127.0.0.1:%d" % self.server.server_port
        if S["outage"]:  # set {"outage": 503}: the company API answers with that status until set back to null
            return self.hata(S["outage"], "Sunucu şu an yanıt veremiyor")
        if yol == "/driver/tasks":
            return self.cevap(200, {"items": [is_ozeti(r) for r in S["records"] if r.get("driver") == uid]})
        m = re.match(r"^/records/([^/]+)(/tasks)?$", yol)
        if m:
            r = kayit(m.group(1))
            if r is None or r.get("driver") != uid:
                return self.hata(404, "Kayıt bulunamadı")
            if m.group(2):
                return self.cevap(200, {"items": [gorev_json(r, t, i + 1) for i, t in enumerate(r["tasks"])]})
            return self.cevap(200, {"id": r["id"], "values": r["values"]})
        m = re.match(r"^/tasks/([^/]+)/complete$", yol)
        if m:
            for r in S["records"]:
                for i, t in enumerate(r["tasks"]):
                    if t["id"] != m.group(1):
                        continue
                    if r.get("driver") != uid:
                        return self.hata(403, "Bu iş size atanmamış")
                    if t.get("status") == "COMPLETED":
                        return self.hata(409, "Bu adım zaten işlenmiş")
                    once = next((x for x in r["tasks"][:i] if x.get("status") != "COMPLETED" and x.get("is_required", True)), None)
                    if once:
                        return self.hata(400, 'Önce "%s" tamamlanmalı' % once["name"])
                    if t.get("requires_pin") and b.get("pin") != t.get("pin"):
                        return self.hata(400, "PIN hatalı, tekrar deneyin")
                    t.update(status="COMPLETED", completed_at=b.get("client_completed_at") or simdi_iso(), completed_by=uid)
                    S["completions"].append({"task_id": t["id"], "body": b})
                    return self.cevap(200, {"ok": True, "task": gorev_json(r, t, i + 1)})
            return self.hata(404, "Adım bulunamadı")
        if yol == "/files" and yontem == "POST":
            return self.dosya_al(uid, ham, base)
        if yol == "/files/list":
            ok = [f for f in S["files"].values() if f["record_id"] == self.q.get("record_id")
                  and (not self.q.get("task_id") or f["task_id"] == self.q.get("task_id"))]
            return self.cevap(200, {"items": [self.dosya_json(f, base) for f in ok]})
        m = re.match(r"^/files/([^/]+)/link$", yol)
        if m:
            f = S["files"].get(m.group(1))
            return self.cevap(200, {"url": self.dosya_json(f, base)["url"]}) if f else self.hata(404, "Dosya yok")
        if yol.startswith("/chat"):
            return self.sohbet(yontem, yol, uid, b, base)
        if yol == "/notifications/token":
            S["push_tokens"].append({"user": uid, "token": b.get("token"), "platform": b.get("platform")})
            return self.cevap(200, {"ok": True})
        if yol == "/features":
            return self.cevap(200, {"enabled": S["features"]})
        if yol.startswith("/fleet/"):
            return self.filo(yontem, uid, b)
        if yol.startswith("/saha/driver/"):
            return self.saha(yontem, yol[13:], uid, b)
        if yol == "/driver/locations":
            satirlar = b.get("points") or []
            bozuk = [p.get("id") for p in satirlar if not (-90 <= p.get("lat", 0) <= 90 and -180 <= p.get("lng", 0) <= 180)]
            if bozuk:  # the server's validation: a batch with a point off the globe is refused whole
                return self.hata(422, "Geçersiz konum: %s" % bozuk)
            # A batch sent again (its reply lost) stores only the points the server doesn't hold yet.
            kurulum = b.get("install_id")
            tutulan = {(p["user"], p["install_id"], p.get("id")) for p in S["locations"]}
            yeni = [dict(p, user=uid, install_id=kurulum) for p in satirlar if (uid, kurulum, p.get("id")) not in tutulan]
            S["locations"].extend(yeni)
            return self.cevap(200, {"accepted": len(yeni), "proto": 2})
        if yol == "/driver/status":
            S["statuses"].append(dict(b, user=uid))
            return self.cevap(200, {"ok": True, "proto": 2})
        if yol == "/gps/batch":
            S["gps_batch"].extend(dict(p, user=uid) for p in b.get("pings", []))
            return self.cevap(200, {"ok": True})
        return self.hata(404, "Bulunamadı")

    def dosya_json(self, f, base):
        return {"id": f["id"], "url": "%s/files/%s/raw" % (base, f["id"]), "name": f["name"],
                "is_image": f["mime"].startswith("image/"), "mime": f["mime"], "created_at": f["created_at"]}

    def dosya_al(self, uid, ham, base):
        ust = b"Content-Type: " + (self.headers.get("Content-Type") or "").encode() + b"\r\n\r\n"
        p = next((p for p in BytesParser(policy=HTTP).parsebytes(ust + ham).iter_parts()
                  if p.get_param("name", header="content-disposition") == "file"), None)
        if p is None:
            return self.hata(400, "Dosya yok")
        if S.get("files_fail"):
            return self.hata(S["files_fail"].pop(0), "Dosya reddedildi")
        f = {"id": yeni_id("f"), "name": p.get_filename() or "dosya", "mime": p.get_content_type(),
             "data": p.get_payload(decode=True), "user": uid, "record_id": self.q.get("record_id"), "task_id": self.q.get("task_id"),
             "field_key": self.q.get("field_key"), "created_at": simdi_iso()}
        S["files"][f["id"]] = f
        return self.cevap(201, {"file_id": f["id"], "id": f["id"], "file": self.dosya_json(f, base)})

    def sohbet(self, yontem, yol, uid, b, base):
        if not S["chat_enabled"]:
            return self.hata(404, "Cannot %s /api%s" % (yontem, yol))
        mine = sorted((m for m in S["chat"] if m["driver"] == uid), key=lambda m: m["sira"], reverse=True)
        if yol == "/chat" and yontem == "GET":
            limit = int(self.q.get("limit", 100))
            if "before" in self.q:
                mine = [m for m in mine if m["sira"] < int(self.q["before"])]
            sayfa = mine[:limit]
            daha = len(mine) > limit
            return self.cevap(200, {"messages": [mesaj_json(m) for m in sayfa], "has_more": daha,
                                    "next_before": str(sayfa[-1]["sira"]) if daha else None})
        if yol == "/chat" and yontem == "POST":
            eski = next((m for m in mine if m["client_id"] == b.get("client_id")), None)
            if eski:
                return self.cevap(200, mesaj_json(eski))
            f = S["files"].get(b.get("file_id") or "")
            m = self.mesaj_ekle(uid, "DRIVER", b.get("body", ""), b.get("record_id"), client_id=b.get("client_id"),
                                dosya={"id": f["id"], "url": self.dosya_json(f, base)["url"], "mime": f["mime"], "name": f["name"]} if f else None)
            return self.cevap(201, mesaj_json(m))
        if yol == "/chat/read":
            for m in mine:
                if m["direction"] == "OFFICE" and m["read_by_driver_at"] is None and m["created_at"] <= (b.get("until") or "9"):
                    m["read_by_driver_at"] = simdi_iso()
            return self.cevap(200, {"ok": True})
        return self.hata(404, "Bulunamadı")

    def mesaj_ekle(self, uid, yon, body, record_id, client_id=None, dosya=None, yazan=None):
        SAYAC[0] += 1
        u = kullanici(uid) or {}
        m = {"id": "m%d" % SAYAC[0], "sira": SAYAC[0], "driver": uid, "client_id": client_id, "direction": yon, "body": body,
             "record_id": record_id, "author_name": yazan or ("Ofis" if yon == "OFFICE" else "%s %s" % (u.get("first_name"), u.get("last_name"))),
             "created_at": simdi_iso(), "read_by_driver_at": None, "read_by_office_at": None, "file": dosya}
        S["chat"].append(m)
        return m

    def filo(self, yontem, uid, b):
        if not S["fleet_enabled"]:
            return self.hata(404, "Cannot %s" % yontem)
        if yontem == "GET":
            return self.cevap(200, {"items": [s for s in S["fleet"] if s["driver"] == uid]})
        if not b.get("kind") or not isinstance(b.get("payload"), dict):
            return self.hata(400, ["kind gerekli", "payload gerekli"])
        eksik = ["%s gerekli" % k for k in FILO_GEREKLI.get(b["kind"], ()) if b["payload"].get(k) in (None, "")]
        if eksik:
            return self.hata(400, eksik)
        eski = next((s for s in S["fleet"] if s["client_id"] == b.get("client_id")), None)
        if eski:
            return self.cevap(200, {"submission": eski})
        arac = next((t for t in S["trucks"] if t.get("driver") == uid), None)
        s = {"id": yeni_id("s"), "driver": uid, "client_id": b.get("client_id"), "kind": b["kind"], "payload": b["payload"],
             "plate": arac and arac["plate"], "asset_id": b.get("asset_id"), "status": "PENDING", "review_note": None,
             "summary": None, "created_at": simdi_iso(), "client_created_at": b.get("client_created_at")}
        S["fleet"].append(s)
        return self.cevap(201, {"submission": s})

    def saha(self, yontem, yol, uid, b):
        if yol == "vehicles" and yontem == "GET":
            return self.cevap(200, {"truck": arac_json(next((t for t in S["trucks"] if t.get("driver") == uid), None), uid),
                                    "trailer": arac_json(next((t for t in S["trailers"] if t.get("driver") == uid), None), uid)})
        if yol == "vehicles/options":
            return self.cevap(200, {"trucks": [arac_json(t, uid) for t in S["trucks"]], "trailers": [arac_json(t, uid) for t in S["trailers"]]})
        if yol == "vehicles":
            S["vehicle_changes"].append(dict(b, user=uid))
            for anahtar, liste in (("truck_id", S["trucks"]), ("trailer_id", S["trailers"])):
                if anahtar not in b:
                    continue
                yeni = next((t for t in liste if t["id"] == b[anahtar]), None)
                if yeni is not None and yeni.get("driver") not in (None, uid):
                    return self.hata(409, "Araç başka bir sürücüde")
                for t in liste:
                    if t.get("driver") == uid:
                        t.update(driver=None, holder=None, available=True)
                if yeni is not None:
                    u = kullanici(uid)
                    yeni.update(driver=uid, holder="%s %s" % (u["first_name"], u["last_name"]), available=False)
            return self.cevap(200, {"ok": True})
        if yol == "handovers":
            return self.cevap(200, {"items": [{"id": h["id"], "status": h["status"], "type": h.get("type"), "plate": h.get("truck_plate"),
                                              "created_at": h.get("created_at")} for h in S["handovers"] if h["driver"] == uid]})
        m = re.match(r"^handovers/([^/]+)(/sign)?$", yol)
        if m:
            h = next((h for h in S["handovers"] if h["id"] == m.group(1) and h["driver"] == uid), None)
            if h is None:
                return self.hata(404, "Zimmet bulunamadı")
            if not m.group(2):
                return self.cevap(200, h)
            if h["status"] != "IMZA_BEKLIYOR":
                return self.hata(409, "Zimmet zaten imzalanmış")
            if not b.get("signature_file_id") or not (b.get("id_chip") or len(b.get("id_photos") or []) == 2):
                return self.hata(400, "İmza ve kimlik gerekli")
            for d in b.get("items") or []:
                h["items"][d["index"]].update({k: d[k] for k in ("qty", "state", "note") if k in d})
            # corrections or ID photos go to the office for approval; a chip read with no correction is final
            h.update(status="ONAY_BEKLIYOR" if b.get("items") or not b.get("id_chip") else "IMZALANDI", signed_at=simdi_iso(),
                     content_hash=hashlib.sha256(json.dumps([h["items"], b["signature_file_id"]], sort_keys=True).encode()).hexdigest())
            S["signed"].append(dict(b, handover_id=h["id"], user=uid))
            sonuc = {k: h[k] for k in ("id", "status", "signed_at", "content_hash")}
            if b.get("id_chip"):
                sonuc["id_verified"] = bool(b["id_chip"].get("dg1") and b["id_chip"].get("sod"))
            return self.cevap(200, sonuc)
        if yol == "checklist":
            arac = next((t for t in S["trucks"] if t.get("driver") == uid), None)
            return self.cevap(200, {"items": [{k: c[k] for k in ("key", "label", "ipucu")} for c in S["checklist"]],
                                    "plate": arac and arac["plate"]})
        if yol == "pretrip":
            if yontem == "GET":
                return self.cevap(200, {"items": [p for p in reversed(S["pretrip"]) if p["user"] == uid]})
            kritik = {c["key"] for c in S["checklist"] if c.get("critical")}
            p = dict(b, id=yeni_id("p"), user=uid, issue_count=sum(1 for r in b.get("results", []) if not r.get("ok")),
                     critical=any(not r.get("ok") and r.get("key") in kritik for r in b.get("results", [])))
            S["pretrip"].append(p)
            return self.cevap(201, p)
        if yol == "training":
            if yontem == "GET":
                return self.cevap(200, {"items": [dict(c, questions=[{k: q[k] for k in ("question", "options")} for q in c["questions"]],
                                                       last_result=next((t["result"] for t in reversed(S["training"])
                                                                         if t["user"] == uid and t["course_key"] == c["key"]), None))
                                                  for c in S["courses"]]})
            c = next((c for c in S["courses"] if c["key"] == b.get("course_key")), None)
            if c is None:
                return self.hata(404, "Eğitim bulunamadı")
            cevaplar = b.get("answers") or []
            dogru = sum(1 for i, q in enumerate(c["questions"]) if i < len(cevaplar) and cevaplar[i] == q.get("answer"))
            sonuc = {"id": yeni_id("e"), "course_key": c["key"], "score": dogru, "total": len(c["questions"]),
                     "passed": dogru == len(c["questions"]), "correct": [q.get("answer") for q in c["questions"]]}
            S["training"].append(dict(b, user=uid, result=sonuc))
            return self.cevap(201, sonuc)
        return self.hata(404, "Bulunamadı")

    def admin(self, yontem, eylem, b):
        if eylem == "state":
            durum = {k: v for k, v in S.items() if k not in ("files", "tokens")}
            durum["files"] = [{k: v for k, v in f.items() if k != "data"} for f in S["files"].values()]
            durum["chat"] = [mesaj_json(m) for m in S["chat"]]
            return self.cevap(200, durum)
        if eylem == "chat":
            f = None
            if b.get("file_b64"):
                f = {"id": yeni_id("f"), "name": b.get("file_name", "foto.jpg"), "mime": b.get("mime", "image/jpeg"),
                     "data": base64.b64decode(b["file_b64"]), "user": None, "record_id": b.get("record_id"),
                     "task_id": None, "field_key": None, "created_at": simdi_iso()}
                S["files"][f["id"]] = f
            dosya = {"id": f["id"], "url": self.dosya_json(f, "http://127.0.0.1:%d" % self.server.server_port)["url"],
                     "mime": f["mime"], "name": f["name"]} if f else None
            return self.cevap(201, mesaj_json(self.mesaj_ekle(b.get("driver", "u1"), "OFFICE", b.get("body", ""), b.get("record_id"), dosya=dosya)))
        if eylem == "chat_read":
            for m in S["chat"]:
                if m["direction"] == "DRIVER" and m["read_by_office_at"] is None:
                    m["read_by_office_at"] = simdi_iso()
            return self.cevap(200, {"ok": True})
        if eylem == "fleet_review":
            s = next((s for s in S["fleet"] if s["id"] == b.get("id")), None)
            if s is None:
                return self.hata(404, "Bildirim yok")
            s.update(status=b.get("status", "APPROVED"), review_note=b.get("review_note"))
            return self.cevap(200, s)
        if eylem == "assign":
            r = b["record"]
            r.setdefault("driver", "u1")
            r.setdefault("values", {})
            S["records"].append(r)
            return self.cevap(201, is_ozeti(r))
        if eylem == "complete":
            for r in S["records"]:
                for t in r["tasks"]:
                    if t["id"] in b.get("task_ids", []):
                        t.update(status="COMPLETED", completed_at=simdi_iso(), completed_by="office")
            return self.cevap(200, {"ok": True})
        if eylem == "version":
            S["version"] = dict(S["version"] or {}, **b)
            return self.cevap(200, S["version"])
        if eylem == "session":
            S["session"] = b.get("mode", "ok")
            return self.cevap(200, {"session": S["session"]})
        if eylem == "set":
            S.update(b)
            return self.cevap(200, {"ok": True})
        return self.hata(404, "admin: bilinmeyen eylem")


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8089
    sunucu = ThreadingHTTPServer(("127.0.0.1", port), Isleyici)
    port = sunucu.server_port
    print("PORT %d" % port, flush=True)
    threading.Thread(target=sunucu.serve_forever, daemon=True).start()
    for satir in sys.stdin:  # "down": the port closes (the network is gone), "up": it opens again; state stays
        if satir.strip() == "down":
            sunucu.shutdown()
            sunucu.server_close()
            for b in list(BAGLAR):
                try:
                    b.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
        elif satir.strip() == "up":
            sunucu = ThreadingHTTPServer(("127.0.0.1", port), Isleyici)
            threading.Thread(target=sunucu.serve_forever, daemon=True).start()
        print("OK", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
