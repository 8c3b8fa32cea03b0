#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Usage: android_res.py PROJECT_DIR BUILD_DIR M2_REPO

- Unpacks each AAR that copy-dependencies left in BUILD_DIR/aars (main: aars/main, test-only: the
  rest of aars/all): classes.jar and libs/*.jar go into BUILD_DIR/classes (test-only AARs into
  BUILD_DIR/test-classes), res/ is copied with the rewrites Debian's aapt (v1) needs.
- Builds a tiny "android" package holding the framework names newer than framework-res.apk
  (API 29) that the libraries use, with their real ids read from android-all.
- Runs one aapt package: R.java for the app and com.solrinix.genesis_core (same ids), R.txt,
  and the resource apk (with the assets); then one R.java per library from its R.txt.
- Writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

PROJECT, BUILD, M2 = sys.argv[1:4]
APP_PACKAGE = "za.co.melsania.binutility"
CORE_PACKAGE = "com.solrinix.genesis_core"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = os.path.join(M2, "org/robolectric/android-all/15-robolectric-14663667-2/"
                               "android-all-15-robolectric-14663667-2.jar")
WORK = os.path.join(BUILD, "aar")
CLASSES = os.path.join(BUILD, "classes")
TEST_CLASSES = os.path.join(BUILD, "test-classes")
GEN = os.path.join(BUILD, "generated-sources", "r")
# Libraries whose resources win over the others when names clash (after the app's own).
FIRST = ["material", "appcompat", "appcompat-resources"]


def run(cmd):
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode != 0:
        sys.stderr.write(res.stdout + res.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return res.stdout


def aar_name(path):
    return os.path.basename(path)[:-len(".aar")]


def unpack(aar, classes_dir):
    dest = os.path.join(WORK, aar_name(aar))
    stamp = os.path.join(dest, ".done")
    if os.path.exists(stamp) and os.path.exists(os.path.join(classes_dir, ".aar-" + aar_name(aar))):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    os.makedirs(classes_dir, exist_ok=True)
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if info.filename.endswith(".class"):
                        z.extract(info, classes_dir)
    fix_res(dest)
    open(os.path.join(classes_dir, ".aar-" + aar_name(aar)), "w").close()
    open(stamp, "w").close()
    return dest


def fix_res(dest):
    """Copies res/ to res-fixed/ with the rewrites aapt v1 needs (each turns into the same entry
    aapt2 would make)."""
    src = os.path.join(dest, "res")
    out = os.path.join(dest, "res-fixed")
    if not os.path.isdir(src):
        return
    shutil.copytree(src, out)
    files = [os.path.join(d, f) for d, _, fs in os.walk(out) for f in fs if f.endswith(".xml")]
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for f, t in texts.items():
        for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', t, re.S):
            macros[m.group(1)] = m.group(2).strip()
    declared_ids = set()
    for f, t in texts.items():
        declared_ids.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', t))
        declared_ids.update(re.findall(r'<id\s+name="([^"]+)"', t))
    for f, t in texts.items():
        n = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', "", t, flags=re.S)
        for _ in range(3):
            n = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), n)
        n = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', n)
        n = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', n)
        n = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>',
                   r'<item type="dimen" name="\1" format="fraction">\2</item>', n)
        n = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', n)
        n = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', n)
        if n != t:
            open(f, "w", encoding="utf-8").write(n)
    rtxt = os.path.join(dest, "R.txt")
    ids = []
    if os.path.exists(rtxt):
        for line in open(rtxt):
            p = line.split()
            if len(p) >= 3 and p[1] == "id" and p[2] not in declared_ids:
                ids.append(p[2])
    if ids:
        values = os.path.join(out, "values")
        os.makedirs(values, exist_ok=True)
        with open(os.path.join(values, "zz_aar_ids.xml"), "w") as w:
            w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in ids:
                w.write('    <item type="id" name="%s"/>\n' % i)
            w.write("</resources>\n")


def package_of(dest):
    manifest = os.path.join(dest, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        return None
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def framework_stub(res_dirs):
    """An "android" package with the framework names newer than API 29 that the libraries use,
    under their real ids, so that they resolve against SDK 35 at run time."""
    colors, attrs = set(), set()
    for d in res_dirs:
        for root, _, fs in os.walk(d):
            for f in fs:
                if f.endswith(".xml"):
                    t = open(os.path.join(root, f), encoding="utf-8").read()
                    colors.update(re.findall(r'@android:color/(system_\w+)', t))
                    attrs.update(re.findall(r'android:(?:attr/)?(lStar|windowOptOutEdgeToEdgeEnforcement)\b', t))
    ids = {}
    for kind, names in (("attr", attrs), ("color", colors)):
        if not names:
            continue
        out = run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + kind])
        for m in re.finditer(r'public static final int (\w+) = (-?\d+);', out):
            if m.group(1) in names:
                ids[(kind, m.group(1))] = int(m.group(2)) & 0xffffffff
    stub = os.path.join(BUILD, "android-stub")
    shutil.rmtree(stub, ignore_errors=True)
    os.makedirs(os.path.join(stub, "res", "values"))
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(stub, "res", "values", "values.xml"), "w") as w:
        w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (kind, name), value in sorted(ids.items()):
            if kind == "attr":
                w.write('    <attr name="%s" format="float|boolean"/>\n' % name)
            else:
                w.write('    <color name="%s">#ff000000</color>\n' % name)
            w.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        w.write("</resources>\n")
    apk = os.path.join(stub, "android-stub.apk")
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(stub, "AndroidManifest.xml"),
         "-S", os.path.join(stub, "res"), "-I", FRAMEWORK_RES, "-F", apk])
    return apk


def read_rtxt(path):
    entries = {}
    for line in open(path):
        p = line.rstrip("\n").split(" ", 3)
        if len(p) == 4:
            entries[(p[1], p[2])] = (p[0], p[3])
    return entries


def library_r(package, lib_rtxt, app_entries):
    types = {}
    for line in open(lib_rtxt):
        p = line.split(" ", 3)
        if len(p) == 4 and (p[1], p[2]) in app_entries:
            types.setdefault(p[1], []).append(p[2])
    if not types:
        return
    d = os.path.join(GEN, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as w:
        w.write("/* Made by tools/android_res.py from this library's R.txt, with the app's ids. */\n")
        w.write("package %s;\n\npublic final class R {\n" % package)
        for t in sorted(types):
            w.write("    public static final class %s {\n" % t)
            for name in types[t]:
                jtype, value = app_entries[(t, name)]
                if jtype == "int[]":
                    w.write("        public static int[] %s = %s;\n" % (name, value))
                else:
                    w.write("        public static int %s = %s;\n" % (name, value))
            w.write("    }\n")
        w.write("}\n")


