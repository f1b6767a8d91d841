#!/usr/bin/env bash
# Unpacks the libraries that pom.xml copies into target/classes and builds the app's resources with aapt.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar r && mkdir -p aar r classes/com/android/tools
res=(-S ../src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for lib in libs/*; do
  name=$(basename $lib)
  if [[ $lib == *.aar ]]; then
    unzip -qo $lib -d aar/$name
    unzip -qo aar/$name/classes.jar -d classes
    if [ -d aar/$name/res ]; then
      find aar/$name/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/name="android:lStar"/format="float" name="android_lStar"/' {} +
      res+=(-S aar/$name/res)
    fi
    [ -f aar/$name/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/$name/AndroidManifest.xml)
  else
    unzip -qo $lib -d classes
  fi
done
rm -rf classes/META-INF classes/module-info.class
# aapt's API 29 framework lacks dataExtractionRules (API 31); Robolectric reads the full manifest.
sed /dataExtractionRules/d ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M AndroidManifest.xml "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F app.apk -J r --extra-packages $pkgs
rm r/app/welnovio/phrasebook/R.java
printf 'android_resource_apk=target/app.apk\nandroid_merged_manifest=src/main/AndroidManifest.xml\nandroid_custom_package=app.welnovio.phrasebook\n' \
  > classes/com/android/tools/test_config.properties
