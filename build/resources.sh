#!/usr/bin/env bash
# Resources step: unpacks the AARs that Maven resolved (target/aars.txt, written by
# maven-dependency-plugin), puts their classes into target/classes, and runs Debian's aapt
# over src/main/res and every AAR's res. It writes R for the app and for each library package,
# the resource APK that Robolectric's binary resource mode loads, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
IFS=: read -r -a aars < "$T/aars.txt" || true
for aar in "${aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$T/classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && packages+=("$pkg")
  # the old support library brings classes only: androidx holds the same resources
  [[ $aar == */com/android/support/* ]] && continue
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then res_args+=(-S "$dir/res"); fi
done
# aapt 1 reads no <id> tags, no attr named twice in one styleable, no format on an android: attr,
# and no @id that its layout declares further down; aapt2, which built the AARs, does
python3 - "$T/aars" <<'PY'
import glob, re, sys
for f in glob.glob(sys.argv[1] + '/*/res/layout*/*.xml'):
    s = open(f, encoding='utf-8').read()
    t = s.replace('"@id/', '"@+id/')
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
for f in glob.glob(sys.argv[1] + '/*/res/values*/*.xml'):
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr name="([^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return '\n'.join(out)
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
PY
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=lct.vdispatch.appBase
PROPS
