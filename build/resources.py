#!/usr/bin/env python3
"""The Android side of the Maven build, run before the compile.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
resources beside them), merges the folders' AndroidManifest.xml files, links every resource with
Debian's aapt into target/resources.ap_ and the R classes into target/generated-sources/r, and
writes the properties through which Robolectric finds them.
Usage: resources.py <project dir> <target dir>
"""
import glob, os, re, subprocess, sys, zipfile

root, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Folders with resources of their own, in the order of precedence.
RES_FOLDERS = ["001_com", "004_gfpsdk", "006_gfpsdk", "stubs"]
# R classes of the base library's stand-ins (their resources are in stubs/).
STUB_PACKAGES = ["com.naver.ads.video", "com.naver.ads.webview"]

unpacked = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


aar_res, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        # aapt knows no <id name="..."/> tag, nor a format given to an android: attribute
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        aar_res.append(res)
        pkg = manifest_package(os.path.join(out, "AndroidManifest.xml"))
        if pkg and pkg not in packages:
            packages.append(pkg)

# One manifest: 001's, with the permissions and application entries of the others.
manifests = [os.path.join(root, f, "src/main/AndroidManifest.xml") for f in RES_FOLDERS]
manifests = [m for m in manifests if os.path.isfile(m)]
merged = open(manifests[0], encoding="utf-8").read()
own_packages = []
for m in manifests:
    text = open(m, encoding="utf-8").read()
    own_packages.append(manifest_package(m))
    if m == manifests[0]:
        continue
    perms = "".join(re.findall(r"\s*<uses-permission[^>]*/>", text))
    app = re.search(r"<application[^>]*>(.*)</application>", text, re.S)
    merged = merged.replace("<application", perms.strip() + "\n    <application", 1) if perms else merged
    if app:
        merged = merged.replace("</application>", app.group(1).strip() + "\n    </application>", 1)
merged_path = os.path.join(target, "AndroidManifest.xml")
open(merged_path, "w", encoding="utf-8").write(merged)

extra = [p for p in own_packages[1:] + STUB_PACKAGES + packages if p != own_packages[0]]
own_res = [os.path.join(root, f, "src/main/res") for f in RES_FOLDERS]
args = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-J", os.path.join(target, "generated-sources", "r"), "-M", merged_path]
for res in [r for r in own_res if os.path.isdir(r)] + aar_res:
    args += ["-S", res]
args += ["--extra-packages", ":".join(dict.fromkeys(extra)), "-I", FRAMEWORK,
         "-F", os.path.join(target, "resources.ap_")]
os.makedirs(os.path.join(target, "generated-sources", "r"), exist_ok=True)
subprocess.run(args, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % merged_path)
    f.write("android_custom_package=%s\n" % own_packages[0])
