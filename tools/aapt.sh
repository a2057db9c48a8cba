#!/bin/bash
# Build step (run by the pom): unpacks the AARs that Maven copied to target/aar/{main,test}, puts their
# classes on the class path, and has Debian's aapt make their R classes and the resource apk that
# Robolectric loads (listed in com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/../target"
rm -rf x gen && mkdir -p x gen classes test-classes/com/android/tools
res=() pk=()
for a in aar/*/*.aar; do
  d=x/$(basename "$a" .aar) && unzip -qo "$a" -d "$d"
  case $a in aar/main/*) out=classes ;; *) out=test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ $out = classes ] && [ -s "$d/R.txt" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31)
    sed -i -E 's|<id name="([^"]+)"/>|<item name="\1" type="id"/>|; /android:lStar/d' "$d/res/values/values.xml"
    res+=(-S "$d/res") pk+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
  fi
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --custom-package "${pk[0]}" --extra-packages "$(IFS=:; echo "${pk[*]:1}")" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quanebex.fuelstation\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
