#!/usr/bin/env python3
# Writes the editions sample data of the stand-in server into this folder (run it from here):
#   demo/issues.sqlite3        the catalog of organization "demo" (SQLite, as the catalog update
#                              downloads it; served as application/vnd.sqlite3)
#   metadata/<uuid>.json       each issue's download info (where its parts are, and their keys), with
#                              the catalog's is_available_free: the stand-in server refuses it at 0
#   content/<uuid>/metadata.xml  the issue's metadata, AES-128-CBC (PKCS5) with key and iv
#   content/<uuid>/archive.tar   the issue's files, a tar AES-128-CBC (no padding) with key and source_iv
#   covers/<product>.png       cover images
# Cover URLs in the catalog name http://127.0.0.1:00000, which the stand-in server replaces with
# its own address (same length, the port written with five digits). The pages are placeholder
# images: each page's "mdf" file is a PNG of the page and its thumbnail a PNG under the .avif
# name that the reader asks for (see stubs/fi/selbenix/maggionative/).
import os, sqlite3, struct, subprocess, tarfile, io, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
COVER_BASE = "http://127.0.0.1:00000/editions/covers/"
KEY = "000102030405060708090a0b0c0d0e0f"
IV = "f0e1d2c3b4a5968778695a4b3c2d1e0f"
SOURCE_IV = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"

# (uuid, name, product tag, product name, published at, featured until, colour)
ISSUES = [
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000101", "Daily 30.12.2025", "daily", "Demo Daily", "2025-12-30T05:00:00+00:00", None, (30, 90, 160)),
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000102", "Daily 30.1.2026", "daily", "Demo Daily", "2026-01-30T05:00:00+00:00", None, (30, 120, 90)),
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000103", "Daily 2.2.2026", "daily", "Demo Daily", "2026-02-02T05:00:00+00:00", None, (160, 50, 40)),
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000201", "Weekly 5/2026", "weekly", "Demo Weekly", "2026-01-31T05:00:00+00:00", None, (110, 60, 140)),
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000301", "Summer", "supplement", "Demo Supplement", "2026-01-15T05:00:00+00:00", "2099-01-01T00:00:00+00:00", (200, 140, 20)),
    ("6f1c2d3e-4a5b-4c6d-8e7f-000000000302", "Spring", "supplement", "Demo Supplement", "2025-03-01T05:00:00+00:00", "2025-03-08T00:00:00+00:00", (90, 160, 60)),
]
# The issues that are not free (is_available_free 0): the weekly is for subscribers.
NOT_FREE = {"6f1c2d3e-4a5b-4c6d-8e7f-000000000201"}
PAGES = 4


def png(width, height, pixel):
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def page_image(width, height, colour, number):
    """A newspaper-like page: a coloured masthead, grey text lines in two columns, and the page
    number as that many squares at the foot."""
    def pixel(x, y):
        u, v = x / width, y / height
        if v < 0.12:
            return colour
        if 0.9 < v < 0.95 and 0.05 < u < 0.05 + number * 0.06 and (u - 0.05) % 0.06 < 0.04:
            return colour
        in_column = 0.06 < u < 0.47 or 0.53 < u < 0.94
        if in_column and 0.16 < v < 0.86 and int(v * 100) % 3 == 0:
            return (150, 150, 150)
        return (250, 250, 245)
    return png(width, height, pixel)


def aes(data, iv, padding):
    args = ["openssl", "enc", "-aes-128-cbc", "-K", KEY, "-iv", iv] + ([] if padding else ["-nopad"])
    return subprocess.run(args, input=data, capture_output=True, check=True).stdout


