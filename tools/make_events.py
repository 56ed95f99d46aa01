#!/usr/bin/env python3
"""Writes /event.bin, the scripts of the scripted scenes. Run from the project folder after
tools/make_data.py: python3 tools/make_events.py. The flights of the scene plane (type 61) are
the paths 100.. that tools/make_levels.py takes from scene_paths() into /paths.txt, and the
templates of the scene figures (types 58, 61, 63..66) are in make_levels.py's TEMPLATES.

event.bin holds entries back to back: 0 the stage intro (state 12), 1 stage passed and 2 stage
failed (state 13), 3..14 the twelve tutorial pages (state 14, two per mission of stages 1 and 2).
An entry is a header of four u16 (length with the header, row width - 3, rows per step, steps)
and a stream of commands, each a u16 type and its arguments; type 0 ends a step. Positions are
written as px * 256 / scale (game.bin's scale), which the loader multiplies back into 8.8 pixels.

Coordinates are the scenes' own: states 12 and 13 draw x + 46 on screen, state 14 draws the
play window (x 4..116, y 4..84) at x + 42 and its texts at x - 2. Rectangles always span the
screen's width. The camera stays at 0: it would move a tutorial page's frame and text too.
"""
import math
import os
import struct

RES = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
SCALE = struct.unpack(">i", open(os.path.join(RES, "game.bin"), "rb").read()[12:16])[0]

# Scene sprites (sprites.txt, sheets 10 and 11) and the singleton object types they use.
CLOUD, PLANE, BAG, SCALE_MARK, ITEM, BALLOON, POP, ENEMY, TARGET, WRECK, BOOST, WIND, HILL, RUNWAY = range(3000, 3014)
PLAIN = 0x1000
ACTOR, BAG_TYPE, FIGURE, BALLOON_TYPE, ENEMY_TYPE, TARGET_TYPE = 61, 58, 63, 64, 65, 66
PATH0 = 100  # scene paths 100..116

SKY, GROUND, DUSK, RED, LINE = 0x8ED0FF, 0x4CA64C, 0xFFD27F, 0xFF6040, 0x802020


def px(v):
    return int(round(v * 256.0 / SCALE))


def h(*v):
    return b"".join(struct.pack(">H", x & 0xFFFF) for x in v)


def i(*v):
    return b"".join(struct.pack(">i", x) for x in v)


def s(*v):
    return i(*[px(x) for x in v])


# One function per command type, arguments in the order the loader reads them.
def camera(x, y): return h(1) + s(x, y) + h(0)
def rect(rid, rgb, x, y, w, hh, border=-1): return h(4, rid) + i(rgb) + s(x, y, w, hh) + i(border)
def hide_rect(rid): return h(5, rid)
def fade(rid, ms, c1, c2): return h(6, rid, ms) + i(c1, c2)
def tile(tid, sprite, x, y, cols=0, rows=0): return h(7, tid, sprite) + s(x, y) + h(cols, rows)
def hide_tile(tid): return h(8, tid)
def spawn(kind, x, y): return h(9, kind) + s(x, y)
def remove(kind): return h(10, kind)
def cell(kind, slot, value): return h(11, kind, slot, value)
def path(kind, pid): return h(12, kind, pid, 0)
def move(kind, ms, x, y): return h(13, kind, ms) + s(x, y) + h(0, 0)
def text(tid, t, font, x, y, w, hh, align=0): return h(14, tid, t, font) + s(x, y, w, hh) + h(align)
def hide_text(tid): return h(15, tid)
def music(n): return h(16, n)
def wait(ms): return h(18, ms)


def entry(steps):
    body = b"".join(b"".join(step) + h(0) for step in steps)
    return h(8 + len(body), 7, max(len(st) for st in steps) + 1, len(steps)) + body


PATHS = {}


def flight(pid, points, action_at=None):
    """A path through points (x, y, ticks to get there from the point before)."""
    steps = [(points[0][0], points[0][1])]
    for (x0, y0, _), (x1, y1, n) in zip(points, points[1:]):
        steps += [(x0 + (x1 - x0) * k / n, y0 + (y1 - y0) * k / n) for k in range(1, n + 1)]
    PATHS[pid] = steps
    return pid


def loop_flight(pid, x, y, r, before, after):
    steps = [(x - before + k * before / 10.0, y) for k in range(10)]
    steps += [(x + r * math.sin(a * math.pi / 18), y - r + r * math.cos(a * math.pi / 18)) for a in range(37)]
    steps += [(x + k * after / 10.0, y) for k in range(1, 11)]
    PATHS[pid] = steps
    return pid


def stage_end(passed):
    line_y, bag_y, heading, message = (102, 50, 2, 3) if passed else (14, 80, 4, 5)
    return [[camera(0, 0), music(22), rect(1, GROUND, 0, 176, 112, 32), rect(2, LINE, 0, line_y, 112, 2),
             tile(1, SCALE_MARK, 92, 16, 0, 12), text(1, 6, 0, 0, 8, 46, 12, 5), text(2, 7, 0, 118, line_y + 2, 44, 12, 1),
             spawn(BAG_TYPE, 58, 200)],
            [move(BAG_TYPE, 1500, 58, bag_y)],
            [text(3, heading, 2, 58, 126, 200, 20), text(4, message, 1, 58, 146, 196, 40), wait(3000)]]


