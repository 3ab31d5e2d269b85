#!/usr/bin/env bash
# Build step, run by Maven (generate-sources) with Capacitor's src/main as its argument.
# Links the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource APK that
# Robolectric loads, writes the R classes of Capacitor and of each AAR's package (the app's own R.java
# stays), and puts each AAR's classes.jar on the class paths (test-aars on the test one only).
set -euo pipefail
cd "$(dirname "$0")"
cap=$1
t=$PWD/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/aapt"

res=()
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  case $aar in
    "$t"/test-aars/*) (cd "$t/test-classes" && jar xf "$d/classes.jar") ;;
    *) (cd "$t/classes" && jar xf "$d/classes.jar") ;;
  esac
  [ -d "$d/res" ] || continue
  # aapt 1 takes an id only as <item type="id">.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done

cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" --extra-packages "$pkgs"
rm "$t/generated-sources/aapt/com/dorvotor/game/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dorvotor.game
EOF
