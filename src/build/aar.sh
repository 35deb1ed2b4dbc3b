#!/usr/bin/env bash
# Part of the Maven build (antrun, initialize phase): unpacks the AARs that dependency:copy put in
# $1, makes the app's and every library's R classes with Debian's aapt, packages the resources and
# tells Robolectric where they are. $2 is the build directory.
set -euo pipefail
aar=$1 target=$2 base=$PWD
cd "$aar"
for f in *.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  # aapt v1 knows neither <id name="x"/> nor API 31 attributes.
  find "$d" -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  case $d in androidx.glance.*) rm -rf "$d"/res/*-v31 ;; esac
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | sort -u | paste -sd:)
resources=()
for r in */res; do resources+=(-S "$r"); done
rm -rf "$target/generated-sources/r" "$target/r-classes"
mkdir -p "$target/generated-sources/r" "$target/r-classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --extra-packages "$packages"
javac -nowarn -d "$target/r-classes" $(find "$target/generated-sources/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=local.uvtoday
PROPERTIES
