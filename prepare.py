"""Build step run by Maven before compiling (see pom.xml).

Installs Capacitor Android from npm, unpacks the AARs that Maven copied to target/aar (their
classes go to target/classes), links all resources with Debian's aapt, writes one R class per
library package from aapt's symbols, and points Robolectric at the linked resources.
"""
import os, re, subprocess, zipfile

T = os.path.abspath("target")
CAP = os.path.abspath("node_modules/@capacitor/android/capacitor/src/main")
if not os.path.isdir(CAP):
    subprocess.run(["npm", "ci", "--no-audit", "--no-fund"], check=True)

res, libs = ["src/main/res", CAP + "/res"], {"com.getcapacitor.android": None}
for name in sorted(os.listdir(T + "/aar")):
    if not name.endswith(".aar"):
        continue
    out = T + "/aar/" + name[:-4]
    with zipfile.ZipFile(T + "/aar/" + name) as aar:
        aar.extractall(out)
    libjars = ["libs/" + j for j in os.listdir(out + "/libs")] if os.path.isdir(out + "/libs") else []
    for jar in ["classes.jar"] + libjars:
        if os.path.exists(out + "/" + jar):
            with zipfile.ZipFile(out + "/" + jar) as z:
                z.extractall(T + "/classes", [n for n in z.namelist() if n.endswith(".class") and "module-info" not in n])
    if os.path.isdir(out + "/res"):
        res.append(out + "/res")
        for d, _, files in os.walk(out + "/res/"):
            for f in files:
                if d.endswith("/values") or "/values-" in d:
                    p = os.path.join(d, f)
                    s = open(p, encoding="utf-8").read()
                    s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
                    s = s.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
                    open(p, "w", encoding="utf-8").write(s)
    package = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
    own = set()
    if os.path.exists(out + "/R.txt"):
        own = {tuple(line.split()[1:3]) for line in open(out + "/R.txt") if line.strip()}
    libs[package] = libs.get(package, set()) | own

os.makedirs(T + "/r", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", CAP + "/assets",
       "-F", T + "/resources.ap_", "-J", T + "/r", "--output-text-symbols", T + "/r"]
for d in res:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)

symbols = [line.split(None, 3) for line in open(T + "/r/R.txt") if line.strip()]
for package, own in libs.items():
    classes = {}
    for kind, type_, name, value in symbols:
        if own is None or (type_, name) in own:
            value = "{" + value.strip(" {}\n") + "}" if kind == "int[]" else value.strip()
            classes.setdefault(type_, []).append("public static final %s %s = %s;" % (kind, name, value))
    out = T + "/generated-sources/r/" + package.replace(".", "/")
    os.makedirs(out, exist_ok=True)
    with open(out + "/R.java", "w") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for type_, fields in classes.items():
            f.write("public static final class %s {\n%s\n}\n" % (type_, "\n".join(fields)))
        f.write("}\n")

config = T + "/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(config + "/test_config.properties", "w") as f:
    f.write("android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s\n"
            "android_merged_assets=%s/assets\nandroid_custom_package=com.prisavio.app\n"
            % (T, os.path.abspath("src/main/AndroidManifest.xml"), CAP))
