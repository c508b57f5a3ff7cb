#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, then links src/main/res with the res of every unpacked AAR through Debian's aapt: R.java for com.lorrania
# and for each AAR package, and the resource package that Robolectric loads. Also puts the classes of
# every AAR into one folder for the class paths.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$gen" "$aars" "$target/aar-classes"
mkdir -p "$gen" "$aars" "$target/aar-classes"
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
done

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/aar-classes" && jar xf "$jar")
  done
done
rm -rf "$target/aar-classes/META-INF"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
