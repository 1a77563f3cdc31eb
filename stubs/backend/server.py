#!/usr/bin/env python3
# Stand-in for the app's server, written from the app's calls; keeps its state in memory,
# seeded from data.json.
# Usage: python3 server.py [--port N] [--data PATH]  (binds 127.0.0.1; prints "PORT <n>" once listening).
# Endpoints take a form-encoded POST (the query string is read too) and answer
# {"status": bool, "value": ..., "msg": str}; GET /files/<name> serves files/.
import argparse
import datetime
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
TYPES = {".png": "image/png", ".jpg": "image/jpeg", ".mp3": "audio/mpeg", ".mp4": "video/mp4",
         ".pdf": "application/pdf", ".zip": "application/zip",
         ".docx": "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
         ".pptx": "application/vnd.openxmlformats-officedocument.presentationml.presentation"}

db = {}          # in-memory state, loaded from data.json
sessions = {}    # sid -> {"user": username, "system": system id}
lock = threading.Lock()


class Fail(Exception):
    """Raised by an endpoint to answer status false with a message."""


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M")


def to_int(value, default=None):
    try:
        return int(value)
    except (TypeError, ValueError):
        if default is None:
            raise Fail("Invalid number.")
        return default


def user_by_name(name):
    return next((u for u in db["users"] if u["username"] == name), None)


def full_name(user):
    return user["first_name"] + " " + user["last_name"]


def page_of(items, req):
    page, count = to_int(req.f("page"), 1), to_int(req.f("count"), 10)
    start = max(page - 1, 0) * max(count, 0)
    return items[start:start + max(count, 0)]


# ---- requests -------------------------------------------------------------------------------

class Req:
    def __init__(self, form, host):
        self.form, self.host = form, host
        self.user, self.sid = None, None   # sid: set by a successful login
        sess = sessions.get(form.get("sid", ""))
        if sess:
            self.user = user_by_name(sess["user"])

    def f(self, key, default=""):
        return self.form.get(key, default)

    def url(self, name):
        return "http://%s/files/%s" % (self.host, name)

    def me(self):
        return self.user["username"]


# ---- account --------------------------------------------------------------------------------

def login(req):
    user = user_by_name(req.f("username"))
    if user is None or user["password"] != req.f("password"):
        raise Fail("Invalid Username and Password.")
    system_id = req.f("system_id").strip()
    if system_id == "":
        systems = [dict(id=s["id"], name=s["name"], address=s["address"], tel=s["tel"])
                   for s in db["systems"] if s["id"] in user["systems"]]
        return {"userid": -1, "systems": systems}
    if to_int(system_id, -99) not in user["systems"]:
        raise Fail("Invalid system.")
    sid = secrets.token_hex(16)
    sessions[sid] = {"user": user["username"], "system": int(system_id)}
    req.sid = sid
    return {"userid": user["id"], "first_name": user["first_name"], "last_name": user["last_name"]}


def guest_login(req):
    return [{"name": full_name(u), "user_name": u["username"], "password": u["password"]}
            for u in db["users"] if u.get("guest")]


def update(req):
    code = to_int(req.f("version_code"))
    return {"state": 0 if db["version"]["code"] > code else 1, "force": db["version"]["force"]}


def change_password(req):
    if req.f("old_password") != req.user["password"]:
        raise Fail("Wrong password.")
    if req.f("new_password") == "":
        raise Fail("Empty password.")
    req.user["password"] = req.f("new_password")
    return "changed"


def device_register(req):
    if req.f("token") == "":
        raise Fail("Empty token.")
    db.setdefault("devices", {})[req.me()] = req.f("token")
    return "registered"


# ---- news -----------------------------------------------------------------------------------

def news_out(req, n):
    tags = {t["id"]: t["name"] for t in db["tags"]}
    return {
        "id": n["id"], "title": n["title"], "type": n["type"], "date": n["date"],
        "user": {"name": n["user"]}, "text": n["text"],
        "images": [req.url(i) for i in n["images"]],
        "collections": list(n["collections"]),
        "tags": [{"id": t, "name": tags[t]} for t in n["tags"]],
        "liked": n["id"] in db["liked"].get(req.me(), []),
        "is_favorite": n["id"] in db["favorites"].get(req.me(), []),
        "like": n["like"], "visit": n["visit"], "comment": len(n["comments"]),
        "source": n["source"],
        "files": [{"link": req.url(f["file"]), "name_file": f["name_file"], "file_type": f["file_type"]}
                  for f in n["files"]],
        "links": [dict(l) for l in n["links"]],
    }


def news_list(req, keep=lambda n: True, key=lambda n: n["id"]):
    found = sorted((n for n in db["news"] if keep(n)), key=key, reverse=True)
    return [news_out(req, n) for n in page_of(found, req)]