def metadata(uuid, name, tag, product, published):
    pages = "".join(f"""
      <page>
        <guid>{uuid[:-3]}{p:03d}</guid>
        <analytics_id>page-{p}</analytics_id>
        <verticalpage width="600" height="800">
          <mdf>file://pages/p{p}.mdf</mdf>
          <bitmap_store>file://pages/p{p}.bs</bitmap_store>
          <text_store>file://pages/p{p}.ts</text_store>
          <thumbnail width="60" height="80">file://thumbnails/p{p}.avif</thumbnail>
        </verticalpage>
      </page>""" for p in range(1, PAGES + 1))
    date = published.replace("T", " ").replace("+00:00", " +0000")
    return f"""<?xml version="1.0" encoding="UTF-8"?>
<issue guid="{uuid}" zoom_enabled="1" use_spreads="1" maximum_zoom_factor="3.0"
       published_date="{date}" display_type="m2021" product_name="{product}" product_tag="{tag}"
       product="demo/{tag}" metadata_version="1" package_version="1">
  <issuedescription>{name}</issuedescription>
  <prerenderportraitsize_unzoomed/>
  <items>
    <item><id>1</id><guid>{uuid}-front</guid><title>Front page</title>{pages[:pages.index("</page>") + 7]}
    </item>
    <item><id>2</id><guid>{uuid}-news</guid><title>News</title>{pages[pages.index("</page>") + 7:]}
    </item>
  </items>
</issue>
""".encode()


def archive(colour):
    out = io.BytesIO()
    with tarfile.open(fileobj=out, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        def add(name, data):
            info = tarfile.TarInfo(name)
            info.size = len(data)
            info.mtime = 1767225600
            tar.addfile(info, io.BytesIO(data))
        for p in range(1, PAGES + 1):
            add(f"pages/p{p}.mdf", page_image(300, 400, colour, p))
            add(f"pages/p{p}.bs", b"")
            add(f"pages/p{p}.ts", b"")
            add(f"thumbnails/p{p}.avif", page_image(60, 80, colour, p))
    data = out.getvalue()
    return data + b"\0" * (-len(data) % 512)


def main():
    os.makedirs(os.path.join(HERE, "demo"), exist_ok=True)
    os.makedirs(os.path.join(HERE, "metadata"), exist_ok=True)
    os.makedirs(os.path.join(HERE, "covers"), exist_ok=True)
    catalog = os.path.join(HERE, "demo", "issues.sqlite3")
    if os.path.exists(catalog):
        os.remove(catalog)
    db = sqlite3.connect(catalog)
    db.execute("CREATE TABLE meta (key TEXT, value TEXT)")
    db.execute("INSERT INTO meta VALUES ('issues_hash', 'demo-1'), ('generation', '1')")
    db.execute("CREATE TABLE issues (uuid TEXT, name TEXT, issue_description TEXT, is_available_free INTEGER, "
               "master_cover_json TEXT, metadata_version INTEGER, package_version INTEGER, org_tag TEXT, "
               "product_name TEXT, product_tag TEXT, published_at TEXT)")
    db.execute("CREATE TABLE issues_ext (uuid TEXT, featured_until TEXT)")
    for uuid, name, tag, product, published, featured, colour in ISSUES:
        cover = f'{{"width": 600, "height": 800, "url": "{COVER_BASE}{uuid}.png"}}'
        free = 0 if uuid in NOT_FREE else 1
        db.execute("INSERT INTO issues VALUES (?, ?, NULL, ?, ?, 1, 1, 'demo', ?, ?, ?)",
                   (uuid, name, free, cover, product, tag, published))
        if featured:
            db.execute("INSERT INTO issues_ext VALUES (?, ?)", (uuid, featured))
        with open(os.path.join(HERE, "covers", uuid + ".png"), "wb") as f:
            f.write(page_image(150, 200, colour, 1))
        content = os.path.join(HERE, "content", uuid)
        os.makedirs(content, exist_ok=True)
        with open(os.path.join(content, "metadata.xml"), "wb") as f:
            f.write(aes(metadata(uuid, name, tag, product, published), IV, True))
        with open(os.path.join(content, "archive.tar"), "wb") as f:
            f.write(aes(archive(colour), SOURCE_IV, False))
        with open(os.path.join(HERE, "metadata", uuid + ".json"), "w") as f:
            f.write(f"""{{
  "archive_url": "${{BASE_URL}}/editions/content/{uuid}/archive.tar",
  "metadata_url": "${{BASE_URL}}/editions/content/{uuid}/metadata.xml",
  "variant_name": "m2021",
  "metadata_version": 1,
  "package_version": 1,
  "key": "{KEY}",
  "iv": "{IV}",
  "source_iv": "{SOURCE_IV}",
  "is_available_free": {free}
}}
""")
    db.commit()
    db.close()


main()
