# Stand-in for the camera's ISP tuning server, written so that this project's code can run where no
# device is at hand. It is a stand-in, not a product: it keeps state and computes every answer from
# what it was sent.
"""The device state of the stand-in and the JSON requests that read and change it.

A request is a JSON array of entries or a single entry; the reply has the same shape, one entry per
entry and in order. An entry {"category","key"} reads, one with "value":{"current":v} writes. A
reply entry echoes category and key with "value":{"current":...}, or carries a "message" instead.
The protocol is described in the project's analysis of the dialogs (wire protocol section).
"""

import base64
import binascii
import copy
import json
import math
import re
import threading
import time
import traceback
import xml.etree.ElementTree as ElementTree

import standin_frames as frames

RAW_PREFIX = "data:image/raw;base64,"
YUV_PREFIX = "data:image/yuv;base64,"
JSON_PREFIX = "data:text/json;base64,"
XML_PREFIX = "data:text/xml;base64,"

FRAME_MAGIC = b"ISPF"


class RequestError(Exception):
    """A request entry cannot be carried out; the text becomes the entry's message."""


class Param:
    """One (category, key) of the store, with the limits its module definition gives it."""

    def __init__(self, category, key, ptype, value, decimal_kind=False):
        value = value or {}
        self.category = category
        self.key = key
        self.type = ptype or ""
        self.current = value.get("current")
        self.min = value.get("min")
        self.max = value.get("max")
        self.decimals = value.get("decimals")
        self.options = value.get("options")
        # Numbers of this param go out with a decimal point (the client casts them to BigDecimal).
        self.decimal = decimal_kind or _has_float(self.current) or bool(self.decimals)


def _has_float(v):
    if isinstance(v, float):
        return True
    if isinstance(v, list):
        return any(_has_float(e) for e in v)
    return False


def _is_number(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)


def _norm(key):
    """Key spelling that the lookup tolerates: case, spaces, underscores and a leading colon."""
    return re.sub(r"[\s_]", "", str(key)).lstrip(":").lower()


def _fmt(v):
    return ("%g" % v) if isinstance(v, float) else str(v)


def _awb_calibration():
    """White-balance calibration of the simulated sensor: the gains that make grey neutral under
    black-body light of each illuminant's colour temperature, seen through red, green and blue
    channels at 610, 540 and 465 nm with relative sensitivities 0.55, 1.0 and 0.7."""
    def planck(wavelength, temperature):
        return 1.0 / (wavelength ** 5 * (math.exp(0.014388 / (wavelength * temperature)) - 1.0))

    illumination = []
    for name, temperature in (("HZ", 2300), ("A", 2856), ("TL84", 4000), ("D50", 5003),
                              ("D65", 6504), ("D75", 7504)):
        green = planck(540e-9, temperature)
        gain_r = round(green / (0.55 * planck(610e-9, temperature)), 4)
        gain_b = round(green / (0.7 * planck(465e-9, temperature)), 4)
        illumination.append({"name": name, "colorTemperature": temperature,
                             "manualWB": [gain_r, 1.0, 1.0, gain_b]})
    rg = [i["manualWB"][0] for i in illumination]
    lo, hi = round(min(rg) - 0.1, 3), round(max(rg) + 0.2, 3)
    span = [round(lo + (hi - lo) * i / 5, 3) for i in range(6)]
    fade = [round(lo + (hi - lo) * i / 15, 3) for i in range(16)]  # the AWB tool reads 16 fade entries
    globals_ = {
        "fRgProjIndoorMin": round(rg[1], 3),
        "fRgProjMax": round(rg[-2], 3),
        "fRgProjMaxSky": round(max(rg) + 0.1, 3),
        "afRg1": span, "afMaxDist1": [0.12] * 6,
        "afRg2": span, "afMaxDist2": [0.08] * 6,
        "afGlobalFade1": fade, "afGlobalGainDistance1": [0.25] * 16,
        "afGlobalFade2": fade, "afGlobalGainDistance2": [0.2] * 16,
    }
    return {"globals": [globals_], "illumination": illumination}


