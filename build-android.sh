#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path, compiles the resources with Debian's aapt (R and a resource apk for
# Robolectric) and builds the JNI stand-in of libxrecorder for this machine.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")"

unpack() { # unpack AARS_DIR CLASSES_DIR
  for aar in "$target/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "$target/aar-x/$name" && mkdir -p "$target/aar-x/$name"
    unzip -qo "$aar" -d "$target/aar-x/$name"
    if [ -f "$target/aar-x/$name/classes.jar" ]; then
      unzip -qo "$target/aar-x/$name/classes.jar" -d "$target/$2" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack aar classes
unpack test-aar test-classes

res=(-S src/main/res)
for lib in appcompat-v7 design recyclerview-v7 cardview-v7 transition coordinatorlayout \
           support-media-compat support-compat dexter library; do
  for dir in "$target"/aar-x/*."$lib"-[0-9]*/res; do
    [ -d "$dir" ] && res+=(-S "$dir")
  done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.transition:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat:net.rdrei.android.dirchooser \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

if [ -d stubs/jni ]; then
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$target/native"
  gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libxrecorder.so" stubs/jni/*.c
fi
