#!/usr/bin/env python3
"""Writes the game's data files and placeholder images under src/main/resources/res from the
readable tables below (byte layouts: GameResources' loaders, all big-endian).
Run from the project root: python3 tools/gen_data.py"""
import os
import struct
import zlib

OUT = 'src/main/resources/res'
N_LEVELS = 26


def u8(n): return struct.pack('>B', n)
def i8(n): return struct.pack('>b', n)
def i16(n): return struct.pack('>h', n)
def i32(n): return struct.pack('>i', n)


def table(v, depth, prim):
    """Nested lists as the loaders read them: u8 count, then the entries."""
    if depth == 0:
        return prim(v)
    return u8(len(v)) + b''.join(table(x, depth - 1, prim) for x in v)


def S2(v): return table(v, 2, i16)
def S3(v): return table(v, 3, i16)
def S4(v): return table(v, 4, i16)
def B2(v): return table(v, 2, i8)
def B3(v): return table(v, 3, i8)
def I1(v): return table(v, 1, i32)


def sections(parts):
    """Header of absolute i32 offsets, then the sections."""
    head, body = b'', b''
    for p in parts:
        head += i32(4 * len(parts) + len(body))
        body += p
    return head + body


def per_level(by_level):
    """Per-level section: u8 N, N presence flags, N offsets (from the end of the offsets), data."""
    offs, body = [], b''
    for lvl in range(N_LEVELS):
        offs.append(len(body))
        body += by_level.get(lvl, b'')
    return (u8(N_LEVELS) + b''.join(i8(1 if l in by_level else 0) for l in range(N_LEVELS))
            + b''.join(i32(o) for o in offs) + body)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h, colors, pixel=lambda x, y: 0):
    """Indexed PNG (with the PLTE chunk the recolouring code edits)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colors))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- images
png('logo.png', 176, 208, [0x203060])
png('menu/BG0.png', 176, 60, [0x704020])
png('menu/BG1.png', 60, 180, [0xF0F0C0, 0x808060, 0x305030], lambda x, y: 2 if y % 18 >= 15 else y // 90)
png('menu/BG2.png', 64, 126, [0x305030])
png('menu/BG3.png', 96, 82, [0x101840])
for n, (w, h, c) in {0: (16, 32, 0x402810), 1: (20, 28, 0xD68400), 2: (24, 16, 0x980000),
                     4: (8, 8, 0x808080), 5: (24, 24, 0x313130), 9: (32, 40, 0x6040A0)}.items():
    png('act/%d.png' % n, w, h, [c])
for n, (w, h, c) in enumerate([(32, 8, 0x8080FF), (8, 8, 0xFF4040), (32, 32, 0xA07040), (16, 8, 0x40FFFF),
                               (48, 48, 0x606060), (24, 32, 0x30A030), (32, 21, 0xC0C000), (24, 60, 0xC04080),
                               (42, 27, 0xFFD700), (16, 6, 0x909090), (29, 32, 0x4080FF), (16, 16, 0xFFFFFF),
                               (32, 32, 0xFF8000), (8, 32, 0xFF3000)]):
    png('t%d.png' % n, w, h, [c])
png('sta0.png', 59, 25, [0x404040, 0x30C0FF], lambda x, y: 1 if y >= 15 else 0)
png('sta1.png', 20, 16, [0x402810])
png('sta2.png', 24, 16, [0xFF2020, 0xA06060, 0x404040], lambda x, y: x // 8)
SEGMENTS = [0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F]  # seven-segment digits 0-9


def digit_pixel(x, y):
    d, x = SEGMENTS[x // 7], x % 7
    on = [y <= 1 and 1 <= x <= 5, x >= 5 and 1 <= y <= 6, x >= 5 and 6 <= y <= 11,
          y >= 11 and 1 <= x <= 5, x <= 1 and 6 <= y <= 11, x <= 1 and 1 <= y <= 6,
          5 <= y <= 7 and 1 <= x <= 5]
    return 1 if any(on[s] and d >> s & 1 for s in range(7)) else 0


png('sta3.png', 70, 13, [0x000000, 0xFFFFFF], digit_pixel)
png('sta4.png', 125, 41, [0x203050])
png('sta5.png', 12, 13, [0xFFD700])
png('tip.png', 16, 16, [0x00FF00])
png('goods.png', 16, 15, [0xFF60A0])
png('key.png', 32, 16, [0xE0E040])
png('back.png', 88, 100, [0x302010])
png('Loading.png', 88, 104, [0x102040])
png('0.png', 32, 16, [0x6B4A2B, 0xA08040], lambda x, y: x // 16)

# ---------------------------------------------------------------- music: one MIDI track, four notes
notes = b''.join(b'\x00\x90' + bytes([n, 96]) + b'\x60\x80' + bytes([n, 0]) for n in (60, 64, 67, 72))
track = b'\x00\xff\x51\x03\x07\xa1\x20' + notes + b'\x00\xff\x2f\x00'
write('music.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- DrawData, sprite system
# state: (parts {sx,sy,w,h}, frames [[img, part, dx, dy], ...], sequences [(frames, bounds dx,dy,w,h)])
def single(img, w, h, dx, dy, nseq, frames=(0,)):
    return [(0, 0, w, h)], [[(img, 1, dx, dy)]], [(list(frames), (dx, dy, w, h))] * nseq


FLAME_FRAMES = [[]] * 16 + [[(13, 1, -3, -40)]]
SPRITES = [
    single(0, 32, 8, -16, 0, 1),                                      # 0 moving platform
    single(1, 6, 6, -3, -3, 8),                                       # 1 boss bullets
    ([(0, 0, 32, 32), (0, 0, 26, 30)], [[(2, 1, -16, -32)], [(2, 2, -13, -30)]],
     [([0], (-16, -32, 32, 32))] * 3 + [([1], (-13, -30, 26, 30))]),  # 2 pushable box
    ([(0, 0, 12, 6), (0, 0, 8, 8), (0, 0, 6, 6)], [[(3, 1, -6, -3)], [(3, 2, -4, -4)], [(3, 3, -3, -3)]],
     [([0], (-6, -3, 12, 6)), ([1], (-4, -4, 8, 8)), ([2], (-3, -3, 6, 6)), ([2], (-3, -3, 6, 6))]),  # 3 shots
    single(4, 48, 48, -24, -48, 2),                                   # 4 trap object
    single(5, 24, 32, 0, 0, 2),                                       # 5 in-level door
    ([(0, 0, 32, 21), (0, 0, 32, 19)], [[(6, 1, -16, -21)], [(6, 2, -16, -19)]],
     [(f, (-16, -25, 32, 25)) for f in ([0], [0, 1], [1, 0], [1])]),  # 6 pressure plate
    single(7, 24, 60, 0, 0, 1),                                       # 7 prop, gate
    ([(0, 0, 16, 6)], [[(9, 1, 0, -6)], [(9, 1, 0, -5)]], [([0, 1], (0, 0, 16, 6))] * 8),  # 8 belt
    single(10, 29, 32, -14, -32, 1),                                  # 9 save point
    single(10, 29, 32, -14, -32, 1),                                  # 10 save point (boss level)
    ([(0, 0, 16, 17), (4, 0, 8, 17), (16, 0, 26, 27)], [[(8, 1, 0, 0)], [(8, 2, 4, 0)], [(8, 3, 0, 0)]],
     [([0, 1], (0, 0, 16, 17)), ([2], (0, 0, 26, 27))]),              # 11 coin, key, cursor
    single(11, 16, 16, -8, -8, 4, (0, 0, 0)),                         # 12 sparkle
    single(12, 32, 32, -16, -32, 2, (0, 0, 0, 0)),                    # 13 blast
    ([(0, 0, 8, 32)], FLAME_FRAMES, [([0], (-3, -40, 8, 32))] * 3 + [
        ([16] * 6 + [0] * 10, (-3, -40, 8, 32)), ([0] * 5 + [16] * 6 + [0] * 5, (-3, -40, 8, 32)),
        ([0] * 10 + [16] * 6, (-3, -40, 8, 32))]),                    # 14 flame traps
]


# ---------------------------------------------------------------- DrawData, character system
# set: parts, frames, actions {action: frames} (others: default), body w,h, box rows
def charset(parts, frames, actions, default, w, h, modes=None, flags=(), effects=(), sizes=None):
    modes = modes or {}
    sizes = sizes or {}
    return dict(parts=parts, frames=frames, actions=[actions.get(a, default) for a in range(20)],
                timings=[v for s in range(20) for v in sizes.get(s, (w, h))],
                colors=[v for s in range(20) for v in (-sizes.get(s, (w, h))[0] // 2, 0)],
                modes=[modes.get(s, -1) for s in range(20)], flags=list(flags), effects=list(effects))


BOSS = lambda: charset([(0, 0, 32, 40), (0, 0, 32, 36)],
                       [[(9, 1, -16, -40)], [(9, 2, -16, -36)], [(9, 1, -16, -40)], [(9, 1, -16, -40)],
                        [(9, 2, -16, -36)]],
                       {0: [0], 3: [1], 4: [0], 8: [0, 1, 4, 4, 1, 0], 9: [0, 1, 1, 0], 12: [1, 0], 16: [0]},
                       [0, 1], 32, 40, {9: 0}, [[-1, 0, 0, -1]], [[8, -30, 24, 20]])
CHARS = [
    charset([(0, 0, 16, 32), (0, 0, 16, 20), (0, 0, 16, 30), (0, 0, 14, 4)],       # 0 hero
            [[(0, 1, -8, -32)], [(0, 2, -8, -20)], [(0, 1, -8, -32), (0, 4, 8, -22)], [(0, 3, -8, -30)]],
            {0: [0], 1: [0, 0, 3, 3], 2: [3], 3: [0, 2, 2, 0], 4: [1, 0, 1, 0], 5: [1] * 8, 7: [1],
             8: [2, 2, 0], 9: [2, 2, 0], 12: [2, 2, 0]},
            [0], 16, 32, {3: 0}, [[-1, 0, 0, -1]], [[8, -26, 20, 14]], {7: (16, 20)}),
    charset([(0, 0, 24, 24)], [[(5, 1, -12, -24)], [(5, 1, -12, -23)]],            # 1 shooter
            {0: [0], 1: [0, 0, 1, 1, 0, 0, 1, 1], 10: [0, 1, 0, 1]}, [0, 1], 24, 24),
    BOSS(),                                                                         # 2 boss of 25
    BOSS(),                                                                         # 3 boss of 3
    charset([(0, 0, 20, 28)], [[(1, 1, -10, -28)], [(1, 1, -10, -27)]],            # 4 melee
            {0: [0], 1: [0, 1, 1, 0], 10: [0, 1, 0, 1]}, [0, 1], 20, 28, {1: 0, 2: 0},
            [[0, 0, 0, 0]], [[0, -24, 16, 16]]),
    charset([(0, 0, 24, 16)], [[(2, 1, -12, -16)], [(2, 1, -12, -15)]],            # 5 flyer
            {3: [0, 1, 1, 0]}, [0, 1], 24, 16),
]

write('DrawData', sections([
    S3([[sum(map(list, f), []) for f in s[1]] for s in SPRITES]),    # 0 drawFrames
    S3([[sum(map(list, f), []) for f in c['frames']] for c in CHARS]),  # 1 charFrames
    S3([c['parts'] for c in CHARS]),                # 2 charClips
    S3([s[0] for s in SPRITES]),                    # 3 drawClips
    B3([c['flags'] for c in CHARS]),                # 4 attackFrames
    S2([[v for q in s[2] for v in q[1][2:]] for s in SPRITES]),  # 5 boxSizes
    B2([c['modes'] for c in CHARS]),                # 6 attackRows
    B2([[v for q in s[2] for v in q[1][:2]] for s in SPRITES]),  # 7 boxOffsets
    B3([c['actions'] for c in CHARS]),              # 8 drawActions
    B3([[q[0] for q in s[2]] for s in SPRITES]),    # 9 drawSequences
    B2([c['timings'] for c in CHARS]),              # 10 bodySizes
    B2([c['colors'] for c in CHARS]),               # 11 bodyOffsets
    B3([c['effects'] for c in CHARS]),              # 12 attackRects
]))

# ---------------------------------------------------------------- PersonData
ROUTE = [[51], [55, 8], [100, 30], [51], [7, 3, -10, 2], [100, 20], [8], [100, 10],
         [51], [50, 7], [100, 30], [56, 150, 192], [100, 20], [51], [2, 112], [100, 20]]
write('PersonData', sections([
    S3([[[0], [51], [50, 7], [100, 20], [2, 150], [100, 10]],      # 0 personScripts: start on level 3
        [[100, 10]],
        ROUTE,                                                     # 2 the pattern both bosses return to
        [[0], [8], [100, 15], [51], [50, 7], [100, 60], [51], [2, 112], [100, 30], [51], [55, 8], [100, 60]]]),  # 3 start on level 25: summons
    table([], 2, i32), S3([]),
    S4([[[[1, 0], [100, 20]], [[100, 10]], [[1, 0], [100, 20]]],   # 3 monsterPatterns, attack mode 0: shoot
        [[[100, 10]], [[100, 10]], [[2, 0], [1, 0], [6]]]]),       # attack mode 1: charge, strike, hop
    S4([]), S2([]), S2([]),
    B2([list(range(20))] * 2),                                     # 7 actionMap
    # 8 personStats {x, y, start pattern, health, defence, -, level, entry event, animation set}
    S2([[180, 192, 0, 24, 1, 0, 3, 2, 3], [180, 192, 3, 24, 1, 0, 25, 4, 2]]),
    B2([]),
    S2([[0, 0], [-1, 0]]),                                         # 10 personAttacks {drop, -}
]))

# ---------------------------------------------------------------- OtherData: camera pans {event, dx, dy, from, to}
write('OtherData', sections([B2([[1, 6, -1, 1, 84]]), B2([]), B2([]), B2([])]))


# ---------------------------------------------------------------- strings
def strings(lst):
    return i16(len(lst)) + b''.join(struct.pack('>H', len(s)) + s.encode() for s in lst)


TIPS = ['Jump with 2 or Up', 'Strike with 5', 'Darts fly back: *', 'Magic # uses energy',
        'Push boxes on plates', 'Key 0 opens doors', 'Save points save', 'A boss waits ahead']
TEXTS = [''] * 44
TEXTS[15], TEXTS[16], TEXTS[17], TEXTS[18], TEXTS[19] = 'Press a key', 'Game Over', 'Continue?', 'Yes', 'Exit'
TEXTS[34], TEXTS[36], TEXTS[37] = 'Loading', 'Yes', 'No'
data = i16(0) + i16(0) + strings(TIPS)
data += b'\0' * (413 - len(data)) + strings([])
data += b'\0' * (806 - len(data)) + strings(TEXTS)
write('StringData', data)
write('string', strings(['Hero:...', 'Hero:Peace is back at last.', 'Guard:None shall pass here!',
                         'Hero:The road is open.', 'King:So you came. Fight!']))


# ---------------------------------------------------------------- levels
def pack(x, y, facing):
    v = x << 21 | y << 10 | facing
    return v - (1 << 32) if v >= 1 << 31 else v


def level_map(cols, rows, rects):
    """'.' air, '#' ground, '=' one-way; rects are (col0, row0, col1, row1, char)."""
    grid = [['.'] * cols for _ in range(rows)]
    for c0, r0, c1, r1, ch in rects:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                grid[r][c] = ch
    return grid


def map_file(grid):
    codes = {'.': 1, '#': 2, '=': 3}
    cells = bytes(codes[ch] for row in grid for ch in row)
    tile_set = bytes([0, 1, 2])                        # graphic -> tile frame of 0.png
    tile_table = bytes(v & 0xFF for v in (0, 1, 1, -2, 2, 5))  # per code: graphic, collision
    return (i32(len(cells)) + cells + i32(0) + i32(len(tile_set)) + tile_set
            + i32(len(tile_table)) + tile_table)


ARENA = [(0, 0, 13, 0, '#'), (0, 0, 0, 13, '#'), (13, 0, 13, 13, '#'), (0, 12, 13, 13, '#')]
write('data/newbig0.bin', map_file(level_map(90, 22, [(0, 18, 25, 21, '#')]
                                             + [(24 + 2 * k, 18 - k, 25 + 2 * k, 21, '#') for k in range(1, 9)]
                                             + [(42, 10, 63, 21, '#'), (64, 13, 89, 21, '#'),
                                                (74, 7, 77, 8, '#'), (84, 6, 89, 7, '#'),
                                                (64, 11, 65, 11, '='), (66, 12, 67, 12, '=')])))
write('data/newbig3.bin', map_file(level_map(14, 14, ARENA)))
write('data/newbig25.bin', map_file(level_map(14, 14, ARENA)))

SP = {  # SpData slot -> {level: rows}
    0: {0: [[110, 288, 0]]},                                           # walkerTable: boxes {x, y, seq}
    1: {0: [pack(200, 288, 1)], 3: [pack(40, 192, 1)], 25: [pack(40, 192, 1)]},  # arrivals: packed x, y, facing
    # monsterTable {x, y, health, minX, hit box, attack mode, personAttacks row, animation set, variant}
    2: {0: [[330, 288, 6, 0, 1, 0, 0, 1, 0], [1160, 208, 6, 0, 0, 1, 0, 4, 1]], 3: [],
        25: [[70, 192, 2, 0, 3, 0, 0, 1, 0], [150, 192, 2, 0, 3, 0, 0, 1, 0]]},
    3: {0: [[[3, 300], [100, 10], [3, 380], [100, 10]], [[3, 1120], [100, 8], [3, 1200], [100, 8]]],
        25: [[[3, 40], [100, 5], [3, 100], [100, 5]], [[3, 120], [100, 5], [3, 190], [100, 5]]]},  # extraScripts
    5: {0: [[40, 288, 0, 0, 1]]},                                     # plateTable: plates, event 1
    7: {0: [[260, 271, 1], [1200, 85, 0]]},                             # pickupTable: coin, key
    9: {0: [[960, 160, 0]]},                                           # doorObjectTable
    10: {0: [[1416, 40, 24, 56, 3, 0]], 3: [[200, 150, 8, 42, 25, 0]], 25: []},  # exitTable: level exits
    11: {0: [[600, 240, 16, 48, 7, 0, 0]]},                            # gateTable: gates
    12: {0: [[648, 100, 24, 60]]},                                     # propTable: props
    13: {0: [[0, 3, 0, 1264, 200, 2, 0, 0, 1264, 200, 1264, 96]]},    # platformTable: moving platforms
    14: {0: [[1312, 176, 24, 32, 1, 1400, 96]]},                       # doorTable: in-level doors
    15: {0: [[1040, 208, 1056, 208, 1072, 208, 1088, 208]]},           # beltSegments: belt pieces
    16: {0: [[1040, 208, 64, 7, 1, 2, 1, 1, 1, 1]]},                   # beltTable: belts
    18: {25: [[112, 64, 8, 0, 0, 0, 0, 5]]},                           # flyerTable: flyers
}
STAGE_TABLE = [[[0]], [[100, 5]], [[50], [60], [100, 4], [50], [60], [100, 4], [2, 2], [100, 5], [3], [100, 10]]]
slots = []
for slot in range(20):
    kind = {1: I1, 3: S3, 17: I1}.get(slot, S2)
    slots.append(S3(STAGE_TABLE) if slot == 19 else
                 per_level({lvl: kind(rows) for lvl, rows in SP.get(slot, {}).items()}))
write('SpData', sections(slots))
