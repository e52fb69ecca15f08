#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources/.

Run: python3 tools/gendata.py   (stdlib only; the output is committed beside this script)

All binary data is big-endian, as java.io.DataInputStream reads it; UTF means writeUTF
(u16 length + modified UTF-8; plain UTF-8 is the same for BMP text without NUL).
Images are flat-colour placeholders of the sizes the code relies on.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def P(fmt, *v):
    return struct.pack('>' + fmt, *v)


def utf(s):
    b = s.encode('utf-8')
    return P('H', len(b)) + b


def strings(lines):                       # short n + n UTF (t.dat, tips.dat, help.dat)
    return P('h', len(lines)) + b''.join(utf(s) for s in lines)


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ----------------------------------------------------------------------------- images
def png(w, h, rects=(), bg=(0, 0, 0, 0)):
    """RGBA PNG: transparent (or bg) canvas with flat rectangles (x, y, w, h, rgb[a])."""
    rows = []
    for y in range(h):
        row = bytearray(bytes(bg) * w)
        for x0, y0, rw, rh, c in rects:
            if y0 <= y < y0 + rh:
                row[x0 * 4:(x0 + rw) * 4] = bytes(tuple(c) + (255,) * (4 - len(c))) * rw
        rows.append(b'\0' + bytes(row))

    def chunk(t, d):
        return P('I', len(d)) + t + d + P('I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def box(w, h, c):
    return png(w, h, [(0, 0, w, h, c)])


FONT = [0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF]  # 3x5 digits


def digits(w, h, c, s=1):
    """Digit strip 0-9 (each cell w/10 wide), so numbers on screen are readable."""
    cw = w // 10
    ox, oy, rects = (cw - 3 * s) // 2, (h - 5 * s) // 2, []
    for d, mask in enumerate(FONT):
        for i in range(15):
            if mask >> (14 - i) & 1:
                rects.append((d * cw + ox + i % 3 * s, oy + i // 3 * s, s, s, c))
    return png(w, h, rects)


def pak(entries):                         # ImageArchive: headers, then bodies XOR 1
    head = P('h', len(entries)) + b''.join(utf(n) + P('i', len(d)) for n, d in entries)
    return head + b''.join(bytes(b ^ 1 for b in d) for n, d in entries)


WHITE, BLACK, RED, GREEN, BLUE = (255, 255, 255), (0, 0, 0), (220, 40, 40), (60, 200, 60), (60, 110, 230)
GOLD, GREY, BROWN, PURPLE, ORANGE = (230, 190, 60), (128, 128, 128), (150, 90, 30), (160, 90, 200), (240, 150, 40)

# ----------------------------------------------------------------------------- music
def midi(notes, prog=0):
    """SMF type 0, one track: tempo, program, notes (pitch, ticks), end of track."""
    def vlq(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, 0x80 | n & 0x7F)
        return bytes(out)
    ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, prog])
    for p, d in notes:
        ev += bytes([0, 0x90, p, 90]) + vlq(d) + bytes([0x80, p, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + P('IHHH', 6, 0, 1, 96) + b'MTrk' + P('I', len(ev)) + ev


def tune(s, d=48):
    return [(60 + int(n), d) for n in s.split()]


# ----------------------------------------------------------------------------- animations
def fra(regions, image):                  # u8 n; n x (id, x, y, w, h); PNG to end of stream
    return P('B', len(regions)) + b''.join(P('bBBBB', *r) for r in regions) + image


def ani(sheets, frames, seqs):
    """sheets: [fra names]; frames: {id: (hit, [(part, sheet, dx, dy, transform)])};
    seqs: {id: [(frame, delay)]} (every sequence non-empty, every frame defined)."""
    out = P('B', len(sheets)) + b''.join(P('B', i) + utf(n) for i, n in enumerate(sheets))
    out += P('B', len(frames)) + b''.join(
        P('B?B', f, hit, len(parts)) + b''.join(P('bBbbb', *p) for p in parts)
        for f, (hit, parts) in frames.items())
    return out + P('B', len(seqs)) + b''.join(
        P('Bh', s, len(l)) + b''.join(P('Bbbb', f, d, 0, 0) for f, d in l) for s, l in seqs.items())


def walker(name, w, h, colour, sheet=(0, 0)):
    """Map sprite: seq 0-3 walk R/L/D/U, 4-7 stand. A dark 4x4 mark shows the facing;
    parts hang from the tile's bottom centre (GameMap draws at tile x+8, y+16).
    A hero's sheet is also its status portrait, cropped to GameScreen.regions: sheet is that size."""
    put('/fra/%s.fra' % name, fra([(0, 0, 0, w, h), (1, w, 0, 4, 4)],
                                  png(max(w + 4, sheet[0]), max(h, sheet[1]), [(0, 0, w, h, colour), (w, 0, 4, 4, (40, 20, 10))])))
    marks = [(w // 2 - 4, -h + 4), (-w // 2, -h + 4), (-2, -h + 4), None]
    frames, seqs = {}, {}
    for d in range(4):
        for k in range(2):                # k = 1: bob one pixel while walking
            parts = [(0, 0, -w // 2, -h + k, 0)]
            if marks[d]:
                parts.append((1, 0, marks[d][0], marks[d][1] + k, 0))
            frames[2 * d + k] = (False, parts)
        seqs[d], seqs[d + 4] = [(2 * d, 3), (2 * d + 1, 3)], [(2 * d, 10)]
    return ani([name], frames, seqs)


def fighter(name, colour, head):
    """Hero battle set r<n>_1: 24x32 body on the unit's feet, 10x14 status portrait (seq 20),
    hit frames in attack (15, 21), cast (16), skills (19, 22)."""
    put('/fra/%s.fra' % name, fra([(0, 0, 0, 24, 32), (1, 24, 0, 10, 14), (2, 24, 14, 10, 10)],
                                  png(34, 32, [(0, 0, 24, 32, colour), (24, 0, 10, 14, head), (24, 14, 10, 10, WHITE)])))
    F = {0: (False, [(0, 0, -12, -32, 0)]),
         1: (True, [(0, 0, -18, -32, 0), (2, 0, -28, -20, 0)]),     # strike to the left
         2: (False, [(0, 0, -12, -30, 0)]),                        # guard
         3: (False, [(0, 0, -8, -32, 0)]),                         # hurt: knocked back
         4: (False, [(0, 0, -16, -24, 3)]),                        # dead: lying down
         5: (False, [(0, 0, -12, -28, 0)]),                        # weak: kneeling
         6: (False, [(1, 0, 0, 0, 0)]),                            # status-box portrait
         7: (True, [(0, 0, -12, -32, 0), (2, 0, -5, -44, 0)]),      # cast: flash overhead
         8: (False, [(0, 0, -12, -36, 0)])}                        # jump
    S = {i: [(0, 8)] for i in range(9)}
    S.update({9: [(2, 8)], 10: [(5, 8)], 11: [(4, 8)], 12: [(3, 3), (0, 2)], 13: [(0, 2), (8, 2)],
              14: [(0, 2), (8, 2)], 15: [(0, 2), (1, 4), (0, 2)], 16: [(0, 2), (7, 5), (0, 2)],
              17: [(0, 2), (7, 3), (0, 1)], 18: [(8, 4), (0, 4)], 19: [(1, 3), (7, 3), (1, 3), (0, 2)],
              20: [(6, 8)], 21: [(1, 2), (0, 1), (1, 3), (0, 2)], 22: [(7, 3), (1, 3), (7, 3), (0, 2)]})
    return ani([name], F, S)


def beast(name, w, h, colour):
    """Enemy / summon battle set r<anim>: 0 idle, 1 attack (hit frame), 2 hurt, 3 dead."""
    put('/fra/%s.fra' % name, fra([(0, 0, 0, w, h), (1, w, 0, 10, 10)],
                                  png(w + 10, h, [(0, 0, w, h, colour), (w, 0, 10, 10, WHITE)])))
    F = {0: (False, [(0, 0, -w // 2, -h, 0)]),
         1: (True, [(0, 0, -w // 2 + 6, -h, 0), (1, 0, w // 2, -h // 2, 0)]),
         2: (False, [(0, 0, -w // 2 - 4, -h, 0)]),
         3: (False, [(0, 0, -w // 2, -h + 4, 3)])}
    return ani([name], F, {0: [(0, 8)], 1: [(0, 2), (1, 4), (0, 2)], 2: [(2, 3), (0, 2)], 3: [(3, 4), (3, 4)]})


FX = [ORANGE, GREEN, (120, 200, 255), PURPLE, GOLD, WHITE]      # effect colours, /fra/fx.fra


def effect(k, wide=False):
    """Spell / item effect: seq 0 = small flash, big flash (hit frame), small flash."""
    big = [(k, 0, x, -32, 0) for x in ((-56, -16, 24) if wide else (-16,))]
    return ani(['fx'], {0: (False, [(10 + k, 0, -8, -24, 0)]), 1: (True, big)},
               {0: [(0, 2), (1, 4), (0, 2)]})


# ----------------------------------------------------------------------------- items (i.dat)
def base(t, i, name, info, value):
    return P('bh', t, i) + utf(name) + utf(info) + P('h', value)


def cure(i, name, info, value, hp=0, hpp=0, mp=0, st18=0):                  # type 1 恢复
    return base(1, i, name, info, value) + P('hbhbhbhbhhhhhhh', st18, 1, hp, hpp, mp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)


def aux(i, name, info, value, dmg=0, hits=1, atk=100, turns=0, status=0):  # type 5 辅助
    return base(5, i, name, info, value) + P('bhbbbBBBhb', 1, dmg, hits, 0, 0, atk, 100, 100, status, turns)


def spell(i, name, info, value, hits, scope, field, elem, dmg, heal, anim, mp, sp=0):   # type 12
    return base(12, i, name, info, value) + P('bbbBBBbhhbbhbhhhhh', hits, scope, field, 100, 100, 100,
                                              elem, dmg, 0, 0, 0, heal, 0, 0, 0, anim, -mp, -sp)


def skill(i, name, hero, seq, scope, dmg, kills):                          # type 14 绝技
    return base(14, i, name, '', 0) + P('bbhhhb', scope, 0, dmg, seq, kills, hero)


def gear(t, i, name, info, value, atk=0, dfn=0, agi=0, elem=0, extra=0, bonus=0):
    """Equipment types 4, 6-11 and 16; hero-usable mask heroMask = 0x0F."""
    body = {4: lambda: P('hhhbhhbb', atk, dfn, agi, elem, extra, 0, 0, 15),
            6: lambda: P('hhhb', atk, dfn, agi, 15),
            7: lambda: P('hhhbbbb', atk, dfn, agi, 0, 0, 0, 15),
            8: lambda: P('hhhbbbb', atk, dfn, agi, 0, 0, 0, 15),
            9: lambda: P('hhhbbbbhb', atk, dfn, agi, elem, extra, 0, 0, 0, 15),
            10: lambda: P('hhh5bhb', atk, dfn, agi, *extra, bonus, 15),
            11: lambda: P('hhhh', *extra),                                   # step, low, mid, high spell
            16: lambda: P('hhhhhhh', bonus, 0, 0, atk, dfn, agi, extra)}[t]  # life..agi, SP cost
    return base(t, i, name, info, value) + body()


ITEMS = [
    cure(801, '还神丹', '恢复灵力', 40, mp=40),
    cure(802, '九转回魂丹', '复活并恢复一半生命', 120, hpp=50, st18=-1),
    cure(803, '解毒草', '解除中毒', 15, hp=10, st18=-4),
    aux(810, '飞刀', '投向敌人,造成30点伤害', 25, dmg=30),
    aux(811, '力量符', '三回合内攻击力提升', 60, hits=0, atk=120, turns=3),
    aux(812, '狂暴符', '三回合内攻击力大增,但会陷入混乱', 80, hits=0, atk=150, turns=3, status=0x20),
    spell(100, '火咒', '', 0, 1, 1, 0, 8, 40, 0, 500, 8),
    spell(101, '回春术', '', 0, 0, 1, 1, 0, 0, 60, 501, 6),
    spell(102, '烈焰', '', 0, 1, 0, 0, 8, 25, 0, 502, 15),
    spell(103, '冰咒', '', 0, 1, 1, 0, 4, 45, 0, 503, 8),
    spell(110, '撕咬', '', 0, 1, 1, 0, 0, 18, 0, 510, 0),
    spell(111, '妖火', '', 0, 1, 0, 0, 8, 30, 0, 511, 0),
    spell(112, '疗伤', '', 0, 0, 1, 0, 0, 0, 80, 501, 0),
    spell(120, '炼妖之光', '', 0, 1, 0, 0, 0, 30, 0, 520, 0, 10),
    spell(121, '炼妖神光', '', 0, 1, 0, 0, 16, 60, 0, 520, 0, 15),
    base(15, 1001, '元宝', '珍贵的元宝,可换高级装备', 0),
    base(15, 1033, '天书残页', '上一章留下的纪念', 0),
    gear(4, 200, '青铜剑', '', 80, atk=12),
    gear(4, 201, '短剑', '', 70, atk=10, agi=2),
    gear(4, 202, '火龙剑', '', 300, atk=25, elem=8, extra=10),
    gear(6, 210, '布帽', '', 30, dfn=2),
    gear(6, 211, '铁盔', '', 120, dfn=5),
    gear(7, 220, '布衣', '', 40, dfn=3),
    gear(7, 221, '皮甲', '', 150, dfn=6),
    gear(8, 230, '皮护腕', '', 40, dfn=1, agi=1),
    gear(9, 240, '草鞋', '', 30, agi=2),
    gear(10, 250, '玉佩', '', 80, dfn=1, extra=(0, 0, 0, 0, 0), bonus=10),
    gear(10, 251, '护身符', '', 90, dfn=1, extra=(0, 0, 10, 0, 0)),
    gear(11, 260, '炼妖壶', '可以施展法宝之力', 0, extra=(100, 120, 121, 121)),
    gear(16, -20, '野狼', '', 50, atk=5, extra=8, bonus=30),
    gear(16, -21, '蝙蝠', '', 40, agi=3, extra=6, bonus=20),
    gear(16, -22, '山妖', '', 200, atk=15, dfn=5, extra=15, bonus=100),
    gear(16, -23, '树精', '', 80, dfn=5, extra=10, bonus=40),
]
ITEM800 = cure(800, '金创药', '恢复60点生命', 30, hp=60)     # forced by the code to data offset 27567


def item_db():
    recs = ITEMS + [base(15, 3000 + n, '', '', 0) for n in range(554 - len(ITEMS))]
    index, data = b'', b''
    for r in recs:
        index += P('hi', struct.unpack('>h', r[1:3])[0], len(data))
        data += r
    assert len(data) <= 27567
    data += bytes(27567 - len(data)) + ITEM800
    return P('i', 554) + index + P('i', len(data)) + data


SKILLS = [skill(594, '天罡剑法', 0, 19, 1, 80, 0), skill(595, '万剑归宗', 0, 22, 0, 60, 5),
          skill(599, '冰心诀', 1, 19, 1, 70, 0), skill(600, '寒冰千里', 1, 22, 0, 50, 8)]


# ----------------------------------------------------------------------------- monsters, heroes
def monster(i, name, size, lv, hp, atk, dfn, agi, exp, gold, drop, chance, attack=(), heal=()):
    r = P('h', i) + utf(name) + P('hhbhihhhhhhiihbhbbb', size, size, 0, lv, hp, atk, dfn, atk, dfn, agi, 0,
                                   exp, gold, drop, chance, 0, 0, 0, 0)   # no element
    for table in (attack, heal):                   # n1 attack skills, n2 heal/support skills
        r += P('B', len(table)) + b''.join(P('hb', s, n) for s, n in table)
    return r + P('hh', 280 + i, 0)                 # animation r<280+id>, no immunities


MONSTERS = [monster(20, '野狼', 32, 2, 45, 20, 4, 20, 70, 15, 800, 30, attack=[(110, 3)]),
            monster(21, '蝙蝠', 32, 2, 30, 18, 2, 28, 70, 10, 801, 20),
            monster(22, '山妖', 48, 5, 400, 38, 14, 30, 200, 100, 802, 100, [(111, 3)], [(112, 2)]),
            monster(23, '树精', 32, 3, 60, 22, 5, 22, 80, 20, 803, 30, heal=[(112, 1)])]


def monster_db():
    index, data = b'', b''
    for r in MONSTERS:
        index += P('hi', struct.unpack('>h', r[:2])[0], len(data))
        data += r
    return P('h', len(MONSTERS)) + index + P('i', len(data)) + data


def hero(t, label, short, on, lv):
    return P('h', t) + utf(label) + utf(short) + utf('r%d' % t) + P('?hbbb', on, lv, t, 0, 0)


HERO_GEAR = [[200, 210, 220, 230, 240, 250, -1, 260, -1, -1, -1],
             [201, -1, 221, -1, -1, 251, -1, -1, -1, -1, -1]]


# ----------------------------------------------------------------------------- scripts
def kids(ns):
    return P('h', len(ns)) + b''.join(ns)


def seq(*ns):                                   # 4: sequence (root of every script)
    return P('bi', 4, len(ns)) + b''.join(ns)


def say(text, who, face=-1, flags=0):           # 1: dialogue; who = actor id or speaker name
    w = P('b', 1) + utf(who) if isinstance(who, str) else P('bb', 0, who)
    return P('b', 1) + utf(text) + w + P('bbb', face, flags, 0)


def choice(*opts):                              # 2 with 3: menu; runs the chosen option
    return P('bb', 2, len(opts)) + b''.join(P('b', 3) + utf(l) + kids(ns) for l, ns in opts)


def ifc(c, v, *ns):                             # 16 src 0: if counters[c] == v
    return P('bbbbh', 16, 0, c, 1, v) + kids(ns)


def setc(c, v=1):                               # 12: counters[c] = v
    return P('bbb', 12, c, v)


def act(a, bits, x=-1, y=-1, trig=0):           # 14: bits 1 visible, 2 passable, 4 enabled
    return P('bhbhhbb', 14, a, bits, x, y, trig, 2) + utf('')


def branch(yes, no):                            # the 19 / 20 pair of kinds 43 and 49
    return kids([P('b', 19) + kids(yes), P('b', 20) + kids(no)])


def warp(m, x, y): return P('bhhh', 9, m, x, y)
def music(m): return P('bbb', 34, m, -1)
def join(h): return P('bbb', 35, h, 0)
def give(item, n): return P('bhbh', 36, item, 0, n)        # item -1 = money
def stat(h, s, v): return P('bhbhb', 15, h, s, v, 1)       # applyModifier set
def chest(item, n, key=0): return P('bhhb', 38, item, n, key)
def shop(*ids): return P('bh', 40, len(ids)) + P('%dh' % len(ids), *ids)
def msg(t): return P('b', 26) + utf(t) + P('b', 0)
def battle(e, mode, bg, mus): return P('bhhhbbbb', 31, *e, mode, bg, bg, mus) + kids([])
def has(item, n, yes, no): return P('bhh', 43, item, n) + branch(yes, no)
def gate(text, code, yes, no): return P('b', 49) + utf(text) + P('b', code) + branch(yes, no)
def memo(*ns): return P('b', 66) + kids(ns)
def emote(a, k): return P('bbb', 65, a, k)


SAVE, UPLOAD, TITLE, POINTS_SHOW = P('b', 70), P('b', 50), P('b', 46), P('b', 68)
RICH = (1 << 24)                                # monster flags bit 24: flee, capture, items


def actor(i, label, anim, x, y, mode, vis=1, through=0, ai=0, rng=0, face=2, fixed=0, fight=None):
    r = P('h', i) + utf(label) + utf(anim) + P('hhbbbbbhhb?b', x, y, mode, vis, through, 1, ai, rng, rng // 2,
                                                face, fixed, 2 if fight else 1)
    return r + (P('ihhh', *fight) if fight else b'')


TILES = '.#:~=,'                # grass, tree/wall, path, water, warp mat, tall grass
BLOCKED = 1 << 1 | 1 << 3       # local tiles that cannot be walked on


def m2(name, rows, scripts, actors, layers=2):
    body = b''.join(s for _, s in scripts)
    sec = P('B', len(scripts)) + b''.join(P('bi', i, len(s)) for i, s in scripts) + body
    w, h = len(rows[0]), len(rows)
    tiles = P('bBBB', layers, w, h, 1) + utf('t0') + P('Bhb', len(TILES), 16, 0) + utf('') + P('qB', BLOCKED, 0)
    tiles += bytes(TILES.index(c) for row in rows for c in row) + b'\xff' * (w * h * (layers - 1))
    return utf(name) + P('bii', 0, len(sec), 0) + sec + tiles + P('h', len(actors)) + b''.join(actors)


MAP401 = [
    '####################', '#..................#', '#..##.......~~~....#', '#..##......~~~~~...#',
    '#..........~~~~~...#', '#...........~~~....#', '#.....##...........#', '#.....##......##...#',
    '#.............##...#', '#..................#', '#...#..............#', '#..................#',
    '#.........##.......#', '#..................#', '#..~~~.............#', '#..~~~.............#',
    '#..................#', '#.....#.......#....#', '#..................#', '#..................#',
    '#........::::::....#', '#.............:....#', '##############:#####', '#........::::::....#',
    '#........:.........#', '#........:.........#', '#........:.........#', '#........:.........#',
    '#........:.........#', '#.##.....:.....###.#', '#.##.....:.....###.#', '#........:.........#',
    '#........:.........#', '#........:.........#', '#........:.........#', '#.:::::::::::::::..#',
    '#........:.........#', '#........:.........#', '#........=.........#', '####################']

# story counters: 1 opening seen, 2 village head talked, 3 chest, 4 于小雪 joined, 5 gift,
# 8 achievement, 9 north gate open, 10 north chest
SCRIPTS401 = [
    (-1, seq(music(1), ifc(1, 0, say('这里就是陈仓村了。先去找村长问问吧。', '陈靖仇', 0, 1),
                             msg('方向键移动,5键对话,左软键菜单'), setc(1)))),
    (-2, seq(ifc(3, 1, act(11, 1)), ifc(4, 1, act(12, 2)), ifc(9, 1, act(20, 2)), ifc(10, 1, act(25, 1)),
             act(17, 5, 7, 25, 4))),                                     # the wolf comes back
    (10, seq(ifc(2, 1, say('于小雪在村东头等你。村南的传送点可以出村。', 10)),
             ifc(2, 0, emote(10, 0), say('你就是陈靖仇吧?我等你很久了。', 10),
                 choice(('是的', [say('好孩子。于小雪会和你同行。', 10)]),
                        ('你是谁?', [say('我是陈仓村的村长。', 10)])),
                 say('村北有野狼出没,出门前去商人那里买些药。忘了要做什么就按9键。', 10),
                 memo(say('找到村东的于小雪,一起从村南的传送点出村。', '村长')), setc(2)))),
    (11, seq(ifc(3, 0, chest(202, 1), setc(3)))),
    (12, seq(ifc(4, 0, say('靖仇哥哥,我和你一起去!', '于小雪', 1, 1), join(1), act(12, 2),
                 msg('于小雪加入了队伍'), setc(4)))),
    (13, seq(say('客官,看看有什么需要的?', 13), shop(800, 801, 803, 810, 811, 202, 211, 221))),
    (14, seq(say('旅途劳累,要记录一下进度吗?', 14), SAVE)),
    (15, seq(ifc(5, 1, say('钱已经给过你啦,省着点花。', 15)),
             ifc(5, 0, say('年轻人,这100两银子拿去用吧。', 15), give(-1, 100), msg('获得金钱100'), setc(5)))),
    (16, seq(say('住店一晚30两,体力灵力全部恢复。', 16),
             choice(('住店', [has(-1, -30, [give(-1, -30)] + [stat(h, s, 9999) for h in (0, 1) for s in (2, 4, 6)]
                                 + [msg('休息了一晚,精神饱满!')], [say('你的钱不够啊。', 16)])]),
                    ('不用了', [])))),
    (18, seq(say('我乃山中老妖,小娃娃敢与我过招吗?', 18),
             choice(('来吧!', [battle((22, 0, 0), 3, 1, 6), say('哼,今天就放过你们。', 18)]),
                    ('还是算了', [say('量你也不敢。', 18)])))),
    (19, seq(warp(402, 7, 2))),
    (20, seq(say('北边是禁地,开启之后才能进入。', 20),
             gate('开启北方禁地', 10, [say('禁地已开启,请进吧。', 20), act(20, 2), setc(9)],
                  [say('没有开启就不能进去。', 20)]))),
    (21, seq(chest(-1, 500, 1))),
    (22, seq(say('我可以把你的存档上传到网上保存。', 22), choice(('上传存档', [UPLOAD]), ('不用了', [])))),
    (23, seq(ifc(8, 1, say('要把成就上传到社区吗?', 23), P('bh', 48, 0) + utf('陈仓村') + utf('成就')),
             ifc(8, 0, say('你帮了村里不少忙,送你100点成就值!', 23), P('bh', 67, 100), POINTS_SHOW, setc(8)))),
    (24, seq(say('要回到标题画面吗?没有存档的进度会丢失。', 24), choice(('回标题', [TITLE]), ('留下', [])))),
    (25, seq(ifc(10, 0, chest(802, 2), setc(10)))),
]
ACTORS401 = [
    actor(10, '村长', 'npc', 8, 32, 1), actor(11, '宝箱', 'box', 5, 36, 1, fixed=1),
    actor(12, '于小雪', 'r1', 11, 34, 1, face=1), actor(13, '商人', 'npc2', 3, 33, 1, face=0),
    actor(14, '记录点', 'npc2', 3, 31, 1, face=0), actor(15, '富翁', 'npc', 13, 36, 1, face=1),
    actor(16, '客栈老板', 'npc', 16, 33, 1, face=1),
    actor(17, '野狼', 'mon', 7, 25, 3, ai=1, rng=2, fight=(RICH | 5 << 16, 20, 21, 0)),
    actor(18, '山妖', 'yao', 15, 26, 1), actor(19, '', '', 9, 38, 2, vis=0, through=1),
    actor(20, '守卫', 'npc', 14, 22, 1), actor(21, '珍贵宝箱', 'box', 3, 26, 1, fixed=1),
    actor(22, '书生', 'npc2', 16, 31, 1, face=1), actor(23, '长老', 'npc2', 12, 31, 1),
    actor(24, '老道', 'npc2', 16, 37, 1, face=1), actor(25, '宝箱', 'box', 10, 15, 1, fixed=1),
]

MAP402 = [
    '###############', '#......=......#', '#......:......#', '#......:......#', '#......:......#',
    '#......:......#', '#..##..:..##..#', '#......:......#', '#......:......#', '#..,,,,,,,,,..#',
    '#..,,,,,,,,,..#', '#..,,,,,,,,,..#', '#..,,,,,,,,,..#', '#..,,,,,,,,,..#', '#..,,,,,,,,,..#',
    '#.............#', '#...~~~.......#', '#...~~~....##.#', '#.............#', '###############']
SCRIPTS402 = [
    (-1, seq(music(2))),
    (30, seq(warp(401, 9, 37))),
    (33, seq(say('前面的草丛里常有妖怪出没,小心点。', 33), say('打不过就逃跑,回村里住店休息。', 33))),
]
GRASS = (RICH | 5 << 16 | 2 << 8 | 2, 23, 21, 0)  # battle music 5, backgrounds 2_t / 2_b
ACTORS402 = [actor(30, '', '', 7, 1, 2, vis=0, through=1), actor(33, '樵夫', 'npc', 10, 4, 1, face=1),
             actor(31, '', '', 5, 12, 3, vis=0, through=1, fight=GRASS),
             actor(32, '', '', 9, 12, 3, vis=0, through=1, fight=GRASS)]

MAP403 = ['#' * 15] + ['#' + '.' * 13 + '#'] * 18 + ['#' * 15]

# ----------------------------------------------------------------------------- texts
LABELS = {0: '装备', 1: '确定', 2: '取消', 3: '什么也没有', 7: '法术', 8: '物品', 9: '状态', 10: '帮助',
          11: '系统', 12: '存档', 13: '读档', 14: '返回', 16: '攻击', 17: '绝技', 18: '逃跑', 19: '武器',
          20: '头盔', 21: '铠甲', 22: '护腕', 23: '鞋子', 24: '饰品', 25: '法宝', 26: '灵兽', 27: '逃跑成功',
          28: '等级', 29: '经验', 30: '金钱不足', 31: '获得', 32: '金钱', 33: '生命', 34: '战斗', 35: '经验值',
          36: '灵力', 37: '级', 38: '体力', 39: '全员', 40: '个', 41: '升到', 42: '结果', 43: '攻击力',
          44: '防御力', 45: '敏捷', 46: '金', 47: '木', 48: '水', 49: '火', 50: '土', 51: '任务', 52: '队伍',
          53: '使用', 54: '丢弃', 55: '卖出', 56: '买入', 57: '开', 58: '关', 59: '音量', 60: '防御',
          61: '被封印了,无法使用绝技!', 62: '怒气未满,不能使用绝技!', 63: '逃跑失败', 64: '这场战斗无法逃跑!',
          65: '学会了', 66: '法宝经验', 67: '全军覆没', 68: '陈靖仇一行人倒在了旅途之中……胜败乃兵家常事,请重新振作,再次踏上征程吧!',
          69: '2/4/6/8移动,5键对话或调查,左软键打开菜单,9键回顾任务。', 70: '声音', 71: '被封印了,无法施法!',
          76: '体', 77: '捕捉', 78: '成功', 79: '失败'}
TIPS = ['提示:和村民对话,常能得到有用的东西。', '提示:血少时记得吃金创药,或者去客栈住店。',
        '提示:敌人血量低于一半时,才有机会捕捉。', '提示:怒气满了就能使用绝技。']
HELP = ['2/4/6/8或方向键:移动', '5键或确认键:对话、调查、确定', '左软键:打开主菜单(法术、物品、装备、状态、任务、系统)',
        '右软键:秘籍', '9键:回顾当前任务', '0键:开关不遇敌', '战斗中按5选择指令,2/8选择目标。']


def main():
    put('/t.dat', strings([LABELS.get(i, '-') for i in range(80)]))
    put('/tips.dat', strings(TIPS))
    put('/help.dat', strings(HELP))
    put('/lmagic.dat', P('bB3hB2h', 2, 3, 100, 101, 102, 2, 101, 103))   # spell learned per level
    put('/i.dat', item_db())
    put('/item15.dat', P('h', len(SKILLS)) + b''.join(SKILLS))
    put('/monster.dat', monster_db())
    put('/c.dat', P('b', 2) + b''.join(P('11h', *row) for row in HERO_GEAR)
        + hero(0, '陈靖仇', '靖仇', True, 1) + hero(1, '于小雪', '小雪', False, 5))

    put('/map/401.m2', m2('陈仓村', MAP401, SCRIPTS401, ACTORS401))
    put('/map/402.m2', m2('村外山林', MAP402, SCRIPTS402, ACTORS402))
    put('/map/403.m2', m2('空地', MAP403, [], [], layers=1))   # one tile layer
    colours = [(70, 160, 70), (30, 80, 30), (200, 180, 120), (50, 90, 200), (230, 60, 230), (30, 120, 50)]
    put('/map/t0.png', png(16 * len(TILES), 16, [(16 * i, 0, 16, 16, c) for i, c in enumerate(colours)]))

    for name, w, h, c in [('npc', 16, 24, ORANGE), ('npc2', 16, 24, PURPLE), ('mon', 16, 16, (120, 20, 20)),
                          ('yao', 16, 24, (70, 0, 100))]:
        put('/ani/%s.ani' % name, walker(name, w, h, c))
    put('/ani/r0.ani', walker('r0', 16, 24, RED, (72, 80)))
    put('/ani/r1.ani', walker('r1', 16, 24, (120, 200, 255), (71, 80)))
    put('/fra/box.fra', fra([(0, 0, 0, 16, 16), (1, 16, 0, 16, 16)], png(32, 16, [(0, 0, 16, 16, BROWN), (16, 0, 16, 16, GOLD)])))
    closed, opened = (False, [(0, 0, -8, -16, 0)]), (False, [(1, 0, -8, -16, 0)])
    put('/ani/box.ani', ani(['box'], {0: closed, 1: opened},    # 0 closed, 1 open, 2 opening
                            {s: [(1, 10)] if s == 1 else [(0, 3), (1, 3)] if s == 2 else [(0, 10)] for s in range(8)}))
    put('/ani/r0_1.ani', fighter('r0b', RED, (250, 200, 180)))
    put('/ani/r1_1.ani', fighter('r1b', (120, 200, 255), (250, 220, 200)))
    for i, size, c in [(20, 32, (120, 60, 40)), (21, 32, (60, 40, 80)), (22, 48, (70, 0, 100)), (23, 32, (40, 110, 40))]:
        put('/ani/r%d.ani' % (280 + i), beast('m%d' % i, size, size, c))
    put('/fra/fx.fra', fra([(k, 32 * k, 0, 32, 32) for k in range(6)] + [(10 + k, 32 * k, 0, 16, 16) for k in range(6)],
                           png(192, 32, [(32 * k, 0, 32, 32, c) for k, c in enumerate(FX)])))
    for anim, k, wide in [(500, 0, 0), (501, 1, 0), (502, 0, 1), (503, 2, 0), (510, 3, 0), (511, 3, 1),
                          (520, 4, 1), (576, 1, 0), (1002, 5, 0)]:
        put('/ani/r%d.ani' % anim, effect(k, wide))
    for n, c in [(0, RED), (1, (120, 200, 255))]:                 # dialogue portraits
        put('/fra/h%d.fra' % n, fra([(0, 0, 0, 48, 64)], box(48, 64, c)))
        put('/ani/head_r%d.ani' % n, ani(['h%d' % n], {0: (False, [(0, 0, -24, -64, 0)])}, {0: [(0, 10)]}))
    put('/fra/face.fra', fra([(0, 0, 0, 12, 12), (1, 12, 0, 2, 6), (2, 14, 0, 2, 2)],
                             png(16, 12, [(0, 0, 12, 12, WHITE), (12, 0, 4, 6, RED)])))
    bang = (False, [(0, 0, -6, 0, 0), (1, 0, -1, 2, 0), (2, 0, -1, 9, 0)])
    put('/ani/m_face.ani', ani(['face'], {0: (False, [(0, 0, -6, 0, 0)]), 1: bang},
                               {0: [(0, 2), (1, 8), (0, 2), (1, 8)], 1: [(0, 8), (1, 8)]}))

    icons = ['atk', 'def', 'sta', 'spd', 'str', 'int', 'phase', 'ph0', 'ph1', 'ph2', 'ph3', 'ph4']
    put('/ic.pak', pak([('border.png', box(8, 8, GOLD)), ('num1.png', digits(60, 8, WHITE)),
                        ('num2.png', digits(50, 7, WHITE)), ('sign.png', box(30, 8, GOLD)),
                        ('numg.png', digits(70, 10, GREEN, 2)), ('numr.png', digits(70, 10, RED, 2)),
                        ('slash.png', box(6, 8, WHITE)), ('money.png', box(12, 12, GOLD)),
                        ('nm.png', box(48, 16, (90, 60, 30))), ('nl.png', box(48, 16, (200, 140, 60))),
                        ('text.png', png(16, 36, [(0, 0, 16, 12, RED), (0, 12, 16, 12, BLUE), (0, 24, 16, 12, GREEN)]))]
                       + [(n + '.png', box(16, 16, c)) for n, c in [('st', GREY), ('o', GREEN), ('r', RED),
                                                                    ('me', BLUE), ('ta', GOLD), ('pointer', WHITE)]]
                       + [(n + '.png', box(12, 12, (40 + 15 * i, 200 - 12 * i, 120))) for i, n in enumerate(icons)]))
    put('/in.png', box(16, 16, GOLD))
    put('/mm.pak', pak([('title.png', png(240, 240, [(20, 60, 200, 60, GOLD)], (120, 20, 20, 255))),
                        ('tp.png', box(40, 40, GOLD)), ('m.png', box(32, 16, (90, 60, 30)))]))
    put('/c.pak', pak([('mmbg.png', box(240, 40, (60, 40, 20))),
                       ('mmtext.png', png(192, 16, [(32 * i + 4, 2, 24, 12, GOLD if i % 2 else WHITE) for i in range(6)])),
                       ('mmp.png', box(36, 20, RED)), ('mm2.png', box(24, 8, GOLD))]))
    backs = [(0, (140, 190, 240), (90, 150, 70)), (1, (60, 20, 40), (80, 50, 30)), (2, (40, 90, 60), (30, 70, 30))]
    put('/b.pak', pak([('%d_%s.png' % (n, p), box(240, 120, c)) for n, t, b in backs for p, c in (('t', t), ('b', b))]
                      + [('bg.png', box(80, 80, (30, 30, 80))), ('status.png', box(156, 12, PURPLE)),
                         ('a.png', box(12, 12, RED)), ('d.png', box(12, 12, BLUE)), ('s.png', box(12, 12, GREEN)),
                         ('up.png', box(8, 12, GREEN)), ('down.png', box(8, 12, RED)), ('miss.png', box(32, 12, GREY)),
                         ('statusBorder.png', box(20, 16, WHITE)), ('angry.png', box(16, 16, RED))]))
    put('/bg.png', box(120, 320, (50, 35, 20)))
    put('/tt.png', png(256, 32, [(32 * i + 2, 2, 28, 28, c) for i, c in
                                 enumerate([RED, GREEN, BLUE, GOLD, PURPLE, ORANGE, WHITE, GREY])]))
    for i, c in enumerate([(30, 30, 120), (120, 30, 30), (30, 120, 30)]):
        put('/logo%d.png' % i, box(120, 60, c))
    put('/sns_logo.png', box(60, 20, BLUE))
    put('/sns_pb.png', box(40, 8, GREEN))

    for n, notes, prog in [(1, '0 4 7 12 7 4 5 9 12 9 7 4', 0), (2, '-3 0 4 9 7 4 2 0 -1 2 4 7', 73),
                           (3, '12 11 7 4 5 7 9 12 16 14 12 7', 48), (5, '0 0 7 7 3 3 10 7 0 3 5 7', 30),
                           (6, '-12 -9 -6 -12 -5 -6 -9 -11 -12', 19), (8, '0 4 7 12 16 19 24', 56)]:
        put('/midi/%d.mid' % n, midi(tune(notes, 96 if n == 6 else 48), prog))


if __name__ == '__main__':
    main()
