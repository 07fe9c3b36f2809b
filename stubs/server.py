#!/usr/bin/env python3
"""Stand-in for the web app's production server, https://www.updates-host.example (and
updates-host.example), which can't be had here. Serves over HTTPS on port 443 of this machine, with
a self-signed certificate made at start in stubs/.run/ (plus truststore.p12 for the app's JVM):
  /api/mobile/notifications  the notification feed: stubs/notifications.json, read anew each time
  any path ending in .apk     the APK file given by --apk (default: the app's own built package)
  anything else               stubs/index.html, the web app's page
Needs root (port 443), openssl and keytool. stubs/hosts points the host names here."""
import argparse, http.server, os, ssl, subprocess

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, ".run")


def make_certificate():
    os.makedirs(RUN, exist_ok=True)
    cert, key, trust = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=www.updates-host.example",
                    "-addext", "subjectAltName=DNS:www.updates-host.example,DNS:updates-host.example"],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/api/mobile/notifications":
            self.send_file(os.path.join(HERE, "notifications.json"), "application/json")
        elif path.lower().endswith(".apk"):
            self.send_file(self.server.apk, "application/vnd.android.package-archive")
        else:
            self.send_file(os.path.join(HERE, "index.html"), "text/html; charset=utf-8")

    def send_file(self, name, content_type):
        try:
            with open(name, "rb") as f:
                body = f.read()
        except OSError:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--apk", default=os.path.join(HERE, "..", "target", "app-resources.ap_"))
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    cert, key = make_certificate()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.apk = args.apk
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stub web app server on https://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
