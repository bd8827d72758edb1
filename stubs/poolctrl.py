#!/usr/bin/env python3
"""Stand-in for the pool controller's web app (not the real one).

  poolctrl.py SETTINGS   serves where the settings file's poolctrl.host says

It answers the two requests that PoolctrlRequest sends, poolctrl.reportevent
and poolctrl.runevent each followed by "apikey1", with a line saying which of
the two it served and how often; anything else gets 404. Every request is
logged to standard error.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def read_settings(path):
    settings = {}
    with open(path) as ini:
        for line in ini:
            key, sep, value = line.partition("=")
            if sep and not key.strip().startswith("#"):
                settings[key.strip()] = value.strip()
    return settings


settings = read_settings(sys.argv[1])
paths = {settings["poolctrl.reportevent"] + "apikey1": "report", settings["poolctrl.runevent"] + "apikey1": "run"}
served = {"report": 0, "run": 0}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        request = paths.get(self.path)
        if request is None:
            self.send_error(404)
            return
        served[request] += 1
        body = ("Pool controller: %s request %d served.\n" % (request, served[request])).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


host, _, port = settings["poolctrl.host"].rpartition(":")
HTTPServer((host, int(port)), Handler).serve_forever()
