#!/usr/bin/env python3
# Stand-in for the camera's ISP tuning server, written so that this project's code can run where no
# device is at hand. It is a stand-in, not a product: it keeps state and computes every answer from
# what it was sent. Python 3 standard library only.
"""Device stand-in: the ISP tuning server that the plug-in talks to, on 127.0.0.1 only.

Transports (each carries the same JSON requests, see standin_protocol.py):
  HTTP    POST / (any path) with the JSON request as the body; the reply body is the JSON answer.
  TCP     control port: each message, both ways, is a 4-byte big-endian length and then that many
          bytes of UTF-8 JSON; one reply per request, in order.
          stream port (45679): while the Input isStream is true, one message per frame: a header of
          seven big-endian 32-bit fields (magic "ISPF", width, height, Output type index, Output
          :format index, bits, payload length) and then the payload in the Output format.
  serial  one end of a pseudo-terminal pair made by socat, with the same framing as the TCP
          control port, e.g.
            socat -d -d pty,raw,echo=0,link=/tmp/ttyISP0 pty,raw,echo=0,link=/tmp/ttyISP1 &
            python3 stubs/device/isp_device_standin.py --serial /tmp/ttyISP1
          and the plug-in's UART port set to /tmp/ttyISP0.
"""

import argparse
import json
import os
import select
import socketserver
import sys
import termios
import threading
import time
import tty
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.dont_write_bytecode = True  # no __pycache__ beside the sources
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from standin_protocol import Device  # noqa: E402

HOST = "127.0.0.1"
MAX_MESSAGE = 1 << 30
RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "002_ui", "res")


def log(transport, direction, text):
    if len(text) > 300:
        text = text[:200] + " ...(%d chars)... " % len(text) + text[-60:]
    print("%s %-6s %s %s" % (time.strftime("%H:%M:%S"), transport, direction, text), flush=True)


def serve_request(device, transport, text):
    log(transport, ">>", text)
    reply = device.handle_text(text)
    log(transport, "<<", reply)
    return reply


# ---- HTTP ----------------------------------------------------------------------------------------

class HttpHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    device = None

    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)
                if size == 0:
                    break
                body += chunk[:size]
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        reply = serve_request(self.device, "http", body.decode("utf-8", "replace")).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def do_GET(self):
        reply = json.dumps({"message": "send the JSON request with POST"}).encode("utf-8")
        self.send_response(405)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, fmt, *args):
        pass


# ---- TCP control and stream ----------------------------------------------------------------------

