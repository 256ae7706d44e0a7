# Stand-in for the app-update server (APPCloud index.php?a=checkVersion) that hyz.helper.update talks to:
# answers version checks from apps.json and serves files/ plus GuiLin.zip (the exhibit pack built at start).
import argparse, json, os, shutil, signal, sqlite3, sys, tempfile, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
CHUNK = 8192


def build_pack(tmp):
    """GuiLin.zip: every file of pack/ (names relative to pack/) plus database/resource.db from resource.sql."""
    pack, sql = os.path.join(HERE, "pack"), os.path.join(ROOT, "src", "main", "db", "resource.sql")
    path = os.path.join(tmp, "GuiLin.zip")
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        for d, _, names in sorted(os.walk(pack)):
            for n in sorted(names):
                f = os.path.join(d, n)
                z.write(f, os.path.relpath(f, pack).replace(os.sep, "/"))
        if os.path.isfile(sql):
            db = os.path.join(tmp, "resource.db")
            con = sqlite3.connect(db)
            with open(sql, encoding="utf-8") as s:
                con.executescript(s.read())
            con.commit()
            con.close()
            z.write(db, "database/resource.db")
        else:
            print("no " + sql + ": pack has no database", file=sys.stderr)
    return path


def held_files(tmp):
    files = {}
    fdir = os.path.join(HERE, "files")
    if os.path.isdir(fdir):
        files = {n: os.path.join(fdir, n) for n in os.listdir(fdir) if os.path.isfile(os.path.join(fdir, n))}
    files["GuiLin.zip"] = build_pack(tmp)
    return files


class Handler(BaseHTTPRequestHandler):
    apps, files = [], {}

    def log_message(self, fmt, *args):
        sys.stderr.write((fmt % args) + "\n")

    def send_json(self, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def check_version(self, form):
        get = lambda k: form.get(k, [""])[0]
        app = next((a for a in self.apps if a["key"] == get("appKey")), None)
        if app is None or app["secret"] != get("appSecret") or str(app["kind"]) != get("appKind"):
            return {"status": "4001", "msg": "unknown app key, secret or kind"}
        try:
            code = int(get("versionCode"))
        except ValueError:
            return {"status": "4002", "msg": "missing or invalid versionCode"}
        newest = max(app["versions"], key=lambda v: int(v["versionNo"]))
        if code >= int(newest["versionNo"]):
            return {"status": "2001", "msg": "already the newest version"}
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
        info = {"versionNo": newest["versionNo"], "versionName": newest["versionName"],
                "versionUrl": "http://%s/files/%s" % (host, newest["file"]), "versionLog": newest["versionLog"]}
        return {"status": "2002", "msg": "a newer version is available", "versionInfo": info}

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        if url.path != "/index.php" or parse_qs(url.query).get("a") != ["checkVersion"]:
            return self.send_error(404)
        self.send_json(self.check_version(parse_qs(body)))

    def do_GET(self):
        path = urlsplit(self.path).path
        name = unquote(path[len("/files/"):]) if path.startswith("/files/") else None
        f = self.files.get(name)
        if f is None or not os.path.isfile(f):
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", "application/zip" if name.endswith(".zip")
                         else "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(os.path.getsize(f)))
        self.end_headers()
        with open(f, "rb") as src:
            shutil.copyfileobj(src, self.wfile, CHUNK)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", default=os.path.join(HERE, "apps.json"))
    args = p.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so the temp dir is removed on kill
    with open(args.data, encoding="utf-8") as f:
        Handler.apps = json.load(f)
    with tempfile.TemporaryDirectory() as tmp:
        Handler.files = held_files(tmp)
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        print("update server on http://127.0.0.1:%d/" % args.port, flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass
        finally:
            server.server_close()


if __name__ == "__main__":
    main()
