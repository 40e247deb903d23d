#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs were copied to target/aar/<scope>: puts their
# classes on the class paths, links the app's and the libraries' resources with Debian's aapt into
# the resource APK that Robolectric reads, writes the libraries' R classes, and fails when the app's
# ids differ from the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x/compile" "$t/aar-x/test" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for scope in compile test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    d=$t/aar-x/$scope/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API-31 attribute android:lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# The API-29 framework that aapt links against has no foregroundServiceType "systemExempted" (API 34):
# aapt gets a copy without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="systemExempted"//' src/main/AndroidManifest.xml > "$t/aar-x/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aar-x/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The committed R.java stays the app's R: each of its ids must be the one aapt gave.
generated=$t/generated-sources/r/com/lannotra/client/R.java
for field in $(sed -n 's/.*int \([a-zA-Z_]*\) = \(0x[0-9a-f]*\);.*/\1=\2/p' src/main/java/com/lannotra/client/R.java); do
  grep -q "int $field;" "$generated" || { echo "build-res.sh: aapt gave another id than R.java's $field" >&2; exit 1; }
done
rm "$generated"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lannotra.client
EOF
