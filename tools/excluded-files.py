#!/usr/bin/env python3
"""Prints, folder by folder, the first commit's source files that the pom's <includes> leave out
of the build (for the README's list)."""
import fnmatch, os, re, sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
pom = open(os.path.join(base, 'pom.xml')).read()
includes = re.findall(r'<include>([^<]+)</include>', pom)
src = os.path.join(base, 'src/main/java')
groups = {}
for d, _, fs in os.walk(src):
    for f in fs:
        rel = os.path.relpath(os.path.join(d, f), src)
        if not any(fnmatch.fnmatch(rel, p) or fnmatch.fnmatch(rel, p.replace('/**/', '/')) for p in includes):
            groups.setdefault(os.path.dirname(rel), []).append(f)
for folder in sorted(groups):
    names = sorted(groups[folder])
    sys.stdout.write(f"- `{folder}/` ({len(names)}): {', '.join(n[:-3] if n.endswith('.kt') else n for n in names)}\n")
