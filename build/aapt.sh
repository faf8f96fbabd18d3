#!/usr/bin/env bash
# Run by the pom at generate-sources, in target/: unpacks the aars that Maven copied, makes R and
# resources.ap_ with aapt from the app's res and the aars' res, and puts the aars' classes beside
# the app's (target/classes) and the tests' (target/test-classes).
# Arguments: the app's manifest, the app's res folder, the framework-res.apk to compile against.
set -euo pipefail
manifest=$1 appres=$2 framework=$3

unpack() { # unpack <folder of aars> <classes folder>
  local a d j
  for a in $(find "$1" -name '*.aar'); do
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d "$2"; fi
    done
  done
}

mkdir -p classes test-classes generated-sources/r
unpack aars classes
if [ -d test-aars ]; then unpack test-aars test-classes; fi

res=() pkgs=()
for m in $(find aars -mindepth 2 -name AndroidManifest.xml); do
  d=$(dirname "$m")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay -M "$manifest" -S "$appres" "${res[@]}" -I "$framework" \
  -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
