#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources/ (placeholder art included).

Run by hand after changing this file:  python3 tools/make_resources.py
Standard library only. Formats follow the loaders: GameCanvas.loadItems/loadSprites/loadFightSprites/
loadSkills/loadImage, ScriptInterpreter (script.tbd, scripts), Animation.java (.a), TileMap.java (map).
Tables and scripts are big-endian DataInputStream data; strings are writeUTF (modified UTF-8).
Images (.p) are PNGs read with Image.createImage. Files are overwritten, never deleted.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
written = []


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    written.append(path)


def utf(s):
    """DataOutputStream.writeUTF: length + modified UTF-8 (U+0000 is C0 80, no 4-byte forms)."""
    b = bytearray()
    e = s.encode("utf-16-be")
    for (u,) in struct.iter_unpack(">H", e):
        if 1 <= u <= 0x7F:
            b.append(u)
        elif u <= 0x7FF:
            b += bytes((0xC0 | u >> 6, 0x80 | u & 0x3F))
        else:
            b += bytes((0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F))
    assert len(b) < 65536
    return struct.pack(">H", len(b)) + bytes(b)


def i32(*v):
    return struct.pack(">%di" % len(v), *v)


def i16(*v):
    return struct.pack(">%dh" % len(v), *v)


# ---------------------------------------------------------------- images

