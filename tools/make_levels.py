#!/usr/bin/env python3
"""Writes the level data into src/main/resources: /maps<N>.bin (three missions a file),
/object.bin (the object templates), /frames.txt (animations), /paths.txt (motion paths, with the
scene flights of make_events.py) and the
per-map variant sheets s4_<v>.png (ground edge) and s5_<v>.png (weather overlay). Layouts are those
EventScript's loaders read. Run from the project folder after make_data.py:
python3 tools/make_levels.py"""
import math
import os
import struct

from make_data import MAXIMA, MISSIONS, MAPS_PER_FILE, SCALE, RES, png
from make_events import scene_paths

S = SCALE
H = 36           # level height in map units (288 px)
BASE = 32        # flat ground y in units
SND = 0x1000     # action: play sound n
PATH = 0x2000    # action: start path n
T = 0x1000       # cell: plain sprite

# ---- object templates: one entry per type (entry = type + 1), props from index 0 ----


def common(kind, w, h, cw, ch, anchor, layer, ncells, mark=(0, 0, -1)):
    return [kind, 0, w, h, cw, ch, anchor, 0, mark[0], mark[1], mark[2], 0, 0, ncells, 0, layer, -1]


def mover(w, h, hit2ms, vx, vy, tx, ty, a, cells, cells2, layer=5):          # kind 0
    return common(0, w, h, w, h, 0, layer, 5) + [hit2ms, vx, vy, tx, ty] + acts(a, 5, True) + pad(cells, 5) + pad(cells2, 5)


def target(w, h, score, hitms, vx, vy, tx, ty, a, cells, cells3, mark=(0, 0, -1)):  # kind 1
    return common(1, w, h, w, h, 0, 5, 5, mark) + [score, hitms, vx, vy, tx, ty] + acts(a, 5) + pad(cells, 5) + pad(cells3, 5)


def static(w, h, cw, ch, a17, a18, a19, a, cells, anchor=0, layer=4, mark=(0, 0, -1)):  # kind 2
    return common(2, w, h, cw, ch, anchor, layer, 4, mark) + [a17, a18, a19] + acts(a, 4, True) + pad(cells, 4)


def effect(w, h, life, vx, vy, cells, layer=9):                                  # kind 5
    return common(5, w, h, w, h, 0, layer, 4) + [life, -1, vx, vy, -1, -1] + pad(cells, 4)


def scenery(w, h, pct, cells, anchor=0, layer=1):                                # kind 6
    return common(6, w, h, w, h, anchor, layer, 1) + [pct] + pad(cells, 3) + [cells[0]]


def ground(w, h, score, hitms, vx, a, cells, cells2, cells5):                 # kind 7
    return common(7, w, h, w, h, 7, 3, 4, (3, 3, 3)) + [score, hitms, vx] + acts(a, 5) + pad(cells, 4) + pad(cells2, 4) + pad(cells5, 4)


def launcher(w, h, a17, var, a19, a20, cells):                                   # kind 8
    return common(8, w, h, w, h, 7, 3, 3) + [a17, var, a19, a20] + pad(cells, 3)


def actor(cells, n=4, layer=6):                                                  # kind 9
    return common(9, 16, 16, 16, 16, 0, layer, n) + [0, 0, -1, 0, 0, 0] + pad(cells, n)


def pad(values, n):
    """Cells: n ids, missing ones -1 (none)."""
    return list(values) + [-1] * (n - len(values))


def acts(values, n, reverse=False):
    """Actions: n codes, missing ones 0 (none); reverse for the kinds that run them last first."""
    v = list(values) + [0] * (n - len(values))
    return v[::-1] if reverse else v


PLAYER = (common(3, 20, 12, 20, 12, 0, 8, 2)
          # max, drag from, min, drag, climb, ramp, dive, ramp, loss up, gain down, loop div, loop len
          + [100, 90, 50, 2, 60, 40, 60, 40, 6, 12, 45, 24]
          + [-1, 0, 0, 0, T | 180]
          # cells for status 10, 11, 12 (hit), 14 (landing), 13 (rolling), 15 (leaving)
          + [T | 186, 125, T | 211, 125, T | 210, 125, T | 211, -1, T | 180, -1, T | 180, -1])

