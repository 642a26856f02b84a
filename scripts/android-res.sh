#!/usr/bin/env bash
# Run by Maven in generate-sources, with Capacitor's src/main as $1. Unpacks the AARs that Maven
# copied to target/aar and puts their classes in target/classes; compiles the app's resources with
# Capacitor's and the AARs' through aapt into target/resources.ap_, with R classes for each
# library package; merges the assets; and writes the test_config.properties Robolectric reads.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt (v1) does not know aapt2's <id name="x"/>. framework-res.apk (API 29) has no android:lStar:
  # an attr of the app stands in for it, so androidx.core's R keeps its ColorStateListItem_android_lStar.
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d/res/values/values.xml"
  res+=(-S "$d/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$pkgs"
# src keeps its own R.java.
rm $t/generated-sources/r/ai/ixberen/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" \
  > $t/test-classes/com/android/tools/test_config.properties
