#!/usr/bin/env python3
"""Generator of plain placeholder art and data tables (no drawn art).

Every picture here is made of flat single-colour filled rectangles and circles; nothing is
copied or traced from any real artwork. The script writes, under src/main/resources:
  data/sc/*.txt          tab tables (UTF-8 with BOM, CRLF), read by GameDataLoader
  data/sc/mapInfo.script map list (big-endian binary), read by GameDataLoader.loadMapInfos
  res/loginMap, res/role, res/effect, res/map1, res/map2
                         TileMap packs ("WDZRPAGE", embedded mode), read by ui.TileMap
Formats: /work/shared/notes/resources_host.md section A. Run: python3 stubs/make_resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ----------------------------------------------------------------------------- encodings
def vint(v):
    """TileMap varint: 7-bit groups LSB first, last byte = ~top group; negatives end in FF."""
    if v == 0:
        return b"\xff"
    neg = v < 0
    v = abs(v)
    groups = []
    while v:
        groups.append(v & 0x7F)
        v >>= 7
    if neg:
        return bytes(groups) + b"\xff"
    return bytes(groups[:-1]) + bytes([~groups[-1] & 0xFF])


def vstr(s):
    b = s.encode("utf-8")
    return vint(len(b)) + b


def chunk_body(kind, data):
    """A stored PNG chunk: data followed by its CRC (TileMap adds length and type)."""
    return data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


# ----------------------------------------------------------------------------- pictures
class Canvas:
    def __init__(self, w, h, bg=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)
        if bg is not None:
            self.rect(0, 0, w, h, bg)

    def put(self, x, y, rgb):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = (y * self.w + x) * 4
            self.px[i:i + 4] = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255))

    def rect(self, x, y, w, h, rgb):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.put(xx, yy, rgb)

    def circle(self, cx, cy, r, rgb):
        """Filled circle (cx, cy may be half-pixel values)."""
        for yy in range(int(cy - r) - 1, int(cy + r) + 2):
            for xx in range(int(cx - r) - 1, int(cx + r) + 2):
                if (xx + 0.5 - cx) ** 2 + (yy + 0.5 - cy) ** 2 <= r * r:
                    self.put(xx, yy, rgb)

    def png_blocks(self):
        ihdr = struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0)  # 8-bit RGBA
        raw = b"".join(b"\x00" + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4])
                       for y in range(self.h))
        return chunk_body(b"IHDR", ihdr), chunk_body(b"IDAT", zlib.compress(raw, 9))


class Sheet:
    """An image of equal cells in one row; cell k is at x = k * cw."""
    def __init__(self, cw, ch, n):
        self.cw, self.ch, self.n = cw, ch, n
        self.c = Canvas(cw * n, ch)

    def cell(self, k):
        return CellPen(self.c, k * self.cw, 0)


class CellPen:
    def __init__(self, canvas, ox, oy):
        self.c, self.ox, self.oy = canvas, ox, oy

    def rect(self, x, y, w, h, rgb):
        self.c.rect(self.ox + x, self.oy + y, w, h, rgb)

    def circle(self, cx, cy, r, rgb):
        self.c.circle(self.ox + cx, self.oy + cy, r, rgb)


# ----------------------------------------------------------------------------- TileMap pack
class Pack:
    def __init__(self):
        self.layers = []   # (name, type, ids)
        self.blocks = []
        self.empty = self.block(b"")

    def block(self, data):
        if data in self.blocks:
            return self.blocks.index(data)
        self.blocks.append(data)
        return len(self.blocks) - 1

    def add(self, name, ltype, blocks):
        self.layers.append((name, ltype, [self.block(b) for b in blocks]))
        return len(self.layers) - 1

    def image(self, name, canvas, cw=None, ch=None):
        """Type 0 layer. ids: cell grid, IHDR, PLTE (empty), tRNS (empty), IDAT."""
        ihdr, idat = canvas.png_blocks()
        grid = b""
        if cw is not None:
            grid = b"\x00\x00" + vint(0) + vint(2) + vint(cw) + vint(ch) + b"\x00\x00\x00\x00"
        ids = [self.block(grid), self.block(ihdr), self.empty, self.empty, self.block(idat)]
        self.layers.append((name, 0, ids))
        return len(self.layers) - 1

    def sheet(self, name, sh):
        return self.image(name, sh.c, sh.cw, sh.ch)

    def animation(self, name, anims):
        """Type 6 layer. anims: list of animations; animation = list of frames;
        frame = (parts, (anchorX, anchorY), delayMs); part = (layer, x, y, cell)."""
        out = bytearray(vint(len(anims)))
        for frames in anims:
            out += vint(len(frames))
            for parts, anchor, delay in frames:
                out += vint(len(parts))
                for layer, x, y, cell in parts:
                    out += vint(layer) + vint(0) + vint(x) + vint(y) + vint(cell) + b"\x01"
                out += vint(1) + vint(2) + vint(0) + vint(2) + vint(anchor[0]) + vint(anchor[1])
                out += vint(delay)
        return self.add(name, 6, [bytes(out)])

    def write(self, path):
        out = bytearray(b"WDZRPAGE")
        out += vint(len(self.layers))
        for name, ltype, ids in self.layers:
            out += vstr(name) + vint(ltype) + vint(len(ids))
            for i in ids:
                out += vint(i)
        out += vint(len(self.blocks))
        for b in self.blocks:
            out += vint(len(b)) + b
        save(path, bytes(out))
        return [(i, n, t) for i, (n, t, _) in enumerate(self.layers)]


def save(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ----------------------------------------------------------------------------- colours
SKIN = 0xF2C79B
# per model (male, female, pet, monster): (head/hair, body, legs, item) for variant B, then A
MODELS_B = [
    (0x4A2C12, 0x2E6FD8, 0x1F3F7A, 0xC8C8C8),   # male: blue coat, grey sword
    (0x1A1A1A, 0xE0559A, 0x8A2D5C, 0xF0E060),   # female: pink dress, yellow fan
    (0x7AD65A, 0x3FA34D, 0x2E7D32, 0xA5D6A7),   # pet: green round body, pale tail
    (0xB04AC8, 0x7B1FA2, 0x4A148C, 0xFF7043),   # monster: purple body, orange horn
]
MODELS_A = [
    (0x4A2C12, 0x1E9E8E, 0x125A52, 0xE0B040),   # male: teal coat, gold sword
    (0x1A1A1A, 0xF08A30, 0x9A5010, 0x70D0F0),   # female: orange dress, cyan fan
    (0xE0D050, 0xC8A82A, 0x8A7010, 0xF0E8A0),   # pet: yellow
    (0xE05050, 0xB71C1C, 0x6A0F0F, 0x40C0FF),   # monster: red, blue horn
]
HEAD = (10, 10)
BODY = (12, 14)
LEGS = (10, 8)
ITEM = (4, 14)


def part_sheets(models):
    """The four part images (head, body, legs, item), one cell per model."""
    head, body, legs, item = (Sheet(*HEAD, 4), Sheet(*BODY, 4), Sheet(*LEGS, 4), Sheet(*ITEM, 4))
    for m, (hair, coat, leg, thing) in enumerate(models):
        h, b, l, t = head.cell(m), body.cell(m), legs.cell(m), item.cell(m)
        if m == 0:                                   # male: skin face, short hair cap
            h.circle(5, 5, 5, SKIN); h.rect(1, 0, 8, 3, hair)
            b.rect(0, 0, 12, 14, coat)
            l.rect(1, 0, 3, 8, leg); l.rect(6, 0, 3, 8, leg)
            t.rect(1, 0, 2, 12, thing); t.rect(0, 10, 4, 2, 0x6D4C41)
        elif m == 1:                                 # female: long hair, flared dress
            h.rect(0, 1, 10, 9, hair); h.circle(5, 5, 4, SKIN)
            b.rect(2, 0, 8, 6, coat); b.rect(0, 6, 12, 8, coat)
            l.rect(2, 0, 2, 8, leg); l.rect(6, 0, 2, 8, leg)
            t.rect(0, 0, 4, 6, thing); t.rect(1, 6, 2, 6, 0x6D4C41)
        elif m == 2:                                 # pet: round head with ears, round body
            h.circle(5, 6, 4, hair); h.rect(1, 0, 2, 3, hair); h.rect(7, 0, 2, 3, hair)
            b.circle(6, 7, 6, coat)
            l.rect(1, 0, 3, 5, leg); l.rect(6, 0, 3, 5, leg)
            t.rect(0, 6, 4, 4, thing)
        else:                                        # monster: square head, round body
            h.rect(1, 1, 8, 9, hair); h.rect(2, 3, 2, 2, 0xFFFF00); h.rect(6, 3, 2, 2, 0xFFFF00)
            b.circle(6, 7, 7, coat)
            l.rect(0, 0, 4, 8, leg); l.rect(6, 0, 4, 8, leg)
            t.rect(0, 0, 4, 8, thing)
    return head, body, legs, item


# ----------------------------------------------------------------------------- actor animations
ANCHOR = (12, 32)


def pose(model, face, kind, f):
    """Parts of one frame. face: -1 left, 1 right, 0 front, 2 back (item behind, on right)."""
    side = -1 if face == -1 else 1
    hx, hy, bx, by, lx, ly = 7, 0, 6, 10, 7, 24
    ix, iy = (18 if side > 0 else 2), 10
    if kind == "walk" and f == 1:
        lx += 1; hy += 1
    elif kind == "stand" and f == 1:
        hy += 1
    elif kind == "hurt":
        d = -2 * side if f == 1 else -side
        hx += d; bx += d; lx += d; ix += d
    elif kind == "attack":
        d = (0, 1, 1)[f] * side
        hx += d; bx += d; ix += (0, 1, 2)[f] * side; iy -= (0, 2, 4)[f]
    elif kind == "skill":
        iy -= (0, 4, 8)[f]
    elif kind == "guard" and f == 1:
        hy += 3; by += 2; iy += 4
    B = 4                                    # parts reference variant B layers 4..7
    parts = [(B + 2, lx, ly, model), (B + 1, bx, by, model), (B + 0, hx, hy, model)]
    item = (B + 3, ix, iy, model)
    return ([item] + parts) if face == 2 else (parts + [item])


FRAMES = {"walk": (2, 150), "stand": (2, 200), "idle": (2, 200), "hurt": (2, 150),
          "attack": (3, 120), "skill": (3, 120), "guard": (2, 150)}

# state id -> (kind, face); states 0..15 map walking/standing, 16..25 battle (player kind)
HUMAN_STATES = [
    ("walk", 2), ("walk", 0), ("walk", -1), ("walk", -1), ("walk", 1), ("walk", -1), ("walk", 1), ("walk", 1),
    ("stand", -1), ("stand", 1), ("stand", 0), ("stand", 2), ("stand", -1), ("stand", 1), ("stand", 1), ("stand", -1),
    ("hurt", -1), ("hurt", 1), ("idle", 1), ("idle", -1), ("guard", 1), ("guard", -1),
    ("skill", -1), ("skill", 1), ("attack", -1), ("attack", 1),
]
# pets / monsters: states 0..7 are the battle set (0..3 face left, 4..7 right)
BEAST_STATES = [("idle", -1), ("hurt", -1), ("attack", -1), ("guard", -1),
                ("idle", 1), ("hurt", 1), ("attack", 1), ("guard", 1)] + HUMAN_STATES[8:]


def actor_anims(model, states):
    anims = []
    for kind, face in states:
        n, delay = FRAMES[kind]
        anims.append([(pose(model, face, kind, f), ANCHOR, delay) for f in range(n)])
    assert len(anims) == 26
    return anims


# ----------------------------------------------------------------------------- small pictures
SEGMENTS = {"a": (0, 0, 6, 2), "b": (4, 0, 2, 5), "c": (4, 4, 2, 6), "d": (0, 8, 6, 2),
            "e": (0, 4, 2, 6), "f": (0, 0, 2, 5), "g": (0, 4, 6, 2)}
DIGITS = ["abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"]


def digit_sheet(rgb):
    sh = Sheet(7, 10, 10)
    for d, segs in enumerate(DIGITS):
        for s in segs:
            sh.cell(d).rect(*SEGMENTS[s], rgb)
    return sh


def sign_sheet(rgb):
    sh = Sheet(7, 10, 2)
    sh.cell(0).rect(0, 4, 6, 2, rgb); sh.cell(0).rect(2, 2, 2, 6, rgb)   # cell 0 '+'
    sh.cell(1).rect(0, 4, 6, 2, rgb)                                      # cell 1 '-'
    return sh


def lamp_layers(pack):
    """'路灯与伞': animation 0 street lamp, animation 1 umbrella stall (frame 0 = stall)."""
    sh = Sheet(32, 32, 4)
    for k, light in ((0, 0xFFE680), (1, 0xFFFFC0)):
        c = sh.cell(k)
        c.rect(15, 8, 3, 24, 0x5A5A5A); c.rect(11, 29, 10, 3, 0x404040); c.circle(16, 6, 5, light)
    for k, cloth in ((2, 0xD83A3A), (3, 0x3A7AD8)):
        c = sh.cell(k)
        c.rect(10, 2, 12, 3, cloth); c.rect(6, 5, 20, 3, cloth); c.rect(2, 8, 28, 4, cloth)
        c.rect(15, 12, 2, 12, 0x6D4C41); c.rect(4, 22, 24, 4, 0x8D6E63)
        c.rect(6, 26, 3, 6, 0x6D4C41); c.rect(23, 26, 3, 6, 0x6D4C41)
    img = pack.sheet("lampimg", sh)
    anims = [[([(img, 0, 0, c)], (16, 32), 200) for c in (0, 1)],
             [([(img, 0, 0, c)], (16, 32), 200) for c in (2, 3)]]
    return img, anims


# ----------------------------------------------------------------------------- packs
def make_login():
    p = Pack()
    c = Canvas(320, 240, 0x16213E)
    c.rect(0, 150, 320, 90, 0x2E5E3A)          # ground
    c.rect(0, 146, 320, 4, 0x3F7F4F)
    c.circle(260, 50, 22, 0xF5F0C8)            # moon
    for x, y, w, h in ((30, 100, 40, 50), (90, 80, 50, 70), (200, 110, 36, 40)):
        c.rect(x, y, w, h, 0x0F3460)           # houses
        c.rect(x + w // 2 - 4, y + h - 14, 8, 14, 0xE8B04A)
    p.image("loginMap", c)
    return p.write("res/loginMap")


def make_role():
    p = Pack()
    names = ["head", "body", "legs", "item"]
    for variant, models in (("A", MODELS_A), ("B", MODELS_B)):      # layers 0..3 A, 4..7 B
        for n, sh in zip(names, part_sheets(models)):
            p.sheet(n + variant, sh)
    for model, name, states in ((0, "男角色动作1", HUMAN_STATES), (1, "女角色动作1", HUMAN_STATES),
                                (2, "宝宝动作", BEAST_STATES), (3, "怪物动作", BEAST_STATES)):
        p.animation(name, actor_anims(model, states))
    c = Canvas(30, 14, 0xFF8C00); c.rect(3, 3, 24, 8, 0xFFE040)       # critical: orange/yellow
    p.image("baoji", c)
    c = Canvas(24, 12, 0x808080); c.rect(3, 3, 18, 6, 0xC8C8C8)       # miss: grey
    p.image("miss", c)
    p.sheet("hpnum", digit_sheet(0xFF3A3A))
    p.sheet("mpnum", digit_sheet(0x3AA0FF))
    p.sheet("hpop", sign_sheet(0xFF3A3A))
    p.sheet("mpop", sign_sheet(0x3AA0FF))
    _, anims = lamp_layers(p)
    p.animation("路灯与伞", anims)
    c = Canvas(10, 12); c.rect(0, 0, 2, 12, 0x6D4C41); c.rect(2, 0, 8, 6, 0xFF3030)
    p.image("队长", c)                        # team-leader flag (BattleCanvas draws it over names)
    return p.write("res/role")


EFFECT_COLOURS = [0xFFFFFF, 0xFF6A00, 0x40E060, 0xFFD700]   # layer "0".."3"


def make_effect():
    p = Pack()
    sh = Sheet(24, 24, 12)
    for g, rgb in enumerate(EFFECT_COLOURS):
        for s, r in enumerate((4, 7, 11)):
            sh.cell(g * 3 + s).circle(12, 12, r, rgb)
            if r > 4:
                sh.cell(g * 3 + s).circle(12, 12, r - 3, 0xFFFFFF if rgb != 0xFFFFFF else 0xFFE060)
    img = p.sheet("fx", sh)
    for g in range(len(EFFECT_COLOURS)):
        # animation 0: burst on the target (played once); 1: projectile in flight (looped)
        hit = [([(img, 0, 0, g * 3 + s)], (12, 30), 100) for s in (0, 1, 2)]
        fly = [([(img, 0, 0, g * 3 + s)], (12, 30), 100) for s in (0, 1)]
        p.animation(str(g), [hit, fly])
    return p.write("res/effect")


COLS, ROWS, TILE = 30, 20, 16
MAP_STYLE = {1: (0x7CB342, 0x689F38, 0x8D8D8D, 0x555555),    # village: two greens, grey stone
             2: (0xD7B377, 0xC49A5A, 0x7A6A5A, 0x4A3A2A)}    # outskirts: sand, brown rock


def collision(x, y):
    if x == 0 or y == 0 or x == COLS - 1 or y == ROWS - 1:
        return 1
    return 1 if (10 <= x <= 12 and 6 <= y <= 8) else 0


def make_map(mid):
    p = Pack()
    light, dark, wall, edge = MAP_STYLE[mid]
    sh = Sheet(16, 16, 3)
    sh.cell(0).rect(0, 0, 16, 16, light)
    sh.cell(1).rect(0, 0, 16, 16, dark)
    sh.cell(2).rect(0, 0, 16, 16, edge); sh.cell(2).rect(1, 1, 14, 6, wall)
    sh.cell(2).rect(1, 9, 6, 6, wall); sh.cell(2).rect(9, 9, 6, 6, wall)
    tiles = p.sheet("tiles", sh)
    g = bytearray(vint(COLS) + vint(ROWS) + vint(TILE) + vint(TILE))
    g += vint(3)
    for cell in (0, 1, 2):                        # tile refs: layer, transform, cell
        g += vint(tiles) + vint(0) + vint(cell)
    for y in range(ROWS):
        for x in range(COLS):
            g += vint(1) + vint(2 if collision(x, y) else (x + y) % 2)
    g += vint(0) + vint(0)                        # no stamps
    g += vint(0) + vint(0)                        # no animation instances
    g += vint(TILE) + vint(TILE)                  # collision grid cell size
    for y in range(ROWS):                         # run-length rows
        row = [collision(x, y) for x in range(COLS)]
        x = 0
        while x < COLS:
            run = 1
            while x + run < COLS and row[x + run] == row[x]:
                run += 1
            g += vint(run) + vint(row[x])
            x += run
    g += vint(0)
    p.add("ground", 13, [bytes(g)])

    wsh = Sheet(24, 24, 4)
    for k, (outer, inner) in enumerate(((0x3050FF, 0x90C0FF), (0x5030C0, 0xC0A0FF),
                                        (0x3050FF, 0xFFFFFF), (0x5030C0, 0xFFFFFF))):
        wsh.cell(k).circle(12, 12, 11 if k < 2 else 10, outer)
        wsh.cell(k).circle(12, 12, 6 if k < 2 else 4, inner)
    wimg = p.sheet("warpimg", wsh)
    p.animation("传送点", [[([(wimg, 0, 0, c)], (12, 18), 150) for c in (0, 2)],
                          [([(wimg, 0, 0, c)], (12, 18), 150) for c in (1, 3)]])

    nsh = Sheet(16, 32, 2)
    for k, robe in enumerate((0xE6B800, 0x607D8B)):   # npc_0 yellow robe, npc_1 slate robe
        c = nsh.cell(k)
        c.circle(8, 6, 5, SKIN); c.rect(3, 0, 10, 3, 0xEEEEEE if k else 0x5D4037)
        c.rect(2, 11, 12, 17, robe); c.rect(4, 28, 3, 4, 0x3E2723); c.rect(9, 28, 3, 4, 0x3E2723)
    nimg = p.sheet("npcimg", nsh)
    p.animation("npc", [[([(nimg, 0, 1 - f, k)], (8, 33), 200) for f in (0, 1)] for k in (0, 1)])

    _, anims = lamp_layers(p)
    p.animation("路灯与伞", anims)
    return p.write("res/map%d" % mid)


# ----------------------------------------------------------------------------- data tables
def table(name, rows, comment=None):
    lines = ([("#" + comment)] if comment else []) + ["\t".join(str(f) for f in r) for r in rows]
    save("data/sc/" + name, b"\xef\xbb\xbf" + "".join(l + "\r\n" for l in lines).encode("utf-8"))


def obj_row(kind, title, note, desc, price, flags):
    # flags: discard use hasFlags self pet row1 row2 foe foe1 foe2 trade sell store dead
    return [kind, title, note, desc, price] + list(flags)


def make_tables():
    potion = "1 1 1 1 1 1 1 0 0 0 1 1 1 0".split()
    gear = "1 0 0 0 0 1 0 0 0 0 1 1 1 0".split()
    # price is in hundredths: Item.getPrice = price * q * q / 1000000, q = 100 at quality 0
    table("obj.txt", [
        obj_row("0x0001", "小红药", "药品", "恢复少量生命", 2000, potion),
        obj_row("0x0002", "小蓝药", "药品", "恢复少量魔法", 3000, potion),
        obj_row("0x8001", "木剑", "武器", "新手用的木剑", 10000, gear),
        obj_row("0x9001", "布衣", "防具", "新手穿的布衣", 8000, gear),
    ], "id name note desc price discard use flags self pet row1 row2 foe foe1 foe2 trade sell store dead")
    table("arms.txt", [["0x8001", 3, 6, 0, 1]], "id minAtk maxAtk minMag maxMag")
    table("equip.txt", [["0x9001", 5, 2]], "id def mdef")
    table("equipRequest.txt", [["0x8001", 1, 0, 0, 0, 0, 0], ["0x9001", 1, 0, 0, 0, 0, 0]],
          "id level str agi int con luck")
    table("equipProp.txt", [[1, "攻击+@", "攻击@"], [2, "防御+@", "防御@"], [3, "生命上限+@", "生命上限@"],
                            [4, "魔法上限+@", "魔法上限@"], [5, "力量+@", "力量@"], [6, "敏捷+@", "敏捷@"]])
    table("resProp.txt", [[10, "恢复生命@点", "减少生命@点"], [11, "恢复魔法@点", "减少魔法@点"]])
    table("skillProp.txt", [[1, "造成@点伤害", "造成@点伤害"], [2, "恢复@点生命", "减少@点生命"],
                            [3, "捕捉成功率@%", "捕捉成功率@%"]])
    table("conditionType.txt", [[1, "等级"], [2, "任务"]])
    # type name level title effectLayer category rank dead mask movers
    #   reqLevel str agi int con luck unused mpCost effects
    skills = []
    for lv in (1, 2, 3):
        skills.append([1, "重击", lv, "单体物理攻击", "0", 1, 1, 0, "0x70", 1, 2 * lv - 1, 0, 0, 0, 0, 0, 0,
                       3 + 2 * lv, "1#%d" % (5 + 10 * lv)])
    for lv in (1, 2, 3):
        skills.append([2, "火球术", lv, "远程火焰攻击", "1", 3, 1, 0, "0x70", 1, 2 * lv - 1, 0, 0, 0, 0, 0, 0,
                       4 + 3 * lv, "1#%d" % (8 + 12 * lv)])
    for lv in (1, 2, 3):
        skills.append([3, "治疗术", lv, "恢复己方生命", "2", 1, 1, 0, "0x0F", 1, 2 * lv - 1, 0, 0, 0, 0, 0, 0,
                       4 + 2 * lv, "2#%d" % (10 + 20 * lv)])
    skills.append([47, "捕捉", 1, "捕捉宠物", "3", 1, 0, 0, "0x70", 1, 1, 0, 0, 0, 0, 0, 0, 0, "3#50"])
    table("skill.txt", skills, "type name lv title fx cat rank dead mask movers reqLv str agi int con luck - mp effects")
    table("helpDec.txt", [
        [1, "方向键移动人物，走到传送点上即可前往其他地图。"],
        [2, "FIRE键或A键确认选择。"],
        [3, "左软键打开菜单，右软键返回或取消。"],
        [4, "战斗中用方向键选择指令和目标，按FIRE键确认。"],
        [5, "技能会消耗魔法；药品可以对自己或宠物使用。"],
        [6, "新手村的商人出售药品和装备，村长会发布任务。"],
    ])
    table("help.txt", [[1, "基本操作", "1:2:3"], [2, "战斗", "4:5"], [3, "新手指引", "6"]])

    out = bytearray(struct.pack(">i", 2))
    for mid, fname, name in ((1, "map1", "新手村"), (2, "map2", "郊外")):
        out += struct.pack(">q", mid)
        for s in (fname, name):
            b = s.encode("utf-8")
            out += struct.pack(">i", len(b)) + b
    save("data/sc/mapInfo.script", bytes(out))


def main():
    make_tables()
    for name, layers in (("res/loginMap", make_login()), ("res/role", make_role()),
                         ("res/effect", make_effect()), ("res/map1", make_map(1)),
                         ("res/map2", make_map(2))):
        print(name + ": " + ", ".join("%d %s(%d)" % l for l in layers))


if __name__ == "__main__":
    main()
