#!/bin/bash
# Makes the app's resources with aapt2: the resource apk and the R classes of the app and of each
# library package (libraries first, the app last), and the test config that tells Robolectric where
# the manifest and the resource apk are.
set -e
cd "$(dirname "$0")"
libs=../aar-classes/target/res
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt2 compile --dir src/main/res -o target/app-res.zip
args=()
for zip in "$libs"/*.zip; do args+=(-R "$zip"); done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${args[@]}" -R target/app-res.zip --java target/generated-sources/r \
  --extra-packages "$(paste -sd: "$libs/packages")" -o target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.norvevik.leui
PROPERTIES
