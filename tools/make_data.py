#!/usr/bin/env python3
"""Writes the game's data files and placeholder images into src/main/resources/.

Run from anywhere: python3 tools/make_data.py. Standard library only. Every format below is the
one its Java reader reads (big-endian, DataInputStream); the reader is named at each writer.
The images are flat-colour placeholders of the sizes the code cuts them by.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- writer helpers ----

def u8(v):
    return struct.pack('>B', v & 0xFF)


def s16(v):
    return struct.pack('>H', v & 0xFFFF)


def s32(v):
    return struct.pack('>I', v & 0xFFFFFFFF)


def s64(v):
    return struct.pack('>Q', v & 0xFFFFFFFFFFFFFFFF)


def utf(s):
    b = s.encode('utf-8')  # Java's modified UTF-8 is the same for these characters
    return s16(len(b)) + b


def shorts(values):
    """short n, n shorts."""
    return s16(len(values)) + b''.join(s16(v) for v in values)


def offset_table(records):
    """u2 count, int offset of each record after the first (counted from the table's end), the records.
    Id n reads entry n % 10 - 1, so the record for a units digit of 0 comes first at offset 0."""
    offsets, pos = [], 0
    for r in records:
        pos += len(r)
        offsets.append(pos)
    return s16(len(records) - 1) + b''.join(s32(o) for o in offsets[:-1]) + b''.join(records)


def png(w, h, colours):
    """An RGB PNG cut into len(colours) vertical stripes of equal width, one flat colour each."""
    row = bytearray()
    for x in range(w):
        row += bytes(colours[x * len(colours) // w])
    raw = b''.join(b'\0' + bytes(row) for _ in range(h))

    def chunk(kind, data):
        return s32(len(data)) + kind + data + s32(zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


files = {}


def write(path, data):
    files[path] = data


GREY = (128, 128, 128)

# ---- sprites (SpriteAnimation.read / the SpriteAnimation(String,int,boolean) constructor) ----


def sprite_tables(fw, fh, cols, nframes, actions, dx, dy):
    """Rects, frames and cells of a sheet of nframes cells fw x fh (cols per row); frame f shows
    rect f at (dx, dy); actions[a] lists the frames of action a."""
    rects = s32(nframes) + b''.join(s32(v) for f in range(nframes)
                                   for v in ((f % cols) * fw, (f // cols) * fh, fw, fh))
    frames = u8(nframes) + b''.join(b'\0\0' + u8(1) + s16(f) + s16(0) + s16(dx) + s16(dy)
                                    for f in range(nframes))
    cells = u8(len(actions)) + b''.join(u8(0) + u8(len(a)) + b''.join(u8(f) + u8(0) for f in a)
                                        + s16(0) + s16(0) for a in actions)
    return rects + frames + cells


def sheet(base, colour, fw, fh, cols, nframes, actions, dx, dy):
    """Writes base.png for a sheet; returns the tables."""
    rows = (nframes + cols - 1) // cols
    write(base + '.png', png(fw * min(cols, nframes), fh * rows, [colour]))
    return sprite_tables(fw, fh, cols, nframes, actions, dx, dy)


def single_sprite(base, colour, fw=16, fh=16, nframes=1, actions=None, dx=None, dy=None):
    """base.bin: UTF base, rects, frames, cells (the image is base + ".png")."""
    actions = actions or [[a % nframes] for a in range(12)]
    tables = sheet(base, colour, fw, fh, 4, nframes, actions,
                   -fw // 2 if dx is None else dx, -fh if dy is None else dy)
    write(base + '.bin', utf(base) + tables)


# Walkers: frames 0-3 stand and 4-7 step, facing down, left, right, up; actions 0-3 stand,
# 4-7 walk, 8-11 fly.
WALK = [[d] for d in range(4)] + [[d, 4 + d] for d in range(4)] + [[d] for d in range(4)]
# Battle bodies: 0 idle, 1-2 hurt, 3 attack, 4, 5 item, 6 weak, 7 dead, 8 cast, 9, 10, 11.
BODY = [[0, 1] for _ in range(12)]

# The /a pack: one record per template id (the map actors' templateId).
TEMPLATES = [
    ('/a_hero0', (200, 60, 60), 16, 24, 8, WALK),     # 0 牧云枫
    ('/a_hero1', (60, 160, 220), 16, 24, 8, WALK),    # 1 洛阳
    ('/a_hero2', (60, 180, 80), 16, 24, 8, WALK),     # 2 冷谦
    ('/a_npc', (200, 170, 90), 16, 24, 8, WALK),      # 3 townsfolk
    ('/a_chest', (150, 90, 30), 16, 16, 2, [[0], [1]]),  # 4 chest: 0 shut, 1 open
    ('/a_door', (90, 60, 40), 32, 16, 1, [[0]]),      # 5 exit
    ('/a_save', (120, 220, 255), 16, 24, 1, [[0]]),   # 6 save point
    ('/a_monster', (120, 40, 140), 24, 24, 8, WALK),  # 7 monster
]


def sprite_pack():
    """/a (SpriteAnimation.loadSprites): u2 count; per template: short size, then UTF image path (with
    .png), boolean animated (false), rects, frames, cells."""
    out = s16(len(TEMPLATES))
    for base, colour, fw, fh, n, actions in TEMPLATES:
        body = utf(base + '.png') + u8(0) + sheet(base, colour, fw, fh, 4, n, actions, -fw // 2, -fh)
        out += s16(len(body)) + body
    write('/a', out)


def single_sprites():
    for i, colour in enumerate([(200, 60, 60), (60, 160, 220), (60, 180, 80)]):
        single_sprite('/f_role0%d' % (i + 1), colour, 24, 48, 2, BODY)   # menu and battle bodies
    single_sprite('/f_enemy01', (150, 70, 40), 32, 40, 2, BODY)
    single_sprite('/f_enemy02', (90, 90, 90), 40, 32, 2, BODY)
    single_sprite('/f_effect1', (255, 220, 120), 32, 32, 2, [[0, 1]] * 12, -16, -16)
    single_sprite('/f_skill', (255, 120, 60), 32, 32, 2, [[0, 1]] * 12, -16, -16)
    single_sprite('/ui_ballsel', (255, 255, 200), 16, 16, 1, None, -8, -8)
    single_sprite('/ui_point', (255, 255, 0), 8, 8, 1, None, -4, -8)
    single_sprite('/a_feng', (200, 200, 220), 240, 40, 1, None, 0, 0)
    single_sprite('/u_06', (180, 150, 90), 16, 16, 1, None, -8, -8)      # 0 window 2 arrow 3 logo 4 ok 5 close
    single_sprite('/4444', (90, 60, 30), 32, 16, 1, None, -16, -8)
    # The title waits for the decoration to reach frame 2 (GameMenu.showTitleMenu).
    single_sprite('/ui_fengmian', (220, 200, 160), 120, 60, 3, [[0, 1, 2]], -60, -30)
    single_sprite('/huo1', (255, 100, 0), 16, 16, 1, None, -8, -8)
    for name in ['01', '02', '03_1', '03_2', '04']:                      # dialog portraits
        single_sprite('/a_rolehead' + name, (210, 180, 150), 48, 64, 1, None, -24, -32)


# ---- images the code slices (sizes from the drawing code) ----

IMAGES = {
    '/cg1.png': (240, 240, (40, 50, 80)),          # intro cover, over the water's top
    '/cg2.png': (240, 100, (40, 80, 140)),         # intro water, waved 100 rows
    '/u_lizi.png': (60, 40, (240, 240, 255)),      # snowflake rects up to x 60, y 40
    '/ui_trailer.png': (60, 51, (0, 0, 0)),
    '/ui_menu.png': (80, 8 * 19, GREY),            # title menu rows of 19 px, entries 0-7
    '/u_25.png': (24, 10, GREY),                   # scroll bar: thumb x 0-12, cap x 13-23
    '/u_18.png': (16, 6, GREY),                    # separator: even width
    '/u_27.png': (32, 8, GREY),                    # frame: four equal tiles
    '/ui_rightmenu.png': (96, 20, GREY),           # one icon column per menu tab (4)
    '/ui_roleattname.png': (64, 48, GREY),         # three rows, one per role
    '/ui_attnamestr.png': (30, 60, GREY),          # five label rows
    '/ui_attnamestr_2.png': (40, 60, GREY),        # five label rows
    '/ui_bignumber.png': (72, 14, (255, 255, 255)),    # "0123456789/-" cells 6 x 7, two rows
    '/ui_smallnumber.png': (48, 10, (255, 255, 255)),  # cells 4 x 5, two rows
    '/ui_atticon.png': (16, 16, GREY),
    '/ui_itemicon.png': (30 * 24, 24, GREY),       # 30 icon columns
    '/ui_itemsel.png': (24, 24, (255, 255, 0)),
    '/ui_moneysign.png': (10, 10, (255, 200, 0)),
    '/ui_gas.png': (16, 40, GREY),
    '/ui_gasBack.png': (16, 40, (255, 80, 40)),
    '/ui_batbignum.png': (19 * 13, 26, (255, 80, 80)),    # digit d from cell d + 1, 19 px
    '/ui_batsmallnum.png': (14 * 13, 17, (80, 255, 80)),  # 14 px cells
    '/ui_attdefbuficon.png': (32, 16, GREY),       # two halves
    '/ui_smallhead_0.png': (24, 24, (200, 60, 60)),
    '/ui_smallhead_1.png': (24, 24, (60, 160, 220)),
    '/ui_smallhead_2.png': (24, 24, (60, 180, 80)),
    '/ui_b1.png': (3 * 64, 64, GREY),              # three cells, one per role
    '/ui_b0.png': (5 * 24, 2 * 24, GREY),          # command ring 5 x 2 cells
    '/ui_1.png': (120, 120, (90, 60, 120)),        # gallery pictures, one per gallery entry
    '/ui_2.png': (120, 120, (60, 120, 90)),
    '/bg_0.png': (240, 320, (70, 110, 60)),        # battle backgrounds
    '/bg_1.png': (240, 320, (110, 90, 60)),
    '/t_town.png': (64, 16, [(70, 140, 60), (190, 170, 110), (120, 80, 60), (50, 90, 200)]),
    '/t_field.png': (64, 16, [(60, 120, 50), (160, 150, 90), (100, 100, 100), (40, 80, 190)]),
}
for i in range(1, 6):
    IMAGES['/gujing0%d.png' % i] = (80, 80, (160, 140, 100))   # intro picture frames
for i in range(1, 5):
    IMAGES['/cg_%d.png' % i] = (160, 120, (100, 80 + 20 * i, 120))  # intro pictures, credits


def images():
    for path, (w, h, colour) in IMAGES.items():
        write(path, png(w, h, colour if isinstance(colour, list) else [colour]))


# ---- item tables (ItemTable.loadTable / loadRecord) ----

def record(sub, name, desc, rmb, b=(), s=(), i=(), f=(), n=(), bt=(), st=(), bl=(), extra=None):
    """byte subtype; UTF name; UTF desc; short rmb; then byte-counted blocks: bytes, shorts, ints,
    booleans, UTFs, byte rows, short rows, byte list; skills add a byte row, one skipped byte and
    four UTF extra texts."""
    out = u8(sub) + utf(name) + utf(desc) + s16(rmb)
    out += u8(len(b)) + b''.join(u8(v) for v in b)
    out += u8(len(s)) + b''.join(s16(v) for v in s)
    out += u8(len(i)) + b''.join(s32(v) for v in i)
    out += u8(len(f)) + b''.join(u8(1 if v else 0) for v in f)
    out += u8(len(n)) + b''.join(utf(v) for v in n)
    out += u8(len(bt)) + b''.join(u8(len(r)) + b''.join(u8(v) for v in r) for r in bt)
    out += u8(len(st)) + b''.join(u8(len(r)) + b''.join(s16(v) for v in r) for r in st)
    out += u8(len(bl)) + b''.join(u8(v) for v in bl)
    if extra is not None:
        row, texts = extra
        out += u8(len(row)) + b''.join(u8(v) for v in row) + u8(0) + b''.join(utf(t) for t in texts)
    return out


def table(path, records):
    write(path, s16(len(records)) + b''.join(records))


STATS4 = [[0, 0, 0, 0], [0, 0, 0, 0]]   # statTable / statLimits rows, covering the heroes' rows


def item_tables():
    # /i0 equipment. Subtype 0 weapon: b level fields, s buy sell atkMin atkMax accuracy critical.
    table('/i0', [
        record(0, '木剑', '攻击力5-8', 0, b=[0, 1], s=[100, 50, 5, 8, 0, 0], n=['木剑'], st=[[0]],
               bl=[0, 0, 0, 0, 0, 0]),
        # 1 armour: s buy sell defense magicDefense dodge critical maxHp maxMp.
        record(1, '布衣', '防御力4', 0, b=[1], s=[80, 40, 4, 2, 0, 0, 10, 0], st=STATS4, bl=[1, 0, 0, 0]),
        # 2 treasure: b level slot, s buy sell atkMin atkMax def dodge crit maxHp maxMp speed luck mdef;
        # byte list style, slot (stock subtype), quality, sound.
        record(2, '玉佩', '闪避+5%', 0, b=[1, 0], s=[300, 150, 0, 0, 2, 500, 300, 0, 0, 1, 0, 0],
               n=['玉佩'], st=STATS4, bl=[0, 0, 0, 0]),
    ])
    # /i1 goods. 0 recovery: b effectType mpPercent hpPercent effectValue; s buy sell mpBonus hpBonus
    # effectAmount; f special revive; byte list useArea.
    table('/i1', [
        record(0, '金创药', '恢复30%生命', 0, b=[0, 0, 30, 0], s=[50, 25, 0, 20, 0], f=[0, 0], bl=[0]),
        record(0, '还魂丹', '复活并恢复50%生命', 0, b=[0, 0, 50, 0], s=[200, 100, 0, 0, 0], f=[0, 1], bl=[0]),
        # 2 cure: s buy sell; f freeze burn confusion escape special.
        record(2, '清心散', '解除异常状态', 0, b=[0], s=[60, 30], f=[1, 1, 1, 0, 0], bl=[0]),
        # 3 key item: s buy sell; f keyItem; n note; byte list kind.
        record(3, '通行令', '出入关卡的凭证', 0, s=[0, 0], f=[1], n=['关卡凭证'], bl=[0]),
        # 1 manual: b level; s buy sell skill; byte list useArea, owner (0 any).
        record(1, '剑谱', '习得破空斩', 0, b=[1], s=[500, 250, 0], bl=[0, 0]),
    ])
    # /i2 skills; every record ends with the effect sprite's action row and four texts, the
    # first naming the effect sprite (/f_skill.bin). A hero's skill hits for damage% of its
    # spirit pool (maxHp, 100) plus the bonus (Hero.computeDamage), an enemy's of its attack.
    fx = ([0], ['f_skill', '', '', ''])
    table('/i2', [
        # 0 damage: b castAnim hitAnim castSound effectType effectId hitSound; s mpCost hpCost
        # cooldown damage% damageBonus hits range; f canMiss ignoreDef field battle learnable;
        # byte list useArea range element hitEffect ultimate status chance rounds combo.
        record(0, '破空斩', '敌方单体伤害，定身一回合', 0, b=[0, 0, 0, 0, 0, 0], s=[-10, 0, 0, 10, 10, 1, 0],
               f=[1, 0, 0, 1, 1], n=['', ''], bl=[3, 0, 0, 0, 0, 1, 100, 1, 0], extra=fx),
        # 1 support: b heal% healType castAnim hitAnim castSound effectType buff% buffRounds; s healBonus
        # healLimit mpCost hpCost cooldown buffBonus hits range; f revive capture canMiss ignoreDef
        # field battle learnable; byte list useArea buffType ultimate status chance rounds combo.
        record(1, '回春术', '我方单体恢复，防御提升两回合', 0, b=[30, 0, 0, 0, 0, 0, 20, 2], s=[10, 0, -15, 0, 1, 0, 1, 0],
               f=[0, 0, 0, 0, 1, 1, 1], n=['', ''], bl=[0, 0, 0, 0, 0, 0, 0], extra=fx),
        record(0, '烈焰掌', '敌方全体火攻，灼烧两回合', 0, b=[0, 0, 0, 0, 0, 0], s=[-20, 0, 1, 10, 5, 1, 0],
               f=[1, 0, 0, 1, 1], n=['', ''], bl=[5, 0, 2, 0, 0, 3, 100, 2, 0], extra=fx),
        # 2 passive: b level trigger chance target; s atkMin atkMax def dodge crit luck maxHp maxMp
        # speed range; byte list element ultimate.
        record(2, '金钟罩', '防御+5', 0, b=[1, 0, 100, 0], s=[0, 0, 5, 0, 0, 0, 0, 0, 0, 0], st=STATS4,
               n=['', ''], bl=[0, 0], extra=fx),
        record(0, '妖爪', '敌方单体伤害', 0, b=[0, 0, 0, 0, 0, 0], s=[0, 0, 1, 110, 5, 1, 0],
               f=[1, 0, 0, 1, 0], n=['', ''], bl=[3, 0, 0, 0, 0, 0, 0, 0, 0], extra=fx),
        record(0, '合击', '敌方全体伤害', 0, b=[0, 0, 0, 0, 0, 0], s=[0, 0, 0, 20, 10, 1, 0],
               f=[0, 0, 0, 1, 0], n=['', ''], bl=[5, 0, 0, 0, 1, 0, 0, 0, 1], extra=fx),
        # status 1 restrained, 2 confused, 3 burning (Unit.finishHit), for the given rounds
        record(0, '迷魂咒', '敌方单体混乱两回合', 0, b=[0, 0, 0, 0, 0, 0], s=[-10, 0, 1, 5, 0, 1, 0],
               f=[0, 0, 0, 1, 1], n=['', ''], bl=[3, 0, 0, 0, 0, 2, 100, 2, 0], extra=fx),
    ])


# ---- roles, party, enemies, groups (Unit/Hero/Enemy.readFrom, PartyBase/Party.load, EnemyGroup) ----

def unit(name, sprite, level, hp, atk, dfn, spd, luck, magic, spirit, init, div, height, skills):
    """UTF name; UTF body sprite; short level hp attack defense speed luck magic spirit initiative
    divisor height; shorts skill ids; short 0 attribute rows."""
    return (utf(name) + utf(sprite) + b''.join(s16(v) for v in
            (level, hp, atk, dfn, spd, luck, magic, spirit, init, div, height)) + shorts(skills) + s16(0))


def hero(name, sprite, skills, gender, title):
    """Unit part; short maxHp maxMp gender maxRage hpGrowth (skipped) attack defense speed luck
    magic spirit growth; shorts skipped; shorts counters; UTF title; then GameData's boolean: the
    role fights (enters the battle roster when it joins)."""
    return (unit(name, sprite, 1, 120, 20, 8, 10, 9000, 500, 10, 10, 2, 48, skills)
            + b''.join(s16(v) for v in (100, 50, gender, 100, 12, 0, 3, 2, 1, 0, 0, 1))
            + shorts([]) + shorts([]) + utf(title) + u8(1))


def roles_and_party():
    write('/r', s16(3) + hero('牧云枫', '/f_role01', [0, 3], 0, '少侠')
          + hero('洛阳', '/f_role02', [1, 6], 1, '公主') + hero('冷谦', '/f_role03', [2], 0, '剑客'))
    # /p: goods (id, count); equipment (id, count, subtype = level); active ids; start map id;
    # four skipped short lists.
    goods = [(0, 3), (1, 1)]
    equipment = [(0, 1, 0)]
    write('/p', s16(len(goods)) + b''.join(s16(i) + s16(n) for i, n in goods)
          + s16(len(equipment)) + b''.join(s16(i) + s16(n) + s16(sub) for i, n, sub in equipment)
          + shorts([0]) + s16(1) + shorts([]) * 4)


def enemies():
    """/e: short n; per enemy short size + (Unit part; short exp; short reward; byte n (item id,
    rate%); byte m (equipment id, rate%)). /g: u2 count; per group byte n + n enemy ids."""
    recs = [
        unit('山贼', '/f_enemy01', 2, 150, 14, 3, 8, 8500, 300, 5, 5, 2, 40, [4])
        + s16(30) + s16(300) + u8(1) + s16(0) + s16(100) + u8(1) + s16(0) + s16(100),
        unit('野狼', '/f_enemy02', 1, 120, 10, 2, 12, 8500, 300, 5, 8, 2, 32, [])
        + s16(20) + s16(240) + u8(0) + u8(0),
        unit('狼王', '/f_enemy02', 4, 150, 18, 6, 10, 9000, 800, 5, 6, 2, 32, [4])
        + s16(80) + s16(150) + u8(1) + s16(1) + s16(100) + u8(0),
    ]
    write('/e', s16(len(recs)) + b''.join(s16(len(r)) + r for r in recs))
    groups = [[0, 1], [1, 1], [2]]
    write('/g', s16(len(groups)) + b''.join(u8(len(g)) + b''.join(s16(e) for e in g) for g in groups))


# ---- the table file /t (GameData.loadTables) ----

def tables():
    exp = [100 + 60 * i * i for i in range(100)]            # exp to leave level i
    combos = [([0, 2], [5])]                                 # 破空斩 + 烈焰掌 -> 合击
    shops = [([1, 0], [0, 1, 2]), ([0, 0], [0, 1, 2])]        # ({mode 1 goods / 0 equipment, flag}, ids)
    bgs = [(0, '/bg_0.png'), (1, '/bg_1.png')]
    level_bg = [1, 1, 0]                                     # per map id; index 0 adds /a_feng
    gallery = [(-1, '序章', '？？？', '少侠牧云枫离开村子。'), (40, '冷谦', '未解锁', '冷谦加入了队伍。')]
    out = s16(len(exp)) + b''.join(s32(v) for v in exp)
    out += s16(len(combos)) + b''.join(shorts(a) + shorts(b) for a, b in combos)
    out += s16(len(shops)) + b''.join(shorts(a) + shorts(b) for a, b in shops)
    out += shorts([0, 1])                                    # battle shop goods
    out += s16(len(bgs)) + b''.join(s32(i) + utf(p) for i, p in bgs)
    out += s16(len(level_bg)) + bytes(level_bg)
    out += s16(len(gallery)) + b''.join(s16(v) + utf(a) + utf(b) + utf(c) for v, a, b, c in gallery)
    write('/t', out)


# ---- map scripts (GameMap.runScriptBlock / runAction: shorts only) ----

def flat(*parts):
    out = []
    for p in parts:
        out += flat(*p) if isinstance(p, (list, tuple)) else [p]
    return out


def V(n):          # value: constant
    return [0, n]


TRUE = [1, 0]      # condition: AND of nothing


def EQ(var, n):    # condition: variable == n
    return [0, 2, var, 0, 0, n]


def act(code, *ops):
    """short len (bytes of code and operands), short code, operands."""
    ops = flat(*ops)
    return [2 * (1 + len(ops)), code] + ops


def block(actions):
    return [0, len(actions)] + flat(*actions)


def IF(cond, then, otherwise=()):
    return act(4, 0, cond, block(then), block(otherwise))


def body(cond, *actions):
    """A script: condition, action count, actions."""
    return flat(cond, len(actions), *actions)


def SET(var, n): return act(1, 2, var, V(n))
def PLACE(a, x, y): return act(10, V(a), V(x), V(y))
def POSE(a, action): return act(8, V(a), V(action))
def CUTSCENE(trailer, i): return act(24, V(trailer), V(i))
def GOTO(m, x, y, d): return act(25, V(m), V(x), V(y), V(d))
def TALK(a, text, who): return act(26, V(a), V(text), V(who))
def HINT(text, frames=30): return act(27, V(frames), V(text))
def CHOICE(var, q, options): return act(37, 2, var, V(0), V(q), V(options))
def CONFIRM(var, q): return act(38, 2, var, V(q))
def TITLE_MENU(): return act(44)
def ITEM(kind, i, n, var): return act(52, V(kind), V(i), V(n), 0, var)
def BATTLE(var, group, escape, tip): return act(57, 0, var, V(group), V(escape), V(0), V(tip))
def STEP(n): return act(58, V(n))          # the task's number
def TASK(text): return act(59, V(text))
def JOIN(h): return act(61, V(h))
def LEAVE(h): return act(62, V(h))
def MONEY(var, n): return act(66, 0, var, V(n))
def SHOP(i): return act(67, V(0), V(i))
def SAVE(): return act(70)
def UNLOCK(var, kind): return act(95, V(kind), 0, var)
def STEAL(var): return act(63, 0, var)      # the steal skill, bought here while unlearned


class Strings(list):
    def __call__(self, text):
        if text not in self:
            self.append(text)
        return self.index(text)


def actor(template, x, y, action=0, flags=0, hero=-1, bounds=(-8, -6, 8, 0), speed=0, script=None):
    """Sprite.load: short template x y action; int flags; byte layer; byte heroId; 4 short bounds;
    short speed; byte n props; short byteLen + script."""
    script = script or []
    return (s16(template) + s16(x) + s16(y) + s16(action) + s32(flags) + u8(0) + u8(hero)
            + b''.join(s16(v) for v in bounds) + s16(speed) + u8(0) + s16(2 * len(script))
            + b''.join(s16(v) for v in script))


def game_map(name, tile_map, templates, strings, actors, cutscenes, scripts, bands=()):
    """GameMap.readMapData: UTF name; short tile map id; byte 2 + 2 long sprite masks; byte n + band
    ends; shorts... strings; actors; cutscenes (tracks, then their action streams); scripts
    (byte n event types, short byteLen + shorts)."""
    mask = sum(1 << t for t in templates)
    out = utf(name) + s16(tile_map) + u8(2) + s64(mask) + s64(0)
    out += u8(len(bands)) + bytes(bands)
    out += s16(len(strings)) + b''.join(utf(s) for s in strings)
    out += s16(len(actors)) + b''.join(actors)
    out += s16(len(cutscenes))
    for tracks, _ in cutscenes:
        out += u8(len(tracks)) + b''.join(s16(2 * len(t)) + b''.join(s16(v) for v in t) for t in tracks)
    for _, stream in cutscenes:
        out += s16(2 * len(stream)) + b''.join(s16(v) for v in stream)
    out += s16(len(scripts))
    for events, script in scripts:
        out += u8(len(events)) + bytes(events) + s16(2 * len(script)) + b''.join(s16(v) for v in script)
    return out


ENTER, START = 0, 1
HERO = dict(bounds=(-6, -4, 6, 0), speed=4)
MEMBER = 0x800      # waits inactive until the party takes it in
TOUCH = 1           # runs its script when the hero walks into it


def title_map():
    """Map 0: the start event opens the title menu (which plays the opening on a fresh start);
    New Game clears the variables and changes to the party's start map."""
    s = Strings()
    return game_map('', -1, [], s, [], [], [([START], body(TRUE, TITLE_MENU()))])


def town_map():
    """Map 1, the town: elder (choice into var 10, if/else on it), 洛阳 joins and leaves (vars 30,
    31), chest (var 20), shop 0 or 1 (var 12), save point, door to the field, a thief selling the steal skill (var 62)."""
    s = Strings()
    HERO0, LUOYANG, LENGQIAN, ELDER, CHEST, SHOPKEEPER, SAVEPOINT, DOOR, THIEF = range(9)
    elder = body(TRUE,
                 TALK(ELDER, s('少侠，村外的田野近来不太平。'), s('村长')),
                 CHOICE(10, s('你愿意去看看吗？'), s('愿意|再想想')),
                 IF(EQ(10, 0),
                    [TALK(ELDER, s('好！出了南门便是田野。'), s('村长')), SET(11, 1), STEP(1),
                     TASK(s('去村外的田野看看'))],
                    [TALK(ELDER, s('想好了再来找我。'), s('村长'))]))
    luoyang = body(TRUE, IF(EQ(30, 0),
                            [TALK(LUOYANG, s('带上我一起走吧！'), s('洛阳')), JOIN(1), SET(30, 1)],
                            [CHOICE(31, s('要我留在村里吗？'), s('一起走|留下吧')),
                             IF(EQ(31, 1), [TALK(LUOYANG, s('那我在村里等你。'), s('洛阳')), LEAVE(1), SET(30, 0)],
                                [TALK(LUOYANG, s('我们走吧。'), s('洛阳'))])]))
    chest = body(TRUE, IF(EQ(20, 0),
                          [ITEM(1, 0, 2, 21), MONEY(21, 500), SET(20, 1), POSE(CHEST, 1),
                           HINT(s('得到金创药×2和500两'))],
                          [HINT(s('箱子是空的'))]))
    shop = body(TRUE, TALK(SHOPKEEPER, s('客官看看吧。'), s('掌柜')), CHOICE(12, s('买些什么？'), s('药品|兵器')),
                IF(EQ(12, 0), [SHOP(0)]), IF(EQ(12, 1), [SHOP(1)]))
    save = body(TRUE, CONFIRM(60, s('要记录进度吗？')), IF(EQ(60, 1), [SAVE()]))
    door = body(TRUE, GOTO(2, 240, 420, 3))
    thief = body(TRUE, TALK(THIEF, s('妙手空空，一学便会。'), s('神偷')), STEAL(62),
                 IF(EQ(62, 1), [TALK(THIEF, s('去吧，施展你的身手。'), s('神偷'))]))
    actors = [
        actor(0, 160, 300, hero=0, **HERO),
        actor(1, 220, 140, hero=1, script=luoyang),
        actor(2, 160, 300, flags=MEMBER, hero=2),
        actor(3, 100, 140, script=elder),
        actor(4, 260, 240, script=chest, bounds=(-8, -12, 8, 0)),
        actor(3, 60, 240, script=shop),
        actor(6, 160, 100, script=save),
        actor(5, 160, 400, flags=TOUCH, script=door, bounds=(-16, -10, 16, 0)),
        actor(3, 260, 330, script=thief),
    ]
    enter = body(TRUE, IF(EQ(20, 1), [POSE(CHEST, 1)]),
                 IF(EQ(40, 1), [TASK(s('打败田野里的山贼'))],
                    [IF(EQ(11, 0), [TASK(s('和村长谈谈'))], [TASK(s('去村外的田野看看'))])]))
    return game_map('清风村', 1, [0, 1, 2, 3, 4, 5, 6], s, actors, [], [([ENTER], enter)], bands=[0])


def field_map():
    """Map 2, the field: on first entry 冷谦 walks up in a cutscene and joins (var 40); a monster
    starts battle group 0 (var 41 result, var 42 beaten); the gatekeeper asks for the paid unlock 3
    (var 50, var 51 passed); the south exit leads back to town."""
    s = Strings()
    HERO0, LUOYANG, LENGQIAN, MONSTER, GATEKEEPER, EXIT = range(6)
    monster = body(TRUE, BATTLE(41, 0, 1, 1),
                   IF(EQ(41, 1), [SET(42, 1), PLACE(MONSTER, -1000, -1000), HINT(s('击退了山贼'))]))
    gate = body(TRUE, TALK(GATEKEEPER, s('前方是禁地，需要通行许可。'), s('守关人')),
                UNLOCK(50, 0),
                IF(EQ(50, 1), [SET(51, 1), PLACE(GATEKEEPER, 280, 120), TALK(GATEKEEPER, s('请过。'), s('守关人'))],
                   [TALK(GATEKEEPER, s('没有许可，不能通过。'), s('守关人'))]))
    back = body(TRUE, GOTO(1, 160, 350, 3))
    actors = [
        actor(0, 240, 420, hero=0, **HERO),
        actor(1, 200, 420, flags=MEMBER, hero=1),
        actor(2, 240, 200, flags=MEMBER, hero=2),
        actor(7, 120, 260, flags=TOUCH, script=monster, bounds=(-10, -10, 10, 0)),
        actor(3, 240, 120, script=gate),
        actor(5, 240, 480, flags=TOUCH, script=back, bounds=(-16, -10, 16, 0)),
    ]
    # Cutscene 0: track [actor, keyframes (time, x, y, state, action entry or -1)]; 冷谦 walks down
    # (action 4) and stops facing down; the last keyframe runs the stream's one entry.
    walk = [LENGQIAN, 0, 0, 0, 4, -1, 40, 240, 360, 0, 0]
    stream = [0] + TALK(LENGQIAN, s('在下冷谦，愿助一臂之力。'), s('冷谦'))
    enter = body(TRUE, IF(EQ(42, 1), [PLACE(MONSTER, -1000, -1000)]),
                 IF(EQ(51, 1), [PLACE(GATEKEEPER, 280, 120)]))
    start = body(EQ(40, 0), POSE(LENGQIAN, 0), CUTSCENE(1, 0), JOIN(2), SET(40, 1), STEP(2),
                 TASK(s('打败田野里的山贼')))
    return game_map('田野', 2, [0, 1, 2, 3, 5, 7], s, actors, [([walk], stream)],
                    [([ENTER], enter), ([START], start)], bands=[0])


def maps():
    """/s0 holds maps 0-2: map 0 right after the table, maps 1 and 2 at entries 0 and 1."""
    write('/s0', offset_table([title_map(), town_map(), field_map()]))


# ---- tile maps (TileMap.load, TileLayer.read) ----

def tile_map(background, cols, rows, image, ground, objects):
    """byte flags; int background colour; u8 tile w, h, columns, rows; short layers; per layer:
    byte type (2 ground, 3 objects that block); UTF image; byte frames; byte delay; tiles (-1 none)."""
    out = u8(0) + s32(background) + u8(16) + u8(16) + u8(cols) + u8(rows) + s16(2)
    for kind, tiles in ((2, ground), (3, objects)):
        out += u8(kind) + utf(image) + u8(1) + u8(0) + b''.join(s16(t) for t in tiles)
    return out


def grid(cols, rows, fill, blocks=()):
    """Tiles row-major; blocks are (tile, col0, row0, col1, row1) rectangles, ends included."""
    tiles = [fill] * (cols * rows)
    for t, c0, r0, c1, r1 in blocks:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                tiles[r * cols + c] = t
    return tiles


def tile_maps():
    """/b0 holds tile maps 1 (town, 20 x 25) and 2 (field, 30 x 30); nothing uses id 0."""
    town = tile_map(0x204020, 20, 25, '/t_town.png',
                    grid(20, 25, 0, [(1, 9, 0, 10, 24)]),
                    grid(20, 25, -1, [(2, 1, 1, 4, 3), (2, 15, 1, 18, 3)]))
    field = tile_map(0x203010, 30, 30, '/t_field.png',
                     grid(30, 30, 0, [(1, 14, 0, 15, 29)]),
                     grid(30, 30, -1, [(3, 20, 10, 25, 14), (2, 0, 0, 12, 2), (2, 18, 0, 29, 2)]))
    write('/b0', offset_table([b'', town, field]))


def main():
    sprite_pack()
    single_sprites()
    images()
    item_tables()
    roles_and_party()
    enemies()
    tables()
    maps()
    tile_maps()
    os.makedirs(OUT, exist_ok=True)
    for path, data in sorted(files.items()):
        with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
            f.write(data)
    print('%d files written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