TEMPLATES = {
    # items: touch to collect (hit counts state[76], item state[49]); type 0 waits, 1 bobs, 2 drifts
    0: target(10, 10, 5, 300, 0, 0, -1, -1, [1, 2, SND | 5], [120], [121], (2, 2, 6)),
    1: target(10, 10, 5, 300, 0, 8, -1, 1200, [1, 2, SND | 5], [120], [121], (2, 2, 6)),
    2: target(10, 10, 5, 300, -6, 0, 1500, -1, [1, 2, SND | 5], [T | 258], [121], (2, 2, 6)),
    # kites, only on a passed stage (state 2+): hit for points
    3: target(14, 18, 30, 400, 0, 10, -1, 1000, [1, 20, SND | 6], [130], [T | 262], (2, 3, 3)),
    4: target(14, 18, 40, 400, 8, 0, 1200, -1, [1, 20, SND | 6], [130], [T | 262], (2, 3, 3)),
    # balloon: touch to pop
    5: mover(14, 20, 500, 0, -4, -1, 1600, [1, 21, SND | 6], [T | 263], [T | 264]),
    # ground targets: touch, then they burn and drive off
    6: ground(24, 12, 20, 1500, 8, [1, 19, SND | 7], [T | 265], [125], [T | 270]),
    7: ground(24, 12, 20, 1500, 12, [1, 19, SND | 7], [T | 266], [125], [T | 270]),
    8: ground(24, 20, 30, 1500, 0, [1, 19, SND | 7], [T | 267], [125], [T | 270]),
    9: ground(20, 12, 40, 1500, 0, [1, 19, SND | 7], [T | 268], [125], [T | 270]),
    # coin cloud: points, no counter
    10: target(16, 12, 50, 300, 0, 0, -1, -1, [1, SND | 5], [T | 271], [121]),
    # hazards: bird (knock back), tree (nose down), flak (nose down and smoke)
    11: mover(14, 8, 800, -10, 0, -1, -1, [3, 21], [124], [T | 273]),
    12: static(16, 32, 12, 30, 1200, 0, 0, [4, 18], [T | 274], anchor=7, layer=3),
    14: static(20, 20, 18, 18, 800, 0, 0, [5, 20], [T | 277]),
    # flak tower: a hit shakes up to three items loose
    24: static(12, 40, 10, 38, 1000, 0, 0, [6, 21], [T | 316], anchor=7, layer=3),
    # flyer crossing the screen (kind 4)
    13: (common(4, 24, 12, 22, 10, 0, 6, 3)
         + [0, 0, -48, 0, 6, -1, 0, 0, 0, 0, 10, 11, 1500, 24, 7]
         + [21, SND | 2, 3, 0] + [T | 275, -1, -1] + [126, -1, -1]),
    # wind zones: tail wind (8), updraft (9), downdraft (10): [17] turn and [18] speed gain a tick
    # (x 12, 8.8), [19] push (x 12 / 256, 8.8)
    15: static(16, 16, 48, 96, 40, 20, 5000, [8], [T | 278]),
    16: static(16, 16, 40, 96, 60, 10, 10000, [9], [T | 279]),
    17: static(16, 16, 40, 96, 60, 10, 10000, [10], [T | 280]),
    # low cloud: no climbing inside
    18: static(48, 24, 64, 32, 0, 0, 0, [7], [T | 281]),
    # power-ups: gun (multiplier) and sight (handling)
    19: static(12, 12, 12, 12, 10, 0, 0, [1, 12, 17, SND | 9], [T | 282], mark=(2, 2, 14)),
    20: static(12, 12, 12, 12, 10, 0, 0, [1, 13, 17, SND | 9], [T | 283], mark=(2, 2, 14)),
    # hangar with its flag (43) and updraft chimney (44, a kind-8 path launcher)
    21: static(48, 24, 48, 24, 50, 0, 0, [1, 14, 15, SND | 7], [T | 284], anchor=7, layer=3, mark=(4, 2, 7)),
    43: target(6, 12, 20, 300, 0, 0, -1, -1, [1, SND | 6], [T | 285], [T | 270]),
    44: launcher(16, 24, PATH | 9, 0, SND | 10, 0, [T | 286]),
    # ring: fly through for a speed bonus
    25: static(12, 24, 12, 24, 0, 0, 0, [1, 11, SND | 11], [127]),
    # scenery (kind 6): clouds, far hills, sun
    26: scenery(40, 16, 50, [T | 288, T | 288, T | 288]),
    27: scenery(64, 24, 80, [T | 289, T | 289, T | 289], anchor=7, layer=0),
    28: scenery(24, 24, 100, [T | 290, T | 290, T | 290], anchor=1, layer=0),
    32: PLAYER,
    # effects (kind 5)
    33: effect(10, 10, 1200, 0, 40, [T | 256]),
    34: effect(12, 12, 800, 0, -10, [T | 292]),
    35: effect(16, 10, 1000, 0, -20, [T | 38, T | 40], layer=10),
    36: effect(28, 18, 8000, 0, 0, [128], layer=7),
    37: effect(16, 16, 8000, 0, 0, [129], layer=9),
    42: effect(24, 24, 0, 0, 0, [123]),
    45: effect(16, 16, 600, 0, 0, [123]),
    46: effect(20, 20, 600, 0, 0, [123]),
    47: effect(24, 24, 800, 0, -8, [123]),
    49: effect(16, 10, 1000, 0, -20, [109], layer=10),
    50: effect(20, 20, 600, 0, 0, [123]),
    51: effect(12, 12, 600, 0, -10, [T | 301]),
}
# actors of the scripted scenes (kind 9), types 52..84; 61 is the scene plane, 81 follows it
for t in range(52, 85):
    TEMPLATES[t] = actor([T | 302])