def find_news(req):
    nid = to_int(req.f("id"), -1)
    n = next((n for n in db["news"] if n["id"] == nid), None)
    if n is None:
        raise Fail("News not found.")
    return n


def news_having(field):
    """news/search_by_collection and news/search_by_tag: news whose field lists the form's id."""
    def search(req):
        wanted = to_int(req.f("id"))
        return news_list(req, lambda n: wanted in n[field])
    return search


def news_by_word(req):
    words = req.f("words").lower().split()
    def keep(n):
        body = (n["title"] + " " + n["text"]).lower()
        return bool(words) and all(w in body for w in words)
    if not any(keep(n) for n in db["news"]):
        raise Fail("No news found.")
    return news_list(req, keep)


def news_favorites(req):
    favs = db["favorites"].get(req.me(), [])
    return news_list(req, lambda n: n["id"] in favs)


def news_show(req):
    n = find_news(req)
    n["visit"] += 1
    return news_out(req, n)


def comment_get(req):
    n = find_news(req)
    if not n["comments"]:
        raise Fail("No comments.")
    return page_of(list(reversed(n["comments"])), req)


def comment_send(req):
    n = find_news(req)
    if req.f("text").strip() == "":
        raise Fail("Empty comment.")
    c = {"date": now(), "text": req.f("text"), "user": full_name(req.user)}
    n["comments"].append(c)
    return c


def toggle(req, table, on, off):
    """Adds or removes the news id in the caller's list; returns (news, on|off)."""
    n = find_news(req)
    ids = db[table].setdefault(req.me(), [])
    added = n["id"] not in ids
    if added:
        ids.append(n["id"])
    else:
        ids.remove(n["id"])
    return n, (on if added else off)


def news_like(req):
    n, state = toggle(req, "liked", "liked", "unliked")
    n["like"] += 1 if state == "liked" else -1
    return state


def news_favorite(req):
    return toggle(req, "favorites", "favorited", "unfavorited")[1]


# ---- collections ----------------------------------------------------------------------------

def coll_out(c):
    has_child = any(x["parent"] == c["id"] for x in db["collections"])
    return {"id": str(c["id"]), "name": c["name"], "parent": str(c["parent"]), "has_child": has_child}


def collections_get(req):
    chosen = db["choices"].get(req.me(), [])
    return [dict(coll_out(c), checked=c["id"] in chosen) for c in db["collections"]]


def collections_set(req):
    try:
        ids = json.loads(req.f("collections"))
    except ValueError:
        raise Fail("Invalid collections.")
    by_id = {c["id"]: c for c in db["collections"]}
    if not isinstance(ids, list) or not all(isinstance(i, int) and i in by_id for i in ids):
        raise Fail("Invalid collections.")
    db["choices"][req.me()] = list(dict.fromkeys(ids))
    wanted = set()
    for i in ids:
        while i in by_id and i not in wanted:
            wanted.add(i)
            i = by_id[i]["parent"]
    return [coll_out(c) for c in db["collections"] if c["id"] in wanted]


# ---- chat, consultation, suggestion ---------------------------------------------------------

def conversation(table):
    def get(req):
        return list(db[table].get(req.me(), []))

    def send(req):
        if req.f("text").strip() == "":
            raise Fail("Empty message.")
        m = {"type": "u2s", "date": now(), "text": req.f("text"), "user": full_name(req.user)}
        db[table].setdefault(req.me(), []).append(m)
        return m
    return get, send


chat_get, chat_send = conversation("chat")
consultation_get, consultation_send = conversation("consultation")


def suggestion_send(req):
    if req.f("text").strip() == "":
        raise Fail("Empty message.")
    s = {"date": now(), "text": req.f("text")}
    db["suggestions"].setdefault(req.me(), []).append(s)
    return s


# ---- polls ----------------------------------------------------------------------------------

def poll_out(req, p):
    votes = db["votes"].get(str(p["id"]), {})
    return {"id": p["id"], "question": p["question"], "voted": req.me() in votes,
            "options": [{"id": o["id"], "text": o["text"],
                         "votes": sum(1 for v in votes.values() if v == o["id"])} for o in p["options"]]}


def poll_get(req):
    return [poll_out(req, p) for p in db["polls"] if p["open"]]


def poll_vote(req):
    pid, oid = to_int(req.f("poll_id"), -1), to_int(req.f("option_id"), -1)
    p = next((p for p in db["polls"] if p["id"] == pid and p["open"]), None)
    if p is None:
        raise Fail("Poll not found.")
    if oid not in [o["id"] for o in p["options"]]:
        raise Fail("Option not found.")
    votes = db["votes"].setdefault(str(pid), {})
    if req.me() in votes:
        raise Fail("Already voted.")
    votes[req.me()] = oid
    return poll_out(req, p)


# ---- forum ----------------------------------------------------------------------------------

