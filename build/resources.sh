#!/bin/bash
# Run by Maven (pom.xml, generate-sources) in the project folder. Unpacks the AARs' classes into
# target/classes (test AARs: target/test-classes), builds the app's and the libraries' resources into
# target/resources.ap_ with Debian's aapt, writes the R classes to target/generated-sources/r and
# tells Robolectric where the binary resources are.
set -euo pipefail
T=$PWD/target G=$PWD/target/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Compiled classes of deleted sources would linger (kotlinc doesn't remove them): start afresh.
rm -rf "$T/classes/pl" "$T/test-classes"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/lstar/res/values"
rm -rf "$G" "$T/res" && mkdir -p "$G" "$T/res"

unpack() { # folder of AARs, where their classes go
  for aar in "$1"/*.aar; do
    local n=$(basename "$aar" .aar) d=$T/aar/unpacked/$(basename "$aar" .aar)
    [ "$2/.aar-$n" -nt "$aar" ] && continue
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    touch "$2/.aar-$n"
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# Library resources: aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
libs=() pkgs=()
for aar in "$T"/aar/main/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aar/unpacked/$(basename "$aar" .aar)
  [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
  cp -r "$d/res" "$T/res/$n"
  { grep -rl '<id name=' "$T/res/$n" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  libs+=(-S "$T/res/$n")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
cat > "$T/lstar/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$T/lstar/res/values/values.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

aapt package -f -m --auto-add-overlay -0 ttf -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$T/lstar.apk" \
  -S src/main/res "${libs[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$G" -F "$T/resources.ap_" \
  > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log" >&2; exit 1; }
grep -v '^ResourceType W' "$T/aapt.log" || true

# The app's R.java is committed: its ids must be the ones aapt gave (res/values/public.xml pins them).
ids() { awk '/ class [a-z]+ /{c=$0; sub(/.* class /,"",c); sub(/ .*/,"",c)}
  /int [A-Za-z_0-9]+ *= *0x/{l=$0; sub(/.*int /,"",l); gsub(/[ ;]/,"",l); print c"."l}' "$1" | sort; }
drift=$(comm -23 <(ids src/main/java/pl/brimera/fridgook/R.java) <(ids "$G/pl/brimera/fridgook/R.java"))
[ -z "$drift" ] || { echo "R.java and aapt disagree on: $drift" >&2; exit 1; }
rm "$G/pl/brimera/fridgook/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=pl.brimera.fridgook
X
