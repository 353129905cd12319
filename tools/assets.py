#!/usr/bin/env python3
"""Writes the game's assets into src/main/assets (run: python3 tools/assets.py).

Standard library only. Every resource is registered by id in one registry; main() then writes
  h            the index: 3-byte records (u16 first id, u8 pack type char), one record per pack,
               sentinel 0xFFFF last, first key 0 (ResourceCache.findEntry)
  <char>       one general pack per type char, slot = id - first id of its range (ResourceCache.open2)
  high/i.png   the image pack (ResourceCache.loadImage); low/i.png the same images at half size
               (SpriteRenderer, TileLayer and GameScene halve their rectangles at low resolution
               and Sprite's double-size mode doubles them back), except font glyph images, which
               FontRenderer draws at full size in both (low='same')
  t            the text file: UTF-16LE, CRLF lines, line k = text id 459 + k (line 0 a header),
               fields split by ';': a label, then English, French, German, Spanish, Italian
               (SaveManager.languageId 0..4); strings of one table joined by U+00B6

Pack layout (all packs and h): u32 n, u32 off[0..n], then the entry bytes back to back.

Id ranges follow AssetManifest.assetFiles (the id is the index of the file name there):
    0..89   'a'  L_*.anl     rectangle maps of sprite sheets, palettes
    90      'g'  GameManager.gm
    91..222 'i'  S_*/B_*.png images (one image range: never put another pack's id inside it)
  223..261  'y'  W_*.lay     tile maps ("YALP")
  262..333  'l'  Z_*.lm      levels ("GMYL")
  334..459  'd'  D_*.bin     sprite sheets (type-3 Assets objects), font data, other tables
  460..1379      text ids (file t, not a pack)
Level files name images by a byte, so tile-sheet images stay below 256.

API for other areas (append your entries in a section function of your own and call it from
main(); keep to ids of the ranges above):
  image(id, Image, low='half'|'same')         Image: RGBA canvas with rect/ellipse/frame/text
  data(id, bytes)                              any general-pack entry
  rect_map(id, rects)                          rectangle map, rects = [(x, y, w, h)] in pixels
  sheet(id, image_id, map_id, anims)           sprite sheet; anims = {index: Frame or [Frame]}
  Frame(parts=[Part(rect, x, y)], boxes=[(left, top, w, h)])
  tile_map(id, cols, rows, tile_w, tile_h, tiles, overlay=None)
  palette(id, colours)                         palette of a layer's own (recoloured) tile sheet
  level(id, layers=[Layer(map_id, image_id, zones=[Zone(sprite_id, x, y, w, h)], palette=None)])
  font(image_id, data_id, colour)              glyph image + font data of the built-in pixel font
  text(id, label, rows)                        a whole string table; rows: str or 5-tuple
  text_entry(id, index, *langs)                one string of a table (1 or 5 strings)
  ui_sheet(id, image_id, map_id), ui_item(id, anim, Image)   sheets from placeholder images
  solid(w, h, colour, shape, border, word)     placeholder image: one solid shape with a word
"""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'assets')

# ---------------------------------------------------------------------------------------------
# Core: registry, packs, index
# ---------------------------------------------------------------------------------------------

PACKS = [  # (first id, last id, type char, files)
    (0, 89, 'a', 'L_*.anl'),
    (90, 90, 'g', 'GameManager.gm'),
    (91, 222, 'i', 'S_*.png, B_*.png'),
    (223, 261, 'y', 'W_*.lay'),
    (262, 333, 'l', 'Z_*.lm'),
    (334, 459, 'd', 'D_*.bin'),
]
TEXT_FIRST, TEXT_LAST = 460, 1379
LANGS = ('English', 'French', 'German', 'Spanish', 'Italian')

ENTRIES = {}   # id -> bytes (general) or (Image, low) (images)
TEXTS = {}     # text id -> [label, [list of strings per language] * 5]


def pack_of(rid):
    for lo, hi, c, _ in PACKS:
        if lo <= rid <= hi:
            return c
    raise ValueError('id %d is in no pack range' % rid)


def _put(rid, value):
    if rid in ENTRIES:
        raise ValueError('id %d registered twice' % rid)
    ENTRIES[rid] = value


def image(rid, img, low='half'):
    """Registers an image. low='half': low/i.png holds it at half size; 'same': unchanged."""
    if pack_of(rid) != 'i':
        raise ValueError('image id %d outside the image range' % rid)
    _put(rid, (img, low))


def data(rid, b):
    """Registers a general-pack entry (any bytes)."""
    if pack_of(rid) == 'i':
        raise ValueError('data id %d inside the image range' % rid)
    _put(rid, bytes(b))


def pack(entries):
    """u32 n, u32 off[0..n] (starting at the header size, never 0), then the bytes."""
    n = len(entries)
    offs = [4 + 4 * (n + 1)]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('<I', n) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def image_entry(png):
    """One frame: u32 count 1, u32 slot mask 1, u32 offsets 0 and len, the PNG bytes."""
    return struct.pack('<IIII', 1, 1, 0, len(png)) + png


def build_packs():
    """Returns {file name: bytes} for h, the general packs and both image packs."""
    ranges = {}
    for rid in ENTRIES:
        c = pack_of(rid)
        lo, hi = ranges.get(c, (rid, rid))
        ranges[c] = (min(lo, rid), max(hi, rid))
    order = sorted(ranges.items(), key=lambda kv: kv[1][0])
    # The first key must be 0: the first range starts there.
    if order:
        c0, (lo0, hi0) = order[0]
        ranges[c0] = (0, hi0)
        order[0] = (c0, (0, hi0))
    for (c1, (l1, h1)), (c2, (l2, h2)) in zip(order, order[1:]):
        assert h1 < l2, 'packs %s and %s overlap' % (c1, c2)
    files = {}
    records = []
    for c, (lo, hi) in order:
        records.append(struct.pack('<HB', lo, ord(c)))
        if c == 'i':
            hi_e, lo_e = [], []
            for rid in range(lo, hi + 1):
                img, low = ENTRIES.get(rid, (None, None))
                if img is None:
                    img, low = Image(2, 2), 'same'
                hi_e.append(image_entry(img.png()))
                lo_e.append(image_entry((img if low == 'same' else img.half()).png()))
            files['high/i.png'] = pack(hi_e)
            files['low/i.png'] = pack(lo_e)
        else:
            files[c] = pack([ENTRIES.get(rid, b'') for rid in range(lo, hi + 1)])
    records.append(struct.pack('<HB', 0xFFFF, ord('z')))
    body = b''.join(records)
    n = len(records) - 1
    # findEntry scans n+1 records; only the block length (last offset - first) matters.
    files['h'] = struct.pack('<I', n) + struct.pack('<I', 0) * n + struct.pack('<I', len(body)) + body
    return files


def build_text():
    lines = ['id;' + ';'.join(LANGS)]
    for tid in range(TEXT_FIRST, TEXT_LAST + 1):
        label, cols = TEXTS.get(tid, ('text%d' % tid, [['-']] * 5))
        cells = []
        for col in cols:
            cell = '\u00b6'.join(s if s != '' else '-' for s in col)
            assert ';' not in cell and '\r' not in cell and '\n' not in cell, (tid, cell)
            cells.append(cell)
        lines.append(label + ';' + ';'.join(cells))
    return '\r\n'.join(lines).encode('utf-16-le')


def _langs(strings):
    if isinstance(strings, str):
        return (strings,) * 5
    strings = tuple(strings)
    if len(strings) == 1:
        return strings * 5
    assert len(strings) == 5, strings
    return strings


def text(tid, label, rows):
    """A string table: rows = list of str (all languages) or 5-tuples (en, fr, de, es, it) for
    strings 0..len(rows)-1; strings set at higher indexes (text_entry) are kept."""
    assert TEXT_FIRST <= tid <= TEXT_LAST
    rows = [_langs(r) for r in rows]
    old = TEXTS.get(tid, (label, [[] for _ in range(5)]))[1]
    TEXTS[tid] = (label, [[r[k] for r in rows] + list(old[k][len(rows):]) for k in range(5)])


def text_entry(tid, index, *langs):
    """Sets string index of table tid (gaps become '-')."""
    label, cols = TEXTS.get(tid, ('text%d' % tid, [[] for _ in range(5)]))
    cols = [list(c) for c in cols]
    for k, s in enumerate(_langs(langs)):
        while len(cols[k]) <= index:
            cols[k].append('-')
        cols[k][index] = s
    TEXTS[tid] = (label, cols)


# ---------------------------------------------------------------------------------------------
# Core: images (RGBA canvas, PNG writer, pixel font)
# ---------------------------------------------------------------------------------------------

