#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied all
# AARs (main and test) to target/aar. Maven can neither unpack an .aar nor put one on a class path, and
# there is no Android Gradle Plugin, so this script does what AGP would do for a JVM unit test:
#  1. unzip each AAR; its classes.jar (+ libs/*.jar) are extracted into target/classes (test AARs too:
#     in target/test-classes Surefire would scan androidx.test's classes for tests)
#  2. aapt (v1, Debian) links app res + all AAR res against Debian's framework-res.apk (API 29) into
#     target/resources.ap_ and writes R.java for the app and every library package that has resources
#  3. javac compiles the R classes into target/classes
#  4. writes com/android/tools/test_config.properties so Robolectric (binary resources) finds the apk
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
if [ -f $T/resources.ap_ ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res $T/aar -newer $T/resources.ap_ -print -quit)" ]; then
  echo "prepare-android: up to date"; exit 0
fi
rm -rf $T/aarx $T/gen-r
mkdir -p $T/aarx $T/gen-r $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d "$d/res" ]; then
    # aapt v1 workarounds: <id name=".."/> shorthand (aapt2-only) and android:lStar (API 31, not in framework-res 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#name="android:lStar"#name="android_lStar" format="float"#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen-r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen-r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
P
echo "prepare-android: $(ls $T/aar | wc -l) AARs unpacked, R classes for $APP_PKG + ${#pkgs[@]} library packages"
