#!/usr/bin/env python3
"""Prints, folder by folder, the first commit's source files that the pom's <excludes> leave out
of the build (for the README's list)."""
import os, re, sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
pom = open(os.path.join(base, 'pom.xml')).read()
groups = {}
for rel in re.findall(r'<exclude>([^<]+)</exclude>', pom):
    groups.setdefault(os.path.dirname(rel), []).append(os.path.basename(rel))
for folder in sorted(groups):
    names = sorted(groups[folder])
    sys.stdout.write(f"- `{folder}/` ({len(names)}): {', '.join(n[:-3] if n.endswith('.kt') else n for n in names)}\n")