def tutorial(body, setup, flights):
    """A page: sky, ground and its text, the scene's own set-up, then its flights in turn."""
    return [[camera(0, 0), rect(1, SKY, 0, 4, 112, 64), rect(2, GROUND, 0, 68, 300, 16),
             text(1, body, 1, 106, 92, 196, 100)] + setup] + flights


def scenes():
    intro = [[camera(0, 0), music(21), rect(1, GROUND, 0, 150, 112, 58), rect(2, DUSK, 0, 0, 112, 40),
              tile(1, CLOUD, -30, 50), tile(2, CLOUD, 100, 80), text(1, 0, 2, 58, 14, 200, 20), spawn(FIGURE, -40, 140)],
             [fade(2, 1000, DUSK, SKY), move(FIGURE, 3000, 150, 60), text(2, 1, 1, 58, 100, 196, 50)],
             [wait(2000)]]
    pages = [
        tutorial(37, [tile(1, RUNWAY, 4, 66, 3)],
                 [[path(ACTOR, flight(PATH0, [(12, 62, 0), (56, 62, 25), (112, 20, 25)]))], [wait(800)]]),
        tutorial(38, [],
                 [[path(ACTOR, flight(PATH0 + 1, [(8, 40, 0), (36, 18, 14), (64, 56, 18), (92, 18, 18), (120, 40, 14)]))], [wait(500)]]),
        tutorial(39, [tile(1, ITEM, 30, 36), tile(2, ITEM, 60, 26), tile(3, ITEM, 90, 36)],
                 [[path(ACTOR, flight(PATH0 + 2, [(4, 50, 0), (36, 40, 14)]))],
                  [hide_tile(1), path(ACTOR, flight(PATH0 + 3, [(36, 40, 0), (66, 30, 14)]))],
                  [hide_tile(2), path(ACTOR, flight(PATH0 + 4, [(66, 30, 0), (96, 40, 14)]))],
                  [hide_tile(3), path(ACTOR, flight(PATH0 + 5, [(96, 40, 0), (124, 46, 12)]))], [wait(500)]]),
        tutorial(40, [],
                 [[path(ACTOR, loop_flight(PATH0 + 6, 60, 52, 18, 56, 64))], [wait(500)]]),
        tutorial(41, [tile(1, HILL, 48, 52)],
                 [[path(ACTOR, flight(PATH0 + 7, [(4, 30, 0), (54, 50, 24)]))],
                  [rect(3, RED, 0, 4, 112, 64), fade(3, 500, RED, SKY), path(ACTOR, flight(PATH0 + 8, [(54, 50, 0), (80, 24, 10), (120, 24, 12)]))],
                  [hide_rect(3), wait(500)]]),
        tutorial(42, [tile(1, RUNWAY, 52, 66, 3)],
                 [[path(ACTOR, flight(PATH0 + 9, [(10, 20, 0), (70, 62, 36), (104, 62, 16)]))], [wait(1000)]]),
        tutorial(43, [spawn(BALLOON_TYPE, 84, 30)],
                 [[path(ACTOR, flight(PATH0 + 10, [(4, 50, 0), (80, 32, 24)]))],
                  [cell(BALLOON_TYPE, 1, PLAIN | POP), wait(300)],
                  [cell(BALLOON_TYPE, 1, PLAIN | BALLOON), remove(BALLOON_TYPE), path(ACTOR, flight(PATH0 + 11, [(80, 32, 0), (124, 20, 12)]))],
                  [wait(500)]]),
    ]
    # Pages 7..11; the enemy page flies the climb-and-dive path again.
    pages += [
        tutorial(44, [tile(1, BOOST, 54, 30)],
                 [[path(ACTOR, flight(PATH0 + 12, [(4, 50, 0), (60, 36, 20)]))],
                  [hide_tile(1), path(ACTOR, flight(PATH0 + 13, [(60, 36, 0), (124, 14, 16)]))], [wait(500)]]),
        tutorial(45, [tile(1, WIND, 50, 8, 1, 5)],
                 [[path(ACTOR, flight(PATH0 + 14, [(4, 56, 0), (50, 56, 14), (70, 24, 8), (124, 24, 16)]))], [wait(500)]]),
        tutorial(46, [spawn(ENEMY_TYPE, 130, 30)],
                 [[move(ENEMY_TYPE, 2000, -10, 30), path(ACTOR, PATH0 + 1)], [remove(ENEMY_TYPE), wait(500)]]),
        tutorial(47, [spawn(TARGET_TYPE, 60, 63)],
                 [[path(ACTOR, flight(PATH0 + 15, [(4, 20, 0), (60, 56, 20)]))],
                  [cell(TARGET_TYPE, 1, PLAIN | WRECK), path(ACTOR, flight(PATH0 + 16, [(60, 56, 0), (124, 20, 16)]))],
                  [wait(800)], [cell(TARGET_TYPE, 1, PLAIN | TARGET), remove(TARGET_TYPE)]]),
        tutorial(48, [],
                 [[path(ACTOR, PATH0 + 6)], [text(2, 11, 2, 104, 30, 100, 20), wait(1000)], [hide_text(2)]]),
    ]
    return [intro, stage_end(True), stage_end(False)] + pages


def scene_paths():
    """The tutorial flights as tools/make_levels.py writes paths: id: (speed, [(x, y, action)])."""
    scenes()
    return dict((pid, (0, [(x, y, 0) for x, y in steps])) for pid, steps in PATHS.items())


def main():
    with open(os.path.join(RES, "event.bin"), "wb") as f:
        f.write(b"".join(entry(e) for e in scenes()))


if __name__ == "__main__":
    main()