def find_topic(req):
    tid = to_int(req.f("topic"), -1)
    if not any(t["id"] == tid for t in db["forum_topics"]):
        raise Fail("Topic not found.")
    return tid


def forum_msg_out(req, m):
    return {"id": m["id"], "date": m["date"], "text": m["text"], "user_post": m["user"] == req.me(),
            "user": {"name": full_name(user_by_name(m["user"]))}}


def forum_message_get(req):
    tid = find_topic(req)
    return [forum_msg_out(req, m) for m in db["forum_messages"] if m["topic"] == tid]


def forum_message_send(req):
    tid = find_topic(req)
    if req.f("text").strip() == "":
        raise Fail("Empty message.")
    m = {"id": max([m["id"] for m in db["forum_messages"]] + [0]) + 1, "topic": tid,
         "date": now(), "text": req.f("text"), "user": req.me()}
    db["forum_messages"].append(m)
    return forum_msg_out(req, m)


# ---- messages, about us, schedules ----------------------------------------------------------

def about_us_get(req):
    return [dict(m, avatar=req.url(m["avatar"])) for m in db["members"]]


PLANS = {"week": ("week_plans", "weekly_sch_id"), "food": ("food_plans", "food_sch_id")}


def plan_kind(req):
    if req.f("type") not in PLANS:
        raise Fail("Unknown schedule type.")
    return PLANS[req.f("type")]


def notification_get(req):
    handed = db.setdefault("handed", {}).setdefault(req.me(), set())
    new = [m for m in db["messages"] if m["id"] not in handed]
    handed.update(m["id"] for m in new)
    return new


def schedule_get(req):
    table, key = plan_kind(req)
    if not db[table]:
        raise Fail("No plans found.")
    return [{"collection_name": p["collection_name"], key: p["id"]} for p in db[table]]


def schedule_show(req):
    table, key = plan_kind(req)
    pid = to_int(req.f(key), -1)
    p = next((p for p in db[table] if p["id"] == pid), None)
    if p is None:
        raise Fail("Schedule not found.")
    return json.loads(json.dumps(p["days"]))


# ---- dispatch -------------------------------------------------------------------------------

PUBLIC = {"login", "guest_login", "update"}
ENDPOINTS = {
    "login": login, "guest_login": guest_login, "update": update,
    "change_password": change_password, "device/register": device_register,
    "device/get": lambda req: db.get("devices", {}).get(req.me()),  # for the tests: the stored token
    "news/get": news_list, "news/search_by_collection": news_having("collections"),
    "news/search_by_tag": news_having("tags"), "news/search_by_word": news_by_word,
    "news/most_visited": lambda req: news_list(req, key=lambda n: (n["visit"], n["id"])),
    "news/most_liked": lambda req: news_list(req, key=lambda n: (n["like"], n["id"])),
    "news/favorites": news_favorites, "news/show": news_show,
    "news/comment/get": comment_get, "news/comment/send": comment_send,
    "news/like": news_like, "news/favorite": news_favorite,
    "collections/get": collections_get, "collections/set": collections_set,
    "chat/get": chat_get, "chat/send": chat_send,
    "consultation/get": consultation_get, "consultation/send": consultation_send,
    "suggestion/send": suggestion_send,
    "poll/get": poll_get, "poll/vote": poll_vote,
    "forum/topic/get": lambda req: db["forum_topics"], "forum/message/get": forum_message_get,
    "forum/message/send": forum_message_send,
    "message/get": lambda req: db["messages"], "notification/get": notification_get,
    "about_us/get": about_us_get,
    "schedule/get": schedule_get, "schedule/show": schedule_show,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith("/files/"):
            name = os.path.basename(path[len("/files/"):])
            full = os.path.join(FILES, name)
            if name and os.path.isfile(full):
                with open(full, "rb") as fh:
                    data = fh.read()
                ext = os.path.splitext(name)[1].lower()
                return self.send(200, data, TYPES.get(ext, "application/octet-stream"))
            return self.reply(404, {"status": False, "value": None, "msg": "File not found."})
        self.handle_call(b"")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.handle_call(self.rfile.read(length) if length else b"")

    def handle_call(self, body):
        parts = urlsplit(self.path)
        form = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        form.update({k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()})
        name = parts.path.strip("/")
        fn = ENDPOINTS.get(name)
        if fn is None:
            return self.reply(404, {"status": False, "value": None, "msg": "Unknown endpoint."})
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        with lock:
            req = Req(form, host)
            if name not in PUBLIC and req.user is None:
                out = {"status": False, "value": None, "msg": "Not signed in."}
            else:
                try:
                    out = {"status": True, "value": fn(req), "msg": ""}
                except Fail as e:
                    out = {"status": False, "value": None, "msg": str(e)}
            if req.sid:
                out["sid"] = req.sid
        self.reply(200, out)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        db.update(json.load(fh))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1])
    sys.stdout.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
