#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin wrote the AAR paths:
# unpacks the AARs' classes, makes every R class with aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/classes" "$B/test-classes" "$B/aar" "$B/r-src"
mkdir -p "$B/classes" "$B/test-classes" "$B/aar" "$B/r-src"
tr ':' '\n' < "$B/aar-runtime.txt" | sort -u > "$B/aar-main.lst"
tr ':' '\n' < "$B/aar-test.txt" | sort -u | comm -23 - "$B/aar-main.lst" > "$B/aar-test.lst"
RES=() PKGS=()
unpack() { # $1: AAR, $2: folder its classes go to
  local d p j
  d=$B/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  p=${p%%$'\n'*}
  if [ -n "$p" ]; then PKGS+=("$p"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=.../> nor framework resources newer than API 29.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar|@android:color\/system_/d' {} +
    RES+=(-S "$d/res")
  fi
}
while read -r a; do if [ -n "$a" ]; then unpack "$a" "$B/classes"; fi; done < "$B/aar-main.lst"
while read -r a; do if [ -n "$a" ]; then unpack "$a" "$B/test-classes"; fi; done < "$B/aar-test.lst"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${RES[@]}" \
  --extra-packages "$EXTRA" -I "$FW" -J "$B/r-src" -F "$B/resources.ap_"
find "$B/r-src" -name '*.java' > "$B/r-src.lst"
javac -nowarn -encoding UTF-8 -d "$B/classes" @"$B/r-src.lst"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belvetec.ang
EOF
