#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does for an app: puts the classes of the
# AARs in target/aars with the app's classes, links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/app-resources.ap_ and R classes for every package, merges
# the assets, and tells Robolectric where all of it lies. Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aars/*.aar; do
  aar="${file%.aar}/"
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  # androidx.test's monitor serves only the tests.
  case "$aar" in *monitor*|*espresso*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$aar"res ]; then
    # aapt reads an id only in its older form, and links against Android 10: folders for a later
    # release name attributes that it lacks.
    find "$aar"res -maxdepth 1 -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -r {} +
    find "$aar"res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$aar"res)
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  [ -n "$package" ] && packages="$packages $package"
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -I "$framework" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -A "$target/assets" -J "$target" -F "$target/app-resources.ap_"
# Debian's aapt writes one R.java, for the app's package; every library gets the same ids.
for package in com.velvovel.app $packages; do
  mkdir -p "$target/generated-sources/r/${package//.//}"
  sed "s/^package .*;/package $package;/" "$target/R.java" > "$target/generated-sources/r/${package//.//}/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/app-resources.ap_
android_custom_package=com.velvovel.app
PROPS