TEMPLATES[58] = actor([T | 3002], 1)   # the stage-end bag (sheet 10, tools/make_events.py)
TEMPLATES[61] = actor([T | 180, -1, -1], 3)
TEMPLATES[62] = actor([T | 405, -1], 2)
TEMPLATES[73] = actor([78], 1)
TEMPLATES[74] = actor([2, -1], 2)
TEMPLATES[81] = actor([50], 1)
# figures of the scenes of tools/make_events.py: intro plane, balloon, enemy, ground target
for t, c in ((63, 3001), (64, 3005), (65, 3007), (66, 3008)):
    TEMPLATES[t] = actor([T | c], 1)

# ---- animations: id: (loop, [(sprite, dx, dy, ms), ...]) ----
FRAMES = {
    2: (1, [(304, 0, 0, 200), (305, 0, 0, 200)]),
    6: (1, [(306, 0, 0, 200), (307, 0, 0, 200)]),
    7: (1, [(308, 0, 0, 200), (309, 0, 0, 200)]),
    9: (1, [(304, 0, 0, 300), (304, 0, 1, 300)]),
    50: (1, [(310, 0, 0, 500)]),
    51: (1, [(311, 0, 0, 500)]),
    52: (1, [(312, 0, 0, 200), (312, 0, 2, 200)]),
    53: (1, [(313, 0, 0, 200), (313, 0, 2, 200)]),
    78: (1, [(314, 0, 0, 300), (314, 0, 2, 300)]),
    107: (1, [(315, 0, 0, 300), (315, 0, -2, 300)]),
    109: (0, [(298, 0, 0, 300), (298, 0, -4, 700)]),
    110: (0, [(299, 0, 0, 300), (299, 0, -4, 700)]),
    111: (0, [(300, 0, 0, 300), (300, 0, -4, 700)]),
    120: (1, [(256, 0, 0, 300), (257, 0, 0, 300)]),
    121: (0, [(259, 0, 0, 100), (260, 0, -2, 100), (259, 0, -4, 100)]),
    123: (0, [(295, 0, 0, 100), (296, 0, -2, 100), (297, 0, -4, 200)]),
    124: (1, [(272, 0, 0, 150), (273, 0, 1, 150)]),
    125: (1, [(269, 0, 0, 200), (270, 0, -8, 200)]),
    126: (1, [(276, 0, 0, 200), (276, 0, -2, 200)]),
    127: (1, [(287, 0, 0, 400), (287, 0, -1, 400)]),
    128: (1, [(293, 0, 0, 100), (293, 1, 0, 100)]),
    129: (1, [(294, 0, 0, 100), (294, 1, 1, 100), (294, 0, 1, 100)]),
    130: (1, [(261, 0, 0, 300), (261, 0, -1, 300)]),
}

