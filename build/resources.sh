#!/bin/sh
# Runs at generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes on
# the class path, and has Debian's aapt make R for the app and each library plus the resources apk.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
res="-S $CAP/res" pkgs=com.getcapacitor.android
mkdir -p $T/classes $T/gen $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $T/classes; done
  if [ -d $d/res ]; then
    # aapt 29 knows neither the <id name="x"/> shorthand nor the API 31 attribute android:lStar.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res="$res -S $d/res"
  fi
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf $T/assets && mkdir -p $T/assets && cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -J $T/gen -F $T/resources.apk \
  --extra-packages $pkgs
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixnerix.tongbao\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.apk > $T/test-classes/com/android/tools/test_config.properties
