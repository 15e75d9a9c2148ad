#!/bin/bash
# Unpacks the classes of each AAR that Maven copied into target/aar into target/classes (Maven puts
# no AAR on a class path), and compiles the resources of the androidx ones for the app's aapt2 link:
# target/res/*.zip, and in target/res/packages the packages that need their own R.
set -e
cd "$(dirname "$0")/target"
rm -rf res unpacked
mkdir -p classes res unpacked
: > res/packages
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  # the support library's resources repeat androidx core's: its classes only
  case $name in com.android.support.*|android.arch.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "res/$name.zip"
  fi
  if [ -s "$dir/R.txt" ]; then
    grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2 >> res/packages
  fi
done
