#!/usr/bin/env python3
"""Writes the front end's binary data into src/main/resources: /game.bin, the placeholder
sprite sheets /s<slot>.png (one plain coloured rectangle per sprite of sprites.txt) and the
blank sound placeholders /snd<N>.ott. Run from the project folder: python3 tools/make_data.py"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")

MISSIONS = 24
MAPS_PER_FILE = 3
SCALE = 8  # pixels per map unit
MAXIMA = [10, 12, 14, 12, 14, 16, 14, 16, 18, 16, 18, 20, 18, 20, 22, 20, 22, 24, 22, 24, 26, 24, 26, 28]
THRESHOLDS = [sum(MAXIMA[s * 3:s * 3 + 3]) * 6 // 10 for s in range(8)]
BONUSES = [50, 100, 150, 200, 250, 300, 350, 400, 450, 500]
PALETTE = [0x000000, 0xFFFFFF, 0x808080, 0xC00000, 0x00A000, 0x0000C0, 0xE0C000, 0x8B5A2B,
           0x197D0D, 0x6BB3F0, 0xBFE3FF, 0x2060A0, 0x5AA8E8, 0xD8F0FF, 0xF08000, 0x303030]


def game_bin():
    data = b"GAME" + struct.pack(">3i", MISSIONS, MAPS_PER_FILE, SCALE)
    data += struct.pack(">24i", *MAXIMA) + struct.pack(">8i", *THRESHOLDS) + struct.pack(">10i", *BONUSES)
    data += struct.pack(">H", len(PALETTE)) + struct.pack(">%di" % len(PALETTE), *PALETTE)
    with open(os.path.join(RES, "game.bin"), "wb") as f:
        f.write(data)


def png(path, w, h, pixels):
    raw = b"".join(b"\0" + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sprites():
    sheets = {}
    for line in open(os.path.join(RES, "sprites.txt")):
        line = line.strip()
        if not line or line[0] in "#g":
            continue
        first, count, slot, x, y, w, h = map(int, line.split())
        for k in range(count):
            sheets.setdefault(slot, []).append((first + k, x + k * w, y, w, h))
    for slot, rects in sheets.items():
        sw = max(r[1] + r[3] for r in rects)
        sh = max(r[2] + r[4] for r in rects)
        pix = bytearray(sw * sh * 4)
        for sid, x, y, w, h in rects:
            c = ((sid * 97) % 200 + 40, (sid * 57) % 200 + 40, (sid * 31) % 200 + 40)
            for yy in range(y, y + h):
                for xx in range(x, x + w):
                    edge = xx in (x, x + w - 1) or yy in (y, y + h - 1)
                    p = (yy * sw + xx) * 4
                    pix[p:p + 4] = bytes([v // 2 for v in c] + [255]) if edge else bytes(list(c) + [255])
        png(os.path.join(RES, "s%d.png" % slot), sw, sh, pix)


def sounds():
    for i in range(24):
        open(os.path.join(RES, "snd%d.ott" % i), "wb").close()


if __name__ == "__main__":
    game_bin()
    sprites()
    sounds()
