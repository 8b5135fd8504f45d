#!/usr/bin/env python3
"""Maven <-> Android glue, run by exec-maven-plugin in generate-sources.
Input : target/aar/main.txt (AARs of compile+runtime scope), target/aar/test.txt (all scopes),
        path lists written by maven-dependency-plugin build-classpath -DincludeTypes=aar.
Output: AAR classes.jar (+ libs/*.jar) unpacked into target/classes (test-only AARs: target/test-classes);
        R.java for the app (package R_PKG) + every AAR package whose code uses its R (Debian aapt, -I framework-res.apk),
        compiled into target/classes; target/assets/database.db built from src/main/sql/database.sql;
        target/resources.ap_ (the resource apk) and
        target/test-classes/com/android/tools/test_config.properties for Robolectric."""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
FW = os.environ.get('FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
FW_API = 29  # API level of Debian's framework-res.apk (Android 10)
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')
RES, ASSETS = os.path.join(base, 'src/main/res'), os.path.join(T, 'assets')
SQL = os.path.join(base, 'src/main/sql/database.sql')
R_PKG = 'com.bravolor.model'  # the code's R; the manifest's package is the application id
def aar_list(name):
    p = os.path.join(T, 'aar', name)
    return [x for x in open(p).read().strip().split(os.pathsep) if x] if os.path.exists(p) else []
main_aars = aar_list('main.txt')
test_only = [p for p in aar_list('test.txt') if p not in main_aars]

# ---- skip when nothing changed -------------------------------------------------------------
h = hashlib.sha1()
for p in [__file__, MANIFEST, SQL] + main_aars + test_only + sorted(glob.glob(RES + '/**', recursive=True)):
    if os.path.isfile(p):
        h.update(p.encode()); h.update(str(os.stat(p).st_mtime_ns).encode())
stamp = os.path.join(T, 'android-prep.stamp')
app_pkg = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
if (os.path.exists(stamp) and open(stamp).read() == h.hexdigest() and os.path.exists(os.path.join(T, 'resources.ap_'))
        and os.path.exists(os.path.join(T, 'classes', R_PKG.replace('.', '/'), 'R.class'))):
    print('android-prep: up to date'); sys.exit(0)

def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                tmp = os.path.join(T, 'aar/tmp.jar')
                with open(tmp, 'wb') as f: f.write(z.read(n))
                with zipfile.ZipFile(tmp) as j:
                    for e in j.namelist():
                        if not (e.endswith('/') or e.startswith(('META-INF/MANIFEST', 'META-INF/versions/'))
                                or e.endswith('module-info.class')):
                            j.extract(e, dest)
                os.remove(tmp)

# ---- 1. classes (fresh: no stale classes of an older AAR version) ------------------------------
for d in ('classes', 'test-classes'):  # prep runs before compile, so wiping the app's classes is harmless
    shutil.rmtree(os.path.join(T, d), ignore_errors=True)
os.makedirs(os.path.join(T, 'aar'), exist_ok=True)
for aar in main_aars: unpack_classes(aar, os.path.join(T, 'classes'))
for aar in test_only: unpack_classes(aar, os.path.join(T, 'test-classes'))

# ---- 2. library resources, rewritten for aapt v1 ---------------------------------------------
dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True, check=True).stdout
FW_ATTRS = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+): flags=0x40000000', dump))  # public attrs
ANY = 'reference|string|integer|boolean|color|float|dimension|fraction'
lib_res, r_packages = [], []
work = os.path.join(T, 'aar/res'); shutil.rmtree(work, ignore_errors=True)
for aar in main_aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        if 'classes.jar' in z.namelist():  # does the library's code use its own R class?
            with open(os.path.join(T, 'aar/tmp.jar'), 'wb') as f: f.write(z.read('classes.jar'))
            with zipfile.ZipFile(os.path.join(T, 'aar/tmp.jar')) as j:
                needle = (pkg.replace('.', '/') + '/R$').encode()
                if any(needle in j.read(e) for e in j.namelist() if e.endswith('.class')):
                    r_packages.append(pkg)
        resfiles = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not resfiles: continue
        dest = os.path.join(work, name)
        for n in resfiles:
            qual = n.split('/')[1]
            m = re.search(r'-v(\d+)$', qual)
            if m and int(m.group(1)) > FW_API: continue  # e.g. values-v31: needs a newer framework
            z.extract(n, dest)
        lib_res.append(os.path.join(dest, 'res'))

