#!/usr/bin/env python3
"""Stand-in for the two outside services the app calls, which can't be reached here: the recognition
service (token, image-classify endpoints, text OCR) and the picture service behind the wallpaper URL.
It recognises nothing for real: each label is computed from the uploaded image's kind and pixel size.
Usage: python3 stubs/aip_server.py PORT   (listens on 127.0.0.1)
"""
import base64, hashlib, json, secrets, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKENS = set()
CLASSIFY = "/rest/2.0/image-classify/"
# endpoint -> (kind, answer shape)
ENDPOINTS = {
    CLASSIFY + "v2/advanced_general": ("object", "keyword"),
    CLASSIFY + "v1/plant": ("plant", "list"),
    CLASSIFY + "v1/animal": ("animal", "list"),
    CLASSIFY + "v1/classify/ingredient": ("ingredient", "list"),
    CLASSIFY + "v2/logo": ("logo", "list"),
    CLASSIFY + "v2/dish": ("dish", "list"),
    CLASSIFY + "v1/landmark": ("landmark", "landmark"),
    CLASSIFY + "v1/currency": ("currency", "currency"),
    "/rest/2.0/ocr/v1/general_basic": ("text", "words"),
}


def image_size(data):
    """Width and height from a PNG or JPEG header, or None."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack(">II", data[16:24])
    i = 2
    while data[:2] == b"\xff\xd8" and i + 9 < len(data) and data[i] == 0xFF:
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    return None


def answer(shape, label, size):
    if shape == "keyword":
        return {"result_num": 1, "result": [{"keyword": label, "score": 0.9, "root": "object"}]}
    if shape == "list":
        return {"result": [{"name": label, "score": "0.9"}]}
    if shape == "landmark":
        return {"result": {"landmark": label}}
    if shape == "currency":
        return {"result": {"currencyName": label, "currencyDenomination": "%d元" % (size[0] % 100 + 1)}}
    return {"words_result_num": 1, "words_result": [{"words": label}]}


def png(width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    chunk = lambda tag, data: struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b"")


class Handler(BaseHTTPRequestHandler):
    def send(self, body, kind="application/json"):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == "/oauth/2.0/token":
            if query.get("grant_type") != ["client_credentials"] or not query.get("client_id") or not query.get("client_secret"):
                return self.send({"error": "invalid_client", "error_description": "unknown client id"})
            token = secrets.token_hex(16)
            TOKENS.add(token)
            return self.send({"access_token": token, "expires_in": 2592000})
        if url.path.startswith("/800x0"):
            return self.send(png(800, 600, hashlib.md5(url.query.encode()).digest()[:3]), "image/png")
        self.send_error(404)

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path not in ENDPOINTS:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        if parse_qs(url.query).get("access_token", [""])[0] not in TOKENS:
            return self.send({"error_code": 110, "error_msg": "Access token invalid or no longer valid"})
        try:
            size = image_size(base64.b64decode(parse_qs(body)["image"][0]))
        except (KeyError, ValueError, struct.error):
            size = None
        if not size:
            return self.send({"error_code": 216201, "error_msg": "image format error"})
        kind, shape = ENDPOINTS[url.path]
        self.send(answer(shape, "%s %dx%d" % (kind, size[0], size[1]), size))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
