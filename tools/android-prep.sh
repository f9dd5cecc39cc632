#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, runs Debian's aapt over the app's and the libraries'
# resources (library R classes + target/resources.ap_), and writes the config through which
# Robolectric loads that APK.
set -euo pipefail
cd "$1"
T=target
rm -rf $T/aar-x $T/generated-sources/aapt
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/aapt $T/assets
res=(); pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  n=$(basename "$aar" .aar); out=$T/classes
  if [[ $aar == */test/* ]]; then
    [ -e "$T/aars/main/$n.aar" ] && continue
    out=$T/test-classes
  fi
  d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d $out -x module-info.class 'META-INF/versions/*' META-INF/MANIFEST.MF || [ $? = 11 ]
  done
  [ -d "$d/res" ] || continue
  # aapt knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31): a local attr
  # named android_lStar keeps the styleable field androidx.core reads.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F $T/resources.ap_
# The app's own R.java is committed (its ids are kept by res/values/public.xml).
rm -rf $T/generated-sources/aapt/es
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=es.selnono.fichajes.terminal
CONF
