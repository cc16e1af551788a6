#!/usr/bin/env bash
# Called by pom.xml at generate-sources. Maven puts no AAR on a class path, so this unpacks the
# AndroidX AARs that maven-dependency-plugin copied (target/aar/main, target/aar/test) into
# target/classes and target/test-classes, links the app's and the AARs' resources with Debian's aapt
# (v1) into target/gain.apk for Robolectric, and writes the AARs' R classes and BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1; FW=$2
X=$T/aar/x; GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN" "$T/aapt"; mkdir -p "$X/fix/values" "$GEN" "$T/aapt/r" "$T/classes" "$T/test-classes"
res=(-S src/main/res); pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for a in "$T/aar/$scope"/*.aar; do
    d=$X/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      # aapt v1 knows neither AAPT2's <id name="x"/> shorthand nor android:lStar (newer than its
      # framework-res): rewrite the first, and declare lStar as a local attr named android_lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar"/>#g' -e 's# android:lStar="[^"]*"##g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$X/fix/values/lstar.xml"
res+=(-S "$X/fix")
# Manifest attributes unknown to framework-res of API 29 are left out of the copy aapt reads.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" "${res[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/aapt/r" -F "$T/gain.apk"
# The committed R.java holds the app's own ids (pinned by res/values/public.xml): set aapt's aside.
rm "$T/aapt/r/plan/jiyiho/cn/gain/R.java"
cp -r "$T/aapt/r/." "$GEN/"
vn=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
mkdir -p "$GEN/plan/jiyiho/cn/gain"
cat > "$GEN/plan/jiyiho/cn/gain/BuildConfig.java" <<JAVA
package plan.jiyiho.cn.gain;

/** What a Gradle build generates; VERSION_NAME comes from the manifest's versionName. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "plan.jiyiho.cn.gain";
  public static final String VERSION_NAME = "$vn";
}
JAVA
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$T/aapt/AndroidManifest.xml")
android_resource_apk=$(realpath "$T/gain.apk")
android_custom_package=plan.jiyiho.cn.gain
PROPS