files = [f for d in lib_res for f in glob.glob(d + '/**/*.xml', recursive=True)]
macros = {}
for f in files:
    if '/values' in f:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
def unmacro(m):
    v = '@macro/' + m.group(1)
    while v.startswith('@macro/'): v = macros[v[7:]]
    return v
for f in files:
    s = o = open(f, encoding='utf-8').read()
    if '/values' in f:
        s = re.sub(r'<id name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)  # aapt2-only tag
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)                             # aapt2-only tag
        s = re.sub(r'<dimen name="([^"]+)">\s*([0-9.]+%p?)\s*</dimen>',                       # 30% as a dimen
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
        s = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', s)          # re-declared android attr
        s = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', s)
        # android attrs newer than API 29: a local attr android_X keeps the R field name Styleable_android_X
        new = sorted(set(n for n in re.findall(r'<attr name="android:(\w+)"', s) if n not in FW_ATTRS))
        if new:
            s = re.sub(r'<attr name="android:(\w+)"', lambda m: m.group(0) if m.group(1) in FW_ATTRS
                       else '<attr name="android_%s"' % m.group(1), s)
            s = re.sub(r'(<resources[^>]*>)', lambda m: m.group(1) + ''.join(
                '\n    <attr name="android_%s" format="%s"/>' % (n, ANY) for n in new), s, count=1)
        s = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',                          # style items too
                   lambda m: m.group(0) if m.group(1) in FW_ATTRS else '', s)
    if '/layout' in f:
        s = s.replace('"@id/', '"@+id/')                                                         # forward id refs
    if '@macro/' in s:
        s = re.sub(r'@macro/(\w+)', unmacro, s)
    if s != o:
        open(f, 'w', encoding='utf-8').write(s)

# ---- 3. the database asset the helper copies, from its readable SQL source ----------------------
shutil.rmtree(ASSETS, ignore_errors=True)
if os.path.exists(SQL):
    import sqlite3
    os.makedirs(ASSETS)
    con = sqlite3.connect(os.path.join(ASSETS, 'database.db'))
    con.executescript(open(SQL, encoding='utf-8').read())
    con.commit(); con.close()

# ---- 4. aapt: R.java + resource apk ----------------------------------------------------------
gen = os.path.join(T, 'generated-sources/r'); shutil.rmtree(gen, ignore_errors=True); os.makedirs(gen)
ap = os.path.join(T, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--custom-package', R_PKG, '-M', MANIFEST, '-I', FW, '-J', gen, '-F', ap, '-S', RES]
for d in lib_res: cmd += ['-S', d]
if os.path.isdir(ASSETS): cmd += ['-A', ASSETS]
if r_packages: cmd += ['--extra-packages', ':'.join(r_packages)]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.exit('aapt failed:\n' + r.stdout + r.stderr)
rfiles = glob.glob(gen + '/**/R.java', recursive=True)
for f in rfiles:  # aapt's javadoc is ~80% of the bytes: drop it, javac gets faster
    src = open(f, encoding='utf-8').read()
    open(f, 'w', encoding='utf-8').write(re.sub(r'\n\s*\n', '\n', re.sub(r'/\*.*?\*/', '', src, flags=re.S)))
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', os.path.join(T, 'classes')] + rfiles, check=True)

# ---- 5. tell Robolectric where the resources are ---------------------------------------------
cfg = os.path.join(T, 'test-classes/com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(cfg), exist_ok=True)
with open(cfg, 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (MANIFEST, ap, R_PKG))
    if os.path.isdir(ASSETS): f.write('android_merged_assets=%s\n' % ASSETS)
open(stamp, 'w').write(h.hexdigest())
print('android-prep: %d AARs (%d test-only), R for %s + %d library packages' % (
    len(main_aars), len(test_only), R_PKG, len(r_packages)))
