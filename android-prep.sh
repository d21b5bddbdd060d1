#!/bin/bash
# Usage: android-prep.sh <basedir> <buildDir>
# Unpacks the AARs listed in target/aars.txt, puts their classes on target/classes, builds the
# resource apk + R classes with Debian's aapt, writes Robolectric's test_config.properties.
set -euo pipefail
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_dirs=(-S "$B/src/main/res"); pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true  # file has no final newline
for f in "${aars[@]}"; do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -qo "$f" -d "$d" classes.jar AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$T/classes" -x META-INF/MANIFEST.MF 2>/dev/null || true; }
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# aapt1 (Debian, API 29) cannot read some aapt2-era library resources: patch them
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${res_dirs[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app-res.apk"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=com.norbevex.music.tv
P
