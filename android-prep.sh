#!/bin/sh
# Makes the AARs that maven-dependency-plugin copied into $T/aar usable by plain Maven + Robolectric:
#  - their classes.jar go into $T/classes (so kotlinc/javac/surefire see them),
#  - their res/ are merged with src/main/res by Debian's aapt into $T/resources.ap_ (+ assets),
#  - R classes for every AAR package are generated and compiled (androidx code needs them),
#  - com/android/tools/test_config.properties tells Robolectric where that apk is.
set -eu
B=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk
S="" P=""; mkdir -p "$T/classes"
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  (cd "$T/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Debian's aapt (v1, Android 10) knows neither the <id name=.../> shorthand nor API 31's android:lStar.
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#; /name="android:lStar"/d' "$T"/aar/*/res/values/values.xml
# Nor API 34's foregroundServiceType "specialUse": aapt gets a copy without it.
sed 's/ android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
rm -rf "$T/r"; mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S "$B/src/main/res" $S \
  -A "$B/src/main/assets" -I "$FW" --extra-packages "${P#:}" -J "$T/r" -F "$T/resources.ap_"
rm "$T/r/ru/ixtavex/vpn/R.java"   # the hand-written R.java is used; public.xml pins its ids
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"   # Robolectric's "build system API" file
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
