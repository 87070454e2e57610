# Stand-in for the camera's ISP tuning server, written so that this project's code can run where no
# device is at hand. It is a stand-in, not a product, and it does no image tuning.
"""Frames of the device stand-in.

A source frame is kept as four 8-bit planes (R, Gr, Gb, B), one sample per Bayer quad. It comes
from a raw image sent with Image Input, or from a plain test pattern. A source frame is scaled
(nearest neighbour) to the Output size and laid out in the Output format, byte for byte as the
plug-in's decoders read it (core/util/ImageFormatConverter.java). The AE/AWB statistics are block
means of the same planes.
"""

import re
import sys
from array import array

BLOCKS = 32


class FrameError(Exception):
    """A frame cannot be made or read; the text goes back to the client as the entry's message."""


class Planes:
    """One source frame: four planes of width x height 8-bit samples, one per Bayer quad."""

    def __init__(self, width, height, r, gr, gb, b):
        self.width = width
        self.height = height
        self.r = bytes(r)
        self.gr = bytes(gr)
        self.gb = bytes(gb)
        self.b = bytes(b)
        self._g = None

    @property
    def g(self):
        if self._g is None:
            self._g = bytes([(p + q + 1) >> 1 for p, q in zip(self.gr, self.gb)])
        return self._g


def bayer_layout(text):
    """Channels at the quad positions (0,0), (0,1), (1,0), (1,1) for a pattern text such as "RGGB"."""
    m = re.match(r"(RGGB|GRBG|GBRG|BGGR)", (text or "").upper())
    return {
        "RGGB": ("r", "gr", "gb", "b"),
        "GRBG": ("gr", "r", "b", "gb"),
        "GBRG": ("gb", "b", "r", "gr"),
        "BGGR": ("b", "gb", "gr", "r"),
    }[m.group(1) if m else "RGGB"]


def text_bits(text, fallback):
    """The first number 8..16 in an option text ("RAW12", "Raw 10bit in align mode 1"), else fallback."""
    for n in re.findall(r"\d+", text or ""):
        if 8 <= int(n) <= 16:
            return int(n)
    return fallback


def planes_from_raw(data, width, height, bits, bayer):
    """Splits a raw Bayer frame (8-bit samples, or 16-bit little-endian ones for bits > 8)."""
    if width < 2 or height < 2:
        raise FrameError("a raw frame needs a width and height of at least 2")
    if bits > 8:
        samples = array("H")
        samples.frombytes(data[: width * height * 2])
        if sys.byteorder == "big":
            samples.byteswap()
        shift = bits - 8
        data = bytes([min(v >> shift, 255) for v in samples])
    qw, qh = width // 2, height // 2
    planes = {"r": bytearray(), "gr": bytearray(), "gb": bytearray(), "b": bytearray()}
    lay = bayer_layout(bayer)
    for y in range(qh):
        row0 = data[2 * y * width: (2 * y + 1) * width]
        row1 = data[(2 * y + 1) * width: (2 * y + 2) * width]
        planes[lay[0]] += row0[0: 2 * qw: 2]
        planes[lay[1]] += row0[1: 2 * qw: 2]
        planes[lay[2]] += row1[0: 2 * qw: 2]
        planes[lay[3]] += row1[1: 2 * qw: 2]
    return Planes(qw, qh, planes["r"], planes["gr"], planes["gb"], planes["b"])


# Colour bars at 75 %, left to right: white, yellow, cyan, green, magenta, red, blue, black.
_BARS = [(191, 191, 191), (191, 191, 0), (0, 191, 191), (0, 191, 0),
         (191, 0, 191), (191, 0, 0), (0, 0, 191), (0, 0, 0)]