def rgba(c):
    """0xAARRGGBB (or 0xRRGGBB, opaque) -> (r, g, b, a)."""
    if c <= 0xFFFFFF:
        c |= 0xFF000000
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255)


class Image:
    def __init__(self, w, h, fill=0):
        assert 1 <= w <= 1024 and 1 <= h <= 1024, 'images are at most 1024 px a side'
        self.w, self.h = w, h
        self.px = bytearray(bytes(rgba(fill) if fill else (0, 0, 0, 0)) * (w * h))

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = (y * self.w + x) * 4
            self.px[i:i + 4] = bytes(c)

    def rect(self, x, y, w, h, colour):
        c = bytes(rgba(colour))
        for yy in range(max(0, y), min(self.h, y + h)):
            i = (yy * self.w + max(0, x)) * 4
            n = max(0, min(self.w, x + w) - max(0, x))
            self.px[i:i + 4 * n] = c * n
        return self

    def frame(self, x, y, w, h, colour, t=3):
        self.rect(x, y, w, t, colour).rect(x, y + h - t, w, t, colour)
        return self.rect(x, y, t, h, colour).rect(x + w - t, y, t, h, colour)

    def ellipse(self, x, y, w, h, colour):
        c = rgba(colour)
        rx, ry = w / 2.0, h / 2.0
        for yy in range(h):
            for xx in range(w):
                dx, dy = (xx + 0.5 - rx) / rx, (yy + 0.5 - ry) / ry
                if dx * dx + dy * dy <= 1.0:
                    self.set(x + xx, y + yy, c)
        return self

    def text(self, s, x, y, colour=0xFFFFFF, scale=2, centre=False):
        """Draws s with the built-in pixel font; centre=True centres it on x, y."""
        if centre:
            x -= len(s) * 6 * scale // 2
            y -= 10 * scale // 2
        c = rgba(colour)
        for ch in s:
            rows = glyph_rows(ch)
            if rows:
                for ry, row in enumerate(rows):
                    for rx, bit in enumerate(row):
                        if bit == '#':
                            for sy in range(scale):
                                for sx in range(scale):
                                    self.set(x + rx * scale + sx, y + ry * scale + sy, c)
            x += 6 * scale
        return self

    def half(self):
        w, h = max(1, self.w // 2), max(1, self.h // 2)
        out = Image(w, h)
        for y in range(h):
            for x in range(w):
                i = ((2 * y) * self.w + 2 * x) * 4
                j = (y * w + x) * 4
                out.px[j:j + 4] = self.px[i:i + 4]
        return out

    def png(self):
        raw = b''.join(b'\x00' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(w, h, colour, shape='rect', border=None, word=None, word_colour=0xFFFFFF):
    """A placeholder: one solid shape (rect or ellipse), an optional border and a word."""
    img = Image(w, h)
    if shape == 'ellipse':
        img.ellipse(0, 0, w, h, colour)
    else:
        img.rect(0, 0, w, h, colour)
        if border is not None:
            img.frame(0, 0, w, h, border)
    if word:
        scale = 2 if len(word) * 12 <= w - 8 else 1
        img.text(word, w // 2, h // 2, word_colour, scale, centre=True)
    return img


# 5x7 pixel font (8 rows: row 7 holds descenders); accents go in 2 rows above.
_G = {
    ' ': '', '!': '..#../..#../..#../..#../..#../...../..#..',
    '"': '.#.#./.#.#./.#.#.', '#': '.#.#./.#.#./#####/.#.#./#####/.#.#./.#.#.',
    '$': '..#../.####/#.#../.###./..#.#/####./..#..', '%': '##.../##..#/...#./..#../.#.../#..##/...##',
    '&': '.##../#..#./#.#../.#.../#.#.#/#..#./.##.#', "'": '..#../..#../.#...',
    '(': '...#./..#../.#.../.#.../.#.../..#../...#.', ')': '.#.../..#../...#./...#./...#./..#../.#...',
    '*': '...../..#../#.#.#/.###./#.#.#/..#..', '+': '...../..#../..#../#####/..#../..#..',
    ',': '...../...../...../...../.##../..#../.#...', '-': '...../...../...../#####',
    '.': '...../...../...../...../...../.##../.##..', '/': '...../....#/...#./..#../.#.../#....',
    '0': '.###./#...#/#..##/#.#.#/##..#/#...#/.###.', '1': '..#../.##../..#../..#../..#../..#../.###.',
    '2': '.###./#...#/....#/...#./..#../.#.../#####', '3': '#####/...#./..#../...#./....#/#...#/.###.',
    '4': '...#./..##./.#.#./#..#./#####/...#./...#.', '5': '#####/#..../####./....#/....#/#...#/.###.',
    '6': '..##./.#.../#..../####./#...#/#...#/.###.', '7': '#####/....#/...#./..#../.#.../.#.../.#...',
    '8': '.###./#...#/#...#/.###./#...#/#...#/.###.', '9': '.###./#...#/#...#/.####/....#/...#./.##..',
    ':': '...../.##../.##../...../.##../.##..', ';': '...../.##../.##../...../.##../..#../.#...',
    '<': '...#./..#../.#.../#..../.#.../..#../...#.', '=': '...../...../#####/...../#####',
    '>': '.#.../..#../...#./....#/...#./..#../.#...', '?': '.###./#...#/....#/...#./..#../...../..#..',
    '@': '.###./#...#/....#/.##.#/#.#.#/#.#.#/.###.',
    'A': '.###./#...#/#...#/#####/#...#/#...#/#...#', 'B': '####./#...#/#...#/####./#...#/#...#/####.',
    'C': '.###./#...#/#..../#..../#..../#...#/.###.', 'D': '###../#..#./#...#/#...#/#...#/#..#./###..',
    'E': '#####/#..../#..../####./#..../#..../#####', 'F': '#####/#..../#..../####./#..../#..../#....',
    'G': '.###./#...#/#..../#.###/#...#/#...#/.####', 'H': '#...#/#...#/#...#/#####/#...#/#...#/#...#',
    'I': '.###./..#../..#../..#../..#../..#../.###.', 'J': '..###/...#./...#./...#./...#./#..#./.##..',
    'K': '#...#/#..#./#.#../##.../#.#../#..#./#...#', 'L': '#..../#..../#..../#..../#..../#..../#####',
    'M': '#...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#', 'N': '#...#/#...#/##..#/#.#.#/#..##/#...#/#...#',
    'O': '.###./#...#/#...#/#...#/#...#/#...#/.###.', 'P': '####./#...#/#...#/####./#..../#..../#....',
    'Q': '.###./#...#/#...#/#...#/#.#.#/#..#./.##.#', 'R': '####./#...#/#...#/####./#.#../#..#./#...#',
    'S': '.####/#..../#..../.###./....#/....#/####.', 'T': '#####/..#../..#../..#../..#../..#../..#..',
    'U': '#...#/#...#/#...#/#...#/#...#/#...#/.###.', 'V': '#...#/#...#/#...#/#...#/#...#/.#.#./..#..',
    'W': '#...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.', 'X': '#...#/#...#/.#.#./..#../.#.#./#...#/#...#',
    'Y': '#...#/#...#/#...#/.#.#./..#../..#../..#..', 'Z': '#####/....#/...#./..#../.#.../#..../#####',
    '[': '.###./.#.../.#.../.#.../.#.../.#.../.###.', '\\': '...../#..../.#.../..#../...#./....#',
    ']': '.###./...#./...#./...#./...#./...#./.###.', '^': '..#../.#.#./#...#',
    '_': '...../...../...../...../...../...../#####', '`': '.#.../..#../...#.',
    'a': '...../...../.###./....#/.####/#...#/.####', 'b': '#..../#..../#.##./##..#/#...#/#...#/####.',
    'c': '...../...../.###./#..../#..../#...#/.###.', 'd': '....#/....#/.##.#/#..##/#...#/#...#/.####',
    'e': '...../...../.###./#...#/#####/#..../.###.', 'f': '..##./.#..#/.#.../###../.#.../.#.../.#...',
    'g': '...../...../.####/#...#/#...#/.####/....#/.###.', 'h': '#..../#..../#.##./##..#/#...#/#...#/#...#',
    'i': '..#../...../.##../..#../..#../..#../.###.', 'j': '...#./...../..##./...#./...#./...#./#..#./.##..',
    'k': '#..../#..../#..#./#.#../##.../#.#../#..#.', 'l': '.##../..#../..#../..#../..#../..#../.###.',
    'm': '...../...../##.#./#.#.#/#.#.#/#...#/#...#', 'n': '...../...../#.##./##..#/#...#/#...#/#...#',
    'o': '...../...../.###./#...#/#...#/#...#/.###.', 'p': '...../...../####./#...#/#...#/####./#..../#....',
    'q': '...../...../.####/#...#/#...#/.####/....#/....#', 'r': '...../...../#.##./##..#/#..../#..../#....',
    's': '...../...../.####/#..../.###./....#/####.', 't': '.#.../.#.../###../.#.../.#.../.#..#/..##.',
    'u': '...../...../#...#/#...#/#...#/#..##/.##.#', 'v': '...../...../#...#/#...#/#...#/.#.#./..#..',
    'w': '...../...../#...#/#...#/#.#.#/#.#.#/.#.#.', 'x': '...../...../#...#/.#.#./..#../.#.#./#...#',
    'y': '...../...../#...#/#...#/#...#/.####/....#/.###.', 'z': '...../...../#####/...#./..#../.#.../#####',
    '{': '...#./..#../..#../.#.../..#../..#../...#.', '|': '..#../..#../..#../..#../..#../..#../..#..',
    '}': '.#.../..#../..#../...#./..#../..#../.#...', '~': '...../...../.#.../#.#.#/...#.',
    '\u00bf': '..#../...../..#../.#.../#..../#...#/.###.', '\u00a1': '..#../...../..#../..#../..#../..#../..#..',
    '\u00ab': '...../..#.#/.#.#./#.#../.#.#./..#.#', '\u00bb': '...../#.#../.#.#./..#.#/.#.#./#.#..',
    '\u00b0': '.##../#..#./#..#./.##..', '\u00df': '.##../#..#./#..#./#.##./#...#/#...#/#.##.',
    '\u00d7': '...../#...#/.#.#./..#../.#.#./#...#', '\u0131': '...../...../.##../..#../..#../..#../.###.',
}
_ACCENTS = {'`': '.#.../..#..', "'": '...#./..#..', '^': '..#../.#.#.', ':': '.#.#./.....',
            '~': '.##.#/#.##.'}
_COMPOSED = {  # char: (base, accent); ',' = cedilla below
    '\u00c0': 'A`', '\u00c1': "A'", '\u00c2': 'A^', '\u00c3': 'A~', '\u00c4': 'A:', '\u00c7': 'C,',
    '\u00c8': 'E`', '\u00c9': "E'", '\u00ca': 'E^', '\u00cb': 'E:', '\u00cc': 'I`', '\u00cd': "I'",
    '\u00ce': 'I^', '\u00cf': 'I:', '\u00d1': 'N~', '\u00d2': 'O`', '\u00d3': "O'", '\u00d4': 'O^',
    '\u00d5': 'O~', '\u00d6': 'O:', '\u00d9': 'U`', '\u00da': "U'", '\u00db': 'U^', '\u00dc': 'U:',
    '\u00e0': 'a`', '\u00e1': "a'", '\u00e2': 'a^', '\u00e3': 'a~', '\u00e4': 'a:', '\u00e7': 'c,',
    '\u00e8': 'e`', '\u00e9': "e'", '\u00ea': 'e^', '\u00eb': 'e:', '\u00ec': '\u0131`', '\u00ed': "\u0131'",
    '\u00ee': '\u0131^', '\u00ef': '\u0131:', '\u00f1': 'n~', '\u00f2': 'o`', '\u00f3': "o'", '\u00f4': 'o^',
    '\u00f5': 'o~', '\u00f6': 'o:', '\u00f9': 'u`', '\u00fa': "u'", '\u00fb': 'u^', '\u00fc': 'u:',
    '\u00ff': 'y:', '\u0153': 'o ', '\u0152': 'O ',
}


def glyph_rows(ch):
    """10 rows of 5 ('#' set): 2 accent rows, then the 8 rows of the 5x7 font."""
    if ch in _COMPOSED:
        base, acc = _COMPOSED[ch]
        rows = glyph_rows(base)
        if acc == ',':
            rows[9] = '..#..'
        elif acc != ' ':
            a = _ACCENTS[acc].split('/')
            top = 2 if base.islower() or base == '\u0131' else 0
            rows[top], rows[top + 1] = a[0], a[1]
        return rows
    if ch not in _G:
        return None
    rows = [r for r in _G[ch].split('/') if r] if _G[ch] else []
    rows = ['.....'] * 2 + rows + ['.....'] * (8 - len(rows))
    return rows


FONT_CHARS = [chr(c) for c in range(33, 127)] + sorted(set(_COMPOSED) | {
    '\u00bf', '\u00a1', '\u00ab', '\u00bb', '\u00b0', '\u00df'})
CELL_W, CELL_H = 12, 22   # glyph 10 x 20 px (5x10 rows doubled) with a 1 px margin; both even


def font(image_id, data_id, colour=0xFFFFFF, shadow=0x202020):
    """Registers the pixel font's glyph image (image_id, same size in low/) and its font data
    (data_id): u32, then 2 bytes, u16 N, N rectangles (s16 x/2, y/2, w/2, h/2), 6 metric bytes
    (?, height, extra advance, line gap, subtract, label line height), then per char code
    0..0xFFF an s16 rectangle index and an s16 advance (0 = not drawn). '`' and U+00BF swap
    places (FontRenderer); codes from 0x1000 draw as '_'."""
    per_row = 16
    rows = (len(FONT_CHARS) + per_row - 1) // per_row
    img = Image(per_row * CELL_W, rows * CELL_H)
    c, s = rgba(colour), rgba(shadow)
    rects, table = [], {}
    for k, ch in enumerate(FONT_CHARS):
        cx, cy = (k % per_row) * CELL_W, (k // per_row) * CELL_H
        for ry, row in enumerate(glyph_rows(ch)):
            for rx, bit in enumerate(row):
                if bit == '#':
                    for dy in range(2):
                        for dx in range(2):
                            x, y = cx + 1 + rx * 2 + dx, cy + 1 + ry * 2 + dy
                            img.set(x, y, c)
                            i = ((y + 1) * img.w + x + 1) * 4
                            if y + 1 < img.h and x + 1 < img.w and img.px[i + 3] == 0:
                                img.set(x + 1, y + 1, s)
        table[ord(ch)] = len(rects)
        rects.append((cx // 2, cy // 2, CELL_W // 2, CELL_H // 2))
    image(image_id, img, low='same')
    out = bytearray(struct.pack('<I', 0) + b'\0\0' + struct.pack('<H', len(rects)))
    for r in rects:
        out += struct.pack('<hhhh', *r)
    out += bytes([0, CELL_H, 0, 4, 0, CELL_H])
    under = table[ord('_')]
    for code in range(0x1000):
        look = code
        if code == 0x60:
            look = 0xBF
        elif code == 0xBF:
            look = 0x60
        if look in table:
            out += struct.pack('<hh', table[look], CELL_W)
        elif look == 32 or look == 0xD7:
            out += struct.pack('<hh', under, CELL_W // 2)   # advance set by SPRITE_DATA[4]
        elif look >= 0xA0:
            out += struct.pack('<hh', table[ord('?')], CELL_W)
        else:
            out += struct.pack('<hh', 0, 0)
    data(data_id, bytes(out))


# ---------------------------------------------------------------------------------------------
# Core: sprite sheets, rectangle maps, tile maps, levels
# ---------------------------------------------------------------------------------------------

def rect_map(rid, rects):
    """Rectangle map (a sheet dependency): 3 header bytes (byte 1 bit 4 = 16-bit rectangles),
    then per rectangle s16 x, y, w, h, each stored halved. rects in pixels, even values."""
    out = bytearray([0, 4, 0])
    for x, y, w, h in rects:
        out += struct.pack('<hhhh', x // 2, y // 2, w // 2, h // 2)
    data(rid, bytes(out))


class Part:
    """One image part of a frame: map rectangle rect drawn with its top-left at (x, y) from the
    draw point; flags 16 H-mirror, 32 V-mirror; drawn when bit layer of the layer mask is set."""
    def __init__(self, rect, x, y, flags=0, layer=0):
        self.rect, self.x, self.y, self.flags, self.layer = rect, x, y, flags, layer


class Frame:
    """parts: [Part]; boxes: [(left, top, w, h)] relative to the draw point (box 0 = hit area,
    1 and 2 label areas), pixels, w and h even."""
    def __init__(self, parts=(), boxes=()):
        self.parts, self.boxes = list(parts), list(boxes)

    def bytes(self):
        out = bytearray([4 if self.boxes else 0, len(self.parts), len(self.boxes), 0])
        for p in self.parts:
            # imgEntry / mapEntry: byte offsets of dependency entries 0 and 1.
            out += struct.pack('<hhBhhBB', 2, 6, p.flags, p.x, p.y, p.rect, p.layer)
        for l, t, w, h in self.boxes:
            out += struct.pack('<Bhhhh', 0, l, t, w // 2, h // 2)
        return bytes(out)


def sheet(rid, image_id, map_id, anims):
    """Sprite sheet (Assets type 3): s16 2 dependencies (image, rectangle map; Assets writes
    their pool handles after each id), then a 4-byte record per animation 0..max
    (byte 1 frame count, s16 offset of frame 0 from the record), then the frames.
    anims = {index: Frame or [Frame, ...]}; the code reads frame f's offset at record + 2 + 2f,
    so frames past the first fill the records of the next indexes, which must stay unused (or
    it is the last animation). Missing indexes show nothing."""
    count = max(anims) + 1 if anims else 1
    head = struct.pack('<hhhhh', 2, image_id, -1, map_id, -1)
    a0 = len(head)
    frames_at = a0 + 4 * count + 2 * 8
    blob = bytearray()
    empty = Frame().bytes()
    blob += empty
    offs = {}
    for k in sorted(anims):
        fl = anims[k] if isinstance(anims[k], list) else [anims[k]]
        assert not any(k < j <= k + len(fl) // 2 for j in anims), 'sheet %d: frames of %d cover %d' % (rid, k, min(j for j in anims if j > k))
        offs[k] = []
        for f in fl:
            offs[k].append(frames_at + len(blob))
            blob += f.bytes()
    recs = bytearray(frames_at - a0)
    # the missing indexes first, so that frames past the first overwrite their unused records
    for k in [k for k in range(count) if k not in offs] + sorted(offs):
        rec = 4 * k
        fo = offs.get(k, [frames_at])
        recs[rec + 1] = len(fo)
        # frame f's offset sits at record + 2 + 2f
        for f, o in enumerate(fo):
            assert -32768 <= o - a0 - rec < 32768, 'sheet %d too large' % rid
            recs[rec + 2 + 2 * f:rec + 4 + 2 * f] = struct.pack('<h', o - a0 - rec)
    assert len(recs) == frames_at - a0, 'sheet %d: too many frames in the last animation' % rid
    data(rid, head + bytes(recs) + bytes(blob))


UI_SHEETS = {}   # sheet id -> (image id, map id, {anim index: ([Image per frame], boxes)})


def ui_sheet(rid, image_id, map_id):
    """Declares a sheet built from placeholder images added with ui_item (any section may add
    to any declared sheet); main() lays each out in one image and one rectangle map."""
    UI_SHEETS.setdefault(rid, (image_id, map_id, {}))


def ui_item(rid, anim, img, boxes=None):
    """Animation anim of sheet rid: img (or a list of images, one a frame) centred on the draw
    point. boxes default to one box 0 (hit area) covering the image; give [(left, top, w, h), ...]
    relative to the centre to add label boxes 1 and 2."""
    items = UI_SHEETS[rid][2]
    assert anim not in items, 'sheet %d animation %d added twice' % (rid, anim)
    items[anim] = (img if isinstance(img, list) else [img], boxes)


def build_ui_sheets():
    for rid, (image_id, map_id, items) in sorted(UI_SHEETS.items()):
        ims = {(k, f): im for k in items for f, im in enumerate(items[k][0])}
        keys = sorted(ims, key=lambda k: (-ims[k].h, k))
        # shelf packing into an atlas at most 1024 wide
        x = y = shelf = 0
        places = {}
        for k in keys:
            im = ims[k]
            w, h = im.w + (im.w & 1), im.h + (im.h & 1)
            if x + w > 1024:
                x, y, shelf = 0, y + shelf, 0
            places[k] = (x, y)
            x += w
            shelf = max(shelf, h)
        width = max(places[k][0] + ims[k].w + 1 for k in keys)
        atlas = Image(width + (width & 1), y + shelf)
        rects, anims = [], {}
        for k, f in sorted(ims):
            im, boxes = ims[k, f], items[k][1]
            px, py = places[k, f]
            for yy in range(im.h):
                i = (yy * im.w) * 4
                j = ((py + yy) * atlas.w + px) * 4
                atlas.px[j:j + im.w * 4] = im.px[i:i + im.w * 4]
            w, h = im.w - (im.w & 1), im.h - (im.h & 1)
            anims.setdefault(k, []).append(Frame([Part(len(rects), -(w // 2), -(h // 2))],
                                                 boxes if boxes is not None else [(-(w // 2), -(h // 2), w, h)]))
            rects.append((px, py, w, h))
        image(image_id, atlas)
        rect_map(map_id, rects)
        sheet(rid, image_id, map_id, anims)


def tile_map(rid, cols, rows, tile_w, tile_h, tiles=None, depth=0, overlay=None):
    """Tile map ("YALP"): u32 magic, u32 size, u8 cols, rows, flag bits, map flags, s16 tile
    width, height, u8 depth, then cols*rows tile bytes (tile t of the sheet stored as t-1).
    overlay: one 0/1 per cell; 1 draws the cell from the layer's overlay sheet (its default
    image). It sets map flag 2 with 1 flag bit per cell, a bit stream (most significant bit
    first, GameSystem) right after the tiles."""
    tiles = tiles if tiles is not None else [0] * (cols * rows)
    bits, flags = (1, 2) if overlay is not None else (0, 0)
    body = struct.pack('<BBBBhhB', cols, rows, bits, flags, tile_w, tile_h, depth) + bytes(tiles)
    if overlay is not None:
        stream = bytearray((len(overlay) + 7) // 8)
        for i, v in enumerate(overlay):
            if v:
                stream[i >> 3] |= 0x80 >> (i & 7)
        body += bytes(stream)
    data(rid, struct.pack('<II', 1347174745, 8 + len(body)) + body)


def palette(rid, colours):
    """Palette of a recoloured image (Assets type 1, a level layer's own tile sheet): u32, then
    16 RGB colours (they replace a paletted PNG's PLTE entries; RGBA images load unchanged)."""
    out = struct.pack('<I', 0) + b''.join(bytes(rgba(c)[:3]) for c in colours[:16])
    data(rid, out + b'\0' * (52 - len(out)))


class Zone:
    """An actor of a level's last layer: shortTable row sprite_id, box (x, y, w, h) in pixels of
    the 1024 x 640 screen (even values); the actor stands at the box centre."""
    def __init__(self, sprite_id, x, y, w, h, kind=0x30000):
        self.word = kind | sprite_id
        self.box = (x // 2, y // 2, w // 2, h // 2)


class Layer:
    """A level layer: tile map map_id drawn with image image_id (< 256) as tile sheet; with a
    palette id the layer has its own sheet, image_id recoloured by that palette (layer flag 1)."""
    def __init__(self, map_id, image_id, zones=(), dx=0, dy=0, palette=None):
        self.map_id, self.image_id, self.zones, self.dx, self.dy = map_id, image_id, list(zones), dx, dy
        self.palette = palette


def _chunk(cid, body):
    return struct.pack('<II', cid, 8 + len(body)) + body


def level(rid, layers, script=-1):
    """Level ("GMYL"): header (flags 1 when script >= 0: s16 text id - 460), then a "RYAL" chunk
    per layer (flags 0, s16 map id, u8 image id, s16 dx, dy, u8 0, an "ENOZ" zone chunk when it
    has zones, " DNE"), then " DNE"."""
    out = bytearray()
    flags = 1 if script >= 0 else 0
    head = struct.pack('<BBB', flags, len(layers), 0)
    if script >= 0:
        head += struct.pack('<h', script - 460)
    body = bytearray()
    for lay in layers:
        assert lay.image_id < 256
        sub = b''
        if lay.zones:
            z = struct.pack('<h', len(lay.zones))
            for zone in lay.zones:
                z += struct.pack('<Ihhhh', zone.word, *zone.box) + b'\0' * 32
            sub += _chunk(1515146821, z)
        sub += _chunk(1162757152, b'')
        own = struct.pack('<h', lay.palette) if lay.palette is not None else b''
        head_l = struct.pack('<BhB', 1 if own else 0, lay.map_id, lay.image_id) + own
        body += _chunk(1279351122, head_l + struct.pack('<hhB', lay.dx, lay.dy, 0) + sub)
    body += _chunk(1162757152, b'')
    out += struct.pack('<II', 1280920903, 12 + len(head) + len(body)) + head + body
    data(rid, bytes(out))


def button(w, h, colour, word, border=0xFFFFFF):
    """Placeholder button: a rounded-looking solid box with a border and its word."""
    return solid(w, h, colour, border=border, word=word)


# ---------------------------------------------------------------------------------------------
# Fonts (SpriteTable.SPRITE_DATA rows load glyph image 170 and font data 402)
# ---------------------------------------------------------------------------------------------

def fonts():
    font(170, 402)


# ---------------------------------------------------------------------------------------------
# Text shared by every area: table 478 (GameRunner.initGame), the master UI strings
# ---------------------------------------------------------------------------------------------

def text_core():
    rows = [
        ('Cookie Battle', 'Cookie Battle', 'Cookie Battle', 'Cookie Battle', 'Cookie Battle'),  # 0 title
        ('Tap to continue', 'Touchez pour continuer', 'Tippen zum Fortfahren', 'Toca para continuar',
         'Tocca per continuare'),                                                   # 1 resume screen
        ('Loading...', 'Chargement...', 'Laden...', 'Cargando...', 'Caricamento...'),  # 2 progress
        ('OK', 'OK', 'OK', 'OK', 'OK'),                                              # 3
        ('Quit', 'Quitter', 'Beenden', 'Salir', 'Esci'),                             # 4 options menu
        ('Tap to start', 'Touchez pour commencer', 'Tippen zum Starten', 'Toca para empezar',
         'Tocca per iniziare'),                                                     # 5 title footer
        ('Select a mode', 'Choisis un mode', 'W\u00e4hle einen Modus', 'Elige un modo',
         'Scegli una modalit\u00e0'),                                               # 6 mode select
        ('Library', 'Biblioth\u00e8que', 'Bibliothek', 'Biblioteca', 'Biblioteca'),  # 7
        ('Kitchen', 'Cuisine', 'K\u00fcche', 'Cocina', 'Cucina'),                    # 8
        ('Multiplayer', 'Multijoueur', 'Mehrspieler', 'Multijugador', 'Multigiocatore'),  # 9
        ('Story', 'Histoire', 'Geschichte', 'Historia', 'Storia'),                   # 10
        ('Events', '\u00c9v\u00e9nements', 'Ereignisse', 'Eventos', 'Eventi'),     # 11
        ('Shop', 'Boutique', 'Laden', 'Tienda', 'Negozio'),                          # 12
        ('Back', 'Retour', 'Zur\u00fcck', 'Atr\u00e1s', 'Indietro'),                # 13
        ('Play', 'Jouer', 'Spielen', 'Jugar', 'Gioca'),                              # 14
        ('Free battle', 'Combat libre', 'Freier Kampf', 'Combate libre', 'Battaglia libera'),  # 15
        ('Training', 'Entra\u00eenement', 'Training', 'Entrenamiento', 'Allenamento'),  # 16
        ('Page', 'Page', 'Seite', 'P\u00e1gina', 'Pagina'),                         # 17 library page
        ('Stage 1', 'Niveau 1', 'Level 1', 'Nivel 1', 'Livello 1'),                  # 18..21 story map
        ('Stage 2', 'Niveau 2', 'Level 2', 'Nivel 2', 'Livello 2'),
        ('Stage 3', 'Niveau 3', 'Level 3', 'Nivel 3', 'Livello 3'),
        ('Stage 4', 'Niveau 4', 'Level 4', 'Nivel 4', 'Livello 4'),
    ]
    text(478, 'Da_Interrupt', rows)


# ---------------------------------------------------------------------------------------------
# Front-end: shared UI sheets of states 0..7 (Dispatcher.spawnSlots: slots 24 and 22,
# ItemCatalog.RESOURCE_IDS -> sheets 444 D_Menu_Main and 430 D_It_Item)
# ---------------------------------------------------------------------------------------------

# Map actors of the front-end levels: shortTable row (DataTable.shortSource) -> component template
# (DataTable.componentData 100 + n), its idle and pressed animations (4900 + 2n, +1) in sheet 444, from
# the story's stages on in sheet 430 (slot 22: sheet 444 holds the battle's board frame too),
# its word (string of table 478) and colour.
FRONT_ACTORS = [  # (template, string, colour)
    (100, 10, 0xFF2E8B57),   # story map
    (101, 8, 0xFFD2691E),    # kitchen
    (102, 9, 0xFF6A5ACD),    # multiplayer
    (103, 7, 0xFF8B4513),    # library
    (104, 11, 0xFFB03060),   # events
    (105, 15, 0xFFB22222),   # free battle
    (106, 16, 0xFF2F6F8F),   # training
    (107, 12, 0xFFDAA520),   # shop
    (108, 17, 0xFF806040),   # library page
    (109, 18, 0xFF3C8C3C),   # stage 1
    (110, 19, 0xFF3C8C3C),   # stage 2
    (111, 20, 0xFF3C8C3C),   # stage 3
    (112, 21, 0xFF3C8C3C),   # stage 4
    (113, 30, 0xFFC08020),   # shop: items (category 1)
    (114, 31, 0xFFC06040),   # shop: units (category 2)
]
ACTOR_W, ACTOR_H = 200, 120


def lighter(c):
    return 0xFF000000 | sum(min(255, ((c >> s) & 255) + 70) << s for s in (0, 8, 16))


def front_end():
    ui_sheet(444, 207, 83)
    ui_sheet(430, 193, 85)
    # the scene's two buttons (template 0; its word is the label, string 3 or 13)
    ui_item(444, 0, solid(160, 64, 0xFF3070C0, border=0xFFFFFF))
    ui_item(444, 151, solid(32, 32, 0xFFE0C020, 'ellipse'))        # coin (Dispatcher.drawIcon)
    ui_item(444, 4847, solid(40, 40, 0xFF8040C0, 'ellipse'))       # level badge (Dispatcher.drawValueIcon)
    ui_item(430, 0, solid(48, 48, 0xFF40A040))
    for n, (template, string, colour) in enumerate(FRONT_ACTORS):
        ui_item(444 if n < 9 else 430, 4900 + 2 * n, solid(ACTOR_W, ACTOR_H, colour, border=0xFFFFFF))
        ui_item(444 if n < 9 else 430, 4901 + 2 * n, solid(ACTOR_W, ACTOR_H, lighter(colour), border=0xFFFF80))
    # the title's logo (stateTable[7]; the title text is drawn over it)
    image(197, solid(480, 200, 0xFFB8860B, 'ellipse'))
    # the levels: one layer of 64 px tiles (two shades, checkered) over the 1024 x 640 screen
    screens = [  # level, tile map, tile image, colour, zones (shortTable row, x, y)
        (327, 231, 100, 0xFF3050A0, [(0, 72, 180), (1, 312, 180), (2, 552, 180), (3, 792, 180),
                                    (4, 192, 360), (6, 432, 360), (8, 672, 360)]),
        (328, 225, 93, 0xFFA06030, [(5, 412, 260), (13, 152, 260), (14, 672, 260)]),
        (329, 229, 92, 0xFF705030, [(7, 152, 240), (7, 412, 240), (7, 672, 240)]),
        (330, 230, 99, 0xFF503070, [(15, 412, 400), (16, 672, 400)]),
        (332, 223, 94, 0xFF307040, [(9, 72, 260), (10, 312, 260), (11, 552, 260), (12, 792, 260)]),
    ]
    for lvl, tmap, timg, colour, zones in screens:
        shade = 0xFF000000 | sum(min(255, ((colour >> b) & 255) + 24) << b for b in (0, 8, 16))
        tiles = Image(192, 64).rect(0, 0, 64, 64, colour).rect(64, 0, 64, 64, shade)
        image(timg, tiles.rect(128, 0, 64, 64, 0xFFE8D8A0))
        cells = [(c + r) & 1 for r in range(10) for c in range(16)]
        if lvl == 332:
            # the story map: its own (recoloured) tile sheet, and a sand path of overlay cells
            # (tile 3) along the row of the stages
            path = [1 if r == 5 else 0 for r in range(10) for c in range(16)]
            tile_map(tmap, 16, 10, 64, 64, [2 if p else v for p, v in zip(path, cells)], overlay=path)
            palette(87, [colour, lighter(colour), 0xFFE8D8A0])
            lay = Layer(tmap, timg, palette=87)
        else:
            tile_map(tmap, 16, 10, 64, 64, cells)
            lay = Layer(tmap, timg)
        lay.zones = [Zone(row, x, y, ACTOR_W, ACTOR_H) for row, x, y in zones]
        level(lvl, [lay])


# ---------------------------------------------------------------------------------------------
# Shop (ShopPanel, drawn in the states whose scene flags hold 65536): its art, the caption of the
# free-offer row (string 127 of table 480), the words of the kitchen's actors for shop categories 1
# and 2 (strings 30, 31 of table 478) and the refusal popup ShopPanel.NO_COINS (string 32). Components (DataTable componentData), in sheet 430
# (slot 22): 63 a row card (idle 63, pressed 64; rows of categories 2 and 6 switch to 153 once
# owned), 136 the selection over the selected row (136, pressed 137), 141 the scroll thumb (141,
# pressed 142). In sheet 444 (slot 24), drawn by ShopPanel and ScrollController: 4831 the thumb's
# track (box 0 height = the thumb's travel down from y 250), 4005 the reward frame
# (SaveManager.drawSlot), 4825 the tick of an owned row, 4989 the title and 5918 the header strip
# (both hang from y 0), 5790 the coin of a coin price, 266 the price layout (box 2: the coin's
# left edge and the price's right edge).
# ---------------------------------------------------------------------------------------------

def hanging(w, h, colour):
    """An image centred on y 0 whose lower half shows: a strip (the code draws its words)."""
    return Image(w, 2 * h).rect(0, h, w, h, colour)


def card(colour, border):
    """A shop row's card: 200 wide from 110 above the row's point to 130 below, so the price
    (96 below) and its coin (116 below) land on it; the hit area is the card."""
    img = Image(200, 260).rect(0, 20, 200, 240, colour).frame(0, 20, 200, 240, border)
    return img, [(-100, -110, 200, 240)]


def shop():
    ui_item(430, 63, *card(0xFF5A3A20, 0xFFC09060))
    ui_item(430, 64, *card(0xFF7A5230, 0xFFFFFF80))
    ui_item(430, 153, *card(0xFF285A30, 0xFF80C080))
    ui_item(430, 154, *card(0xFF3C7844, 0xFFFFFF80))
    ui_item(430, 136, solid(150, 50, 0xFFE07020, border=0xFFFFFFFF, word='Buy'))
    ui_item(430, 137, solid(150, 50, lighter(0xFFE07020), border=0xFFFFFF80, word='Buy'))
    ui_item(430, 141, solid(24, 48, 0xFFC0C0C0, border=0xFF404040))
    ui_item(430, 142, solid(24, 48, 0xFFFFFFFF, border=0xFF404040))
    ui_item(444, 4831, Image(12, 160).rect(0, 80, 12, 80, 0xFF505050), [(-6, 0, 12, 80)])
    # the reward frame's tiers (ItemCatalog.purchaseRules column 2), 56 high so that the amount
    # (30 below its centre) lands under it: 0 coins, 1 units, 2..5 the items
    tiers = (0xFFE0B020, 0xFF4080F0, 0xFFE04040, 0xFF40C040, 0xFFA060E0, 0xFF20B0C0)
    ui_item(444, 4005, [solid(80, 56, c, border=0xFFFFFFFF) for c in tiers])
    ui_item(444, 4825, solid(56, 56, 0xFF30A030, 'ellipse', word='OK'))
    ui_item(444, 4989, hanging(240, 48, 0xFF8B4513))
    ui_item(444, 5918, hanging(256, 60, 0xFF402010))
    ui_item(444, 5790, solid(24, 24, 0xFFE0C020, 'ellipse'))
    ui_item(444, 266, Image(2, 2), [(-1, -1, 2, 2), (-1, -1, 2, 2), (-70, 0, 140, 20)])
    text_entry(478, 30, 'Items', 'Objets', 'Gegenst\u00e4nde', 'Objetos', 'Oggetti')
    text_entry(478, 31, 'Units', 'Unit\u00e9s', 'Einheiten', 'Unidades', 'Unit\u00e0')
    text_entry(478, 32, 'Not enough coins', 'Pas assez de pi\u00e8ces', 'Nicht genug M\u00fcnzen',
               'No tienes suficientes monedas', 'Monete insufficienti')
    text_entry(480, 127, 'Free', 'Gratuit', 'Gratis', 'Gratis', 'Gratis')


# ---------------------------------------------------------------------------------------------
# Profile: the name field, sheet 444 animation 4938 (SaveManager.setPlayerName cuts a name to the
# width of its box 1), and the name entry's actor on the multiplayer screen (actor row 15,
# template 115: animations 4942 idle and 4943 pressed; its word, string 36 of table 478, is also
# the prompt of the name dialog).
# ---------------------------------------------------------------------------------------------

def profile():
    ui_item(444, 4938, solid(240, 40, 0xFF404040, border=0xFFFFFF), [(-120, -20, 240, 40), (-100, -16, 200, 32)])
    ui_item(444, 4942, solid(ACTOR_W, ACTOR_H, 0xFF2080A0, border=0xFFFFFF))
    ui_item(444, 4943, solid(ACTOR_W, ACTOR_H, lighter(0xFF2080A0), border=0xFFFF80))
    text_entry(478, 36, 'Name', 'Nom', 'Name', 'Nombre', 'Nome')
    # the friend search's actor (actor row 16, template 116: 4944 idle, 4945 pressed; string 37
    # is its word and the prompt of its login id dialog, OnlineMenu.findFriend; smaller, as the
    # sheet's atlas is full at actor size)
    ui_item(444, 4944, solid(160, 96, 0xFF20A060, border=0xFFFFFF))
    ui_item(444, 4945, solid(160, 96, lighter(0xFF20A060), border=0xFFFF80))
    text_entry(478, 37, 'Friend', 'Ami', 'Freund', 'Amigo', 'Amico')
    # the message a sent turn carries when none is given (SaveManager.sendSaveRecord)
    text_entry(480, 165, 'Your turn!', '\u00c0 toi de jouer !', 'Du bist dran!', '\u00a1Tu turno!', 'Tocca a te!')


# ---------------------------------------------------------------------------------------------
# Platform: the rate prompt's texts, strings 40..44 of table 478 (GameRunner.prepareFrame ->
# RateDialog.setTexts: title, text, rate, later, never), and the music: assets "o00".."o15" for
# the music numbers the scene rows (GameScene stateTable[27]) and battles (0, 2, 3, 4) play;
# silent 8-bit mono WAV placeholders of a tenth of a second, not packed (MusicPlayer opens them
# with AssetManager.openFd). Returns the music files.
# ---------------------------------------------------------------------------------------------

def platform():
    text_entry(478, 40, 'Rate', '\u00c9valuer', 'Bewerten', 'Valorar', 'Valuta')
    text_entry(478, 41, 'If you enjoy playing, please take a moment to rate the game. Thanks!',
               'Si le jeu vous pla\u00eet, prenez un instant pour l\'\u00e9valuer. Merci !',
               'Wenn dir das Spiel gef\u00e4llt, nimm dir kurz Zeit, es zu bewerten. Danke!',
               'Si te gusta el juego, dedica un momento a valorarlo. \u00a1Gracias!',
               'Se il gioco ti piace, dedica un momento a valutarlo. Grazie!')
    text_entry(478, 42, 'Rate it now', '\u00c9valuer maintenant', 'Jetzt bewerten', 'Valorar ahora', 'Valuta ora')
    text_entry(478, 43, 'Remind me later', 'Plus tard', 'Sp\u00e4ter', 'M\u00e1s tarde', 'Pi\u00f9 tardi')
    text_entry(478, 44, 'No, thanks', 'Non merci', 'Nein, danke', 'No, gracias', 'No, grazie')
    rate, samples = 8000, 800
    wav = (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVE' + b'fmt ' +
           struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', samples) + b'\x80' * samples)
    return {'o%02d' % n: wav for n in range(16)}


# ---------------------------------------------------------------------------------------------
# Battle: sprite sheets of the battle's handle slots (ItemCatalog.RESOURCE_IDS: slot -> sheet id),
# the battle maps (levels 263, 264 of the campaign stages, 331 free battle and stored turns,
# 328 training), the battle's string tables and dialogue scripts. Placeholders: one solid shape
# each; a unit's colour tells its type, its border its state (red hurt, gold won, grey lost).
# Every sheet drawn from holds each animation index the code names (single frames: frame
# numbers clamp to the last frame).
# ---------------------------------------------------------------------------------------------

def _battle_shared():
    """Animations the battle draws from the shared UI sheets: slot 24 (444) and slot 22 (430,
    the item icons, weapons and shots by itemTable columns 1..3)."""
    for anim, img in ((179, solid(24, 24, 0xFF40C0FF, 'ellipse')),              # misc marker
                      # board frame: the nine-slice source of SpriteRenderer.drawFramed (corners
                      # 64, centre 256), a line round the board, clear inside
                      (201, Image(384, 384).frame(0, 0, 384, 384, 0xFFFFFFFF, 6)),
                      (266, solid(32, 32, 0xFF808080)),
                      (3999, solid(40, 24, 0xFF604020)),                         # stage name ends
                      (4005, solid(40, 40, 0xFFE0A020, 'ellipse')),              # reward tier
                      (4825, solid(24, 24, 0xFF40E040)),
                      (4930, solid(28, 28, 0xFFC0C0C0, 'ellipse')),              # level badge back
                      (4938, solid(96, 20, 0xFF404040)),
                      (4989, solid(24, 24, 0xFF808080)),
                      (5071, solid(20, 20, 0xFFFFFFFF, 'ellipse')),              # dialogue page cue
                      (5115, solid(48, 20, 0xFF6060A0)),                         # name plate
                      (5224, solid(36, 36, 0xFFFF40FF, 'ellipse', word='!')),   # tutorial route marker
                      (5236, solid(40, 40, 0xFFFFE040, 'ellipse', word='?')),   # hint
                      (5780, solid(14, 14, 0xFFFFFFFF, 'ellipse')),              # page dots
                      (5790, solid(24, 24, 0xFF808080)),
                      (5840, solid(24, 24, 0xFF808080)),
                      (5918, solid(24, 24, 0xFF808080))):
        if anim not in UI_SHEETS[444][2]:
            ui_item(444, anim, img)
    if 359 not in UI_SHEETS[430][2]:
        ui_item(430, 359, solid(60, 4, 0xFFFFFFFF))                    # a ranged fighter's shot line
    for k in range(1, 14):
        if k not in UI_SHEETS[430][2]:
            ui_item(430, k, solid(40, 40, 0xFF40A040 + k * 0x0C0000, 'ellipse', word=str(k)))


class _ActionFrame(Frame):
    """A frame carrying the action flag (flags bit 1): an attack lands on it."""
    def bytes(self):
        b = bytearray(Frame.bytes(self))
        b[0] |= 1
        return bytes(b)


def _unit_sheet(rid, image_id, map_id, imgs):
    """A fighter's sheet: animation k shows imgs[k] (40 x 40, centred); the attack (3) is an
    action frame."""
    atlas = Image(40 * len(imgs), 40)
    for k, im in enumerate(imgs):
        for yy in range(40):
            atlas.px[(yy * atlas.w + 40 * k) * 4:(yy * atlas.w + 40 * k + 40) * 4] = im.px[yy * 160:(yy + 1) * 160]
    image(image_id, atlas)
    rect_map(map_id, [(40 * k, 0, 40, 40) for k in range(len(imgs))])
    sheet(rid, image_id, map_id, {k: (_ActionFrame if k == 3 else Frame)([Part(k, -20, -20)], [(-20, -20, 40, 40)])
                                  for k in range(len(imgs))})


def _ui(rid, image_id, map_id, items):
    ui_sheet(rid, image_id, map_id)
    for anim, img in items.items():
        ui_item(rid, anim, img)


def _add_layers(rid, maps):
    """Puts background layers (map id, image id) in front of the layers of level rid, so the
    scene's actor layer stays last (the training shares the kitchen's level)."""
    b = ENTRIES.pop(rid)
    flags, n = b[8], b[9]
    pos = 11 + (2 if flags & 1 else 0) + (1 if flags & 2 else 0)
    front = b''.join(_chunk(1279351122, struct.pack('<BhBhhB', 0, m, i, 0, 0, 0)) for m, i in maps)
    body = bytes([flags, n + len(maps)]) + b[10:pos] + front + b[pos:]
    data(rid, struct.pack('<II', 1280920903, 8 + len(body)) + body)


def _unit_frames(colour, shape, word):
    """Animations 0..8 of a fighter by state: 0 spawn, 1 idle, 2 walk, 3 attack, 4 hurt, 5 won,
    6 lost, 7 turn, 8 dead."""
    borders = {3: 0xFFFFFFFF, 4: 0xFFFF2020, 5: 0xFFFFD700, 6: 0xFF606060}
    out = {}
    for state in range(9):
        c = 0xFF404040 if state == 8 else colour
        img = Image(40, 40)
        if shape == 'ellipse':
            img.ellipse(0, 0, 40, 40, c)
        else:
            img.rect(2, 2, 36, 36, c)
        if state in borders:
            img.frame(0, 0, 40, 40, borders[state], 3)
        img.text(word, 20, 20, 0xFFFFFF, 2, centre=True)
        out[state] = img
    return out


def _battle_level(rid, maps, records=(), script=-1):
    """A battle map: one layer per (map id, image id); the 13-int records of layer 1 (unit
    0x40000 | type << 10 and bonus 0x60000 | type << 10 records that SpriteManager.placeSprites
    spawns) are (word, x, y, w, h, flags) in pixels of the enemy grid; flags is record field 11
    (Unit flags: 0x10 the team's leader). A layer's sub-chunks run to its end: TileMap stops the
    whole level at an end marker inside a layer."""
    layers = []
    for n, (map_id, image_id) in enumerate(maps):
        sub = b''
        if n == 1 and records:
            z = struct.pack('<h', len(records))
            for word, x, y, w, h, fl in records:
                z += struct.pack('<Ihhhh', word, x // 2, y // 2, w // 2, h // 2)
                z += struct.pack('<8i', 0, 0, 0, 0, 0, 0, fl, 0)
            sub += _chunk(1515146821, z)
        layers.append(_chunk(1279351122, struct.pack('<BhBhhB', 0, map_id, image_id, 0, 0, 0) + sub))
    head = struct.pack('<BBB', 1 if script >= 0 else 0, len(maps), 0)
    if script >= 0:
        head += struct.pack('<h', script - 460)
    body = b''.join(layers) + _chunk(1162757152, b'')
    data(rid, struct.pack('<II', 1280920903, 12 + len(head) + len(body)) + head + body)


def battle():
    # Slot 0 (351): HUD skill overlays, skill 8 rings, skill banner, shadows, status and bars.
    general = {4: solid(96, 96, 0x604080FF, 'ellipse'), 5: solid(96, 96, 0x60FF8040, 'ellipse'),
               834: solid(96, 96, 0x80FFFF80, 'ellipse'), 840: solid(120, 120, 0x60FFFF40, 'ellipse'),
               846: solid(120, 120, 0x40FFC040, 'ellipse'), 3188: button(120, 40, 0xFF8020C0, 'SKILL'),
               3961: solid(40, 12, 0x804060FF, 'ellipse'), 4007: solid(40, 12, 0x80FF4040, 'ellipse'),
               4001: solid(40, 12, 0x80000000, 'ellipse'), 4412: solid(24, 24, 0xFF40C0FF, word='S'),
               2345: solid(24, 24, 0xFFFFFF40, word='*')}
    for n, anim in enumerate((1396, 1448, 1500, 1552)):
        general[anim] = solid(40, 6, 0xFF30D030)
    for n, anim in enumerate((4738, 4790, 4842, 4894, 4946, 4998, 5050, 5102)):
        general[anim] = solid(40, 6, 0xFFD03030 if n % 2 else 0xFFD0D030)
    _battle_shared()
    _ui(351, 110, 50, general)
    # Slots 1..4 (352..355): the fighters of unitSprites rows 0..3 (column 1); 354 is also slot
    # 20, whose animations 0..4 are the pick-up icons (unitIcons).
    fighters = ((0xFF3060E0, 'rect', 'A'), (0xFF30B060, 'ellipse', 'B'), (0xFFE08020, 'rect', 'C'),
                (0xFFA040C0, 'ellipse', 'D'))
    for k, (colour, shape, word) in enumerate(fighters):
        frames = _unit_frames(colour, shape, word)
        _unit_sheet(352 + k, 111 + k, 51 + k, [frames[n] for n in range(9)])
    # Slots 5..18, 23, 26, 27, the hero sets 31.. (level + 31) and the stored turns' avatars
    # 50..52 (avatar + 50): one shape each.
    for rid in list(range(356, 370)) + [384, 385, 386]:
        _ui(rid, 115 + rid - 356 if rid < 370 else 139 + rid - 384, 55 + rid - 356 if rid < 370 else 76 + rid - 384, {0: solid(48, 64, 0xFFC06080 + (rid - 356) * 0x000800, 'ellipse', word='H')})
    # Slot 19 (424): HUD panel (0), turn/result banners (1..3), skill and status icons (328).
    _ui(424, 129, 69, {0: solid(120, 40, 0xC0203050, border=0xFFFFFFFF),
                            1: button(400, 60, 0xC02060C0, ''), 2: button(400, 60, 0xC0C06020, ''),
                       3: button(400, 60, 0xC020A040, ''), 328: solid(32, 32, 0xFFFF80FF, 'ellipse', word='+')})
    # Slot 21 (423): promotion marker, list title, board frame, team plates.
    _ui(423, 130, 70, {71: solid(20, 20, 0xFFFFD700, 'ellipse'), 99: solid(160, 24, 0xFF305080),
                            171: solid(64, 64, 0xFF203040), 177: solid(200, 24, 0xFF305080)})
    # The setup screen's components (DataTable componentData records, slot 21 since sheet 444's atlas is
    # full), sized to where BattleScreen draws them on the 1024 x 640 screen:
    # 180 the unit/item cards (record 1; its y offset -32 lifts the card from y 590 to 558, round the icon at 560)
    ui_item(423, 180, solid(140, 120, 0xFF2A4A78, border=0xFFFFFFFF))
    # 181 the tabs (records 4..7) at x 40: the label (box 1) centred on the on-screen part 0..120
    ui_item(423, 181, solid(160, 64, 0xFF3070C0, border=0xFFFFFFFF), [(-80, -32, 160, 64), (-40, -32, 120, 64)])
    # 182 the unit/item list buttons (records 9, 10) at (202, 575), between the hint and the left arrow;
    # the label in the upper half, clear of the hint (5236 at 177, 590)
    ui_item(423, 182, solid(68, 56, 0xFF3070C0, border=0xFFFFFFFF), [(-34, -28, 68, 56), (-34, -28, 68, 30)])
    # 183 the page arrows (records 2, 3) at x 248 and 776, y 568, outside the card row 282..742
    ui_item(423, 183, solid(24, 56, 0xFF3070C0, border=0xFFFFFFFF))
    # 184 record 55 at (48, 600): the 64 x 64 corner its layout gives (16..80, 568..632), where a
    # unit dropped goes back to stock
    ui_item(423, 184, solid(64, 64, 0xFF203040, border=0xFF808080, word='Bin'))
    # 185 record 147: the stock badge (card top-left) and the mark over each enemy unit (2/3 scale):
    # a ring, the unit showing through; a point-sized hit area so it takes no press from the card
    ring = Image(48, 48)
    for yy in range(48):
        for xx in range(48):
            q = ((xx + 0.5 - 24) ** 2 + (yy + 0.5 - 24) ** 2) ** 0.5
            if 20 <= q <= 24:
                ring.set(xx, yy, rgba(0xFFFFD040))
    ui_item(423, 185, ring, [(-2, -2, 4, 4)])
    # Slot 25 (420): player portraits (313).
    _ui(420, 131, 71, {313: solid(48, 48, 0xFF60A0E0, 'ellipse', word='P')})
    # Slot 28 (339): item and bait icons 0..29 (unitPortraits; 0 is also the training targets'
    # body), training overlays, selection ring, thrown items, the picked target's panel (3777).
    items = {k: solid(40, 40, 0xFF20A0A0 + (k % 8) * 0x100010, 'ellipse', word=str(k)) for k in range(30)}
    items.update({186: button(200, 60, 0xFF4060C0, 'CATCH'), 491: button(200, 60, 0xFF40C060, 'BONUS'),
                  794: button(200, 60, 0xFF808080, 'NONE'), 1025: button(200, 60, 0xFF40A0E0, 'GOOD'),
                  1254: button(200, 60, 0xFFE0C040, 'GREAT'), 1682: solid(28, 28, 0xFFE0E040, 'ellipse'),
                  2058: solid(120, 40, 0x80FFFFFF, 'ellipse'), 2133: solid(40, 40, 0xFF806040),
                  3777: solid(200, 120, 0xC0203040)})
    _ui(339, 132, 72, items)
    # Slot 29 (458): board background.
    _ui(458, 133, 74, {0: solid(64, 64, 0x40FFFFFF)})
    # Slot 30 (349): the dialogue panel (0) with its boxes: 1 text, 2 portrait, 3 text width end,
    # 4 page cue, 5 cursor; speaker portraits (33) and enemy portraits (146).
    panel = Image(960, 140).rect(0, 0, 960, 140, 0xE0102030).frame(0, 0, 960, 140, 0xFFFFFFFF)
    ui_sheet(349, 134, 75)
    ui_item(349, 0, panel, [(-480, -70, 960, 140), (-330, -55, 640, 90), (-460, -60, 100, 100),
                            (330, -55, 20, 20), (440, 30, 20, 20), (440, 0, 20, 20)])
    ui_item(349, 33, solid(100, 100, 0xFFE0A060, 'ellipse', word='!'))
    ui_item(349, 146, solid(100, 100, 0xFFE06060, 'ellipse', word='!'))
    # Maps: background tile maps (16 x 10 tiles of 64 px). The battle draws a layer's image whole
    # (TileMap.drawLayerAt), so each image is the whole field, checkered in the tile grid (its first
    # two cells are tiles 0 and 1).
    for n, (a, b) in enumerate(((0xFF305030, 0xFF386038), (0xFF503030, 0xFF603838), (0xFF303050, 0xFF383860),
                                (0xFF505030, 0xFF606038))):
        field = Image(1024, 640, a)
        for k in range(160):
            if (k % 16 + k // 16) & 1:
                field.rect(k % 16 * 64, k // 16 * 64, 64, 64, b)
        image(135 + n, field)
        tile_map(240 + n, 16, 10, 64, 64, [(x + y) & 1 for y in range(10) for x in range(16)])
    # Enemy teams: (unit type, column, row) of the 5 x 5 grid; the first is the leader (0x10).
    def team(units):
        return [(0x40000 | t << 10, 44 * c + 2, 44 * r + 2, 40, 40, 0x10 if i == 0 else 0)
                for i, (t, c, r) in enumerate(units)]
    _battle_level(263, [(240, 135), (240, 135)], team([(1, 2, 2)]))
    _battle_level(264, [(241, 136), (241, 136)], team([(2, 1, 2), (3, 2, 1), (1, 3, 3)]))
    _battle_level(331, [(242, 137), (242, 137)])
    _add_layers(328, [(243, 138), (241, 136), (242, 137)])
    # Strings: 463 speakers, 475 unit names, 477 extras, 479 battle labels, popups and menus,
    # 564 hero skills, 565 stage names, 566 route headers.
    text(463, 'Da_Names', ['Chef', 'Baker', 'Rival'])
    text(475, 'Da_Units', ['Unit %d' % k for k in range(18)])
    text(477, 'Da_Extras', ['Bait %d' % k for k in range(30)])
    labels = ['-'] * 152
    labels[1:8] = ['?', 'Your turn', 'Enemy turn', 'Draw', 'You win', 'You lose', 'Wave']
    labels[32] = 'Draw'
    labels[43] = 'Drop baits on the targets, then catch them'
    labels[90] = 'Drag units from the cards onto your grid'
    for k in range(120, 137, 2):
        labels[k] = 'Stage rule %d' % ((k - 120) // 2)
    labels[140:152] = ['Pause', 'Choose a tip', 'Training', 'Event', 'Reward', 'Summary', 'Go on', 'Leave',
                       'Tip 1', 'Tip 2', 'Tip 3', 'Next']
    # the words of the battle's buttons (DataTable.componentData records' label 0)
    labels += ['<', '>', 'Remove', 'Upgrade', 'Info', 'Start', 'Units', 'Items', 'Fast', 'Pause', 'Skill', 'Next']
    text(479, 'Da_Battle', labels)
    text(564, 'Da_Skills', ['Attack', 'Defence', 'Revive', 'Speed', 'Shield', 'Haste', 'Power', 'Fury', 'Time'])
    text(565, 'Da_Stages', ['Stage one', 'By kills', 'By retreats', 'Small units', 'Stage four', 'Stage five',
                            'Stage six', 'Stage seven', 'Stage eight'])
    text(566, 'Da_Route', ['Tap anywhere to begin'])
    # Dialogue scripts of the stages (stageInfo 7..9): @b speaks as speaker 1, @c as 2.
    text(492, 'Da_Lose1', ['@cYou lost this one.', '@bWe will be back!'])
    text(493, 'Da_Intro1', ['@bHere they come!', '@cYour cookies are mine.', '@bPlace your units.'])
    text(494, 'Da_Win1', ['@bWe did it!'])
    text(495, 'Da_Lose2', ['@cToo slow.'])
    text(496, 'Da_Intro2', ['@cRound two.', '@bReady.'])
    text(497, 'Da_Win2', ['@bAnother win!'])


# ---------------------------------------------------------------------------------------------

def main():
    fonts()
    text_core()
    front_end()
    shop()
    profile()
    battle()
    music_files = platform()
    build_ui_sheets()
    files = build_packs()
    files['t'] = build_text()
    files.update(music_files)
    for name, b in files.items():
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(b)
    if '-v' in sys.argv:
        for name in sorted(files):
            print('%-12s %7d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