# ---- paths: id: (speed, [(x px, y px, action), ...]); step 0 is the origin ----


def line(n, dx, dy, x0=0.0, y0=0.0):
    return [(x0 + i * dx, y0 + i * dy, 0) for i in range(n)]


TAKEOFF = line(20, 3, 0) + line(31, 3, -2, 57)[1:]
LANDING = line(30, 2, 0)
PATHS = {
    7: (60, TAKEOFF),
    8: (30, LANDING),
    9: (70, [(0, 0, SND | 10)] + line(31, 2, -4)[1:]),
    10: (48, line(40, -4, -1.5)),
    11: (48, line(40, -4, 1.5)),
}
PATHS.update(scene_paths())
PATHS.update(__import__("make_events").scene_paths())   # the tutorial pages' flights

# ---- maps ----
STAGE_SKY = [(11, 12, 10), (11, 9, 13), (12, 9, 10), (15, 2, 13), (12, 10, 13), (5, 9, 10), (0, 11, 5), (3, 14, 6)]
STAGE_GROUND = [8, 8, 7, 15, 2, 7, 0, 7]     # fill colour
STAGE_EDGE = [0, 0, 1, 0, 2, 1, 0, 1]        # variant of the ground edge sheet (state[103])


def heights(segs, x):
    """Ground y in px at world x px, as getHeightAt computes it."""
    i = 0
    while i < len(segs) - 1 and segs[i + 1][3] * S < x:
        i += 1
    k, slope, w, sx, sy = segs[i]
    d = slope * S * (x - sx * S)
    q = abs(d) // (w * S)
    return sy * S - (q if d >= 0 else -q)


def terrain(m, width, flat_end):
    """Ground segments {kind, slope, width, x, y} in units: a runway, hills, a flat end."""
    segs = [(m % 8, 0, 4, 0, BASE)]
    x, y = 60, BASE
    kinds = [1, 2, 3, 4, 5, 6, 7, 0]
    n = 0
    while x + 90 < flat_end:
        up = 2 + (m + n) % 3
        k = kinds[(m + n) % 8]
        segs.append((k, 1, 4, x, y))
        x += up * 4
        y -= up
        segs.append((kinds[(m + n + 3) % 8], 0, 4, x, y))
        x += 12
        segs.append((k, -1, 4, x, y))
        x += up * 4
        y += up
        segs.append((kinds[(m + n + 5) % 8], 0, 4, x, y))
        x += 24 + 8 * ((m + n) % 3)
        n += 1
    segs.append((m % 8, 0, 4, x, BASE))
    return segs


