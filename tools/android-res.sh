#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (by extracting classes.jar into target/classes or target/test-classes), compiles all Android
# resources with Debian's aapt into one resource APK + R.java files, and writes the
# com/android/tools/test_config.properties that Robolectric reads.
# Usage: android-res.sh <project root> <build directory> <app package> <extra packages (colon separated)>
set -euo pipefail
BASE=$1 T=$2 APP_PKG=$3 EXTRA=${4:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$BASE/src/main/assets"
res_args=(-S "$BASE/src/main/res")
pkgs=$EXTRA
for kind in main test; do
  [ -d "$T/aar/$kind" ] || continue
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$X/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
      # aapt (v1) does not know the <id name="x"/> shorthand that newer AARs use
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
      res_args+=(-S "$d/res")
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      pkgs=${pkgs:+$pkgs:}$p
    fi
  done
done

# framework-res.apk is API 29, but androidx.core >= 1.7 declares android:lStar (API 31) in a
# styleable. A second -I "android" package that only holds attr lStar at its real id
# (0x01010647) makes aapt generate the real styleable arrays and index fields.
ext=$T/android-ext
mkdir -p "$ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ext/AndroidManifest.xml"
cat > "$ext/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/android-ext.apk"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FW" -I "$ext/android-ext.apk" \
  -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" \
  -F "$T/app-res.apk" 2>&1 | { grep -v -e 'ResourceType W' || true; }
[ -f "$T/app-res.apk" ] || { echo "aapt failed" >&2; exit 1; }

cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=$APP_PKG
PROPS
# The copies are consumed: dependency:copy brings a fresh set next build, so an AAR dropped from
# or re-versioned in the pom never lingers here.
rm -rf "$T/aar"
