#!/bin/bash
# Builds the app's resource apk and R classes with Debian's aapt, from src/main/res, src/main/assets
# and the res/ of every AAR that Maven copied to target/aars; unpacks the AARs' classes into
# target/classes, so that they are on the compile and test class paths.
set -e
framework=$1
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=(-S src/main/res)
packages=
for aar in $out/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages=$packages:$package
done
rm -rf $out/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages com.dortatix.drawingsketch:com.dortatix.pentoolbar$packages