def main():
    main_aars = sorted(os.path.join(BUILD, "aars", "main", f)
                       for f in os.listdir(os.path.join(BUILD, "aars", "main")) if f.endswith(".aar"))
    main_names = {os.path.basename(a) for a in main_aars}
    all_dir = os.path.join(BUILD, "aars", "all")
    test_aars = sorted(os.path.join(all_dir, f) for f in os.listdir(all_dir)
                       if f.endswith(".aar") and f not in main_names)
    libs = [(unpack(a, CLASSES), a) for a in main_aars] + [(unpack(a, TEST_CLASSES), a) for a in test_aars]

    def rank(item):
        base = re.sub(r'-[\d.]+(-\w+)?$', "", aar_name(item[1]))
        return (FIRST.index(base) if base in FIRST else len(FIRST), base)

    res_dirs = [os.path.join(PROJECT, "src", "main", "res")]
    res_dirs += [os.path.join(d, "res-fixed") for d, a in sorted(libs, key=rank)
                 if os.path.isdir(os.path.join(d, "res-fixed"))]
    stub_apk = framework_stub(res_dirs[1:])

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    aapt_dir = os.path.join(BUILD, "aapt")
    os.makedirs(aapt_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(PROJECT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK_RES, "-I", stub_apk,
           "--extra-packages", CORE_PACKAGE, "-J", GEN,
           "--output-text-symbols", aapt_dir,
           "-F", os.path.join(BUILD, "resources.ap_")]
    assets = os.path.join(PROJECT, "src", "main", "assets")
    # The app's assets, then each library's (pdfbox-android reads its fonts and cmaps from there).
    for d in [assets] + [os.path.join(d, "assets") for d, a in libs]:
        if os.path.isdir(d):
            cmd += ["-A", d]
    for d in res_dirs:
        cmd += ["-S", d]
    run(cmd)

    app_entries = read_rtxt(os.path.join(aapt_dir, "R.txt"))
    done = {APP_PACKAGE, CORE_PACKAGE}
    for d, a in libs:
        package = package_of(d)
        rtxt = os.path.join(d, "R.txt")
        if package and package not in done and os.path.exists(rtxt):
            done.add(package)
            library_r(package, rtxt, app_entries)

    cfg = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as w:
        w.write("android_merged_manifest=%s\n" % os.path.join(PROJECT, "src", "main", "AndroidManifest.xml"))
        w.write("android_resource_apk=%s\n" % os.path.join(BUILD, "resources.ap_"))
        w.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
