#!/usr/bin/env python3
"""aapt1 cannot read <macro> resources (AAPT2 only): inline each @macro/name and drop the tags."""
import os, re, sys

res = sys.argv[1]
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
values = {}
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
for path in files:
    text = open(path, encoding='utf-8').read()
    if '<macro' in text:
        values.update(macro.findall(text))
        open(path, 'w', encoding='utf-8').write(macro.sub('', text))
if values:
    ref = re.compile(r'@macro/([A-Za-z0-9_]+)')
    for path in files:
        text = open(path, encoding='utf-8').read()
        if '@macro/' in text:
            open(path, 'w', encoding='utf-8').write(ref.sub(lambda m: values[m.group(1)], text))
