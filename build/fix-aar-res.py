"""Rewrites a copy of an AAR's res/ folder into a form that Debian's aapt (v1, Android 10) accepts.

Usage: fix-aar-res.py SRC_RES DEST_RES
- drops qualifier folders for API levels above 29 (aapt's framework is API 29);
- <id name=x/> tags become <item type="id" name=x/>, and every @id/x that a file uses is declared;
- <macro> definitions are expanded at their uses (@macro/x) and dropped;
- <dimen> values in percent become fraction items;
- a declare-styleable <attr name="android:x" format=..> loses the format (aapt refuses redeclaring it),
  and android:lStar (API 31) becomes the library's own attr lStar.
"""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
shutil.rmtree(dst, ignore_errors=True)
os.makedirs(dst)
macros, ids, files = {}, set(), []
for d in sorted(os.listdir(src)):
    m = re.search(r'-v(\d+)(?:-|$)', d)
    if m and int(m.group(1)) > 29:
        continue
    os.makedirs(os.path.join(dst, d))
    for f in os.listdir(os.path.join(src, d)):
        p = os.path.join(src, d, f)
        if not f.endswith('.xml'):
            shutil.copy(p, os.path.join(dst, d, f))
            continue
        text = open(p, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
        files.append((os.path.join(dst, d, f), text))
for out, text in files:
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    for _ in range(3):
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<id name=("[^"]+")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<dimen name=("[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name=\1>\2</item>', text)
    if '<declare-styleable' in text:
        text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="lStar" format="float"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = text.replace('?android:attr/lStar', '?attr/lStar').replace('android:lStar=', 'lStar=')
    ids.update(re.findall(r'"@(?:\+)?id/([A-Za-z0-9_]+)"', text))
    open(out, 'w', encoding='utf-8').write(text)
os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
with open(os.path.join(dst, 'values', 'zz_declared_ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids):
        f.write('  <item type="id" name="%s"/>\n' % i)
    f.write('</resources>\n')
