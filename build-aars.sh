#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes (so kotlinc, javac and surefire see them) and their resources are packaged with the
# app's by aapt 1 into target/resources.ap_, which also generates the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=()
for aar in target/aars/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt 1 links against Android 10's framework: core's API 31 attr becomes an app attr (keeping
# the styleable field ColorStateListItem_android_lStar), and aapt2's <id/> is written out in full.
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$out"/core-*/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' "$out"/lifecycle-runtime-*/res/values/values.xml
# Nor does it know the service type specialUse (API 34): the packaged manifest goes without it.
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m -J target/generated-sources/r --auto-add-overlay \
  --custom-package androidx.media3.ui \
  --extra-packages androidx.core:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.media:androidx.media3.exoplayer \
  -M target/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