def pattern_planes(index, width, height):
    """The test pattern for frame index at an Output size: colour bars over the top two thirds,
    moving right by one step per frame, and a grey ramp below."""
    qw = max(1, min(160, width // 2))
    qh = max(1, min(120, height // 2))
    step = max(1, qw // 40)
    shift = (index * step) % qw
    bars = [_BARS[min(7, x * 8 // qw)] for x in range(qw)]
    bars = bars[qw - shift:] + bars[: qw - shift]
    ramp = bytes([x * 255 // max(1, qw - 1) for x in range(qw)])
    top = qh * 2 // 3 if qh > 2 else qh
    planes = []
    for c in range(3):
        bar_row = bytes([p[c] for p in bars])
        planes.append(bar_row * top + ramp * (qh - top))
    r, g, b = planes
    return Planes(qw, qh, r, g, g, b)


def block_means(planes):
    """32 x 32 blocks in row-major order, each as the means of R, Gr, Gb and B (8-bit scale)."""
    def edges(n):
        out = []
        for i in range(BLOCKS):
            start = i * n // BLOCKS
            out.append((start, max(start + 1, (i + 1) * n // BLOCKS)))
        return out

    w = planes.width
    xs, ys = edges(w), edges(planes.height)
    channels = (planes.r, planes.gr, planes.gb, planes.b)
    data = []
    for y0, y1 in ys:
        sums = [[0, 0, 0, 0] for _ in range(BLOCKS)]
        for y in range(y0, y1):
            base = y * w
            for c, plane in enumerate(channels):
                for bx, (x0, x1) in enumerate(xs):
                    sums[bx][c] += sum(plane[base + x0: base + x1])
        for bx, (x0, x1) in enumerate(xs):
            count = (x1 - x0) * (y1 - y0)
            data.extend(round(s / count, 2) for s in sums[bx])
    return data


def _scaled_rows(plane, pw, ph, width, height):
    """Nearest-neighbour scaling of one plane to width x height, as a list of row bytes."""
    xmap = [x * pw // width for x in range(width)]
    cache = {}
    rows = []
    for y in range(height):
        sy = y * ph // height
        row = cache.get(sy)
        if row is None:
            src = plane[sy * pw: (sy + 1) * pw]
            row = cache[sy] = bytes(map(src.__getitem__, xmap))
        rows.append(row)
    return rows


def _table(fn):
    return [fn(v) for v in range(256)]


# JFIF (full range BT.601) coefficients, scaled by 2^16.
_YR, _YG, _YB = _table(lambda v: 19595 * v), _table(lambda v: 38470 * v), _table(lambda v: 7471 * v + 32768)
_UR, _UG, _UB = _table(lambda v: -11059 * v), _table(lambda v: -21709 * v), _table(lambda v: 32768 * v + (128 << 16) + 32767)
_VR, _VG, _VB = _table(lambda v: 32768 * v + (128 << 16) + 32767), _table(lambda v: -27439 * v), _table(lambda v: -5329 * v)


def _mix(r, g, b, tr, tg, tb):
    return bytes([min(255, max(0, (p + q + s) >> 16))
                  for p, q, s in zip(map(tr.__getitem__, r), map(tg.__getitem__, g), map(tb.__getitem__, b))])


def _interleave(parts):
    n = len(parts)
    out = bytearray(len(parts[0]) * n)
    for i, part in enumerate(parts):
        out[i::n] = part
    return out


def _widen(data, bits, msb):
    """8-bit samples to 16-bit little-endian ones holding bits bits, low-aligned or high-aligned."""
    if bits <= 8:
        return data
    shift = 8 if msb else bits - 8
    lo = bytes(((v << shift) & 0xFF) for v in range(256))
    hi = bytes(((v << shift) >> 8) & 0xFF for v in range(256))
    return _interleave([bytes(data).translate(lo), bytes(data).translate(hi)])


YUV_FORMATS = ("YUV444 Planer", "YUV444 Interleaved", "YUV420 Semi-Planar",
               "YUV422 Interleaved", "YUV422 Semi-Planar")


def render(planes, out):
    """The bytes of one frame in the Output settings out (width, height, path, format, bits, bayer)."""
    w, h = out["width"], out["height"]
    fmt, bits = out["format"] or "", out["bits"]
    if w <= 0 or h <= 0:
        raise FrameError("the Output size %dx%d is not set" % (w, h))
    pw, ph = planes.width, planes.height

    def rows(plane):
        return _scaled_rows(plane, pw, ph, w, h)

    if out["path"] == "Raw" or fmt.lower().startswith("raw"):
        bits = text_bits(fmt, bits) if fmt.lower().startswith("raw") else bits
        lay = bayer_layout(out["bayer"])
        src = {c: rows(getattr(planes, c)) for c in set(lay)}
        data = bytearray()
        for y in range(h):
            c0, c1 = lay[0:2] if y % 2 == 0 else lay[2:4]
            row = bytearray(src[c0][y])
            row[1::2] = src[c1][y][1::2]
            data += row
        return bytes(_widen(data, bits, "align mode 1" in fmt))
    if fmt in YUV_FORMATS:
        r, g, b = planes.r, planes.g, planes.b
        ys = rows(_mix(r, g, b, _YR, _YG, _YB))
        us = rows(_mix(r, g, b, _UR, _UG, _UB))
        vs = rows(_mix(r, g, b, _VR, _VG, _VB))
        y_plane = b"".join(ys)
        if fmt == "YUV444 Planer":
            data = y_plane + b"".join(us) + b"".join(vs)
        elif fmt == "YUV444 Interleaved":
            data = _interleave([y_plane, b"".join(us), b"".join(vs)])
        elif fmt == "YUV422 Interleaved":
            # Read by YUV422I2RGB as a Y plane, then U and V blocks of w*h/2 samples each.
            data = y_plane + b"".join(u[0::2] for u in us) + b"".join(v[0::2] for v in vs)
        elif fmt == "YUV422 Semi-Planar":
            data = y_plane + b"".join(_interleave([u[0::2], v[0::2]]) for u, v in zip(us, vs))
        else:
            data = y_plane + b"".join(_interleave([u[0::2], v[0::2]]) for u, v in zip(us[0::2], vs[0::2]))
        return bytes(_widen(data, bits, False))
    if fmt == "RGB888 Planar":
        return b"".join(rows(planes.r)) + b"".join(rows(planes.g)) + b"".join(rows(planes.b))
    if fmt == "RGB888 Raster Scan":
        return bytes(_interleave([b"".join(rows(planes.r)), b"".join(rows(planes.g)), b"".join(rows(planes.b))]))
    raise FrameError('unsupported Output format "%s"' % fmt)
