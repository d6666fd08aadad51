#!/bin/bash
# Build steps that Maven has no plugin for here, run by exec-maven-plugin in generate-sources:
# unpacks the AARs' classes onto the class paths, links the app's resources with the AARs' through
# Debian's aapt (R classes and target/resources.ap_ for Robolectric) and compiles the native
# controller stand-in. Argument: the JDK's home.
set -e
JDK="$1"
B=$(pwd)
T=$B/target
rm -rf "$T/aar"
for kind in main test; do
  out=$T/classes
  [ $kind = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aars/$kind/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && "$JDK/bin/jar" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && "$JDK/bin/jar" xf "$j")
    done
  done
done

res=()
pkgs=()
for d in "$T"/aar/main/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/native"
gcc -shared -fPIC -O1 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libhexo-plus-controller.so" stubs/native/hexo-plus-controller.c