class Device:
    """The device's state. Every method that touches it runs under self.lock."""

    def __init__(self, modules, sensors=None):
        self.lock = threading.RLock()
        self.sensors = sensors if isinstance(sensors, list) else []
        self.params = {}          # category -> {key -> Param}
        self.module_category = {}  # module name -> category of its first param
        self._seed(modules)
        self.input_cat = self.module_category.get("input", "IPT")
        self.output_cat = self.module_category.get("output", "OPT")
        self.sensor_cat = self.module_category.get("sensor", "SS")
        for category, key, ptype, value in (
                ("ISP", "isEnable", "toggle", {"current": True}),
                (self.output_cat, "snapshotNumber", "range", {"current": 1, "min": 1, "max": 10, "decimals": 0})):
            if self._find(category, key) is None:
                self.params.setdefault(category, {})[key] = Param(category, key, ptype, value)
        framerate = self._find(self.input_cat, "framerate")
        if framerate is not None:
            framerate.decimal = True
            if _is_number(framerate.current):
                framerate.current = float(framerate.current)
        self.registers = {0: {}, 1: {}}
        self.register_address = None
        self.register_type = 0
        try:
            self.register_address = _hex(self._value("RGT", "address"), "address")
            self.register_type = self._checked(self._find("RGT", "type"), self._value("RGT", "type", 0))
        except (RequestError, AttributeError):
            pass
        self.input_frames = []    # [(raw bytes, width, height, bits, bayer)]
        self.input_planes = {}
        self.input_generation = 0
        self.awb = _awb_calibration()
        self.imported = {}
        self._upload = None
        self.streaming = False
        self.clock_base = 0
        self.clock_t0 = time.monotonic()
        self.render_cache = {}

    # ---- seeding -------------------------------------------------------------------------------

    def _seed(self, modules):
        if isinstance(modules, dict):
            modules = modules.get("modules", [])
        for module in modules:
            name = str(module.get("moduleName", ""))
            shown = module.get("label") or name
            for group in module.get("paramGroups") or []:
                for p in group.get("params") or []:
                    category, key = p.get("category"), p.get("key")
                    if category is None or key is None:
                        continue
                    self.module_category.setdefault(name.lower(), category)
                    if "value" not in p and not p.get("type"):
                        continue   # a cloned module's reference to a param defined elsewhere
                    if key in self.params.get(category, {}):
                        continue
                    shown_key = p.get("label") or key
                    gain = shown == "White Balance" and shown_key == "gain"
                    param = Param(category, key, p.get("type"), p.get("value"), decimal_kind=gain)
                    if param.decimal:
                        param.current = _as_decimal(param.current)
                    self.params.setdefault(category, {})[key] = param

    def count(self):
        return sum(len(v) for v in self.params.values())

    # ---- lookup --------------------------------------------------------------------------------

    def _category(self, category):
        if category in self.params:
            return category
        for c in self.params:
            if str(c).lower() == str(category).lower():
                return c
        return None

    def _find(self, category, key):
        c = self._category(category)
        if c is None:
            return None
        keys = self.params[c]
        if key in keys:
            return keys[key]
        want = "format" if _norm(key) == "bit" else _norm(key)  # the CLI demo's Input "bit"
        for k, p in keys.items():
            if _norm(k) == want:
                return p
        # The CLI demo's -start/-stop send the stream's frame rate, preview size and isStream under
        # the Sensor category: they are the Input frame rate and isStream and the Output size.
        alias = {"framerate": self.input_cat, "isstream": self.input_cat, "width": self.output_cat,
                 "height": self.output_cat}.get(want)
        if c == self.sensor_cat and alias:
            return self._find(alias, key)
        return None

    def _value(self, category, key, default=None):
        p = self._find(category, key)
        return default if p is None or p.current is None else p.current

    def _option_text(self, category, key):
        p = self._find(category, key)
        if p is None:
            return None
        v = p.current
        if isinstance(v, str):
            return v
        if _is_number(v) and p.options and 0 <= int(v) < len(p.options):
            return p.options[int(v)]
        return None

    # ---- requests ------------------------------------------------------------------------------

    def handle_text(self, text):
        try:
            request = json.loads(text)
        except ValueError as e:
            return json.dumps({"message": "the request is not JSON: %s" % e})
        return json.dumps(self.handle(request), separators=(",", ":"))

    def handle(self, request):
        with self.lock:
            if isinstance(request, list):
                self._upload = None
                replies = [self._entry(e, i) for i, e in enumerate(request)]
                self._check_upload(replies)
                return replies
            if isinstance(request, dict):
                self._upload = None
                replies = [self._entry(request, 0)]
                self._check_upload(replies)
                return replies[0]
            return {"message": "a request is a JSON object or array"}

    def _entry(self, e, index):
        if not isinstance(e, dict):
            return {"message": "a request entry is a JSON object"}
        reply = {}
        if "category" in e:
            reply["category"] = e["category"]
        if "key" in e:
            reply["key"] = e["key"]
        try:
            category, key = e.get("category"), e.get("key")
            if category is None or key is None:
                raise RequestError("the entry needs a category and a key")
            write = "value" in e
            if write:
                if not isinstance(e["value"], dict) or "current" not in e["value"]:
                    raise RequestError("the value has no current")
                value = e["value"]["current"]
            c = str(category).upper()
            if c == "RGT":
                result = self._register(key, write, value if write else None)
            elif c == "ST" and _norm(key) == "setting":
                result = self._settings(write, value if write else None)
            elif _norm(key) == "statistics":
                if self._category(category) is None:
                    raise RequestError("unknown category")
                if write:
                    raise RequestError("read-only key")
                result = {"data": frames.block_means(self._source(self.frame_index()))}
            elif _norm(key) == "images" and c == str(self.output_cat).upper():
                if write:
                    raise RequestError("read-only key")
                result = self._capture()
            elif _norm(key) == "images" and c == str(self.input_cat).upper():
                result = self._input_images(write, value if write else None, index)
            else:
                result = self._param(category, key, write, value if write else None)
            reply["value"] = {"current": result}
        except (RequestError, frames.FrameError) as err:
            reply["message"] = str(err)
        except Exception as err:  # a fault of the stand-in itself: the client still gets an answer
            traceback.print_exc()
            reply.pop("value", None)
            reply["message"] = "stand-in error: %r" % err
        return reply

    # ---- parameter store -----------------------------------------------------------------------

    def _param(self, category, key, write, value):
        if self._category(category) is None:
            raise RequestError("unknown category")
        p = self._find(category, key)
        if p is None:
            raise RequestError("unknown key")
        if not write:
            if p.current is None:
                raise RequestError("no value")
            return p.current
        value = self._checked(p, value)
        if p.category == self.input_cat:
            self._rebase_clock()
        p.current = value
        if p.category == self.input_cat and _norm(p.key) == "isstream":
            self.streaming = bool(value)
        return value

    def _checked(self, p, v):
        """v converted to the stored kind of p, or RequestError when p does not allow it."""
        t = p.type
        if t == "option" or (p.options and t not in ("matrix", "file")):
            options = p.options or []
            if isinstance(v, str):
                if v not in options:
                    raise RequestError('"%s" is not one of the options' % v)
                return v if isinstance(p.current, str) else options.index(v)
            if not _is_number(v) or v != int(v):
                raise RequestError("an option index must be an integer")
            if not 0 <= v < len(options):
                raise RequestError("option index %s is out of range 0..%d" % (_fmt(v), len(options) - 1))
            return options[int(v)] if isinstance(p.current, str) else int(v)
        if t == "toggle":
            if isinstance(v, bool):
                return v if not _is_number(p.current) else int(v)
            if _is_number(v) and v in (0, 1):
                return bool(v) if isinstance(p.current, bool) or p.current is None else int(v)
            raise RequestError("a toggle takes true or false")
        if t == "range":
            return self._number(p, v)
        if t in ("text",):
            if not isinstance(v, str):
                raise RequestError("a text value must be a string")
            return v
        if t == "file":
            if isinstance(v, str) or (isinstance(v, list) and all(isinstance(s, str) for s in v)):
                return v
            raise RequestError("a file value is a string or an array of strings")
        if t == "color":
            if not isinstance(v, dict) or not isinstance(v.get("data"), list) \
                    or not all(_is_number(n) for n in v["data"]):
                raise RequestError('a color value is {"data":[numbers]}')
            return v
        if t == "drawMatrix":
            if not isinstance(v, list) or not all(isinstance(r, list) and len(r) == 5 and all(_is_number(n) for n in r)
                                                  for r in v):
                raise RequestError("an ROI value is an array of [x,y,w,h,weight] rows")
            return v
        if t == "curve":
            # [x, y] points: the limits are those of y.
            if not isinstance(v, list) or not all(isinstance(q, list) and len(q) == 2 and all(_is_number(n) for n in q)
                                                  for q in v):
                raise RequestError("a curve value is an array of [x, y] points")
            return [[q[0], self._number(p, q[1])] for q in v]
        if t.startswith("matrix") or "urve" in t:
            if not isinstance(v, list):
                raise RequestError("a %s value must be an array" % t)
            if t.startswith("matrix") and isinstance(p.current, list) and _shape(v) != _shape(p.current):
                raise RequestError("the matrix must have the shape %s" % _shape(p.current))
            return self._elements(p, v)
        if p.current is not None and _kind(v) != _kind(p.current):
            raise RequestError("expected a %s" % _kind(p.current))
        return _as_decimal(v) if p.decimal else v

    def _limits(self, p):
        """(min, max) of p: for the matrix.sensorMode.* types, those of the current sensor mode."""
        if p.type.startswith("matrix.sensorMode."):
            name = self._value(self.sensor_cat, "name")
            mode = self._value(self.sensor_cat, "mode", 0)
            for sensor in self.sensors:
                modes = sensor.get("modes") or []
                if sensor.get("sensorName") == name and _is_number(mode) and 0 <= mode < len(modes):
                    limits = modes[int(mode)].get(p.type.rsplit(".", 1)[1]) or {}
                    return limits.get("min", p.min), limits.get("max", p.max)
        return p.min, p.max

    def _number(self, p, v):
        if not _is_number(v):
            raise RequestError("expected a number")
        low, high = self._limits(p)
        if low is not None and v < low or high is not None and v > high:
            raise RequestError("%s is out of range [%s, %s]" % (_fmt(v), _fmt(low), _fmt(high)))
        if p.decimal:
            return round(float(v), p.decimals) if isinstance(p.decimals, int) else float(v)
        if v != int(v):
            raise RequestError("expected an integer")
        return int(v)

    def _elements(self, p, v):
        if isinstance(v, list):
            return [self._elements(p, e) for e in v]
        if isinstance(v, bool):
            return v
        return self._number(p, v)

    # ---- registers -----------------------------------------------------------------------------

    def _register(self, key, write, value):
        k = _norm(key)
        if k == "address":
            if write:
                self.register_address = _hex(value, "address")
            if self.register_address is None:
                raise RequestError("no register address selected")
            return "%08X" % self.register_address
        if k == "type":
            if write:
                if isinstance(value, str) and value.lower() in ("isp", "sensor"):
                    value = 0 if value.lower() == "isp" else 1
                if not _is_number(value) or value not in (0, 1):
                    raise RequestError("the register type is 0 (ISP) or 1 (sensor)")
                self.register_type = int(value)
            return self.register_type
        if k == "value":
            if self.register_address is None:
                raise RequestError("no register address selected")
            regs = self.registers[self.register_type]
            if write:
                regs[self.register_address] = _hex(value, "value")
            return "0x%08X" % regs.get(self.register_address, 0)
        raise RequestError("unknown key")

    # ---- frames --------------------------------------------------------------------------------

    def _fps(self):
        rate = self._value(self.input_cat, "framerate", 30)
        return min(120.0, max(0.1, float(rate))) if _is_number(rate) else 30.0

    def frame_index(self):
        if not self.streaming:
            return self.clock_base
        return self.clock_base + int((time.monotonic() - self.clock_t0) * self._fps())

    def _rebase_clock(self):
        self.clock_base = self.frame_index()
        self.clock_t0 = time.monotonic()

    def output_settings(self):
        out = self.output_cat
        bits = self._value(out, ":bits", 8)
        return {
            "width": int(self._value(out, ":width", 0) or 0),
            "height": int(self._value(out, ":height", 0) or 0),
            "path": self._option_text(out, "type"),
            "format": self._option_text(out, ":format"),
            "bits": int(bits) if _is_number(bits) else 8,
            "bayer": self._option_text(out, ":bayerPattern"),
        }

    def _source(self, index):
        """Planes of frame index: the Image Input frames in turn when the Input type is 0 (image),
        else the test pattern at the Output size."""
        if self.input_frames and self._value(self.input_cat, "type", 0) == 0:
            i = index % len(self.input_frames)
            planes = self.input_planes.get(i)
            if planes is None:
                planes = self.input_planes[i] = frames.planes_from_raw(*self.input_frames[i])
            return planes
        out = self.output_settings()
        return frames.pattern_planes(index, out["width"], out["height"])

    def _frame(self, index, out):
        """The bytes of frame index in the Output settings out; the last few are kept."""
        source = ("input", self.input_generation, index % len(self.input_frames)) \
            if self.input_frames and self._value(self.input_cat, "type", 0) == 0 else ("pattern", index)
        key = (source, tuple(sorted(out.items())))
        data = self.render_cache.get(key)
        if data is None:
            data = frames.render(self._source(index), out)
            if len(self.render_cache) >= 4:
                self.render_cache.pop(next(iter(self.render_cache)))
            self.render_cache[key] = data
        return data

    def _capture(self):
        n = self._value(self.output_cat, "snapshotNumber", 1)
        out = self.output_settings()
        prefix = RAW_PREFIX if out["path"] == "Raw" else YUV_PREFIX
        first = self.frame_index()
        # RGB888 Raster Scan frames come as binary PPM (P6, 8-bit): the raster-scan bytes behind a header.
        head = b"P6\n%d %d\n255\n" % (out["width"], out["height"]) if out["format"] == "RGB888 Raster Scan" else b""
        images = [prefix + base64.b64encode(head + self._frame(first + i, out)).decode("ascii") for i in range(int(n))]
        if not self.streaming:
            self.clock_base += int(n)
        return images

    def stream_frame(self, last_index):
        """(index, frame message) of the current stream frame when it is newer than last_index,
        else None. The message is a header of seven big-endian 32-bit fields (magic "ISPF", width,
        height, Output type index, Output :format index, bits, payload length), then the payload."""
        with self.lock:
            if not self.streaming:
                return None
            index = self.frame_index()
            if index == last_index:
                return None
            out = self.output_settings()
            payload = self._frame(index, out)
            header = FRAME_MAGIC + b"".join(int(v).to_bytes(4, "big", signed=True) for v in (
                out["width"], out["height"], self._value(self.output_cat, "type", 0),
                self._value(self.output_cat, ":format", 0), out["bits"], len(payload)))
            return index, header + payload

    def next_frame_time(self):
        with self.lock:
            return 1.0 / self._fps()

    # ---- Image Input ---------------------------------------------------------------------------

    def _input_images(self, write, value, index):
        if not write:
            return [RAW_PREFIX + base64.b64encode(f[0]).decode("ascii") for f in self.input_frames]
        if isinstance(value, str):
            value = [value]
        if not isinstance(value, list) or not value:
            raise RequestError("images is an array of data:image/raw;base64 strings")
        decoded = []
        for n, uri in enumerate(value):
            if not isinstance(uri, str) or not re.match(r"data:image/[\w.+-]+;base64,", uri):
                raise RequestError("image %d is not a data:image/...;base64, string" % n)
            try:
                decoded.append(base64.b64decode(uri.split(",", 1)[1], validate=True))
            except (binascii.Error, ValueError):
                raise RequestError("image %d is not valid base64" % n)
        # The size is checked once the whole request is applied: Image Input sends the images
        # before the width, height and format they are in.
        self._upload = (index, decoded)
        return len(decoded)

    def _check_upload(self, replies):
        if not self._upload:
            return
        index, decoded = self._upload
        self._upload = None
        cat = self.input_cat
        width = self._value(cat, ":width", 0)
        height = self._value(cat, ":height", 0)
        fmt_index = self._value(cat, ":format", 0)
        fmt = self._option_text(cat, ":format")
        bits = frames.text_bits(fmt, 8 if fmt_index == 0 else 16) if fmt else (8 if fmt_index == 0 else 16)
        size = width * height * (1 if bits <= 8 else 2) if _is_number(width) and _is_number(height) else 0
        reply = replies[index]
        for n, data in enumerate(decoded):
            if size <= 0 or len(data) != size:
                reply.pop("value", None)
                reply["message"] = "image %d has %d bytes; %sx%s in %s needs %d" % (
                    n, len(data), width, height, fmt or "format %s" % fmt_index, size)
                return
        self._rebase_clock()
        self.input_frames = [(d, int(width), int(height), bits, self._option_text(cat, ":bayerPattern"))
                             for d in decoded]
        self.input_planes = {}
        self.input_generation += 1

    # ---- settings document ---------------------------------------------------------------------

    def _settings(self, write, value):
        if not write:
            doc = copy.deepcopy(self.imported)
            doc.update(self.settings_document())
            text = json.dumps(doc, indent=2)
            return [JSON_PREFIX + base64.b64encode(text.encode("utf-8")).decode("ascii")]
        if isinstance(value, str):
            value = [value]
        if not isinstance(value, list) or not value:
            raise RequestError("the setting value is an array of data:text/json or data:text/xml strings")
        applied = 0
        for uri in value:
            applied += self._import(uri)
        return applied

    def settings_document(self):
        params = {}
        for category, keys in self.params.items():
            for key, p in keys.items():
                if p.type != "file" and p.current is not None and str(category).upper() != "RGT":
                    params.setdefault(category, {})[key] = p.current
        return {
            "version": "1.0",
            "device": "ISP tuning server stand-in",
            "params": params,
            "registers": {name: {"%08X" % a: "0x%08X" % v for a, v in sorted(self.registers[t].items())}
                          for t, name in ((0, "isp"), (1, "sensor"))},
            "sensor": {"AWB": copy.deepcopy(self.awb)},
        }

    def _import(self, uri):
        if not isinstance(uri, str) or not re.match(r"data:text/(json|xml);base64,", uri):
            raise RequestError("a settings file is a data:text/json;base64 or data:text/xml;base64 string")
        try:
            text = base64.b64decode(uri.split(",", 1)[1], validate=True).decode("utf-8-sig")
        except (binascii.Error, ValueError):
            raise RequestError("the settings file is not valid base64 UTF-8 text")
        try:
            doc = _xml_document(text) if uri.startswith(XML_PREFIX) else json.loads(text)
        except (ValueError, ElementTree.ParseError) as e:
            raise RequestError("the settings file cannot be parsed: %s" % e)
        writes, registers, awb = [], [], None
        if isinstance(doc, dict):
            for category, keys in (doc.get("params") or {}).items() if isinstance(doc.get("params"), dict) else ():
                if isinstance(keys, dict):
                    writes.extend((category, k, v) for k, v in keys.items())
            if isinstance(doc.get("registers"), dict):
                for t, name in ((0, "isp"), (1, "sensor")):
                    for a, v in (doc["registers"].get(name) or {}).items():
                        registers.append((t, _hex(a, "address"), _hex(v, "value")))
            sensor = doc.get("sensor")
            if isinstance(sensor, dict) and isinstance(sensor.get("AWB"), dict):
                awb = sensor["AWB"]
                if not isinstance(awb.get("globals"), list) or not isinstance(awb.get("illumination"), list) or \
                        not all(isinstance(i, dict) and isinstance(i.get("manualWB"), list) and len(i["manualWB"]) == 4
                                for i in awb["illumination"]):
                    raise RequestError("sensor.AWB needs globals and illumination entries with 4 manualWB gains")
        _collect_entries(doc, writes)
        checked, errors = [], []
        for category, key, v in writes:
            p = self._find(category, key)
            if p is None or p.type == "file" or str(p.category).upper() == "RGT":
                continue
            try:
                checked.append((p, self._checked(p, v)))
            except RequestError as err:
                errors.append("%s.%s: %s" % (category, key, err))
        if errors:
            raise RequestError("nothing imported; %d values rejected: %s" % (len(errors), "; ".join(errors[:5])))
        if not checked and not registers and awb is None:
            raise RequestError("the settings file holds no parameter of this device")
        self._rebase_clock()
        for p, v in checked:
            p.current = v
            if p.category == self.input_cat and _norm(p.key) == "isstream":
                self.streaming = bool(v)
        for t, a, v in registers:
            self.registers[t][a] = v
        if awb is not None:
            self.awb = copy.deepcopy(awb)
        if isinstance(doc, dict):
            self.imported = {k: v for k, v in doc.items()
                             if k not in ("version", "device", "params", "registers", "sensor")}
        return len(checked) + len(registers) + (1 if awb is not None else 0)