def read_exact(read, n):
    """n bytes from read(count), or None at the end of the input."""
    data = b""
    while len(data) < n:
        chunk = read(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def frame_message(text):
    data = text.encode("utf-8")
    return len(data).to_bytes(4, "big") + data


class ControlHandler(socketserver.BaseRequestHandler):
    device = None

    def handle(self):
        sock = self.request
        while True:
            head = read_exact(sock.recv, 4)
            if head is None:
                return  # the peer closed, e.g. after a connection test
            length = int.from_bytes(head, "big")
            if length > MAX_MESSAGE:
                log("tcp", "!!", "message length %d is too large; closing" % length)
                return
            body = read_exact(sock.recv, length)
            if body is None:
                return
            sock.sendall(frame_message(serve_request(self.device, "tcp", body.decode("utf-8", "replace"))))


class StreamHandler(socketserver.BaseRequestHandler):
    device = None

    def handle(self):
        sock = self.request
        log("stream", "--", "client %s:%d connected" % self.client_address)
        last = None
        while True:
            frame = self.device.stream_frame(last)
            if frame is not None:
                last, message = frame
                try:
                    sock.sendall(message)
                except OSError:
                    break
                continue
            # Nothing new to send: wait for the next frame time, and notice a peer that closed.
            readable, _, _ = select.select([sock], [], [], min(0.5, self.device.next_frame_time()))
            if readable:
                try:
                    if not sock.recv(4096):
                        break
                except OSError:
                    break
        log("stream", "--", "client %s:%d gone" % self.client_address)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


# ---- serial --------------------------------------------------------------------------------------

def serve_serial(device, path):
    """Answers requests on the pseudo-terminal at path; reopens it when it goes away."""
    waiting = False
    while True:
        try:
            fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
        except OSError as e:
            if not waiting:
                log("serial", "--", "waiting for %s (%s)" % (path, e.strerror))
                waiting = True
            time.sleep(0.5)
            continue
        waiting = False
        log("serial", "--", "opened %s" % path)
        try:
            tty.setraw(fd)
            termios.tcflush(fd, termios.TCIFLUSH)  # requests sent while nobody served the line
            buffer = b""
            while True:
                chunk = os.read(fd, 1 << 16)
                if not chunk:
                    break
                buffer += chunk
                while len(buffer) >= 4:
                    length = int.from_bytes(buffer[:4], "big")
                    if length > MAX_MESSAGE:
                        log("serial", "!!", "bad length %d; input dropped" % length)
                        buffer = b""
                        break
                    if len(buffer) < 4 + length:
                        break
                    body, buffer = buffer[4:4 + length], buffer[4 + length:]
                    out = frame_message(serve_request(device, "serial", body.decode("utf-8", "replace")))
                    while out:
                        out = out[os.write(fd, out):]
        except OSError as e:
            log("serial", "--", "%s closed (%s)" % (path, e.strerror))
        finally:
            os.close(fd)
        time.sleep(0.5)


# ---- main ----------------------------------------------------------------------------------------

def main():
    parser = argparse.ArgumentParser(description="Stand-in for the camera's ISP tuning server (127.0.0.1 only).")
    parser.add_argument("--http-port", type=int, default=8080, help="HTTP port (default 8080)")
    parser.add_argument("--tcp-port", type=int, default=45678, help="TCP control port (default 45678)")
    parser.add_argument("--stream-port", type=int, default=45679, help="TCP stream port (default 45679)")
    parser.add_argument("--serial", metavar="PATH", help="serve the pseudo-terminal at PATH, e.g. /tmp/ttyISP1")
    parser.add_argument("--modules", metavar="FILE", default=os.path.join(RES, "modules.json"),
                        help="module definitions that seed the parameter store (default: the plug-in's "
                             "002_ui/res/modules.json)")
    parser.add_argument("--sensors", metavar="FILE", default=os.path.join(RES, "sensor.json"),
                        help="sensor modes whose limits apply to the matrix.sensorMode.* params (default: the "
                             "plug-in's 002_ui/res/sensor.json; optional)")
    args = parser.parse_args()

    sensors = None
    if os.path.exists(args.sensors):
        try:
            with open(args.sensors, encoding="utf-8") as f:
                sensors = json.load(f)
        except (OSError, ValueError) as e:
            sys.exit("cannot read the sensor modes %s: %s" % (args.sensors, e))
    try:
        with open(args.modules, encoding="utf-8") as f:
            device = Device(json.load(f), sensors)
    except (OSError, ValueError) as e:
        sys.exit("cannot read the module definitions %s: %s" % (args.modules, e))
    print("ISP tuning server stand-in: %d parameters from %s" % (device.count(), os.path.normpath(args.modules)),
          flush=True)

    HttpHandler.device = ControlHandler.device = StreamHandler.device = device
    servers = [ThreadingHTTPServer((HOST, args.http_port), HttpHandler),
               Server((HOST, args.tcp_port), ControlHandler),
               Server((HOST, args.stream_port), StreamHandler)]
    servers[0].daemon_threads = True
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("listening: http://%s:%d  tcp://%s:%d (stream %d)" % (HOST, args.http_port, HOST, args.tcp_port,
                                                                  args.stream_port), flush=True)
    if args.serial:
        threading.Thread(target=serve_serial, args=(device, args.serial), daemon=True).start()
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