def png_of(w, h, pixel):
    """A w x h RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def png(w, h, rgb, cw=0, ch=0, alpha=255):
    """Filled with rgb; each cw x ch cell gets a dark 1-px border, and every other column of cells
    is a little darker, so the frames of a strip can be told apart."""
    cw, ch = cw or w, ch or h

    def pixel(x, y):
        if x % cw in (0, cw - 1) or y % ch in (0, ch - 1):
            return tuple(c // 2 for c in rgb) + (alpha,)
        return tuple(c * (7 if x // cw % 2 else 8) // 8 for c in rgb) + (alpha,)

    return png_of(w, h, pixel)


GREY = (208, 208, 208)

# (name, width, height, cell width, cell height); GameCanvas.loadImage type 0 -> "/<name>.p"
IMAGES0 = [("logo", 120, 60, 0, 0), ("5sg", 120, 60, 0, 0), ("cover", 240, 320, 0, 0),
           ("option", 96, 120, 96, 20), ("back", 40, 20, 0, 0), ("loading", 160, 24, 0, 0),
           ("loading1", 150, 8, 0, 0)]
# type 1 -> "/gameRes/<name>.p"; sizes fit the cells the drawing code cuts from them
IMAGES1 = [("tile", 64, 16, 16, 16), ("bgframe", 16, 8, 8, 8), ("arrow_d", 13, 13, 0, 0),
           ("gm", 160, 32, 32, 32), ("gmt", 64, 80, 64, 16), ("gmk", 128, 128, 0, 0),
           ("num0", 60, 8, 6, 8), ("num1", 50, 7, 5, 7), ("sign", 20, 7, 5, 7),
           ("tnull", 48, 34, 0, 0), ("pen", 12, 12, 0, 0), ("armf", 16, 16, 0, 0),
           ("menudata", 16, 120, 16, 15), ("mdw", 72, 13, 0, 0), ("arm", 128, 128, 16, 16),
           ("armnull", 16, 80, 16, 16), ("km", 16, 14, 0, 0), ("mtw", 16, 16, 0, 0),
           ("fg", 144, 8, 0, 0), ("fightmenu", 16, 16, 0, 0), ("fightsign", 48, 12, 12, 12),
           ("schedule", 16, 8, 4, 8), ("fface", 48, 40, 48, 10), ("fightbox", 16, 8, 8, 8),
           ("fightarrow", 12, 8, 0, 0), ("pmbg", 16, 16, 8, 8), ("fbg1", 240, 288, 0, 0)]
IMAGES1 += [("reel%d" % i, 8, 8, 0, 0) for i in range(1, 5)]
IMAGES1 += [("t%d" % i, 48, 34, 0, 0) for i in range(3)]
IMAGES1 += [("armrole%d" % i, 48, 96, 0, 0) for i in range(3)]
IMAGES1 += [("mt%d" % i, 48, 16, 0, 0) for i in range(1, 6)]
IMAGES1 += [("head%d" % i, 48, 48, 0, 0) for i in range(4)]


def images():
    for n, w, h, cw, ch in IMAGES0:
        put("/%s.p" % n, png(w, h, GREY, cw, ch))
    for n, w, h, cw, ch in IMAGES1:
        put("/gameRes/%s.p" % n, png(w, h, GREY, cw, ch))
    put("/gameRes/shade.p", png(8, 8, (0, 0, 0), 0, 0, 128))  # BattleScene also loads "shade"


# ---------------------------------------------------------------- animations

def anim(name, w, h, actions, rgb):
    """/action/<name>.a plus its one image /action/<name>.p. actions = [(frames, cells)]: action a
    shows `frames` frames cycling over `cells` w x h cells in row a of the sheet; every frame fills
    the w x h sprite box."""
    out, table = [w, h, len(actions)], []
    for a, (n, c) in enumerate(actions):
        base = len(table)
        table += [(0, k * w, a * h, 0, 0, w, h) for k in range(c)]
        out += [n] + [base + f % c for f in range(n)]
    out.append(len(table))
    for t in table:
        out += t
    put("/action/%s.a" % name, i16(*out))
    put("/action/%s.p" % name, png(max(c for _, c in actions) * w, len(actions) * h, rgb, w, h))


MAP_ACTOR = [(2, 2)] * 8          # 0-3 idle up/down/left/right, 4-7 walk
BATTLE_UNIT = [(3, 3)] * 8        # idle, run in, run back, attack, cast, hurt, unused, death
EFFECT = [(12, 3), (8, 2)]        # action 0 played once; skill 4 also loops action 1 frames 0-7
COLORS = [(90, 140, 230), (230, 120, 170), (120, 200, 120), (200, 170, 90), (160, 120, 80),
          (200, 80, 80), (150, 150, 220), (220, 220, 110), (110, 200, 200), (170, 110, 200),
          (240, 150, 60)]

# ---------------------------------------------------------------- tables

# spr.tbd, row = Actor id: (who, for the reader only; talk/touch script). Written as: short id,
# animation s<id>, frame list s<id>, script (Actor.nameTable, fileTable, talkScripts).
SPRITES = [("剑英", "/none.s"), ("毕妍", "/bi.s"), ("秦璐", "/none.s"), ("老板", "/inn.s"),
           ("野狗", "/none.s"), ("山贼头", "/boss.s")]

# fightSpr.tbd: (name, c1 cost, c2 HP, c3 MP, c4 ATK, c5 DEF, c6 speed); rows 0-2 party
FIGHTERS = [("剑英", 0, 120, 40, 18, 8, 12), ("毕妍", 0, 90, 80, 12, 6, 14),
            ("秦璐", 0, 100, 60, 15, 7, 13), ("野狼", 0, 60, 10, 10, 3, 10),
            ("野狗", 0, 40, 10, 8, 2, 9), ("山贼", 0, 70, 20, 12, 4, 10),
            ("毒蛇", 0, 50, 20, 11, 3, 12), ("山猫", 0, 55, 10, 10, 3, 13),
            ("强盗", 0, 80, 20, 14, 5, 10), ("刀客", 0, 100, 30, 16, 6, 11),
            ("山贼头", 0, 400, 100, 22, 8, 11)]

# skill.tbd: (name, c1 type 1 damage / 2 heal, c2 target 2 = all, c3 MP, c4 power, c5 growth %,
# c6 per level, help); skill i animates as /action/e<i>.a. On the map, skill 0 heals one member and
# skill 7 the whole party (GameCanvas.handleMenuAction).
SKILLS = [("回春术", 2, 1, 8, 60, 10, 4, "恢复己方一人气血"),
          ("连环斩", 1, 1, 10, 50, 10, 3, "连斩敌人一人"),
          ("飞剑", 1, 1, 12, 60, 10, 3, "御剑飞击一人"),
          ("剑雨", 1, 2, 20, 45, 10, 3, "剑如雨下，伤敌全体"),
          ("万剑归宗", 1, 2, 40, 90, 10, 5, "万剑齐发，伤敌全体"),
          ("剑气", 1, 1, 5, 30, 10, 2, "以剑气伤敌一人"),
          ("冰魄针", 1, 1, 8, 40, 10, 2, "寒针伤敌一人"),
          ("甘霖咒", 2, 2, 25, 50, 10, 3, "恢复己方全体气血"),
          ("风卷残云", 1, 2, 18, 40, 10, 3, "狂风伤敌全体"),
          ("雷动九天", 1, 2, 30, 70, 10, 4, "天雷伤敌全体"),
          ("缠丝鞭", 1, 1, 6, 35, 10, 2, "鞭击敌人一人"),
          ("落英鞭", 1, 1, 14, 55, 10, 3, "连鞭伤敌一人"),
          ("烈火燎原", 1, 2, 26, 60, 10, 3, "烈火伤敌全体"),
          ("寒冰阵", 1, 2, 28, 62, 10, 3, "寒冰伤敌全体"),
          ("护体神光", 2, 2, 20, 40, 10, 3, "神光护佑己方全体"),
          ("破军", 1, 1, 35, 120, 10, 5, "重击敌人一人"),
          ("天外飞仙", 1, 2, 0, 999, 0, 0, "一招制胜")]


def items():
    """item.tbd rows: (c0, name, [c1..c12], description). c1 owner (99 anyone), c2 category,
    c5 price, c6 level, c7 HP, c8 MP, c9 ATK, c10 DEF, c11 speed, c12 drop weight."""
    rows = [(0, "干粮", [99, 8, 0, 0, 5, 0, 20, 0, 0, 0, 0, 0], "恢复一人二十点气血")]
    tiers = ["铁", "青铜", "白银", "黄金", "紫玉", "玄冰", "烈焰", "龙鳞", "天罡"]
    for i in range(1, 43):  # equipment: slot 0 weapon, 1 armour, 2 hat, 3 boots, 4 charm
        slot, tier = (i - 1) % 5, (i - 1) // 5
        v = 5 + tier * 6
        c = [99, slot, 0, 0, 60 * (tier + 1) * (tier + 1), tier * 4 + 1, 0, 0, 0, 0, 0, 0]
        if slot == 0:
            c[0] = tier % 3
            c[8] = v
        else:
            c[{1: 9, 2: 7, 3: 10, 4: 6}[slot]] = v if slot != 3 else v // 5 + 1
        kind = ["剑", "扇", "鞭"][c[0]] if slot == 0 else "甲冠靴佩"[slot - 1]
        what = ["武器", "护甲", "头冠", "鞋靴", "饰品"][slot]
        rows.append((i, tiers[tier] + kind, c, "%s装备，等级%d以上" % (what, c[5])))
    # consumables 43-58 (shop) and 59-62: (name, category, HP, MP, price, drop weight, text)
    use = [("金创药", 8, 80, 0, 30, 6, "恢复一人八十点气血"), ("回气散", 8, 0, 40, 40, 4, "恢复一人四十点内力"),
           ("大还丹", 6, 50, 0, 200, 2, "恢复一人一半气血"), ("凝神丹", 6, 0, 50, 220, 1, "恢复一人一半内力"),
           ("续命丹", 6, 100, 100, 600, 1, "一人气血内力全满"), ("止血散", 5, 60, 0, 150, 0, "全体恢复六十点气血"),
           ("聚气散", 5, 0, 30, 180, 0, "全体恢复三十点内力"), ("百草露", 7, 50, 0, 400, 0, "全体恢复一半气血"),
           ("灵芝露", 7, 0, 50, 450, 0, "全体恢复一半内力"), ("九转还魂丹", 7, 100, 100, 1000, 0, "全体气血内力全满"),
           ("人参", 8, 200, 0, 120, 1, "恢复一人二百点气血"), ("雪莲", 8, 0, 120, 160, 1, "恢复一人一百二十点内力"),
           ("天香露", 7, 100, 0, 800, 0, "全体气血全满"), ("清心丸", 8, 0, 20, 15, 3, "恢复一人二十点内力"),
           ("跌打酒", 8, 40, 0, 12, 3, "恢复一人四十点气血"), ("仙露", 6, 30, 30, 300, 0, "恢复一人三成气血内力"),
           ("熊胆", 8, 300, 0, 0, 0, "恢复一人三百点气血"), ("龙涎香", 8, 0, 200, 0, 0, "恢复一人二百点内力"),
           ("千年灵芝", 6, 100, 100, 0, 0, "一人气血内力全满"), ("江湖月报", 9, 0, 0, 0, 0, "读后等级提升一级")]
    for k, (n, cat, hp, mp, price, drop, text) in enumerate(use):
        rows.append((43 + k, n, [99, cat, 0, 0, price, 0, hp, mp, 0, 0, 0, drop], text))
    assert len(rows) == 63 and rows[62][2][1] == 9
    return rows


def tables():
    put("/script.tbd", i32(10) + b"".join(utf(n) for n in
        ["money", "height", "LR", "level", "optionIndex", "ST", "dog", "v7", "v8", "dir"]))
    rows = items()
    put("/item.tbd", i32(len(rows)) + b"".join(i16(c0) + utf(n) + i16(*c) + utf(d) for c0, n, c, d in rows))
    put("/spr.tbd", i32(len(SPRITES)) + b"".join(
        i16(i) + utf("s%d" % i) + utf("s%d" % i) + utf(script) for i, (_, script) in enumerate(SPRITES)))
    put("/fightSpr.tbd", i32(len(FIGHTERS)) + b"".join(
        i32(0) + utf(r[0]) + i32(*r[1:]) + utf("f%d" % i) + utf("f%d" % i) for i, r in enumerate(FIGHTERS)))
    put("/skill.tbd", i32(len(SKILLS)) + b"".join(
        i16(0) + utf(s[0]) + i16(*s[1:7]) + utf("e%d" % i) + utf("e%d" % i) + utf(s[7])
        for i, s in enumerate(SKILLS)))


# ---------------------------------------------------------------- map /map/town + /map/town.png

def town():
    cols, rows, floor, wall, roof = 20, 30, 1, 2, 3
    bg = [[floor] * cols for _ in range(rows)]
    fg = [[0] * cols for _ in range(rows)]
    for c in range(cols):
        bg[0][c] = bg[rows - 1][c] = wall
    for r in range(rows):
        bg[r][0] = bg[r][cols - 1] = wall
    for c0, r0 in ((14, 3), (2, 20)):  # two houses with a roof edge over the actors, and a rock
        for r in range(r0, r0 + 3):
            for c in range(c0, c0 + 4):
                bg[r][c] = wall
        for c in range(c0, c0 + 4):
            fg[r0][c] = roof
    bg[18][15] = bg[18][16] = wall
    flat = lambda m: bytes(v for row in m for v in row)
    put("/map/town", i16(16, 16, cols, rows) + utf("/town.png") + flat(bg) + flat(fg)
        + bytes(0 if v == wall else 1 for row in bg for v in row))
    # tileset 48 x 16: tile 1 floor, 2 wall, 3 roof edge (bottom half transparent)
    tiles = [(150, 200, 120), (128, 128, 128), (150, 90, 60)]

    def pixel(x, y):
        t = x // 16
        rgb = tiles[t]
        if x % 16 in (0, 15) or y in (0, 15):
            rgb = tuple(c * 3 // 4 for c in rgb)
        return rgb + (0 if t == 2 and y >= 8 else 255,)

    put("/map/town.png", png_of(48, 16, pixel))


# ---------------------------------------------------------------- scripts (one writeUTF per statement)

SCRIPTS = {
    # New Game; also the town's map script, re-run by Continue (so one-off parts test ST)
    "start.s": [
        "\u0006青石镇",                        # loading screen; HUD / save-slot map title
        "\b/town",                             # load /map/town; Continue re-runs this script
        "\u0000ST=0,1",                        # fresh game only:
        "\t7,12,u,0,0",                        #   party to tile (7,12), facing up
        "\u00011",
        "\u0019fbg1",                          # battle background, before any battle
        "$4,5",                                # random-battle pool: fightSpr rows 4, 5
        "\u000b老板,3,d,3,6,/inn.s,2,0,0",
        "\u0000ST[1,2",                        # until 毕妍 has joined
        "\u000b毕妍,1,d,11,6,/bi.s,2,0,0",
        "\u00012",
        "\u000b野狗,4,d,7,16,,1,0,0",          # monster: spr.tbd script /none.s, then a random battle
        "\u000b山贼头,5,d,7,3,/boss.s,2,0,0",
        "\u0007",                              # end of set-up: map shown
        "\u0000ST=0,3",                        # intro, once
        "\u0011剑英,青石镇最近闹山贼。先去找毕妍商量一下。",
        "(去找毕妍商量对付山贼",               # quest text, needed before any save
        "\u0003ST=1",
        "\u00013",
    ],
    # innkeeper: a choice of the save point or the item shop (a purchase ends the script: keep it last)
    "inn.s": [
        "\u0011老板,客官，先在小店存个档，再看看货吧。",
        "\u001b/innpick.s,存档,看货,离开",     # choice; RSK or 离开 leaves
    ],
    # loaded by the inn's choice with optionIndex = the 0-based entry
    "innpick.s": [
        "\u0000optionIndex=0,1",
        "3",
        "\u00011",
        "\u0000optionIndex=1,2",
        " 1,0",
        "\u00012",
    ],
    # companion joins, learns a skill, gets an item and money
    "bi.s": [
        "\u0011毕妍,剑英哥哥，我跟你一起去收拾山贼！",
        "#毕妍,true,false",
        "\u001c1,6,true",
        "\u001d43,2,true",
        "\u001f200,true",
        "(去北边教训山贼头",
        "\u0003ST=2",
    ],
    # boss talk and battle: fightSpr row 10 alone, no fixed reward; win -> /win.s, loss -> /end.s
    "boss.s": [
        "\u0011山贼头,小子，敢管老子的闲事？",
        "\u001010,-1,,,/win.s,1",
    ],
    "win.s": [
        "\f山贼头",
        "\u0012山贼头被打败了，青石镇重归太平。,0,true,true",
        "\u0012—— 全剧终 ——,3000,false,true",
        "+0",                                  # back to the title
    ],
    # game over, loaded by the engine after a lost battle
    "end.s": [
        "\u0012胜败乃兵家常事，请重新来过。,0,true,true",
        "+0",
    ],
    # talk/touch script of actors with nothing to say (a monster then starts its battle)
    "none.s": ["\u0002"],
}


def midi(note):
    """Standard MIDI file, format 0: tempo, piano, one quarter note, then 3 beats of rest."""
    trk = bytes((0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0, 0, 0x90, note, 0x40,
                 0x60, 0x80, note, 0, 0x82, 0x20, 0xFF, 0x2F, 0))
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk


def main():
    images()
    for i in range(len(SPRITES)):
        anim("s%d" % i, 24, 32, MAP_ACTOR, COLORS[i])
    anim("r0", 24, 32, MAP_ACTOR, COLORS[0])           # player costume (opcode 0x1A)
    anim("biao", 12, 12, [(2, 2)], (250, 230, 60))      # NPC marker
    for i in range(len(FIGHTERS)):
        anim("f%d" % i, 32, 48, BATTLE_UNIT, COLORS[i])
    for i in range(len(SKILLS)):
        anim("e%d" % i, 48, 48, [(48, 4), (8, 2)] if i == 4 else EFFECT, (250, 200, 100))
    tables()
    town()
    for name, lines in SCRIPTS.items():
        put("/script/" + name, b"".join(utf(s) for s in lines))
    for name, note in (("tree", 60), ("ft", 64), ("ftboss", 67)):
        put("/%s.mid" % name, midi(note))
    print("wrote %d files under %s" % (len(written), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
