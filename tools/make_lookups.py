#!/usr/bin/env python3
"""Writes the colour lookup images the filters map through (standard library only).

A lookup is a square PNG of levels x levels tiles, one per blue level, red across and green down
each tile (as the engine's TextureFilter reads it). For each filter of assets/filter_pack_*.json that
names a "texture", the look below (by filter name) is written to assets/filter/<pack>/<texture>; the
filter's "color" is the tint. Also writes the editor's whitening lookup res/raw/lu_cs05.png.
These paths are under ../src/main from this folder.
Run from anywhere: python3 make_lookups.py
"""
import glob, json, os, struct, zlib

MAIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")

# name: (saturation, contrast, brightness, tint amount, fade)
LOOKS = {
    "Mono": (0.0, 1.1, 0.0, 0.0, 0.0), "Warm": (1.05, 1.0, 0.03, 0.35, 0.0),
    "Cool": (1.0, 1.0, 0.0, 0.35, 0.0), "Vivid": (1.5, 1.15, 0.0, 0.0, 0.0),
    "Lagoon": (1.1, 1.05, 0.0, 0.45, 0.0), "Surf": (0.95, 1.0, 0.05, 0.4, 0.0),
    "Palm": (1.1, 1.0, 0.0, 0.35, 0.0), "Film": (0.7, 0.9, 0.0, 0.3, 0.12),
    "Dusk": (0.9, 1.1, -0.1, 0.45, 0.0), "Neon": (1.5, 1.2, 0.0, 0.35, 0.0),
    "Brooklyn": (0.85, 1.15, 0.0, 0.35, 0.0), "SoHo": (0.75, 0.9, 0.05, 0.35, 0.08),
    "Harlem": (0.9, 1.2, -0.05, 0.35, 0.0), "Silk": (0.9, 0.95, 0.12, 0.3, 0.0),
    "Glow": (1.1, 1.0, 0.15, 0.35, 0.0), "Velvet": (1.1, 1.15, -0.05, 0.4, 0.0),
    "IN02": (1.0, 1.0, 0.1, 0.4, 0.0), "Soft": (0.9, 0.85, 0.12, 0.3, 0.05),
    "Peach": (1.0, 1.0, 0.1, 0.4, 0.0), "Milk": (0.8, 0.9, 0.2, 0.3, 0.05),
    "Blush": (1.0, 1.0, 0.08, 0.4, 0.0), "Cream": (0.9, 0.95, 0.12, 0.4, 0.0),
    "Honey": (1.15, 1.05, 0.05, 0.5, 0.0), "Berry": (1.1, 1.1, -0.03, 0.45, 0.0),
}


def luma(r, g, b):
    return 0.299 * r + 0.587 * g + 0.114 * b


def look(name, color):
    sat, contrast, bright, amount, fade = LOOKS[name]
    tint = [int(color[i:i + 2], 16) / 255 for i in (1, 3, 5)]
    chroma = [t - luma(*tint) for t in tint]

    def f(r, g, b):
        c = [(v - 0.5) * contrast + 0.5 for v in (r, g, b)]
        c = [v + bright * (1 - v) if bright > 0 else v * (1 + bright) for v in c]
        y = luma(*c)
        c = [y + (v - y) * sat + amount * k for v, k in zip(c, chroma)]
        return [fade + v * (1 - fade) for v in c]
    return f


def whitening(r, g, b):
    """Lightens, the more the closer the colour is to a skin tone (red over green over blue)."""
    skin = max(0.0, min(1.0, 8 * min(r - g, g - b)))
    power = 1.6 + 0.8 * skin
    c = [1 - (1 - v) ** power for v in (r, g, b)]
    y = luma(*c)
    return [y + (v - y) * (1 - 0.3 * skin) for v in c]


def write(path, f, levels):
    tiles = int(round(levels ** 0.5))
    size = levels * tiles
    rows = []
    for py in range(size):
        row = []
        for px in range(size):
            blue = (py // levels) * tiles + px // levels
            r, g, b = f(px % levels / (levels - 1), py % levels / (levels - 1), blue / (levels - 1))
            row += [max(0, min(255, round(v * 255))) for v in (r, g, b)]
        # PNG filter type 1 (Sub): each byte less the one a pixel to its left; gradients pack small
        rows.append(bytes([1] + [(v - (row[i - 3] if i >= 3 else 0)) & 255 for i, v in enumerate(row)]))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


for pack_file in sorted(glob.glob(os.path.join(MAIN, "assets", "filter_pack_*.json"))):
    pack = json.load(open(pack_file))
    for item in pack["filters"]:
        if item.get("texture"):
            write(os.path.join(MAIN, "assets", "filter", pack["name"].lower(), item["texture"]), look(item["name"], item["color"]), 64)
write(os.path.join(MAIN, "res", "raw", "lu_cs05.png"), whitening, 64)