def _hex(v, what):
    if _is_number(v) and v == int(v) and 0 <= v <= 0xFFFFFFFF:
        return int(v)
    s = str(v).strip()
    if s[:2].lower() == "0x":
        s = s[2:]
    if not re.fullmatch(r"[0-9A-Fa-f]{1,8}", s):
        raise RequestError("the register %s must be 1 to 8 hex digits" % what)
    return int(s, 16)


def _kind(v):
    if isinstance(v, bool):
        return "boolean"
    if _is_number(v):
        return "number"
    if isinstance(v, str):
        return "string"
    if isinstance(v, list):
        return "array"
    if isinstance(v, dict):
        return "object"
    return "null"


def _shape(v):
    return [len(v)] + (_shape(v[0]) if v and isinstance(v[0], list) else []) if isinstance(v, list) else []


def _as_decimal(v):
    if isinstance(v, list):
        return [_as_decimal(e) for e in v]
    return float(v) if _is_number(v) else v


def _collect_entries(node, writes):
    """Every {"category","key","value":{"current"}} object in a document: the wire form, and the
    module definitions that the plug-in exports (templateModules -> paramGroups -> params)."""
    if isinstance(node, dict):
        value = node.get("value")
        if isinstance(node.get("category"), str) and isinstance(node.get("key"), str) \
                and isinstance(value, dict) and value.get("current") is not None:
            writes.append((node["category"], node["key"], value["current"]))
            return
        for child in node.values():
            _collect_entries(child, writes)
    elif isinstance(node, list):
        for child in node:
            _collect_entries(child, writes)


def _xml_document(text):
    """An XML settings file as JSON data. A file of several top-level elements (as a JSON object
    converted to XML has) is read as if one root element held them."""
    try:
        root = ElementTree.fromstring(text)
    except ElementTree.ParseError:
        body = re.sub(r"^\s*<\?xml[^>]*\?>", "", text)
        root = ElementTree.fromstring("<settings>" + body + "</settings>")
    return _xml_to_dict(root)


def _xml_to_dict(element):
    """An XML element as JSON data: repeated child tags become arrays, and leaf text is read as a
    JSON value where it is one (numbers, true/false, arrays), else kept as a string."""
    children = list(element)
    if not children:
        text = (element.text or "").strip()
        try:
            return json.loads(text)
        except ValueError:
            return text
    out = {}
    for child in children:
        out.setdefault(child.tag, []).append(_xml_to_dict(child))
    return {tag: values[0] if len(values) == 1 else values for tag, values in out.items()}
