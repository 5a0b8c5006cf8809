#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources (see pom.xml):
# - unzips each AAR that copy-dependencies put in target/aar into its own folder, and its
#   classes.jar (and libs/*.jar) into target/classes, so that javac and surefire see them;
# - runs Debian's aapt over src/main/res, the stand-ins' res (stubs/res) and the AARs' res:
#   R.java into target/generated-sources/r, the resources package into target/resources.ap_;
# - writes com/android/tools/test_config.properties onto the test class path for Robolectric.
set -euo pipefail
top=$(pwd)
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=(-S "$top/src/main/res")
pkgs=()
if [ -d "$top/stubs/res" ]; then
  res+=(-S "$top/stubs/res")
  pkgs+=(com.layer.atlas)
fi
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.valdelia.android
PROPS
