#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs this in generate-sources.
# Usage: android-build.sh <target dir> <framework-res.apk> <java home>
set -euo pipefail
cd "$(dirname "$0")"
target=$1 framework=$2 jhome=$3
classes=$target/classes testclasses=$target/test-classes
mkdir -p "$classes" "$testclasses" "$target/aar" "$target/generated-sources/r" "$target/native" "$target/generated-assets"

# AARs: classes.jar (and libs/*.jar) into the class directories, res kept for aapt.
unpack() { # aar dir, class dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out=$target/aar/$(basename "$aar" .aar)
    [ -e "$out/.unpacked" ] && [ -d "$2/androidx" ] && continue
    unzip -q -o "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    touch "$out/.unpacked"
  done
}
unpack "$target/aars" "$classes"
unpack "$target/test-aars" "$testclasses"

# Web assets: npm packages, then the app's own pages.
if [ ! -d node_modules ] || [ package-lock.json -nt node_modules ]; then
  npm ci --no-audit --no-fund --loglevel=error
  touch node_modules
fi
npm run --silent assets
cp -r src/main/assets/. "$target/generated-assets/"

# Resources: R for the app and the libraries that need one, and the resource apk Robolectric loads.
res=(-S src/main/res)
for aar in "$target/aars"/*.aar; do
  d=$target/aar/$(basename "$aar" .aar)/res
  [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && res+=(-S "$d")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A "$target/generated-assets" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The JNI library nativeGeodesy-lib for this machine.
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$target/native/libnativeGeodesy-lib.so" src/main/cpp/*.c -lm
