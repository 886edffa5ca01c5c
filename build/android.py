#!/usr/bin/env python3
"""Does for Maven what the Android Gradle plugin would: puts the classes of each AAR on the class
path, rewrites the libraries' res so that Debian's aapt (v1) reads it, runs aapt to make R and the
resource apk, and writes the test_config.properties that Robolectric reads.

Usage (run by the pom in generate-sources): android.py <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MAIN = os.path.join(ROOT, 'src', 'main')


def extract_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.upper().startswith('META-INF/') and not name.startswith('META-INF/services/'):
                continue
            jar.extract(name, dest)


def unpack(aar, classes_dir, res_root):
    """Classes into classes_dir; res into res_root/<name>/res. Gives the R package or None."""
    name = os.path.splitext(os.path.basename(aar))[0]
    package = None
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with z.open(entry) as f:
                    extract_jar(f, classes_dir)
        if res_root and any(n.startswith('res/') and not n.endswith('/') for n in names):
            for entry in names:
                if entry.startswith('res/') and not entry.endswith('/'):
                    z.extract(entry, os.path.join(res_root, name))
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            manifest = z.read('AndroidManifest.xml').decode()
            if rtxt.strip():
                package = re.search(r'package="([^"]+)"', manifest).group(1)
    return name, package


def rewrite_res(res):
    """The rewrites that aapt v1 needs in res made by newer tools."""
    used_ids = set()
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            used_ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
            if os.path.basename(folder).startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
                if new != text:
                    open(path, 'w', encoding='utf-8').write(new)
    if used_ids:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_used_ids.xml'), 'w', encoding='utf-8') as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in sorted(used_ids):
                out.write('    <item type="id" name="%s"/>\n' % i)
            out.write('</resources>\n')


def main():
    framework = sys.argv[1]
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    res_root = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)

    main_dir = os.path.join(TARGET, 'aars', 'main')
    test_dir = os.path.join(TARGET, 'aars', 'test')
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    packages, res_dirs = [], []
    for aar in main_aars:
        name, package = unpack(os.path.join(main_dir, aar), classes, res_root)
        if package and package not in packages and package != 'com.solviren.lite':
            packages.append(package)
        lib_res = os.path.join(res_root, name, 'res')
        if os.path.isdir(lib_res):
            rewrite_res(lib_res)
            res_dirs.append(lib_res)
    if os.path.isdir(test_dir):
        for aar in sorted(os.listdir(test_dir)):
            if aar not in main_aars:
                unpack(os.path.join(test_dir, aar), test_classes, None)

    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(MAIN, 'AndroidManifest.xml'), '-S', os.path.join(MAIN, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(MAIN, 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', framework, '-J', r_dir, '-F', apk]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)

    config_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\n' % os.path.join(MAIN, 'AndroidManifest.xml'))
        out.write('android_resource_apk=%s\n' % apk)
        out.write('android_custom_package=com.solviren.lite\n')


if __name__ == '__main__':
    main()
