#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and
# links the app's resources with theirs: R for the app and each library package, and the
# resource table that the tests load.
set -e
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
for f in aar/*.aar; do
  d=${f%.aar}; [ -d "$d" ] && continue; mkdir -p "$d"; (cd "$d" && jar xf "../${f#aar/}")
  case $f in aar/monitor-*|aar/espresso-*) out=test-classes ;; *) out=classes ;; esac
  sed -i "s/<id name=/<item type=\"id\" name=/" "$d"/res/values/values.xml 2>/dev/null || true
  [ -f "$d/classes.jar" ] && (cd $out && jar xf "../$d/classes.jar")
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
libres=$(for d in aar/*/res; do [ -d "$d" ] && printf -- '-S %s ' "$d"; done)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets $libres \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages "$pkgs:app.map.data:com.ralsaria.mapslibrary" \
  -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