def spawns(m, width, end, segs, replay_types):
    """Spawn points (type, x units, y units), sorted by x."""
    pts = []
    n = MAXIMA[m]
    span = end - 70
    for i in range(n):
        x = 70 + span * i // n
        pts.append((i % 3, x, 14 + int(round(6 * math.sin(i * 0.8 + m)))))

    def ground_y(x):
        return heights(segs, x * S) // S

    def at(frac):
        return 70 + int(span * frac)

    s = m // 3
    fixed = [(11, 0.08, 14), (15, 0.12, 12), (6, 0.15, None), (19, 0.18, 12), (5, 0.22, 16),
             (12, 0.26, None), (25, 0.30, 14), (16, 0.34, 20), (7, 0.38, None), (13, 0.40, -2),
             (21, 0.45, None), (11, 0.50, 8), (20, 0.54, 12), (14, 0.58, 12), (8, 0.62, None),
             (17, 0.66, 6), (10, 0.68, 10), (18, 0.72, 6), (25, 0.75, 16), (9, 0.78, None),
             (5, 0.82, 12), (11, 0.86, 18), (12, 0.90, None), (25, 0.94, 12), (24, 0.97, None)]
    for i in range(s // 2):
        fixed.append((11, 0.1 + 0.2 * i, 6 + 4 * i))
    for t, frac, yy in fixed:
        x = at(frac)
        if yy is not None and yy < 0:   # a flyer's y is its lowest point: above the ground
            yy = ground_y(x - x % 4) + yy
        if yy is None:
            x -= x % 4
            yy = ground_y(x)
        pts.append((t, x, yy))
    for i, t in enumerate(replay_types):
        pts.append((t, at(0.28 + 0.4 * i), 9 + 6 * i))
    pts.sort(key=lambda p: (p[1], p[0]))
    return pts


def i32(*v):
    return struct.pack(">%di" % len(v), *v)


def u16(*v):
    return struct.pack(">%dH" % len(v), *[x & 0xFFFF for x in v])


def map_record(m):
    s, k = m // 3, m % 3
    width = 300 + 12 * k + 4 * s                     # units; >= 8 * H for the minimap
    landing = width - 120 if k == 2 else 0
    end = landing - 20 if k == 2 else width - 40
    segs = terrain(m, width, landing if k == 2 else width - 30)
    pts = spawns(m, width, end, segs, [3, 4])
    sky = STAGE_SKY[s]
    weather = 1 if (s == 1 and k == 1) or s == 3 else 2 if s == 4 else 0
    fields = [sky[0], sky[1], sky[2], 6, 4, 30, 20,
              28, 26, 2, 14, 27, BASE - 1, BASE + 1,
              150, 150, 50, 150,
              13, 8, STAGE_GROUND[s], 20,
              12, 48, 371 if weather else -1, landing,
              STAGE_EDGE[s], weather, 1 if s == 7 else 0, 1500]
    counts = {}
    for t, x, y in pts:
        counts[t] = counts.get(t, 0) + 1
    for t in (43, 44):
        counts[t] = counts.get(21, 0)
    counts.update({26: 4, 27: 3, 28: 1, 32: 1, 33: 3, 34: 2, 35: 3, 36: 1, 37: 1, 42: 1, 45: 2,
                   46: 2, 47: 2, 49: 2, 50: 3, 51: 1})
    data = b"\0\0" + i32(*fields)
    data += u16(len(counts)) + b"".join(u16(t, c, t + 1) for t, c in sorted(counts.items()))
    data += u16(width, H, len(pts)) + b"".join(u16(t, x, y) for t, x, y in pts)
    data += u16(len(segs)) + b"".join(u16(*g) for g in segs)
    return data, width, pts, segs


def check_map(m, width, pts, segs):
    assert width * S >= 8 * H * S and (width * S * 26 // (H * S)) % 208 != 0
    assert width * S <= 32767 and all(p[0] < 85 for p in pts)
    assert [p[1] for p in pts] == sorted(p[1] for p in pts)
    assert [g[3] for g in segs] == sorted(g[3] for g in segs) and all(g[2] > 0 for g in segs)
    for t, x, y in pts:
        assert t in TEMPLATES, t
    items = sum(1 for p in pts if p[0] < 3)
    assert items == MAXIMA[m], (m, items)


def write_maps():
    for f in range(MISSIONS // MAPS_PER_FILE):
        recs = []
        for sub in range(MAPS_PER_FILE):
            m = f * MAPS_PER_FILE + sub
            data, width, pts, segs = map_record(m)
            check_map(m, width, pts, segs)
            recs.append(data)
        head = 2 + 4 * len(recs)
        offs = []
        for r in recs:
            offs.append(head)
            head += len(r)
        with open(os.path.join(RES, "maps%d.bin" % f), "wb") as out:
            out.write(u16(len(recs)) + struct.pack(">%dI" % len(offs), *offs) + b"".join(recs))


def write_objects():
    count = 86
    chunks = [b""] * count
    for t, props in TEMPLATES.items():
        props = list(props)
        while props and props[-1] == 0:
            props.pop()
        chunks[t + 1] = struct.pack(">%dh" % len(props), *[(v + 0x8000) % 0x10000 - 0x8000 for v in props])
    head = 2 + 4 * count
    offs = []
    for c in chunks:
        offs.append(head)
        head += len(c)
    assert head <= 6080, head
    with open(os.path.join(RES, "object.bin"), "wb") as out:
        out.write(u16(count) + struct.pack(">%dI" % count, *offs) + b"".join(chunks))
    return head


def check_templates():
    need = {0: 37, 1: 38, 2: 28, 3: 46, 4: 42, 5: 27, 6: 22, 7: 37, 8: 24}
    for t, p in TEMPLATES.items():
        assert len(p) <= 46, t
        if p[0] in need:
            assert len(p) == need[p[0]], (t, len(p))
        if p[0] == 9:
            assert p[19] == -1 and 1 <= p[13] <= 10
        for c in cells_of(p):
            assert c == -1 or c & T or c in FRAMES, (t, c)


def cells_of(p):
    ranges = {0: range(27, 37), 1: range(28, 38), 2: range(24, 28), 3: [33] + list(range(34, 46)),
              4: range(36, 42), 5: range(23, 27), 6: range(18, 22), 7: range(25, 37), 8: range(21, 24),
              9: range(23, 23 + p[13])}
    return [p[i] for i in ranges[p[0]]]


def write_tables():
    with open(os.path.join(RES, "frames.txt"), "w") as out:
        out.write("# Animations, written by tools/make_levels.py: <anim> then <sprite> <dx> <dy> <ms> <loop> a frame\n")
        for a, (loop, fr) in sorted(FRAMES.items()):
            out.write("%d %s\n" % (a, " ".join("%d %d %d %d %d" % (f[0], f[1], f[2], f[3], loop) for f in fr)))
    with open(os.path.join(RES, "paths.txt"), "w") as out:
        out.write("# Paths, written by tools/make_levels.py: <id> <speed> then <x> <y> <action> a step (8.8 px)\n")
        for p, (speed, steps) in sorted(PATHS.items()):
            out.write("%d %d %s\n" % (p, speed, " ".join("%d %d %d" % (round(x * 256), round(y * 256), a) for x, y, a in steps)))


def sheet_rects(slot):
    rects = []
    for line in open(os.path.join(RES, "sprites.txt")):
        line = line.strip()
        if not line or line[0] in "#g":
            continue
        first, count, sl, x, y, w, h = map(int, line.split())
        if sl == slot:
            rects += [(x + k * w, y, w, h) for k in range(count)]
    return rects


def write_variants():
    """Ground edge sheet 4 in sand (1) and snow (2); weather sheet 5 as rain (1) and snow (2)."""
    for slot, variants in ((4, {1: (224, 190, 110), 2: (240, 244, 250)}), (5, {1: (80, 110, 230), 2: (255, 255, 255)})):
        rects = sheet_rects(slot)
        sw = max(r[0] + r[2] for r in rects)
        sh = max(r[1] + r[3] for r in rects)
        for v, c in variants.items():
            pix = bytearray(sw * sh * 4)
            for n, (x, y, w, h) in enumerate(rects):
                for yy in range(h):
                    for xx in range(w):
                        if slot == 4:
                            on, col = True, c if yy > 1 else tuple(v2 // 2 for v2 in c)
                        elif v == 1:
                            on, col = (xx + n * 4 + yy // 2) % 8 == 0 and (yy + n * 4) % 8 < 4, c
                        else:
                            on, col = (xx * 5 + (yy + n * 4) * 3) % 29 == 0, c
                        if on:
                            p = ((y + yy) * sw + x + xx) * 4
                            pix[p:p + 4] = bytes(list(col) + [255])
            png(os.path.join(RES, "s%d_%d.png" % (slot, v)), sw, sh, pix)


if __name__ == "__main__":
    check_templates()
    write_maps()
    print("object.bin bytes:", write_objects())
    write_tables()
    write_variants()
