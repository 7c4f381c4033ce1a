#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars (and TARGET/test-aars): their classes into TARGET/classes,
# their res/ (rewritten by fix-aar-res.py) into one resource package built by Debian's aapt with the app's
# src/main/res, R sources for the app and every library package, and the file through which Robolectric
# finds that package (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# A library comes before those it depends on (earlier -S folders win with --auto-add-overlay).
ORDER="material appcompat appcompat-resources constraintlayout drawerlayout coordinatorlayout recyclerview
  viewpager2 transition cardview fragment activity emoji2-views-helper emoji2 core core-ktx
  lifecycle-runtime lifecycle-viewmodel savedstate startup-runtime"
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-res" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
packages=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$T/aar/$n"
  for j in "$T/aar/$n/classes.jar" "$T/aar/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$T/classes"; fi
  done
  if [ -s "$T/aar/$n/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)")
  fi
done
# Test-only AARs (Robolectric's androidx.test monitor): classes on the test class path only.
for a in "$T"/test-aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$T/aar/test-$n"
  unzip -qqo "$T/aar/test-$n/classes.jar" -d "$T/test-classes"
done
res_args=(-S "$ROOT/src/main/res")
for n in $ORDER; do
  if [ -d "$T/aar/$n/res" ]; then
    python3 "$ROOT/build/fix-aar-res.py" "$T/aar/$n/res" "$T/aar-res/$n"
    res_args+=(-S "$T/aar-res/$n")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# core's classes read R.styleable.ColorStateListItem_android_lStar; fix-aar-res.py made that attr lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_)lStar( = [0-9]+;)/&\n\1android_lStar\3/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.caldefen.keyboard
PROPS
