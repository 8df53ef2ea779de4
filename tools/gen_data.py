#!/usr/bin/env python3
"""Writes src/main/resources/data.spg and 100.bin: placeholder art, silent sounds, 45 levels.

Run from anywhere: python3 tools/gen_data.py. Inputs: this file and tools/strings.txt.
data.spg: entry at offset id>>32 = int size, int key (= low 32 bits of id), byte type, payload
(ItemTable.loadEntry). Types: 1 PNG, 2 bytes, 11 glyph sheet = int n, n/2 shorts (7 per frame:
x, y, w, h, hotX, hotY, char code), PNG. 100.bin: short count, count x (short len, UTF-8).
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
SIZE = 277701


# ---- PNG: 8-bit palette, index 0 transparent -------------------------------------------
def png(w, h, cols, pix):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    plte = b''.join(bytes.fromhex('%06x' % c) for c in [0] + cols)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def inside(x, y, w, h, shrink=0.0):
    rx, ry = w / 2.0 - shrink, h / 2.0 - shrink
    return ((x + 0.5 - w / 2.0) / rx) ** 2 + ((y + 0.5 - h / 2.0) / ry) ** 2 <= 1.0


# Shapes: (x, y, w, h, frame) -> 0 transparent, 1 the frame's colour, 2 white.
SHAPES = {
    'rect': lambda x, y, w, h, i: 1,
    'disc': lambda x, y, w, h, i: 1 if inside(x, y, w, h) else 0,
    'top': lambda x, y, w, h, i: 1 if y < h // 2 else 0,            # chain link: bar on top half
    'edge': lambda x, y, w, h, i: 1 if y < 2 or y >= h - 2 else 0,  # loading tile over the bar
    'ring': lambda x, y, w, h, i: (2 if (x - w / 2.0 + 0.5 - (w / 2.0 - 7) * math.cos(i * math.pi / 8)) ** 2
                                   + (y - h / 2.0 + 0.5 - (h / 2.0 - 7) * math.sin(i * math.pi / 8)) ** 2 < 9
                                   else 1 if inside(x, y, w, h) and not inside(x, y, w, h, 3) else 0),
    'dome': lambda x, y, w, h, i: 1 if (x - w / 2.0) ** 2 + (y - h) ** 2 <= (h - 10) ** 2 else 0,
}


def frames_png(frames):
    """frames: list of (w, h, colour, shape), laid side by side. Returns (png, x of each frame)."""
    cols, xs, x0 = [], [], 0
    for w, h, c, s in frames:
        if c not in cols:
            cols.append(c)
        xs.append(x0)
        x0 += w
    cols.append(0xffffff)
    owner = [i for i, f in enumerate(frames) for _ in range(f[0])]
    def pix(x, y):
        i = owner[x]
        w, h, c, s = frames[i]
        if y >= h:
            return 0
        v = SHAPES[s](x - xs[i], y, w, h, i)
        return 0 if v == 0 else len(cols) if v == 2 else cols.index(c) + 1
    return png(max(x0, 1), max([f[1] for f in frames] or [1]), cols, pix if frames else lambda x, y: 0), xs


def strip(n, w, h, colours, shape='rect'):
    return [(w, h, colours[i % len(colours)], shape) for i in range(n)]


def image(frames):
    return 1, frames_png(frames)[0]


def sheet(frames, hot=lambda w, h: (w // 2, h // 2)):
    """Glyph sheet; hot(w, h) gives each frame's hotspot, by default its centre."""
    data, xs = frames_png(frames)
    table = b''.join(struct.pack('>7h', x, 0, w, h, *hot(w, h), 0)
                     for x, (w, h, c, s) in zip(xs, frames))
    return 11, struct.pack('>i', len(table)) + table + data


FONT = (11, struct.pack('>i', 0) + frames_png([])[0])  # no glyphs: text uses the system font

# Silent MIDI: format 0, one track: tempo, one note-off after a short rest, end of track.
TRK = bytes.fromhex('00ff510307a120' '60804000' '00ff2f00')
MIDI = (2, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRK)) + TRK)

