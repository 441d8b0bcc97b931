#!/usr/bin/env bash
# Unpacks target/aars into target/classes; aapt makes R classes for the app and each aar, the resource
# package target/resources.ap_, and Robolectric's config that points at them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD; out=$root/target; work=$out/aar-unpacked; gen=$out/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$out/classes/com/android/tools"
res=(); pkgs=()
for aar in "$out"/aars/*.aar; do
  d=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$out/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$out/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.ralrizo.ralrizo
PROPS