CHAR = [0xe03030, 0x3060e0, 0x30b040, 0xe0c020]          # per player/character
HERO = [0xc08040, 0xa0a0ff, 0x80e080, 0xffb080, 0xc0c0c0]
LINK = [0x8b5a2b, 0xff8000, 0x9040c0, 0x20a0a0, 0xff60a0, 0x808080, 0x808000]
LIGHT = [0xffffff, 0xe0f0ff, 0xfff0c0, 0xd0ffd0, 0xffe0f0]
BOTTOM = lambda w, h: (0, h)                             # layers stand on their hotspot
ICONS = [0xe04040, 0x40a0e0, 0x40c060, 0xe0a020, 0xa060e0, 0x20c0c0, 0xe060a0, 0x808080]

ART = {
    # menus (GameScreen.init, MonkeyCanvas splash/loading)
    16528424647305: image(strip(2, 40, 40, [0x8090a0, 0xffd040], 'disc')),   # wheel cell off/on
    22007131585886: image([(240, 320, 0x1e3c78, 'rect')]),                    # splash
    84920429345206: image([(240, 240, 0xf0e0b0, 'dome')]),                    # wheel backdrop
    88982461996638: image([(200, 24, 0x284880, 'rect')]),                     # title bar
    97935262240493: sheet(strip(29, 28, 28, ICONS)),                           # menu icons
    147197627080416: image(strip(4, 36, 36, CHAR)),                            # portraits
    1001238641000656: image([(160, 60, 0xf08020, 'rect')]),                   # title logo
    1012480084649649: image([(16, 16, 0xffffff, 'edge')]),                    # loading tile
    # fonts and cursor arrows (ScreenDrawer.loadImages)
    966552359343241: FONT, 983211668190551: FONT, 175310495802931: FONT,
    996801485703287: image(strip(14, 12, 12, [0xff9000] * 8 + [0xffffff] * 4 + [0xff3030, 0x30e030], 'disc')),
    # backgrounds (Stage): tiles bottom-anchored, sprites centred
    340485057629883: sheet([(240, 50, 0x5a9e3c, 'rect'), (200, 70, 0x7cbf5a, 'rect')], BOTTOM),
    322980496817510: sheet(strip(5, 28, 14, LIGHT, 'disc')),
    268917039020884: sheet([(302, 40, 0x8090b0, 'rect'), (302, 60, 0x607090, 'rect'), (302, 30, 0x405070, 'rect')], BOTTOM),
    246491962125595: sheet(strip(15, 20, 12, LIGHT, 'disc')),
    400969482509615: sheet([(212, 50, 0x704050, 'rect'), (240, 40, 0x905060, 'rect'), (180, 30, 0x503040, 'rect')], BOTTOM),
    368106000416404: sheet(strip(23, 16, 10, LIGHT, 'disc')),
    # level objects and HUD (GameCanvas.loadSprites)
    158613286088634: image(strip(7, 10, 16, LINK, 'top') + strip(7, 10, 16, [c >> 1 & 0x7f7f7f for c in LINK], 'top')),
    166791059715515: sheet([(12, 12, 0xffe000, 'disc')]),                    # banana
    169304467334194: sheet([(18, 18, 0xff9000, 'disc')]),                    # bunch, HUD icon
    173151577461895: image(strip(18, 16, 18, [0x2050c0] * 3 + [0x20a040] * 3 + [0xd02020] * 3)),  # goal bands
    179900500560575: image(strip(4, 14, 14, CHAR, 'disc')),                  # lives face
    183463086948818: image([(80, 46, 0x203050, 'rect')]),                    # HUD top frame
    186889241997655: image([(8, 8, 0x505050, 'disc')]),                      # swing pivot
    187817796412669: sheet(strip(34, 4, 4, [0xffffff] * 5 + [0xffff00] * 4 + [0xff8000] * 5 + [0xff3030] * 3
                                 + [0x40e0ff] * 5 + [0x40ff40] * 6 + [0xff80ff] * 3 + [0xa0a0a0] * 3)),
    197785094929466: image(strip(2, 46, 13, [0x802020, 0x20c020])),          # switch pad off/on
    199936956761040: sheet(strip(9, 8, 8, [0x404040, 0x505050, 0x606060]), lambda w, h: (0, h // 2)),  # conveyor
    202306391402216: image(strip(2, 52, 12, [0xff40ff, 0x808080])),          # spring flag, base
    203740067537206: image(strip(2, 24, 24, [0xff60a0, 0xffa0c0], 'disc')),  # bumper
    208702854415716: image([(12, 12, 0x40ff40, 'disc')]),                    # start marker
    222561097532095: image(strip(4, 24, 24, [0x00c0c0, 0x40e0e0, 0x80ffff, 0x40e0e0], 'disc')),  # portal
    239116706136523: image(strip(2, 24, 24, [0xa060ff, 0xc0a0ff], 'disc')),  # jitter bumper
    241606965445675: image([(128, 16, 0x203050, 'rect')]),                   # HUD bar
    242420323131561: image(strip(2, 14, 14, [0xffffff, 0x80ff80], 'disc')),  # pause, free look
    244116947995113: image([(1, 1, 0, 'rect')]),                             # unused
}
for i, key in enumerate([878710468177737, 883399823797323, 888102372601559, 892809394737480]):
    ART[key] = image(strip(16, 34, 34, [CHAR[i]], 'ring'))                   # ball, 16 turns
for i, key in enumerate([455450025544555, 502886429062715, 564601475292033, 633988837020190, 680573032932939]):
    ART[key] = sheet(strip(56, 14, 18, [HERO[i]]))                           # character, 7 anims x 8
for key in [1013476219836465, 1038722076908192, 1061340383036953, 1080722849457739,  # music
            897531921233969, 901153826263399, 903040488193272, 956492852467418,      # level sfx
            760146879335179, 797861030341819, 819960224930105, 838912506529035, 874649991361799]:
    ART[key] = MIDI

# ---- 23 constants: real value x 4096 (20.12); the file stores each as a long << 12 --------
CONST = [4096,      # 0 speed divisor (conveyor, spring, bumper)
         410,       # 1 drag on bars (x2 while gliding)
         205,       # 2 air drag
         4096,      # 3 unused
         60 << 12,  # 4 lean divisor
         30 << 12,  # 5 gravity (units per time unit squared)
         4096,      # 6 slide push factor
         4096,      # 7 unused
         1229,      # 8 bounce factor
         4096,      # 9 unused
         100,       # 10 bumper launch threshold (raw strength)
         4096, 4096, 4096, 4096, 4096,  # 11..15 unused
         82,        # 16 swing force
         8192,      # 17 spring-back rate
         4096,      # 18 flag-8 ramp up
         2048,      # 19 flag-8 ramp down
         410,       # 20 -> frameLimit 100 ms per fuel unit
         410,       # 21 -> 100, ratio 1
         25 << 12]  # 22 -> maxEnergy 25
ART[207449379308212] = (2, b''.join(struct.pack('>q', v << 12) for v in CONST))


# ---- levels (GameScene.loadLevel) -----------------------------------------------------
def u24(hi, lo):
    return struct.pack('>I', hi << 12 | lo)[1:]


def level(w, k):
    """World w (0..2), offset k (0..14). Start over a bar; roll off an end onto the goal."""
    d = 1 if k % 2 == 0 else -1                    # side the goal is on (tilt that way)
    sx, half = 360 + (k % 5) * 8 * d, 40 + (k % 3) * 5
    cells = [(1, struct.pack('>hh', sx, 40))]
    ang = 5 * d if k % 4 == 3 else 0
    cells.append((2, struct.pack('>hBbhhh', ang, half, 1, sx, 120, 0)))
    gy, gx = 210, sx + d * (half + 70)
    if k == 5:                                     # bonus: bananas along the way to the goal
        picks = [(3, sx, 75), (3, sx + d * (half + 15), 120), (3, gx - d * 20, gy - 30)] + [(3, sx + d * 20, 100)] * (w > 0)
    else:
        if w > 0:                                  # a second bar below the first one's end
            bx = sx + d * (half + 50)
            cells.append((2, struct.pack('>hBbhhh', 0, 50, 1, bx, 200, 0)))
            gy, gx = 290, bx + d * 120
        picks = [(4, sx + d * 38, 100)] * (k == 0) + [(3, sx + d * 20, 100)] * (k % 3 == 1) + [(4, gx, gy - 40)] * (k % 4 == 2)
    cells += [(t, u24(x, y)) for t, x, y in picks]
    bands = [15 + k % 3 * 5, 20, 30 + w * 10, 20, 15 + k % 3 * 5]    # p0, p1, p2, p3, p4
    cells.append((16, bytes([bands[2], bands[0], bands[4], bands[1], bands[3]]) + u24(gx, gy)))
    for bx in (-200, 200, 600):                    # square kill boxes below everything
        cells.append((7, u24(400, 400) + struct.pack('>hh', bx, 400)))
    runs = []
    for t, _ in cells:
        if runs and runs[-1][0] == t:
            runs[-1][1] += 1
        else:
            runs.append([t, 1])
    return bytes([len(cells)] + [b for r in runs for b in r]) + b''.join(c for _, c in cells)


LEVEL_IDS = [1103677142487867, 1104337392800178, 1105231036504225, 1106318664091703, 1108078077460102,
             1109699142693038, 1111907011869472, 1113849681735473, 1115668689271510, 1117706883902334,
             1119368099700574, 1121045799014509, 1122927010464932, 1125227288665149, 1127534001923403,
             1129316245303473, 1130755720720337, 1132591225260321, 1134905398040264, 1136319655113162,
             1138511810099096, 1140947775386410, 1142524372756838, 1144586578239468, 1146538148566658,
             1148463307743211, 1150506547187722, 1152660911474101, 1154739015525231, 1156550737044783,
             1158730386231337, 1160526493637577, 1163262232273113, 1165859504625606, 1168274677643183,
             1170751844343287, 1173088564948552, 1175556109384381, 1177633399555216, 1179236208869230,
             1181148880926573, 1183513877891233, 1186033994265744, 1188277218112027, 1190146876530186]
HINTS = {0: 0, 1: 5, 2: 3, 5: 4, 15: 1, 16: 2, 20: 4, 30: 5, 35: 4}   # level -> text 240+hint
track = b''
for n, key in enumerate(LEVEL_IDS):
    w, k = divmod(n, 15)
    ART[key] = (2, level(w, k))
    track += struct.pack('>bb', 3 if k == 5 else w, HINTS.get(n, -1))
ART[208275917587430] = (2, track)


# ---- write ------------------------------------------------------------------------------
def main():
    buf = bytearray(SIZE)
    ends = sorted(k >> 32 for k in ART) + [SIZE]
    for key, (typ, data) in ART.items():
        off = key >> 32
        gap = ends[ends.index(off) + 1] - off
        assert 9 + len(data) <= gap, 'entry %d too big: %d > %d' % (key, 9 + len(data), gap)
        buf[off:off + 9 + len(data)] = struct.pack('>iIb', len(data), key & 0xffffffff, typ) + data
    with open(os.path.join(OUT, 'data.spg'), 'wb') as f:
        f.write(buf)
    texts = [''] * 256
    for n in range(45):
        w, k = divmod(n, 15)
        texts[177 + n] = '%d-%d' % (w + 1, k + 1) + (' 奖励关' if k == 5 else ' 挑战' if k > 10 else '')
    with open(os.path.join(HERE, 'strings.txt'), encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                n, _, text = line.rstrip('\n').partition(' ')
                texts[int(n)] = text
    out = struct.pack('>h', 256)
    for t in texts:
        b = t.encode('utf-8')
        out += struct.pack('>h', len(b)) + b
    with open(os.path.join(OUT, '100.bin'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
